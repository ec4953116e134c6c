package cn.taldelix.sdk.ui.batch;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;

import java.util.ArrayList;

/**
 * Fetches every Material URL through the shared image loader and reports once: onLoaded after
 * every bitmap has arrived, or onFailed on the first error. The callback is set to null after
 * either report, so it fires at most once.
 */
public final class BatchImageLoader {

    ArrayList items;
    private Context context;
    LoadCallback callback;

    public BatchImageLoader(Context ctx, LoadCallback callback) {
        super();
        this.context = ctx;
        this.callback = callback;
    }

    /**
     * A null or empty array reports onLoaded at once. With no callback set, nothing is requested.
     */
    public final void loadImages(Material[] im) {
        if (im != null) {
            items = new ArrayList();
            for (final Material image : im) {
                items.add(image);
            }
        }
        if (this.callback != null) {
            if (items == null || items.isEmpty()) {
                // nothing to load: report success right away
                if (callback != null) {
                    callback.onLoaded();
                    callback = null;
                }
                callback = null;
                if (items != null) {
                    items.clear();
                    items = null;
                }
            } else {
                // A cached image can finish or fail the batch synchronously inside get(); the
                // callback is then already null, and the loop, which walks a copy because the
                // batch clears items, returns without issuing the remaining requests.
                for (final Material item : new ArrayList<Material>(items)) {
                    if (callback != null) {
                        AdViewBuilder.getImageLoader(context).get(item.url, new ImageLoader.ImageListener() {

                            public final void onErrorResponse(VolleyError error) {
                                if (callback != null) {
                                    callback.onFailed();
                                    callback = null;
                                }
                                callback = null;
                                if (items != null) {
                                    items.clear();
                                    items = null;
                                }
                            }

                            public final void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    // Once the batch has finished, items is null, so responses
                                    // that arrive late change nothing.
                                    if (items != null && items.contains(item)) {
                                        ((Material) items.get(items.indexOf(item))).isLoaded = true;
                                    }
                                    if (allLoaded()) {
                                        if (callback != null) {
                                            callback.onLoaded();
                                            callback = null;
                                        }
                                        callback = null;
                                        if (items != null) {
                                            items.clear();
                                            items = null;
                                        }
                                    }
                                } else {
                                    // an immediate response without bitmap means the request is still running
                                    if (isImmediate) {
                                        return;
                                    }

                                    // A bitmap-less response that is not immediate counts as a
                                    // failure and ends the batch.
                                    if (callback != null) {
                                        callback.onFailed();
                                        callback = null;
                                    }
                                    callback = null;
                                    if (items != null) {
                                        items.clear();
                                        items = null;
                                    }
                                }
                            }
                        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * True for a null or empty list, which includes a batch that has already finished.
     */
    public final boolean allLoaded() {
        if (items == null || items.isEmpty())
            return true;
        else {
            for (final Material item : (ArrayList<Material>) items) {
                if (!item.isLoaded)
                    return false;
            }
        }
        return true;
    }

    public interface LoadCallback {

        void onLoaded();

        void onFailed();
    }

}
