/*
 * Checks under Robolectric that the manifest's application class starts Umeng with the "taptap"
 * channel, and that an activity gets a view tagged "ad_close_btn" about 1500 ms after opening.
 * Each test opens activities with full lifecycle setup, moves the main looper's clock forward,
 * then searches the decor view by tag. No button appears for MainActivity, GameActivity, a
 * finished activity, or one opened while the static AdsMgr.isRewardPlaying is true.
 */
package com.sytavan.cow2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.AdsMgr;
import com.unity3d.player.GameActivity;
import com.unity3d.player.IApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IApplicationTest {

    /** An activity outside the game's package that has an excluded simple name. */
    public static class MainActivity extends Activity {
    }

    private static Activity open(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Runs main-looper tasks due within the given span; the delayed button only appears through
     * this.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View closeButton(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("ad_close_btn");
    }

    @Test
    public void appStartsFromManifestThroughUmeng() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IApplication);
        assertEquals("taptap", UMConfigure.sChannel);
    }

    @Test
    public void adActivityGetsOneCloseButtonAfterDelayThatFinishesIt() {
        Activity ad = open(Activity.class);
        Activity other = open(Activity.class);
        // Making a window visible moves the clock on by a few frames.
        advance(1400);
        // At 1400 ms no button exists yet, but at 1500 ms one does, so the delay ends between
        // them.
        assertNull(closeButton(ad));
        advance(100);
        View button = closeButton(ad);
        assertNotNull(button);
        assertEquals("关闭广告", button.getContentDescription());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        float density = ad.getResources().getDisplayMetrics().density;
        // Sizes are density-scaled and truncated, so density 1.0 gives width 40 and top margin 80
        // pixels.
        assertEquals((int) (40 * density), params.width);
        assertEquals((int) (80 * density), params.topMargin);

        button.performClick();
        assertTrue(ad.isFinishing());
        // A click finishes only the activity that holds the button.
        assertFalse(other.isFinishing());
    }

    @Test
    public void gameActivitiesAndFinishedAdsGetNoButton() {
        Activity main = open(MainActivity.class);
        Activity game = open(GameActivity.class);
        Activity finished = open(Activity.class);
        // The activity is finished before the delay passes.
        finished.finish();
        advance(1500);
        assertNull(closeButton(main));
        assertNull(closeButton(game));
        assertNull(closeButton(finished));
    }

    @Test
    public void rewardedAdGetsNoButton() {
        AdsMgr.isRewardPlaying = true;
        try {
            Activity ad = open(Activity.class);
            advance(1500);
            assertNull(closeButton(ad));
        } finally {
            // Resetting the shared static flag keeps it from leaking into the next check and later
            // tests.
            AdsMgr.isRewardPlaying = false;
        }
        // With the flag cleared, the same setup gets a button.
        Activity ad = open(Activity.class);
        advance(1500);
        assertNotNull(closeButton(ad));
    }
}
