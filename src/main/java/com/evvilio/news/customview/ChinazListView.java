/*
 * Plain ListView counterpart of the expandable variant. The constructors create a PullToRefresh
 * helper, add its layout as the first header and register the list as its own scroll listener.
 * Dispatch, interception and touch handling each hand the event to the helper with a callback that
 * runs the matching superclass method. One event can therefore reach the helper up to three times
 * on its way through the view. Scroll callbacks, refresh control and touch-direction checking are
 * delegated to the helper.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Date;

public class ChinazListView extends ListView implements android.widget.AbsListView.OnScrollListener {
	
	private PullToRefresh pullToRefresh;
	
	public ChinazListView(Context context) {
		super(context);
		init(context);
	}

	public ChinazListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChinazListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setOnRefreshListener(PullToRefresh.OnRefreshListener onRefreshListener){
		pullToRefresh.setOnRefreshListener(onRefreshListener);
	}
	
	/**
	 * Scrolls to position 0, the helper's header, so the loading state the helper then shows is on
	 * screen.
	 */
	public void setLoading(){
		super.setSelection(0);
		pullToRefresh.setLoading();
	}
	
	public void setCheckTouchDirection(boolean checkTouchDirection){
		pullToRefresh.setCheckTouchDirection(checkTouchDirection);
	}
	
	public void stopRefresh(){
		pullToRefresh.stopRefresh();
	}
	
	/**
	 * Must run before any other header is added so the helper's layout stays first. A later
	 * setOnScrollListener call would replace this listener and cut the helper off from scroll
	 * updates.
	 */
	private void init(Context context){
		pullToRefresh = new PullToRefresh(this, context);
		super.addHeaderView(pullToRefresh.layout);
		super.setOnScrollListener(this);
	}
	
	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
	}
	
	@Override
	public void addHeaderView(View v) {
		// Extra single-argument headers are handed to the helper instead of the list; the
		// three-argument overload above bypasses it.
		pullToRefresh.addHeaderView(v);
	};
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Records the moment the adapter was set, in milliseconds, as the helper's last update
		// time.
		pullToRefresh.updateTime = new Date().getTime();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Wrapping dispatch lets the helper see each event before the list runs interception. The
		// helper's return value decides whether the event counts as consumed.
		return pullToRefresh.onTouchEvent(ev, new PullToRefresh.OutActionCallback() {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return superDispatchTouchEvent(ev);
			}
		});
	}
	
	private boolean superDispatchTouchEvent(MotionEvent ev){
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pullToRefresh.onTouchEvent(ev, new PullToRefresh.OutActionCallback() {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return superOnInterceptTouchEvent(ev);
			}
		});
	}
	
	private boolean superOnInterceptTouchEvent(MotionEvent ev){
		// Debug logging under tag "d2", including whether the event is a down press, before the
		// default interception runs.
		Log.d("d2","superOnInterceptTouchEvent");
		Log.d("d2","ev.getAction() == MotionEvent.ACTION_DOWN:" + (ev.getAction() == MotionEvent.ACTION_DOWN));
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
		Log.d("d2","onTouch");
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
