/*
 * Chooses a layout factory from the ad's type string and passes itself to it as the ViewBase, so
 * the factory's click handlers read this object's context and clickListener. The outcome goes to a
 * RenderListener kept in a field that the try, catch and finally blocks share. Failure paths fire
 * onFailure and clear that field first, and the finally block then fires onSuccess only when it is
 * still set. reset detaches both listeners.
 */
package cn.taldelix.sdk.ads.core;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ui.button.ButtonLayoutFactory;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

public final class ViewBuilder extends ViewBase {

    /**
     * Listener for the current build. The failure paths null it so that the finally block skips
     * onSuccess.
     */
    private RenderListener renderListener;

    /**
     * Builds the ad view by adData.type and never returns null. For "js", unknown types or a null
     * build it returns an empty LinearLayout and calls onFailure. A null listener turns off
     * all callbacks.
     */
    public final ViewGroup createView(Context context, int widthPixels, int heightPixels, AdContent adData, RenderListener listener) {
        try {
            ViewGroup viewGroup;

            // context and clickListener must be set before any factory runs, because the factories
            // build views with this context and their click handlers call clickListener later,
            // when clicked.
            this.renderListener = listener;
            if (this.renderListener == null) {
                this.context = context.getApplicationContext();
                this.clickListener = null;
            } else {
                this.context = context.getApplicationContext();
                this.clickListener = this.renderListener;
            }

            if ("js".equals(adData.type)) {
                viewGroup = null;
            } else {
                boolean isFullscreen;
                // Only the MATCH_PARENT pair (-1, -1) counts as fullscreen. For example, 720 by -1
                // gives false.
                if (widthPixels == ViewGroup.LayoutParams.MATCH_PARENT && heightPixels == ViewGroup.LayoutParams.MATCH_PARENT) {
                    isFullscreen = true;
                } else {
                    isFullscreen = false;
                }
                if ("text".equals(adData.type)) {
                    // A fullscreen text ad gets the tall card layout. Any other size gets a single
                    // row with an icon button.
                    viewGroup = widthPixels == ViewGroup.LayoutParams.MATCH_PARENT && heightPixels == ViewGroup.LayoutParams.MATCH_PARENT
                            ? ButtonLayoutFactory.createTextLayout(this, widthPixels, heightPixels, adData)
                            : ButtonLayoutFactory.createButtonRow(this, widthPixels, heightPixels, adData);
                } else if ("image".equals(adData.type)) {
                    viewGroup = AdViewBuilder.buildImageLayout(this, widthPixels, heightPixels, adData, isFullscreen);
                } else if ("text-image".equals(adData.type)) {
                    viewGroup = ImageTextLayoutFactory.createTextImageLayout(this, widthPixels, heightPixels, adData, isFullscreen);
                } else if ("js".equals(adData.type)) {
                    viewGroup = null;
                } else {
                    viewGroup = null;
                }
            }
            if (viewGroup == null) {
                viewGroup = new LinearLayout(context);
                // Clearing the field keeps the finally block from also calling onSuccess, so
                // after a failed build only onFailure fires.
                if (this.renderListener != null) {
                    this.renderListener.onFailure();
                    this.renderListener = null;
                }
            }
            return viewGroup;
        } catch (RuntimeException e) {
            // A builder that throws built no view, so onFailure fires instead of onSuccess.
            if (this.renderListener != null) {
                this.renderListener.onFailure();
                this.renderListener = null;
            }
            throw e;
        } finally {
            // This runs after the return value is computed, so onSuccess fires once the view
            // exists. On the failure and exception paths the field is already null by this point.
            if (this.renderListener != null) {
                this.renderListener.onSuccess();
            }
        }
    }

    /**
     * The click handlers read clickListener when a click happens, so clearing it here silences
     * views that were already built.
     */
    public final void reset() {
        renderListener = null;
        clickListener = null;
    }
}
