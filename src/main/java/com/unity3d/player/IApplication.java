/*
 * Initializes the analytics SDK at startup and registers lifecycle callbacks that, for each newly
 * created activity judged to be an ad screen, schedule a delayed injection of a tagged close
 * button that finishes that activity. An ad screen is any activity outside the com.unity3d.player
 * package whose simple name is not excluded, and no activity counts while AdsMgr.isRewardPlaying
 * is set. The injection runs on the decor view's message queue after a fixed delay. It skips
 * activities already finishing or destroyed, and it uses the button tag to avoid adding a second
 * button. A separate helper picks the newest last-known location when a location permission is
 * granted.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.umeng.commonsdk.UMConfigure;

import java.util.List;

public class IApplication extends Application {
    
    /**
     * Delay in milliseconds between the ad activity's onCreate and the button being added.
     */
    private static final long CLOSE_BUTTON_DELAY = 1500;
    private static final String TAG = "IApplication";
    /**
     * Matched against the simple class name only, so an activity with one of these names in any
     * package is excluded.
     */
    private static final String[] EXCLUDED_ACTIVITIES = {
        "UnityPlayerActivity",
        "MainActivity"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY", "taptap");

        // Registered once per process, so every later activity creation passes through the ad
        // check.
        registerAdCloseButtonInjector();
    }

    private void registerAdCloseButtonInjector() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isAdActivity(activity)) {
                    Log.d(TAG, "检测到广告 Activity: " + activity.getClass().getName());
                    injectCloseButton(activity);
                }
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private boolean isAdActivity(Activity activity) {
        // Checked only at creation time; an activity created while the flag is set never gets a
        // button, even if the flag clears later.
        if (AdsMgr.isRewardPlaying) return false;
        String className = activity.getClass().getSimpleName();
        for (String excluded : EXCLUDED_ACTIVITIES) {
            if (className.equals(excluded)) {
                return false;
            }
        }
        String fullClassName = activity.getClass().getName();
        // Any other package counts as an ad, including non-ad screens from other libraries.
        return !fullClassName.startsWith("com.unity3d.player.");
    }

    private void injectCloseButton(final Activity activity) {
        View decorView = activity.getWindow().getDecorView();

        // Posting on the decor view runs the work on the UI thread after the delay; the lambda
        // holds the activity until it runs.
        decorView.postDelayed(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();

                // The tag lookup searches the whole tree, so a button added inside a nested
                // FrameLayout is still found.
                if (rootView.findViewWithTag("ad_close_btn") != null) {
                    return;
                }

                ImageView closeButton = createCloseButton(activity);

                // The search is depth-first; if the decor view is itself a FrameLayout, it is
                // returned at once and the button goes directly on it.
                ViewGroup adContainer = findFrameLayout(rootView);
                if (adContainer != null) {
                    adContainer.addView(closeButton);
                } else {
                    rootView.addView(closeButton);
                }

                Log.d(TAG, "已为 " + activity.getClass().getSimpleName() + " 注入关闭按钮");
            } catch (Exception e) {
                Log.e(TAG, "注入关闭按钮失败: " + e.getMessage());
            }
        }, CLOSE_BUTTON_DELAY);
    }

    private ImageView createCloseButton(final Activity activity) {
        // For example, at density 2.0 the size is 80 px, the top margin 160 px and the right
        // margin 32 px.
        int size = dpToPx(40);
        int topMargin = dpToPx(80);
        int rightMargin = dpToPx(16);

        ImageView closeButton = new ImageView(activity);
        closeButton.setTag("ad_close_btn");

        closeButton.setContentDescription("关闭广告");

        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        closeButton.setBackgroundResource(R.drawable.close_button_background);

        int padding = dpToPx(8);
        closeButton.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // The gravity and margins take effect as intended only when the parent is a FrameLayout,
        // which is what findFrameLayout looks for.
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        closeButton.setLayoutParams(params);

        closeButton.setOnClickListener(v -> {
            try {
                activity.finish();
            } catch (Exception e) {
                Log.e(TAG, "关闭广告失败: " + e.getMessage());
            }
        });

        return closeButton;
    }

    private ViewGroup findFrameLayout(ViewGroup viewGroup) {
        if (viewGroup instanceof FrameLayout) {
            return viewGroup;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup result = findFrameLayout((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates toward zero; for example, 40 dp at density 1.33 gives 53.2, which
        // becomes 53 px.
        return (int) (dp * density);
    }

    private Location getAppLocation() {
        Location bestLocation = null;

        try {
            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    // The first non-null fix is always taken; after that, if either timestamp is
                    // zero or negative, the fix already held is kept.
                    if (bestLocation == null ||
                            (l.getTime() > 0 && bestLocation.getTime() > 0 && l.getTime() > bestLocation.getTime())) {
                        bestLocation = l;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bestLocation;
    }

}
