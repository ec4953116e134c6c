/*
 * Five color strings of an ad, filled as a JsonModel and carried between components as a
 * Parcelable. The parcel constructor and writeToParcel share one field order.
 */
package cn.taldelix.sdk.a.c.content;

import android.os.Parcel;
import android.os.Parcelable;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * Colors of an ad, as color strings such as "#323232".
 */
public final class Style extends JsonModel implements Parcelable {

    public String backgroundColor;

    public String borderColor;

    public String titleColor;

    public String contentColor;

    public String surlColor;

    public Style() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes: background, border, title, content, surl.
     * Changing one order without the other shifts every value.
     */
    protected Style(Parcel in) {
        this.backgroundColor = in.readString();
        this.borderColor = in.readString();
        this.titleColor = in.readString();
        this.contentColor = in.readString();
        this.surlColor = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.backgroundColor);
        dest.writeString(this.borderColor);
        dest.writeString(this.titleColor);
        dest.writeString(this.contentColor);
        dest.writeString(this.surlColor);
    }

    /**
     * Android calls this creator to rebuild a Style from a parcel and to make typed arrays.
     */
    public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {
        public Style[] newArray(int size) {
            return new Style[size];
        }

        public Style createFromParcel(Parcel source) {
            return new Style(source);
        }
    };
}
