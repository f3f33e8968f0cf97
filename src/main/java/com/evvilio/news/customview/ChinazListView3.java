/*
 * Pull-to-refresh list that builds its own header rather than using a helper. The header is a
 * container holding an arrow image and a status text. During a drag at the top of the list, the
 * touch handler sets the container height to a third of the finger's travel and flips the arrow at
 * 80. On release, action_up either collapses the header or holds it at 70, starts a loading
 * animation and calls the refresh listener. That listener gets a callback which calls stopRefresh.
 * changeTo shrinks the header on a background thread and posts each height change through handler.
 * layoutHeight, isChangeing and isUpdate are shared between the touch handler, changeTo and
 * stopRefresh.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvilio.news.R;
import com.evvilio.news.Util;

import java.util.Date;

public class ChinazListView3 extends ListView implements android.widget.AbsListView.OnScrollListener {
	
	private LinearLayout layout;
	private LinearLayout layoutContainer;
	private TextView text;
	private ImageView image;
	private RotateAnimation mFlipAnimation;    
    private RotateAnimation mReverseFlipAnimation;
    
	private int layoutContainerHight  = 60;  //下拉显示空间的原始高度
    private int heightShowRelease = 80;  //当下拉空间大于该值时就显示释放立即刷新
    private int heightShowUpdate = 70;   //松开更新停留在该高度
    
    /**
     * -1 means no drag anchor; the next move event sets one at the finger's position.
     */
    private int startY = -1;
    private int currentY = 0;
    private int layoutHeight = 0;   //当前下拉显示空间高度
    private boolean enabledPullToRefresh = true;
    private boolean isArrowUp = false;
    private boolean hasSetUpdateTime = false;
    
    private long updateTime;
    private boolean isUpdate = false;
    /**
     * Written by changeTo's background thread and read on the UI thread, hence volatile.
     */
    private volatile boolean isChangeing = false;
    private int firstVisibleItem = 0;
    /**
     * Last visible position at the first touch scroll; once set it is never reset.
     */
    private int lastPosition = -1;
	
	public ChinazListView3(Context context) {
		super(context);
		init(context);
	}

	public ChinazListView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChinazListView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	OnRefreshListener mOnRefreshListener;
	public interface OnRefreshListener
	{
		void onRefresh(AfterRefreshCallback afterRefresh);
	}
	
	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		mOnRefreshListener = onRefreshListener;
	}
    
    private void init(Context context){
    	
    	// Arrow turns to point up over 150 ms around its centre. Fill-after keeps it there until
    	// the reverse animation runs.
    	mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(150);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(150);
		mReverseFlipAnimation.setFillAfter(true);
		
		text = new TextView(context);
		android.view.ViewGroup.LayoutParams parmsText = new android.widget.AbsListView.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, layoutContainerHight);
		text.setLayoutParams(parmsText);
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		text.setText("下拉立即刷新");
		text.setLineSpacing(0,1.2f);
		// Left padding is 10 px; the other sides copy the list's own padding.
		text.setPadding(10, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		
		image = new ImageView(context);
		android.view.ViewGroup.LayoutParams parmsImage = new android.widget.AbsListView.LayoutParams(
				layoutContainerHight, layoutContainerHight);
		image.setLayoutParams(parmsImage);
		image.setImageResource(R.drawable.pulltorefresh_arrow);
		image.setScaleType(ScaleType.CENTER);
		image.setMinimumHeight(50);
		
		layoutContainer = new LinearLayout(context);
		android.view.ViewGroup.LayoutParams parmsContainer = new android.widget.AbsListView.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		layoutContainer.setLayoutParams(parmsContainer);
		layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
		layoutContainer.setHorizontalGravity(Gravity.CENTER);
		layoutContainer.setVerticalGravity(Gravity.BOTTOM);
		layoutContainer.addView(image);
		layoutContainer.addView(text);
		layoutContainer.setPadding(this.getLeft(), this.getTop(), this.getRight()+30, 10);
		layoutContainer.setBackgroundResource(R.drawable.pulltorefresh_background);
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setHorizontalGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.BOTTOM);
		android.view.ViewGroup.LayoutParams parmsLayout = new android.widget.AbsListView.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(parmsLayout);
		layout.addView(layoutContainer);
		// The outer vertical layout is the only list header this class adds itself. It holds the
		// pull container first, then any views passed to addHeaderView(View).
		super.addHeaderView(layout);
		
		super.setOnScrollListener(this);
    }
    
    
    public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
	}
	
    @Override
	public void addHeaderView(View v) {
    	// Adds v inside the pull header layout, below the arrow and text, rather than as a
    	// separate list header.
    	layout.addView(v);
	};
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		updateTime = new Date().getTime();
	}
    
	public void setPullToRefreshEnabled(boolean enabled) {
		enabledPullToRefresh = enabled;
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!enabledPullToRefresh) {
			// With pulling disabled, every event drops the anchor and runs action_up; if the
			// header is under 80 tall, this collapses it.
			startY = -1;
			action_up();
			return super.onTouchEvent(ev);
		} else {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {		
				startY = (int) ev.getY();
				currentY = (int) ev.getY();
			}
			// While changeTo is animating, the list handles touches itself. Clearing startY makes
			// the next pull start from a fresh anchor.
			if (isChangeing) {		
				startY = -1;
				return super.onTouchEvent(ev);
			}
			// Until a touch scroll records lastPosition (-1), a pull may start at the top.
			if(firstVisibleItem <= 0 && (lastPosition == -1 || getLastVisiblePosition()<=lastPosition)){
				// During a refresh no new pull starts; the header stays at the height that
				// action_up chose.
				if(isUpdate){
					startY = -1;
					return super.onTouchEvent(ev);
				}
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					action_up();
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// Anchoring on the first move keeps the header from jumping when no down event
					// was recorded.
					if (startY == -1) startY = (int) ev.getY();
					currentY = (int) ev.getY();
					int height = currentY - startY;
					if(height<0) height = 0;
					// A third of the drag gives resistance. Example: 270 px down gives 90, which
					// is at least 80, so "release" text and the up arrow show. 150 px gives 50, so
					// "pull" text shows.
					layoutHeight = height/3;
					if (layoutHeight >= heightShowRelease || layoutHeight < 0) {
						// Text is rewritten only on entering a state or on the first move after a
						// reset, not on every move.
						if (!hasSetUpdateTime || !isArrowUp) {
							text.setText(Html.fromHtml("松开立即更新<br />最后更新:"+Util.formatDate(updateTime)));							
							hasSetUpdateTime = true;
						}
						if(!isArrowUp){
							isArrowUp = true;
							image.clearAnimation();
							image.startAnimation(mFlipAnimation);
						}
					} else {
						if (!hasSetUpdateTime || isArrowUp) {
							text.setText(Html.fromHtml("下拉可以更新<br />最后更新:"+Util.formatDate(updateTime)));							
							hasSetUpdateTime = true;
						}
						if(isArrowUp){
							isArrowUp = false;
							image.clearAnimation();
							image.startAnimation(mReverseFlipAnimation);
						}
					}
		            android.view.ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams(); 
		            parmsContainer.height = layoutHeight;
		            layoutContainer.setLayoutParams(parmsContainer);
				}
				// while the header is pulled open, the list itself does not scroll
				if(layoutHeight > 0 && firstVisibleItem == 0)
					return true;
				return super.onTouchEvent(ev);
			}else{
				startY = -1;
				return super.onTouchEvent(ev);
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public void setOnScrollListener(android.widget.AbsListView.OnScrollListener l) {
		super.setOnScrollListener(l);
	}
	
	/**
	 * Synchronized with changeTo's step so the two never interleave a height update. It changes
	 * views directly, so it must run on the UI thread. It restores the arrow image, clears both
	 * flags, and scrolls to position 0.
	 */
	public synchronized void stopRefresh() {
		layoutHeight = 0;
        android.view.ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams(); 
        parmsContainer.height = layoutHeight;
        layoutContainer.setLayoutParams(parmsContainer);
        image.clearAnimation();
        image.setImageResource(R.drawable.pulltorefresh_arrow);
        isArrowUp = false;
        hasSetUpdateTime = false;
        text.setText("下拉可以更新");
        setSelection(0);
		isUpdate = false;
	}
	
	/**
	 * Below 80 the header collapses to 0. At 80 or more, and when not already refreshing, it
	 * settles at 70 and a refresh starts. Example: releasing at 90 animates down 10 steps of 2 px.
	 */
	private void action_up() {
		if (layoutHeight < heightShowRelease) {
			changeTo(0);
			text.setText("下拉可以更新");
		} else if (!isUpdate) {
			changeTo(heightShowUpdate);
			image.setImageResource(R.drawable.loading_small_gray);      			
			// The loading drawable must be an AnimationDrawable, or this cast throws.
			AnimationDrawable refreshAnimation =  (AnimationDrawable)image.getDrawable(); 
			if(!refreshAnimation.isRunning())
				refreshAnimation.run();
			text.setText(Html.fromHtml("正在加载数据<br />最后更新:"+Util.formatDate(updateTime)));
			isUpdate = true;
			AfterRefreshCallback afterRefresh = new AfterRefreshCallback() {
				@Override
				public void refreshSuccess(boolean isSuccess) {
					stopRefresh();
				}
			};
			// Without a listener, the header closes again at once.
			if(mOnRefreshListener!=null)
				mOnRefreshListener.onRefresh(afterRefresh);
			else
				stopRefresh();
		}
	}
	
	public interface AfterRefreshCallback {
        void refreshSuccess(boolean isSuccess);
    }
	
	// shrinks the header step by step on a background thread until it reaches toY
	private void changeTo(final int toY) {
		if (!isChangeing) {	
			// Set before the thread starts, so a second call made meanwhile is dropped too.
			isChangeing = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 2 px per step with a 1 ms sleep: from 70 down to 0 takes 35 steps.
					int step = 2;
					while (layoutHeight > toY) {
						synchronized (ChinazListView3.this) {
							// stopRefresh may have closed the header meanwhile; a step never opens it again.
							layoutHeight = layoutHeight > toY ? Math.max(layoutHeight - step, toY) : layoutHeight;
						}
						// The loop runs off the UI thread, so layout changes are posted through handler.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The posted runnable reads layoutHeight when it runs, not when it
								// was posted, so several posts may apply the same or a later
								// height.
								android.view.ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams(); 
								parmsContainer.height = layoutHeight;
								layoutContainer.setLayoutParams(parmsContainer);
								// Reaching 0 resets the text flag and turns the arrow back down if
								// it was still up.
								if(layoutHeight==0){
									hasSetUpdateTime = false;
									if(isArrowUp){
										isArrowUp = false;
										text.setText("下拉可以更新");
										image.clearAnimation();
										image.startAnimation(mReverseFlipAnimation);
									}
								}
							}
						});
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}	
					// Cleared only after the loop, so touches and further changeTo calls see the
					// animation as running until the target is reached.
					isChangeing = false;
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Created during construction, so it posts to the constructing thread's Looper, which must be
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored for onTouchEvent, which only starts a pull while this is 0 or less.
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL&& lastPosition == -1){
			lastPosition = view.getLastVisiblePosition();
		}
	}
}
