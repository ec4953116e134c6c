package cn.taldelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    private final List<String> events = new ArrayList<String>();
    private BannerView banner;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new BannerView(activity);
        activity.setContentView(banner);
        banner.setAdListener(new BannerView.AdListener() {
            public void onAdLoaded() {
                events.add("loaded");
            }

            public void onAdFailedToLoad(int errorCode, String error) {
                events.add("failed " + errorCode + " " + error);
            }

            public void onWillPresentFullScreen() {
                events.add("present");
            }

            public void onWillLeaveApplication() {
                events.add("leave");
            }
        });
    }

    private void load(String slotId) throws Exception {
        banner.setAppId(StandIn.APP_ID);
        banner.setAppKey(StandIn.APP_KEY);
        banner.setSlotId(slotId);
        banner.setAdSize(new AdSize(320, 50));
        banner.loadAd(new AdRequest());
        StandIn.waitFor(() -> !events.isEmpty());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void loadsAndShowsTextAd() throws Exception {
        load("text-slot");
        assertEquals("[loaded]", events.toString());
        List<String> shown = texts(banner);
        assertTrue(shown.toString(), shown.contains("Fresh Garden Tools"));
        assertTrue(shown.contains("Sturdy spades and rakes for every season."));
    }
}
