/*
 * Runs four loader classes through one Loader interface so each test can loop over them with the
 * same assertions against the StandIn server. A shared LoaderListener turns every outcome into one
 * string in result. load clears result and then polls the main looper until the string is set.
 * answer first does a real load so the loader holds its key and slot, then hands a crafted body
 * straight to onResponse. The After hook restores h.a, because it is static and one test sets it.
 */
package cn.taldelix.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import cn.taldelix.sdk.a.c.f;
import cn.taldelix.sdk.a.h;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.load.AdLoader;
import cn.taldelix.sdk.bid.request.BidAdRequest;
import cn.taldelix.sdk.internal.loader.LoaderListener;
import cn.taldelix.sdk.loader.AdRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's four loaders: the sample-ad switch, and what the three other loaders do their own way. */
@RunWith(RobolectricTestRunner.class)
public class OtherLoadersTest {
    /**
     * One 320x50 size, given to every loader through its own setter.
     */
    private static final AdSize[] SIZE = {new AdSize(320, 50)};
    /**
     * An image ad with one 3x2 material and no title or content; it separates the loaders that
     * require texts on image ads from those that don't.
     */
    private static final String IMAGE_WITHOUT_TEXTS = "{\"id\":\"a1\",\"type\":\"image\",\"curl\":\"http://c.example/\","
            + "\"surl\":\"c.example\",\"materials\":[{\"type\":\"image\",\"width\":\"3\",\"height\":\"2\",\"url\":\"http://i.example/\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private String result;
    /**
     * listener.data is swapped for a fresh AdContent before each load or answer, so onSuccess sees
     * only fields from that response, e.g. "ad-text-image-1 text-image showInApp=false
     * refresh=30".
     */
    private final LoaderListener listener = new LoaderListener(new AdContent()) {
        public void onSuccess(Object data) {
            AdContent ad = (AdContent) data;
            result = ad.id + " " + ad.type + " showInApp=" + ad.showInApp + " refresh=" + ad.refreshInterval;
        }

        public void onError(int errorCode, String errorMsg) {
            result = errorCode + " " + errorMsg;
        }
    };

    /** The way each loader is set up and asked for an ad. */
    private interface Loader {
        /**
         * Wraps the setters and request call, whose names differ per class: setAdSizes or
         * setSizes, and load, requestAd or loadAd.
         */
        void load(String slotId);

        void answer(byte[] body);
    }

    private final Loader canonical = new Loader() {
        final AdLoader loader = new AdLoader(context, listener);

        public void load(String slotId) {
            loader.setAppId(StandIn.APP_ID);
            loader.setAppKey(StandIn.APP_KEY);
            loader.setSlotId(slotId);
            loader.setAdSizes(SIZE);
            loader.load(new AdRequest());
        }

        public void answer(byte[] body) {
            loader.onResponse(body);
        }
    };

    private final Loader requester = new Loader() {
        final AdRequester loader = new AdRequester(context, listener);

        public void load(String slotId) {
            loader.setAppId(StandIn.APP_ID);
            loader.setAppKey(StandIn.APP_KEY);
            loader.setSlotId(slotId);
            loader.setSizes(SIZE);
            loader.requestAd(new AdRequest());
        }

        public void answer(byte[] body) {
            loader.onResponse(body);
        }
    };

    private final Loader bid = new Loader() {
        final BidAdRequest loader = new BidAdRequest(context, listener);

        public void load(String slotId) {
            loader.setAppId(StandIn.APP_ID);
            loader.setAppKey(StandIn.APP_KEY);
            loader.setSlotId(slotId);
            loader.setAdSizes(SIZE);
            loader.loadAd(new AdRequest());
        }

        public void answer(byte[] body) {
            loader.onResponse(body);
        }
    };

    /**
     * Fully qualified, because its simple name clashes with the imported AdLoader.
     */
    private final Loader internal = new Loader() {
        final cn.taldelix.sdk.internal.loader.AdLoader loader = new cn.taldelix.sdk.internal.loader.AdLoader(context, listener);

        public void load(String slotId) {
            loader.setAppId(StandIn.APP_ID);
            loader.setAppKey(StandIn.APP_KEY);
            loader.setSlotId(slotId);
            loader.setSizes(SIZE);
            loader.loadAd(new AdRequest());
        }

        public void answer(byte[] body) {
            loader.onResponse(body);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void sampleAdOff() {
        // Without this reset, the true value set in one test would stay in the static field for
        // every later test in the JVM.
        h.a = false;
    }

    private String load(Loader loader, String slotId) throws Exception {
        // waitFor ends when result is non-null, so a value left from an earlier call would end the
        // wait at once.
        result = null;
        listener.data = new AdContent();
        loader.load(slotId);
        StandIn.waitFor(() -> result != null);
        return result;
    }

    private String answer(Loader loader, String json) throws Exception {
        // A real load comes first so the loader has its app key and slot before the crafted body
        // arrives.
        load(loader, "text-slot");
        listener.data = new AdContent();
        // A null json stands for three raw bytes that cannot be decoded. result is read with no
        // wait, so this relies on onResponse calling the listener before it returns.
        loader.answer(json == null ? new byte[]{1, 2, 3} : Base64.decode(f.a(json, StandIn.APP_KEY), Base64.URL_SAFE));
        return result;
    }

    @Test
    public void sampleAdModeDeliversTheBuiltInAdWhateverTheServerSays() throws Exception {
        h.a = true;
        h.b = true;
        // The expected strings below show refresh=45, the same number set here.
        h.c = 45;
        for (Loader loader : new Loader[]{canonical, requester, bid, internal}) {
            // The same ad comes back for an unknown slot and a real one, from every loader.
            assertEquals("cd7011e722bd1490577175d56d608b45 text-image showInApp=true refresh=45", load(loader, "nope-slot"));
            assertEquals("cd7011e722bd1490577175d56d608b45 text-image showInApp=true refresh=45", load(loader, "text-slot"));
        }
    }

    @Test
    public void otherLoadersRequestTheStandInAndReportItsErrors() throws Exception {
        // canonical is left out of this loop.
        for (Loader loader : new Loader[]{requester, bid, internal}) {
            assertEquals("ad-text-image-1 text-image showInApp=false refresh=30", load(loader, "text-image-slot"));
            // The server's error for an unknown slot reaches the listener with code 6 and its
            // message.
            assertEquals("6 no ad for slot", load(loader, "nope-slot"));
            assertEquals("3 null", answer(loader, null));
        }
    }

    @Test
    public void onlyTheRequesterWantsTextsOnImageAds() throws Exception {
        // Only the requester rejects the ad, with code 3; the others accept it and show refresh=0,
        // because the JSON has no refreshInterval.
        assertEquals("3 null", answer(requester, IMAGE_WITHOUT_TEXTS));
        assertEquals("a1 image showInApp=false refresh=0", answer(bid, IMAGE_WITHOUT_TEXTS));
        assertEquals("a1 image showInApp=false refresh=0", answer(internal, IMAGE_WITHOUT_TEXTS));
    }
}
