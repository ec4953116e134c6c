/*
 * Builds two LinearLayout trees from one ViewBase and one AdContent: a vertical dialog with a
 * bordered text panel over a clickable bottom icon and a line of info.surl text, and a horizontal
 * row pairing the view from AdViewBuilder.build with a square icon. Both methods take the Context
 * from config, read colors from info.style through the null-tolerant getters below, and wire their
 * icon clicks to config.clickListener. Neither method keeps state between calls.
 */
package cn.taldelix.sdk.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ui.drawable.CornerDrawable;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.model.device.DeviceInfo;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ui.view.BottomImageView;
import cn.taldelix.sdk.ui.view.CachedImageView;

import java.util.List;

/**
 * Builds the ad dialog and the horizontal action row, both bound to one AdContent; every click calls
 * config.clickListener.onError(0, info.curl) only when a listener is set.
 */
public final class DialogBuilder {
    public int count;
    public List items;

    /**
     * Returns a layout of dialogWidth by dialogHeight pixels; of the height left after margins,
     * the icon panel takes weight 4 and the info.surl line weight 1, a 4:1 split.
     */
    public static LinearLayout buildDialog(final ViewBase config,
                                           final int dialogWidth, final int dialogHeight, final AdContent info) {
        final Context context = config.context;
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setBackgroundColor(Color.BLACK);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                dialogWidth, dialogHeight);
        mainLayout.setLayoutParams(mainParams);
        LinearLayout.LayoutParams bottomImgParms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
        // The 100 px margins on the left, top and right inset the panel from the dialog edge;
        // there is no bottom margin, so the surl line sits right under the panel.
        bottomImgParms.setMargins(100, 100, 100, 0);

        {
            // The enclosing block scopes this panel's CornerDrawable, so the name gd can be
            // declared again for the dialog background further down.
            BottomImageView bottomImg = new BottomImageView(context);
            // setImage must run first: it creates the bottom layout that getBottomLayout and
            // addBottomView use below, and addBottomView throws IllegalStateException before it.
            bottomImg.setImage("/assets/mobile_unified_button_icon_white2.png",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (config.clickListener != null) {
                                config.clickListener.onError(0, info.curl);
                            }
                        }
                    });
            bottomImg.getBottomLayout().setBackgroundColor(
                    Color.parseColor("#323232"));
            bottomImg.getBottomLayout().setGravity(Gravity.CENTER_HORIZONTAL);
            bottomImg.getBottomLayout().setOrientation(LinearLayout.VERTICAL);
            bottomImg.getBottomLayout().setPadding(60, 60, 60, 60);

            // Inside the panel the title takes weight 4 and the content weight 3, split around a 1
            // px white rule.
            LinearLayout.LayoutParams titleParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
            bottomImg.addBottomView(AdViewBuilder.OneText(context, info.title, "#FFFFFF", 36.0f, 1f, Gravity.CENTER), titleParms);
            View line = new View(context);
            line.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lineParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lineParms.setMargins(150, 20, 150, 20);
            bottomImg.addBottomView(line, lineParms);

            LinearLayout.LayoutParams contentParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 3);
            // BottomImageView leaves 110 px under its panel while its 220 px icon is pinned to the
            // bottom edge, so the icon's upper half overlaps the panel; this 110 px margin keeps
            // the content text clear of it.
            contentParms.setMargins(0, 0, 0, 110);
            bottomImg.addBottomView(AdViewBuilder.OneText(context, info.content, "#FFFFFF", 20.0f, 1f, Gravity.CENTER_HORIZONTAL), contentParms);
            View bottomLayout = bottomImg.getBottomLayout();
            int color = Color.parseColor("#323232");
            CornerDrawable gd = new CornerDrawable();
            gd.setStroke(2, Color.WHITE);
            gd.setColor(color);
            gd.setCornerRadius(10);
            // This rounded, white-stroked drawable replaces the plain #323232 color set on the
            // same layout above, keeping the fill and adding a 10 px corner and a 2 px border.
            bottomLayout.setBackgroundDrawable(gd);
            mainLayout.addView(bottomImg, bottomImgParms);
        }
        LinearLayout.LayoutParams surlParms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        surlParms.setMargins(100, 0, 100, 0);
        mainLayout.addView(AdViewBuilder.OneText(config.context, info.surl, "#FFFFFF", 18.0f, 1f, Gravity.CENTER_HORIZONTAL), surlParms);
        CornerDrawable gd = new CornerDrawable();
        // Falls back to #323232 when style or its backgroundColor is null or empty; a non-empty
        // value must parse with Color.parseColor or it throws IllegalArgumentException. This
        // drawable replaces the black color set at the start.
        gd.setColor(Color.parseColor(TextUtils.isEmpty(getBgColor(info)) ? "#323232" : getBgColor(info)));
        mainLayout.setBackgroundDrawable(gd);
        return mainLayout;
    }

    /**
     * Null when info has no style; buildDialog then uses its default color.
     */
    private static String getBgColor(AdContent info) {
        return info.style == null ? null : info.style.backgroundColor;
    }

    /**
     * Horizontal row: the ad view from AdViewBuilder.build takes weight 1, followed by a square
     * close/action image.
     */
    public static LinearLayout buildActionRow(final ViewBase config,
                                              final int textViewWidth, final int textViewHeight, final AdContent info) {
        final Context context = config.context;
        // Starting size for the icon's LayoutParams only; the real size is computed below and
        // written into both dimensions before the icon is added.
        int closeImgSizePX = 260;
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        // This CENTER replaces the CENTER_VERTICAL set just above, centering children on both
        // axes.
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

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
        // Icon side is the row height minus 40 divided by density, truncated: height 200 at
        // density 2.0 gives 200 - 20 = 180; at density 3.0, 40/3 truncates to 13 and gives 187.
        closeImgSizePX = textViewHeight - (int)(40f / new DeviceInfo(context.getApplicationContext()).density);// 上下边距
        // Capped at 260 px, so a row 400 px high at density 2.0 gets 260 rather than 380.
        closeImgSizePX = Math.min(260, closeImgSizePX);
        closeImgParms.height = closeImgParms.width = closeImgSizePX;

        mainLayout.addView(closeImg, closeImgParms);
        // The literal-first equals treats a null type as not image, so such rows also get the
        // border and background colors.
        if (!"image".equals(info.type)) {
            AdViewBuilder.setStrokeColors(mainLayout, getBorderColor(info), getBgColor(info));
        }
        return mainLayout;
    }

    /**
     * Null when info has no style, like getBgColor.
     */
    private static String getBorderColor(AdContent info) {
        return info.style == null ? null : info.style.borderColor;
    }
}
