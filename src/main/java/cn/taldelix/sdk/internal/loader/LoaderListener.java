/*
 * Callback base for loader results: construction needs a non-null AdContent, kept in data, and
 * subclasses handle a result or an error.
 */
package cn.taldelix.sdk.internal.loader;

import cn.taldelix.sdk.ad.load.AdContent;

public abstract class LoaderListener {
	public Object data;

	/**
	 * A null type fails at once with a RuntimeException.
	 */
	public LoaderListener(AdContent type) throws RuntimeException {
		if (type == null) {
			throw new RuntimeException("OnLoaderListener type can't null");
		}
		this.data = type;
	}

	public abstract void onSuccess(Object result);

	public abstract void onError(int errorCode, String errorMsg);
}
