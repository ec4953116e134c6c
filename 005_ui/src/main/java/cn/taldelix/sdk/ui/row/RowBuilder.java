package cn.taldelix.sdk.ui.row;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.taldelix.sdk.core.config.AdConfig;
import cn.taldelix.sdk.core.config.BaseConfig;
import cn.taldelix.sdk.core.loader.AdInfo;
import cn.taldelix.sdk.core.loader.device.DeviceInfo;
import cn.taldelix.sdk.core.ui.ViewFactory;
import cn.taldelix.sdk.ui.view.CachedImageView;

/**
 * Row layout: a 100 x 100 px material image, then the ad view with weight 1, then a close/action
 * image.
 */
public final class RowBuilder {
    public String name;
    public String value;

    public static LinearLayout buildRow(final AdConfig config,
                                               final int textViewWidth, final int textViewHeight, final AdInfo info) {
        final Context context = config.context;
        int closeImgSizePX = 100;
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Creates the ViewFactory once and stores it on the config, so later rows for the same
        // config reuse it.
        BaseConfig manager = config;
        if (manager.viewFactory == null)
            manager.viewFactory = new ViewFactory(manager.context, manager.listener);
        // Requires at least one entry in info.materials; only the first is shown.
        View image = manager.viewFactory.getNetWorkImageView(info.materials[0]);
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                100, 100);
        mainLayout.addView(image, LLParams);


        LinearLayout.LayoutParams textViewParms = new LinearLayout.LayoutParams(
                textViewWidth, textViewHeight, 1);
        mainLayout.setPadding(20, 20, 20, 20);
        textViewParms.setMargins(20, 0, 40, 0);
        mainLayout.addView(ViewFactory.build(config, info), textViewParms);

        CachedImageView closeImg = new CachedImageView(context);
        closeImg.loadImage("/assets/mobile_unified_button_icon_white.png", ViewFactory.getImageLoader(context));
        ViewFactory.setStroke(closeImg, 0xFFFFFFFF, 0);
        closeImg.setPadding(20, 20, 20, 20);

        closeImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (config.listener != null) {
                    config.listener.onAction(0, info.curl);
                }
            }
        });

        LinearLayout.LayoutParams closeImgParms = new LinearLayout.LayoutParams(
                closeImgSizePX, closeImgSizePX);
        closeImgSizePX = textViewHeight - (int)(40f / new DeviceInfo(context.getApplicationContext()).density);// 上下边距
        closeImgSizePX = Math.min(260, closeImgSizePX);
        // The close image is always 100 x 100 px, whatever textViewHeight is.
        closeImgParms.height = closeImgParms.width = 100;

        mainLayout.addView(closeImg, closeImgParms);
        // Image ads get no border or background stroke on the row.
        if (!"image".equals(info.type)) {
            ViewFactory.setStroke(mainLayout, getBorderColor(info), getBgColor(info));
        }
        return mainLayout;
    }

    private static String getBgColor(AdInfo info) {
        return info.style == null ? null : info.style.backgroundColor;
    }

    private static String getBorderColor(AdInfo info) {
        return info.style == null ? null : info.style.borderColor;
    }
}
