/*
 * Holds the context, click listener and image loader that the layout factories read from a
 * builder, and hands out ids from a process-wide atomic counter.
 */
package cn.taldelix.sdk.ads.core;

import android.content.Context;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.render.RenderListener;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewBase {
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    public Context context;

    public RenderListener clickListener;

    public AdViewBuilder imageLoader;

    // Returns the current id; the counter wraps back to 1 after 0x00ffffff
    public static int nextId() {
        while (true) {
            int current = idCounter.get();
            int next = current + 1;
            if (next > 0x00ffffff) {
                next = 1;
            }
            // A failed compare-and-set means another thread moved the counter first, so the loop
            // retries; at 0x00ffffff it returns that value and stores 1.
            if (idCounter.compareAndSet(current, next)) {
                return current;
            }
        }
    }
}
