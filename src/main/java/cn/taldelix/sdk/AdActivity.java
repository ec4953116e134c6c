package cn.taldelix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.taldelix.sdk.ad.AdStore;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.core.ViewBuilder;
import cn.taldelix.sdk.core.AdListenerAdapter;
import cn.taldelix.sdk.ui.web.AdWebView;

/**
 * 展示插屏广告 (action s_i_a) 以及应用内浏览器 (action j_u) 的 Activity.
 */
public class AdActivity extends Activity {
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
            setContentView(viewBuilder.createView(this, -1, -1, ad, new AdActivity$2(this, ad)));
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (viewBuilder != null) {
            viewBuilder.reset();
        }
        super.onDestroy();
    }

    static void closeAd(AdActivity activity) {
        activity.finish();
    }
}
