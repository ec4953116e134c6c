/*
 * Loads a full-screen ad and presents it through AdViewBuilder.launchAdActivity. Presentation
 * happens on demand through show(), or right away when data arrives if loading went through
 * loadAdAutoShow. An internal AdListenerAdapter goes to the ad activity and turns its callbacks
 * into impression and click reports and into calls on the public listener and the optional click
 * listener. show() refuses in auto-show mode, and reports code 8 when no data exists or code 7
 * when the ad was already shown. A static helper finds a resumed activity through framework
 * reflection and finishes it if it is the SDK's AdActivity.
 */
package cn.taldelix.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import cn.taldelix.sdk.AdRequest;
import cn.taldelix.sdk.AdSize;
import cn.taldelix.sdk.InterstitialAd;
import cn.taldelix.sdk.ad.load.AdContent;
import cn.taldelix.sdk.core.report.ReportTracker;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;
import cn.taldelix.sdk.loader.SdkLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 插屏广告控制器
 */
public class InterstitialAdController extends AdController {

    private InterstitialAd.AdListener adListener;
    private ClickListener clickListener;
    private AdListenerAdapter internalListener;
    private boolean autoShow = false;

    public InterstitialAdController(Context context) {
        super(context);
        setAdSize(new AdSize(0, 0));
        internalListener = new AdListenerAdapter() {
            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // isShowed makes the impression report happen once per loaded ad even if the
                // activity signals it repeatedly; it also makes later show() calls fail with code
                // 7.
                if (!adData.isShowed) {
                    adData.isShowed = true;
                    ReportTracker.getInstance(getContext()).track(adData.id, adData.views);
                }
            }

            @Override
            public void onError(int type, String action) {
                super.onError(type, action);
                // 0: 点击, 1: 关闭
                if (type == 0) {
                    // The click listener hears the click before the report is tracked; type values
                    // other than 0 and 1 have no effect.
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                    ReportTracker.getInstance(getContext()).track(adData.id + ",CLICK", "http://s.report.example/ntf");
                } else if (type == 1) {
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }
                }
            }

            @Override
            public void onWillLeaveApplication() {
                super.onWillLeaveApplication();
                if (adListener != null) {
                    adListener.onWillLeaveApplication();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (adListener != null) {
                    // A render failure inside the activity reaches the listener as error code 3
                    // with no message.
                    adListener.onAdFailedToLoad(3, null);
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
            }
        };
    }

    protected void setAdListener(InterstitialAd.AdListener listener) {
        adListener = listener;
    }

    protected final void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

	/**
	 * Any non-null adData counts as loaded, including data already shown; show() checks isShowed
	 * separately.
	 */
	public boolean isLoaded() {
		if (adData!=null) {
			return true;
		}
        return false;
    }

    @Override
    public void loadAd(AdRequest adRequest) throws RuntimeException {
        // Every load resets the mode, so a plain loadAd after loadAdAutoShow lets show() present
        // the ad again.
        autoShow = false;
        super.loadAd(adRequest);
    }

    public void loadAdAutoShow(AdRequest adRequest) throws RuntimeException {
        autoShow = true;
        super.loadAd(adRequest);
    }

    public void show() {
        // The checks run in order: auto-show mode first (only logged), then no data (code 8), then
        // already shown (code 7). SdkLog is initialised before the first log call.
        if (autoShow || !isLoaded() || adData.isShowed) {
            SdkLog.init(getContext());
            if (autoShow) {
                SdkLog.log("AdProSDK", "show() method Not be handle,Because he automatically shows");
            } else if (!isLoaded()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(8, null);
                }
                SdkLog.log("AdProSDK", "show() method Not be handle,no Data,First load data");
            } else {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(7, null);
                }
                SdkLog.log("AdProSDK", "show() method Not be handle,Because he has already shown");
            }
        } else {
            if (adListener != null) {
                adListener.onWillPresentFullScreen();
            }
            // Nothing here sets isShowed; that happens only when the activity reports an
            // impression through internalListener, so a second show() before that launches the
            // activity again.
            AdViewBuilder.launchAdActivity(getContext(), adData, internalListener);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        adListener = null;
        clickListener = null;
        // Callbacks still arriving through an adapter already handed to the activity find the
        // public listeners null and skip them.
        internalListener = null;
    }

    @Override
    protected void onAdDataReceived(AdContent data) {
        // onAdLoaded is sent first; in auto-show mode the ad is then presented immediately, which
        // is why show() refuses in that mode.
        super.onAdDataReceived(data);
        if (adListener != null) {
            adListener.onAdLoaded();
        }
        if (autoShow) {
            if (adListener != null) {
                adListener.onWillPresentFullScreen();
            }
            AdViewBuilder.launchAdActivity(getContext(), adData, internalListener);
        }
    }

    @Override
	protected void onLoadFailed(int errorCode, String error) {
		super.onLoadFailed(errorCode, error);
        if (adListener != null) {
            adListener.onAdFailedToLoad(errorCode, error);
        }
    }

	/**
	 * 关闭Activity
	 */
	public static void closeAdActivity() {
		// Reads ActivityThread.mActivities for the current process through reflection, treating it
		// as an ArrayMap on KitKat and later and a HashMap before. Among records whose paused flag
		// is false, the last one iterated is kept. It is finished only if its local class name is
		// the SDK's AdActivity, and any reflection exception is printed and ignored.
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Activity activity = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ArrayMap<Object, Object> activities = (ArrayMap<Object, Object>) activitiesField.get(activityThread);
				for (Object activityRecord : activities.values()) {
					Class<?> activityRecordClass = activityRecord.getClass();
					Field pausedField = activityRecordClass.getDeclaredField("paused");
					pausedField.setAccessible(true);
					if (!pausedField.getBoolean(activityRecord)) {
						Field activityField = activityRecordClass.getDeclaredField("activity");
						activityField.setAccessible(true);
						activity = (Activity) activityField.get(activityRecord);
					}
				}
			} else {
				HashMap<Object, Object> activities = (HashMap<Object, Object>) activitiesField.get(activityThread);
				for (Object activityRecord : activities.values()) {
					Class<?> activityRecordClass = activityRecord.getClass();
					Field pausedField = activityRecordClass.getDeclaredField("paused");
					pausedField.setAccessible(true);
					if (!pausedField.getBoolean(activityRecord)) {
						Field activityField = activityRecordClass.getDeclaredField("activity");
						activityField.setAccessible(true);
						activity = (Activity) activityField.get(activityRecord);
					}
				}
			}
			if (activity != null) {
				if ("cn.taldelix.sdk.AdActivity".equals(activity.getLocalClassName())) {
					// isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions
					// check isFinishing alone before calling finish.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (!activity.isDestroyed() && !activity.isFinishing()) {
							activity.finish();
						}
					} else if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
