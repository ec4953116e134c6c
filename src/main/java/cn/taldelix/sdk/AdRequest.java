package cn.taldelix.sdk;

import cn.taldelix.sdk.a.c.request.RequestExtra;

/**
 * 广告请求参数, 由 loadAd 作为附加信息发送给广告服务器.
 */
public class AdRequest extends RequestExtra {
}
