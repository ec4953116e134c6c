package cn.taldelix.sdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: StandIn for tests in other packages. */
public final class StandInAccess {
    private StandInAccess() {
    }

    public static void start() throws Exception {
        StandIn.start();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        StandIn.waitFor(condition);
    }

    /** The root and all views under it, each parent before its children. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /** The views under root that have a click listener, in the same order. */
    public static List<View> clickables(View root) {
        List<View> clickables = new ArrayList<View>();
        for (View view : views(root)) {
            if (view.hasOnClickListeners()) {
                clickables.add(view);
            }
        }
        return clickables;
    }
}
