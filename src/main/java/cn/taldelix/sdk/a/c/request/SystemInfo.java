package cn.taldelix.sdk.a.c.request;

import android.content.Context;
import android.os.Build;

import cn.taldelix.sdk.ad.load.JsonModel;
import cn.taldelix.sdk.ads.model.device.DeviceInfo;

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
        DeviceInfo device = new DeviceInfo(context);
        sc = new Screen();
        sc.w = device.screenWidth;
        sc.h = device.screenHeight;
        sc.density = device.density;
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
