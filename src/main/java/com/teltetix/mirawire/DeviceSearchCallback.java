/*
 * Handles the result of a projector search. A timeout shows a short toast. A found address stops
 * tether broadcasts and opens the setup screen with that address.
 */
package com.teltetix.mirawire;

import android.content.Intent;
import android.widget.Toast;

import com.teltetix.mirawire.core.ProjectorListener;
import com.teltetix.mirawire.activity.AirSetupActivity;

class DeviceSearchCallback implements ProjectorListener{
    final TetherSetupCallback owner;

    DeviceSearchCallback(TetherSetupCallback owner){
        this.owner = owner;
    }

    @Override
    public void onSearchTimeout() {
        Toast.makeText(owner.activity, "No valid Mirawire is found", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWireFound(String ipAddress) {
        // This unregisters first, so that later tether broadcasts cannot rerun the readiness check
        // while setup is open.
        owner.activity.unregisterTetherReceiver();
        Intent setupIntent = new Intent(owner.activity, AirSetupActivity.class);
        setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setupIntent.putExtra("com.teltetix.deviceip", ipAddress);
        owner.activity.startActivity(setupIntent);
    }
}
