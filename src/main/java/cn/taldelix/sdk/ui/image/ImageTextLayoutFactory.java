/*
 * Builds the view for text-image ads: a horizontal row of the first material image, the built ad
 * content and a link icon, wrapped in a RelativeLayout that may carry a close button and a
 * background. Each click handler reads viewBuilder.clickListener when tapped, not when built, so
 * it reports through whatever listener the ViewBase holds then, and does nothing after
 * ViewBuilder.reset. The first call stores an AdViewBuilder on the ViewBase, and this and later
 * builds reuse it for the material image.
 */
package cn.taldelix.sdk.ui.image;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ui.drawable.CornerDrawable;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ui.banner.RemoteImageView;

public final class ImageTextLayoutFactory {
    public String label;
    public String value;

    /**
     * Horizontal row: the first material image (100x100), the built content with weight 1, then a
     * 100x100 icon that opens adData.curl. adData.materials must hold at least one element, or
     * indexing it throws.
     */
    public static RelativeLayout createTextImageLayout(final ViewBase viewBuilder, int width, int height, final AdContent adData, boolean showCloseButton) {
        RelativeLayout relativeLayout = new RelativeLayout(viewBuilder.context);
        LinearLayout linearLayout = new LinearLayout(viewBuilder.context);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // This replaces the CENTER_VERTICAL gravity set two lines above.
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // Created once and kept on the ViewBuilder, so later layouts reuse the same loader.
        if (viewBuilder.imageLoader == null) {
            // The loader takes the click listener current at its creation; later calls keep this
            // loader even if the listener has changed.
            viewBuilder.imageLoader = new AdViewBuilder(viewBuilder.context, viewBuilder.clickListener);
        }
        // The image is fixed at 100x100 whatever the requested height, while the content below
        // gets the full height.
        linearLayout.addView(viewBuilder.imageLoader.getNetWorkImageView(adData.materials[0]), new LinearLayout.LayoutParams(100, 100));
        // Weight 1 makes the content the only child that grows into space left after the two fixed
        // 100x100 views.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, 1.0f);
        linearLayout.setPadding(20, 20, 20, 20);
        layoutParams.setMargins(20, 0, 40, 0);
        linearLayout.addView(AdViewBuilder.build(viewBuilder, adData, height), layoutParams);
        final RemoteImageView netImageView = new RemoteImageView(viewBuilder.context);
        // The icon loads through the static AdViewBuilder.getImageLoader, not through the loader
        // kept on the ViewBase.
        netImageView.setImageUrl("/assets/mobile_unified_button_icon_white.png", AdViewBuilder.getImageLoader(viewBuilder.context));
        AdViewBuilder.setStroke(netImageView, Color.WHITE, Color.TRANSPARENT);
        netImageView.setPadding(20, 20, 20, 20);
        netImageView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (viewBuilder.clickListener != null) {
                    viewBuilder.clickListener.onError(0, adData.curl);
                }
            }
        });
        linearLayout.addView(netImageView, new LinearLayout.LayoutParams(100, 100));
        relativeLayout.addView(linearLayout);
        // ViewBuilder passes its full-screen flag here, so only full-screen layouts get a close
        // button, which reports code 1 with no url.
        if (showCloseButton) {
            final RemoteImageView closeButton = new RemoteImageView(viewBuilder.context);
            closeButton.setImageUrl("/assets/closeButton.png", AdViewBuilder.getImageLoader(viewBuilder.context));
            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(100, 100);
            closeButtonParams.setMargins(0, 0, 0, 0);
            // With no vertical rule, the button sits in the top-right corner over the row.
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (viewBuilder.clickListener != null) {
                        viewBuilder.clickListener.onError(1, null);
                    }
                }
            });
            relativeLayout.addView(closeButton, closeButtonParams);
        }
        // Full screen (both -1) gets a rounded background, falling back to #323232 when the style
        // has no color. Otherwise, non-image ads get stroke colors.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
            CornerDrawable roundedBackground = new CornerDrawable();
            relativeLayout.setBackgroundDrawable(roundedBackground);
            String str = adData.style == null ? null : adData.style.backgroundColor;
            if (TextUtils.isEmpty(str)) {
                str = "#323232";
            }
            // A malformed color string makes Color.parseColor throw, and ViewBuilder then reports
            // onFailure and rethrows.
            roundedBackground.setColor(Color.parseColor(str));
        } else if (!"image".equals(adData.type)) {
            // In the full-screen branch no stroke colors are applied, so only sized layouts of
            // non-image types get border and background colors.
            AdViewBuilder.setStrokeColors(relativeLayout, adData.style == null ? null : adData.style.borderColor, adData.style == null ? null : adData.style.backgroundColor);
        }
        return relativeLayout;
    }
}
