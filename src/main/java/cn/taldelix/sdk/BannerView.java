/*
 * Hosts a banner ad as a ViewGroup that forwards its setters, load, pause, resume, loading query
 * and destroy to one BannerAdController created with the view. Measuring uses the first child's
 * size when that child exists and is not GONE, and otherwise the configured AdSize in pixels.
 * Layout centers that child. Window visibility changes start or stop the controller's timers, so
 * impression checks and refreshes run only while the window is visible.
 */
package cn.taldelix.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.taldelix.sdk.core.BannerAdController;

/**
 * 广告声明.
 * 该类呈现来自AdPro的广告, 广告在程序中加载和显示.
 * <p/>
 * 您可以通过 adView.isLoading() 属性检索广告视图的加载状态
 * <p/>
 * 要接收广告通知事件，您必须设置一个接口 ：{@link BannerView.AdListener} .
 */
public class BannerView extends ViewGroup {
    /**
     * 广告事件监听
     */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode, String error);

        void onWillPresentFullScreen();

        void onWillLeaveApplication();
    }

    /**
     * Field initializers run after the ViewGroup constructor returns, so getContext() already
     * works when the controller reads it from this view; all three constructors share this
     * instance.
     */
    private BannerAdController controller = new BannerAdController(this);

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置广告位ID
     */
    public void setSlotId(String slotId) throws NullPointerException {
        controller.setSlotId(slotId);
    }

    /**
     * 设置App Key
     */
    public void setAppKey(String key) throws NullPointerException {
        controller.setAppKey(key);
    }

    /**
     * 设置App ID
     */
    public void setAppId(String id) throws NullPointerException {
        controller.setAppId(id);
    }

    /**
     * 设置广告事件监听
     */
    public void setAdListener(AdListener adListener) {
        controller.setAdListener(adListener);
    }

    /**
     * 加载广告
     */
    public void loadAd(AdRequest adRequest) throws RuntimeException {
        controller.loadAd(adRequest);
    }

    /**
     * 暂停广告加载以及刷新
     */
    public void pause() {
        controller.pause();
    }

    /**
     * 恢复广告加载以及刷新
     */
    public void resume() {
        controller.resume();
    }

    /**
     * 是否正在加载广告
     */
    public boolean isLoading() {
        return controller.isLoading();
    }

    /**
     * 资源释放
     */
    public void destroy() {
        controller.destroy();
    }

    /**
     * The size stored here is what onMeasure falls back to while there is no visible child.
     */
    public void setAdSize(AdSize adSize) {
        controller.setAdSize(adSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is positioned, and leftover space is split evenly; a 720-pixel-wide
        // view with a 640-pixel child gives childLeft = (720 - 640) / 2 = 40, and a wider child
        // gets a negative offset.
        final View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            final int childLeft = (r - l - width) / 2;
            final int childTop = (b - t - height) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth = 0;
        int childHeight = 0;
        final View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
        } else {
            // Before any content is added, or while the child is GONE, the AdSize reserves space;
            // with no size set both stay 0 and only the suggested minimums apply.
            AdSize adSize = controller.getAdSize();
            if (adSize != null) {
                Context context = getContext();
                childWidth = adSize.getWidthInPixels(context);
                childHeight = adSize.getHeightInPixels(context);
            }
        }
        childWidth = Math.max(childWidth, getSuggestedMinimumWidth());
        childHeight = Math.max(childHeight, getSuggestedMinimumHeight());

        // resolveSize respects the parent spec: EXACTLY takes the spec size, AT_MOST caps the
        // desired size at the spec, and UNSPECIFIED keeps the desired size.
        int measuredWidth = View.resolveSize(childWidth, widthMeasureSpec);
        int measuredHeight = View.resolveSize(childHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE stops both timers; the controller discards the schedulers,
        // and startTimers rebuilds them from the current ad data.
        if (visibility == VISIBLE) {
            controller.startTimers();
        } else {
            controller.stopTimers();
        }
    }
}
