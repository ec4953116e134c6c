/*
 * ImageView that asks an AdImageLoader for url only once its size, or a wrap-content layout, is
 * known. loadImage stores url and loader and waits for the first pre-draw, and every later layout
 * calls updateImage again; updateImage skips the URL already requested, cancels a request for an
 * older URL, and requests a bitmap bounded by the view's size. Detaching cancels the request and
 * clears the bitmap.
 */
package cn.taldelix.sdk.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import cn.taldelix.sdk.core.image.AdImageLoader;

/**
 * ImageView that loads a URL through AdImageLoader once its size is known, and cancels the
 * request on detach.
 */
public final class CachedImageView extends ImageView {

    private String url;
    private AdImageLoader imageHelper;
    private ImageContainer imageContainer;

    public CachedImageView(Context context) {
        super(context, null, 0);
    }

    public final void loadImage(String url, AdImageLoader imageLoader) {
        this.url = url;
        this.imageHelper = imageLoader;
        getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {

            // The listener removes itself, so it fires on the first pre-draw only; returning true
            // lets that frame draw.
            public final boolean onPreDraw() {
                CachedImageView.this.getViewTreeObserver()
                        .removeOnPreDrawListener(this);
                updateImage(false);
                return true;
            }
        });
    }

    /**
     * Until loadImage runs, url is null, so every path returns before imageHelper is read.
     */
    final void updateImage(final boolean isLayout) {
        final int width = getWidth();
        final int height = getHeight();
        ScaleType scaleType = getScaleType();
        boolean isFullWrap = false;
        int wrap_content = 0;
        if (getLayoutParams() != null) {
            // isFullWrap marks a WRAP_CONTENT width, and wrap_content, as 1 or 0, a WRAP_CONTENT
            // height.
            isFullWrap = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrap_content = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ? 1
                    : 0;
        }
        // without a size, only load when both dimensions wrap their content
        if (width == 0 && height == 0 && !(isFullWrap && wrap_content != 0))
            return;

        if (TextUtils.isEmpty(this.url)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            setImageBitmap(null);
            return;
        }
        // Layout runs often; returning on the same URL keeps a single request instead of a new one
        // on each pass.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            if (imageContainer.getRequestUrl().equals(url)) {
                return;
            } else {
                imageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        // A wrapped dimension passes 0, which the Volley loader takes as no limit: a WRAP_CONTENT
        // width with a 300 px height gives maxWidth 0 and maxHeight 300.
        int maxWidth = isFullWrap ? 0 : width;
        int maxHeight = wrap_content != 0 ? 0 : height;
        imageContainer = imageHelper.get(url,
                new ImageListener() {
                    // Errors are ignored, so the view keeps its current bitmap, which is null
                    // after a URL change.
                    public final void onErrorResponse(VolleyError error) {
                    }

                    public final void onResponse(ImageContainer response,
                                                 boolean isImmediate) {
                        // defer immediate responses during layout to avoid setting the bitmap mid-layout
                        if (isImmediate && isLayout) {
                            final ImageListener self = this;
                            post(new Runnable() {
                                ImageListener listener = self;

                                @Override
                                public final void run() {
                                    // Replays the response as not immediate, so the posted call
                                    // falls through to setting the bitmap after layout.
                                    listener.onResponse(response, false);
                                }

                            });
                            return;
                        }
                        // Volley answers an uncached request at once with a null bitmap; the image
                        // arrives in a later call.
                        if (response.getBitmap() != null) {
                            setImageBitmap(response.getBitmap());
                        }
                    }
                }, maxWidth, maxHeight, scaleType);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right,
                                  int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateImage(true);
    }

    /**
     * Detaching keeps the loader, so a reattached view loads its URL again on layout.
     */
    @Override
    protected final void onDetachedFromWindow() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }
        if (imageHelper != null) {
            imageHelper.destroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected final void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after a pressed or focused state change.
        invalidate();
    }
}
