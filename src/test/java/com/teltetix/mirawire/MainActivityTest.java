/*
 * Robolectric tests of the main screen. The mirror button's image follows the global ADB setting
 * each time the activity resumes. A tap with ADB off opens the debug help, and a tap on that help
 * goes to developer options. A tap with ADB on only shows a toast. Ten quick taps on the first
 * child of the button's parent toggle debug mode.
 */
package com.teltetix.mirawire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mirawire.core.DebugSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Writes ADB_ENABLED into Robolectric's settings store. The activity only reflects the change
     * when it reads the setting again.
     */
    private static void setAdb(MainActivity activity, int value) {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, value);
    }

    /**
     * Identifies the button's background by the drawable resource it was created from, as recorded
     * by Robolectric's shadow.
     */
    private static int background(MainActivity activity) {
        return shadowOf(activity.findViewById(R.id.button_debug_setting).getBackground()).getCreatedFromResId();
    }

    private static View centerView(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.button_debug_setting).getParent()).getChildAt(0);
    }

    @Test
    public void mirrorButtonFollowsAdbSettingOnEveryResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(R.drawable.usb_mirror_off, background(activity));

        setAdb(activity, 1);
        // The pause and resume is what makes the activity read the setting again; without it the
        // image would stay off.
        controller.pause().resume();
        assertEquals(R.drawable.usb_mirror_on, background(activity));
    }

    @Test
    public void mirrorButtonWithAdbOffShowsDebugHelpThatOpensDeveloperOptions() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_debug_setting).performClick();
        // The dialog appears through a fragment transaction queued on the main looper, so the
        // looper must idle before the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DebugHelpFragment");
        help.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.getAction());
        assertNull(activity.getFragmentManager().findFragmentByTag("DebugHelpFragment"));
    }

    @Test
    public void mirrorButtonWithAdbOnToastsPlugIn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        setAdb(activity, 1);
        activity.findViewById(R.id.button_debug_setting).performClick();
        assertEquals("Enabled, plug in USB cable for mirroring", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("DebugHelpFragment"));
    }

    @Test
    public void tenQuickTapsToggleDebugModeAndAPauseRestartsTheCount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View center = centerView(activity);
        for (int i = 0; i < 9; i++) center.performClick();
        // After 201 ms of quiet, the tenth tap starts a fresh count instead of completing ten, so
        // debug mode stays off and no toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
        center.performClick();
        assertFalse(DebugSettings.isDebugMode(activity));
        assertNull(ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 9; i++) {
            // Taps 150 ms apart keep the count going. The single tap above plus these nine make
            // ten in a row, which turns debug mode on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            center.performClick();
        }
        assertTrue(DebugSettings.isDebugMode(activity));
        assertEquals("Debug enabled:true", ShadowToast.getTextOfLatestToast());

        // Ten taps with no time passing toggle it again, back to off.
        for (int i = 0; i < 10; i++) center.performClick();
        assertFalse(DebugSettings.isDebugMode(activity));
        assertEquals("Debug enabled:false", ShadowToast.getTextOfLatestToast());
    }
}
