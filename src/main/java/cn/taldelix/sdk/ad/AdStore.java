/*
 * A process-wide map from string keys to callbacks. put and get synchronize on the class, and get
 * returns null for an unknown key.
 */
package cn.taldelix.sdk.ad;

import java.util.HashMap;
import java.util.Map;

import cn.taldelix.sdk.core.AdListenerAdapter;

/**
 * 保存交给 AdActivity 的回调: 回调无法放进 Intent, 以同名键暂存于此.
 */
public final class AdStore {
    private static final Map<String, AdListenerAdapter> callbacks = new HashMap<String, AdListenerAdapter>();

    private AdStore() {
    }

    public static synchronized void put(String key, AdListenerAdapter callback) {
        // A later put under the same key replaces the earlier callback.
        callbacks.put(key, callback);
    }

    public static synchronized AdListenerAdapter get(String key) {
        return callbacks.get(key);
    }
}
