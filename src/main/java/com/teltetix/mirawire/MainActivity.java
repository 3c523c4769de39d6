/*
 * Main screen. It shows whether USB debugging is on, offers help for enabling it, and starts the
 * tether readiness check. Starting the check registers a tether-state receiver, then hands a
 * TetherSetupCallback to the checker. That receiver can bring this screen back and rerun the
 * check. A main-looper handler times the tap-count toggle for debug mode.
 */
package com.teltetix.mirawire;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.teltetix.mirawire.core.DebugSettings;
import com.teltetix.mirawire.core.ReadinessChecker;
import com.teltetix.mirawire.help.HelpDialog;
import com.teltetix.mirawire.help.UsbTetherHelpFragment;

public class MainActivity extends Activity {
    static String TETHER_STATE_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
    int tapCount;
    /**
     * TetherStateReceiver sets this the first time it sees USB tethering, and nothing clears it.
     * So the relaunch and recheck happen at most once per activity instance.
     */
    boolean tetherPromptShown;

    private TetherStateReceiver tetherReceiver;
    private final int onValue = 1;
    private final int offValue = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable resetTapRunnable = new ResetTapCountTask(this);
    /**
     * This flag stops a second registration. It also avoids unregistering a receiver that is not
     * registered, which would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private void updateDebugButton() {
        // A missing ADB setting reads as off, and any nonzero value counts as on.
        int state = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, offValue);
        if (state != offValue) {
            findViewById(R.id.button_debug_setting).setBackgroundResource(R.drawable.usb_mirror_on);
        } else {
            findViewById(R.id.button_debug_setting).setBackgroundResource(R.drawable.usb_mirror_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is refreshed on each resume, so it shows changes made in system settings
        // while the app was away.
        updateDebugButton();
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered while the user is in the tether settings, and goes with
        // the activity.
        unregisterTetherReceiver();
        super.onDestroy();
    }

    private void showDebugHelp() {
        new HelpDialog().show(getFragmentManager(), "DebugHelpFragment");
    }

    final void showUsbTetherDialog(){
        new UsbTetherHelpFragment().show(getFragmentManager(), "UsbTetherFragment");
    }

    final void startTetherCheck() {
        ReadinessChecker checker = new ReadinessChecker();
        // The receiver is registered before the check begins, so broadcasts sent during the check
        // reach TetherStateReceiver.
        registerTetherReceiver();
        checker.check(this, new TetherSetupCallback(this));
    }

    /**
     * This method and unregisterTetherReceiver are synchronized to keep the flag in step with the
     * real registration. The receiver object is built once and reused.
     */
    public synchronized void registerTetherReceiver(){
        if (!receiverRegistered){
            if (tetherReceiver == null) tetherReceiver = new TetherStateReceiver(this);
            IntentFilter filter = new IntentFilter(TETHER_STATE_ACTION);
            this.registerReceiver(tetherReceiver, filter);
            receiverRegistered = true;
        }
    }

    public synchronized void unregisterTetherReceiver(){
        if (receiverRegistered) {
            this.unregisterReceiver(tetherReceiver);
            receiverRegistered = false;
        }
    }

    // Ten quick taps (each within 200 ms of the last) toggle the debug mode.
    public void onClickCenterView(View src) {
        tapCount++;
        // Each tap cancels the pending reset and schedules a new one 200 ms later. The count grows
        // only while taps keep coming.
        uiHandler.removeCallbacks(resetTapRunnable);
        uiHandler.postDelayed(resetTapRunnable, 200L);
        if (tapCount == 10) {
            DebugSettings.toggleDebugMode(this);
            Toast.makeText(this, "Debug enabled:" + DebugSettings.isDebugMode(this), Toast.LENGTH_SHORT).show();
            // The count is cleared here too, so an eleventh quick tap starts again at 1 instead of
            // going past 10.
            tapCount = 0;
        }
    }

    public void onClickDevelopSetting(View src) {
        int state = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, offValue);
        if (state == offValue) {
            showDebugHelp();
        } else {
            Toast.makeText(this, "Enabled, plug in USB cable for mirroring", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickSetting(View src) {
        startTetherCheck();
    }
}
