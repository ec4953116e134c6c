/*
 * Shows a network image fetched through an AdImageLoader and its Volley listener interface.
 * setImageUrl stores the URL and loader and defers the first loadImage call to the next pre-draw;
 * every later layout pass calls loadImage again. loadImage waits until the view has a size, clears
 * the image for an empty URL, skips a URL that is already requested and cancels a request for a
 * different one. Detaching cancels the request and destroys the loader, and a later layout pass
 * loads the URL again.
 */
package cn.taldelix.sdk.ui.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import cn.taldelix.sdk.core.image.AdImageLoader;

/**
 * 通过图片加载器异步显示网络图片的 ImageView
 */
public final class RemoteImageView extends ImageView {
    /**
     * Handle for the current request; its request URL is compared in loadImage so that repeated
     * layouts do not start the same download again.
     */
    private ImageLoader.ImageContainer imageContainer;
    private String imageUrl;
    private AdImageLoader imageHolder;

    public RemoteImageView(Context context) {
        super(context, null, 0);
    }

    public final void setImageUrl(String url, AdImageLoader imageHolder) {
        imageUrl = url;
        this.imageHolder = imageHolder;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                // The listener removes itself, so each setImageUrl call loads only once from
                // pre-draw; later loads come from onLayout.
                getViewTreeObserver().removeOnPreDrawListener(this);
                loadImage(false);
                return true;
            }
        });
    }

    final void loadImage(final boolean immediate) {
        final int width = getWidth();
        final int height = getHeight();
        final ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapHeight = (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // With no size yet and not wrap_content in both directions there is nothing to size the
        // request by; the next onLayout call tries again.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            setImageBitmap(null);
            return;
        }

        // A request for the same URL is kept, so many layout passes give one download; a different
        // URL cancels the old request and blanks the view first.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            if (imageContainer.getRequestUrl().equals(this.imageUrl)) {
                return;
            } else {
                imageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        // A wrap_content dimension is sent as 0 instead of the current size; for example, 220×220
        // fixed params request 220 by 220, while a wrap_content width sends width 0.
        final int requestedWidth = wrapWidth ? 0 : width;
        final int requestedHeight = wrapHeight ? 0 : height;

        // The error handler does nothing, so a failed load leaves the view as it was, blank after
        // a URL change.
        imageContainer = imageHolder.get(imageUrl, new ImageListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
            }

            @Override
            public final void onResponse(final ImageContainer response, boolean isImmediate) {

                // When the load came from onLayout and the loader answers synchronously, the
                // bitmap is set in a posted runnable instead, so the view is not changed while
                // layout is still running.
                if (isImmediate && immediate) {
                    final ImageListener listener = this;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response, false);
                        }
                    });
                    return;
                }

                // A response without a bitmap leaves the current image in place.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }
        }, requestedWidth, requestedHeight, scaleType);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Loads on every layout pass; the same-URL check in loadImage makes repeat passes cheap.
        loadImage(true);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Detaching cancels the request, clears the bitmap and destroys the loader's bundled
        // images; the loader is kept, so a reattached view loads its URL again on layout.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }
        if (imageHolder != null) {
            imageHolder.destroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected final void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that a drawable-state change, such as pressed, shows at once.
        invalidate();
    }
}
