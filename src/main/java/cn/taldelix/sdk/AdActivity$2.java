package cn.taldelix.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;

/**
 * 渲染监听
 */
final class AdActivity$2 implements RenderListener {
    private AdContent ad;
    private AdActivity activity;

    AdActivity$2(AdActivity activity, AdContent data) {
        this.activity = activity;
        ad = data;
    }

    /**
     * type 0 is a click whose target is in action, and type 1 is a close. The activity listener
     * always hears the raw event first, before any navigation or closing.
     */
    @Override
    public void onError(int type, String action) {
        if (activity.listener != null) {
            activity.listener.onError(type, action);
        }
        // 0: 点击, 1: 关闭
        if (type == 0) {
            // A click with an empty target is still passed to the listener, but it opens nothing.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (ad.showInApp) {
                AdViewBuilder.launchAdActivity(activity.getApplicationContext(), action);
            } else {
                if (activity.listener != null) {
                    activity.listener.onWillLeaveApplication();
                }
                // Starting from the application context rather than an Activity requires
                // FLAG_ACTIVITY_NEW_TASK on the intent.
                Context applicationContext = activity.getApplicationContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 为新任务
                applicationContext.getApplicationContext()
                        .startActivity(intent);
            }
        } else if (type == 1) {
            AdActivity.closeAd(activity);
        }
    }

    @Override
    public void onSuccess() {
        if (activity.listener != null) {
            // A successful render reports load and impression together, in that order.
            activity.listener.onSuccess();
            activity.listener.onAdImpression();
        }
    }

    @Override
    public void onFailure() {
        if (activity.listener != null) {
            activity.listener.onFailure();
        }
        // A render failure always finishes the activity, even when no listener is set.
        activity.finish();
    }
};
