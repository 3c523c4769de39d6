/*
 * Robolectric tests of adb-driven mirroring. The test sends the init intent with a port, connects
 * as the computer and answers the capture request. It then checks that encoded frames arrive
 * behind a 32-byte header, and that the stop action, a power disconnect or the capture display
 * turning off each end casting completely. Setup registers a pass-through video encoder, the music
 * file's media info and a ScreenCaptureGrant.
 */
package com.teltetix.mirawire.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Display;

import com.teltetix.mirawire.LaunchScreenCastActivity;
import com.teltetix.mirawire.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import stubs.ScreenCaptureGrant;

/** The adb mirroring: the test plays the computer, and the system's parts that Robolectric lacks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastTest {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Supplies the result data of a granted capture and records whether that projection was
     * stopped.
     */
    private final ScreenCaptureGrant grant = new ScreenCaptureGrant();
    /**
     * A single controller for the whole test, so every start intent reaches the same
     * ScreenCastService instance.
     */
    private final ServiceController<ScreenCastService> service = Robolectric.buildService(ScreenCastService.class);
    private int startId;
    private Socket computer;
    /**
     * Volatile because the test polls it with sleeps while the player may be created on another
     * thread.
     */
    private volatile MediaPlayer music;
    /**
     * The capture display's callback token, through which the test reports the display resumed or
     * stopped.
     */
    private IVirtualDisplayCallback display;

    @Before
    public void registerMediaAndEncoder() {
        // As Android gates it for an app that targets SDK 22: MediaProjection requires a callback
        // before createVirtualDisplay only from SDK 34 on. Robolectric enables the change always.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(MEDIA_PROJECTION_REQUIRES_CALLBACK)));
        // The raw music resource gets 300 ms of media info with no preparation delay, so the
        // player can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.teltetix.mirawire/" + R.raw.ezcast_music),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
        // A 64x64 encoder that copies each input buffer straight to its output, so a queued frame
        // comes out unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    }

    @After
    public void closeServer() throws IOException {
        Compatibility.clearOverrides();
        service.get().closeEventServer();
        if (computer != null) computer.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android runs each service start that the app asked for. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Drains the queue, including starts issued by earlier starts, numbering them as
            // Android does.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The computer sends the init intent over adb and connects; returns what the app started. */
    private Intent initAndConnect() throws Exception {
        int port;
        // Takes a free port from the OS and releases it at once for the app's server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Intent init = new Intent("com.teltetix.mirawire.service.initadbmirror").putExtra("port", port);
        Robolectric.buildActivity(LaunchScreenCastActivity.class, init).create();
        service.create();
        runStartedServices();
        // The server comes up off the test thread, so the connect is retried every 20 ms and fails
        // after 101 tries.
        for (int i = 0; computer == null; i++) {
            try {
                computer = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(20);
        }
        return null;
    }

    /** The user answers the system's screen capture request. */
    private void answerCapture(Intent projection, int resultCode, Intent resultData) {
        ProjectionActivity activity = Robolectric.buildActivity(ProjectionActivity.class, projection).setup().get();
        // ProjectionActivity asks for capture with startActivityForResult, and the test feeds back
        // the user's answer to that exact request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, resultData);
    }

    private void startCasting() throws Exception {
        answerCapture(initAndConnect(), Activity.RESULT_OK, grant.resultData());
        runStartedServices();
        // virtualDisplay is private, so it is read by reflection to reach the display's callback
        // token.
        Field field = ScreenCastService.class.getDeclaredField("virtualDisplay");
        field.setAccessible(true);
        display = ((VirtualDisplay) field.get(service.get())).getToken();
        display.onResumed();
        idle();
    }

    private void assertCastingEnded() throws Exception {
        // After the display stops, an ended cast leaves no ScreenCapture display, a stopped
        // projection, no encoder, end of stream on the computer's socket and no notification.
        display.onStopped();
        idle();
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        for (Display d : displays.getDisplays()) assertFalse("ScreenCapture".equals(d.getName()));
        assertTrue(grant.stopped);
        assertNull(service.get().encoder);
        assertEquals(-1, computer.getInputStream().read());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void computerConnectionPlaysMusicAndAsksForScreenCapture() throws Exception {
        Intent projection = initAndConnect();
        assertEquals(ProjectionActivity.class.getName(), projection.getComponent().getClassName());
        // Playback starts off the test thread, so this polls for up to two seconds.
        for (int i = 0; i < 100 && (music == null || !music.isPlaying()); i++) Thread.sleep(20);
        assertTrue(music.isPlaying());
    }

    @Test
    public void refusedCaptureToastsAndCastsNothing() throws Exception {
        answerCapture(initAndConnect(), Activity.RESULT_CANCELED, null);
        assertEquals("user cancel", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(service.get().encoder);
    }

    @Test
    public void grantedCaptureCastsEncodedFramesBehindTheHeader() throws Exception {
        startCasting();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Screen casting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop casting", notification.actions[0].title);

        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        MediaCodec encoder = service.get().encoder;
        encoder.getInputBuffer(0).put(frame);
        encoder.queueInputBuffer(0, 0, frame.length, 0, 0);
        idle();

        DataInputStream in = new DataInputStream(computer.getInputStream());
        byte[] header = new byte[32];
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields. The field at offset 4 counts everything after the first 8 bytes:
        // the 24 remaining header bytes plus the payload. The payload length is therefore that
        // field minus 24, which the field at 28 must repeat.
        int length = fields.getInt(4) - 24;
        assertEquals(2, fields.getInt(8));
        assertEquals(0x00001000, fields.getInt(12));
        assertEquals(7, fields.getInt(16));
        assertEquals(1280, fields.getInt(20));
        assertEquals(720, fields.getInt(24));
        assertEquals(length, fields.getInt(28));
        byte[] data = new byte[length];
        in.readFully(data);
        // Byte 4 arriving intact shows the payload is the queued frame with its leading bytes
        // kept.
        assertEquals(frame[4], data[4]);
    }

    @Test
    public void stopCastingActionEndsCasting() throws Exception {
        startCasting();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The stop action wraps a service intent, and delivering it as a new start is what a tap
        // on the action does.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        assertCastingEnded();
    }

    @Test
    public void pulledPowerCableEndsCasting() throws Exception {
        startCasting();
        // The broadcast leads to a service start, which runs only through runStartedServices after
        // the looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        runStartedServices();
        assertCastingEnded();
    }

    @Test
    public void captureDisplayTurningOffEndsCasting() throws Exception {
        startCasting();
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        for (Display d : displays.getDisplays()) {
            // Only the capture display's state changes here; no intent or broadcast is sent.
            if ("ScreenCapture".equals(d.getName())) shadowOf(d).setState(Display.STATE_OFF);
        }
        idle();
        assertCastingEnded();
    }
}
