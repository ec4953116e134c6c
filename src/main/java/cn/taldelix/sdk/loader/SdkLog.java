package cn.taldelix.sdk.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. Errors are always logged; debug and info
 * lines only once {@link #init(Context)} has found a debuggable app.
 */
public final class SdkLog {

    private static volatile boolean verbose = false;

    private SdkLog() {
    }

    /**
     * Remembers whether the hosting app is debuggable, which turns debug and info logging on.
     */
    public static void init(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        verbose = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A plain debug line.
     */
    public static void log(String tag, String msg) {
        if (verbose) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * An info line.
     */
    public static void info(String tag, String msg) {
        if (verbose) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * A debug line made of the parts joined without separator.
     */
    public static void debug(String tag, String... parts) {
        if (verbose) {
            Log.d(tag, join(parts));
        }
    }

    /**
     * An error line made of the parts joined without separator; always logged.
     */
    public static void error(String tag, String... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
