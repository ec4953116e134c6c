package cn.taldelix.sdk.ads.model.device;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts read from the context's DisplayMetrics.
 */
public final class DeviceInfo {

    /** Logical density (1.0 at 160 dpi). */
    public float density;
    /** Screen width in pixels. */
    public int screenWidth;
    /** Screen height in pixels. */
    public int screenHeight;

    public DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
