/*
 * Stacks its children vertically, each measured with the pager's own size, and shows one page at a
 * time by scrolling. A Scroller animates page changes, and computeScroll applies its position each
 * frame. Touch drags move the pages, and release flings or snaps them to a page. While there is
 * more than one child, an AutoScroller posted on a DelayedTaskScheduler advances a page every 5
 * seconds. currentPage is set when a scroll starts, and measure, touch handling, computeScroll and
 * the auto scroller all read it.
 */
package cn.taldelix.sdk.ui.banner;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.taldelix.sdk.core.DelayedTaskScheduler;

/**
 * 竖直分页容器，子 view 多于一个时每 5 秒自动翻到下一页
 */
public final class VerticalPager extends ViewGroup {

    /**
     * Fling threshold in pixels per second, matching computeCurrentVelocity(1000) in onTouchEvent.
     */
    private static final int BANNER_VELOCITY = 600;
    private Scroller scroller;
    private int startPage = 0, currentPage;
    private DelayedTaskScheduler timer;
    /**
     * 0 means not dragging, 1 means the pager owns the gesture; set by onInterceptTouchEvent and
     * reset on release.
     */
    private int dragState = 0;
    private float lastTouchY;
    private int touchSlop;
    private VelocityTracker velocityTracker;
    private AutoScroller autoScroller;

    public VerticalPager(Context context) {
        super(context, null, 0);

        scroller = new Scroller(context);
        currentPage = 0;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Visible children are stacked top to bottom, each as wide as the pager; GONE children
        // take no slot.
        int childCount = getChildCount(), cb = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childHeight = child.getMeasuredHeight();
                child.layout(0, cb, r - l, cb + childHeight);
                cb += childHeight;
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Children get the pager's own measure specs, so each page is as tall as the pager.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Restores the offset of the current page after a size change; for example, page 2 at
        // height 300 gives scrollY 600.
        scrollTo(0, currentPage * height);
    }

    public final void scrollToPage(int page) {
        // Clamps to a valid index; with 3 children, page 5 becomes 2 and page -1 becomes 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        if (getScrollY() != page * getHeight()) {
            final int delta = page * getHeight() - getScrollY();
            // The animation takes twice the distance in milliseconds; for example, a 300-pixel
            // move takes 600 ms.
            scroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) << 1);
            // currentPage changes when the animation starts, not when it ends.
            currentPage = page;
            invalidate();
        }
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public final void computeScroll() {
        // Runs during each draw. While animating it moves to the scroller's position and asks for
        // another frame; once finished on the last page it jumps to page 0 on the next draw,
        // whether a drag or the timer brought it there.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (scroller.isFinished() && currentPage + 1 == getChildCount()) {
            // 停在最后一页时直接跳回第一页
            currentPage = 0;
            this.scrollTo(0, currentPage * this.getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        int action = ev.getAction();
        float touchY = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A touch during an animation stops it, so the finger takes over from the current
                // offset.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up gives a positive delta and scrolls toward later pages.
                int deltaY = (int) (lastTouchY - touchY);
                lastTouchY = touchY;
                scrollBy(0, deltaY);
                break;
            // A cancel, e.g. a parent taking the gesture, settles on a page like a release.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                VelocityTracker tracker = velocityTracker;
                tracker.computeCurrentVelocity(1000);
                int velocity = (int) tracker.getYVelocity();
                // A downward fling goes back one page and an upward fling goes forward one page,
                // unless the pager is already at that end.
                if (velocity > BANNER_VELOCITY && currentPage > 0) {
                    scrollToPage(currentPage - 1);
                } else if (velocity < -BANNER_VELOCITY && currentPage < getChildCount() - 1) {
                    scrollToPage(currentPage + 1);
                } else {
                    final int height = getHeight();
                    // Snaps to the nearest page by rounding; with height 300 and scrollY 460, (460
                    // + 150) / 300 gives page 2.
                    scrollToPage((getScrollY() + height / 2) / height);
                }

                // The tracker is recycled after each gesture, and the next touch event obtains a
                // new one.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                dragState = 0;
                break;
        }

        return true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Once a drag has started, every move is intercepted without checking the slop again.
        if (action == MotionEvent.ACTION_MOVE && dragState != 0) {
            return true;
        }
        float touchY = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = touchY;
                // A touch during an animation takes the gesture at once instead of letting a child
                // get it.
                dragState = scroller.isFinished() ? 0 : 1;
                break;
            case MotionEvent.ACTION_MOVE:
                int yDiff = (int) Math.abs(lastTouchY - touchY);
                // Movement past the system touch slop turns the touch into a page drag, and the
                // children stop getting it.
                if (yDiff > this.touchSlop) {
                    dragState = 1;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragState = 0;
                break;
        }

        return dragState != 0;
    }

    @Override
    public final void addView(View child) {
        super.addView(child);
        // Each change of children re-checks auto scrolling with event 0; attach passes 1 and
        // detach passes 2.
        updateAutoScroll(0);
    }

    @Override
    public final void addView(View child, LayoutParams params) {
        super.addView(child, params);
        updateAutoScroll(0);
    }

    @Override
    public final void removeView(View view) {
        super.removeView(view);
        updateAutoScroll(0);
    }

    @Override
    public final void removeAllViews() {
        super.removeAllViews();
        updateAutoScroll(0);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAutoScroll(1);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateAutoScroll(2);
    }

    /**
     * Detach (event 2) cancels the timer. Any other event starts a timer if none is running, even
     * before the view is attached. With one child or none, any running timer is cancelled whatever
     * the event.
     */
    private void updateAutoScroll(int event) {
        if (getChildCount() > 1) {
            if (event == 2) {
                if (timer != null) {
                    timer.cancel(autoScroller);
                    autoScroller = null;
                    timer = null;
                }
            } else if (timer == null) {
                timer = new DelayedTaskScheduler();
                if (autoScroller == null) {
                    autoScroller = new AutoScroller();
                }
                // The first advance comes 5000 ms after the timer starts.
                timer.postDelayed(autoScroller, 5000);
            }
        } else if (timer != null) {
            timer.cancel(autoScroller);
            autoScroller = null;
            timer = null;
        }
    }

    final class AutoScroller implements Runnable {

        private VerticalPager pager;

        private AutoScroller() {
            pager = VerticalPager.this;
        }

        @Override
        public final void run() {
            // Skips the advance while an animation or fling is still running, but still schedules
            // the next tick.
            if (pager.scroller.isFinished()) {
                if (pager.getCurrentPage() + 1 >= pager.getChildCount()) {
                    // From the last page, scrolls back to page 0.
                    pager.scrollToPage(0);
                } else {
                    pager.scrollToPage(pager.getCurrentPage() + 1);
                }
            }

            // Schedules itself again, so it repeats every 5 seconds until updateAutoScroll cancels
            // it.
            pager.timer.postDelayed(pager.autoScroller, 5000);
        }
    }
}
