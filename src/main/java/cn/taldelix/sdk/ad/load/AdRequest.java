/*
 * Collects the parts of one ad request (app, SDK, slot, system and extra data) as public fields
 * that JsonModel writes under the names in each JsonField annotation. Both constructors fill every
 * part, and the four-argument one also sizes the slot. The setters replace the slot or the extra
 * data and return this for chaining.
 */
package cn.taldelix.sdk.ad.load;

import android.content.Context;
import android.view.ViewGroup;

import cn.taldelix.sdk.a.c.request.AdSlot;
import cn.taldelix.sdk.a.c.request.AppInfo;
import cn.taldelix.sdk.a.c.request.JsonField;
import cn.taldelix.sdk.a.c.request.RequestExtra;
import cn.taldelix.sdk.a.c.request.SdkInfo;
import cn.taldelix.sdk.a.c.request.SystemInfo;

public final class AdRequest extends JsonModel {

    /// 基本信息
    @JsonField(value = "CM4e65hRcgEYvYPxHqXDUQ")
    public AppInfo app;

    @JsonField(value = "IafP282t3J3c8nAuuhaBUw")
    public SdkInfo sdkInfo;

    @JsonField(value = "BYagd8G0h76JiynpRTdLjg")
    public AdSlot adSlot;

    @JsonField(value = "sLFvAO73n09n3MbHGAz1BQ")
    public SystemInfo systemInfo;

    /**
     * Defaults to an empty RequestExtra. AdLoader replaces it only when its caller passes non-null
     * extra data.
     */
    @JsonField(value = "bW3gctm-jGI4BBhIHK_fRg")
    public RequestExtra extraData;

    /**
     * 初始化api请求参数,
     * 并已初始化、填充SdkInfo、AppInfo和SystemInfo的Java bean
     *
     * @param context 用于获取各种信息的参数
     */
    public AdRequest(Context context) {
        app = new AppInfo(context);
        sdkInfo = new SdkInfo();
        adSlot = new AdSlot();
        systemInfo = new SystemInfo(context);
        extraData = new RequestExtra();
    }

    /**
     * 初始化api请求参数,
     * 并已初始化、填充SdkInfo、AppInfo和SystemInfo的Java bean
     *
     * @param context  用于获取各种信息的参数
     * @param slotId   广告位ID
     * @param width    广告宽
     * @param height   广告高
     */
    public AdRequest(Context context, String slotId, int width, int height) {
        app = new AppInfo(context);
        sdkInfo = new SdkInfo();
        systemInfo = new SystemInfo(context);
        adSlot = new AdSlot(slotId, width, height);
        // A width of MATCH_PARENT, which is -1, is replaced with systemInfo.sc.w, so systemInfo
        // must be created before this line. Height gets no such substitution.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            adSlot.w = systemInfo.sc.w;
        }
        extraData = new RequestExtra();
    }

    /**
     * 填充api请求参数的Java bean
     *
     * @param slotId 广告位ID
     * @param width  广告宽
     * @param height 广告高
     * @return bean本身
     */
    public final AdRequest setAdData(String slotId, int width, int height) {
        // Unlike the four-argument constructor, this keeps a MATCH_PARENT width as given.
        adSlot = new AdSlot(slotId, width, height);
        return this;
    }

    /**
     * 填充api请求参数的Java bean
     *
     * @param extraData 附加信息
     * @return bean本身
     */
    public final AdRequest setExtraData(RequestExtra extraData) {
        this.extraData = extraData;
        return this;
    }
}
