/*
 * Holds one ad material's type, size, address and local load state, and passes it between Android
 * components as a Parcelable. Width and height are kept as strings and turned into ints only when
 * asked for. Writing to and reading from a Parcel must follow the same field order.
 */
package cn.taldelix.sdk.internal.loader.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * 素材数据
 */
public class Material extends JsonModel implements Parcelable {

    public static final String TYPE_IMAGE = "image";

    /**
     * 素材类型
     */
    public String type;

    /**
     * 图片素材宽度
     */
    public String width;

    /**
     * 图片素材高度
     */
    public String height;

    /**
     * 素材地址
     */
    public String url;

    public boolean isLoaded;

    public String localUri;

    /**
     * Returns 0 when width is null, empty or has any non-digit, such as "-5" or "12px", while
     * "300" gives 300.
     */
    public int getWidth() {
        if (!TextUtils.isEmpty(width) && TextUtils.isDigitsOnly(width)) {
            return Integer.parseInt(width);
        }
        return 0;
    }

    /**
     * Same rule as getWidth, applied to height.
     */
    public int getHeight() {
        if (!TextUtils.isEmpty(height) && TextUtils.isDigitsOnly(height)) {
            return Integer.parseInt(height);
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.width);
        dest.writeString(this.height);
        dest.writeString(this.url);
        // True is written as byte 1 and false as 0.
        dest.writeByte(isLoaded ? (byte) 1 : (byte) 0);
        dest.writeString(this.localUri);
    }

    public Material() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them, so reordering either side shifts every
     * value.
     */
    protected Material(Parcel in) {
        this.type = in.readString();
        this.width = in.readString();
        this.height = in.readString();
        this.url = in.readString();
        this.isLoaded = in.readByte() != 0;
        this.localUri = in.readString();
    }

    /**
     * Lets Android rebuild a Material from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Material> CREATOR = new Parcelable.Creator<Material>() {
        public Material[] newArray(int size) {
            return new Material[size];
        }

        public Material createFromParcel(Parcel source) {
            return new Material(source);
        }
    };
}
