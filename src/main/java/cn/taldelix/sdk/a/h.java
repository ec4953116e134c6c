package cn.taldelix.sdk.a;

/**
 * Switches for the built-in sample ad.
 */
public final class h {

    /** When true, the loaders deliver the built-in sample ad instead of the server's answer. */
    public static boolean a = false;

    /** The showInApp value of the built-in sample ad. */
    public static boolean b = false;

    /** The refreshInterval value of the built-in sample ad. */
    public static int c = 0;
}
