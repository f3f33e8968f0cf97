/*
 * Horizontal pager that measures and lays out each child at this view's full width, side by side,
 * and scrolls by whole pages. Touch handling intercepts mostly horizontal drags and follows the
 * finger between the first and last page. On release it snaps to a neighbour after a fast fling,
 * or to the nearest page otherwise. snapToScreen starts a Scroller that computeScroll steps each
 * frame. The listener gets onChange as soon as the target page changes and onChangeFinish once the
 * scroll stops.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动切换的分页布局,每个子View为一页,宽度为本布局的宽度
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling speed in pixels per second, matching computeCurrentVelocity(1000). Above it the page
	 * changes however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;

	private int mCurScreen = 0;
	private int mBeforeScreen = 0;
	/**
	 * Set when the page changes, so computeScroll reports onChangeFinish once, after the animation
	 * ends.
	 */
	private boolean mWaitChangeFinish = false;

	private OnChangeListener onChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The height is that of the tallest child, limited by the parent's spec through
		// resolveSize.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no page slot, so the children after them move one page left.
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// After a size change the view jumps to the current page at the new width, unless an
		// animation is running.
		if (changed && mScroller.isFinished())
			scrollTo(mCurScreen * width, 0);
	}

	/**
	 * 滚动到指定页
	 */
	public void snapToScreen(int whichScreen) {
		// The page is clamped to the valid range, so 5 with three children becomes 2, and -1
		// becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds, so 320 px takes 640 ms. The listener
		// is called only if the page actually changed.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		if (whichScreen != mCurScreen) {
			mBeforeScreen = mCurScreen;
			mCurScreen = whichScreen;
			mWaitChangeFinish = true;
			if (onChangeListener != null)
				onChangeListener.onChange(mCurScreen);
		}
		invalidate();
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest page. With width 480 and scrollX 250, (250 + 240) / 480 gives page
		// 1.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mWaitChangeFinish) {
			mWaitChangeFinish = false;
			if (onChangeListener != null)
				onChangeListener.onChangeFinish(mBeforeScreen, mCurScreen);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch during a running scroll is taken over at once, so the user can catch the
			// page mid-animation.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// Intercepts only once horizontal movement passes the touch slop and exceeds vertical
			// movement, so vertical gestures stay with the children.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive deltaX and scrolls toward later pages. The
			// position is clamped between the first and last page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxScrollX = (getChildCount() - 1) * getWidth();
			int scrollX = Math.max(0, Math.min(getScrollX() + deltaX, maxScrollX));
			scrollTo(scrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity is a swipe to the right, which goes back one page, and negative
			// velocity goes forward one.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0)
				snapToScreen(mCurScreen - 1);
			else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1)
				snapToScreen(mCurScreen + 1);
			else
				snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Always returns true, so every later event of the gesture comes to this view.
		return true;
	}

	public void setOnScreenChangeListener(OnChangeListener listener) {
		onChangeListener = listener;
	}

	public interface OnChangeListener {
		/**
		 * 页改变时
		 */
		void onChange(int curScreen);

		/**
		 * 滚动停止时
		 */
		void onChangeFinish(int beforeScreen, int curScreen);
	}
}
