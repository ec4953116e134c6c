/*
 * Hosts an ad page: the constructor sets a transparent background, JavaScript, pop-up windows,
 * mixed content and a hardware layer. onScrollChanged records whether the page sits at its top or
 * bottom, and onInterceptTouchEvent reads those flags to claim vertical drags that would push past
 * that edge. Window visibility pauses or resumes this view and the WebView timers and records
 * paused, which onDetachedFromWindow checks before destroying. The nested WebClient blocks
 * navigation and switches image loading on once a page finishes.
 */
package cn.taldelix.sdk.ui.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/**
 * WebView of ad
 */
public final class AdWebView extends WebView {
    private float touchY;
    private float touchX;
    private float lastTouchY;
    private float lastTouchX;
    private boolean canScrollDown = true;
    private boolean canScrollUp = false;

    private boolean touched = false;
    private boolean paused = false;

    public AdWebView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportMultipleWindows(true);
        //开启硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        //设置JavaScript是否可以打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 允许HTTPS页面加载HTTP资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Before KitKat, images start off and WebClient.onPageFinished turns them on, so text can
        // render first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height is in unscaled units, so it is multiplied by the scale. For example, 1000
        // × 2.0 = 2000 and height 500 + scrollY 1500 = 2000, which gives 0, so the page is at the
        // bottom. This is an exact float comparison, so a fractional scale may never land on 0.
        if (getContentHeight() * getScale() - (getHeight() + getScrollY()) == 0) {
            // 处于底部
            canScrollDown = false;
        } else {
            canScrollDown = true;
        }
        // A scroll offset of 0 means the top edge is showing, so an upward scroll is impossible.
        if (getScrollY() == 0) {
            // 处于顶部
            canScrollUp = false;
        } else {
            canScrollUp = true;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        touchY = ev.getY();
        touchX = ev.getX();
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // 上划操作
            if (lastTouchY > touchY) {
                lastTouchY = touchY;
                // At the bottom, a further upward swipe is intercepted and not passed on.
                if (!canScrollDown) {
                    // 已到底部,拦截事件
                    return true;
                }
            }
            // 下划操作
            else if (touchY > lastTouchY) {
                lastTouchY = touchY;
                if (!canScrollUp) {
                    // 已到顶部,拦截事件
                    return true;
                }
            }
            // 左右划操作,X坐标位置发生变化
            else if (touchX != lastTouchX) {
                lastTouchX = touchX;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        // 窗口为GONE时暂停WebView及其定时器, 为VISIBLE时恢复
        super.onWindowVisibilityChanged(visibility);
        // Only GONE and VISIBLE act here, and INVISIBLE leaves the paused state unchanged.
        if (visibility == GONE) {
            try {
                // onPause is looked up by reflection, and any failure is swallowed so that the
                // timers are still paused below.
                Method method = WebView.class.getMethod("onPause");
                method.invoke(this);
            } catch (Exception e) {
                // 忽略反射调用失败
            }
            // pauseTimers is process-wide, so it also stops JavaScript timers in every other
            // WebView.
            pauseTimers();
            paused = true;
        } else if (visibility == VISIBLE) {
            try {
                Method method = WebView.class.getMethod("onResume");
                method.invoke(this);
            } catch (Exception e) {
                // 忽略反射调用失败
            }
            // resumeTimers restarts timers for all WebViews, matching the global pause above.
            resumeTimers();
            paused = false;
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is destroyed only if the last visibility change was GONE, and a detach while
        // visible leaves it alive.
        if (paused) {
            try {
                destroy();
            } catch (Exception e) {
                // 忽略销毁时的异常
            }
        }
    }

    /**
     * The constructor does not install this client, so the caller has to set it with
     * setWebViewClient.
     */
    public static class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the view loads no URL the page tries to navigate to.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // This pairs with the pre-KitKat branch in the constructor, which disabled automatic
            // image loading until now.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
                Log.e("", "onPageFinished  load img");
            } else {
                Log.e("", "onPageFinished ??");
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
