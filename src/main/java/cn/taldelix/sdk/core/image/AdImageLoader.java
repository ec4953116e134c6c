package cn.taldelix.sdk.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView.ScaleType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;

/**
 * Volley ImageLoader that also serves the SDK's own images: a URL starting with
 * {@code /assets/} is read from the class path (the library jar) instead of the network.
 */
public class AdImageLoader extends ImageLoader {

    private static final String ASSET_PREFIX = "/assets/";

    /** Class-path bitmaps decoded so far, by URL; only touched on the main thread. */
    private final Map<String, Bitmap> assetBitmaps = new HashMap<String, Bitmap>();

    public AdImageLoader(RequestQueue queue, ImageLoader.ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * A {@code /assets/} URL is answered at once, like a cached image, or with
     * onErrorResponse when the resource is missing; every other URL goes through Volley.
     */
    @Override
    public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth,
                              int maxHeight, ScaleType scaleType) {
        if (requestUrl == null || !requestUrl.startsWith(ASSET_PREFIX)) {
            return super.get(requestUrl, imageListener, maxWidth, maxHeight, scaleType);
        }
        Bitmap bitmap = loadAsset(requestUrl);
        // No cache key and no listener: there is nothing to cancel, as for a Volley cache hit.
        ImageContainer container = new ImageContainer(bitmap, requestUrl, null, null);
        if (bitmap != null) {
            imageListener.onResponse(container, true);
        } else {
            imageListener.onErrorResponse(new VolleyError("No class-path image " + requestUrl));
        }
        return container;
    }

    /**
     * Drops only the decoded class-path images this loader keeps; network requests no view
     * waits for are already cancelled by Volley when the last ImageContainer is cancelled.
     */
    public void destroy() {
        assetBitmaps.clear();
    }

    private Bitmap loadAsset(String url) {
        Bitmap bitmap = assetBitmaps.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream in = AdImageLoader.class.getResourceAsStream(url);
        if (in == null) {
            return null;
        }
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            AdViewBuilder.closeQuietly(in);
        }
        if (bitmap != null) {
            assetBitmaps.put(url, bitmap);
        }
        return bitmap;
    }
}
