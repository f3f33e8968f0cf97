/*
 * Wraps ExpandableListView so a PullToRefresh helper drives a pull-down header. Each constructor
 * builds the helper, adds its layout as the first list header and makes the list its own scroll
 * listener. Touch interception and touch handling go to the helper along with a callback into the
 * superclass, and scroll callbacks are forwarded, so the helper sees both gestures and scroll
 * positions.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import java.util.Date;

public class ChinazExpandableListView extends ExpandableListView implements android.widget.AbsListView.OnScrollListener {
	
	private PullToRefresh pullToRefresh;
	
	public ChinazExpandableListView(Context context) {
		super(context);
		init(context);
	}

	public ChinazExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChinazExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setOnRefreshListener(PullToRefresh.OnRefreshListener onRefreshListener){
		pullToRefresh.setOnRefreshListener(onRefreshListener);
	}
	
	/**
	 * Runs in every constructor before any caller can add headers, so the helper's layout is
	 * always the first header. Calling setOnScrollListener later would replace this and stop
	 * scroll events reaching the helper.
	 */
	private void init(Context context){
		pullToRefresh = new PullToRefresh(this, context);
		super.addHeaderView(pullToRefresh.layout);
		super.setOnScrollListener(this);
	}
	
	public void stopRefresh(){
		pullToRefresh.stopRefresh();
	}
	
	/**
	 * Jumps to position 0, which is the helper's header, before the helper shows its loading
	 * state.
	 */
	public void setLoading(){
		super.setSelection(0);
		pullToRefresh.setLoading();
	}
	
	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
	}
	
	/**
	 * Single-argument headers go to the helper rather than the list; the three-argument form above
	 * still adds a separate list header.
	 */
	public void addHeaderView(View v) {
		pullToRefresh.addHeaderView(v);
	};
	
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Both adapter overloads stamp the current time in milliseconds as the helper's last
		// update time.
		pullToRefresh.updateTime = new Date().getTime();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		pullToRefresh.updateTime = new Date().getTime();
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The helper gets the event plus a callback that reaches the default interception, and its
		// answer is returned unchanged.
		return pullToRefresh.onTouchEvent(ev, new PullToRefresh.OutActionCallback() {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return superOnInterceptTouchEvent(ev);
			}
		});
	}
	
	private boolean superOnInterceptTouchEvent(MotionEvent ev){
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pullToRefresh.onTouchEvent(ev, new PullToRefresh.OutActionCallback() {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return superOnTouchEvent(ev);
			}
		});
	}
	
	private boolean superOnTouchEvent(MotionEvent ev){
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		pullToRefresh.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		pullToRefresh.onScrollStateChanged(view, scrollState);
	}
	
}
