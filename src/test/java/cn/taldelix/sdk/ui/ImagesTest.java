/*
 * Exercises image loading against image paths served by the StandIn server: a RemoteImageView
 * built from a Material and a CachedImageView fed a bundled asset, the disk-backed ImageCache, and
 * BatchImageLoader's single report for a set of URLs. Waits go through StandInAccess.waitFor,
 * which runs the main looper between checks, so callbacks posted to the main thread get delivered
 * while the test waits.
 */
package cn.taldelix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.taldelix.sdk.StandInAccess;
import cn.taldelix.sdk.ad.image.ImageCache;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.ui.banner.RemoteImageView;
import cn.taldelix.sdk.ui.batch.BatchImageLoader;
import cn.taldelix.sdk.ui.view.CachedImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private Activity activity;
    private FrameLayout frame;

    @Before
    public void setUp() throws Exception {
        // Starts the server and proxy settings before any view asks for an image.
        StandInAccess.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        // Views added to frame belong to a shown activity, so they get attached and laid out.
        activity.setContentView(frame);
    }

    private static Bitmap bitmap(ImageView view) {
        // Gives null when no drawable is set; any other drawable is assumed to be a
        // BitmapDrawable, and the cast throws otherwise.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void materialAndBundledImagesShowOnceLaidOut() throws Exception {
        Material material = new Material();
        material.url = "http://img.example/img/square.png";
        material.width = "50";
        material.height = "50";
        // The second constructor argument is null.
        RemoteImageView image = new AdViewBuilder(activity, null).getNetWorkImageView(material);
        CachedImageView icon = new CachedImageView(activity);
        icon.loadImage("/assets/closeButton.png", AdViewBuilder.getImageLoader(activity));
        frame.addView(image);
        // The checks below expect the icon's bitmap to be 100 wide, matching these params, and the
        // remote image's to be 50, matching the material.
        frame.addView(icon, new FrameLayout.LayoutParams(100, 100));
        StandInAccess.waitFor(() -> bitmap(image) != null && bitmap(icon) != null);
        assertEquals(50, bitmap(image).getWidth());
        assertEquals(100, bitmap(icon).getWidth());
        frame.removeView(image);
        frame.removeView(icon);
        // Detaching the remote image clears its bitmap; adding both views again must load them
        // once more.
        assertNull(bitmap(image));
        frame.addView(image);
        frame.addView(icon, new FrameLayout.LayoutParams(100, 100));
        StandInAccess.waitFor(() -> bitmap(image) != null && bitmap(icon) != null);
    }

    @Test
    public void diskCacheServesABitmapToANewCache() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Three separate ImageCache objects over openDiskCache, so the hit on the next line must
        // come from disk, not from the first object's memory; a different URL misses and gives
        // null.
        new ImageCache(ImageCache.openDiskCache(activity)).putBitmap("#W0#H0#S3http://img.example/a.png", bitmap);
        Bitmap again = new ImageCache(ImageCache.openDiskCache(activity)).getBitmap("#W0#H0#S3http://img.example/a.png");
        assertNotNull(again);
        assertEquals(8, again.getWidth());
        assertNull(new ImageCache(ImageCache.openDiskCache(activity)).getBitmap("#W0#H0#S3http://img.example/b.png"));
    }

    private static Material item(String url) {
        Material material = new Material();
        material.url = url;
        return material;
    }

    @Test
    public void batchReportsOnceAllArrivedOrAtTheFirstFailure() throws Exception {
        List<String> reports = new ArrayList<String>();
        BatchImageLoader.LoadCallback callback = new BatchImageLoader.LoadCallback() {
            public void onLoaded() {
                reports.add("loaded");
            }

            public void onFailed() {
                reports.add("failed");
            }
        };
        // A null or empty array reports loaded before loadImages returns.
        new BatchImageLoader(activity, callback).loadImages(null);
        new BatchImageLoader(activity, callback).loadImages(new Material[0]);
        assertEquals("[loaded, loaded]", reports.toString());
        new BatchImageLoader(activity, callback).loadImages(new Material[]{
                item("http://img.example/img/banner.png"), item("http://img.example/img/square.png")});
        // Two reachable URLs give exactly one loaded report once both arrive.
        StandInAccess.waitFor(() -> reports.size() == 3);
        new BatchImageLoader(activity, callback).loadImages(new Material[]{
                item("http://img.example/img/banner.png"), item("http://img.example/img/square.png")});
        // Asserted with no wait, so the second batch of the same two URLs reported before
        // loadImages returned.
        assertEquals("[loaded, loaded, loaded, loaded]", reports.toString());
        // Two of three URLs fail, but only one failed report may come.
        new BatchImageLoader(activity, callback).loadImages(new Material[]{
                item("http://img.example/missing/x.png"), item("http://img.example/img/banner.png"),
                item("http://img.example/missing/y.png")});
        StandInAccess.waitFor(() -> reports.size() == 5);
        // The pause and the extra idle give a second report the chance to arrive before the list
        // is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, loaded, loaded, loaded, failed]", reports.toString());
    }
}
