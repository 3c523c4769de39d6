/*
 * Ties the encoder's lifetime to the virtual display: onResumed starts the service's encoder and
 * marks capturing, and onStopped stops and releases the encoder through stopEncoding.
 */
package com.teltetix.mirawire.service;

import android.hardware.display.VirtualDisplay;

import com.teltetix.mirawire.util.Logger;

class VirtualDisplayCallback extends VirtualDisplay.Callback {
    final ScreenCastService service;

    VirtualDisplayCallback(ScreenCastService service) {
        super();
        this.service = service;
    }

    @Override
    public void onPaused() {
        Logger.info(TAG, "onPaused");
        super.onPaused();
    }

    @Override
    public void onResumed() {
        Logger.info(TAG, "onResumed");
        super.onResumed();
        // The capturing check keeps a second resume from calling start on a codec that is already
        // running.
        if(!service.capturing)
            service.encoder.start();
        service.capturing = true;
    }

    @Override
    public void onStopped() {
        Logger.info(TAG, "onStopped");
        super.onStopped();
        service.stopEncoding();
    }

    private static final String TAG = "ScreenCastService";
}
