/*
 * Tests two view-building entry points through one shared routine, and three click-reporting
 * builders, using ads parsed from the JSON files under stubs/data/ads. ad reads a slot file as
 * UTF-8 and passes the JSONObject to i.a to fill an AdContent. The shared routine expects content
 * for text, image and text-image ads, an empty LinearLayout plus a failure callback for the js
 * slot and for an unknown type, and an exception for a bad colour. Every outcome is recorded in
 * events in call order.
 */
package cn.taldelix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.taldelix.sdk.StandInAccess;
import cn.taldelix.sdk.a.c.i;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.render.AdViewBuilder;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ui.creator.AdViewCreator;
import cn.taldelix.sdk.ui.dialog.DialogBuilder;
import cn.taldelix.sdk.ui.row.RowBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The other renderings of the view creator and the 005 builders. */
@RunWith(RobolectricTestRunner.class)
public class CreatorsTest {
    /**
     * One resumed activity per test instance supplies the context for every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<String>();
    /**
     * Serves as render listener and, in the dialog test, as click listener; clicks arrive through
     * onError as code 0 plus the link.
     */
    private final RenderListener listener = new RenderListener() {
        public void onSuccess() {
            events.add("success");
        }

        public void onError(int code, String message) {
            events.add(code + " " + message);
        }

        public void onFailure() {
            events.add("failure");
        }
    };

    private static AdContent ad(String slot) throws Exception {
        AdContent ad = new AdContent();
        // The path is relative to the working directory, so tests must run from the project root.
        i.a(ad, new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ads/" + slot + ".json")), "UTF-8")));
        return ad;
    }

    private interface Creator {
        ViewGroup create(AdContent ad);
    }

    private void buildsEachTypeAndFailsOthersEmpty(Creator creator) throws Exception {
        for (String slot : new String[]{"text-slot", "image-slot", "text-image-slot"}) {
            assertTrue(creator.create(ad(slot)).getChildCount() > 0);
        }
        AdContent unknown = ad("text-slot");
        // video is none of the three handled types, so this ad must fall to the empty case.
        unknown.type = "video";
        for (AdContent ad : new AdContent[]{ad("js-slot"), unknown}) {
            ViewGroup empty = creator.create(ad);
            assertTrue(empty instanceof LinearLayout);
            assertEquals(0, empty.getChildCount());
        }
        AdContent badColour = ad("image-slot");
        // A two-digit colour string cannot be parsed.
        badColour.style.backgroundColor = "#12";
        assertThrows(IllegalArgumentException.class, () -> creator.create(badColour));
        // Six entries: three successes and three failures. The bad colour adds a failure before
        // its exception leaves create.
        assertEquals("[success, success, success, failure, failure, failure]", events.toString());
    }

    @Test
    public void renderAdViewBuilderBuildsTypesAndFailsOthers() throws Exception {
        AdViewBuilder builder = new AdViewBuilder();
        // A width of 640 and a height of 100 are passed to both creators.
        buildsEachTypeAndFailsOthersEmpty(ad -> builder.createView(activity, 640, 100, ad, listener));
    }

    @Test
    public void adViewCreatorBuildsTypesAndFailsOthers() throws Exception {
        AdViewCreator creator = new AdViewCreator();
        buildsEachTypeAndFailsOthersEmpty(ad -> creator.createContentView(activity, 640, 100, ad, listener));
    }

    private static void clickAll(View root) {
        for (View view : StandInAccess.clickables(root)) {
            view.performClick();
        }
    }

    @Test
    public void dialogAndRowBuildersReportClicksWithTheLink() throws Exception {
        // ViewBase carries the context and click listener that the three builders read.
        ViewBase config = new ViewBase();
        config.context = activity;
        config.clickListener = listener;
        AdContent ad = ad("text-image-slot");
        clickAll(DialogBuilder.buildDialog(config, 640, 960, ad));
        clickAll(DialogBuilder.buildActionRow(config, 640, 100, ad));
        clickAll(RowBuilder.buildRow(config, 640, 100, ad));
        // Three entries, one per builder call, each carrying the ad's landing link.
        assertEquals("[0 http://landing.example/text-image, 0 http://landing.example/text-image, 0 http://landing.example/text-image]",
                events.toString());
    }
}
