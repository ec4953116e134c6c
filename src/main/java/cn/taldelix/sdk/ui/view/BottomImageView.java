/*
 * RelativeLayout that places a LinearLayout panel behind a 220 px icon pinned to its bottom
 * center, with a 110 px bottom margin on the panel so the icon's upper half lies over it. setImage
 * builds both children once and must run before addBottomView, which puts caller views into the
 * panel; getBottomLayout returns null until then.
 */
package cn.taldelix.sdk.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;

public final class BottomImageView extends RelativeLayout {
    private CachedImageView image;
    private LinearLayout bottomLayout;

    public BottomImageView(Context context) {
        super(context);
        // A view that was just constructed has no layout params, so this ends with MATCH_PARENT on
        // both axes.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setLayoutParams(params);
    }

    public final void setImage(String imageUrl, OnClickListener onClickListener) {
        // A second call is ignored, so the panel and icon are created once and the first click
        // listener stays.
        if (image != null) {
            return;
        }
        bottomLayout = new LinearLayout(getContext());

        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(0, 0, 0, 110);
        addView(bottomLayout, layoutParams);

        image = new CachedImageView(getContext());
        LayoutParams imageParams = new LayoutParams(220, 220);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, getId());
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.loadImage(imageUrl, AdViewBuilder.getImageLoader(getContext()));
        image.setOnClickListener(onClickListener);
        addView(image, imageParams);
    }

    public final LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    public final void addBottomView(View view, LinearLayout.LayoutParams layoutParams) throws IllegalStateException {
        if (bottomLayout == null) {
            throw new IllegalStateException("First set BottomImg. with setBottomImg(@DrawableRes int roucesId, int imgSize, View.OnClickListener onClickListener)");
        }
        bottomLayout.addView(view, layoutParams);
    }

}
