/*
 * Builds, on request, a bottom area made of a full-size LinearLayout and a 220×220 network image
 * centered at the bottom of this RelativeLayout. showBottomImage creates both children once, and
 * addBottomView then places caller views into the LinearLayout. Calling addBottomView before
 * showBottomImage throws IllegalStateException.
 */
package cn.taldelix.sdk.ui.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;

public final class BottomImageLayout extends RelativeLayout {
    private LinearLayout bottomLayout;
    private RemoteImageView imageView;

    public BottomImageLayout(Context context) {
        super(context);

        // A freshly constructed view has no parent and usually no layout params, so this gives it
        // MATCH_PARENT both ways; a parent's addView with its own params replaces them.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        this.setLayoutParams(lp);
    }

    public final void showBottomImage(String imgUrl, OnClickListener clickListener) {
        // Only the first call builds the children; later calls return here and keep the first URL
        // and click listener.
        if(imageView != null) return ;
        bottomLayout = new LinearLayout(getContext());
        LayoutParams bottomLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The linear layout stops 110 pixels above the bottom edge, half of the 220-pixel image,
        // so the image's upper half overlaps its lower part.
        bottomLp.setMargins(0, 0, 0, 110);
        this.addView(bottomLayout, bottomLp);

        imageView = new RemoteImageView(getContext());
        LayoutParams lp = new LayoutParams(220, 220);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, this.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setImageUrl(imgUrl, AdViewBuilder.getImageLoader(getContext()));
        imageView.setOnClickListener(clickListener);
        // Added after the linear layout, so the image is drawn above it.
        this.addView(imageView, lp);
    }

    public final LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    public final void addBottomView(View view, LinearLayout.LayoutParams lp) throws IllegalStateException {
        if (bottomLayout == null)
            throw new IllegalStateException("First set BottomImg. with setBottomImg(@DrawableRes int roucesId, int imgSize, View.OnClickListener onClickListener)");
        bottomLayout.addView(view, lp);
    }
}
