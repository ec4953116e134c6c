/*
 * Builds the view for one ad according to its type and reports the outcome once to a
 * RenderListener. createView stores the application context and the listener, as the click
 * listener, on ViewBase, sends text, image and text-image ads to their layout builders, and falls
 * back to an empty LinearLayout. onFailure fires when no view was built or a builder threw, and
 * the finally block fires onSuccess otherwise. reset clears both listeners.
 */
package cn.taldelix.sdk.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ui.button.ButtonLayoutFactory;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

public final class AdViewBuilder extends ViewBase {
    private RenderListener mRenderCallback;

    /**
     * Creates the view for the given ad according to its type; an empty layout is returned when no view can be built.
     */
    public final ViewGroup createView(Context context,
                                      int width, int height, AdContent ad, RenderListener callback) {
        View view = null;
        try {
            mRenderCallback = callback;

            // Both branches store the application context; only the click listener differs,
            // becoming the render callback when one is given.
            if(mRenderCallback == null) {
                this.context = context.getApplicationContext();
                clickListener = null;
            } else {
                this.context = context.getApplicationContext();
                clickListener = mRenderCallback;
            }

            if ("js".equals(ad.type)) {
                view = null;
            } else if ("text".equals(ad.type)) {
                // Only a text ad with both width and height MATCH_PARENT gets the full text
                // layout; any other size, such as 320x50, gets the button row.
                if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    view = ButtonLayoutFactory.createTextLayout(this, width, height, ad);
                } else {
                    view = ButtonLayoutFactory.createButtonRow(this, width, height, ad);
                }
            } else if ("image".equals(ad.type)) {
                view = cn.taldelix.sdk.ad.ui.AdViewBuilder.buildImageLayout(this, width, height, ad, false);
            } else if ("text-image".equals(ad.type)) {
                view = ImageTextLayoutFactory.createTextImageLayout(this, width, height, ad, false);
            } else if ("js".equals(ad.type)) {
                view = null;
            }
            if (view == null) {
                // The fallback layout is built with the context argument as passed, not the stored
                // application context.
                view = new LinearLayout(context);
                if (mRenderCallback != null) {
                    this.mRenderCallback.onFailure();
                    // Nulling the callback after onFailure stops the finally block from also
                    // calling onSuccess.
                    mRenderCallback = null;
                }
            }
            return (ViewGroup) view;
        } catch (RuntimeException e) {
            // A builder that throws built no view, so onFailure fires instead of onSuccess.
            if (mRenderCallback != null) {
                mRenderCallback.onFailure();
                mRenderCallback = null;
            }
            throw e;
        } finally {
            // Runs after both the return and the rethrow; every failure path has already nulled
            // the callback, so onSuccess fires only when a view was built.
            if(mRenderCallback != null){
                mRenderCallback.onSuccess();
            }
        }
    }

    public final void reset() {
        mRenderCallback = null;
        clickListener = null;
    }
}
