package cn.taldelix.sdk.a.c.request;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * The requesting app: package, version and label.
 */
public class AppInfo extends JsonModel {

    public String packageName;

    public String versionName;

    public String appName;

    /**
     * Reads the app's facts from the package manager. versionName stays null when the package
     * is not found.
     *
     * @param context any context of the app
     */
    public AppInfo(Context context) {
        packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        appName = context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
