package cn.taldelix.sdk.ui.creator;

import java.util.concurrent.atomic.AtomicInteger;

import cn.taldelix.sdk.ads.core.ViewBase;

/**
 * 广告创建基类
 */
public class BaseAdCreator extends ViewBase {

    /**
     * Ids start at 1 and stay within 1..0x00FFFFFF.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int nextId() {
        // Compare-and-set loop retries when another thread advanced the counter, so concurrent
        // callers get distinct values.
        for (;;) {
            final int result = idCounter.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // After 0x00FFFFFF the next id is 1, so ids repeat after about 16.7 million calls.
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
