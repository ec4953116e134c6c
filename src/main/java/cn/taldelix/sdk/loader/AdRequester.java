/*
 * Builds an ad request from the configured app id, app key, slot id and first ad size, passes it
 * with the app key through a static method looked up by class name, and sends the result as the q
 * query parameter through the inherited sendRequest. The reply arrives in onResponse or onError,
 * which clear the loading flag. If a static boolean field read by reflection is true, both
 * callbacks deliver the built-in sample ad from showMockAd instead. Otherwise the payload is
 * shaped to match the runtime type of listener.data and reported through the listener. The three
 * setters and setSizes must run before requestAd, and release drops the listener and sizes.
 */
package cn.taldelix.sdk.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.core.ClassLookup;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.load.AdRequest;
import cn.taldelix.sdk.ad.load.JsonModel;
import cn.taldelix.sdk.internal.loader.LoaderListener;
import cn.taldelix.sdk.a.c.request.RequestExtra;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.a.net.BaseLoader;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for ad requests.
 */
public final class AdRequester extends BaseLoader {
    /**
     * Set by requestAd and cleared by either callback or release; volatile so isLoading sees the
     * latest write from another thread.
     */
    private volatile boolean loading = false;
    /**
     * The listener's data field is both the template that picks how a payload is parsed and the
     * slot that receives the result; once release nulls this, callbacks report nothing.
     */
    private LoaderListener listener;
    private String appId;
    private String appKey;
    private String slotId;
    private AdSize[] sizes;
    private Context context;

    public AdRequester(Context appContext, LoaderListener listener) {
        super(appContext);
        // The application context is kept rather than the caller's, so the requester never holds
        // on to a shorter-lived context.
        this.context = appContext.getApplicationContext();
        this.listener = listener;
    }

    /**
     * The three setters reject both null and the empty string, throwing NullPointerException in
     * either case and leaving the previous value untouched.
     */
    public final void setSlotId(String slotId) throws NullPointerException {
        if (TextUtils.isEmpty(slotId)) {
            throw new NullPointerException("SlotId is null");
        } else {
            this.slotId = slotId;
        }
    }

    public final void setAppId(String appId) throws NullPointerException {
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("AppId is null");
        } else {
            this.appId = appId;
        }
    }

    public final void setAppKey(String appKey) throws NullPointerException {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("AppKey is null");
        } else {
            this.appKey = appKey;
        }
    }

    /**
     * Validation runs in the order appId, appKey, slotId, sizes, and the first missing value
     * throws before loading is set, so a rejected call leaves isLoading false.
     */
    public final void requestAd(RequestExtra extras) throws IllegalStateException {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("The appId must be set.");
        }

        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalStateException("The appKey must be set.");
        }

        if (TextUtils.isEmpty(slotId)) {
            throw new IllegalStateException("The slotId must be set.");
        }

        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("The ad size must be set.");
        }

        // Set before sending so isLoading reports true for the whole wait until a callback clears
        // it.
        loading = true;
        String q = "";
        long start = System.currentTimeMillis();
        // Only the first size is requested: with sizes {A, B}, the width and height in pixels come
        // from A alone, converted using the context.
        final AdSize size = sizes[0];

        AdRequest builder = new AdRequest(context, slotId, size.getWidthInPixels(context),
                size.getHeightInPixels(context));
        if (extras != null) {
            builder.setExtraData(extras);
        }
        String requestStr = builder.toString();
        try {
            // Method a receives the request text and app key, and its String result becomes q.
            // Reflection wraps exceptions thrown by the target in InvocationTargetException, so
            // getCause rethrows the original exception unchecked.
            q = (String) ClassLookup.forName("cn.taldelix.sdk.a.c.f").getMethod("a", String.class, String.class)
                    .invoke(null, requestStr, appKey);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        Log.e("Hello", "时间：" + ((System.currentTimeMillis() - start)));

        // The Uri builder encodes both query values, so q can hold any characters.
        String url = Uri.parse("http://s.adhost.example/sbid").buildUpon()
                .appendQueryParameter("appID", appId)
                .appendQueryParameter("q", q).build().toString();

        // The reply comes back through onResponse or onError below.
        sendRequest(null, url);
    }

    @Override
    public final void release() {
        // The base release runs first; clearing the listener afterwards means a late callback
        // finds it null and reports nothing.
        super.release();
        loading = false;
        listener = null;
        if (sizes != null) {
            sizes = null;
        }
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * The array is stored as given; requestAd needs it non-null and non-empty.
     */
    public final void setSizes(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public final AdSize[] getSizes() {
        return sizes;
    }

    public final String getSlotId() {
        return slotId;
    }

    @Override
    public final void onResponse(byte[] response) {
        loading = false;
        ImageTextLayoutFactory adResponse = null;
        try {
            // The inner catch rethrows the target's real exception; the outer catch swallows any
            // Exception so decoding failures become code 3, while Errors still propagate.
            try {
                adResponse = (ImageTextLayoutFactory) ClassLookup.forName("cn.taldelix.sdk.a.c.f")
                        .getDeclaredMethod("b", byte[].class, String.class).invoke(null, response, appKey);
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
        } catch (Exception e) {
            // an undecodable response is reported below as a parse error
        }
        boolean sampleAd;
        try {
            // When static field a of this class is true, the real response is discarded and the
            // sample ad is delivered instead.
            sampleAd = ClassLookup.forName("cn.taldelix.sdk.a.h").getField("a").getBoolean(null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        if (sampleAd) {
            showMockAd();
            return;
        }
        if (listener != null) {
            if (adResponse == null) {
                listener.onError(3, null);
            } else {

                try {
                    // Dispatch on the runtime type of listener.data: a JsonModel is filled in
                    // place from the JSON by a reflective call, a JSONObject is replaced by the
                    // parsed object, and anything else, including null, is replaced by the raw
                    // string.
                    if (listener.data instanceof JsonModel) {
                        JSONObject json = new JSONObject(adResponse.value);
                        try {
                            ClassLookup.forName("cn.taldelix.sdk.a.c.i").getDeclaredMethod("a", Object.class, JSONObject.class)
                                    .invoke(null, listener.data, json);
                        } catch (Throwable e) {
                            throw sneakyThrow(e.getCause());
                        }
                        // An AdContent must also pass isValidAd; if it fails, only onError(3) is
                        // called and onSuccess is skipped.
                        if ((listener.data instanceof AdContent) && !isValidAd((AdContent) listener.data)) {
                            listener.onError(3, null);
                            return;
                        }
                    } else if (listener.data instanceof JSONObject) {
                        listener.data = new JSONObject(adResponse.value);
                    } else {
                        listener.data = adResponse.value;
                    }
                    // onSuccess receives the same object now stored in listener.data.
                    listener.onSuccess(listener.data);
                } catch (JSONException e) {
                    listener.onError(3, null);
                }
            }
        }
    }

    @Override
    public final void onError(VolleyError volleyError, String response) {
        loading = false;
        boolean sampleAd;
        try {
            sampleAd = ClassLookup.forName("cn.taldelix.sdk.a.h").getField("a").getBoolean(null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        if (sampleAd) {
            showMockAd();
            return;
        }
        if (listener != null) {
            if (TextUtils.isEmpty(response)) {
                listener.onError(2, null);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = 0;
                    String error = null;
                    if (jsonObject.has("code")) {
                        errorCode = jsonObject.getInt("code");
                    }
                    if (jsonObject.has("error")) {
                        error = jsonObject.getString("error");
                    }
                    listener.onError(errorCode, error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(3, null);
                }
            }
        }
    }

    /**
     * All six string fields must be non-empty. Types image and text-image must also carry valid
     * materials; any other type passes on the strings alone.
     */
    private static boolean isValidAd(AdContent ad) {
        if (ad == null || TextUtils.isEmpty(ad.id)
                || TextUtils.isEmpty(ad.type) || TextUtils.isEmpty(ad.curl)
                || TextUtils.isEmpty(ad.surl) || TextUtils.isEmpty(ad.title)
                || TextUtils.isEmpty(ad.content)) {
            return false;
        }

        if ("image".equals(ad.type) || "text-image".equals(ad.type)) {
            return hasValidMaterials(ad.materials);
        } else {
            return true;
        }
    }

    /**
     * The array must be non-empty. Every entry needs a type, a url and a nonzero width and height,
     * and a single bad entry fails the whole array.
     */
    private static boolean hasValidMaterials(Material[] materials) {
        if (materials == null || materials.length <= 0) {
            return false;
        }

        for (Material m : materials) {
            if (m == null || TextUtils.isEmpty(m.type) || TextUtils.isEmpty(m.url)
                    || m.getWidth() == 0 || m.getHeight() == 0) {
                return false;
            }
        }
        return true;
    }

    // mock ad data
    private void showMockAd() {
        String jsonStr;
        try {
            jsonStr = "{\n" +
                    "    \"id\": \"cd7011e722bd1490577175d56d608b45\",\n" +
                    "    \"type\": \"text-image\",\n" +
                    "    \"refreshInterval\": " + ClassLookup.forName("cn.taldelix.sdk.a.h").getField("c").getInt(null) + ",\n" +
                    "    \"showInApp\": " + ClassLookup.forName("cn.taldelix.sdk.a.h").getField("b").getBoolean(null) + ",\n" +
                    "    \"curl\": \"http://baidu.com/\",\n" +
                    "    \"surl\": \"http://baidu.com/\",\n" +
                    "    \"title\": \"通过AdPro宣传你的应用\",\n" +
                    "    \"content\": \"TO BE NUM.1,最牛B的广告SDK,我们是niuBility,    ----示例公司\",\n" +
                    "    \"materials\": [\n" +
                    "        {\n" +
                    "            \"type\": \"image\",\n" +
                    "            \"width\": \"500\",\n" +
                    "            \"height\": \"333\",\n" +
                    "            \"url\": \"http://ww1.sinaimg.cn/mw600/bce7ca57gw1e4rg0coeqqj20dw099myu.jpg\"\n" +
                    "        }\n" +
                    "    ],\n" +
                    "    \"style\": {\n" +
                    "        \"backgroundColor\": \"#323232\",\n" +
                    "        \"borderColor\": \"#456fc6\",\n" +
                    "        \"titleColor\": \"#6666cc\",\n" +
                    "        \"contentColor\": \"#ff6600\",\n" +
                    "        \"surlColor\": \"#009933\"\n" +
                    "    },\n" +
                    "   \"views\": [\n" +
                    "        \"http://www.baidu.com\",\n" +
                    "        \"http://www.baidu.com\"\n" +
                    "    ]" +
                    "}";
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        if (listener != null) {
            try {
                if (listener.data instanceof JsonModel) {
                    JSONObject json = new JSONObject(jsonStr);
                    try {
                        ClassLookup.forName("cn.taldelix.sdk.a.c.i").getMethod("a", Object.class, JSONObject.class)
                                .invoke(null, listener.data, json);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause());
                    }
                    // The sample ad has text-image type with one material, so it passes only if
                    // the material's width and height parse as nonzero.
                    if ((listener.data instanceof AdContent) && !isValidAd((AdContent) listener.data)) {
                        listener.onError(3, null);
                        return;
                    }
                } else if (listener.data instanceof JSONObject) {
                    listener.data = new JSONObject(jsonStr);
                } else {
                    listener.data = jsonStr;
                }
                listener.onSuccess(listener.data);
            } catch (JSONException e) {
                listener.onError(3, null);
            }
        }
    }

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase the cast to T, so a checked exception escapes without a throws clause;
        // the RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees control end there.
        throw (T) thrown;
    }
}
