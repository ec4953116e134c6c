package cn.taldelix.sdk.a.c.request;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * The device: operating system, model and screen.
 */
public class SystemInfo extends JsonModel {

    public String os;

    public String osVersion;

    public String model;

    public Screen sc;

    /**
     * @param context a context whose display metrics give the screen size
     */
    public SystemInfo(Context context) {
        os = "android";
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sc = new Screen();
        sc.w = metrics.widthPixels;
        sc.h = metrics.heightPixels;
        sc.density = metrics.density;
    }

    /**
     * Screen size in pixels and density.
     */
    public static class Screen {

        public int w;

        public int h;

        public float density;
    }
}
