package cn.taldelix.sdk.ui.button;

import android.view.View;

import cn.taldelix.sdk.ads.core.ViewBuilder;
import cn.taldelix.sdk.bid.request.AdData;

/**
 * Reports code 0 with adData.curl, and does nothing while the ViewBuilder has no listener.
 */
public final class LinkClickListener implements View.OnClickListener {
    private ViewBuilder viewBuilder;
    private AdData adData;

    LinkClickListener(ViewBuilder viewBuilder, AdData adData) {
        this.viewBuilder = viewBuilder;
        this.adData = adData;
    }

    public final void onClick(View view) {
        if (viewBuilder.clickListener != null) {
            viewBuilder.clickListener.onClick(0, adData.curl);
        }
    }
}
