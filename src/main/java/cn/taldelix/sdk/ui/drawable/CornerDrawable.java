package cn.taldelix.sdk.ui.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * Corner drawable
 */
public final class CornerDrawable extends GradientDrawable {
}
