/*
 * Single-method callback invoked when the user clicks an ad.
 */
package cn.taldelix.sdk.core;

/**
 * 广告点击监听, 由广告事件监听另行实现.
 */
public interface ClickListener {
    void onAdClicked();
}
