/*
 * Builds the view trees for ads and holds static helpers for launching screens, checking
 * visibility and classifying types. The static builders take a ViewBase, from which they read a
 * context, a click listener and a lazily created AdViewBuilder instance. That instance scales
 * material images to fit the screen, and it loads them through a single image loader shared by the
 * whole process. The image loader sits on a Volley request queue and a disk cache, and each is
 * created on first use. Other helpers start AdActivity or the browser, draw rounded or stroked
 * backgrounds, test view coverage, copy Parcelable arrays and sort classes into JSON-like kinds.
 */
package cn.taldelix.sdk.ad.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldelix.sdk.AdActivity;
import cn.taldelix.sdk.core.AdListenerAdapter;
import cn.taldelix.sdk.ad.AdStore;
import cn.taldelix.sdk.render.RenderListener;
import cn.taldelix.sdk.ads.core.ViewBase;
import cn.taldelix.sdk.ui.drawable.CornerDrawable;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.ads.model.device.DeviceInfo;
import cn.taldelix.sdk.internal.loader.model.Material;
import cn.taldelix.sdk.ad.image.ImageCache;
import cn.taldelix.sdk.core.image.AdImageLoader;
import cn.taldelix.sdk.ui.button.ButtonLayoutFactory;
import cn.taldelix.sdk.ui.banner.VerticalPager;
import cn.taldelix.sdk.ui.banner.RemoteImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdViewBuilder {
    /**
     * Screen height and width in pixels, read once in the two-argument constructor, cap the scaled
     * image size in getNetWorkImageView.
     */
    private int maxHeight;
    /**
     * Shared by every caller in the process; getImageLoader creates it on first use.
     */
    private static AdImageLoader imageLoader;
    private static RequestQueue requestQueue;
    private RenderListener config;
    private Context context;
    /**
     * Display density, used to turn material sizes into pixels.
     */
    private float density;
    private int maxWidth;


    /**
     * When both sizes are FILL_PARENT the layout gets a translucent black backdrop (alpha 100).
     * Otherwise it gets a rounded background in the content's style color, or #323232 when none is
     * set; Color.parseColor throws IllegalArgumentException on a malformed color. Only the first
     * material is shown, so data.materials needs at least one entry.
     */
    public static RelativeLayout buildImageLayout(final ViewBase builder, int width, int height, final AdContent data, boolean showClose) {
        RelativeLayout layout = new RelativeLayout(builder.context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        if (width == ViewGroup.LayoutParams.FILL_PARENT && height == ViewGroup.LayoutParams.FILL_PARENT) {
            layout.setBackgroundColor(Color.argb(100, 0, 0, 0));
        } else {
            CornerDrawable bgColor = new CornerDrawable();
            String bgColorStr = data.style != null ? data.style.backgroundColor : null;
            bgColor.setColor(Color.parseColor(TextUtils.isEmpty(bgColorStr) ? ("#323232") : bgColorStr));
            layout.setBackgroundDrawable(bgColor);
        }

        // Creates the builder's AdViewBuilder on first use so that later calls reuse its cached
        // screen metrics.
        if (builder.imageLoader == null)
            builder.imageLoader = new AdViewBuilder(builder.context, builder.clickListener);
        View view = builder.imageLoader.getNetWorkImageView(data.materials[0]);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Image taps report code 0 with the content's curl; unlike the close button, this
                // call does not check clickListener for null.
                builder.clickListener.onError(0, data.curl);
            }

        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The image needs an id before it is added, because the close button's ALIGN_RIGHT and
        // ALIGN_TOP rules refer to it.
        view.setId(ViewBase.nextId());
        layout.addView(view, params);

        if (showClose) {
            RemoteImageView button = new RemoteImageView(builder.context);
            button.setImageUrl("/assets/closeButton.png", getImageLoader(builder.context));

            // The close button is a fixed 100×100 pixels, pinned to the image's top-right corner
            // rather than the layout's.
            RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(100, 100);
            paramsButton.setMargins(0, 0, 0, 0);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (builder.clickListener != null) {
                        // The close tap reports code 1 with no URL.
                        builder.clickListener.onError(1, null);
                    }
                }
            });
            paramsButton.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
            paramsButton.addRule(RelativeLayout.ALIGN_TOP, view.getId());
            layout.addView(button, paramsButton);
        }
        return layout;
    }

    /**
     * Leaves context, config and the screen metrics unset, and getNetWorkImageView depends on all
     * of them. Instances that load images therefore come from the two-argument constructor.
     */
    public AdViewBuilder() {
    }

    public void onAdFailedToLoad(int error, String desc) {
    }

    public void onWillLeaveApplication() {
    }

    public void onAdLoaded() {
    }

    /**
     * The activity is started from the application context, which is not an Activity, so
     * FLAG_ACTIVITY_NEW_TASK is required.
     */
    public static void launchAdActivity(Context context, String url) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.setAction("j_u");
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * The callback cannot travel in the Intent, so it is put into AdStore under the same key, and
     * the boolean extra records that one was stored. Both steps happen before startActivity.
     */
    public static void launchAdActivity(Context context, AdContent data, AdListenerAdapter callback) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.setAction("s_i_a");
        intent.putExtra("r_a_r_k", data);

        if (callback != null) {
            intent.putExtra("a_ad_c_k", true);
            AdStore.put("a_ad_c_k", callback);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    public static void launchDefaultBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Chooses the layout by size alone: both dimensions FILL_PARENT gives the text layout, and
     * anything else gives the button row.
     */
    public static ViewGroup build(ViewBase vBuilder, int width, int height, AdContent data) {
        if (width == ViewGroup.LayoutParams.FILL_PARENT && height == ViewGroup.LayoutParams.FILL_PARENT) {
            return ButtonLayoutFactory.createTextLayout(vBuilder, width, height, data);
        } else {
            return ButtonLayoutFactory.createButtonRow(vBuilder, width, height, data);
        }
    }

    /**
     * Returns true when the view is not fully on screen or when something may hide it. That is the
     * case if its global visible rect is smaller than its measured size, if any ancestor is not
     * VISIBLE, or if any later sibling of the view or of an ancestor overlaps it. Later siblings
     * count because they draw above earlier ones in default order. The walk stops at the first
     * parent that is not a ViewGroup, such as the window root.
     */
    public static boolean isViewCovered(ViewGroup view) {
        Rect currentViewRect = new Rect();
        boolean partVisible = view.getGlobalVisibleRect(currentViewRect);
        boolean totalViewVisible = currentViewRect.bottom - currentViewRect.top >= view.getMeasuredHeight();
        boolean totalViewWidthVisible = currentViewRect.right - currentViewRect.left >= view.getMeasuredWidth();
        if (partVisible && totalViewVisible && totalViewWidthVisible) {
            ViewGroup currentView = view;
            while (true) {
                if (!(currentView.getParent() instanceof ViewGroup))
                    break;
                ViewGroup currentParent = (ViewGroup) currentView.getParent();
                if (currentParent.getVisibility() != View.VISIBLE) {
                    return true;
                }
                // When the child is not found, the helper returns getChildCount(), so the sibling
                // loop below runs zero times.
                int start = indexOfChild(currentView, currentParent);//当前view的位置
                for (int i = start + 1; i < currentParent.getChildCount(); i++) {
                    Rect viewRect = new Rect();
                    // The rect is always the original view's, not currentView's, so ancestors'
                    // siblings are tested against the ad view itself.
                    view.getGlobalVisibleRect(viewRect);
                    View otherView = currentParent.getChildAt(i);
                    Rect otherViewRect = new Rect();
                    otherView.getGlobalVisibleRect(otherViewRect);
                    if (Rect.intersects(viewRect, otherViewRect)) {
                        return true;
                    }
                }
                currentView = currentParent;
            }
        } else {
            return true;
        }
        return false;
    }

    private static int indexOfChild(ViewGroup view, ViewGroup parent) {
        for (int start = 0; start < parent.getChildCount(); start++) {
            if (parent.getChildAt(start) == view) {
                return start;
            }
        }
        return parent.getChildCount();
    }

    /**
     * Builds pager pages from the content and the width in pixels. Example at density 3: the
     * limits are 90 and 120 px. With width 100, title and surl each get their own page because 100
     * < 120, and none are single-line because 100 ≥ 90. At width 150, title and surl share one
     * two-line page. This path always yields two or three entries, so buildContainer takes its
     * full branch.
     */
    public static ViewGroup build(ViewBase vBuilder, AdContent data, int width) {
        ArrayList<ButtonLayoutFactory> reList = new ArrayList<ButtonLayoutFactory>();
        DeviceInfo info = new DeviceInfo(vBuilder.context);
        float density = info.density;

        ButtonLayoutFactory btnFactory0 = new ButtonLayoutFactory();
        btnFactory0.position = 0;
        btnFactory0.items = Arrays.asList(data.content);
        // visible is passed on to OneText as its single-line flag.
        btnFactory0.visible = width < 30 * density;
        reList.add(btnFactory0);

        if (width < 40 * density) {
            ButtonLayoutFactory btnFactory = new ButtonLayoutFactory();
            btnFactory.position = 0;
            btnFactory.items = Arrays.asList(data.title);
            btnFactory.visible = width < 30 * density;
            reList.add(btnFactory);

            ButtonLayoutFactory btnFactoryUrl = new ButtonLayoutFactory();
            btnFactoryUrl.position = 0;
            btnFactoryUrl.items = Arrays.asList(data.surl);
            btnFactoryUrl.visible = width < 30 * density;
            reList.add(btnFactoryUrl);
        } else {
            ButtonLayoutFactory btnFactory = new ButtonLayoutFactory();
            btnFactory.position = 0;
            btnFactory.items = Arrays.asList(data.title, data.surl);
            reList.add(btnFactory);
        }

        return buildContainer(vBuilder, reList, data.materials);
    }

    /**
     * With fewer than two entries only the first entry's page is added, and an empty list throws
     * IndexOutOfBoundsException at reList.get(0). Otherwise the order is one text page per entry,
     * then one full-size image page per material, then the first entry's page again as the last
     * page.
     */
    public static VerticalPager buildContainer(ViewBase vBuilder, ArrayList<ButtonLayoutFactory> reList, Material[] materials) {
        VerticalPager mainView = new VerticalPager(vBuilder.context);
        //must more 2;the first is the text foreground;
        if (reList.size() >= 2) {
            for (ButtonLayoutFactory btnFactory : reList) {
                mainView.addView(createAdTextView(vBuilder, btnFactory));
            }

            if (materials != null) {
                for (Material material : materials) {
                    // The image loader is created lazily here too, so a ViewBase that never
                    // reached buildImageLayout still gets one.
                    if (vBuilder.imageLoader == null)
                        vBuilder.imageLoader = new AdViewBuilder(vBuilder.context, vBuilder.clickListener);

                    mainView.addView(vBuilder.imageLoader.getNetWorkImageView(material), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                }
            }
        }

        mainView.addView(createAdTextView(vBuilder, reList.get(0)));
        return mainView;
    }


    /**
     * A one-item list becomes a single white 14sp line, with line spacing 1.2 and visible as the
     * single-line flag. Longer lists use only their first two items, as a white 16sp title over a
     * green 12sp line.
     */
    private static View createAdTextView(ViewBase vBuilder, ButtonLayoutFactory btnFactory) {
        if (btnFactory.items.size() == 1) {
            return OneText(vBuilder.context, btnFactory.items.get(0), "#ffffff", 14, 1.2f, Gravity.LEFT, btnFactory.visible);
        } else {
            return TwoText(vBuilder.context, btnFactory.items.get(0), "#ffffff", 16, btnFactory.items.get(1), "#00ff00", 12, Gravity.LEFT);
        }
    }

    /**
     * Keeps the application context rather than the caller's, so a held builder does not retain an
     * Activity. Screen size and density are read once here and never refreshed.
     */
    public AdViewBuilder(Context context, RenderListener config) {
        this.context = context.getApplicationContext();
        this.config = config;
        DeviceInfo info = new DeviceInfo(this.context);
        maxWidth = info.screenWidth;
        maxHeight = info.screenHeight;
        density = info.density;
    }

    /**
     * Material sizes are in dp and are multiplied by density, then scaled down to fit while
     * keeping the aspect ratio; integer division truncates. Example: density 2 turns 400×300 dp
     * into 800×600 px. With maxWidth 720, the height becomes 600×720/800 = 540 and the width 720.
     * The height check runs second, so an image still too tall after the width cap is shrunk
     * again.
     */
    public RemoteImageView getNetWorkImageView(Material material) {
        RemoteImageView imageView = new RemoteImageView(context);

        int tempWidth = material.getWidth();
        int tempHeight = material.getHeight();
        // px = dp * density
        int finalWidth = (int) (tempWidth * density);
        int finalHeight = (int) (tempHeight * density);

        if (finalWidth > maxWidth) {
            finalHeight = finalHeight * maxWidth / finalWidth;
            finalWidth = maxWidth;
        }

        if (finalHeight > maxHeight) {
            finalWidth = finalWidth * maxHeight / finalHeight;
            finalHeight = maxHeight;
        }

        imageView.setLayoutParams(new ViewGroup.LayoutParams(finalWidth, finalHeight));
        imageView.setImageUrl(material.url, getImageLoader(context));
        return imageView;
    }


    public static View OneText(Context context, String text, String titleColor, float textSize) {
        return OneText(context, text, titleColor, textSize, 1, Gravity.LEFT, false);
    }

    public static View OneText(Context context, String text, String titleColor, float textSize, float lineSpacing, int position) {
        return OneText(context, text, titleColor, textSize, lineSpacing, position, false);
    }


    /**
     * Returns null for null or empty text, so callers adding the result to a layout must handle
     * that. The horizontal gravity from position is combined with CENTER_VERTICAL, lineSpacing is
     * a multiplier with no extra pixels, and a non-positive size falls back to 14sp.
     */
    public static TextView OneText(Context context, String text, String titleColor, float textSize, float lineSpacing, int position, boolean visible) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        TextView titleView = new TextView(context);
        titleView.setText(text);
        titleView.setGravity(position | Gravity.CENTER_VERTICAL);
        titleView.setLineSpacing(0, lineSpacing);
        titleView.setTextColor(Color.parseColor(TextUtils.isEmpty(titleColor) ? "#ffffff" : titleColor));
        titleView.setTextSize(textSize > 0 ? textSize : 14);

        titleView.setSingleLine(visible);

        return titleView;
    }


    /**
     * Uses the defaults of white 16sp over green 12sp.
     */
    public static View TwoText(Context context, String text1, String text2) {
        return TwoText(context, text1, "#ffffff", 16, text2, "#00ff00", 12, Gravity.LEFT);
    }

    public static View TwoText(Context context, String text1, String textColor1, float textSize1, String text2, String textColor2, float textSize2) {
        return TwoText(context, text1, textColor1, textSize1, text2, textColor2, textSize2, Gravity.LEFT);
    }

    /**
     * Stacks the two lines vertically, each wrapped to its content, inside a layout that fills its
     * parent. The position argument is accepted but the layout always uses CENTER_VERTICAL | LEFT.
     */
    public static LinearLayout TwoText(Context context, String text1, String textColor1, float textSize1, String text2, String textColor2, float textSize2, int position) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(OneText(context, text1, textColor1, textSize1), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(OneText(context, text2, textColor2, textSize2), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }


    /**
     * An empty stroke color falls back to #456fc6 and an empty background to #323232. The stroke
     * is 2 pixels wide.
     */
    public static void setStrokeColors(ViewGroup view, String colors, String bgColor) {
        int strokeColor = Color.parseColor(TextUtils.isEmpty(colors) ? "#456fc6" : colors);
        int backgroundColor = Color.parseColor(TextUtils.isEmpty(bgColor) ? "#323232" : bgColor);
        CornerDrawable bgShape = new CornerDrawable();
        bgShape.setColor(backgroundColor);
        bgShape.setStroke(2, strokeColor);
        view.setBackgroundDrawable(bgShape);
    }

    public static void setStroke(View view, int color, int bgColor) {
        CornerDrawable bgShape = new CornerDrawable();
        bgShape.setColor(bgColor);
        bgShape.setStroke(2, color);
        view.setBackgroundDrawable(bgShape);
    }

    /**
     * Draws a 2-pixel white border with the given fill color and corner radius; width and height
     * take no part in this.
     */
    public static void setStyle(LinearLayout layout, int width, int height,
                                int color, float cornerRadius) {
        CornerDrawable border = new CornerDrawable();
        border.setStroke(2, Color.WHITE);
        border.setColor(color);
        border.setCornerRadius(cornerRadius);
        layout.setBackgroundDrawable(border);
    }

    /**
     * Treats both Java null and the org.json JSONObject.NULL sentinel as null.
     */
    public static boolean isNull(Object obj) {
        if (obj != null) {
            return JSONObject.NULL.equals(obj);
        } else {
            return obj == null;
        }
    }

    public static boolean isBoolean(Class <?> cls) {
        if(null != cls) {
            if(
                    boolean.class.isAssignableFrom(cls) ||
                            Boolean.class.isAssignableFrom(cls)
                    ){
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(Class <?> cls) {
        if(null != cls) {
            // Primitive classes are assignable only from themselves, so each primitive is listed.
            // Number covers the boxed types and other Number subclasses.
            if(
                    byte.class.isAssignableFrom(cls) ||
                            short.class.isAssignableFrom(cls) ||
                            int.class.isAssignableFrom(cls) ||
                            long.class.isAssignableFrom(cls) ||
                            float.class.isAssignableFrom(cls) ||
                            double.class.isAssignableFrom(cls) ||
                            Number.class.isAssignableFrom(cls)
                    ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isString(Class <?> cls) {
        if(null != cls) {
            // char and Character count as strings, matching how JSON has no separate character
            // type.
            if(
                    String.class.isAssignableFrom(cls) ||
                            char.class.isAssignableFrom(cls) ||
                            Character.class.isAssignableFrom(cls)
                    ){
                return true;
            }
        }
        return false;
    }

    /**
     * Anything not boolean, number, string, array, collection or map counts as an object. Lists
     * need no check of their own because they are collections.
     */
    public static boolean isObject(Class <?> cls) {
        if(null != cls) {
            if(!isBoolean(cls) &&
                    !isNumber(cls) &&
                    !isString(cls) &&
                    !isArray(cls) &&
                    !isCollection(cls) &&
                    !isMap(cls)
                    ){
                return true;
            }
        }
        return false;
    }

    public static boolean isArray(Class <?> cls) {
        if(null != cls) {
            if(cls.isArray()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCollection(Class <?> cls) {
        if(null != cls) {
            if(
                    Collection.class.isAssignableFrom(cls)
                    ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMap(Class <?> cls) {
        if(null != cls) {
            if(
                    Map.class.isAssignableFrom(cls)
                    ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isList(Class <?> cls) {
        if(null != cls) {
            if(
                    List.class.isAssignableFrom(cls)
                    ) {
                return true;
            }
        }
        return false;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * newType is an array class, for example Material[].class, and its component type sets the
     * result's element type. A negative length throws before any copy.
     */
    public static Object[] copyOf(Parcelable[] original, int newLength, Class newType) {
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        return copyOfRange(original, 0, newLength, newType);
    }

    // copies from the beginning of the array; start is not used
    public static Object[] copyOfRange(Object[] original, int start, int end, Class newType) {
        // The result has exactly end slots, and only min(end, original.length) are filled.
        // Example: a 3-element source with end 5 gives 3 copied slots and 2 null slots.
        if (end < 0) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (originalLength < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int copyLength = Math.min(end, originalLength);
        Object[] result = (Object[]) Array.newInstance(newType.getComponentType(), end);
        System.arraycopy(original, 0, result, 0, copyLength);
        return result;
    }

    /**
     * Creates the queue only once and ignores later calls. The application context keeps the queue
     * from holding an Activity.
     */
    public static void init(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Creates the request queue first if needed, then the shared loader backed by a disk cache.
     * Every later call returns the same instance, whatever context it is given.
     */
    public static AdImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            if (requestQueue == null) {
                init(context.getApplicationContext());
            }
            imageLoader = new AdImageLoader(requestQueue,
                    new ImageCache(ImageCache.openDiskCache(context.getApplicationContext())));
        }
        return imageLoader;
    }
}
