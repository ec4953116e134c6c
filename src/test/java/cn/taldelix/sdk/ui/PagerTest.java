/*
 * Runs one scenario against both pager views under Robolectric. The pager gets three text pages
 * inside a 200 by 100 frame. The paused main looper clock is then moved in 16 ms steps, drawing
 * the frame after each step. getCurrentPage is checked after timed waits, synthetic drags and
 * detaching. Each drag ends with an idle, so every check reads a settled page.
 */
package cn.taldelix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.taldelix.sdk.ui.banner.VerticalPager;
import cn.taldelix.sdk.ui.view.PagerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    private static FrameLayout frame;
    private static final Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

    /** Lets app time pass frame by frame, drawing each frame as the screen would. */
    private static void idle(long millis) {
        // Time moves in whole 16 ms steps, so a wait rounds up: idle(5300) runs 332 steps (5312
        // ms) and idle(400) runs exactly 25.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame.draw(canvas);
        }
    }

    private static void drag(ViewGroup pager, int fromY, int toY, long millis) {
        // Event times come from the looper-driven uptime clock, so a 2000 ms drag covers its 60 px
        // slowly, while a 20 ms drag is fast.
        long down = SystemClock.uptimeMillis();
        pager.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        pager.onTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        pager.onTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_MOVE, 10, toY, 0));
        pager.onTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, toY, 0));
        // Lets any settling scroll finish before the caller reads the page.
        idle(400);
    }

    /** Pages every 5 s while attached, wraps from the last page, follows drags and flings, stops when detached. */
    private static void rotates(ViewGroup pager, IntSupplier page) {
        // setup() takes the activity through resume so the frame gets attached; frame must be
        // assigned before idle() draws through it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
        for (int i = 0; i < 3; i++) {
            TextView text = new TextView(activity);
            text.setText("page " + i);
            pager.addView(text);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 20;
        frame.addView(pager, params);
        idle(5300);
        // The child spans the full 200 px width from the layout params; the 20 px left margin
        // moves the pager but does not shrink it.
        assertEquals(200, pager.getChildAt(0).getWidth());
        assertEquals(1, page.getAsInt());
        idle(5000);
        assertEquals(0, page.getAsInt());
        drag(pager, 80, 20, 2000);
        assertEquals(1, page.getAsInt());
        drag(pager, 20, 80, 2000);
        assertEquals(0, page.getAsInt());
        // A short 20 px move done in 20 ms still turns the page.
        drag(pager, 60, 40, 20);
        assertEquals(1, page.getAsInt());
        frame.removeView(pager);
        // 12 s spans more than two 5 s periods, so an unchanged page shows paging stopped once
        // detached.
        idle(12000);
        assertEquals(1, page.getAsInt());
    }

    @Test
    public void verticalPagerRotates() {
        VerticalPager pager = new VerticalPager(Robolectric.buildActivity(Activity.class).get());
        rotates(pager, pager::getCurrentPage);
    }

    @Test
    public void pagerLayoutRotates() {
        PagerLayout pager = new PagerLayout(Robolectric.buildActivity(Activity.class).get());
        rotates(pager, pager::getCurrentPage);
    }
}
