/*
 * Drives one BannerView. When ad data arrives, it replaces the view's children with a newly built
 * content view and registers itself as that view's RenderListener. After a successful render it
 * runs the timers in sequence. First an impression check repeats every 3 seconds until the view is
 * not covered; it then reports the impression and marks the ad shown. After that a refresh timer
 * reloads after refreshInterval seconds. Clicks are reported and opened in the SDK's ad activity
 * or through an ACTION_VIEW intent. Failures reach the listener only until the refresh task first
 * runs; after that they just reschedule the refresh.
 */
package cn.taldelix.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.taldelix.sdk.BannerView;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.core.ViewBuilder;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.core.report.ReportTracker;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;

/**
 * BannerView 控制器.
 */
public final class BannerAdController extends AdController implements RenderListener {
    private BannerView bannerView;
    private BannerView.AdListener adListener;

    /**
     * loaded becomes true the first time refreshTask runs and is never reset; it switches
     * notifyLoadFailed from reporting to rescheduling. Each timer field is null when nothing is
     * pending on it, and scheduleTimers relies on that to avoid double posting.
     */
    private boolean loaded = false;
    private DelayedTaskScheduler loadTimer;
    private DelayedTaskScheduler refreshTimer;
    private ViewBuilder contentView;

    public BannerAdController(BannerView bannerView) {
        super(bannerView.getContext().getApplicationContext());
        this.bannerView = bannerView;
    }

    @Override
    protected void onAdDataReceived(AdContent data) {
        super.onAdDataReceived(data);
        if (contentView == null) {
            contentView = new ViewBuilder();
        }
        // Removing old content first keeps the single child that BannerView measures and lays out;
        // the new view is sized in pixels from the current AdSize.
        bannerView.removeAllViews();
        bannerView.addView(contentView.createView(bannerView.getContext().getApplicationContext(), getAdSize().getWidthInPixels(bannerView
                .getContext()), getAdSize().getHeightInPixels(bannerView.getContext()), adData, this));
    }

	@Override
	protected void onLoadFailed(int errorCode, String error) {
		super.onLoadFailed(errorCode, error);
		notifyLoadFailed(errorCode, error);
	}

    public void setAdListener(BannerView.AdListener listener) {
        adListener = listener;
    }

    @Override
    public final void pause() {
        super.pause();
        stopTimers();
    }

    @Override
    public final void resume() {
        super.resume();
        scheduleTimers();
    }

    /**
     * 销毁控制器,释放资源
     */
    @Override
    public final void destroy() {
        // Pending impression and refresh tasks are cancelled before the base teardown runs.
        stopTimers();
        super.destroy();
        adListener = null;
        if (contentView != null) {
            contentView.reset();
            contentView = null;
        }
    }

    /**
     * Only type 0, a click, is handled, and an empty action returns before anything is reported. A
     * click is tracked and forwarded to onAdClicked only if the listener also implements
     * ClickListener. It is then opened in the SDK's activity or outside the app, depending on
     * adData.showInApp.
     */
    @Override
    public final void onError(int type, String action) {
        // 0: 点击
        if (type == 0) {
            if (TextUtils.isEmpty(action)) {
                return;
            }
            ReportTracker.getInstance(getContext()).track(adData.id + ",CLICK", "http://s.report.example/ntf");
            if (adListener != null) {
                if (adListener instanceof ClickListener) {
                    ((ClickListener) adListener).onAdClicked();
                }
            }
            if (adData.showInApp) {
                if (adListener != null) {
                    adListener.onWillPresentFullScreen();
                }
                AdViewBuilder.launchAdActivity(bannerView.getContext().getApplicationContext(), action);
            } else {
                if (adListener != null) {
                    adListener.onWillLeaveApplication();
                }
                // An application context has no activity task, so the intent needs
                // FLAG_ACTIVITY_NEW_TASK for startActivity to succeed.
                Context applicationContext = bannerView.getContext().getApplicationContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 为新任务
                applicationContext.startActivity(intent);
            }
        }
    }

    @Override
    public final void onSuccess() {
        // onAdLoaded is sent only while loaded is false; once refreshTask has run, later renders
        // stay silent. Timers are scheduled on every successful render.
        if (adListener != null && !loaded) {
            adListener.onAdLoaded();
        }
        scheduleTimers();
    }

    @Override
    public final void onFailure() {
        // A render failure is reported as error code 3 with no message.
        notifyLoadFailed(3, null);
    }

    /**
     * Before loaded is set, a failure stops both timers and notifies the listener. Afterwards it
     * stays silent and the refresh is re-posted; refreshInterval 30 retries after 30 * 1000 =
     * 30000 ms. Cancelling first keeps only one refresh pending.
     */
    private void notifyLoadFailed(int errorCode, String error) {
        if (!loaded) {
            stopTimers();
            if (adListener != null) {
                adListener.onAdFailedToLoad(errorCode, error);
            }
        } else {
            // 已经加载成功过，不通知错误，重新安排刷新
            if (adData != null && adData.refreshInterval > 0) {
                if (refreshTimer == null) {
                    refreshTimer = new DelayedTaskScheduler();
                }
                refreshTimer.cancel(refreshTask);
                refreshTimer.postDelayed(refreshTask, adData.refreshInterval * 1000);
            }
        }
    }

    /**
     * Nulling each scheduler after cancelling it lets scheduleTimers create and post a fresh one
     * later.
     */
    public final void stopTimers() {
        if (loadTimer != null) {
            loadTimer.cancel(impressionTask);
            loadTimer = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel(refreshTask);
            refreshTimer = null;
        }
    }

    public final void startTimers() {
        scheduleTimers();
    }

    /**
     * adData.isShowed chooses the timer: an unshown ad gets a 3000 ms impression check, while a
     * shown ad gets a refresh after refreshInterval seconds, and a value of 0 or less means no
     * refresh. A non-null timer field is left alone, so repeated calls do not stack posts.
     */
    private void scheduleTimers() {
        if (adData != null) {
            if (adData.isShowed) {
                if (adData.refreshInterval > 0 && refreshTimer == null) {
                    refreshTimer = new DelayedTaskScheduler();
                    refreshTimer.postDelayed(refreshTask, adData.refreshInterval * 1000);
                }
            } else {
                if (loadTimer == null) {
                    loadTimer = new DelayedTaskScheduler();
                    loadTimer.postDelayed(impressionTask, 3000L);
                }
            }
        }
    }

    private Runnable impressionTask = new Runnable() {
        @Override
        public void run() {
            // 被遮挡时不上报，也不取消定时器
            if (!AdViewBuilder.isViewCovered(bannerView)) {
                // isShowed is set before scheduleTimers so that call takes the refresh branch.
                // When the view is covered, the check is re-posted below until it is shown.
                adData.isShowed = true;

                ReportTracker.getInstance(getContext()).track(adData.id, adData.views);
                scheduleTimers();
                // Cleared after scheduleTimers, which with isShowed true only touches
                // refreshTimer, so the finished impression scheduler is dropped.
                loadTimer = null;
            } else {
                loadTimer.postDelayed(impressionTask, 3000L);
            }
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!loaded) {
                loaded = true;
            }

            if (AdViewBuilder.isViewCovered(bannerView)) {
                // 被遮挡，不刷新
            } else if (isLoading()) {
                // 正在申请中，不刷新
            } else {
                // 刷新
                refresh();
                // Nulling the field lets the next successful render post a new refresh; the
                // covered and still-loading branches instead fall through and re-post on the same
                // scheduler.
                refreshTimer = null;
                return;
            }
            // 重新设置定时器
            refreshTimer.postDelayed(refreshTask, adData.refreshInterval * 1000);
        }
    };
}
