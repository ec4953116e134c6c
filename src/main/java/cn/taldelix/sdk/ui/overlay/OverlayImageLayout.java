/*
 * A RelativeLayout with two children. A content container fills it except for 110 px at the
 * bottom, and a 220 px clickable image sits centred on the bottom edge, overlapping the
 * container's lower edge by half its height. setImage builds both children once.
 * getBottomContainer returns null, and addBottomView throws, until setImage has run.
 */
package cn.taldelix.sdk.ui.overlay;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.ui.banner.RemoteImageView;
import cn.taldelix.sdk.ui.button.LinkClickListener;

public final class OverlayImageLayout extends RelativeLayout {
    private LinearLayout bottomContainer;
    private RemoteImageView imageView;

    public OverlayImageLayout(Context context) {
        super(context);
        // A new view has no layout params yet, so it defaults to MATCH_PARENT. A parent's addView
        // with explicit params replaces these.
        setLayoutParams(getLayoutParams() == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) : getLayoutParams());
    }

    public final void setImage(String str, LinkClickListener onClickListener) {
        // Later calls are ignored, so the first image URL and listener stay in place.
        if (this.imageView != null) {
            return;
        }
        this.bottomContainer = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 110);
        addView(this.bottomContainer, layoutParams);
        this.imageView = new RemoteImageView(getContext());
        layoutParams = new LayoutParams(220, 220);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM, getId());
        layoutParams.addRule(CENTER_HORIZONTAL);
        this.imageView.setImageUrl(str, AdViewBuilder.getImageLoader(getContext()));
        this.imageView.setOnClickListener(onClickListener);
        addView(this.imageView, layoutParams);
    }

    public final LinearLayout getBottomContainer() {
        return this.bottomContainer;
    }

    public final void addBottomView(View view, LinearLayout.LayoutParams layoutParams) throws IllegalStateException {
        // Calling this before setImage fails here with a clear exception instead of a
        // NullPointerException.
        if (this.bottomContainer == null) {
            throw new IllegalStateException("First set BottomImg. with setBottomImg(@DrawableRes int roucesId, int imgSize, View.OnClickListener onClickListener)");
        }
        this.bottomContainer.addView(view, layoutParams);
    }
}
