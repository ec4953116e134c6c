/*
 * An interstitial ad defines the listener contract its events use and adds one extra step when a
 * listener is set. A listener that also implements ClickListener is registered for clicks too.
 */
package cn.taldelix.sdk;

import android.content.Context;

import cn.taldelix.sdk.core.ClickListener;
import cn.taldelix.sdk.core.InterstitialAdController;

/**
 * 插屏广告.
 * <p/>
 * 要接收广告通知事件，您必须设置一个接口 ：{@link InterstitialAd.AdListener} .
 */
public class InterstitialAd extends InterstitialAdController {

    /**
     * 广告事件监听
     */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode, String error);

        void onWillPresentFullScreen();

        void onWillLeaveApplication();

        void onAdClosed();
    }

    public InterstitialAd(Context context) {
        super(context);
    }

    /**
     * 设置广告事件监听; 同时实现 ClickListener 的监听还会收到点击事件.
     */
    @Override
    public void setAdListener(AdListener listener) {
        super.setAdListener(listener);
        // Each call also resets the click listener: a listener that is not a ClickListener, or
        // null, makes this pass null.
        setClickListener(listener instanceof ClickListener ? (ClickListener) listener : null);
    }
}
