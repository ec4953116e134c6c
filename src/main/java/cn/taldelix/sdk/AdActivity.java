/*
 * Shows either an in-app web page or an interstitial ad, depending on the launching intent's
 * action. For "j_u" it loads the intent's "url" extra into an AdWebView. For "s_i_a" it builds the
 * ad view from the parcelled AdContent and passes render callbacks through AdRenderListener to an
 * optional listener taken from AdStore. Any other action finishes the activity at once, and
 * onDestroy resets the ViewBuilder made in onCreate.
 */
package cn.taldelix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.taldelix.sdk.ad.AdStore;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ads.core.ViewBuilder;
import cn.taldelix.sdk.core.AdListenerAdapter;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ui.web.AdWebView;

/**
 * 展示插屏广告 (action s_i_a) 以及应用内浏览器 (action j_u) 的 Activity.
 */
public class AdActivity extends Activity {
    /**
     * Set only when the intent carries the "a_ad_c_k" flag as true. Every callback checks it for
     * null, so an ad without a stored listener still renders and closes.
     */
    AdListenerAdapter listener;
    private ViewBuilder viewBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("j_u".equals(intent.getAction())) {
            AdWebView webView = new AdWebView(this);
            webView.setWebViewClient(new AdWebView.WebClient());
            setContentView(webView);
            webView.loadUrl(intent.getStringExtra("url"));
        } else if ("s_i_a".equals(intent.getAction())) {
            AdContent ad = intent.getParcelableExtra("r_a_r_k");
            if (intent.getBooleanExtra("a_ad_c_k", false)) {
                listener = AdStore.get("a_ad_c_k");
            }
            viewBuilder = new ViewBuilder();
            setContentView(viewBuilder.createView(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, ad, new AdRenderListener(this, ad)));
        } else {
            // An action that is neither "j_u" nor "s_i_a" leaves no content to show.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // viewBuilder stays null on the web-page and unknown-action paths, so reset runs only
        // after an ad was built.
        if (viewBuilder != null) {
            viewBuilder.reset();
        }
        super.onDestroy();
    }

    static void closeAd(AdActivity activity) {
        activity.finish();
    }

    /**
     * 渲染监听
     */
    private static final class AdRenderListener implements RenderListener {
        private AdContent ad;
        private AdActivity activity;

        AdRenderListener(AdActivity activity, AdContent data) {
            this.activity = activity;
            ad = data;
        }

        @Override
        public void onError(int type, String action) {
            if (activity.listener != null) {
                activity.listener.onError(type, action);
            }
            // 0: 点击, 1: 关闭
            if (type == 0) {
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                // When showInApp is true the click opens in the SDK's own browser; otherwise
                // onWillLeaveApplication fires before the system handles ACTION_VIEW.
                if (ad.showInApp) {
                    AdViewBuilder.launchAdActivity(activity.getApplicationContext(), action);
                } else {
                    if (activity.listener != null) {
                        activity.listener.onWillLeaveApplication();
                    }
                    Context applicationContext = activity.getApplicationContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    // Starting from the application context has no activity task to join, so the
                    // intent needs a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 为新任务
                    applicationContext.startActivity(intent);
                }
            } else if (type == 1) {
                AdActivity.closeAd(activity);
            }
        }

        @Override
        public void onSuccess() {
            if (activity.listener != null) {
                activity.listener.onSuccess();
                // The impression is reported right after success, and only when a listener exists.
                activity.listener.onAdImpression();
            }
        }

        @Override
        public void onFailure() {
            if (activity.listener != null) {
                activity.listener.onFailure();
            }
            // A render failure closes the activity even when no listener is set.
            activity.finish();
        }
    }
}
