package cn.taldelix.sdk.a.c.request;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * The app's extra request options, sent with every ad request.
 */
public class RequestExtra extends JsonModel {
}
