package com.teltetix.mirawire.service;

import android.os.Build;

import com.teltetix.mirawire.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;

class EventServerThread extends Thread {
    final ScreenCastService service;

    EventServerThread(ScreenCastService service) {
        super();
        this.service = service;
    }


    @Override
    public void run() {
        try {
            service.eventServer = new ServerSocket(ScreenCastService.eventPort);
            Logger.debug(TAG, "eventPort = " + ScreenCastService.eventPort);
            service.eventServer.setReuseAddress(true);

            // accept() blocks without a timeout
            service.eventServer.setSoTimeout(0);
            while (!service.stopRequested
                    && !Thread.currentThread().isInterrupted()) {
                Logger.debug(TAG, "waiting event");
                service.mirrorSocket = service.eventServer.accept();

                Logger.debug(TAG, " got event connection from " + service.mirrorSocket.toString());

                Thread playMusic = new MusicPlayerThread(this);
                playMusic.start();
                if(Build.VERSION.SDK_INT>=21) {
                    service.requestProjectionPermission();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            service.closeEventServer();
        }
    }

    private static final String TAG = "ScreenCastService";
}
