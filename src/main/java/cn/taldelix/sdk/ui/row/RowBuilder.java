/*
 * Builds one horizontal ad row: a 100 px image of the first material, the view from
 * AdViewBuilder.build with weight 1, and a 100 px square icon whose click goes to
 * config.clickListener.onError(0, info.curl) when a listener is set. The AdViewBuilder that
 * supplies the image is kept on config, and the row's border and background come from info.style
 * unless info.type is image.
 */
package cn.taldelix.sdk.ui.row;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ui.view.CachedImageView;

public final class RowBuilder {
    public String name;
    public String value;

    public static LinearLayout buildRow(final ViewBase config,
                                               final int textViewWidth, final int textViewHeight, final AdContent info) {
        final Context context = config.context;
        int closeImgSizePX = 100;
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        // This CENTER replaces the CENTER_VERTICAL set just above.
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Creates the AdViewBuilder once and stores it on the config, so later rows for the same
        // config reuse it.
        if (config.imageLoader == null)
            config.imageLoader = new AdViewBuilder(config.context, config.clickListener);
        // info.materials must hold at least one entry; an empty array throws
        // ArrayIndexOutOfBoundsException here, and only the first material is shown.
        View image = config.imageLoader.getNetWorkImageView(info.materials[0]);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                100, 100);
        mainLayout.addView(image, imageParams);


        LinearLayout.LayoutParams textViewParms = new LinearLayout.LayoutParams(
                textViewWidth, textViewHeight, 1);
        mainLayout.setPadding(20, 20, 20, 20);
        textViewParms.setMargins(20, 0, 40, 0);
        mainLayout.addView(AdViewBuilder.build(config, info, textViewHeight), textViewParms);

        CachedImageView closeImg = new CachedImageView(context);
        closeImg.loadImage("/assets/mobile_unified_button_icon_white.png", AdViewBuilder.getImageLoader(context));
        AdViewBuilder.setStroke(closeImg, Color.WHITE, Color.TRANSPARENT);
        closeImg.setPadding(20, 20, 20, 20);

        closeImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (config.clickListener != null) {
                    config.clickListener.onError(0, info.curl);
                }
            }
        });

        LinearLayout.LayoutParams closeImgParms = new LinearLayout.LayoutParams(
                closeImgSizePX, closeImgSizePX);
        // Both sides stay at 100 px, the value the params were built with, whatever textViewHeight
        // is.
        closeImgParms.height = closeImgParms.width = 100;

        mainLayout.addView(closeImg, closeImgParms);
        // A null type counts as not image, so the stroke colors are applied.
        if (!"image".equals(info.type)) {
            AdViewBuilder.setStrokeColors(mainLayout, getBorderColor(info), getBgColor(info));
        }
        return mainLayout;
    }

    /**
     * Null when info has no style; that null is what setStrokeColors receives.
     */
    private static String getBgColor(AdContent info) {
        return info.style == null ? null : info.style.backgroundColor;
    }

    private static String getBorderColor(AdContent info) {
        return info.style == null ? null : info.style.borderColor;
    }
}
