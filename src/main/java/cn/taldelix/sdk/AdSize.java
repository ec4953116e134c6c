/*
 * Keeps a width and height in dp and converts each side to pixels using the display density,
 * rounding to the nearest pixel; -1 passes through unchanged.
 */
package cn.taldelix.sdk;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 广告尺寸, 单位为dp. -1 (MATCH_PARENT) 表示全屏, 换算后仍为 -1.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return toPixels(context, width);
    }

    public int getHeightInPixels(Context context) {
        return toPixels(context, height);
    }

    private static int toPixels(Context context, int dp) {
        if (dp == ViewGroup.LayoutParams.MATCH_PARENT) {
            return dp;
        }
        // Adding 0.5 before the int cast rounds to nearest: 45 dp at density 1.5 gives 67.5 + 0.5
        // = 68.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
