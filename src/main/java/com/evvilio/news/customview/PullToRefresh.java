/*
 * Builds a pull-to-refresh header for a ListView and, for each touch event, decides whether a
 * downward drag resizes that header or the event goes to the caller's OutActionCallback. The
 * header is an arrow image and two text lines inside layoutContainer, whose height follows half
 * the drag distance. Releasing past heightShowRelease shrinks the header to heightShowUpdate on a
 * worker thread in changeTo, then setLoadingState shows a spinner and calls the OnRefreshListener.
 * The listener's AfterRefreshCallback ends in stopRefresh. The flags isPulling, isUpdate and
 * isChangeing are shared by touch handling, the shrink thread and the end of a refresh, and they
 * gate what onTouchEvent does.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvilio.news.R;
import com.evvilio.news.Util;

public class PullToRefresh {
	
	/**
	 * PullToRefresh View
	 */
	public LinearLayout layout;		
	
	/**
	 * 布局根据他来改变大小,它被layout包围
	 */
	private LinearLayout layoutContainer;	
	
	/**
	 * 箭头及加载图标
	 */
	private ImageView image;
	
	/**
	 * 显示内容是用于刷新
	 */
	private TextView text;	
	
	/**
	 * 显示上次更新时间
	 */
	private TextView textTime; 
	
	/**
	 * 下拉刷新所附的ListView
	 */
	private ListView view;	 

	/**
	 * 是否检查触摸移动的方向
	 */
	private boolean checkTouchDirection = false;
	
	/**
	 * 箭头转向上的动画
	 */
	private RotateAnimation mFlipAnimation;
	
	/**
	 * 指示将被反转，当向下的方向
	 */
	private RotateAnimation mReverseFlipAnimation;
	
	/**
	 * View Container 的高度
	 */
	private int layoutContainerHight = 70;	
	
	/**
	 * ListView应该显示多少当松手
	 */
	private int heightShowRelease = 90;	
	
	/**
	 * 当出手后，我们应该显示的ListView多少
	 */
	private int heightShowUpdate = 85;	 
	
	/**
	 * 移动记录开始y轴的点
	 */
	private int startY = -1; 
	/**
	 * -1 means no start point is recorded; every path that hands an event out resets it, so the
	 * next move seeds it again.
	 */
	private int startX = -1;
	
	/**
	 * 移动记录当前y轴的点
	 */
	private int currentY = 0;
	private int currentX = 0;	
	
	/**
	 * 根据移动或松手时还是将改变的高度
	 */
	public int layoutHeight = 0; 
	
	/**
	 * 如果这个View enabled Pull To Refresh,
	 */
	private boolean enabledPullToRefresh = true;
	
	/**
	 * 箭头是否向上
	 */
	private boolean isArrowUp = false; 
	
	/**
	 * Cached last-updated line; null means both text lines are rebuilt from updateTime on the next
	 * move. It is cleared when the drag returns to zero or the header closes.
	 */
	private String updateTimeInfo = null;  
	
	/**
	 * Set by the first move that passes the direction check; that move is only passed out, and
	 * later moves resize the header.
	 */
	private boolean isPulling = false;
	/**
	 * True from setLoadingState until stopRefresh; while set, every touch is passed straight out.
	 */
	private boolean isUpdate = false;
	/**
	 * True while a changeTo shrink thread runs; cleared on the handler's thread just before any
	 * AfterChangeTo callback.
	 */
	private boolean isChangeing = false;
	/**
	 * Timestamp formatted with Util.formatDate for the last-updated line; within this class it is
	 * only read.
	 */
	public long updateTime;
	
	/**
	 * Set Listener when refresh
	 */
	OnRefreshListener mOnRefreshListener;
	/**
	 * Bound to the looper of the thread that constructs this object; changeTo posts every view
	 * change through it.
	 */
	private Handler handler = new Handler();
	/**
	 * The position of index which is visible in listView now
	 */
	public int firstVisibleItem = 0;
	/**
	 * The position of index which should drop down for refreshing
	 */
	public int lastPosition = -1;
	
	
	/**
	 * The header views exist once this returns, so layout can be placed before any touch arrives.
	 */
	public PullToRefresh(ListView view, Context context ) {
		
		this.view = view;
		init(context);
	}
	
	
	/**
	 * layoutContainer starts at height 0, so the header is hidden until a move or setLoading gives
	 * it a height.
	 */
	private void init(Context context) {
		//新建旋转动画，从0度转到-180度，以自身中心为旋转点
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		//设置匀速
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		//转的周期
		mFlipAnimation.setDuration(150);
		//动画执行完后是否停留在执行完的状态
		mFlipAnimation.setFillAfter(true);
		
		// Both rotations use fillAfter, so the arrow keeps its last angle between moves; each is
		// started only when isArrowUp changes.
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		//同理
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(150);
		mReverseFlipAnimation.setFillAfter(true);
		//----------------------------------------------
		//新建文本   下拉刷新
		text = new TextView(context);
		//设置样式，宽高默认，第一个参数是view的宽，第二个参数是view的高
		ViewGroup.LayoutParams parmsText = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		//设置以上样式
		text.setLayoutParams( parmsText );
		text.setText( "下拉立即刷新" );
		//设置第2个样式
		text.setTextAppearance(context, R.style.pullToRefreshWidgetLargeText);
		//-------------------------------------------
		//新建文本  刷新时间
		textTime = new TextView(context);
		//设置样式，第一个参数是宽，第二个参数是高
		ViewGroup.LayoutParams parmstextTime = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		textTime.setLayoutParams( parmstextTime );
		// Stays empty until the first pull move fills in the last-updated line.
		textTime.setText( "" );
		textTime.setTextAppearance(context, R.style.pullToRefreshWidgetSmallText);
		
		//-------------------------------------------
		//新建临时线性布局
		LinearLayout tempLayout = new LinearLayout(context);
		//设置宽度，高度
		ViewGroup.LayoutParams tempLayoutParms = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutContainerHight );
		// Fixed at layoutContainerHight (70), the same size as the square arrow image.
		tempLayout.setLayoutParams( tempLayoutParms );
		//设置方向
		tempLayout.setOrientation(LinearLayout.VERTICAL);
		//设垂直居中
		tempLayout.setGravity(Gravity.CENTER_VERTICAL);
		//设置padding
		tempLayout.setPadding(20,0,20,0);
		//添加两个text到这个布局
		tempLayout.addView(text);
		tempLayout.addView(textTime);
		
		//-------------------------------------------
		//新建图片
		image = new ImageView(context);
		//设置高宽
		ViewGroup.LayoutParams parmsImage = new AbsListView.LayoutParams(layoutContainerHight, layoutContainerHight);
		image.setLayoutParams( parmsImage );
		//设置图片资源
		image.setImageResource(R.drawable.pulltorefresh_arrow);
		//设置图片的缩放
		image.setScaleType(ImageView.ScaleType.CENTER);
		//设置最小的高度
		image.setMinimumHeight( 50 );  
		
		//-------------------------------------------
		//新建线性布局  LayoutContainer
		layoutContainer = new LinearLayout(context);
		//设置class属性---宽高
		ViewGroup.LayoutParams parmsContainer = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0 );
		// This params object is fetched and mutated later to resize the header; height 0 keeps it
		// collapsed.
		layoutContainer.setLayoutParams( parmsContainer );
		//设置LayoutContainer的方向
		layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
		//设置控件在Layout中的位置(垂直和水平)
		layoutContainer.setHorizontalGravity(Gravity.CENTER);
		layoutContainer.setVerticalGravity(Gravity.BOTTOM);
		
		//layoutContainer添加箭头图片
		layoutContainer.addView(image);
		//layoutContainer添加上面的布局
		layoutContainer.addView(tempLayout);
		//设置padding
		layoutContainer.setPadding( -40, 0, 0, 10 );
		// The background is on the resizing container, so it shows only as far as the header is
		// open.
		layoutContainer.setBackgroundResource(R.drawable.pulltorefresh_background);
		
		//-------------------------------------------
		//新建线性布局  layout
		layout = new LinearLayout(context);
		//设置方向为垂直
		layout.setOrientation(LinearLayout.VERTICAL);
		//设置控件在Layout中的位置(垂直和水平)
		layout.setHorizontalGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.BOTTOM);
		//设置class属性---宽高
		ViewGroup.LayoutParams parmsLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// layout wraps its content, so its height follows layoutContainer plus any views from
		// addHeaderView.
		layout.setLayoutParams( parmsLayout );
		//layout添加layoutContainer
		layout.addView(layoutContainer);
	}
	
	
	/**
	 * When disabled, every touch runs action_up and is passed out, so an open header collapses
	 * back.
	 */
	public void setPullToRefreshEnabled( boolean enabled ){
		enabledPullToRefresh = enabled;
	}
	
	/**
	 * When enabled, a drag must be more vertical than horizontal and at least 10 px downward
	 * before a pull starts.
	 */
	public void setCheckTouchDirection( boolean enabled ){
		checkTouchDirection = enabled;
	}
	
	/**
	 * Added below layoutContainer inside layout, so this view stays visible while the header is at
	 * height 0.
	 */
	public void addHeaderView(View v ) {
		layout.addView( v );
	}
	
	
	/**
	 * Returns true when a pull consumes the event; otherwise it returns outAction's result. The
	 * checks run in order: disabled, animating, list not at top, refreshing. Each passes the event
	 * out and resets the start point.
	 */
	public boolean onTouchEvent( MotionEvent ev, final OutActionCallback outAction ) {
		
		// Defaults to consumed; only the pass-out paths replace it.
		boolean result = true;
		
		if ( !enabledPullToRefresh )
		{ 
			isPulling = false;
			startY = -1;  
			startX = -1;  
        
			// Collapses any open header even though pulling is disabled.
			action_up(); 
             
			result = outAction.onTouchEvent( ev );   
			return result;
		}   
		
		// DOWN only records start points and still goes through the checks below, so it can be
		// passed out there.
		if ( ev.getAction() == MotionEvent.ACTION_DOWN )
		{  
		    isPulling = false; 
			//标记移动第一次y坐标
			startY = (int) ev.getY();
			//标记当前y坐标
			currentY = (int) ev.getY();
			
			//标记第一次x坐标
			startX = (int) ev.getX();
			//标记当前x坐标
			currentX = (int) ev.getX();
		}
        
		 if ( isChangeing ) 
		 { 
			isPulling = false;
			startY = -1;
			startX = -1;
             
			result = outAction.onTouchEvent( ev );
			return result;  
		 }
         
		
		// Passes out when the list is scrolled past its top item, or when it shows rows beyond the
		// last visible position captured at the first touch scroll. For example, with lastPosition
		// 7 and rows up to 9 visible, the event goes out. While lastPosition is -1 only
		// firstVisibleItem counts.
		if ( firstVisibleItem > 0 || ( view.getLastVisiblePosition() > lastPosition && lastPosition > -1 ) )
		{   
			isPulling = false;
			startY = -1;
			startX = -1;
             
			result = outAction.onTouchEvent( ev );
			return result;
		}
             
		 
		//如果正在更新，下拉的时候不会有效果
		if ( isUpdate )
		{ 
			// A pull that starts during a refresh never moves the header.
			isPulling = false;
			startY = -1;
			startX = -1;
             
			result = outAction.onTouchEvent( ev );
			return result;                          
		}
        
			// layoutHeight is saved before action_up, because the animation thread that action_up
			// starts may already be changing it. A cancel ends the pull as a release does.
			if ( ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL )
			{
				// Ends the pull; a CANCEL closes the header just as a release does.
				isPulling = false;
				
				//如果松手前已经下拉过，就不再向下传递事件
				int heightBeforeRelease = layoutHeight;
				action_up();
				//取消按下状态
				view.setPressed(false);
				
				// A release after the header was visible is consumed, so the list does not also
				// get it as a click. A release at height 0 falls through to the pass-out below.
				if ( heightBeforeRelease > 0 ) 
				{
					return result;
				}
			}
			else if( ev.getAction() == MotionEvent.ACTION_MOVE )
			{
				// startY is -1 after a pass-out reset, so the first move after that becomes the
				// start.
				if ( startY == -1 ) 
				{
					startY = (int) ev.getY();    
				}
				
				currentY = (int) ev.getY();
				
				
				if ( startX == -1 ) 
				{
					startX = (int) ev.getX();
				}
				
				currentX = (int) ev.getX();
				
				
				int width = 0;
				// Positive for a downward drag, negative for upward.
				int height = currentY - startY;    
				
				
				if ( checkTouchDirection && !isPulling ) 
				{
					width = Math.abs( currentX - startX );
					
					// For example, dx 30 and dy 12 count as horizontal, and the event goes to the
					// list.
					if ( width > height ) 
					{
						result = outAction.onTouchEvent( ev );
						return result; 
					}
					else if ( height < 10 ) 
					{
						result = outAction.onTouchEvent( ev );
						return result;  
					}
				}
				
				
				// The first accepted move restarts startY here, so header growth counts from this
				// point; the move itself still goes out.
				if ( !isPulling ) 
				{
					//标记移动的开始点
					startY = (int) ev.getY();
						
					isPulling = true;
					result = outAction.onTouchEvent( ev );
					return result;
				}
				
				if ( height <= 0 ) 
				{
					//设置移动的高度
					height = 0;
				}
				
				// At zero drag the last-updated line is cleared so it is rebuilt from updateTime
				// if the pull resumes.
				if ( height == 0 ) 
				{
					updateTimeInfo = null;
				}
				
				
				// Half the finger distance: a 180 px drag gives 90, which reaches
				// heightShowRelease and switches to the release state.
				layoutHeight = height / 2;	 
				
				if ( layoutHeight < heightShowRelease && layoutHeight >= 0 )
				{
					// Fills both text lines once per pull; later moves change only the prompt, and
					// only when the arrow direction flips.
					if ( updateTimeInfo == null ) 
					{
						updateTimeInfo = "最后更新:" + Util.formatDate( updateTime );
						
						text.setText( "下拉可以更新" );
						textTime.setText( updateTimeInfo );
					}
					
					//从向上变成向下
					if ( isArrowUp )
					{
						text.setText( "下拉可以更新" );
						
						isArrowUp = false;
						image.clearAnimation();           //clearAnimation:清除View所遗留的全部动画效果
						image.startAnimation( mReverseFlipAnimation );
					}
				}
				else
				{
					// The same one-time fill as above, but with the release prompt because the
					// height is already at or past heightShowRelease.
					if ( updateTimeInfo == null ) 
					{
						updateTimeInfo = "最后更新:" + Util.formatDate( updateTime );
						
						text.setText( "松开立即更新" );
						textTime.setText( updateTimeInfo );
					}
					
					//如果没有向上
					if ( !isArrowUp )
					{
						text.setText( "松开立即更新" );
						
						isArrowUp = true;
						image.clearAnimation();
						image.startAnimation( mFlipAnimation );
					}
				}
	             
				//获取layoutContainer的布局样式
				ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
				//设置布局高度
				parmsContainer.height = layoutHeight;
				// Resizing the inner container is what grows the header, because layout wraps it.
				layoutContainer.setLayoutParams( parmsContainer );
				layoutContainer.invalidate();
			}
	             
			//正在下拉时不向外传递事件
			if ( layoutHeight <= 0 || firstVisibleItem != 0 ) 
			{
				result = outAction.onTouchEvent( ev );
			}
		
		return result;
	}
	
	
	/**
	 * Only the first visible index is kept; onTouchEvent reads it to allow pulls only at the top.
	 */
	public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
	{
		//获取第一条显示出来的索引
		this.firstVisibleItem = firstVisibleItem;
	}
	
	/**
	 * Captures lastPosition once, on the first touch scroll outside a shrink or refresh. Within
	 * this class nothing assigns it again, so it keeps that first value.
	 */
	public void onScrollStateChanged( AbsListView listView, int scrollState )
	{
		//如果 scrolling with the touch screen，就抓住最后一个可见条目位置，以方便我们确定什么时候禁用下拉刷新（操作）
		if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
		&& lastPosition == -1
		&& !isChangeing 
		&& !isUpdate )
		{
			//獲取lastVisiblePosition
			lastPosition = listView.getLastVisiblePosition();
		}
	}
	
	
	
	
	/**
	 * 停止刷新
	 */
	public synchronized void stopRefresh() {
		
		// Runs under the same lock as each shrink step in changeTo, so a concurrent step cannot
		// overwrite this zero with a larger height.
		layoutHeight = 0;    
		//重新设置高度
		ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
		parmsContainer.height = 0;
		layoutContainer.setLayoutParams( parmsContainer );
		//清除动画
		image.clearAnimation();
		//设置空闲图标图片
		image.setImageResource(R.drawable.pulltorefresh_arrow);
		
		isArrowUp = false;
		//设置文本
		text.setText( "下拉可以更新" );
		//设置光标到第一个条目
        view.setSelection( 0 );
        //设置更新为否
        isUpdate = false;
        
        // Cleared so the next pull reads updateTime again.
        updateTimeInfo = null;
	}
	
	
	/**
	 * 点击up后，执行刷新等事件
	 */
	private void action_up(){
		
		//未达到松开刷新的高度
		if ( layoutHeight < heightShowRelease )
		{
			//重新设置高度
			changeTo( 0, null );
			//设置文本
			text.setText( "下拉可以更新" );  
		}
		else if ( !isUpdate )
		{
			//重新设置高度
			changeTo( heightShowUpdate, new AfterChangeTo(){
	            // Runs from the handler once the header has shrunk to heightShowUpdate. If a
	            // shrink was already running, changeTo drops the call and this never runs.
	            @Override
	            public void action() {
	            	
	            	setLoadingState();
	            }
	        });
		}
	}
	
	
	/**
	 * Opens the header straight to heightShowUpdate and starts a refresh without any drag.
	 * textTime is set after setLoadingState, which fills updateTimeInfo when it is null.
	 */
	public void setLoading(){ 
		//设置数据容器的高度
		ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
		parmsContainer.height = heightShowUpdate;
		layoutContainer.setLayoutParams( parmsContainer );
		
		setLoadingState();
		textTime.setText( updateTimeInfo );
	}
	
	
	private void setLoadingState(){
		//设置加载图标 
		image.setImageResource(R.drawable.loading_small_gray);
		//获取加载动画并启动
		AnimationDrawable refreshAnimation = (AnimationDrawable)image.getDrawable();
	    // The cast requires the loading drawable to be an AnimationDrawable; run() starts its
	    // frames.
	    if( !refreshAnimation.isRunning() ) 
	    {
	    	refreshAnimation.run();
	    }
        
	    if ( updateTimeInfo == null )
	    {
	    	updateTimeInfo = "最后更新:" + Util.formatDate( updateTime );
	    } 
	    //设置文本为正在加载
		text.setText( "正在加载数据" );
		//设置更新为true
		isUpdate = true;
		
        // isSuccess is not read, so success and failure both close the header.
        AfterRefreshCallback afterRefresh = new AfterRefreshCallback() {
            @Override
            public void refreshSuccess(boolean isSuccess) {
            	stopRefresh();
            }
        };
        
        // With no listener the refresh ends at once and the header snaps closed.
        if ( mOnRefreshListener != null ) 
        {
        	mOnRefreshListener.onRefresh( afterRefresh );
        } 
        else 
        { 
        	stopRefresh();
        }
	}
	
	
	/**
	 * The loop runs only while layoutHeight > toY, so this only shrinks the header. A target at or
	 * above the current height skips straight to the final post. From 100 to 85 the heights go 98,
	 * 96, 94, 92, 90, 88, 86, 85: eight steps, with Math.max clamping the last one.
	 */
	private void changeTo( final int toY, final AfterChangeTo afterChangeTo ){   
		if ( !isChangeing )
		{
			// Set before the thread starts, so a second call made meanwhile is dropped too.
			isChangeing = true;
			new Thread( new Runnable(){
				@Override
				public void run(){
					
					int step = 2;
					
					
					while ( layoutHeight > toY )
					{
						synchronized ( PullToRefresh.this ) {
							// stopRefresh may have closed the header meanwhile; a step never opens it again.
							layoutHeight = layoutHeight > toY ? Math.max( layoutHeight - step, toY ) : layoutHeight;
						}
						
						// The posted runnable reads layoutHeight when it runs, not when it is
						// posted, so it may apply a newer height.
						handler.post( new Runnable(){
							@Override
			                public void run(){
								//重新设置布局容器的高度
								ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
								parmsContainer.height = layoutHeight;
								layoutContainer.setLayoutParams( parmsContainer );
			                }
						});
						
						try 
						{
							// About 1 ms between steps; the real pace depends on thread
							// scheduling.
							Thread.sleep( 1 );
						} 
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
					}
					
					// Posted after all step posts on the same handler, so it runs after they have
					// applied.
					handler.post( new Runnable(){
	           			 @Override
	           			 public void run() {
	           				 // A fully closed header turns the arrow back down, ready for the next
	           				 // pull.
	           				 if ( layoutHeight == 0 )
	           				 {
	           					 updateTimeInfo = null; 
	           					 
	           					 if( isArrowUp )
	           					 {
	           						 isArrowUp = false;
	           						 text.setText("下拉可以更新");
	           						 image.clearAnimation();
	           						 image.startAnimation( mReverseFlipAnimation );
	           					 }
	           				 }
	           				 
	           				 // Cleared before the callback, so setLoadingState and touch handling
	           				 // no longer see a shrink in progress.
	           				 isChangeing = false;
	           				 if ( afterChangeTo != null ) 
	           				 {
	           					afterChangeTo.action();
	           				 }        
	           			}
	           		 });
				}
			}).start();
		}
	}
	
	
	/**
	 * Receives every event the pull logic does not consume; its return value becomes
	 * onTouchEvent's result.
	 */
	public interface OutActionCallback {
		
        public boolean onTouchEvent( MotionEvent ev );
    }
	
	public void setOnRefreshListener( OnRefreshListener onRefreshListener )
	{
		mOnRefreshListener = onRefreshListener;
    }
	
    /**
     * Interface definition for a callback to be invoked when list should be refreshed.
     */
	public interface OnRefreshListener
	{
    	/**
    	 * isUpdate stays true, and touches keep being passed out, until refreshSuccess triggers
    	 * stopRefresh.
    	 */
    	void onRefresh( AfterRefreshCallback afterRefreshCallback );
    }
	
    public interface AfterChangeTo
    { 
    	void action();
    }
    
    /**
     * Interface definition for a callback to be invoked when refresh was finished.
     */
    public interface AfterRefreshCallback {
    	/**
    	 * The callbacks in this document ignore isSuccess.
    	 */
    	void refreshSuccess( boolean isSuccess );
    }
    
      
}
