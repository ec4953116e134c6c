/*
 * Builds and sends an ad request for one slot, then turns the reply into the listener's data
 * object. Callers set appId, appKey, slotId and ad sizes before loadAd, which sizes an AdRequest
 * from the first AdSize, passes its text with appKey through f.a and sends the result as query
 * parameters via the inherited sendRequest. The overridden onResponse and onError both clear the
 * requesting flag. When h.a is true, both replace the outcome with the built-in ad from
 * loadFallbackAd. Otherwise the reply is written into listener.data by its runtime type, an
 * AdContent is checked by isCreativeValid, and the listener gets onSuccess or onError with code 2,
 * code 3 or a server-supplied code.
 */
package cn.taldelix.sdk.bid.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.load.AdRequest;
import cn.taldelix.sdk.ad.load.JsonModel;
import cn.taldelix.sdk.internal.loader.LoaderListener;
import cn.taldelix.sdk.a.h;
import cn.taldelix.sdk.a.c.f;
import cn.taldelix.sdk.a.c.i;
import cn.taldelix.sdk.a.c.request.RequestExtra;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.a.net.BaseLoader;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public final class BidAdRequest extends BaseLoader {

    /**
     * Its data field works both ways: its runtime type picks how a reply is stored, and it is then
     * overwritten or filled with the result. Every delivery path checks it for null, so after
     * release nothing is reported.
     */
    private LoaderListener listener;
    private String appId, appKey, slotId;
    private AdSize[] adSizes;
    /**
     * Volatile, so isRequesting called from another thread sees the latest write. It is set in
     * loadAd and cleared in onResponse, onError and release.
     */
    private volatile boolean requesting = false;
    private Context context;

    public BidAdRequest(Context context, LoaderListener listener) {
        super(context);
        // Holds the application context rather than the passed one, so a long-lived loader does
        // not keep the caller's context alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either value throws here rather than
     * waiting for loadAd to reject it.
     */
    public final void setAppId(String appId) throws NullPointerException {
        if (TextUtils.isEmpty(appId)) throw new NullPointerException("AppId is null");
        this.appId = appId;
    }

    public final void setAppKey(String appKey) throws NullPointerException {
        if (TextUtils.isEmpty(appKey)) throw new NullPointerException("AppKey is null");
        this.appKey = appKey;
    }

    public final void setSlotId(String slotId) throws NullPointerException {
        if (TextUtils.isEmpty(slotId)) throw new NullPointerException("SlotId is null");
        this.slotId = slotId;
    }

    /**
     * Checks run in order appId, appKey, slotId, then sizes, so the first missing value names the
     * exception. A null or empty adSizes array also throws.
     */
    public final void loadAd(RequestExtra extraData) throws IllegalStateException {

        if (TextUtils.isEmpty(appId)) throw new IllegalStateException("The appId must be set.");

        if (TextUtils.isEmpty(appKey)) throw new IllegalStateException("The appKey must be set.");

        if (TextUtils.isEmpty(slotId)) throw new IllegalStateException("The slotId must be set.");

        if (adSizes != null && adSizes.length != 0) {
            requesting = true;
            long start = System.currentTimeMillis();
            // Only the first size is used. For sizes {A, B}, the request carries A's width and
            // height in pixels for this context, and B is ignored.
            AdSize adSize = adSizes[0];
            AdRequest bidRequest = new AdRequest(context, slotId, adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));
            // A null extra leaves the AdRequest without extra data instead of failing.
            if (extraData != null) bidRequest.setExtraData(extraData);
            // The same appKey is later passed to f.b in onResponse, so changing it between load
            // and reply affects how the reply is read.
            String encrypt = f.a(bidRequest.toString(), appKey);
            long end = System.currentTimeMillis();
            // Logs the milliseconds spent building the request and calling f.a, under the tag
            // "Hello".
            Log.e("Hello", "时间：" + (end - start));
            // appendQueryParameter percent-encodes each value, so the f.a result can be appended
            // as it is.
            Uri.Builder builder = Uri.parse("http://s.bidding.example/sbid").buildUpon();
            builder.appendQueryParameter("appID", appId);
            builder.appendQueryParameter("q", encrypt);
            sendRequest(null, builder.build().toString());
        } else {
            throw new IllegalStateException("The ad size must be set.");
        }

    }

    @Override
    public final void release() {
        // The superclass is released first, then local state is cleared.
        super.release();
        requesting = false;
        listener = null;
        if (adSizes != null) {
            adSizes = null;
        }
    }

    public final boolean isRequesting() {
        return requesting;
    }

    /**
     * The array is stored as given. Setting null or an empty array makes the next loadAd throw.
     */
    public final void setAdSizes(AdSize[] adSizes){
        this.adSizes = adSizes;
    }

    public final AdSize[] getAdSizes() {
        return adSizes;
    }

    public final String getSlotId() {
        return slotId;
    }

    @Override
    public final void onResponse(byte[] data) {
        requesting = false;
        ImageTextLayoutFactory factory = null;
        // Any exception from f.b leaves factory null, which is reported as error 3 rather than
        // thrown.
        try {
            factory = f.b(data, appKey);
        } catch (Exception ignored) {
        }


        // With h.a true, the server reply is discarded even when it was read successfully.
        if (h.a) {
            loadFallbackAd();
        } else {
            if (listener != null) {
                if (factory == null) {
                    listener.onError(3, null);
                } else {
                    try {
                        // A JsonModel is kept as the same object and passed with the parsed JSON
                        // to i.a. A JSONObject is replaced by a new one. Anything else, including
                        // null (instanceof is false), is replaced by the raw string.
                        if (listener.data instanceof JsonModel) {
                            i.a(listener.data, new JSONObject(factory.value));
                            // An AdContent that fails isCreativeValid yields error 3, and the
                            // return skips onSuccess.
                            if (listener.data instanceof AdContent && !isCreativeValid((AdContent) listener.data)) {
                                listener.onError(3, null);
                                return;
                            }
                        } else if (listener.data instanceof JSONObject) {
                            listener.data = new JSONObject(factory.value);
                        } else {
                            listener.data = factory.value;
                        }
                        listener.onSuccess(listener.data);
                    } catch (JSONException e) {
                        listener.onError(3, null);
                    }
                }
            }
        }
    }

    @Override
    public final void onError(VolleyError error, String response) {
        requesting = false;
        if (h.a) {
            loadFallbackAd();
        } else {
            if (listener != null) {
                // An empty or null body gives code 2. A body that is not JSON gives 3. For a JSON
                // body, a missing key leaves code 0 or message null, so {"error":"x"} gives
                // onError(0, "x").
                if (!TextUtils.isEmpty(response)) {
                    try {
                        int code = 0;
                        String errMessage = null;
                        JSONObject json = new JSONObject(response);
                        if (json.has("code")) code = json.getInt("code");
                        if (json.has("error")) errMessage = json.getString("error");
                        listener.onError(code, errMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(3, null);
                    }
                } else {
                    listener.onError(2, null);
                }
            }
        }
    }

    /**
     * 检查广告是否有效。
     */
    private static boolean isCreativeValid(AdContent adData) {

        // These four fields are required for every type before any type-specific check runs.
        if (adData == null ||
                TextUtils.isEmpty(adData.id) ||
                TextUtils.isEmpty(adData.type) ||
                TextUtils.isEmpty(adData.curl) ||
                TextUtils.isEmpty(adData.surl)) {
            return false;
        }

        // "text" needs title and content, "text-image" needs those plus valid materials, and
        // "image" needs valid materials only.
        if ("text".equals(adData.type)) {
            return adData != null &&
                    !TextUtils.isEmpty(adData.title) &&
                    !TextUtils.isEmpty(adData.content);
        } else if ("text-image".equals(adData.type)) {

            boolean valid = adData != null &&
                    !TextUtils.isEmpty(adData.title) &&
                    !TextUtils.isEmpty(adData.content);

            return valid && areMaterialsValid(adData.materials);

        } else if ("image".equals(adData.type)) {
            boolean valid = areMaterialsValid(adData.materials);
            return valid;
        }

        // Any other type, such as "video", passes once the four common fields are present.
        return true;
    }

    private static boolean areMaterialsValid(Material[] materials) {

        // A null or empty array fails. One bad element fails the whole array. For example, a
        // single image entry with a URL and size 500x333 passes, but the same entry with width 0
        // fails.
        if (materials != null && materials.length > 0) {
            Material material;

            for (Material aMaterial : materials) {

                material = aMaterial;

                if (material == null ||
                        TextUtils.isEmpty(material.type) ||
                        TextUtils.isEmpty(material.url) ||
                        material.getWidth() == 0 ||
                        material.getHeight() == 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 向监听器返回内置的示例广告。
     */
    private void loadFallbackAd() {
        // h.c and h.b are spliced in without quotes, so they must print as JSON literals, or
        // parsing below throws and error 3 is reported. The JSON carries every field
        // isCreativeValid requires for "text-image".
        String response = "{\n" +
                "    \"id\": \"cd7011e722bd1490577175d56d608b45\",\n" +
                "    \"type\": \"text-image\",\n" +
                "    \"refreshInterval\": " + h.c + ",\n" +
                "    \"showInApp\": " + h.b + ",\n" +
                "    \"curl\": \"http://baidu.com/\",\n" +
                "    \"surl\": \"http://baidu.com/\",\n" +
                "    \"title\": \"通过AdPro宣传你的应用\",\n" +
                "    \"content\": \"TO BE NUM.1,最牛B的广告SDK,我们是niuBility,    ----示例工作室\",\n" +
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

        // Mirrors the type dispatch in onResponse, so changes to one should be applied to the
        // other.
        if (listener != null) {
            try {
                if (listener.data instanceof JsonModel) {
                    i.a(listener.data, new JSONObject(response));
                    if (listener.data instanceof AdContent && !isCreativeValid((AdContent) listener.data)) {
                        listener.onError(3, null);
                        return;
                    }
                } else if (listener.data instanceof JSONObject) {
                    listener.data = new JSONObject(response);
                } else {
                    listener.data = response;
                }
                listener.onSuccess(listener.data);
            } catch (JSONException e) {
                listener.onError(3, null);
            }
        }
    }

}
