/*
 * Receives a render result through success, a coded error, or failure.
 */
package cn.taldelix.sdk.render;

public interface RenderListener {

    void onSuccess();

    void onError(int code, String message);

    void onFailure();
}
