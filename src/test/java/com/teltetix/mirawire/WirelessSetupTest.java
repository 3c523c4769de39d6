/*
 * Robolectric tests of the wireless setup flow started by the setup tap on the main screen. A
 * device that answers the search gets its setup page opened. No answer within six seconds gives a
 * toast. Tethering the app cannot switch shows help that opens the tether settings. A tether state
 * broadcast brings the main activity forward and reruns the check. ShadowTetheringManager holds
 * the tethering state each test arranges.
 */
package com.teltetix.mirawire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.teltetix.mirawire.activity.AirSetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramSocket;
import java.time.Duration;

import stubs.ShadowTetheringManager;

@RunWith(RobolectricTestRunner.class)
public class WirelessSetupTest {
    /**
     * The stubs.WireDevice process, or null in tests that never start one.
     */
    private Process device;

    @After
    public void stopDevice() {
        if (device != null) device.destroy();
        // The shadow's tethering state is static, so it is reset after every test so that it
        // cannot leak into the next.
        ShadowTetheringManager.reset();
    }

    /** Starts the wire device stand-in in its own network namespace, at 10.63.63.2. */
    private void startDevice() throws Exception {
        // nsenter joins the network namespace named by WIRE_DEVICE_NETNS, so the device runs on
        // this JVM and class path but in its own network. Its stderr is merged into the one stream
        // read below.
        device = new ProcessBuilder("nsenter", "--net=" + System.getenv("WIRE_DEVICE_NETNS"),
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs.WireDevice").redirectErrorStream(true).start();
        // Blocks until the device's first line, which must be ready, so the app never searches
        // before the device listens.
        assertEquals("ready", new BufferedReader(new InputStreamReader(device.getInputStream())).readLine());
    }

    /**
     * Taps the third child of the mirror button's parent on a freshly set-up main activity.
     */
    private static MainActivity clickSetup() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewGroup) activity.findViewById(R.id.button_debug_setting).getParent()).getChildAt(2).performClick();
        return activity;
    }

    /**
     * The answer arrives on the search's receive thread, not the main looper, so this polls 100
     * times at 50 ms, about five seconds. Null means nothing was started in that time.
     */
    private static Intent awaitStartedActivity(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        return null;
    }

    /** The search's socket is closed once its receive thread has left: port 63630 is free again. */
    private static void assertSearchStopped() throws Exception {
        // Binding 63630 succeeds only once the search's socket is gone. A BindException is retried
        // every 50 ms and rethrown on the 41st try, after about two seconds.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(63630).close();
                return;
            } catch (BindException e) {
                if (i == 40) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void appSwitchesTetheringOnAndTheDeviceAnswerOpensItsSetupPage() throws Exception {
        startDevice();
        MainActivity activity = clickSetup();

        Intent setup = awaitStartedActivity(activity);
        assertNotNull("no device found", setup);
        assertEquals(AirSetupActivity.class.getName(), setup.getComponent().getClassName());
        // Equality with getFlags means CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, setup.getFlags());
        assertEquals("10.63.63.2", setup.getStringExtra("com.teltetix.deviceip"));
    }

    @Test
    public void noAnswerInSixSecondsToastsAndStopsTheSearch() throws Exception {
        ShadowTetheringManager.setUsbTethered(true);
        MainActivity activity = clickSetup();
        // At 5.9 s there is still no toast. The next 200 ms crosses six seconds, and the timeout
        // toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("No valid Mirawire is found", ShadowToast.getTextOfLatestToast());
        assertSearchStopped();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tetheringTheAppCannotSwitchShowsHelpThatOpensTetherSettings() {
        ShadowTetheringManager.setSwitchable(false);
        MainActivity activity = clickSetup();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UsbTetherFragment");
        help.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.android.settings.TetherSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getFragmentManager().findFragmentByTag("UsbTetherFragment"));
    }

    @Test
    public void deviceThatCannotTetherToasts() {
        ShadowTetheringManager.setCannotTether();
        clickSetup();
        assertEquals("Device not support tethering", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstUsbTetheredBroadcastBringsMainForwardAndChecksAgain() throws Exception {
        ShadowTetheringManager.setSwitchable(false);
        MainActivity activity = clickSetup();
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever activity the setup tap and the first broadcast started is discarded, so the
        // next check sees only what comes after it.
        shadowOf(activity).getNextStartedActivity();
        assertNull("not tethered yet", shadowOf(activity).getNextStartedActivity());

        // With USB tethering now on, the broadcast brings MainActivity forward with CLEAR_TOP
        // alone.
        ShadowTetheringManager.setUsbTethered(true);
        activity.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());

        // Only the first USB-tethered broadcast brings main forward, so this one starts no
        // activity.
        activity.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The check ran again, with tethering now on: it searched, and no device answered.
        assertEquals("No valid Mirawire is found", ShadowToast.getTextOfLatestToast());
        assertSearchStopped();
    }
}
