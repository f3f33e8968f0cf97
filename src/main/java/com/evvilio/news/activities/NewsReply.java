/*
 * Comment composer for the article given in the "articleID" extra. Whether UserBO.my has a
 * logged-in user decides if the login button or the avatar and anonymous checkbox show, and
 * updateActionBar reruns whenever a child activity such as Login returns. Submitting checks for
 * content and works out an anonymous flag. postSubmit then runs NewsBO.createComment on a
 * ThreadGetData worker and handles the outcome on handler. On success it sets the result code with
 * a message attached and finishes.
 */
package com.evvilio.news.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evvilio.news.NewsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.Globals;
import com.evvilio.news.UserBO;
import com.evvilio.news.entities.NewsActionResult;
import com.evvilio.news.enums.RequestCode;
import com.evvilio.news.enums.ResultCode;
import com.mobclick.android.MobclickAgent;

public class NewsReply extends ActivityBase {
	private Button btnLogin;
	private Button btnCancel;
	private Button btnPostSubmit;
	private EditText editContent;
	private ImageButton btnUser;
	private CheckBox cbAnonymous;
	private int articleID;
	private LinearLayout layoutLogin;
	private LinearLayout layoutAvatar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.newsreply);
		initViews();
		initDatas();
	}
	
	private void initViews(){
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsReply.this, Login.class);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnPostSubmit = (Button)findViewById(R.id.btnPostSubmit);
		btnPostSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int anonymous;
				// Anonymous codes: 2 when no user is logged in (userID 0), 1 when a logged-in user
				// ticks the box, 0 otherwise.
				if(UserBO.my.userID==0){
					anonymous = 2;
				}else{
					if(cbAnonymous.isChecked()){
						anonymous = 1;
					}else{
						anonymous = 0;
					}
				}
				final String content =editContent.getText().toString(); 
				// Only the exact empty string is rejected; text made only of spaces is posted as
				// typed.
				if(content.equals("")){
					showErrorDialog("评论内容不能为空");
				}else{
					postSubmit(true, content, anonymous);
				}
			}
		});
		
		btnUser = (ImageButton)findViewById(R.id.btnUser);
		btnUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProfile(UserBO.my.userID);
			}
		});
		editContent = (EditText)findViewById(R.id.editContent);
		cbAnonymous = (CheckBox)findViewById(R.id.cbAnonymous);
		layoutLogin = (LinearLayout)findViewById(R.id.layoutLogin);
		layoutAvatar = (LinearLayout)findViewById(R.id.layoutAvatar);
	}
	
	private void initDatas(){
		// Set by NewsComments when it starts this screen.
		articleID = getIntent().getExtras().getInt("articleID");
		updateActionBar();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updateActionBar();
	}
	
	@Override
	public void updateData(String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		ShowTip(attachLoadingMessage);
	}
	
	
	private void updateActionBar(){
		// Records the current user in the base class's visitUserID.
		visitUserID = UserBO.my.userID;
		if(UserBO.my.userID>0){
			layoutLogin.setVisibility(View.GONE);
			layoutAvatar.setVisibility(View.VISIBLE);
			cbAnonymous.setVisibility(View.VISIBLE);
			if(UserBO.my.avatarBimap!=null){
				btnUser.setImageBitmap(UserBO.my.avatarBimap);
			}else{
				btnUser.setImageResource(R.drawable.avatar);
			}
		}else{
			layoutLogin.setVisibility(View.VISIBLE);
			layoutAvatar.setVisibility(View.GONE);
			// INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
			cbAnonymous.setVisibility(View.INVISIBLE);
		}
	}
	
	private void enabledViews(boolean enabled){
		// Disabled while a post is in flight, which blocks a second submit or leaving mid-request.
		btnPostSubmit.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
		btnUser.setEnabled(enabled);
	}
	
	private void postSubmit(final boolean stopOtherThreads, final String content, final int anonymous){
		enabledViews(false);
        showLoading(null, "正在发表评论", true);
		ThreadGetData.run(stopOtherThreads, new ThreadGetData.WhenRunCallback() {
			NewsActionResult result;
			@Override
			public void getData() {
				result = NewsBO.createComment(articleID, content, anonymous, NewsReply.this);
			}
			@Override
			public void updateViews(){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isFinishing()){
							closeAllLoading();
							if(result.hasError){
								if(result.systemErrorTag!=null){
									// Retry resends the same content and flag without stopping
									// other threads; declining re-enables the controls and keeps
									// the text.
									showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback(){
										@Override
										public void retry(boolean retry) {
											if(retry){
												postSubmit(false, content, anonymous);																						
											}else{
												enabledViews(true);
											}
										}									
									});
								}else{
									// Hides the keyboard so it does not cover the error dialog.
									hideSoftKeyboard();
									showErrorDialog(result.message);
									enabledViews(true);
								}
							}else{
								MobclickAgent.onEvent(NewsReply.this, Globals.UMENG_EVENT_NEWS_ADDCOMMENT);
								
								Intent data = new Intent();
								// A comment that needs moderation is not yet visible, so the
								// caller gets ResultCode.nothing; otherwise ResultCode.refresh,
								// each with its message attached to the result intent.
								if(result.needCheck){
									addAttachLoadMessage("发表评论成功,需要审核后才能显示", data);
									setResult(ResultCode.nothing.getValue(), data);						
								}else{
									addAttachLoadMessage("发表评论成功", data);
									setResult(ResultCode.refresh.getValue(), data);
								}	
								finish();
							}
						}
					}
				});
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
	                 @Override
	                 public void run() {
	                 	 if(!isFinishing()) {
	                 		closeAllLoading();
	                 		enabledViews(true);
	                 	 }
	                 }
	             });	
				
			}
		});
	}
}
