/*
 * Shows the comments for one article, whose ID comes in the "articleID" intent extra, with a
 * header for the title and count and a footer button that loads more. Every load goes through
 * loadData. It disables the comment button and shows the matching spinner, then fetches a
 * NewsCommentData on a ThreadGetData worker and posts the result to handler to update the views. A
 * commentID of 0 asks for the first page and builds a new adapter. A positive commentID, taken
 * from lastCommentID, appends the next page to the existing adapter. commentCount is shared with
 * the adapter, which draws one placeholder row when it is zero.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evvilio.news.Globals;
import com.evvilio.news.NewsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.customview.ChinazListView;
import com.evvilio.news.customview.PullToRefresh;
import com.evvilio.news.entities.Comment;
import com.evvilio.news.entities.NewsCommentData;
import com.evvilio.news.enums.RequestCode;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NewsComments extends ActivityBase {
	
	private Button btnBack;
	private ChinazListView listComments;
	private Button btnComment;
	private Button btnMore;	
	private TextView txtTitle;
	private TextView txtCommentCount;
	private View moreLoading;
	private int articleID;
	/**
	 * ID of the last comment in the most recent page, sent as commentID when "more" is tapped;
	 * reset to 0 when a page comes back empty.
	 */
	private int lastCommentID = 0;
	/**
	 * Passed to showLoading so the first load and later reloads can show loading differently; set
	 * true after the first successful load.
	 */
	private boolean hasLoadedData;
	/**
	 * Total count reported by the server, not the page size; the adapter reads it to choose
	 * between real rows and the placeholder row.
	 */
	private int commentCount;
	private NewsCommentListAdapter listAdapter;
	private View footView;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newscomments);
		MobclickAgent.onEvent(NewsComments.this, Globals.UMENG_EVENT_NEWS_COMMENTLIST);
		initViews();
		initData();
	}
	private void enabledViews(boolean enabled){
		btnComment.setEnabled(enabled);
	}
	private void initViews(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listComments = (ChinazListView)findViewById(R.id.listComments);
		

		// Header and footer are added here, before loadData ever calls setAdapter; on older
		// Android versions ListView throws if addHeaderView or addFooterView comes after an
		// adapter is set.
		View listHeader = this.getLayoutInflater().inflate(R.layout.newscomment_list_header, null);
		txtTitle = (TextView)listHeader.findViewById(R.id.txtTitle);
		listComments.addHeaderView(listHeader);
		txtCommentCount = (TextView)listHeader.findViewById(R.id.txtCommentCount);
		
		btnComment = (Button)findViewById(R.id.btnComment);
		btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsComments.this, NewsReply.class);
				intent.putExtra("articleID", articleID);
				// NewsReply reads this articleID extra in its initDatas.
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});
		
		footView = LayoutInflater.from(this).inflate(R.layout.newscomment_list_footer, null);
		moreLoading = footView.findViewById(R.id.moreLoading);
		// Both footer parts start hidden; btnMore appears only after a load reports hasMore.
		moreLoading.setVisibility(View.GONE);
		btnMore = (Button)footView.findViewById(R.id.btnMore);
		btnMore.setVisibility(View.GONE);
		listComments.addFooterView(footView);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the full-screen and pull-to-refresh indicators before asking for the page
				// after lastCommentID, so only the footer spinner shows.
				closeAllLoading();
				listComments.stopRefresh();
				loadData(true, lastCommentID, null, null);
			}
		});	
		
		listComments.setOnRefreshListener(new PullToRefresh.OnRefreshListener(){
			@Override
			public void onRefresh(PullToRefresh.AfterRefreshCallback afterRefresh) {
				closeAllLoading();
				// Reloads from the first page and passes the refresh callback, so closeLoading
				// reports back through refreshSuccess instead of closing dialogs.
				loadData(true, 0, afterRefresh, null);
			}        	
        });
	}
	private void initData(){
		// The launching intent must carry extras; getExtras() is null on an intent with none, and
		// getInt then fails.
		articleID = getIntent().getExtras().getInt("articleID");
		loadData(true, 0, null, null);
	}
	
	
	@Override
	public void updateData(final String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		// Reloads from the first page and lets showLoading display the attached message.
		loadData(true, 0, null, attachLoadingMessage);
	}
	
	/**
	 * Hides the same indicator loadData showed for this commentID and afterRefresh pair: the
	 * footer spinner when paging, the refresh header (told whether it succeeded) when pulled, or
	 * otherwise every loading view.
	 */
	private void closeLoading(boolean isSuccess, int commentID, PullToRefresh.AfterRefreshCallback afterRefresh){
		if(commentID>0){
			moreLoading.setVisibility(View.GONE);
		}else{
			if(afterRefresh!=null){
				afterRefresh.refreshSuccess(isSuccess);
			}else{
				closeAllLoading();
			}
		}
	}
	
	/**
	 * stopOtherThreads is passed to ThreadGetData.run; the retry path calls back with false.
	 */
	private void loadData(final boolean stopOtherThreads, final int commentID, final PullToRefresh.AfterRefreshCallback  afterRefresh, final String attachLoadingMessage){
		enabledViews(false);
		if(commentID>0){
			moreLoading.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
		}else{
			if(afterRefresh==null){
				showLoading(null, null, attachLoadingMessage, hasLoadedData);
			}
		}
		ThreadGetData.run(stopOtherThreads, new ThreadGetData.WhenRunCallback() {
			// Filled by getData and read only inside the runnable that updateViews posts to the UI
			// thread.
			NewsCommentData data;
			@Override
			public void updateViews(){
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips all view work when the activity is already closing.
						if(!isFinishing()){
							closeLoading(!data.hasError, commentID, afterRefresh);
							if(data.hasError){
								if(data.systemErrorTag!=null){
									// A system error offers a retry, which repeats this exact load
									// without stopping other threads; declining closes the screen.
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback(){
										@Override
										public void retry(boolean retry) {
											if(retry){
												loadData(false, commentID, afterRefresh, null);																						
											}else{
												finish();
											}
										}									
									});								
								}else{
									// Any other error shows the server message and closes the
									// screen when dismissed.
									showDialog("提示", data.message, new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}else{
								hasLoadedData = true;
								enabledViews(true);
								txtTitle.setText(data.articleTitle);	
								txtCommentCount.setText(String.valueOf(data.commentCount));
								commentCount = data.commentCount;
								// For a page with comment IDs 58, 57, 40, lastCommentID becomes 40
								// and is sent as commentID on the next "more" tap.
								if(data.comments.size()>0)
									lastCommentID  = data.comments.get(data.comments.size()-1).id;
								else
									lastCommentID = 0;
								Log.d("d1", "hasmore:"+data.hasMore);
								if(data.hasMore){
									listComments.setFooterDividersEnabled(true);
									btnMore.setVisibility(View.VISIBLE);
								}else{
									listComments.setFooterDividersEnabled(false);
									btnMore.setVisibility(View.GONE);
								}
								
								// Appends only when paging and an adapter exists; a first page or
								// a refresh replaces the whole adapter.
								if (commentID > 0 && listAdapter != null) {
									for(Comment comment : data.comments){
										listAdapter.add(comment);
									}
									listAdapter.notifyDataSetChanged();
								} else {
									if(commentCount==0){
										ArrayList<Comment> tempDatas = new ArrayList<Comment>();									
										// With no comments, one empty Comment gives the list a
										// single row, which getView draws as the no-data text.
										tempDatas.add(new Comment(""));
										listAdapter = new NewsCommentListAdapter(NewsComments.this, tempDatas);
									}else{
										listAdapter = new NewsCommentListAdapter(NewsComments.this, data.comments);
									}

									listComments.setAdapter(listAdapter);
								}
							}
						}
					}
				});
			}

			@Override
			public void getData() {
				data = NewsBO.getNewsCommentData(articleID, commentID, NewsComments.this);
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
	                 @Override
	                 public void run() {
	                 	 if(!isFinishing()){
	                 		listComments.stopRefresh();
	                 		closeLoading(false, commentID, afterRefresh);
	                 	 }
	                 }
	             });	
				
			}
		});
	}
	
	/**
	 * Resource ID 0 is never used for inflation, because getView inflates its own layouts.
	 */
	private class NewsCommentListAdapter extends ArrayAdapter<Comment> {
		
		public NewsCommentListAdapter(Activity activity, List<Comment> comments){
			super(activity, 0, comments);		
		}
		@Override
		public long getItemId(int position) {
			// The placeholder row has no real comment, so its ID is 0.
			if(commentCount==0)
				return 0;
			else
				return getItem(position).id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Activity activity = (Activity) getContext();
			View rowView = convertView;
			// The placeholder layout is inflated fresh each time, and convertView is ignored.
			if(commentCount==0){
				//无结果
				rowView = activity.getLayoutInflater().inflate(R.layout.emptyitemtext, null);
				((TextView)rowView.findViewById(R.id.txtNoData)).setText("该文章暂时还没有评论");			
			}else{
				ViewCache viewCache;
				// New rows get a ViewCache in their tag, and recycled rows reuse it.
				if (rowView == null) {
					LayoutInflater inflater = activity.getLayoutInflater();
					rowView = inflater.inflate(R.layout.newscomment_list_item, null);
					viewCache = new ViewCache(rowView);
					rowView.setTag(viewCache);
				} else {
					viewCache = (ViewCache) rowView.getTag();
				}
	
				Comment comment = this.getItem(position);
	
				TextView txtUsername = viewCache.getUsernameView();
				txtUsername.setText(comment.username);
				viewCache.getPublishDateView().setText(comment.createDate);
				viewCache.getContentView().setText(comment.content);
			}
			return rowView;
		}

	}
	
	/**
	 * Looks up each TextView at most once per row view and keeps it, so recycled rows skip
	 * findViewById.
	 */
	private class ViewCache {
		private View baseView;
		private TextView txtUsername;
		private TextView txtPublishDate;
		private TextView txtContent;
		
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public TextView getUsernameView(){
			if(txtUsername==null){
				txtUsername = (TextView)baseView.findViewById(R.id.txtUsername);
			}
			return txtUsername;
		}
		public TextView getPublishDateView(){
			if(txtPublishDate==null){
				txtPublishDate = (TextView)baseView.findViewById(R.id.txtPublishDate);
			}
			return txtPublishDate;
		}
		public TextView getContentView(){
			if(txtContent==null){
				txtContent = (TextView)baseView.findViewById(R.id.txtContent);
			}
			return txtContent;
		}

	}
}
