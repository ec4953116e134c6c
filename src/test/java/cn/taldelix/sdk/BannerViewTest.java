/*
 * Robolectric tests that run a BannerView against StandIn, which answers the SDK's HTTP traffic
 * through the proxy port in http.proxyPort and records each request. Most tests load a slot
 * through load(), which sets credentials and a 320x50 size and waits until the listener records a
 * new event. They then check the event list, the rendered texts and views, or the requests StandIn
 * saw. StandIn.idleFor lets the given milliseconds of scheduled time pass, so the banner's delayed
 * impression and refresh tasks run without real waiting.
 */
package cn.taldelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.core.ClickListener;
import cn.taldelix.sdk.ui.banner.RemoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    /**
     * Every listener callback appends one string, so tests compare the whole call sequence at
     * once.
     */
    private final List<String> events = new ArrayList<String>();
    private BannerView banner;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new BannerView(activity);
        activity.setContentView(banner);
        banner.setAdListener(new Listener());
    }

    /**
     * Also implements ClickListener, so a click is recorded as clicked besides the BannerView
     * callbacks.
     */
    private class Listener implements BannerView.AdListener, ClickListener {
            public void onAdClicked() {
                events.add("clicked");
            }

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
    }

    private void load(String slotId) throws Exception {
        // Counting first lets load wait for exactly one new event even when earlier loads left
        // entries in the list.
        int before = events.size();
        banner.setAppId(StandIn.APP_ID);
        banner.setAppKey(StandIn.APP_KEY);
        banner.setSlotId(slotId);
        banner.setAdSize(new AdSize(320, 50));
        banner.loadAd(new AdRequest());
        StandIn.waitFor(() -> events.size() > before);
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // Collects the text of every TextView among the views StandInAccess.views returns for the
        // tree.
        for (View view : StandInAccess.views(root)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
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

    @Test
    public void rendersImageAndTextImageAds() throws Exception {
        load("image-slot");
        assertEquals("[loaded]", events.toString());
        assertTrue(StandInAccess.views(banner).stream().anyMatch(RemoteImageView.class::isInstance));
        events.clear();
        // The second load reuses the earlier settings and only switches the slot; the list was
        // cleared, so it waits for any event.
        banner.setSlotId("text-image-slot");
        banner.loadAd(new AdRequest());
        StandIn.waitFor(() -> !events.isEmpty());
        assertTrue(texts(banner).contains("Weekend Cooking Class"));
    }

    @Test
    public void reportsLoadFailuresWithTheirCodes() throws Exception {
        load("nope-slot");
        load("invalid-slot");
        load("js-slot");
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        // Binding port 0 yields a free port, and closing it at once leaves a port nothing listens
        // on, so the next load cannot connect.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            load("text-slot");
        } finally {
            // Restored in finally so later tests reach StandIn again even if load throws.
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        assertEquals("[failed 6 no ad for slot, failed 3 null, failed 3 null, failed 2 null]", events.toString());
    }

    @Test
    public void refusesMissingSettings() {
        // Null and empty values are refused alike when set, before any load.
        for (String empty : new String[]{null, ""}) {
            assertThrows(NullPointerException.class, () -> banner.setAppId(empty));
            assertThrows(NullPointerException.class, () -> banner.setAppKey(empty));
            assertThrows(NullPointerException.class, () -> banner.setSlotId(empty));
        }
        banner.setAppId(StandIn.APP_ID);
        banner.setAppKey(StandIn.APP_KEY);
        banner.setAdSize(new AdSize(320, 50));
        // With no slot id set, loadAd is refused; after the size is cleared to null, it is refused
        // again.
        assertThrows(IllegalStateException.class, () -> banner.loadAd(new AdRequest()));
        banner.setSlotId("text-slot");
        banner.setAdSize(null);
        assertThrows(IllegalStateException.class, () -> banner.loadAd(new AdRequest()));
        // Refused loads must leave isLoading false.
        assertEquals(false, banner.isLoading());
    }


    @Test
    public void reportsImpressionAfterThreeSecondsThenRefreshes() throws Exception {
        load("text-slot");
        // Drains the requests of the load itself, so later checks see only what the timers send.
        StandIn.takeRequests();
        // Letting 2900 ms pass and then sleeping 200 ms of real time for any in-flight request
        // shows that no impression goes out before the 3000 ms mark.
        StandIn.idleFor(2900);
        Thread.sleep(200);
        assertEquals("[]", StandIn.takeRequests().toString());
        StandIn.idleFor(100);
        StandIn.awaitRequests("/view/ad-text-1?e=ad-text-1", 2);
        // At 30000 ms, the banner refreshes with one /sbid request; once it finishes, the new ad
        // is reported again 3000 ms later, yet no second loaded event is recorded.
        StandIn.idleFor(30000);
        StandIn.awaitRequests("/sbid", 1);
        StandIn.waitFor(() -> !banner.isLoading());
        StandIn.idleFor(3000);
        StandIn.awaitRequests("/view/ad-text-1?e=ad-text-1", 2);
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void coveredBannerReportsOnceUncovered() throws Exception {
        // The full-size View added after the banner lies on top of it, so isViewCovered reports
        // the banner covered and no impression is sent until the cover is removed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        ((ViewGroup) banner.getParent()).removeView(banner);
        frame.addView(banner);
        View cover = new View(activity);
        frame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(frame);
        load("text-slot");
        StandIn.takeRequests();
        StandIn.idleFor(3000);
        Thread.sleep(300);
        assertTrue(AdViewBuilder.isViewCovered(banner));
        assertEquals("[]", StandIn.takeRequests().toString());
        frame.removeView(cover);
        StandIn.idleFor(3000);
        StandIn.awaitRequests("/view/ad-text-1?e=ad-text-1", 2);
    }

    @Test
    public void failureAfterFirstRefreshIsSilentAndRearms() throws Exception {
        load("text-slot");
        StandIn.idleFor(3000);
        // Switching the slot makes the first refresh fail; the assertion shows it adds no failed
        // event, and the second /sbid after another 30000 ms shows the refresh timer is set again.
        banner.setSlotId("nope-slot");
        StandIn.idleFor(30000);
        StandIn.awaitRequests("/sbid", 1);
        StandIn.waitFor(() -> !banner.isLoading());
        StandIn.idleFor(30000);
        StandIn.awaitRequests("/sbid", 1);
        StandIn.waitFor(() -> !banner.isLoading());
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void clickReportsThenOpensBrowserOrInAppBrowser() throws Exception {
        // ShadowApplication records started activities, so the test can read the intents the
        // clicks launch.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        load("text-slot");
        StandIn.takeRequests();
        // Clicking the text ad sends a CLICK report with e=ad-text-1,CLICK percent-encoded, then
        // opens the landing URL with ACTION_VIEW, recorded as clicked then leave.
        StandInAccess.clickables(banner).get(0).performClick();
        StandIn.awaitRequests("s.report.example /ntf?e=ad-text-1%2CCLICK", 1);
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://landing.example/text", browser.getAction() + " " + browser.getData());
        // The image ad instead opens AdActivity in the app, recorded as clicked then present.
        load("image-slot");
        StandInAccess.clickables(banner).get(0).performClick();
        Intent inApp = app.getNextStartedActivity();
        assertEquals(AdActivity.class.getName() + " j_u http://landing.example/image",
                inApp.getComponent().getClassName() + " " + inApp.getAction() + " " + inApp.getStringExtra("url"));
        assertEquals("[loaded, clicked, leave, loaded, clicked, present]", events.toString());
    }

    @Test
    public void pauseStopsTimersAndDestroySilencesTheBanner() throws Exception {
        load("text-slot");
        // While paused, 40000 ms pass with neither an impression nor a refresh request.
        banner.pause();
        StandIn.takeRequests();
        StandIn.idleFor(40000);
        Thread.sleep(300);
        assertEquals("[]", StandIn.takeRequests().toString());
        // After resume, the impression countdown runs again and the /view/ reports arrive 3000 ms
        // later.
        banner.resume();
        StandIn.idleFor(3000);
        StandIn.awaitRequests("/view/", 2);
        banner.setSlotId("nope-slot");
        banner.loadAd(new AdRequest());
        assertTrue(banner.isLoading());
        // Destroying during a nope-slot load means neither its failure nor any later timer adds an
        // event, so the list stays [loaded].
        banner.destroy();
        Thread.sleep(300);
        StandIn.idleFor(40000);
        assertEquals("[loaded]", events.toString());
    }

}
