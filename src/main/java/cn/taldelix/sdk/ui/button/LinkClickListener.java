/*
 * Click handler that sends the ad's click URL to the builder's current clickListener as onError
 * with code 0. It does nothing when no listener is set.
 */
package cn.taldelix.sdk.ui.button;

import android.view.View;

import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ad.load.AdContent;

public final class LinkClickListener implements View.OnClickListener {
    private ViewBase viewBuilder;
    private AdContent adData;

    LinkClickListener(ViewBase viewBuilder, AdContent adData) {
        this.viewBuilder = viewBuilder;
        this.adData = adData;
    }

    public final void onClick(View view) {
        if (viewBuilder.clickListener != null) {
            viewBuilder.clickListener.onError(0, adData.curl);
        }
    }
}
