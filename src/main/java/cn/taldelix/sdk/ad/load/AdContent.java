/*
 * Holds one ad's data, including id, type, click and show URLs, text, materials, style and views,
 * and lets it be passed between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order, or every later read is shifted.
 * CREATOR is the hook Parcel uses to rebuild an instance from that stream. isShowed is not
 * written, so a rebuilt copy always starts with it false.
 */
package cn.taldelix.sdk.ad.load;

import android.os.Parcel;
import android.os.Parcelable;

import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.a.c.content.Style;

import java.util.Arrays;

/**
 * 广告内容类
 * <p>
 */
public final class AdContent extends JsonModel implements Parcelable {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TEXT_IMAGE = "text-image";
    public static final String TYPE_JS = "js";


    /**
     * 广告内容格式如下(简易文本)：
     * <p/>
     * {
     * "id": "adID",
     * "type": "text",
     * "curl": "clickURL"
     * "surl": "showURL"
     * "title": "Title of the text ad.",
     * "content": "Content of the text ad.",
     * }
     * 上面JSON广告内容对应AdContent类如下：
     * {
     * id        : "adID",          //广告AD的id
     * type      : "text",          //广告类型
     * curl      : "clickURL"       //点击链接（一跳）
     * surl      : "showURL"        //展示链接（二跳）
     * refreshInterval: 50;         //广告的刷新间隔
     * showInApp : false;
     * title     : "ad title",      //标题文本（text和text-image类型）
     * content   : "ad content",    //文本内容 （text和text-image类型）
     * materials : [...],           //素材（image和text-image类型）
     * style     : {...},           //样式（背景颜色、边框颜色，链接颜色等）
     * }
     */

    /// 广告基础信息
    public String id;
    public String type;
    public String[] views;


    /// 点击链接（一跳）
    public String curl;
    /// 展示链接（二跳）
    public String surl;

    public int refreshInterval;
    public boolean showInApp;

    public boolean isShowed;

    public String title;
    public String content;

    /// 广告素材及样式
    public Material[] materials;
    public Style style;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order here is id, type, refreshInterval, showInApp, curl, surl, title,
        // content, materials, style, views, and the constructor below must read them in this same
        // order.
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeInt(this.refreshInterval);
        // The boolean travels as a byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.showInApp ? (byte) 1 : (byte) 0);
        dest.writeString(this.curl);
        dest.writeString(this.surl);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeParcelableArray(this.materials, 0);
        dest.writeParcelable(this.style, 0);
        // views is written last, so any new field added before it must also be read before
        // createStringArray.
        dest.writeStringArray(this.views);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public AdContent() {
    }

    protected AdContent(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.refreshInterval = in.readInt();
        this.showInApp = in.readByte() != 0;
        this.curl = in.readString();
        this.surl = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        // readParcelableArray hands back a Parcelable[], and casting that array to Material[]
        // would fail, so copyOf copies it into a new Material[]. A null array stays null because
        // of the check.
        Parcelable[] tmp = in.readParcelableArray(Material.class.getClassLoader());
        if (tmp != null) {
            this.materials = Arrays.copyOf(tmp, tmp.length, Material[].class);
        }
        // The Style class loader is passed so Parcel can find and instantiate the stored Style
        // class.
        this.style = in.readParcelable(Style.class.getClassLoader());
        this.views = in.createStringArray();
    }

    /**
     * Parcel locates this field by the name CREATOR, so it must stay public, static and named
     * exactly this.
     */
    public static final Creator CREATOR = new Creator() {
        public AdContent createFromParcel(Parcel source) {
            return new AdContent(source);
        }

        public AdContent[] newArray(int size) {
            return new AdContent[size];
        }
    };
}
