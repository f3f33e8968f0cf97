/*
 * Shows one forum user's profile, chosen by the "uid" extra of the launching intent. onCreate
 * binds the views first and then calls initData, which stores the id and calls loadData. loadData
 * shows a loading indicator and hands ThreadGetData a callback: getData fetches through
 * BbsBO.getBbsUserData, and updateViews posts the result back through handler to fill the views. A
 * system error offers a retry, and any other error shows its message and closes the screen. The
 * edit area appears only when the profile belongs to the signed-in user (UserBO.my).
 */
package com.evvilio.news.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.AvatarManager;
import com.evvilio.news.BbsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.entities.UserData;
import com.evvilio.news.enums.RequestCode;

import java.util.ArrayList;

public class Profile extends ActivityBase {
	private TextView txtUserName, txtUserIDValue, txtUserRole,
	txtGenderValue, txtBirthdayValue, txtAtomValue, txtOnlineLevelValue,
	txtTotalOnlineTimeValue, txtTotalPostsValue, txtCreateDateValue,
	txtRoleNamesValue;
	
	private Button btnEdit;	
	
	private ImageView imageAvatar, imageOnline;
	private View layoutProfileHeader, layoutEdit;
	
	/**
	 * Set once in initData and read by the fetch in loadData and by every later reload.
	 */
	private int userID;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.profile);
        
        initViews();
        
        // Has to run after initViews, because the posted result writes into the view fields that
        // initViews assigns.
        initData();
    }
    
	@Override
	public void updateData(String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		
		// Reloads the same userID, passing true through as ThreadGetData.run's first argument.
		loadData(true, attachLoadingMessage);
	}
    
    private void initViews() {
		txtUserName = (TextView)findViewById(R.id.txtUserName);
		txtUserIDValue = (TextView)findViewById(R.id.txtUserIDValue);
		txtUserRole = (TextView)findViewById(R.id.txtUserRole);
		txtGenderValue = (TextView)findViewById(R.id.txtGenderValue);
		txtBirthdayValue = (TextView)findViewById(R.id.txtBirthdayValue);
		txtAtomValue = (TextView)findViewById(R.id.txtAtomValue);
		txtOnlineLevelValue = (TextView)findViewById(R.id.txtOnlineLevelValue);
		txtTotalOnlineTimeValue = (TextView)findViewById(R.id.txtTotalOnlineTimeValue);
		txtTotalPostsValue = (TextView)findViewById(R.id.txtTotalPostsValue);
		txtCreateDateValue = (TextView)findViewById(R.id.txtCreateDateValue);
		txtRoleNamesValue = (TextView)findViewById(R.id.txtRoleNamesValue);
		imageAvatar = (ImageView)findViewById(R.id.imageAvatar);
		imageOnline = (ImageView)findViewById(R.id.imageOnline);
		// The online marker stays hidden until loaded data reports isOnline.
		imageOnline.setVisibility(View.INVISIBLE);
		layoutProfileHeader = findViewById(R.id.layoutProfileHeader);
		layoutEdit = findViewById(R.id.layoutEdit);		
		btnEdit = (Button)findViewById(R.id.btnEdit);
		
		// Hidden by default; updateViews shows it only when the loaded user is the signed-in user.
		layoutEdit.setVisibility(View.GONE);
		
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Profile.this, EditProfile.class);
				intent.putExtra("fromProfile", true);
				// EditProfile is started for a result under the activityProfile request code, and
				// the "fromProfile" extra marks where it was opened from.
				startActivityForResult(intent, RequestCode.activityProfile.getValue());
			}
		});
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
    }
    
    private void initData() {
    	Bundle bundle = getIntent().getExtras();
    	// If the "uid" key is absent, getInt returns its default of 0.
    	userID = bundle.getInt("uid");
    	
    	loadData(true, null);
    }
	    
    private void loadData(boolean stopOtherThreads, String attachLoadingMessage) {
		showLoading(null, attachLoadingMessage, true);
		
		ThreadGetData.run(stopOtherThreads ,new ThreadGetData.WhenRunCallback() {
			// Written by getData and read afterwards by updateViews; the field is shared by the
			// two calls of this one callback object.
			UserData data = null;
			@Override
			public void getData() {
				data = BbsBO.getBbsUserData(userID, Profile.this);
			}
			
			@Override
			public void updateViews() {
				// View changes are posted through handler, and the isFinishing check skips them
				// once the screen is closing.
				handler.post(new Runnable() {
					public void run() {
						if(!isFinishing()) {
							closeAllLoading();
							if(data.hasError) {
								if(data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										public void retry(boolean retry) {
											if(retry) {
												// A retry reloads with false as the
												// stop-other-threads argument, unlike the first load
												// and updateData.
												loadData(false, null);
											}
										}
									});
								}
								else {
									// A non-system error shows its message under the title "提示",
									// and pressing the button finishes the screen.
									showDialog("提示", data.message, 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}
							else {
								String imageUrl = data.user.getAvatarUrl();
								String imageTag = null;
								// The tag is set only for a non-empty URL, otherwise imageTag
								// stays null; for example, user 42 gets the tag "avatar|42".
								if(!imageUrl.equals("")) {
									imageTag = "avatar|" + data.user.userID;
									imageAvatar.setTag(imageTag);
								}
							
								// Each load passes a new AsyncImageLoader and an empty list,
								// together with the user's lastAvatarUpdateTime.
								AvatarManager.loadAvatar(
										new AsyncImageLoader(), 
										imageAvatar, 
										layoutProfileHeader, 
										true, 
										new ArrayList<Integer>(), 
										data.user.userID, 
										imageUrl, 
										imageTag, 
										data.user.lastAvatarUpdateTime);
								
								txtUserName.setText(data.user.username);
								txtUserRole.setText(data.user.roleTitle);
								txtUserIDValue.setText(String.valueOf(data.user.userID));
								if(data.user.isOnline) imageOnline.setVisibility(View.VISIBLE);
								else imageOnline.setVisibility(View.INVISIBLE);
								txtAtomValue.setText(data.user.getAtomName());
								txtBirthdayValue.setText(data.user.birthday);
								txtCreateDateValue.setText(data.user.createDate);
								// Gender code 1 shows "男" and 2 shows "女"; any other value, 0
								// included, shows "保密".
								if(data.user.gender == 1) {
									txtGenderValue.setText("男");
								}
								else if(data.user.gender == 2) {
									txtGenderValue.setText("女");
								}
								else {
									txtGenderValue.setText("保密");
								}
								txtOnlineLevelValue.setText(String.valueOf(data.user.onlineLevel));
								txtTotalOnlineTimeValue.setText(String.valueOf(data.user.totalOnlineTime));
								txtTotalPostsValue.setText(String.valueOf(data.user.totalPosts));
								txtRoleNamesValue.setText(data.user.roleNames);
								
								// Only the branch that shows the edit area exists, so the area
								// stays hidden for other users' profiles.
								if(UserBO.my.userID == data.user.userID) {
									layoutEdit.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}
			
			@Override
			public void afterInterrupt() {
				// After an interrupt only the loading indicators are closed, and the views keep
				// whatever they showed before.
				handler.post(new Runnable() {
					public void run() {
						if(!isFinishing()) {
							closeAllLoading();
						}
					}
				});
			}
		});
    }
}
