/*
 * While MainActivity keeps it registered, it watches tether state broadcasts. The first time USB
 * tethering is up, it brings MainActivity forward and reruns the check.
 */
package com.teltetix.mirawire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltetix.mirawire.util.Logger;
import com.teltetix.mirawire.util.UsbTetherLauncher;

class TetherStateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    TetherStateReceiver(MainActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Mirawire", "onReceive = "+intent.getAction());

        if (MainActivity.TETHER_STATE_ACTION.equals(intent.getAction())) {
            boolean tethered = UsbTetherLauncher.isUsbTethered(activity);
            Logger.debug("Mirawire", "is usb tethered = " + tethered);
            // The action fires on any tether change, so USB tethering is checked directly.
            // tetherPromptShown makes later broadcasts do nothing.
            if (tethered && !activity.tetherPromptShown) {
                activity.tetherPromptShown = true;
                Intent i = new Intent(activity, MainActivity.class);
                // CLEAR_TOP returns to the existing MainActivity and removes activities above it
                // in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                activity.startTetherCheck();
            }
        }
    }
}
