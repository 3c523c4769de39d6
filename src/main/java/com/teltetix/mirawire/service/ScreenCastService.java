/*
 * Mirrors the screen to one TCP client. An initadbmirror intent carrying a port starts
 * EventServerThread, which accepts the client and launches ProjectionActivity. That activity
 * returns the consent result with startmirror, and startScreenCapture then builds an H.264
 * encoder, its input Surface and a 1280x720 virtual display. EncoderCallback passes each encoded
 * buffer to sendFrame, which prefixes a 32-byte header and writes it to mirrorSocket. The encoder
 * starts only in VirtualDisplayCallback.onResumed. Teardown comes from stopmirror, a power
 * disconnect or the virtual display turning off.
 */
package com.teltetix.mirawire.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.teltetix.mirawire.R;
import com.teltetix.mirawire.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScreenCastService extends Service {
    private static int sequence = 0;
    /**
     * Set from the initadbmirror intent's port extra, which must be positive; static, so
     * EventServerThread reads it directly.
     */
    public static int eventPort = 0;

    protected ServerSocket eventServer;
    protected  static int nextSequence() {
        return ScreenCastService.sequence++;
    }
    DisplayManager displayManager;
    private PowerManager.WakeLock wakeLock;

    private MediaProjection mediaProjection;
    /**
     * -10001 means no consent result yet; onStartCommand uses the same value as the default for a
     * missing extra.
     */
    private int resultCode = -10001;
    private Intent resultData = null;


    boolean stopRequested;

    private Thread eventThread;
    private boolean captureStopped;
    private Notification notification;
    Socket mirrorSocket;

    private int densityDpi;

    private MediaProjectionManager projectionManager;
    MediaCodec encoder;
    /**
     * Set by VirtualDisplayCallback.onResumed when it starts the encoder and cleared by
     * stopEncoding. startScreenCapture returns early while it is set, and stopScreenCapture does
     * nothing unless it is set.
     */
    boolean capturing = false;
    private MediaFormat format;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private DisplayManager.DisplayListener displayListener;
    private PowerDisconnectReceiver powerReceiver;
    private boolean receiverRegistered = false;
    int width;
    int height;

    public ScreenCastService() {
        super();
     }


    /**
     * KEY_BIT_RATE is in bits per second, so 3000*1280 gives 3,840,000. Index 0 gives 3,840,000 at
     * 60 fps, index 1 doubles that to 7,680,000 at 60 fps, and any other index gives 3,840,000 at
     * 24 fps. startScreenCapture always passes 0.
     */
    private MediaFormat formatForQuality(int qualityIndex) {
        switch (qualityIndex) {
            case 0: return fetchVideoFormat(3000*1280, 60, 1);
            case 1: return fetchVideoFormat(3000*1280*2, 60, 1);
            default: return fetchVideoFormat(3000*1280, 24, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaFormat fetchVideoFormat(int byterate, int framerate, int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, byterate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return format;
    }

    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HostControlGateway");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Eight four-byte ints and four single bytes fill all 32 bytes, in little-endian order. The
     * second int, dataLength + 24, counts the bytes after the first two ints, so a 1000-byte frame
     * gives 1024. The buffer comes back with position 32, so callers use array() rather than
     * reading from position.
     */
    private ByteBuffer buildHeader(int w, int h, int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(32);
        header.order(ByteOrder.LITTLE_ENDIAN);
        int seq = nextSequence();
        header.putInt(seq);
        header.putInt(dataLength+24);
        header.putInt(2);
        header.put((byte)0);
        header.put((byte) 16);
        header.put((byte)0);
        header.put((byte)0);
        final int VISUAL_FORMAT_OSX_BGRA = 0x00000007;
        header.putInt(VISUAL_FORMAT_OSX_BGRA);
        header.putInt(w); // width
        header.putInt(h); // height
        header.putInt(dataLength); // dataLength
        return header;
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Called from EventServerThread after a client connects. The power receiver is registered
     * first, so unplugging during the consent prompt still sends stopmirror.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    final void requestProjectionPermission(){
        registerPowerReceiver();
        Intent projIntent = new Intent(this, ProjectionActivity.class);
        projIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(projIntent);
    }

    /**
     * closeEventServer nulls eventServer before the new thread starts. The old thread's accept
     * then fails, and because its own socket no longer matches eventServer, it skips closing the
     * new one.
     */
    private void startEventServer() {
        stopRequested = false;
        closeEventServer();
        eventThread = new EventServerThread(this);
        eventThread.start();
    }

    /**
     * Releases the wake lock, then, only if a server exists, closes a connected client and the
     * server and nulls both. Close failures are printed so the teardown carries on.
     */
    final void closeEventServer() {
        releaseWakeLock();
        if (eventServer != null) {
            if (mirrorSocket != null && mirrorSocket.isConnected()) {
                try {
                    mirrorSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mirrorSocket = null;
            }
            try {
                eventServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            eventServer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenCapture() {
        if (capturing) {
            Logger.debug(TAG, "already capture");
            return;
        }
        registerPowerReceiver();
        acquireWakeLock(this);
        captureStopped = false;

        Logger.debug(TAG, "startScreenCapture");
        // stopEncoding releases and nulls the encoder, so each new capture after a stop creates a
        // fresh one here.
        if (encoder == null) {
            try {
                encoder = MediaCodec.createEncoderByType("video/avc");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            setEncoderCallback();
            Logger.debug(TAG, "configure");
            format = formatForQuality(0);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "IllegalStateException", e);
        }

        inputSurface = encoder.createInputSurface();

        // If the stored result was cancelled or is absent, no virtual display is created, so
        // onResumed never fires and the encoder is never started.
        if (mediaProjection != null) {
            createVirtualDisplay();
        } else if (resultCode != Activity.RESULT_CANCELED && resultData != null) {
            acquireMediaProjection();
            createVirtualDisplay();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setEncoderCallback() {
        encoder.setCallback(new EncoderCallback(this));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // Frames rendered into inputSurface go straight to the encoder. The display listener is
        // registered only once the display exists and is removed in stopScreenCapture.
        virtualDisplay = mediaProjection
                .createVirtualDisplay("ScreenCapture",
                        width, height, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        inputSurface,
                        new VirtualDisplayCallback(this),
                        null);
        displayManager.registerDisplayListener(displayListener, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void acquireMediaProjection() {
        mediaProjection = projectionManager.getMediaProjection(resultCode,
                resultData);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void stopEncoding() {
        capturing = false;
        // The display turning off stops the encoding at once, and the system's onStopped for the
        // released display follows: the second call finds the encoder already released.
        if (encoder == null) return;
        encoder.stop();
        encoder.release();
        encoder = null;
        cancelNotification();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void buildNotification() {
        Intent stopMirrorIntent = new Intent(this,ScreenCastService.class);
        stopMirrorIntent.setAction("com.teltetix.mirawire.service.stopmirror");
        PendingIntent stopMirrorPendingIntent = PendingIntent.getService(this,0,stopMirrorIntent, 0);

        Bitmap appIcon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher );

        Notification.Builder builder = new Notification.Builder(this)
                .setLargeIcon(appIcon)
                .setSmallIcon(R.drawable.screen_casting_notification)
                .setContentTitle("Screen casting");

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop casting",stopMirrorPendingIntent);
        notification = builder.build();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initDisplay(){
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        displayListener = new DisplayChangeListener(this);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        dpy.getMetrics(metrics);
        width = 1280;
        height = 720;
        densityDpi = metrics.densityDpi;
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay();
    }
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
    /**
     * Routes the stop through onStartCommand as a stopmirror intent, so a broadcast stops capture
     * by the same path as the notification action.
     */
    final void requestStop() {
        Intent intent = new Intent(this, ScreenCastService.class);
        intent.setAction("com.teltetix.mirawire.service.stopmirror");
        startService(intent);
    }
    public void setProjectionResult(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
    }
    /**
     * Writes one header plus the payload per call, holding the service lock, so frames can't
     * interleave on the socket; flush sends the whole frame before returning. With no client the
     * frame is dropped after a log line, and IOExceptions go to the caller.
     */
    public void sendFrame(byte[] data, int width, int height) throws IOException {
        synchronized (this) {
            if (mirrorSocket != null) {
                BufferedOutputStream bos = new BufferedOutputStream(mirrorSocket.getOutputStream(), 16384);
                bos.write(buildHeader(width, height, data.length).array());
                bos.write(data);
                bos.flush();
                Logger.debug(TAG, "sentImageToServer(" + mirrorSocket.toString() + ") done.");
            } else {
                Logger.debug(TAG, "MirrorClientSocket is null.");
            }

        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScreenCapture() {

        if(!capturing)
            return;
        unregisterPowerReceiver();
        stopForeground(true);
        captureStopped = true;

        if (virtualDisplay == null) {
            return;
        }
        Logger.debug(TAG, "stopScreenCapture");
        displayManager.unregisterDisplayListener(displayListener);
        virtualDisplay.release();
        virtualDisplay = null;
        closeEventServer();
        stopMediaProjection();
    }
    /**
     * Registers at most once and reuses one receiver instance. It is synchronized because both the
     * event thread, through requestProjectionPermission, and startScreenCapture call it.
     */
    public synchronized void registerPowerReceiver() {
        if(!receiverRegistered) {
            if (powerReceiver == null) {
                powerReceiver = new PowerDisconnectReceiver(this);
            }
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            this.registerReceiver(powerReceiver, iFilter);
            receiverRegistered = true;
        }
    }

    public synchronized void unregisterPowerReceiver() {
        if(receiverRegistered) {
            this.unregisterReceiver(powerReceiver);
            receiverRegistered = false;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            String stateAction = intent.getAction();

            if(stateAction!=null) {
                Logger.debug(TAG, "State Action = " + stateAction);

            }
            if(stateAction!=null) {
                if(stateAction.equals("com.teltetix.mirawire.service.initadbmirror")) {
                    int port = intent.getIntExtra("port", -1);
                    Logger.debug(TAG, "port " + port);
                    if(port > 0) {
                        ScreenCastService.eventPort = port;
                        startEventServer();
                    }

                } else if(stateAction.equals("com.teltetix.mirawire.service.startmirror")) {
                    int resultCode = intent.getIntExtra("resultCode",-10001);
                    Intent resultData = intent.getParcelableExtra("resultData");
                    if(resultCode != -10001 && resultData != null) {
                        setProjectionResult(resultCode, resultData);
                        startScreenCapture();
                        buildNotification();
                        // buildNotification must run first, because startForeground reads the
                        // notification field it sets; startId serves as the notification id.
                        startForeground(startId, notification);
                    }

                } else if (stateAction.equals("com.teltetix.mirawire.service.stopmirror")) {
                    stopScreenCapture();
                } else {
                    Logger.debug(TAG, "receive action " + stateAction + " is not supported");
                }
            }
        }

        return START_NOT_STICKY;
    }

    private static final String TAG = "ScreenCastService";
}
