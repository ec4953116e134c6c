/*
 * Vertical pager: children are stacked top to bottom, each measured with the pager's own specs,
 * and the view scrolls by multiples of its height to show one page. Drags scroll freely and a
 * release picks the previous, next or nearest page, animated by the Scroller through
 * computeScroll. Once it holds more than one child, a DelayedTaskScheduler advances one page every
 * 5000 ms until detach or a drop to one child, and after the last page settles the pager jumps
 * back to the first. The interceptor and touch handler share lastTouchY and dragging.
 */
package cn.taldelix.sdk.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.taldelix.sdk.core.DelayedTaskScheduler;

public final class PagerLayout extends ViewGroup {
    private Scroller scroller;
    private int initialPage;
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    /**
     * 0 or 1: whether the current gesture belongs to the pager rather than to a child.
     */
    private int dragging;
    private int currentPage;
    private AutoScrollTask autoScrollTask;
    private DelayedTaskScheduler timer;

    public PagerLayout(Context context) {
        super(context, null, 0);
        this.dragging = (this.initialPage = 0);
        this.scroller = new Scroller(context);
        this.currentPage = 0;
        this.touchSlop = ViewConfiguration.get(this.getContext())
                .getScaledTouchSlop();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Gone children are skipped and take no space.
        int childTop = 0;
        int index = 0;
        int childCount = this.getChildCount();
        while (index < childCount) {
            View child = this.getChildAt(index);
            if (child.getVisibility() != GONE) {
                int height = child.getMeasuredHeight();
                child.layout(0, childTop, r - l, childTop + height);
                childTop += height;
            }

            ++index;
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Keeps the current page in view after a size change: height 400 on page 2 scrolls to y
        // 800.
        scrollTo(0, (currentPage * height));
    }

    public final void scrollToPage(int page) {
        // Clamps to the child range: with 3 children, page 5 becomes 2 and -1 becomes 0; with no
        // children the result is 0.
        int adjustedPage = Math.max(0, Math.min(page, getChildCount() - 1));
        if (getScrollY() != (adjustedPage * getHeight())) {
            int delta = (adjustedPage * getHeight()) - getScrollY();
            // Duration is twice the distance in ms, so a 400 px move takes 800 ms; the invalidate
            // below starts the computeScroll frames that play it.
            scroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) << 1);
            // currentPage changes at once, before the scroll ends, so getCurrentPage reports the
            // target page during the animation.
            currentPage = adjustedPage;
            invalidate();
        }
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public final void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Each frame requests the next until the scroller finishes.
            postInvalidate();
        } else if (scroller.isFinished() && currentPage + 1 == getChildCount()) {
            // once the last page has settled, jump back to the first one without animation
            currentPage = 0;
            scrollTo(0, 0);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        int velocity;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int action = ev.getAction();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running animation so the finger takes over from there.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta and scrolls the content up: moving
                // from y 300 to 280 scrolls by 20 px.
                int deltaY = (int) (lastTouchY - y);
                lastTouchY = y;
                scrollBy(0, deltaY);
                break;
            // A cancel, e.g. a parent taking the gesture, settles on a page like a release.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                // Pixels per second, positive when the finger moves down; beyond 600 either way it
                // flips one page, but not past the first or last page.
                velocity = (int) velocityTracker.getYVelocity();
                if (velocity > 600 && currentPage > 0) {
                    scrollToPage(currentPage - 1);
                } else if (velocity < -600 && currentPage < getChildCount() - 1) {
                    scrollToPage(currentPage + 1);
                } else {
                    // snap to the nearest page
                    final int height = getHeight();
                    // Rounds scrollY to the nearest page: with height 400, scrollY 650 gives (650
                    // + 200) / 400 = 2 and 550 gives 1.
                    scrollToPage((this.getScrollY() + (height / 2)) / height);
                }
                if (velocityTracker != null) {
                    // Recycled and cleared so the next gesture obtains a fresh tracker.
                    velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                dragging = 0;
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this view.
        return true;
    }

    /**
     * Once dragging, moves are intercepted without further checks. A
     * DOWN while an animation runs is intercepted at once; otherwise a move has to exceed
     * touchSlop before the children lose the gesture.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = true;
        int action = ev.getAction();
        if (action != MotionEvent.ACTION_MOVE || dragging == 0) {
            float y = ev.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:lastTouchY = y;
                    dragging = (scroller.isFinished() ? 0 : 1);
                    break;
                case MotionEvent.ACTION_MOVE:int distance = (int) Math.abs(lastTouchY - y);
                    if (distance > touchSlop) {
                        dragging = 1;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL end the drag, so the next gesture starts out going to the
                // children.
                case MotionEvent.ACTION_UP:dragging = 0;
                    break;
                default:
                    break;
            }
        }

        if (dragging == 0) {
            intercept = false;
        }
        return intercept;
    }

    @Override
    public final void addView(View child) {
        super.addView(child);
        // Adding or removing children starts auto-scroll once there are two or more and stops it
        // at one or none.
        updateAutoScroll(0);
    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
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

    // type: 0 = children changed, 1 = attached, 2 = detached
    private void updateAutoScroll(int type) {
        // With two or more children, a detach cancels the task and other events start it only when
        // no timer exists, so one chain runs at a time; with fewer, any running timer is cancelled
        // whatever the event.
        if (getChildCount() > 1) {
            if (type == 2) {
                if (timer != null) {
                    timer.cancel(autoScrollTask);
                    autoScrollTask = null;
                    timer = null;
                }
            } else if (timer == null) {
                timer = new DelayedTaskScheduler();
                if (autoScrollTask == null) {
                    autoScrollTask = new AutoScrollTask();
                }
                timer.postDelayed(autoScrollTask, 5000);
            }

        } else if (timer != null) {
            timer.cancel(autoScrollTask);
            autoScrollTask = null;
            timer = null;
        }
    }

    final class AutoScrollTask implements Runnable {

        @Override
        public final void run() {
            // A tick during a running animation moves nothing, but the task still reposts itself
            // below, so it repeats every 5000 ms until cancelled.
            if (scroller.isFinished()) {
                // From the last page it wraps to page 0.
                if (PagerLayout.this.getCurrentPage() + 1 >= getChildCount()) {
                    scrollToPage(0);
                } else {
                    scrollToPage(getCurrentPage() + 1);
                }
            }
            timer.postDelayed(autoScrollTask, 5000);
        }

    }

}
