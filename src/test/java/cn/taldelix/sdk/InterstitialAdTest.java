/*
 * Drives InterstitialAd under Robolectric against the local ad server that StandIn starts. Each
 * test sets a slot, loads, shows, and then builds the AdActivity from the intent the SDK started.
 * It checks both the request lines the server recorded and the ordered callback names in events.
 * Loading blocks by running the main looper until any new event arrives, so a show right after a
 * load acts on whatever that first event reported.
 */
package cn.taldelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.taldelix.sdk.core.ClickListener;
import cn.taldelix.sdk.core.InterstitialAdController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * JUnit makes a new test instance per test, so this list starts empty each time; entries
     * follow callback order, which lets one toString comparison check a whole sequence.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * The shadow keeps a queue of intents the SDK started: getNextStartedActivity removes the
     * head, while peekNextStartedActivity only reads it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private InterstitialAd interstitial;

    /**
     * Implements ClickListener as well, so clicks land in the same list; a null error message is
     * concatenated as the text null, giving entries such as "failed 8 null".
     */
    private class Listener implements InterstitialAd.AdListener, ClickListener {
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

        public void onAdClosed() {
            events.add("closed");
        }
    }

    @Before
    public void setUp() throws Exception {
        // StandIn.start returns at once when its server already runs, so only the first test in
        // the JVM pays for starting it.
        StandIn.start();
        interstitial = new InterstitialAd(RuntimeEnvironment.getApplication());
        interstitial.setAppId(StandIn.APP_ID);
        interstitial.setAppKey(StandIn.APP_KEY);
        // The listener is set before any load, so the first event of every test is recorded.
        interstitial.setAdListener(new Listener());
    }

    /**
     * Remembers the event count first and then waits for it to grow; a failure counts as well as a
     * load, and the wait fails after 10 s.
     */
    private void load(String slotId, boolean autoShow) throws Exception {
        int before = events.size();
        interstitial.setSlotId(slotId);
        if (autoShow) {
            interstitial.loadAdAutoShow(new AdRequest());
        } else {
            interstitial.loadAd(new AdRequest());
        }
        StandIn.waitFor(() -> events.size() > before);
    }

    /** Starts the activity the SDK asked for. */
    private AdActivity startedActivity() {
        // Consumes the queued intent, so each call pairs with one earlier show or auto-show.
        Intent intent = app.getNextStartedActivity();
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /**
     * Clickables come parent before child, and tests rely on that order: the last one closes the
     * activity and the first opens the landing page.
     */
    private static List<View> clickables(AdActivity activity) {
        return StandInAccess.clickables(activity.findViewById(android.R.id.content));
    }

    @Test
    public void loadsShowsReportsOnceAndCloses() throws Exception {
        load("text-slot", false);
        assertTrue(interstitial.isLoaded());
        // Drops the request lines from the load so the wait below counts only lines caused by
        // showing.
        StandIn.takeRequests();
        interstitial.show();
        AdActivity activity = startedActivity();
        assertEquals("[Fresh Garden Tools, Sturdy spades and rakes for every season., landing.example]",
                BannerViewTest.texts(activity.findViewById(android.R.id.content)).toString());
        // Waits until at least two recorded lines contain this view path for ad-text-1.
        StandIn.awaitRequests("/view/ad-text-1?e=ad-text-1", 2);
        List<View> views = clickables(activity);
        // Clicking the last clickable must finish the activity and add closed after present.
        views.get(views.size() - 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("[loaded, present, closed]", events.toString());
    }

    @Test
    public void rendersEachTypeFullScreenAndReportsOnlyTheFirstRender() throws Exception {
        for (String slot : new String[]{"image-slot", "text-image-slot", "text-slot"}) {
            load(slot, false);
            interstitial.show();
            // Peeks before startedActivity consumes the intent, so the same intent can build a
            // second activity from the same ad in the loop.
            Intent intent = app.peekNextStartedActivity();
            AdActivity activity = startedActivity();
            assertTrue(clickables(activity).size() >= 2);
            StandIn.awaitRequests("/view/", 2);
            Robolectric.buildActivity(AdActivity.class, intent).setup();
        }
        // The pause gives any late request time to reach the server before the final take must
        // come back empty.
        Thread.sleep(300);
        assertEquals("[]", StandIn.takeRequests().toString());
    }

    @Test
    public void clickReportsAndLeavesForTheBrowser() throws Exception {
        load("text-image-slot", false);
        interstitial.show();
        AdActivity activity = startedActivity();
        // Clears the load and view lines so the wait below sees the click notice.
        StandIn.takeRequests();
        clickables(activity).get(0).performClick();
        // %2C is an encoded comma, so the query value is ad-text-image-1,CLICK.
        StandIn.awaitRequests("/ntf?e=ad-text-image-1%2CCLICK", 1);
        // The AdActivity intent was already consumed, so the next queued intent is the one the
        // click started.
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://landing.example/text-image", browser.getAction() + " " + browser.getData());
        assertEquals("[loaded, present, clicked, leave]", events.toString());
    }

    @Test
    public void showRefusesWithoutAdOrAfterItWasShown() throws Exception {
        // With no ad loaded this must fail with code 8; after one successful show, a second show
        // must fail with code 7.
        interstitial.show();
        load("text-slot", false);
        interstitial.show();
        startedActivity();
        interstitial.show();
        assertEquals("[failed 8 null, loaded, present, failed 7 null]", events.toString());
    }

    @Test
    public void autoShowShowsByItselfOnlyForThatLoad() throws Exception {
        load("text-slot", true);
        // Auto-show started an AdActivity without any call to show.
        assertEquals(AdActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        interstitial.show();
        load("image-slot", false);
        // The second load did not ask for auto-show, and the earlier show call queued nothing, so
        // the queue is empty.
        assertEquals(null, app.getNextStartedActivity());
        assertEquals("[loaded, present, loaded]", events.toString());
    }

    @Test
    public void renderFailureReportsCodeThreeAndFinishes() throws Exception {
        // The js slot's ad cannot be rendered; the activity finishes during setup and the listener
        // gets code 3.
        load("js-slot", false);
        interstitial.show();
        AdActivity activity = startedActivity();
        assertTrue(activity.isFinishing());
        assertEquals("[loaded, present, failed 3 null]", events.toString());
    }

    @Test
    public void closeAdActivityFinishesTheOpenAdActivity() throws Exception {
        load("image-slot", false);
        interstitial.show();
        AdActivity activity = startedActivity();
        // Static call, so it reaches the open activity without holding a reference to it.
        InterstitialAdController.closeAdActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inAppBrowserLoadsTheUrl() {
        // The j_u action with a url extra makes AdActivity show a WebView as the first child of
        // its content view; the shadow keeps the last URL it loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .setAction("j_u").putExtra("url", "http://landing.example/image");
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://landing.example/image", shadowOf((WebView) content).getLastLoadedUrl());
    }
}
