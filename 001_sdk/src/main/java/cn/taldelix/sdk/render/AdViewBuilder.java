package cn.taldelix.sdk.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.taldelix.sdk.loader.AdData;
import cn.taldelix.sdk.a.view.AdUtils;
import cn.taldelix.sdk.a.view.text.TextViewBuilder;
import cn.taldelix.sdk.a.view.textimage.TextImageViewBuilder;

public final class AdViewBuilder extends ViewBuilderBase {
    private RenderListener mRenderCallback;

    /**
     * Creates the view for the given ad according to its type; an empty layout is returned when no view can be built.
     */
    public final ViewGroup createView(Context context,
                                      int width, int height, AdData ad, RenderListener callback) {
        View view = null;
        try {
            mRenderCallback = callback;

            if(mRenderCallback == null || !(mRenderCallback instanceof RenderListener)) {
                mContext = context.getApplicationContext();
                mListener = null;
            } else {
                mContext = context.getApplicationContext();
                mListener = mRenderCallback;
            }

            if ("js".equals(ad.type)) {
                view = null;
            } else if ("text".equals(ad.type)) {
                if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    view = TextViewBuilder.createAutoSizeView(this, width, height, ad);
                } else {
                    view = TextViewBuilder.createFixedSizeView(this, width, height, ad);
                }
            } else if ("image".equals(ad.type)) {
                view = AdUtils.build(this, width, height, ad, false);
            } else if ("text-image".equals(ad.type)) {
                view = TextImageViewBuilder.build(this, width, height, ad);
            } else if ("js".equals(ad.type)) {
                view = null;
            }
            if (view == null) {
                view = new LinearLayout(context);
                if (mRenderCallback != null) {
                    this.mRenderCallback.onFailure();
                    mRenderCallback = null;
                }
            }
            return (ViewGroup) view;
        } finally {
            if(mRenderCallback != null){
                mRenderCallback.onSuccess();
            }
        }
    }

    public final void reset() {
        mRenderCallback = null;
        mListener = null;
    }
}
