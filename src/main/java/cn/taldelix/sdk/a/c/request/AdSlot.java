package cn.taldelix.sdk.a.c.request;

import cn.taldelix.sdk.ad.load.JsonModel;

/**
 * The ad slot asked for: its id and size in pixels.
 */
public class AdSlot extends JsonModel {

    public String id;

    public int w;

    public int h;

    public AdSlot() {
        this(null, 0, 0);
    }

    /**
     * @param id the slot id
     * @param w  the width in pixels
     * @param h  the height in pixels
     */
    public AdSlot(String id, int w, int h) {
        this.id = id;
        this.w = w;
        this.h = h;
    }
}
