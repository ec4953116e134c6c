/*
 * Builds an ad request from the configured app id, app key, slot id and first ad size, sends it
 * through BaseLoader, and turns the reply into a LoaderListener callback. load checks the
 * settings, marks the loader busy, turns an AdRequest into a string, passes it with the app key
 * through f.a, and requests a URL carrying the app id and that query. onResponse and onError clear
 * the busy flag. While h.a is set they deliver a built-in sample ad; otherwise they report success
 * or an error code to the callback. Results are written into callback.data according to its
 * current type, so the listener picks the result shape before load runs.
 */
package cn.taldelix.sdk.ad.load;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.a.c.f;
import cn.taldelix.sdk.a.c.i;
import cn.taldelix.sdk.internal.loader.LoaderListener;
import cn.taldelix.sdk.loader.SdkLog;
import cn.taldelix.sdk.a.h;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.a.c.request.RequestExtra;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;
import cn.taldelix.sdk.a.net.BaseLoader;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责与广告服务器交互的类
 *
 */
public final class AdLoader extends BaseLoader {
    // 当Loader正在处理请求的时候，设置为true
    private volatile boolean loading = false;
    /**
     * Holds the application context taken in the constructor; it is used for pixel sizes and for
     * building the AdRequest.
     */
    private Context context;
    /**
     * Cleared by release. Every result path checks it for null, so a reply handled after release
     * reaches no listener.
     */
    private LoaderListener callback;
    private String slotId;
    private AdSize[] adSizes;
    private String appId;
    private String appKey;

    public AdLoader(Context context, LoaderListener callback) {
        super(context);
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * 设置广告位ID
     *
     * @param slotId 广告位ID
     */
    public final void setSlotId(String slotId) throws NullPointerException {
        // TextUtils.isEmpty treats null and zero-length strings alike, so both throw
        // NullPointerException here rather than IllegalArgumentException.
        if (TextUtils.isEmpty(slotId)) {
            throw new NullPointerException("SlotId is null");
        }
        this.slotId = slotId;
    }

    /**
     * 设置appId
     *
     * @param appId appId
     */
    public final void setAppId(String appId) throws NullPointerException {
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("AppId is null");
        }
        this.appId = appId;
    }

    /**
     * 设置appKey
     *
     * @param appKey appKey
     */
    public final void setAppKey(String appKey) throws NullPointerException {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("AppKey is null");
        }
        this.appKey = appKey;
    }

    /**
     * 向广告服务器请求广告数据
     *
     * @param extraData 附加信息
     * @throws IllegalStateException appId、appKey、slotId或adSizes未设置时抛出
     */
    public final void load(RequestExtra extraData) throws IllegalStateException {


        // The checks run in this order and stop at the first failure, so a caller missing several
        // values sees only the first message. The setters already reject empty values, so these
        // fire only when a setter was never called.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("The appId must be set.");
        }

        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalStateException("The appKey must be set.");
        }

        if (TextUtils.isEmpty(slotId)) {
            throw new IllegalStateException("The slotId must be set.");
        }

        // setAdSizes stores whatever it is given, so a null or empty array is only caught here.
        if (adSizes == null || adSizes.length == 0) {
            throw new IllegalStateException("The ad size must be set.");
        }
        // 设置成加载中
        loading = true;
        // Only the first size is requested; later entries in adSizes are kept but not sent.
        AdSize size = adSizes[0];
        // Width and height are converted to pixels with this loader's context before they go into
        // the slot.
        AdRequest adData = new AdRequest(context, slotId,
                size.getWidthInPixels(context), size.getHeightInPixels(context));
        // Without extra data, the empty RequestExtra created by the AdRequest constructor stays in
        // place.
        if (extraData != null) {
            adData.setExtraData(extraData);
        }
        String requestJson = adData.toString();

        // The app key never appears in the URL. It goes into f.a with the request string here, and
        // the same key is passed to f.b when the reply arrives.
        String query = f.a(requestJson, appKey);

        // Uri.Builder percent-encodes both query values, so the text returned by f.a may contain
        // characters that are not URL-safe.
        Uri apiUri = Uri.parse("http://s.adserver.example/sbid").buildUpon()
                .appendQueryParameter("appID", appId)
                .appendQueryParameter("q", query).build();
        String apiUrl = apiUri.toString();
        // The reply is handled by the onResponse and onError overrides below.
        super.sendRequest(null, apiUrl);
    }

    @Override
    public final void release() {
        super.release();
        // Clearing the flag and the callback together means isLoading reports false and any later
        // reply finds no listener.
        loading = false;
        callback = null;
        if (adSizes != null) {
            adSizes = null;
        }
    }

    /**
     * The field is volatile, so a call from another thread sees the latest value written by load,
     * either reply handler or release.
     */
    public final boolean isLoading() {
        return loading;
    }

    /**
     * 设置所展示的广告位大小
     *
     * @param adSize 广告位大小
     */
    public final void setAdSizes(AdSize[] adSize) {
        // The array is stored as given, not copied, so changes the caller makes to it afterwards
        // affect the next load.
        adSizes = adSize;
    }

    /**
     * 获取设置的广告位大小
     *
     * @return 广告位大小
     */
    @SuppressWarnings({"unused" ,"WeakerAccess"})
    public final AdSize[] getAdSizes() {
        return adSizes;
    }

    /**
     * 获取设置的广告位id
     *
     * @return 广告位id
     */
    @SuppressWarnings({"unused" ,"WeakerAccess"})
    public final String getSlotId() {
        return slotId;
    }

    @Override
    public final void onResponse(byte[] data) {

        // Cleared before parsing, so isLoading already reports false while the callback runs.
        loading = false;
        SdkLog.info(this.getClass().getSimpleName(), "Get ad data from server : success");

        ImageTextLayoutFactory gotResponse = null;
        // gotResponse stays null if f.b throws or returns null; both cases end as error 3 below.
        try {
            gotResponse = f.b(data, appKey);
        } catch (Exception ex) {
            // 解析失败时gotResponse保持为null
        }

        // While h.a is set, the server reply is ignored and the sample ad is delivered instead.
        // The check comes after parsing, so f.b still runs.
        if (h.a) {
            // 开关打开时使用默认广告数据
            loadDefaultAd();
            return;
        }

        if (callback != null) {
            if (gotResponse == null) {
                SdkLog.error(AdLoader.class.getSimpleName(), "gotResponse is null");
                callback.onError(3, null);
                return;
            }
            // 如果是AdModel类型, 把数据解析到该对象中
            try {
                // The branch follows the runtime type of callback.data. A JsonModel is filled in
                // place by i.a, a JSONObject is replaced by a newly parsed one, and anything else,
                // null included, is replaced by the raw value string.
                if (callback.data instanceof JsonModel) {
                    i.a(callback.data, new JSONObject(gotResponse.value));
                    // Only AdContent is validated; other JsonModel types reach onSuccess without
                    // checks.
                    if (callback.data instanceof AdContent) {
                        if (!isValidAd((AdContent) callback.data)) {
                            SdkLog.error(AdLoader.class.getSimpleName(), "Data structure error");
                            callback.onError(3, null);
                            return;
                        }
                    }
                } else if (callback.data instanceof JSONObject) {
                    callback.data = new JSONObject(gotResponse.value);
                } else {
                    callback.data = gotResponse.value;
                }
                callback.onSuccess(callback.data);
            } catch (JSONException ex) {
                SdkLog.error(AdLoader.class.getSimpleName(), "Json error ", " error info:", ex.toString());
                callback.onError(3, null);
            }
        }
    }

    @Override
    public final void onError(VolleyError error, String responseData) {

        // Cleared first, as in onResponse, so the flag is false before any callback runs.
        loading = false;
        SdkLog.info(this.getClass().getSimpleName(), "Get ad data from server : failure");

        // Even a failed request gives the listener onSuccess with the sample ad while h.a is set.
        if (h.a) {
            // 开关打开时使用默认广告数据
            loadDefaultAd();
            return;
        }

        if (callback != null) {
            // An empty body carries no server details. Code 2 keeps this case apart from the parse
            // failures reported as 3.
            if (TextUtils.isEmpty(responseData)) {
                callback.onError(2, null);
                return;
            }
            try {
                JSONObject obj = new JSONObject(responseData);

                // Missing fields keep these defaults. A body with only an error field gives
                // onError(0, message), one with only code 7 gives onError(7, null), and an empty
                // object gives onError(0, null).
                int errorCode = 0;
                String errorMessage = null;

                if (obj.has("code")) {
                    errorCode = obj.getInt("code");
                }
                if (obj.has("error")) {
                    errorMessage = obj.getString("error");
                }
                callback.onError(errorCode, errorMessage);
            } catch (JSONException e) {
                // A body that is not JSON, or whose code cannot be read as an int, ends here as
                // error 3.
                e.printStackTrace();
                SdkLog.error(AdLoader.class.getSimpleName(), "onRequestFailure error:", error.toString(), " msg:", responseData);
                callback.onError(3, null);
            }
        }
    }

    // 验证广告内容的合法性
    private static boolean isValidAd(AdContent adData) {
        // Every ad needs id, type, curl and surl. Text ads also need title and content; text-image
        // ads need title, content and valid materials; image ads need valid materials. Any other
        // type passes on the common fields alone.
        if (adData == null ||
                TextUtils.isEmpty(adData.id) ||
                TextUtils.isEmpty(adData.type) ||
                TextUtils.isEmpty(adData.curl) ||
                TextUtils.isEmpty(adData.surl)) {
            return false;
        }
        if (AdContent.TYPE_TEXT.equals(adData.type)) {
            if (adData == null ||
                    TextUtils.isEmpty(adData.title) ||
                    TextUtils.isEmpty(adData.content)) {
                return false;
            }
        } else if (AdContent.TYPE_TEXT_IMAGE.equals(adData.type)) {
            boolean isValid = false;
            if (adData != null &&
                    !TextUtils.isEmpty(adData.title) &&
                    !TextUtils.isEmpty(adData.content)) {
                isValid = true;
            }
            if (isValid) {
                return areMaterialsValid(adData.materials);
            } else {
                return false;
            }
        } else if (AdContent.TYPE_IMAGE.equals(adData.type)) {
            return areMaterialsValid(adData.materials);
        }
        return true;
    }

    private static boolean areMaterialsValid(Material[] materials) {
        // A null or empty array fails, and one bad entry fails the whole array. A zero width or
        // height counts as bad.
        if (materials == null || materials.length <= 0) {
            return false;
        }
        for (Material material : materials) {
            if (material == null ||
                    TextUtils.isEmpty(material.type) ||
                    TextUtils.isEmpty(material.url) ||
                    material.getWidth() == 0 ||
                    material.getHeight() == 0
                    ) {
                return false;
            }
        }
        return true;
    }

    private void loadDefaultAd() {
        // h.c and h.b are inserted unquoted, so they must print as valid JSON values; otherwise
        // parsing below throws and error 3 is reported.
        final String sampleAd = "{\n" +
                "    \"id\": \"cd7011e722bd1490577175d56d608b45\",\n" +
                "    \"type\": \"text-image\",\n" +
                "    \"refreshInterval\": " + h.c + ",\n" +
                "    \"showInApp\": " + h.b + ",\n" +
                "    \"curl\": \"http://baidu.com/\",\n" +
                "    \"surl\": \"http://baidu.com/\",\n" +
                "    \"title\": \"通过AdPro宣传你的应用\",\n" +
                "    \"content\": \"TO BE NUM.1,最牛B的广告SDK,我们是niuBility,    ----某某科技\",\n" +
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
                "    ]}";
        // Dispatches on callback.data exactly as onResponse does, so the listener gets the same
        // result shape from the sample as from the server.
        if (callback != null) {
            try {
                if (callback.data instanceof JsonModel) {
                    i.a(callback.data, new JSONObject(sampleAd));
                    if (callback.data instanceof AdContent) {
                        if (!isValidAd((AdContent) callback.data)) {
                            callback.onError(3, null);
                            return;
                        }
                    }
                } else if (callback.data instanceof JSONObject) {
                    callback.data = new JSONObject(sampleAd);
                } else {
                    callback.data = sampleAd;
                }
                callback.onSuccess(callback.data);
            } catch (JSONException e) {
                callback.onError(3, null);
            }
        }
    }
}
