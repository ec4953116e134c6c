/*
 * Base model whose toString delegates wholly to a helper, passing itself.
 */
package cn.taldelix.sdk.ad.load;

import cn.taldelix.sdk.a.c.i;

public class JsonModel {

    @Override
    public String toString() {
        return i.a(this);
    }
}
