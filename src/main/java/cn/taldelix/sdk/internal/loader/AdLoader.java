/*
 * Builds one ad request and turns the server's answer into a result for a LoaderListener. The
 * setters for app ID, app key and slot, plus setSizes, must run before loadAd, which checks them,
 * passes the request JSON and app key through f.a and sends the result as query parameter q. The
 * overridden onResponse and onError handle the answer: onResponse passes the bytes through f.b,
 * fills or replaces callback.data by its type, validates an AdContent and reports success or code
 * 3. onError maps the error text to a code. When h.a is true, both paths deliver the built-in
 * sample ad. release drops the callback so later answers reach no listener.
 */
package cn.taldelix.sdk.internal.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.a.c.f;
import cn.taldelix.sdk.a.c.i;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.load.AdRequest;
import cn.taldelix.sdk.ad.load.JsonModel;
import cn.taldelix.sdk.loader.SdkLog;
import cn.taldelix.sdk.a.h;
import cn.taldelix.sdk.a.c.request.RequestExtra;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;
import cn.taldelix.sdk.a.net.BaseLoader;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdLoader extends BaseLoader {
	private Context appContext;
	/**
	 * volatile so that a read from any thread sees the latest write.
	 */
	private volatile boolean loading = false;
	private String appId;
	private String appKey;
	private String slotId;
	private AdSize[] sizes;
	private LoaderListener callback;

	public AdLoader(Context context, LoaderListener callback) {
		super(context);
		this.appContext = context.getApplicationContext();
		this.callback = callback;
	}

	/**
	 * Null and empty both throw NullPointerException and leave the previous slot id in place; the
	 * same holds for the app ID and app key setters.
	 */
	public final void setSlotId(String slotId) throws NullPointerException {
		if (TextUtils.isEmpty(slotId))
			throw new NullPointerException("SlotId is null");
		this.slotId = slotId;
	}

	public final void setAppId(String appId) throws NullPointerException {
		if (TextUtils.isEmpty(appId))
			throw new NullPointerException("AppId is null");
		this.appId = appId;
	}

	public final void setAppKey(String appKey) throws NullPointerException {
		if (TextUtils.isEmpty(appKey))
			throw new NullPointerException("AppKey is null");
		this.appKey = appKey;
	}

	/**
	 * The checks run in the order appId, appKey, slotId, sizes, so the first missing setting names
	 * the exception; loading is set only after all pass, so a refused call leaves isLoading false.
	 */
	public final void loadAd(RequestExtra extraData) throws IllegalStateException {
		if (TextUtils.isEmpty(appId))
			throw new IllegalStateException("The appId must be set.");

		if (TextUtils.isEmpty(appKey))
			throw new IllegalStateException("The appKey must be set.");

		if (TextUtils.isEmpty(slotId))
			throw new IllegalStateException("The slotId must be set.");

		if (sizes == null || sizes.length == 0)
			throw new IllegalStateException("The ad size must be set.");

		loading = true;
		// Only the first size is requested; for sizes {320x50, 300x250}, the request carries
		// 320x50 as pixel width and height for this context.
		AdSize size = sizes[0];
		AdRequest request = new AdRequest(appContext, slotId,
				size.getWidthInPixels(appContext),
				size.getHeightInPixels(appContext));
		if (extraData != null) {
			request.setExtraData(extraData);
		}

		String jsonData = request.toString();

		// The q value is the output of f.a over the JSON text and app key, not the plain JSON.
		jsonData = f.a(jsonData, appKey);
		Uri.Builder builder = Uri
				.parse("http://s.ads.example/sbid").buildUpon();
		builder.appendQueryParameter("appID", appId);
		builder.appendQueryParameter("q", jsonData);
		String url = builder.build().toString();
		sendRequest(null, url);
	}

	@Override
	public final void release() {
		super.release();
		// Both answer handlers and showDefaultAd check callback for null, so an answer that
		// arrives after release calls no listener.
		loading = false;
		callback = null;
		if (sizes != null) {
			sizes = null;
		}
	}

	public final boolean isLoading() {
		return loading;
	}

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
	public final void onResponse(byte[] data) {
		// Cleared before decoding, so isLoading is already false when the answer then fails
		// validation.
		loading = false;
		SdkLog.debug("AdLoader", "Get ad data from server : success");
		ImageTextLayoutFactory gotResponse = null;
		// Any exception from f.b leaves gotResponse null, which becomes code 3 below unless h.a is
		// set.
		try {
			gotResponse = f.b(data, appKey);
		} catch (Exception ignored) {
		}

		// When this flag is set, the built-in sample ad is delivered instead
		if (h.a) {
			showDefaultAd();
			return;
		}

		if (callback != null) {
			// Code 3 is used alike for a failed decode, bad JSON and a failed validation, so the
			// code alone does not tell them apart.
			if (gotResponse == null) {
				SdkLog.error("AdLoader", "gotResponse is null");
				callback.onError(3, null);
				return;
			}
			try {
				// A JsonModel keeps its identity: it is passed to i.a with the parsed JSON and, if
				// it is an AdContent, validated. A JSONObject or any other value is replaced by a
				// new JSONObject or by the raw string.
				if (callback.data instanceof JsonModel) {
					i.a(callback.data, new JSONObject(gotResponse.value));
					if (callback.data instanceof AdContent) {
						if (!isValidAd((AdContent) callback.data)) {
							SdkLog.error("AdLoader", "Data structure error");
							callback.onError(3, null);
							return;
						}
					}
				} else if (callback.data instanceof JSONObject) {
					callback.data = new JSONObject(gotResponse.value);
				} else {
					callback.data = gotResponse.value;
				}
				// onSuccess receives the same object that callback.data now holds.
				callback.onSuccess(callback.data);
			} catch (JSONException e) {
				SdkLog.error("AdLoader", "Json error ", " error info:", e.toString());
				callback.onError(3, null);
			}
		}
	}

	@Override
	public final void onError(VolleyError error, String errorMsg) {
		loading = false;
		SdkLog.debug("AdLoader", "Get ad data from server : failure");
		if (h.a) {
			showDefaultAd();
			return;
		}
		if (callback != null) {
			// Null or empty error text gives code 2 with a null message.
			if (TextUtils.isEmpty(errorMsg)) {
				callback.onError(2, null);
				return;
			}

			try {
				JSONObject jsonObj = new JSONObject(errorMsg);
				// Missing fields default to code 0 and a null message; for example, a body
				// {"code":6,"error":"no ad for slot"} yields onError(6, "no ad for slot").
				int errorCode = 0;
				String errorMessage = null;
				if (jsonObj.has("code")) {
					errorCode = jsonObj.getInt("code");
				}
				if (jsonObj.has("error")) {
					errorMessage = jsonObj.getString("error");
				}
				callback.onError(errorCode, errorMessage);
			} catch (JSONException e) {
				e.printStackTrace();
				SdkLog.error("AdLoader", "onRequestFailure error:", error.toString(), " msg:", errorMsg);
				callback.onError(3, null);
			}
		}
	}

	/**
	 * Every ad needs id, type, curl and surl. Type text also needs title and content, text-image
	 * needs title, content and valid materials, and image needs valid materials. Any other type is
	 * checked only for the common four fields.
	 */
	private static boolean isValidAd(AdContent container) {
		return container != null && !TextUtils.isEmpty(container.id)
				&& !TextUtils.isEmpty(container.type)
				&& !TextUtils.isEmpty(container.curl)
				&& !TextUtils.isEmpty(container.surl)
				&& (!"text".equals(container.type)
				|| (container != null && !TextUtils.isEmpty(container.title) && !TextUtils
				.isEmpty(container.content)))
				&& (!"text-image".equals(container.type)
				|| ((container != null
				&& !TextUtils.isEmpty(container.title) && !TextUtils
				.isEmpty(container.content)) && hasValidMaterials(container.materials)))
				&& (!"image".equals(container.type)
				|| hasValidMaterials(container.materials));
	}

	/**
	 * Rejects a null or empty array and any material that is null, lacks type or url, or has zero
	 * width or height.
	 */
	private static boolean hasValidMaterials(Material[] materials) {
		if (materials == null || materials.length <= 0)
			return false;
		for (Material m : materials) {
			if (m == null || TextUtils.isEmpty(m.type)
					|| TextUtils.isEmpty(m.url) || m.getWidth() == 0
					|| m.getHeight() == 0)
				return false;
		}
		return true;
	}

	/**
	 * Builds the sample ad as JSON text, with h.c as refreshInterval and h.b as showInApp, and
	 * delivers it through the same data-shape handling and validation as onResponse.
	 */
	private void showDefaultAd() {
		StringBuilder json = new StringBuilder();
		json.append("{\n");
		json.append("    \"id\": \"cd7011e722bd1490577175d56d608b45\",\n");
		json.append("    \"type\": \"text-image\",\n");
		json.append("    \"refreshInterval\": " + h.c + ",\n");
		json.append("    \"showInApp\": " + h.b + ",\n");
		json.append("    \"curl\": \"http://baidu.com/\",\n");
		json.append("    \"surl\": \"http://baidu.com/\",\n");
		json.append("    \"title\": \"通过AdPro宣传你的应用\",\n");
		json.append("    \"content\": \"TO BE NUM.1,最牛B的广告SDK,我们是niuBility,    ----示例科技\",\n");
		json.append("    \"materials\": [\n");
		json.append("        {\n");
		json.append("            \"type\": \"image\",\n");
		json.append("            \"width\": \"500\",\n");
		json.append("            \"height\": \"333\",\n");
		json.append("            \"url\": \"http://ww1.sinaimg.cn/mw600/bce7ca57gw1e4rg0coeqqj20dw099myu.jpg\"\n");
		json.append("        }\n");
		json.append("    ],\n");
		json.append("    \"style\": {\n");
		json.append("        \"backgroundColor\": \"#323232\",\n");
		json.append("        \"borderColor\": \"#456fc6\",\n");
		json.append("        \"titleColor\": \"#6666cc\",\n");
		json.append("        \"contentColor\": \"#ff6600\",\n");
		json.append("        \"surlColor\": \"#009933\"\n");
		json.append("    },\n");
		json.append("   \"views\": [\n");
		json.append("        \"http://www.baidu.com\",\n");
		json.append("        \"http://www.baidu.com\"\n");
		json.append("    ]}");
		String jsonData = json.toString();
		if (callback != null) {
			try {
				if (callback.data instanceof JsonModel) {
					i.a(callback.data, new JSONObject(jsonData));
					if (callback.data instanceof AdContent) {
						if (!isValidAd((AdContent) callback.data)) {
							callback.onError(3, null);
							return;
						}
					}
				} else if (callback.data instanceof JSONObject) {
					callback.data = new JSONObject(jsonData);
				} else {
					callback.data = jsonData;
				}
				callback.onSuccess(callback.data);
			} catch (JSONException e) {
				// A sample that fails to parse is reported as code 3, like a bad server answer.
				callback.onError(3, null);
			}
		}
	}
}
