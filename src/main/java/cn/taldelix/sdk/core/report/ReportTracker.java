package cn.taldelix.sdk.core.report;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.loader.SdkLog;

/**
 * Sends impression and click reports: one GET per URL carrying the event as query parameter
 * {@code e}. Answers are only logged.
 */
public final class ReportTracker {

    private static final String TAG = "ReportTracker";
    private static ReportTracker instance;

    private ReportTracker(Context appContext) {
        AdViewBuilder.init(appContext);
    }

    /**
     * The process-wide tracker, bound to the application context.
     */
    public static synchronized ReportTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ReportTracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports event to every non-empty URL; null or empty urls do nothing.
     *
     * @param event the event, added as {@code e=<event>} to the URL's query
     * @param urls  the report addresses
     */
    public void track(String event, String... urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                send(withEvent(url, event));
            }
        }
    }

    private static String withEvent(String url, String event) {
        if (event == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("e", event).build().toString();
    }

    private void send(final String url) {
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SdkLog.debug(TAG, "report sent: ", url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLog.error(TAG, "report failed: ", url, " ", String.valueOf(error));
            }
        });
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        AdViewBuilder.getRequestQueue().add(request);
    }
}
