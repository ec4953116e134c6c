package cn.taldelix.sdk.a.net;

import android.content.Context;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

/**
 * Volley network base: sends GET requests and hands the raw answer to the subclass on the main
 * thread. Requests are neither retried nor cached, so every load really asks the server.
 */
public abstract class BaseLoader {

    private static final int TIMEOUT_MS = 10000;

    private final Context appContext;

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onError(error, bodyOf(error));
        }
    };

    public BaseLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Sends a GET to url. A 2xx answer's bytes go to {@link #onResponse(byte[])}, anything else
     * to {@link #onError(VolleyError, String)}, both on the main thread.
     *
     * @param tag Volley tag of the request, may be null
     * @param url the address to ask
     */
    public void sendRequest(String tag, String url) {
        AdViewBuilder.init(appContext);
        RawRequest request = new RawRequest(url);
        request.setTag(tag != null ? tag : this);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AdViewBuilder.getRequestQueue().add(request);
    }

    /**
     * Cancels this loader's requests on the SDK's shared queue, so no callback follows.
     */
    public void release() {
        RequestQueue queue = AdViewBuilder.getRequestQueue();
        if (queue != null) {
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request instanceof RawRequest && ((RawRequest) request).loader() == BaseLoader.this;
                }
            });
        }
    }

    /**
     * The body of a 2xx answer.
     */
    public abstract void onResponse(byte[] data);

    /**
     * A failed request.
     *
     * @param error the Volley error
     * @param body  the error answer's body as UTF-8 text, or null when no answer came
     */
    public abstract void onError(VolleyError error, String body);

    private static String bodyOf(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null) {
            return null;
        }
        try {
            return new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * A GET whose result is the raw body.
     */
    private final class RawRequest extends Request<byte[]> {

        RawRequest(String url) {
            super(Method.GET, url, errorListener);
        }

        BaseLoader loader() {
            return BaseLoader.this;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            byte[] data = response.data != null ? response.data : new byte[0];
            return Response.success(data, null);
        }

        @Override
        protected void deliverResponse(byte[] response) {
            onResponse(response);
        }
    }
}
