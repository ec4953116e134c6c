package cn.taldelix.sdk.ad.load;

public class JsonModel {

    @Override
    public String toString() {
        return i.a(this);
    }
}
