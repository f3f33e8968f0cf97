/*
 * A LinearLayout that puts children added with addView(View) into a data container below a pull
 * header. Drags on this view open the header by a third of the drag distance. On release past
 * heightShowRelease, action_up starts shrinking the header to heightShowUpdate on a worker thread
 * and calls the OnRefreshListener at once. The listener's callback ends in stopRefresh. It reuses
 * the listener and callback types from PullToRefresh.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvilio.news.R;

public class PullToRefreshView extends LinearLayout {
	
	/**
	 * PullToRefresh View
	 */
	public LinearLayout layout;
	
	/**
	 * 作为数据的容器
	 */
	private LinearLayout dataContainer;
	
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
	 * 箭头转向上的动画
	 */
	private RotateAnimation mFlipAnimation;
	
	/**
	 * 指示将被反转，当向下的方向
	 */
	private RotateAnimation mReverseFlipAnimation;
	
	/**
	 * View Container
	 */
	private int layoutContainerHight = 50;	
	
	/**
	 * 应该显示多少当松手
	 */
	private int heightShowRelease = 80;	
	
	/**
	 * 松手后刷新时显示的高度
	 */
	private int heightShowUpdate = 70;	
	
	/**
	 * 移动记录开始y轴的点
	 */
	private int startY = -1;	
	
	/**
	 * 移动记录当前y轴的点
	 */
	private int currentY = 0;	
	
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
	 * Set in action_up when a refresh starts and cleared in stopRefresh; while set, touches go
	 * only to super.
	 */
	private boolean isUpdate = false;
	
	/**
	 * Written by the changeTo worker thread and read on the touch thread, hence volatile.
	 */
	private volatile boolean isChangeing = false;
	
	
	private Handler handler = new Handler();
	
	
	public PullToRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}


	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}
	
	
	/**
	 * The header height starts at 0. layout holds the header above dataContainer and is added
	 * through super, which avoids the addView(View) override that redirects children into
	 * dataContainer.
	 */
	private void init(Context context){
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
		
		text = new TextView( context ); 
		ViewGroup.LayoutParams parmsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, layoutContainerHight );
		text.setLayoutParams( parmsText );
		text.setGravity( Gravity.CENTER_VERTICAL );
		text.setText( "下拉立即刷新" );
		
		image = new ImageView(context);
		ViewGroup.LayoutParams parmsImage = new LinearLayout.LayoutParams(layoutContainerHight, layoutContainerHight);
		image.setLayoutParams( parmsImage );
		image.setImageResource(R.drawable.pulltorefresh_arrow);
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setMinimumHeight( 50 );
		
		layoutContainer = new LinearLayout( context );
		// This params object is mutated later to resize the header; height 0 hides it.
		ViewGroup.LayoutParams parmsContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0 );
		layoutContainer.setLayoutParams( parmsContainer );
		layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
		layoutContainer.setHorizontalGravity(Gravity.CENTER);
		layoutContainer.setVerticalGravity(Gravity.BOTTOM);
		layoutContainer.addView( image );
		layoutContainer.addView( text );
		
		dataContainer = new LinearLayout( context ); 
		dataContainer.setOrientation(LinearLayout.VERTICAL);
		dataContainer.setHorizontalGravity(Gravity.CENTER);
		dataContainer.setVerticalGravity(Gravity.BOTTOM);
		ViewGroup.LayoutParams parmsDataContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		dataContainer.setLayoutParams( parmsDataContainer );
		
		
		layout = new LinearLayout( context );
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setHorizontalGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.BOTTOM);
		ViewGroup.LayoutParams parmsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		layout.setLayoutParams( parmsLayout );
		// The background covers both the header and the data, unlike PullToRefresh where it sits
		// only on the header.
		layout.setBackgroundResource(R.drawable.pulltorefresh_background);
		layout.addView( layoutContainer );
		layout.addView( dataContainer );

		super.addView( layout );
	}
	
	
	/**
	 * The overloads that take a size, index or params go to super, so such children land beside
	 * layout rather than in dataContainer.
	 */
	@Override
	public void addView( View child, int width, int height) {
		super.addView( child, width, height );
	}
	
	@Override
	public void addView( View child, int index, ViewGroup.LayoutParams params) {
		super.addView( child, index, params );
	}
	
	@Override 
	public void addView( View child, int index) {
		super.addView( child, index );
	}
	
	
	@Override
	public void addView( View child, ViewGroup.LayoutParams params ) {
		super.addView( child, params );
	}
	
	
	/**
	 * Only this single-argument form puts the child under the header.
	 */
	@Override
	public void addView( View child ) {
		//子控件放入数据容器
		dataContainer.addView( child );
	}
	
	PullToRefresh.OnRefreshListener mOnRefreshListener;
	public void setOnRefreshListener( PullToRefresh.OnRefreshListener onRefreshListener ){
		mOnRefreshListener = onRefreshListener;
	}
	
	public void setPullToRefreshEnabled( boolean enabled ){
		enabledPullToRefresh = enabled;
	}
	
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ){
		Log.d( "d2", "ev2" );
		return super.dispatchTouchEvent( ev );
	}
	
	/**
	 * Returns super's result, but always true for DOWN, so this view keeps receiving the gesture's
	 * moves and up.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		Log.d( "d2", "ev" );
		
		// Collapses any open header; startY is reset so a later enabled drag starts fresh.
		if ( !enabledPullToRefresh ){
			
			startY = -1;
			action_up();
			return super.onTouchEvent( ev );  
		} 
		
		
		if ( ev.getAction() == MotionEvent.ACTION_DOWN ){
			//标记移动第一次y坐标
			startY = (int) ev.getY();
			//标记当前y坐标
			currentY = (int) ev.getY();
		}
		
		// While a shrink runs, pull gestures are ignored and startY is reset.
		if ( isChangeing ){
			startY = -1;
			return super.onTouchEvent( ev );
		}
		
		//如果正在更新，下拉的时候不会有效果
		if ( isUpdate ){
			startY = -1;
			return super.onTouchEvent( ev );
		}
			
			// Events go on to super; the down of a pull is kept, so its moves and up come here.
			if ( ev.getAction() == MotionEvent.ACTION_UP ){
				
				// Releases here are not consumed; super still receives them below.
				action_up();
			}else if( ev.getAction() == MotionEvent.ACTION_MOVE ){
				
				if ( startY == -1 ) {
					startY = (int) ev.getY();
				}
				
				currentY = (int) ev.getY();
				// The distance is measured from DOWN or from the first move after a reset.
				int height = currentY - startY;
				
				if ( height < 0 ) {
					//设置移动的高度
					height = 0;
				}
				
				// A third of the finger distance: a 240 px drag gives 80, which equals
				// heightShowRelease and flips the arrow.
				layoutHeight = height / 3; 
				
				if ( layoutHeight < heightShowRelease && layoutHeight >= 0 ){
					
					//从向上变成向下
					if ( isArrowUp ){
						
						isArrowUp = false;
						text.setText("下拉可以更新");  
						image.clearAnimation();
						image.startAnimation( mReverseFlipAnimation );
					}
				}else{
					
					//如果没有向上
					if ( !isArrowUp ) {
						
						isArrowUp = true;
						text.setText( "松开立即更新" );
						image.clearAnimation();
						image.startAnimation( mFlipAnimation );
					}
				}
	             
				//获取layoutContainer的布局样式
				ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
				//设置布局高度
				parmsContainer.height = layoutHeight;
				// Growing layoutContainer grows layout, which wraps it.
				layoutContainer.setLayoutParams( parmsContainer ); 
			}
	        
			//往下面传递
		return super.onTouchEvent( ev ) || ev.getAction() == MotionEvent.ACTION_DOWN;
	}
	
	
	/**
	 * 停止刷新
	 */
	public synchronized void stopRefresh() {
		
		// Locked against the shrink step in changeTo, so the zero sticks.
		layoutHeight = 0;
		ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
		parmsContainer.height = 0;
		layoutContainer.setLayoutParams( parmsContainer );
		image.clearAnimation();
		image.setImageResource(R.drawable.pulltorefresh_arrow);
		isArrowUp = false;
		text.setText( "下拉可以更新" );
		// Cleared last, after the header is reset, so pulls work again.
		isUpdate = false;
	}
	
	
	/**
	 * 点击up后，执行刷新等事件
	 */
	private void action_up(){
		
		//未达到松开刷新的高度
		if ( layoutHeight < heightShowRelease ){
			
			// Below the release height the header slides closed and no refresh starts.
			changeTo( 0 );
			text.setText( "下拉可以更新" );  
		}else if ( !isUpdate ) { 
			//重新设置高度
			changeTo( heightShowUpdate );
			
			//设置加载图标 
			image.setImageResource(R.drawable.loading_small_gray);
			//获取加载动画并启动
			AnimationDrawable refreshAnimation = (AnimationDrawable)image.getDrawable();
		    // The cast requires the loading drawable to be an AnimationDrawable.
		    if( !refreshAnimation.isRunning() ) {
		    	refreshAnimation.run();  
		    }
		    //设置文本为正在加载
			text.setText( "正在加载数据" );
			//设置更新为true
			isUpdate = true;
			
			// The listener ends the refresh with refreshSuccess; with none it ends at once.
			if ( mOnRefreshListener != null ) {
				mOnRefreshListener.onRefresh( new PullToRefresh.AfterRefreshCallback() {
					@Override
					public void refreshSuccess( boolean isSuccess ) {
						stopRefresh();
					}
				});
			} else {
				stopRefresh();
			}
		}
	}
	
	/**
	 * Only shrinks toward toY and has no completion callback. The arrow reset happens inside the
	 * step post that sees height 0. isChangeing is cleared on the worker thread, possibly before
	 * the last posted steps have run. From 85 to 0 it takes 43 steps: 85, 83, and so on down to 1,
	 * then one more clamped to 0.
	 */
	private void changeTo( final int toY ){  
		if( !isChangeing ){ 
			// Set before the thread starts, so a second call made meanwhile is dropped too.
			isChangeing = true;
			new Thread(new Runnable(){
				@Override
				public void run(){
					
					int step = 2;
					
					while ( layoutHeight > toY ) {
						synchronized ( PullToRefreshView.this ) {
							// stopRefresh may have closed the header meanwhile; a step never opens it again.
							layoutHeight = layoutHeight > toY ? Math.max( layoutHeight - step, toY ) : layoutHeight;
						}
						
						handler.post( new Runnable(){
							@Override
			                public void run(){
								//重新设置布局容器的高度
								ViewGroup.LayoutParams parmsContainer = layoutContainer.getLayoutParams();
								parmsContainer.height = layoutHeight;
								layoutContainer.setLayoutParams( parmsContainer );
								
								// Only the step that reaches 0 turns the arrow back down.
								if ( layoutHeight == 0 ) {
									 
									if( isArrowUp ) {
										isArrowUp = false;
										text.setText("下拉可以更新");
										image.clearAnimation();
										image.startAnimation( mReverseFlipAnimation );
									}
								}
			                }
						});
						
						//每步之间等待1毫秒
						try {
							Thread.sleep( 1 );
						} catch ( InterruptedException e ) {
							e.printStackTrace();
						} 
					}
					
					isChangeing = false;
				}
			}).start();
		}
	}  
	
}
