/*
 * Fixed identity of the SDK: each instance carries version "1.0" and platform "android".
 */
package cn.taldelix.sdk.a.c.request;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * The SDK making the request.
 */
public class SdkInfo extends JsonModel {

    public String version;

    public String platform;

    public SdkInfo() {
        version = "1.0";
        platform = "android";
    }
}
