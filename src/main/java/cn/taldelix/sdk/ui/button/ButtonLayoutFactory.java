/*
 * Builds the two layouts used for text ads, both wired to the builder's clickListener.
 * createTextLayout stacks a rounded card, a short-URL line and a top-right close button in a
 * RelativeLayout. createButtonRow puts the ad content beside a square icon button in a horizontal
 * LinearLayout. In both, clicks report through onError: code 0 with the ad's click URL opens the
 * link, and code 1 with null signals close. The card's colours fall back to dark grey when the ad
 * has no style.
 */
package cn.taldelix.sdk.ui.button;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ui.drawable.CornerDrawable;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.model.device.DeviceInfo;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ui.banner.RemoteImageView;
import cn.taldelix.sdk.ui.overlay.OverlayImageLayout;

import java.util.List;

public final class ButtonLayoutFactory {
    public int position;
    public List<String> items;
    public boolean visible;

    /**
     * The outer LinearLayout is sized width by height. The card and the URL line inside it split
     * the height 4:1 by weight, so for example a 1000 px height gives the card about 800 px before
     * margins.
     */
    public static RelativeLayout createTextLayout(final ViewBase viewBuilder, int width, int height, final AdContent adData) {
        RelativeLayout relativeLayout = new RelativeLayout(viewBuilder.context);
        LinearLayout linearLayout = new LinearLayout(viewBuilder.context);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f);
        layoutParams.setMargins(100, 100, 100, 0);
        OverlayImageLayout overlayImageLayout = new OverlayImageLayout(viewBuilder.context);
        // setImage must run before getBottomContainer or addBottomView, since it creates the
        // container they use. The icon it places opens the ad link through LinkClickListener.
        overlayImageLayout.setImage("/assets/mobile_unified_button_icon_white2.png", new LinkClickListener(viewBuilder, adData));
        // This plain colour is replaced below by the rounded, white-stroked drawable.
        overlayImageLayout.getBottomContainer().setBackgroundColor(Color.parseColor("#323232"));
        overlayImageLayout.getBottomContainer().setGravity(Gravity.CENTER_HORIZONTAL);
        overlayImageLayout.getBottomContainer().setOrientation(LinearLayout.VERTICAL);
        overlayImageLayout.getBottomContainer().setPadding(60, 60, 60, 60);
        // The title and the content text share the container's height 4:3 by weight, with the 1 px
        // divider and its margins between them.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f);
        View textView = AdViewBuilder.OneText(viewBuilder.context, adData.title, "#FFFFFF", 36.0f, 1.0f, Gravity.CENTER, false);
        overlayImageLayout.addBottomView(textView, titleParams);
        View view = new View(viewBuilder.context);
        view.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineParams.setMargins(150, 20, 150, 20);
        overlayImageLayout.addBottomView(view, lineParams);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f);
        // The 110 px bottom margin keeps the content text clear of the 220 px icon, whose upper
        // half rises 110 px into the container.
        contentParams.setMargins(0, 0, 0, 110);
        textView = AdViewBuilder.OneText(viewBuilder.context, adData.content, "#FFFFFF", 20.0f, 1.0f, Gravity.CENTER_HORIZONTAL, false);
        overlayImageLayout.addBottomView(textView, contentParams);
        View bottomContainer = overlayImageLayout.getBottomContainer();
        int cardColor = Color.parseColor("#323232");
        CornerDrawable roundedBackground = new CornerDrawable();
        roundedBackground.setStroke(2, Color.WHITE);
        roundedBackground.setColor(cardColor);
        roundedBackground.setCornerRadius(10.0f);
        bottomContainer.setBackgroundDrawable(roundedBackground);
        linearLayout.addView(overlayImageLayout, layoutParams);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        layoutParams.setMargins(100, 0, 100, 0);
        // The short URL is shown as plain text only and has no click handler.
        linearLayout.addView(AdViewBuilder.OneText(viewBuilder.context, adData.surl, "#FFFFFF", 18.0f, 1.0f, Gravity.CENTER_HORIZONTAL, false), layoutParams);
        relativeLayout.addView(linearLayout);
        RemoteImageView closeButton = new RemoteImageView(viewBuilder.context);
        closeButton.setImageUrl("/assets/closeButton.png", AdViewBuilder.getImageLoader(viewBuilder.context));
        // The close button is a fixed 100 by 100 px, whatever the ad size.
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(100, 100);
        closeButtonParams.setMargins(0, 0, 0, 0);
        // With no vertical rule the button sits top-right.
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (viewBuilder.clickListener != null) {
                    // Close reports as onError with code 1 and no URL, which sets it apart from
                    // link clicks (code 0 with curl).
                    viewBuilder.clickListener.onError(1, null);
                }
            }
        });
        relativeLayout.addView(closeButton, closeButtonParams);
        CornerDrawable background = new CornerDrawable();
        relativeLayout.setBackgroundDrawable(background);
        // A null style or an empty backgroundColor falls back to #323232.
        String backgroundColor = adData.style == null ? null : adData.style.backgroundColor;
        if (TextUtils.isEmpty(backgroundColor)) {
            backgroundColor = "#323232";
        }
        // Color.parseColor throws IllegalArgumentException on a malformed string. Inside
        // createView that exception reaches the catch block, which fires onFailure and rethrows
        // it.
        background.setColor(Color.parseColor(backgroundColor));
        return relativeLayout;
    }

    /**
     * The ad content gets the caller's width and height with weight 1. A square icon then follows,
     * and tapping it reports the click URL.
     */
    public static LinearLayout createButtonRow(final ViewBase viewBuilder, int width, int height, final AdContent adData) {
        LinearLayout linearLayout = new LinearLayout(viewBuilder.context);
        // Overridden by the CENTER gravity two lines below.
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, 1.0f);
        linearLayout.setPadding(20, 20, 20, 20);
        layoutParams.setMargins(20, 0, 40, 0);
        // height is passed on as well, so the content can size itself to the row.
        linearLayout.addView(AdViewBuilder.build(viewBuilder, adData, height), layoutParams);
        RemoteImageView netImageView = new RemoteImageView(viewBuilder.context);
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
        // The icon edge is the row height less 40 divided by the display density, capped at 260.
        // For example, a height of 200 at density 2.0 gives 200 - 20 = 180.
        int size = Math.min(260, height - (int) (40.0f / new DeviceInfo(viewBuilder.context.getApplicationContext()).density));
        linearLayout.addView(netImageView, new LinearLayout.LayoutParams(size, size));
        // The row border and fill come from the style. If style is null, both values passed are
        // null.
        if (!"image".equals(adData.type)) {
            AdViewBuilder.setStrokeColors(linearLayout, adData.style == null ? null : adData.style.borderColor, adData.style == null ? null : adData.style.backgroundColor);
        }
        return linearLayout;
    }
}
