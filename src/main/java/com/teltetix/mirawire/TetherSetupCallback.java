/*
 * Receives the readiness result for MainActivity. When ready, it starts a projector search that
 * reports to DeviceSearchCallback. Otherwise it shows tether help or a toast, depending on
 * tethering support.
 */
package com.teltetix.mirawire;

import android.widget.Toast;

import com.teltetix.mirawire.core.ProjectorFinder;
import com.teltetix.mirawire.core.ReadinessCallback;
import com.teltetix.mirawire.util.UsbTetherLauncher;

class TetherSetupCallback implements ReadinessCallback {
    final MainActivity activity;

    TetherSetupCallback(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReady() {
        // The search callback gets this object as its owner so it can reach the activity.
        ProjectorFinder finder = new ProjectorFinder(new DeviceSearchCallback(this));
        finder.search();
    }

    @Override
    public void onNotReady() {
        UsbTetherLauncher launcher = new UsbTetherLauncher(activity);
        if (launcher.isTetheringSupported()){
            activity.showUsbTetherDialog();
        } else {
            Toast.makeText(activity, "Device not support tethering", Toast.LENGTH_SHORT).show();
        }
    }
}
