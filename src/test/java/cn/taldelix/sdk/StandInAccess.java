package cn.taldelix.sdk;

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
}
