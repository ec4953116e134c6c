/*
 * Feeds hand-built JSON straight into AdLoader.onResponse and onError, with no network trip, to
 * fix which fields each ad type needs and how failures map to listener codes. A third test checks
 * that a parsed AdContent survives a Parcel round trip. answer encodes the JSON with f.a under the
 * key also set on the loader, Base64-decodes it URL-safe and returns what the listener left in
 * result. result is read right after each call, so these tests rely on the loader reporting
 * synchronously.
 */
package cn.taldelix.sdk.ad.load;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import cn.taldelix.sdk.a.c.f;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.internal.loader.LoaderListener;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    /**
     * Must equal the key passed to setAppKey in answer, or the body would not decode.
     */
    private static final String KEY = "demo-key-123";
    /**
     * Has no type field, so each case appends the type plus the fields under test.
     */
    private static final String BASE = "\"id\":\"a1\",\"curl\":\"http://c.example/\",\"surl\":\"c.example\"";
    /**
     * Width and height are strings; one case replaces "320" with "0" to get a zero-width material.
     */
    private static final String MATERIAL = "\"materials\":[{\"type\":\"image\",\"width\":\"320\",\"height\":\"50\",\"url\":\"http://i.example/a.png\"}]";

    private String result;
    /**
     * Only ok versus code and message matters here, so success does not read the data.
     */
    private final LoaderListener listener = new LoaderListener(new AdContent()) {
        public void onSuccess(Object data) {
            result = "ok";
        }

        public void onError(int errorCode, String errorMsg) {
            result = errorCode + " " + errorMsg;
        }
    };
    private final AdLoader loader = new AdLoader(RuntimeEnvironment.getApplication(), listener);

    private String answer(String json) {
        // A fresh AdContent per answer keeps the parcel test's checks to the fields of its own
        // answer.
        listener.data = new AdContent();
        loader.setAppKey(KEY);
        loader.onResponse(Base64.decode(f.a(json, KEY), Base64.URL_SAFE));
        return result;
    }

    @Test
    public void checksEachAdTypeForItsFields() {
        // A text ad needs both title and content; dropping content gives 3.
        assertEquals("ok", answer("{" + BASE + ",\"type\":\"text\",\"title\":\"t\",\"content\":\"c\"}"));
        assertEquals("3 null", answer("{" + BASE + ",\"type\":\"text\",\"title\":\"t\"}"));
        // An image ad needs at least one material with a nonzero width.
        assertEquals("ok", answer("{" + BASE + ",\"type\":\"image\"," + MATERIAL + "}"));
        assertEquals("3 null", answer("{" + BASE + ",\"type\":\"image\",\"materials\":[]}"));
        assertEquals("3 null", answer("{" + BASE + ",\"type\":\"image\"," + MATERIAL.replace("\"320\"", "\"0\"") + "}"));
        // A text-image ad needs its title as well as a material.
        assertEquals("ok", answer("{" + BASE + ",\"type\":\"text-image\",\"title\":\"t\",\"content\":\"c\"," + MATERIAL + "}"));
        assertEquals("3 null", answer("{" + BASE + ",\"type\":\"text-image\",\"content\":\"c\"," + MATERIAL + "}"));
        // Without curl the ad is refused even with every text present.
        assertEquals("3 null", answer("{\"id\":\"a1\",\"type\":\"text\",\"surl\":\"s\",\"title\":\"t\",\"content\":\"c\"}"));
        assertEquals("3 null", answer("not json"));
    }

    @Test
    public void mapsUndecodableAnswersAndErrorBodiesToCodes() {
        loader.setAppKey(KEY);
        // Bytes that do not decode give code 3, the same as invalid JSON.
        loader.onResponse(new byte[]{1, 2, 3});
        assertEquals("3 null", result);
        // A null error body gives 2; a JSON body passes its code and error through, {} yields 0
        // and null, and a non-JSON body gives 3.
        loader.onError(new VolleyError(), null);
        assertEquals("2 null", result);
        loader.onError(new VolleyError(), "{\"code\":9,\"error\":\"over quota\"}");
        assertEquals("9 over quota", result);
        loader.onError(new VolleyError(), "{}");
        assertEquals("0 null", result);
        loader.onError(new VolleyError(), "<html>");
        assertEquals("3 null", result);
    }

    @Test
    public void fillsAdContentFromJsonAndKeepsItThroughParcel() {
        answer("{" + BASE + ",\"type\":\"text-image\",\"title\":\"t\",\"content\":\"c\",\"refreshInterval\":30,"
                + "\"showInApp\":true,\"views\":[\"http://v.example/1\",\"http://v.example/2\"]," + MATERIAL
                + ",\"style\":{\"backgroundColor\":\"#123456\",\"surlColor\":\"#009933\"}}");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((AdContent) listener.data, 0);
        // The read must start from the beginning of the parcel, where writeParcelable began.
        parcel.setDataPosition(0);
        AdContent ad = parcel.readParcelable(AdContent.class.getClassLoader());
        assertEquals("a1 text-image http://c.example/ c.example t c 30 true",
                ad.id + " " + ad.type + " " + ad.curl + " " + ad.surl + " " + ad.title + " " + ad.content
                        + " " + ad.refreshInterval + " " + ad.showInApp);
        assertArrayEquals(new String[]{"http://v.example/1", "http://v.example/2"}, ad.views);
        // The getters give the numbers 320 and 50 from the material's string fields.
        assertEquals("http://i.example/a.png 320x50", ad.materials[0].url + " " + ad.materials[0].getWidth() + "x" + ad.materials[0].getHeight());
        assertEquals("#123456 #009933", ad.style.backgroundColor + " " + ad.style.surlColor);
    }

    @Test
    public void jsonNullCountsAsNull() {
        // JSONObject.NULL is a sentinel object, not Java null, so isNull must treat it as null
        // itself.
        assertTrue(AdViewBuilder.isNull(JSONObject.NULL));
    }
}
