/*
 * An activity builds a banner in code and makes it the whole content view. It sets the app id,
 * key, slot and size, then a listener that prints each event, and only then starts the load. When
 * the ad loads, it posts a walk over the banner's views that prints the texts they show. On
 * destroy it destroys the banner before the activity's own teardown.
 */
package cn.taldelix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.taldelix.sdk.AdRequest;
import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.BannerView;

/**
 * Example app: one activity that shows a banner and prints each listener event and the texts the
 * banner shows.
 */
public class ExampleActivity extends Activity {
    BannerView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        banner = new BannerView(this);
        setContentView(banner);
        banner.setAppId("demo-app");
        banner.setAppKey("demo-key-123");
        // The slot comes from the intent's "slot" extra when one is present, and is "text-slot"
        // otherwise.
        banner.setSlotId(getIntent().hasExtra("slot") ? getIntent().getStringExtra("slot") : "text-slot");
        // The size is in dp; AdSize converts it to pixels by screen density.
        banner.setAdSize(new AdSize(320, 50));
        banner.setAdListener(new BannerView.AdListener() {
            public void onAdLoaded() {
                System.out.println("onAdLoaded");
                // the ad view is added right after this call: print its texts once it is in
                banner.post(new Runnable() {
                    public void run() {
                        System.out.println("banner shows: " + texts(banner));
                    }
                });
            }

            public void onAdFailedToLoad(int errorCode, String error) {
                System.out.println("onAdFailedToLoad " + errorCode + " " + error);
            }

            public void onWillPresentFullScreen() {
                System.out.println("onWillPresentFullScreen");
            }

            public void onWillLeaveApplication() {
                System.out.println("onWillLeaveApplication");
            }
        });
        // The load is started only after every setter and the listener are in place.
        banner.loadAd(new AdRequest());
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed while the activity is still alive, before super.onDestroy runs.
        banner.destroy();
        super.onDestroy();
    }

    /**
     * Walks the views depth-first: a TextView, Buttons included, gives "[its text]"; a ViewGroup
     * joins its children's results in index order; any other view gives "". For example, a group
     * holding TextViews "A" and "B" yields "[A][B]".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
