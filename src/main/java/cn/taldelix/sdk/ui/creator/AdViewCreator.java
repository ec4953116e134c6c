/*
 * Builds the view for one ad from content.type. text goes to ButtonLayoutFactory, image to
 * AdViewBuilder, and text-image to ImageTextLayoutFactory; js and any other type are logged as
 * unsupported. The factories get this creator, so they can read the context and click listener
 * stored on it. The render callback is held in a field, so the null-view path, the catch block and
 * the finally block can coordinate which result it gets.
 */
package cn.taldelix.sdk.ui.creator;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.taldelix.sdk.loader.SdkLog;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ui.button.ButtonLayoutFactory;
import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

public final class AdViewCreator extends BaseAdCreator {

    private RenderListener callback;

    /**
     * Returns an empty LinearLayout when the type is unsupported or building gives null. On
     * failure, or when a builder throws (which is rethrown), the callback gets onFailure and is
     * cleared; otherwise onSuccess runs in finally.
     */
    public final ViewGroup createContentView(Context context, int width, int height, AdContent content, RenderListener callback) {
        ViewGroup view = null;
        try {
            // Stored in a field because the catch and finally blocks read it, and clearing it
            // there decides whether onSuccess runs.
            this.callback = callback;
            // 广告对象初始化
            if (this.callback != null) {
                // Both branches keep the application context; the callback also serves as the
                // click listener the factories use, and it is null when no callback is given.
                this.context = context.getApplicationContext();
                this.clickListener = this.callback;
            } else {
                this.context = context.getApplicationContext();
                this.clickListener = null;
            }

            // 构建广告
            if ("js".equals(content.type)) {
                SdkLog.log("AdCreator", "Does not support js ad");
            } else {
                // 判断是不是全屏广告
                boolean isFullScreen = (width == ViewGroup.LayoutParams.MATCH_PARENT
                        && height == ViewGroup.LayoutParams.MATCH_PARENT);
                if ("text".equals(content.type)) {
                    // Full-screen text uses createTextLayout; any other size uses createButtonRow.
                    if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        // Full-screen text gets a text layout; any other size gets a row of
                        // buttons.
                        view = ButtonLayoutFactory.createTextLayout(this, width, height, content);
                    } else {
                        view = ButtonLayoutFactory.createButtonRow(this, width, height, content);
                    }
                } else if ("image".equals(content.type)) {
                    // The image and text-image builders receive the full-screen flag computed
                    // above.
                    view = AdViewBuilder.buildImageLayout(this, width, height, content, isFullScreen);
                } else if ("text-image".equals(content.type)) {
                    view = ImageTextLayoutFactory.createTextImageLayout(this, width, height, content ,isFullScreen);
                } else {
                    if ("js".equals(content.type)) {
                        SdkLog.log("AdNativeCreator", "Does not support js ad");
                    }
                    SdkLog.log("AdNativeCreator", "Does not support type");
                }
            }

            if (null == view) {
                SdkLog.log("AdCreator", "createContentView error");
                // The empty fallback uses the caller's context rather than the stored application
                // context.
                view = new LinearLayout(context);
                if (this.callback != null) {
                    this.callback.onFailure();
                    // Cleared so the finally block skips onSuccess after a failure.
                    this.callback = null;
                }
            }
        } catch (RuntimeException e) {
            if (this.callback != null) {
                this.callback.onFailure();
                this.callback = null;
            }
            // The exception reaches the caller after onFailure, and because the callback was
            // cleared, finally does not report success as well.
            throw e;
        } finally {
            // Reached with a callback only when building gave a view and nothing threw.
            if (this.callback != null)
                this.callback.onSuccess();
        }

        return view;
    }

    /**
     * Drops only the callback references; context and imageLoader stay set.
     */
    public final void release() {
        // Later clicks from views already built get a null listener from this creator.
        callback = null;
        clickListener = null;
    }
}
