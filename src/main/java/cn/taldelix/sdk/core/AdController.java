/*
 * Wraps a loader for a view-side controller. The setters forward app ID, key, slot and size to the
 * loader, and loadAd starts a request whose outcome comes back through the LoaderListener built in
 * the constructor. A success is stored in adData through onAdDataReceived, while a failure is only
 * logged unless a subclass overrides onLoadFailed. refresh replays the last AdRequest passed to
 * loadAd, which is null until loadAd has run.
 */
package cn.taldelix.sdk.core;

import android.content.Context;

import cn.taldelix.sdk.AdRequest;
import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.load.AdLoader;
import cn.taldelix.sdk.internal.loader.LoaderListener;
import cn.taldelix.sdk.loader.SdkLog;

/**
 * 广告控制器基类: 持有广告加载器, 保存收到的广告.
 */
public class AdController {
    private Context context;
    private AdLoader loader;
    private LoaderListener loaderListener;
    private AdSize adSize;
    private AdRequest adRequest;
    private boolean paused = false;

    protected AdContent adData;

    public AdController(Context context) {
        // The loader is built with this application context, not the caller's Activity.
        this.context = context.getApplicationContext();
        // The listener's data field is the object a result is delivered into; loadAd swaps in a
        // fresh AdContent before every request.
        loaderListener = new LoaderListener(new AdContent()) {
            @Override
            public void onSuccess(Object result) {
                onAdDataReceived((AdContent) result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                onLoadFailed(errorCode, errorMsg);
            }
        };
        loader = new AdLoader(this.context, loaderListener);
    }

    public void setSlotId(String slotId) throws NullPointerException {
        loader.setSlotId(slotId);
    }

    public void setAppId(String appId) throws NullPointerException {
        loader.setAppId(appId);
    }

    public void setAppKey(String appKey) throws NullPointerException {
        loader.setAppKey(appKey);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        // A null size clears the loader's sizes instead of passing an array that holds null.
        loader.setAdSizes(adSize == null ? null : new AdSize[]{adSize});
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * 请求广告; 每次请求的结果都解析到新的 AdContent 中.
     */
    public void loadAd(AdRequest adRequest) throws RuntimeException {
        this.adRequest = adRequest;
        // adData still references the previous AdContent, so a result written into the new object
        // leaves the stored ad unchanged until onAdDataReceived replaces it.
        loaderListener.data = new AdContent();
        loader.load(adRequest);
    }

    /**
     * 用上次的请求参数重新加载广告; 暂停时不加载.
     */
    public void refresh() {
        // pause blocks only refresh; a direct loadAd call still loads while paused.
        if (!paused) {
            loadAd(adRequest);
        }
    }

    public boolean isLoading() {
        return loader.isLoading();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        // Only the loader is released; adData and paused keep their values.
        loader.release();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Subclasses that override this must call super to keep adData current.
     */
    protected void onAdDataReceived(AdContent data) {
        adData = data;
    }

    protected void onLoadFailed(int errorCode, String error) {
        SdkLog.log("AdController", "Load ad failed, code: " + errorCode + ", error: " + error);
    }
}
