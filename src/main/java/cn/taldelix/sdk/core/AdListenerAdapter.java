/*
 * Implements RenderListener with empty bodies and adds empty impression and leave-application
 * hooks, so subclasses override only what they need.
 */
package cn.taldelix.sdk.core;

import cn.taldelix.sdk.render.RenderListener;

/**
 * 广告监听适配器
 */
public class AdListenerAdapter implements RenderListener {

	@Override
	public void onError(int type, String action) {
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onFailure() {
	}

	public void onAdImpression() {
	}

	public void onWillLeaveApplication() {
	}
}
