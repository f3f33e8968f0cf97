/*
 * Hosts the screen for writing forum content in four modes: new thread, thread edit, reply and
 * post edit. initData reads the mode and its IDs from the launching intent. loadData fetches that
 * mode's page data in a background run and posts the view updates to the handler. submitData
 * checks the input, then hands off to submitThread or submitPost. Those two loop through retry
 * dialogs or verification-code prompts, and on success set an activity result and finish. A
 * two-page emoticon panel inserts tag text into the content field, and the action and ID fields
 * set once in initData steer every later step.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvilio.news.BbsBO;
import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.customview.ScrollLayout;
import com.evvilio.news.entities.CreatePostPageData;
import com.evvilio.news.entities.CreatePostResult;
import com.evvilio.news.entities.CreateThreadPageData;
import com.evvilio.news.entities.EditPostPageData;
import com.evvilio.news.entities.EditThreadPageData;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.entities.ThreadCatalog;
import com.evvilio.news.enums.ActionResultTag;
import com.evvilio.news.enums.BbsPostAction;
import com.evvilio.news.enums.ResultCode;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

/**
 * 发表帖子，包括编辑主题、编辑帖子、发表主题、发表回复等操作
 */
public class BbsPost extends ActivityBase {

	/**
	 * Read from the extras for every mode; used by both page-data loads, by thread creation and as
	 * the analytics label.
	 */
	private int forumID;
	
	/**
	 * Only set in the reply mode; chooses between the quote and reply wording in the title and is
	 * passed to both the reply load and the reply submit.
	 */
	private boolean isRequote;
	
	/**
	 * Filled for thread edit and reply; stays 0 in the other modes.
	 */
	private int threadID;
	
	/**
	 * Stays 0 unless a reply targets a specific post; a value above 0 makes the reply title name
	 * that post's floor and user.
	 */
	private int refPostID;
	
	/**
	 * Only filled in the post-edit mode, where it identifies both the post to load and the post to
	 * save.
	 */
	private int postID;
	
	/**
	 * Set once in initData. It decides which loader runs, which page-data type pageData is cast
	 * to, and whether submitData goes to submitThread or submitPost.
	 */
	private BbsPostAction action;
	
	/**
	 * Drawable IDs for emoticon_1 to emoticon_20; its length is the offset that turns a
	 * second-page position into a global emoticon number.
	 */
	int[] emoctions1;
	
	/**
	 * Drawable IDs for emoticon_21 to emoticon_25, the second panel page.
	 */
	int[] emoctions2;

	private View layoutDivider;
	
	private ScrollLayout scrollLayoutEmoticon;
	private LinearLayout layoutEmoticon;
	private LinearLayout layoutSubject;
	private GridView gridView1;
	private GridView gridView2;
	private ImageButton btnEmoticon;
	private ImageButton btnEmoctionPage1;
	private ImageButton btnEmoctionPage2;
	private EditText editContent;
	private EditText editSubject;
	private Spinner postCategory;
	private TextView txtTitle;
	private Button btnCancel;
	private Button btnSubmit;
	
	/**
	 * Each showLoading call is closed by closeLoading with the same tag, so the load indicator and
	 * the submit indicator are tracked under separate keys.
	 */
	final String loadingTag_loadData = "loadingData";
	
	final String loadingTag_submit = "submit";
	
	/**
	 * Kept from the page data even when no categories are shown; 0 makes choosing a category
	 * mandatory in submitData, and 2 makes setCatagory skip the spinner.
	 */
	private int threadCatalogStatus;
	
	/**
	 * Backing list of the category spinner adapter; after setCatagory, index 0 holds the
	 * placeholder entry with catalogID 0.
	 */
	private ArrayList<ThreadCatalog> threadCatalogs;
	
	/**
	 * initViews must run before initData, because initData sets txtTitle and hides layouts, and
	 * loadData disables btnSubmit, all of which are looked up in initViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbspost);
		initViews();
		initData();
	}
	
	/**
	 * Looks up the views, fills both emoticon grids and wires every listener; btnSubmit is found
	 * only near the end, before its own listener.
	 */
	private void initViews(){
		emoctions1 = getEmoctions1();
		emoctions2 = getEmoctions2();
		layoutDivider = findViewById(R.id.layoutDivider);
		scrollLayoutEmoticon = (ScrollLayout)findViewById(R.id.scrollLayoutEmoticon);
		layoutEmoticon = (LinearLayout)findViewById(R.id.layoutEmoticon);
		gridView1 = (GridView)findViewById(R.id.gridView1);
		gridView2 = (GridView)findViewById(R.id.gridView2);
		btnEmoticon = (ImageButton)findViewById(R.id.btnEmoticon);
		btnEmoctionPage1 = (ImageButton)findViewById(R.id.btnEmoctionPage1);
		btnEmoctionPage2 = (ImageButton)findViewById(R.id.btnEmoctionPage2);
		editSubject = (EditText)findViewById(R.id.editSubject);
		editContent = (EditText)findViewById(R.id.editContent);
		postCategory = (Spinner)findViewById(R.id.postCategory);
		layoutSubject = (LinearLayout)findViewById(R.id.layoutSubject);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		
		gridView1.setAdapter(new EmotionsAdapter(emoctions1, this));
		gridView2.setAdapter(new EmotionsAdapter(emoctions2, this));
		// Page 1 starts selected to match screen 0 of the scroll layout.
		btnEmoctionPage1.setSelected(true);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Opening the panel also hides the soft keyboard so the panel is not covered by it.
		btnEmoticon.setOnClickListener(new View.OnClickListener() {//显示表情按钮
			
			@Override
			public void onClick(View v) {
				layoutEmoticon.setVisibility(View.VISIBLE);
				
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		btnEmoctionPage1.setOnClickListener(new View.OnClickListener() {//显示第一页表情
			
			@Override
			public void onClick(View v) {
				btnEmoctionPage1.setSelected(true);
				btnEmoctionPage2.setSelected(false);
				scrollLayoutEmoticon.snapToScreen(0);
			}
		});

		btnEmoctionPage2.setOnClickListener(new View.OnClickListener() {//显示第二页表情
			
			@Override
			public void onClick(View v) {
				btnEmoctionPage2.setSelected(true);
				btnEmoctionPage1.setSelected(false);
				scrollLayoutEmoticon.snapToScreen(1);
			}
		});
		
		// Keeps the two page buttons in step when the user swipes between panel screens instead of
		// tapping them.
		scrollLayoutEmoticon.setOnScreenChangeListener(new ScrollLayout.OnChangeListener() {
			
			@Override
			public void onChange(int curScreen) {
				if(isFinishing()) return;
				if(curScreen == 0){
					btnEmoctionPage1.setSelected(true);
					btnEmoctionPage2.setSelected(false);
				}else if(curScreen == 1){
					btnEmoctionPage2.setSelected(true);
					btnEmoctionPage1.setSelected(false);
				}
			}

			@Override
			public void onChangeFinish(int beforeScrren, int curScreen) {
				
			}
		});
		
		// The focus listener hides the panel when a field gains focus; the click listeners below
		// also cover taps on a field that already has focus.
		editSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true){
					layoutEmoticon.setVisibility(View.GONE);
				}
			}
		});
		
		editSubject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layoutEmoticon.setVisibility(View.GONE);
			}
		});
		
		editContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true){
					layoutEmoticon.setVisibility(View.GONE);
				}
			}
		});
		
		editContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layoutEmoticon.setVisibility(View.GONE);
			}
		});
		
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitData();
			}
		});
		
		// arg3 is the item id, which EmotionsAdapter returns as the position, so grid 1 position 0
		// is emoticon 1.
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				insertEmoction(arg3);
			}
		});
		
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions on page 2 are offset by page 1's 20 entries; tapping the second cell
				// gives arg3 1, emID 21 and the inserted number 22, matching drawable emoticon_22.
				long emID = arg3 + emoctions1.length;
				insertEmoction(emID);
			}
		});
	}
	
	/**
	 * 表情点击事件，在编辑框插入文本
	 */
	private void insertEmoction(long emoctionID){
		// The id is 0-based and the tag number 1-based; id 0 produces the fixed prefix followed by
		// 1 and a closing bracket.
		String emoction = "[Chinaz蜗牛" + (emoctionID + 1) + "]";
		
		// With focus, the tag goes in at the cursor start; otherwise it is appended to the end of
		// the content.
		if(editContent.hasFocus()){
			int index = editContent.getSelectionStart();
			editContent.getText().insert(index, emoction);
		}else{
			editContent.getText().append(emoction);
		}
	}
	
	private void initData(){
		// The extras must be present; the action integer is mapped back to the enum with valueOf.
		Bundle bundle = getIntent().getExtras();
		forumID = bundle.getInt("forumid");
		action = BbsPostAction.valueOf(bundle.getInt("action"));
		// Thread modes keep the subject row visible. Reply mode hides the divider and subject row
		// and reads the quote fields.
		if(action == BbsPostAction.createThread){
			txtTitle.setText("发表主题");
		}else if(action == BbsPostAction.editThread){
			txtTitle.setText("编辑主题");
			threadID = bundle.getInt("threadid");
		}else if(action == BbsPostAction.createPost){
			txtTitle.setText("发表回复");
			layoutDivider.setVisibility(View.GONE);
			layoutSubject.setVisibility(View.GONE);
			threadID = bundle.getInt("threadid");
			refPostID = bundle.getInt("refpostid");//被引用的帖子ID
			isRequote = bundle.getBoolean("isrequote");//是否是引用
			layoutSubject.setVisibility(View.GONE);
		}else{
			// This branch handles the post-edit mode and any action value not matched above.
			layoutDivider.setVisibility(View.GONE);
			txtTitle.setText("编辑帖子");
			layoutSubject.setVisibility(View.GONE);
			postID = bundle.getInt("postid");
		}
		
		// The first load passes true; the retry dialogs call loadData with false.
		loadData(true);
	}
	
	/**设置分类*/
	private void setCatagory(ArrayList<ThreadCatalog> catalogs, int threadCatalogStatus, int selectedCatalogID){
		// The status is stored before the early returns so submitData can check it even when no
		// spinner is shown.
		this.threadCatalogStatus = threadCatalogStatus;
		
		if(threadCatalogStatus == 2){
			return;
		}
		if(catalogs == null || catalogs.size() == 0){
			return;
		}
		// The placeholder is inserted into the list that came from the page data, shifting real
		// catalogs up by one; the spinner is only made visible past this point.
		threadCatalogs = catalogs;
		ThreadCatalog tc = new ThreadCatalog();
		tc.catalogID = 0;
		tc.catalogName = "选择分类";
		threadCatalogs.add(0, tc);
		postCategory.setVisibility(View.VISIBLE);
		postCategory.setAdapter(adapter);
		int index = 0;
		// Picks the last index whose catalogID matches; thread creation passes 0, which matches
		// the placeholder at index 0.
		for (int i = 0; i < threadCatalogs.size(); i++) {
			if(threadCatalogs.get(i).catalogID == selectedCatalogID){
				index = i;
			}
		}
		postCategory.setSelection(index);
	}
	
	/**加载数据*/
	private void loadData(final boolean isFirstLoad){
		// Submit stays disabled during the load and is enabled again by afterInterrupt or by each
		// updateViews branch.
		showLoading(loadingTag_loadData, null, true);
		btnSubmit.setEnabled(false);
		ThreadGetData.run(isFirstLoad, new ThreadGetData.WhenRunCallback() {
			// Holds the loader result between getData and updateViews; its real type depends on
			// action, and updateViews casts it accordingly.
			Object pageData;
			@Override
			public void getData() {
				// Runs off the UI thread. pageData holds the result until updateViews, which casts
				// it to the page-data type of the same action.
				if(action == BbsPostAction.createThread){
					pageData = BbsBO.getCreateThreadPageData(forumID, BbsPost.this);
				}else if(action == BbsPostAction.editThread){
					pageData = BbsBO.getEditThreadPageData(forumID, threadID, BbsPost.this);
				}else if(action == BbsPostAction.createPost){
					pageData = BbsBO.getCreatePostPageData(forumID, threadID, refPostID, isRequote, BbsPost.this);
				}else{
					pageData = BbsBO.getEditPostPageData(forumID, postID, BbsPost.this);
				}
			}
			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) return;
						btnSubmit.setEnabled(true);
						closeLoading(loadingTag_loadData);
					}
				});
			}
			@Override
			public void updateViews() {
				// The four branches share one pattern: post to the UI thread, stop if finishing,
				// enable submit and close the loader, then show an error or fill the fields.
				if(action == BbsPostAction.createThread){
					final CreateThreadPageData data = (CreateThreadPageData)pageData;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFinishing()) return;
							btnSubmit.setEnabled(true);
							closeLoading(loadingTag_loadData);
							// A system error tag offers a retry that reloads with false or closes
							// the screen; any other error shows the message and closes the screen
							// once the user taps the dialog button.
							if(data.hasError){
								if(data.systemErrorTag != null){
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if(retry)
												loadData(false);
											else
												finish();
										}
									});
								}else{
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}else{
								setCatagory(data.threadCatalogs, data.threadCatalogStatus, 0);
							}
						}
					});
				}else if(action == BbsPostAction.editThread){
					final EditThreadPageData data = (EditThreadPageData)pageData;
					handler.post(new Runnable() {//绑定数据至视图，所有绑定视图的操作必须在UI线程中执行
						@Override
						public void run() {
							if(isFinishing()) return;
							btnSubmit.setEnabled(true);
							closeLoading(loadingTag_loadData);
							if(data.hasError){
								if(data.systemErrorTag != null){
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if(retry)
												loadData(false);
											else
												finish();
										}
									});
								}else{
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}else{
								setCatagory(data.threadCatalogs, data.threadCatalogStatus, data.threadCatalogID);
								editSubject.setText(data.subject);
								editContent.setText(data.content);
							}
						}
					});
				}else if(action == BbsPostAction.createPost){
					final CreatePostPageData data = (CreatePostPageData)pageData;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFinishing()) return;
							btnSubmit.setEnabled(true);
							closeLoading(loadingTag_loadData);
							if(data.hasError){
								if(data.systemErrorTag != null){
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if(retry) 
												loadData(false);
											else
												finish();
										}
									});
								}else{
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}else{
								// Only a reply aimed at a specific post rewrites the title with
								// the floor and user name from the page data.
								if(refPostID > 0){
									if(isRequote){
										txtTitle.setText("引用" + data.requoteFloor + "(" + data.requoteUsername + ")的帖子");
									}else{
										txtTitle.setText("回复" + data.requoteFloor + "(" + data.requoteUsername + ")的帖子");
									}
								}
							}
						}
					});
				}else{
					final EditPostPageData data = (EditPostPageData)pageData;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFinishing()) return;
							btnSubmit.setEnabled(true);
							closeLoading(loadingTag_loadData);
							if(data.hasError){
								if(data.systemErrorTag != null){
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if(retry) 
												loadData(false);
											else
												finish();
										}
									});
								}else{
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}else{
								editContent.setText(data.content);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Checks run in order: subject, then content, then category for thread modes, and only content
	 * for reply modes; the first failure shows a dialog and stops.
	 */
	private void submitData(){
		String content = editContent.getText().toString();
		if(action == BbsPostAction.createThread || action == BbsPostAction.editThread){
			String subject = editSubject.getText().toString();
			if(subject.equals("")){
				showErrorDialog("标题不能为空!");
				return;
			}			
			if(content.equals("")){
				showErrorDialog("内容不能为空!");
				return;
			}
			// getSelectedItemId returns the adapter item id, which is the catalogID, so the
			// placeholder row yields 0.
			int categoryID = (int)postCategory.getSelectedItemId();
			if(threadCatalogStatus == 0 && categoryID == 0){
				showErrorDialog("请选择主题分类!");
				return;
			}
			if(action == BbsPostAction.createThread){
				// The first submit always goes with isFirstExcute true and an empty verification
				// code.
				submitThread(false, true, subject, content, categoryID, "");
			}else{
				submitThread(true, true, subject, content, categoryID, "");
			}
		}else if(action == BbsPostAction.createPost || action == BbsPostAction.editPost){
			if(content.equals("")){
				showErrorDialog("内容不能为空!");
				return;
			}
			submitPost(action == BbsPostAction.editPost, true, content, "");
		}
	}
	
	/**
	 * @param isEdit true则执行编辑操作，否则执行创建操作
	 * @param isFirstExcute true则是第一次执行提交，若返回验证码错误，则应该是非第一次执行
	 * @param vcode 验证码
	 */
	private void submitThread(final boolean isEdit, final boolean isFirstExcute, final String subject, final String content, final int categoryID, final String vcode){
		// Both buttons stay disabled until an outcome: every path below either enables them again
		// or finishes the activity.
		btnSubmit.setEnabled(false);
		btnCancel.setEnabled(false);
		if(isEdit)
			showLoading(loadingTag_submit, "正在编辑主题", true);
		else
			showLoading(loadingTag_submit, "正在发表主题", true);
		ThreadGetData.run(isFirstExcute, new ThreadGetData.WhenRunCallback() {
			NeedVCodeActionResult result;//需要验证码的操作结果
			@Override
			public void getData() {
				if(isEdit){
					result = BbsBO.editThread(threadID, categoryID, subject, content, vcode, BbsPost.this);
				}else{
					result = BbsBO.createThread(forumID, categoryID, "", vcode,
							subject, content, BbsPost.this);
				}
				if(validateCodeCookieName != null){//无论上面的结果将返回什么结果，都必须删除临时cookie
					Globals.removeTempCookie(validateCodeCookieName);
				}
			}	
			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) return;
						closeLoading(loadingTag_submit);
						btnSubmit.setEnabled(true);
						btnCancel.setEnabled(true);
					}
				});
			}	
			@Override
			public void updateViews() {
				handler.post(new Runnable() {//绑定数据至视图，所有绑定视图的操作必须在UI线程中执行
					@Override
					public void run() {
						if(isFinishing()) return;
						closeLoading(loadingTag_submit);
						// A system error offers a retry with the same arguments and isFirstExcute
						// false; declining or a plain error message enables the buttons again.
						if(result.hasError){
							if(result.systemErrorTag != null){
								showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
									@Override
									public void retry(boolean retry) {
										if(retry){
											submitThread(isEdit, false, subject, content, categoryID, vcode);
										}else{
											btnSubmit.setEnabled(true);
											btnCancel.setEnabled(true);
										}
									}
								});
							}else{
								showErrorDialog(result.message);
								btnSubmit.setEnabled(true);
								btnCancel.setEnabled(true);
							}
						}else{
							// When the server asks for a code or rejects one, the code image is
							// shown and the entered code triggers a new submitThread with the same
							// subject, content and category.
							if(result.actionResult == ActionResultTag.needValidateCode || result.actionResult == ActionResultTag.errorValidateCode){
								String vcodeUrl = ("http://bbs.forum.example" + result.validateCode.imgSrc);
								showValidateCode(result, vcodeUrl, new ValidateCodeCallback() {
									
									@Override
									public void submit(String vcode) {
										submitThread(isEdit, false, subject, content, categoryID, vcode);
									}
									
									@Override
									public void cancel() {
										btnSubmit.setEnabled(true);
										btnCancel.setEnabled(true);
									}
								});
							}else{
								// The result intent carries the success message for the calling
								// screen; approval-pending results return ResultCode.nothing,
								// others return refresh.
								Intent data = new Intent();
								if(result.actionResult == ActionResultTag.needApprove){//需要审核
									if(isEdit){
										addAttachLoadMessage("编辑主题成功, 但需要等待审核后才能显示", data);
									}else{
										MobclickAgent.onEvent(BbsPost.this, Globals.UMENG_EVENT_BBS_NEWTOPIC, String.valueOf(forumID));
										addAttachLoadMessage("发表主题成功, 但需要等待审核后才能显示", data);
									}
									setResult(ResultCode.nothing.getValue(), data);
									
								}else{//不需要审核
									if(isEdit){
										addAttachLoadMessage("编辑主题成功", data);
									}else{
										MobclickAgent.onEvent(BbsPost.this, Globals.UMENG_EVENT_BBS_NEWTOPIC, String.valueOf(forumID));
										addAttachLoadMessage("发表主题成功", data);
										// The reload flag is set only for a thread created without
										// approval, not for edits or approval-pending results.
										MoreAction.mustReloadData = true;
									}
									data.putExtra("action", BbsPostAction.editThread.getValue());//传入的是editThread的操作
									setResult(ResultCode.refresh.getValue(), data);
								}
								finish();
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Spinner adapter over threadCatalogs; it is attached only in setCatagory after that list is
	 * filled, so the list is not null when it is read.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TextView txtCategoryName;
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.bbspost_threadcategory_item, null);
				txtCategoryName = (TextView)view.findViewById(R.id.txtCategoryName);
				view.setTag(txtCategoryName);
			}else{
				txtCategoryName = (TextView)view.getTag();
			}
			ThreadCatalog catalog = (ThreadCatalog)getItem(position);
			txtCategoryName.setText(catalog.catalogName);
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// Returning catalogID here is what lets submitData read the chosen category straight
			// from getSelectedItemId.
			return threadCatalogs.get(position).catalogID;
		}
		
		@Override
		public Object getItem(int position) {
			return threadCatalogs.get(position);
		}
		
		@Override
		public int getCount() {
			return threadCatalogs.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			TextView txtName;
			if(view == null){
				view = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
				txtName = (TextView)view.findViewById(android.R.id.text1);
				view.setTag(txtName);
			}else{
				txtName = (TextView)view.getTag();
			}
			// In the open dropdown, row 0 shows a fixed label instead of the placeholder's
			// catalogName, which the closed spinner shows through getView.
			if(position == 0){
				txtName.setText("不选");
			}else{
				ThreadCatalog catalog = (ThreadCatalog)getItem(position);
				txtName.setText(catalog.catalogName);
			}
			return view;
		}
	};
	
	/**提交回复*/
	private void submitPost(final boolean isEdit, final boolean isFirstExcute, final String content, final String vcode){
		// Mirrors submitThread for replies and post edits, with the same button locking, retry and
		// verification-code loop.
		btnSubmit.setEnabled(false);
		btnCancel.setEnabled(false);
		if(isEdit)
			showLoading(loadingTag_submit, "正在编辑回复", true);
		else
			showLoading(loadingTag_submit, "正在发表回复", true);
		ThreadGetData.run(isFirstExcute,new ThreadGetData.WhenRunCallback() {
			NeedVCodeActionResult result;//需要验证码的操作结果
			// Only set when creating, so it stays null on edit, and the last-page extras below are
			// then skipped.
			CreatePostResult result_creat;
			@Override
			public void getData() {
				if(isEdit){
					result = BbsBO.editPost(postID, "", content, vcode, BbsPost.this);
				}else{
					result_creat = BbsBO.createPost(threadID, "", content, 0, "", vcode,refPostID, isRequote, BbsPost.this);
					result = result_creat;
				}
				if(validateCodeCookieName != null){//无论上面的结果将返回什么结果，都必须删除临时cookie
					Globals.removeTempCookie(validateCodeCookieName);
				}
			}
			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) return;
						closeLoading(loadingTag_submit);
						btnSubmit.setEnabled(true);
						btnCancel.setEnabled(true);
					}
				});
			}
			@Override
			public void updateViews() {
				handler.post(new Runnable() {//绑定数据至视图，所有绑定视图的操作必须在UI线程中执行
					@Override
					public void run() {
						if(isFinishing()) return;
						closeLoading(loadingTag_submit);
						if(result.hasError){
							if(result.systemErrorTag != null){
								showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
									@Override
									public void retry(boolean retry) {
										if(retry)
											submitPost(isEdit, false, content, vcode);
										else{
											btnSubmit.setEnabled(true);
											btnCancel.setEnabled(true);
										}
									}
								});
							}else{
								// The keyboard is hidden before the error dialog on this path
								// only; the thread path does not do this.
								hideSoftKeyboard();
								showErrorDialog(result.message);
								btnSubmit.setEnabled(true);
								btnCancel.setEnabled(true);
							}
						}else{
							if(result.actionResult == ActionResultTag.needValidateCode || result.actionResult == ActionResultTag.errorValidateCode){
								String vcodeUrl = ("http://bbs.forum.example" + result.validateCode.imgSrc);
								showValidateCode(result, vcodeUrl, new ValidateCodeCallback() {
									
									@Override
									public void submit(String vcode) {
										submitPost(isEdit, false, content, vcode);
									}
									
									@Override
									public void cancel() {
										btnSubmit.setEnabled(true);
										btnCancel.setEnabled(true);
									}
								});
							}else{
								Intent data = new Intent();
								if(result.actionResult == ActionResultTag.needApprove){//需要审核
									if(isEdit){
										addAttachLoadMessage("编辑回复成功, 但需要等待审核后才能显示", data);
									}else{
										MobclickAgent.onEvent(BbsPost.this, Globals.UMENG_EVENT_BBS_REPLY, String.valueOf(forumID));
										addAttachLoadMessage("发表回复成功, 但需要等待审核后才能显示", data);
									}
									setResult(ResultCode.nothing.getValue(), data);
								}else{//不需要审核
									if(isEdit){
										addAttachLoadMessage("编辑回复成功", data);
									}else{
										MobclickAgent.onEvent(BbsPost.this, Globals.UMENG_EVENT_BBS_REPLY, String.valueOf(forumID));
										addAttachLoadMessage("发表回复成功", data);
										MoreAction.mustReloadData = true;
									}
									if(result_creat != null){//编辑回复时没有新帖的页数和ID
										data.putExtra("lastPage", result_creat.totalPages);
										data.putExtra("postID", result_creat.postID);
									}
									// Every approval-free reply or edit returns loadLastPage; only
									// a created reply also carries the page count and the new post
									// ID.
									setResult(ResultCode.loadLastPage.getValue(), data);
								}
								finish();
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has the given name, so a missing image leaves a 0
	 * entry in the array.
	 */
	private int[] getEmoctions1() {
		int[] emoctions = new int[20];
		for (int i = 1; i < 21; i++) {
			emoctions[i - 1] = getResources().getIdentifier("emoticon_" + i, "drawable",
					getPackageName());
		}
		return emoctions;
	}
	
	/**
	 * Same lookup for the second page; index i - 21 maps emoticon_21 to slot 0.
	 */
	private int[] getEmoctions2() {
		int[] emoctions = new int[5];
		for (int i = 21; i < 26; i++) {
			emoctions[i - 21] = getResources().getIdentifier("emoticon_" + i, "drawable",
					getPackageName());
		}
		return emoctions;
	}

	/**表情Adapter*/
	private class EmotionsAdapter extends BaseAdapter {//表情网格Adapter

		/**
		 * Drawable IDs shown by this grid; the same array instance is also read by the item-click
		 * offset.
		 */
		private int[] emoticons;
		private Activity activity;

		public EmotionsAdapter(int[] emoticons, Activity activity) {
			this.emoticons = emoticons;
			this.activity = activity;
		}
		
		@Override
		public final int getCount() {
			return emoticons.length;
		}

		@Override
		public final Object getItem(int position) {
			return emoticons[position];
		}

		@Override
		public final long getItemId(int position) {
			// The id equals the position; insertEmoction and the page-2 offset depend on this.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their ImageView in the tag, so findViewById runs only when a new
			// view is inflated.
			View view = convertView;
			ImageView img;

			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.bbspost_emoticon_item, null);
				img = (ImageView) view.findViewById(R.id.emoticonImage);
				view.setTag(img);
			} else {
				img = (ImageView) view.getTag();
			}
			img.setImageResource(emoticons[position]);
			return view;
		}
	}
}
