/*
 * Shows the signed-in user's forum threads in two paged lists, one for threads they started and
 * one for threads they replied to, with two buttons switching between the tabs. initViews wires
 * the buttons and lists, then initData picks the starting tab from the "isthread" extra and calls
 * setThreadList. setThreadList runs ThreadGetData.run: its getData callback fetches one page
 * through BbsBO.getMyThreadsData, and its updateViews callback posts to handler to update the page
 * labels and install a new ThreadListAdapter. Each tab keeps its own shown page, last loaded page,
 * total page count, forum list and loaded flag. ThreadListAdapter draws rows through ViewCache and
 * looks up forum names in the current tab's forum list.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.AvatarManager;
import com.evvilio.news.BbsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.customview.ChinazListView;
import com.evvilio.news.customview.PullToRefresh.AfterRefreshCallback;
import com.evvilio.news.customview.PullToRefresh.OnRefreshListener;
import com.evvilio.news.entities.BbsMyThreadsData;
import com.evvilio.news.entities.BbsThread;
import com.evvilio.news.entities.Forum;
import com.evvilio.news.enums.ResultCode;

import java.util.ArrayList;
import java.util.List;

public class BbsMyThread extends ActivityBase {
	/**
	 * Set INVISIBLE when switching to a tab that has never loaded, and made VISIBLE again only
	 * after a successful load.
	 */
	private View layoutPageInfo;
	private View tab1; //我发表的帖子界面
	private View tab2; //我回复的帖子界面
	private ChinazListView myThreadListView;
	private ChinazListView myPostListView;
	private TextView txtNoMyThreads;
	private TextView txtNoMyPosts;
	private Button btnBack;
	private Button btnMyThreads;
	private Button btnMyPosts;
	private ImageButton btnNextPage;
	private ImageButton btnPrePage;
	private TextView txtCurrentPage;
	private TextView txtTotalPages;
	/**
	 * Forum list returned with the last loaded page of the thread tab. The adapter resolves each
	 * row's forumID to a name from it, so it is assigned before the adapter is set.
	 */
	private ArrayList<Forum> myThreadForums;
	private ArrayList<Forum> myPostForums;
	/**
	 * Set only after a successful load of that tab. It is passed to showLoading and decides
	 * whether switching to the tab fetches again; updateAllData clears both flags.
	 */
	private boolean hasGetMyThread = false;
	private boolean hasGetMyPost = false;
	private boolean isMyThreadTab = true;
	/**
	 * Page shown in the labels. The prev/next buttons change it before the fetch finishes, so it
	 * can run ahead of the page whose rows are on screen.
	 */
	private int myThreadPage;
	private int myPostPage;
	private int myThreadTotalPage;
	private int myPostTotalPage;
	/**
	 * Last page that loaded successfully. Example: on page 2, next sets myThreadPage to 3; if that
	 * request fails and the user cancels, myThreadPage goes back to 2.
	 */
	private int myThreadDataPage = 1;
	private int myPostDataPage = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbsmythreads);

		// Views must be bound before initData, which sets their selected and visibility state.
		initViews();
		//实际内容由intent参数决定，并按需加载
		initData();
	}
	private void initViews() {
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		layoutPageInfo = findViewById(R.id.layoutPageInfo);
		btnMyPosts = (Button)findViewById(R.id.btnMyPosts);
		btnMyThreads = (Button)findViewById(R.id.btnMyThreads);
		myThreadListView = (ChinazListView)findViewById(R.id.myThreadList);
		myPostListView = (ChinazListView)findViewById(R.id.myPostList);
		txtNoMyThreads = (TextView)findViewById(R.id.txtNoMyThreads);
		txtNoMyPosts = (TextView)findViewById(R.id.txtNoMyPosts);
		btnPrePage = (ImageButton)findViewById(R.id.btnPrePage);
		btnNextPage = (ImageButton)findViewById(R.id.btnNextPage);
		txtCurrentPage = (TextView)findViewById(R.id.txtCurrentPage);
		txtTotalPages = (TextView)findViewById(R.id.txtTotalPages);

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				setResult(ResultCode.nothing.getValue());
				finish();
			}
		});
		// Steps back only above page 1. The label changes at once and the fetch follows; on a
		// cancelled error the retry callback restores the page.
		btnPrePage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isMyThreadTab){
					if(myThreadPage>1){
						myThreadPage--;
						setPage(myThreadTotalPage, myThreadPage);
						setThreadList(true, myThreadPage, isMyThreadTab,null,null);
					}
				}else{
					if(myPostPage>1){
						myPostPage--;
						setPage(myPostTotalPage, myPostPage);
						setThreadList(true, myPostPage, isMyThreadTab,null,null);
					}
				}
			}
		});

		// Bounded by the total from the last successful load. That total is 0 before the first
		// load, so next does nothing until a page arrives.
		btnNextPage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isMyThreadTab){
					if(myThreadPage<myThreadTotalPage){
						myThreadPage++;
						setPage(myThreadTotalPage, myThreadPage);
						setThreadList(true, myThreadPage, isMyThreadTab,null,null);
					}
				}else{
					if(myPostPage<myPostTotalPage){
						myPostPage++;
						setPage(myPostTotalPage, myPostPage);
						setThreadList(true, myPostPage, isMyThreadTab,null,null);
					}
				}
			}
		});
		// Does nothing if this tab is already selected. It closes loading, stops running fetches,
		// ends the other list's pull-refresh and restores this tab's page labels. It fetches only
		// if the tab was never loaded; otherwise the existing adapter stays.
		btnMyThreads.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!isMyThreadTab){
					isMyThreadTab = true;
					btnMyThreads.setSelected(true);
					btnMyPosts.setSelected(false);
					closeAllLoading();
					ThreadGetData.stopAllThread(false);
					myPostListView.stopRefresh();
					tab1.setVisibility(View.VISIBLE);
					tab2.setVisibility(View.GONE);
					setPage(myThreadTotalPage, myThreadPage);
					if(!hasGetMyThread){
						layoutPageInfo.setVisibility(View.INVISIBLE);
						setThreadList(true,myThreadPage,true,null,null);
					}
				}
			}
		});
		btnMyPosts.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isMyThreadTab){
					isMyThreadTab = false;
					btnMyPosts.setSelected(true);
					btnMyThreads.setSelected(false);
					closeAllLoading();
					ThreadGetData.stopAllThread(false);
					myThreadListView.stopRefresh();
					tab2.setVisibility(View.VISIBLE);
					tab1.setVisibility(View.GONE);
					setPage(myPostTotalPage, myPostPage);
					if(!hasGetMyPost){
						layoutPageInfo.setVisibility(View.INVISIBLE);
						setThreadList(true,myPostPage,false,null,null);
					}
				}
			}
		});
		// Pull-to-refresh passes afterRefresh, so no loading dialog is shown and completion is
		// reported through that callback instead.
		myThreadListView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh(final AfterRefreshCallback afterRefresh) {
				closeAllLoading();
				setThreadList(true, myThreadPage,true,afterRefresh,null);
			}
		});
		myThreadListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// Rows hold BbsThread items, so the cast matches what ThreadListAdapter supplies.
				BbsThread thrData = (BbsThread) parent.getItemAtPosition(position);
				startBbsThreadActivityForResult(thrData.forumID, thrData.threadID,thrData.threadType,1);
			}
		});
		myPostListView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh(final AfterRefreshCallback afterRefresh) {
				closeAllLoading();
				setThreadList(true, myPostPage,false,afterRefresh,null);
			}
		});
		myPostListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				BbsThread thrData = (BbsThread) parent.getItemAtPosition(position);
				startBbsThreadActivityForResult(thrData.forumID, thrData.threadID,thrData.threadType,1);
			}
		});
	}
	
	/**
	 * Both page counters start at 1. Only the chosen tab is loaded; the other loads the first time
	 * its button is pressed.
	 */
	private void initData(){
		Bundle extras = getIntent().getExtras();
		isMyThreadTab = extras.getBoolean("isthread");
		myThreadPage=myPostPage = 1;
		if(isMyThreadTab){
			btnMyThreads.setSelected(true);
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
		}else{
			btnMyPosts.setSelected(true);
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);
		}
		setThreadList(true, 1,isMyThreadTab,null,null);
	}

	@Override
	public void updateData(String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		updateAllData(attachLoadingMessage);
	}
	private void updateAllData(String attachLoadingMessage){
		visitUserID = UserBO.my.userID;
		hasGetMyPost = false;
		hasGetMyThread = false;
		setThreadList(true, 1,isMyThreadTab,null,null);
	}
	/**
	 * Example: page 3 of 7 shows "第 3 页" and "共 7 页".
	 */
	private void setPage(int totalPage,int page){
		txtCurrentPage.setText("第 "+String.valueOf(page)+" 页");
		txtTotalPages.setText("共 "+String.valueOf(totalPage)+" 页");
	}
	/**
	 * Ends whichever loading indicator was started: the tagged loading dialog when afterRefresh is
	 * null, otherwise the pull-refresh callback with the success flag.
	 */
	private void closeLodingStatu(String tag,AfterRefreshCallback afterRefresh,boolean success){
		if(afterRefresh == null)
			closeLoading(tag);
		else
			afterRefresh.refreshSuccess(success);
	}
	/**
	 * Shared by every load path. page and isMyThread pick the request and the state it updates,
	 * and afterRefresh is non-null only for pull-to-refresh.
	 */
	private void setThreadList(boolean stopOtherThreads,final int page,final boolean isMyThread,final AfterRefreshCallback afterRefresh,String attachLoadingMessage)
	{
		// The tag ties showLoading to the matching closeLoading in closeLodingStatu.
		final String tag = isMyThread?"mythreads":"myposts";
		if(afterRefresh == null){
			if(isMyThread)
				showLoading(tag,null, attachLoadingMessage,hasGetMyThread);
			else
				showLoading(tag,null, attachLoadingMessage,hasGetMyPost);
		}
		ThreadGetData.run(stopOtherThreads,new ThreadGetData.WhenRunCallback() {
			// Filled by getData and read by updateViews, so it carries the result between the two
			// callbacks.
			BbsMyThreadsData data;
			public void getData() {
				data = BbsBO.getMyThreadsData(isMyThread,page,BbsMyThread.this);
			}
			public void updateViews() {
				handler.post(new Runnable(){
					public void run(){	
						// Skips UI work if the activity is closing by the time the result is
						// posted.
						if(BbsMyThread.this.isFinishing()) return;
						//关闭加载框
						closeLodingStatu(tag,afterRefresh,!data.hasError);
						if(data.hasError){
							// A system error offers retry or cancel. Retry repeats the same
							// request with stopOtherThreads false. Cancel keeps the current rows
							// and resets the shown page to the last loaded one.
							if(data.systemErrorTag != null){
								showSystemErrorDialog(data.systemErrorTag,new SystemErrorRetryCallback() {
									public void retry(boolean retry) {
										//用户点击重试
										if(retry){
											setThreadList(false, page,isMyThread,afterRefresh,null);
										}
										else{
											//点击取消返回到原加载的页
											if(isMyThread){
												myThreadPage = myThreadDataPage;
												setPage(myThreadTotalPage, myThreadPage);
											}
											else{
												myPostPage = myPostDataPage;
												setPage(myPostTotalPage, myPostPage);
											}
										}
									}
								});
							}else{
								// For any other error, confirming the dialog closes the activity
								// with the "nothing" result.
								showErrorDialog(data.message, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										BbsMyThread.this.setResult(ResultCode.nothing.getValue(), null);
										BbsMyThread.this.finish();
									}
								});
							}
							return;
						}
						//依赖于数据的赋值
						if(isMyThread){
							myThreadForums=data.forums;
							myThreadTotalPage=data.pageCount;
							myThreadPage=page;
							myThreadDataPage = page;
						}
						else{
							myPostForums=data.forums;
							myPostTotalPage=data.pageCount;
							myPostPage=page;
							myPostDataPage = page;
						}
						layoutPageInfo.setVisibility(View.VISIBLE);
						setPage(data.pageCount, page);

						// An empty page hides the list and shows the "no threads" text. The loaded
						// flag is still set, so switching back does not fetch again.
						if(isMyThread){
							if(data.threads.size()==0){
								txtNoMyThreads.setVisibility(View.VISIBLE);
								myThreadListView.setVisibility(View.GONE);
							}
							else{
								txtNoMyThreads.setVisibility(View.GONE);
								myThreadListView.setVisibility(View.VISIBLE);
								// A new adapter is built for every load, which also resets its
								// avatar loader and queue.
								myThreadListView.setAdapter(new ThreadListAdapter(BbsMyThread.this, data.threads,myThreadListView,true));
							}
							hasGetMyThread = true;
						}
						else{
							if(data.threads.size()==0){
								txtNoMyPosts.setVisibility(View.VISIBLE);
								myPostListView.setVisibility(View.GONE);
							}
							else{
								txtNoMyPosts.setVisibility(View.GONE);
								myPostListView.setVisibility(View.VISIBLE);
								myPostListView.setAdapter(new ThreadListAdapter(BbsMyThread.this, data.threads,myPostListView,false));
							}
							hasGetMyPost = true;
						}
					}
				});
			}
			// When the fetch is interrupted, ends the list's pull-refresh and reports the load as
			// failed.
			public void afterInterrupt(){
				handler.post(new Runnable(){
					public void run(){
						if(BbsMyThread.this.isFinishing()) return;
						if(isMyThread) myThreadListView.stopRefresh();
						else myPostListView.stopRefresh();

						closeLodingStatu(tag,afterRefresh,false);
					}
				});
			}
		});
	}
	/**
	 * Each instance serves one tab and one loaded page. isMyThread selects which forum list and
	 * which date field the rows use.
	 */
	private class ThreadListAdapter extends ArrayAdapter<BbsThread>{
		private AsyncImageLoader asyncImageLoader;
		private ListView listView;
		/**
		 * Passed to AvatarManager.loadAvatar with each row.
		 */
		private ArrayList<Integer> inQueueUserIDs;
		private boolean isMyThread;
		public ThreadListAdapter(Activity context,List<BbsThread> objects,ListView listView,boolean isMyThread){
			super(context,0,objects);
			this.listView = listView;
			this.isMyThread = isMyThread;
			asyncImageLoader = new AsyncImageLoader();
			inQueueUserIDs = new ArrayList<Integer>();
		}
		public View getView(int position,View convertView,ViewGroup parent){
			View rowView = convertView;
			boolean isFirstCreateRow = false;
			ViewCache viewCache;
			// New rows are inflated and tagged with a ViewCache; recycled rows reuse their cached
			// child views.
			if (rowView == null) {
				isFirstCreateRow = true;
				Activity context=(Activity) getContext();
				LayoutInflater inflater=context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.bbsforum_thread_item, null);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) rowView.getTag();
			}
			BbsThread bbsThread= getItem(position);
			String avatarUrl = bbsThread.getAvatarUrl();
			//重置数据避免尚未下载完操作时用上一个元素信息覆盖新元素的情况
			ImageView avatarView = viewCache.getAvatarView();
			// The tag joins position and user ID, e.g. "4|1023", and is set only when an avatar
			// URL exists. loadAvatar also gets whether the row was recycled.
			String imageTag = null;
			if(!avatarUrl.equals("")){
				imageTag = String.valueOf(position)+"|"+bbsThread.userID;
				avatarView.setTag(imageTag);
			}
			AvatarManager.loadAvatar(asyncImageLoader,avatarView,listView,!isFirstCreateRow,inQueueUserIDs,bbsThread.userID,avatarUrl,imageTag,bbsThread.lastAvatarUpdateTime);
			
			TextView subjectView=viewCache.getSubjectView();
			subjectView.setText(bbsThread.subject);
			subjectView.setTextColor(bbsThread.subjectColor);

			String forumName="";
			// Linear search of this tab's forum list. If no forum ID matches, the field shows an
			// empty name.
			ArrayList<Forum> forums = isMyThread?myThreadForums:myPostForums;
			for(Forum f:forums){
				if(f.forumID == bbsThread.forumID)
				{
					forumName = f.name;
					break;
				}
			}
			TextView authorView=viewCache.getAuthorView();
			authorView.setText(forumName);
			
			// The thread tab shows the creation date with the "发表" label. The post tab shows the
			// update date.
			viewCache.getCreateDateView().setText("");
			if(isMyThread){
				//MyThread显示为创建日期
				viewCache.getUpdateDateView().setText(bbsThread.createDate);
				viewCache.getLang_updateView().setText("发表");
			}
			else{
				//Mypost显示为更新日期
				viewCache.getUpdateDateView().setText(bbsThread.updateDate);
			}
			viewCache.getTotalRepliesView().setText(bbsThread.totalReplies);
			viewCache.getTotalViewsView().setText(bbsThread.totalViews);
			
			ImageView threadTypeView = viewCache.getThreadTypeView();
			// attachType 2 overrides threadType. Each branch sets visibility, so a recycled row
			// never keeps an icon from a previous item.
			if(bbsThread.attachType==2){
				threadTypeView.setVisibility(View.VISIBLE);
				threadTypeView.setImageResource(R.drawable.topic_photo);
			}
			else{
				switch(bbsThread.threadType){
					case 1:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_poll);
						break;
					case 2:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_ask);
						break;
					case 4:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_polemize);
						break;
					default:
						// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
						threadTypeView.setVisibility(View.INVISIBLE);
						break;
				}
			}
			ImageView topicStickyView = viewCache.getTopicStickyView();
			// threadStatus 2 and 3 each map to a sticky image; any other value hides it. Like the
			// type icon, it is reset on every bind.
			switch(bbsThread.threadStatus){
				case 2:
					topicStickyView.setVisibility(View.VISIBLE);
					topicStickyView.setImageResource(R.drawable.sticky2);
					break;
				case 3:
					topicStickyView.setVisibility(View.VISIBLE);
					topicStickyView.setImageResource(R.drawable.sticky1);
					break;
				default:
					topicStickyView.setVisibility(View.INVISIBLE);
					break;
			}
			return rowView;
		}
	}
    /**
     * Kept as the row's tag. Each getter calls findViewById once per row, on first use, and
     * returns the stored view afterwards.
     */
    private class ViewCache {
        private View baseView;
        private TextView subjectView;
        private TextView authorView;
        private TextView createDateView;
        private TextView updateDateView;
        private TextView lang_updateView;
        private TextView totalRepliesView;
        private TextView totalViewsView;
        private ImageView avatarView;
        private ImageView threadTypeView;
        private ImageView topicStickyView;
        public ViewCache(View baseView){
            this.baseView=baseView;
        }
        public TextView getSubjectView(){
            if(subjectView==null) subjectView=(TextView) baseView.findViewById(R.id.topicHeading);
            return subjectView;
        }
        public TextView getAuthorView(){
            if(authorView==null) authorView=(TextView) baseView.findViewById(R.id.author);
            return authorView;
        }
        public TextView getCreateDateView(){
            if(createDateView==null) createDateView=(TextView) baseView.findViewById(R.id.published);
            return createDateView;
        }
        public TextView getUpdateDateView(){
            if(updateDateView==null) updateDateView=(TextView) baseView.findViewById(R.id.lastupdate);
            return updateDateView;
        }
        public TextView getLang_updateView(){
            if(lang_updateView==null) lang_updateView=(TextView) baseView.findViewById(R.id.lang_update);
            return lang_updateView;
        }
        public TextView getTotalRepliesView(){
            if(totalRepliesView==null) totalRepliesView=(TextView) baseView.findViewById(R.id.totalReplies);
            return totalRepliesView;
        }
        public TextView getTotalViewsView(){
            if(totalViewsView==null) totalViewsView=(TextView) baseView.findViewById(R.id.totalViews);
            return totalViewsView;
        }
        public ImageView getAvatarView(){
            if(avatarView==null) avatarView=(ImageView) baseView.findViewById(R.id.avatar);
            return avatarView;
        }
        public ImageView getThreadTypeView(){
            if(threadTypeView==null) threadTypeView=(ImageView) baseView.findViewById(R.id.topicType);
            return threadTypeView;
        }
        public ImageView getTopicStickyView(){
        	if(topicStickyView==null) topicStickyView=(ImageView)baseView.findViewById(R.id.topicSticky);
        	return topicStickyView;
        }
    }
}
