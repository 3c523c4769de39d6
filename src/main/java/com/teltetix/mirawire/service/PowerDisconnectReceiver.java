/*
 * Broadcast receiver that ScreenCastService registers for power-disconnect events. On
 * ACTION_POWER_DISCONNECTED it calls requestStop, which sends the stopmirror action back to the
 * service instead of stopping capture directly.
 */
package com.teltetix.mirawire.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltetix.mirawire.util.Logger;

class PowerDisconnectReceiver extends BroadcastReceiver {
    final ScreenCastService service;

    PowerDisconnectReceiver(ScreenCastService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive = " + intent.getAction());
        if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            service.requestStop();
        }
    }

    private static final String TAG = "ScreenCastService";
}
