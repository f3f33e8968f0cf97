/*
 * A zoomable, draggable ImageView that moves and resizes itself by changing its own layout bounds
 * within a screen size given at construction. onTouchEvent is a small state machine: one finger
 * drags, and only while the image extends past the screen; two fingers pinch it in 3% steps. When
 * the finger lifts, the view snaps back inside the screen with a slide animation. setScal toggles
 * between the size first given to setSize and double that size. It animates the change, then lays
 * out the final bounds on the handler's thread after a delay, and touch stays disabled until then.
 */
package com.evvilio.news.customview;

import android.content.Context;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 图片拖动和缩放
 */
public class TouchView extends ImageView {
    //记录手指之间的距离
    private float beforeLenght;
    private float afterLenght;

    /**
     * NONE, DRAG and ZOOM are the touch states kept in mode; BIGGER and SMALLER are only step
     * directions for setScale.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int BIGGER = 3;
    static final int SMALLER = 4;
    private int mode = NONE;
    //缩放时的变化率
    private float scale = .03f;
    //起始x，y
    private int start_x, start_y;
    //结束x，y
    private int stop_x, stop_y;
    //未拖动前各边距
    private int savedLeft, savedRight, savedTop, savedBottom;
    /**
     * Set on the first ACTION_DOWN and never cleared, so the saved bounds always come from the
     * first touch.
     */
    private boolean hasRecodedPading = false;
    /**
     * Bound to the thread that built the view; setScal posts its final layout back here from a
     * worker thread.
     */
    private Handler handler = new Handler();
    /**
     * True only while some edge lies outside the screen, as decided by afterScal; setSize can
     * clear it.
     */
    private boolean enableDrag = false;
    public boolean hasSetImage = false;
    /**
     * Left edge after the previous drag step, used by setPosition to tell the drag direction.
     */
    private int firstLeft;
    private int screenH, screenW;

    /**
     * 初始化的时候原始的宽高
     */
    private int originWidth, originHeight;
    /**
     * 原始的左边和右边的位置
     */
    private int orignLeft, orignBottom, originRight, originTop;
    private TranslateAnimation trans;
    /**
     * Cleared while setScal animates; onTouchEvent then hands every event to ImageView.
     */
    public boolean enableTouch = true;

    /**
     * The screen size bounds centering in setSize, snapping on release, the drag check in
     * afterScal and the doubled size in setScal.
     */
    public TouchView(Context context, int screenWidth, int screenHeight) {
        super(context);
        firstLeft = getLeft();
        this.screenW = screenWidth;
        this.screenH = screenHeight;
    }

    // 触碰两点间距离
    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1: offsets of 3 and 4 give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * 拖动和缩放事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isHanled = true;
        if (!enableTouch) {
            isHanled = super.onTouchEvent(event);
        } else {
            // The raw action is checked before masking, so only the first finger's down saves
            // bounds.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                recodePading();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    /*
                     * 设置拖动模式
					 */
                    mode = DRAG;
                    // stop is the raw screen point. start_x is the finger's offset inside the view
                    // and start_y is raw Y minus top, so stop minus start gives the view's
                    // top-left. Example: top 100 and finger at raw Y 300 give start_y 200; a later
                    // raw Y of 350 puts the top at 150.
                    stop_x = (int) event.getRawX();
                    stop_y = (int) event.getRawY();
                    start_x = (int) event.getX();
                /* getTop()-要拖动控件顶边到用户所在父布局y坐标的高度 */
                    start_y = stop_y - this.getTop();
                    //多点触摸
                    if (event.getPointerCount() == 2)
                        beforeLenght = spacing(event); // 获取两点距离
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    int disX = 0, disY = 0;
                    // 手指放开屏幕后，动画向内拉
                    if (getHeight() >= screenH) {
                        if (getTop() > 0 && getBottom() > screenH) {
                            // 超过上边界
                            int top = getTop();
                            layout(getLeft(), 0, getRight(), getHeight());
                            disX = 0;
                            disY = top - getTop();
                        } else if (getTop() < 0 && getBottom() < screenH) {
                            // 超过下边界
                            int top = getTop();
                            layout(getLeft(), screenH - getHeight(), getRight(), screenH);
                            disY = top - getTop();
                            disX = 0;
                        }
                    } else if (getHeight() < screenH) {
                        if (getTop() < 0) {
                            int top = getTop();
                            // 超过上边界
                            layout(getLeft(), 0, getRight(), getHeight());
                            disY = top - getTop();
                            disX = 0;
                        } else if (getBottom() > screenH) {
                            int top = getTop();
                            // 超过下边界
                            layout(getLeft(), screenH - getHeight(), getRight(), screenH);
                            disY = top - getTop();
                        }
                    }

                    // The horizontal pass uses the same rules, and its disX replaces the zero set
                    // in the vertical pass.
                    if (getWidth() >= screenW) {
                        if (getLeft() > 0 && getRight() > screenW) {
                            // 超过左边界
                            int left = getLeft();
                            layout(0, getTop(), getWidth(), getBottom());
                            disX = left - getLeft();
                        } else if (getLeft() < 0 && getRight() < screenW) {
                            // 超过右边界
                            int left = getLeft();
                            layout(screenW - getWidth(), getTop(), screenW, getBottom());
                            disX = left - getLeft();
                        }
                    } else if (getWidth() < screenW) {
                        if (getLeft() < 0) {
                            // 超过左边界
                            int left = getLeft();
                            layout(0, getTop(), getWidth(), getBottom());
                            disX = left - getLeft();
                        } else if (getRight() > screenW) {
                            // 超过右边界
                            int left = getLeft();
                            layout(screenW - getWidth(), getTop(), screenW, getBottom());
                            disX = left - getLeft();
                        }
                    }
                    // The layout has already moved, so the animation runs from the old offset back
                    // to 0 and the view appears to slide for 500 ms. Example: a left edge of -30
                    // moved to 0 gives disX -30.
                    if (disX != 0 || disY != 0) {
                        trans = new TranslateAnimation(disX, 0, disY, 0);
                        trans.setDuration(500);
                        startAnimation(trans);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Fingers 10 px apart or closer do not start zoom, and mode stays as it was.
                    if (spacing(event) > 10) {
                        mode = ZOOM;
                        beforeLenght = spacing(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends zoom. restoreIfShifted calls setScal when
                    // the left edge lies right of the original left; with symmetric steps, that
                    // means the image is narrower than setSize placed it.
                    mode = NONE;
                    // 多点触摸放开，还原
                    restoreIfShifted();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // Dragging works only while the image goes past the screen.
                        if (enableDrag) {
                            //移动时上下左右边距，这里模拟出正方形
                            if (Math.abs(stop_x - start_x - getLeft()) < 88
                                    && Math.abs(stop_y - start_y - getTop()) < 85) {
                                setPosition(stop_x - start_x,
                                        stop_y - start_y,
                                        stop_x + getWidth() - start_x,
                                        stop_y - start_y + getHeight());
                                // The current raw point is stored after the layout, so each layout
                                // uses the point from the previous move event.
                                stop_x = (int) event.getRawX();
                                stop_y = (int) event.getRawY();
                            }
                        }
                        //多点触控事件
                    } else if (mode == ZOOM) {
                        if (spacing(event) > 10f) {
                            afterLenght = spacing(event);
                            // beforeLenght changes only when a step fires, so small moves add up.
                            // With 100 then 104, nothing happens; at 107 the gap is 7, the image
                            // grows one step and the base becomes 107.
                            float gapLenght = afterLenght - beforeLenght;
                            if (gapLenght == 0) {
                                break;
                            } else if (Math.abs(gapLenght) > 5f) {
                                // 两点距离大于5，缩放
                                if (gapLenght > 0) {
                                    setScale(scale, BIGGER);
                                } else {
                                    setScale(scale, SMALLER);
                                }
                                beforeLenght = afterLenght;
                            }
                        }
                    }
                    break;

            }
        }
        return isHanled;
    }

    /**
     * Each step grows or shrinks each side by rate times the current size. With rate 0.03 and a
     * width of 200, the width changes by 6 px on each side, or 12 px in total.
     */
    private void setScale(float rate, int direction) {
        // The int cast truncates, so at rate 0.03 a width under 34 px changes by 0 per side (33 ×
        // 0.03 = 0.99), while afterScal still runs.
        if (direction == BIGGER) {
            setFrame(getLeft() - (int) (getWidth() * rate), getTop()
                    - (int) (getHeight() * rate), getRight()
                    + (int) (getWidth() * rate), getBottom()
                    + (int) (getHeight() * rate));
        } else if (direction == SMALLER) {
            setFrame(getLeft() + (int) (getWidth() * rate), getTop()
                    + (int) (getHeight() * rate), getRight()
                    - (int) (getWidth() * rate), getBottom()
                    - (int) (getHeight() * rate));
        }
        // Rechecks after every step whether the image now goes past the screen, which turns
        // dragging on or off.
        afterScal();
    }

    public void setSize(int w, int h) {
        // Only the first call fixes the original size, capped at the screen: a width of 600 on a
        // 480 screen stores 480.
        if (originWidth == 0) {
        /* 放图片时 图片超过屏幕设为屏幕宽高 */
            originWidth = w > screenW ? screenW : w;
            originHeight = h > screenH ? screenH : h;
        }

    /* 居中按新宽高对象设位 */
        int left = (screenW - w) / 2;
        int top = (screenH - h) / 2;
        left = left < 0 ? 0 : left;
        top = top < 0 ? 0 : top;
        int right = left + w;
        int bottom = top + h;
        right = right > screenW ? screenW : right;
        bottom = bottom > screenH ? screenH : bottom;

        this.setFrame(left, top, right, bottom);

    /* 记录原始的边界范围 */
        orignLeft = left;
        originRight = right;
        originTop = top;
        this.orignBottom = bottom;

        // Dragging is switched off only when the image has a margin on both left and top;
        // otherwise the flag is left as it was.
        if (left > 0 && top > 0)
            enableDrag = false;

    }

    /**
     * 设置缩放后超出边界的情况
     */
    private void restoreIfShifted() {
        //缩放过度往左超出边界时
        if (getLeft() > orignLeft)
            setScal();
    }

    /**
     * 双指缩放后改变可以拖动的状态
     */
    private void afterScal() {
        // The listener is told before enableDrag is updated.
        if (onScaleListener != null)
            onScaleListener.onScale();
    /* 对上下左右做边界验证 */
        if (getLeft() >= 0 && getTop() >= 0 && getRight() <= screenW
                && getBottom() <= screenH)
            enableDrag = false;
        else
            enableDrag = true;
    }

    /**
     * 恢复原始大小，已是原始大小时放大到两倍
     */
    public void setScal() {
        // Blocks re-entry and all touch until the posted layout turns touch back on.
        if (!enableTouch)
            return;
        enableTouch = false;

    /* 得到当前宽度与原始的宽度的比例 */
        int currentWidth = this.getWidth();
        final boolean toOriginSize;
        // Ratio to the original width: 400 px against an original 200 gives 0.5, a shrink back to
        // original.
        float targetScale = (float) originWidth / currentWidth;
        targetScale = targetScale == 1 ? 2.0f : targetScale;
        // Widths more than 10 px from the original go back to the original bounds; otherwise the
        // image doubles.
        if (Math.abs(currentWidth - originWidth) > 10)
            toOriginSize = true;
        else
            toOriginSize = false;

    /* 如果当前尺寸接近原始尺寸，则按原始边界布局后放大两倍 */
        if (Math.abs(currentWidth - originWidth) <= 10) {
            // Near the original size, the view first snaps to its original bounds and the
            // animation doubles from there. For example, 205 against 200 snaps to 200, then scales
            // by 2.
            this.layout(orignLeft, originTop, originRight, orignBottom);
            targetScale = 2.0f;
        }

    /* 缩放动画 */
        ScaleAnimation anim = new ScaleAnimation(1.0f, targetScale, 1.0f, targetScale,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter keeps the scaled look until clearAnimation in the posted task.
        anim.setDuration(250);
        anim.setFillAfter(true);

        this.startAnimation(anim);

        // The worker thread waits for the 250 ms animation plus 50 ms, then posts the real layout
        // to the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
            /* 如果恢复为原始尺寸，则按原始尺寸指定边界，否则为中心点缩放 */
                final int finalLeft, finalRight, finalTop, finalBottom;
                if (toOriginSize) {
                    finalLeft = orignLeft;
                    finalTop = originTop;
                    finalRight = originRight;
                    finalBottom = orignBottom;
                } else {
                    // Doubled bounds centered on the screen: screenW 480 and originWidth 200 give
                    // left 40 and right 440, which is 400 wide. originWidth 300 gives -60 to 540.
                    finalLeft = (screenW - originWidth * 2) / 2;
                    finalTop = (screenH - originHeight * 2) / 2;
                    finalRight = screenW - finalLeft;
                    finalBottom = screenH - finalTop;
                }
                try {
                    Thread.sleep(250 + 50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The fill-after transform is cleared before the layout, so it is not
                        // applied on top of the new bounds.
                        clearAnimation();
                        layout(finalLeft, finalTop, finalRight, finalBottom);
                        afterScal();
                        // Touch comes back on the UI thread, once the view has its new bounds.
                        enableTouch = true;
                    }
                });

            }
        }).start();

    }

    /**
     * 拖动时设置位置
     */
    private void setPosition(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
        // Reports true when the left edge grew since the previous step.
        if (onDragListener != null)
            onDragListener.onDrag(firstLeft < getLeft());
        firstLeft = getLeft();
    }

    /**
     * 记录原始的周边距
     */
    private void recodePading() {
        // Only the first touch is recorded, so reset always returns to those bounds.
        if (!hasRecodedPading) {
            hasRecodedPading = true;
            savedLeft = getLeft();
            savedRight = getRight();
            savedTop = getTop();
            savedBottom = getBottom();
        }
    }

    /**
     * 供外部调用，把图片恢复到原始位置
     */
    public void reset() {
        // Does nothing before any touch has been recorded.
        if (hasRecodedPading) {
            Log.d("d2", "reset ======");
            layout(savedLeft, savedTop, savedRight, savedBottom);
        }
    }

    /**
     * 双指放大回调
     */
    private OnScaleListener onScaleListener;

    public void setOnScaleListener(OnScaleListener l) {
        onScaleListener = l;
    }

    /**
     * 拖动回调
     */
    private OnDragListener onDragListener;

    public void setOnDragListener(OnDragListener l) {
        onDragListener = l;
    }

    /**
     * Called after each pinch step and after setScal's final layout.
     */
    public interface OnScaleListener {
        void onScale();
    }

    /**
     * Called on every applied drag step.
     */
    public interface OnDragListener {
        /**
         * @param flag true表示向右拖动
         */
        void onDrag(boolean flag);
    }
}
