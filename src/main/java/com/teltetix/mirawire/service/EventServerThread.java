/*
 * Runs the event server for ScreenCastService on the static eventPort. Each accepted connection
 * replaces the service's mirrorSocket, so sendFrame writes to the newest client. Each connection
 * also starts a MusicPlayerThread and, on Lollipop or later, has the service ask for
 * screen-projection consent. The loop ends when accept throws, for example after closeEventServer
 * closes the socket.
 */
package com.teltetix.mirawire.service;

import android.os.Build;

import com.teltetix.mirawire.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class EventServerThread extends Thread {
    final ScreenCastService service;

    EventServerThread(ScreenCastService service) {
        super();
        this.service = service;
    }


    @Override
    public void run() {
        ServerSocket server = null;
        try {
            // server keeps this thread's own socket, so the finally block can tell whether the
            // service has since swapped in another.
            server = service.eventServer = new ServerSocket(ScreenCastService.eventPort);
            Logger.debug(TAG, "eventPort = " + ScreenCastService.eventPort);
            service.eventServer.setReuseAddress(true);

            // accept() blocks without a timeout
            service.eventServer.setSoTimeout(0);
            while (!service.stopRequested
                    && !Thread.currentThread().isInterrupted()) {
                Logger.debug(TAG, "waiting event");
                Socket client = service.eventServer.accept();
                // Only one client is kept: the previous mirror socket is closed before the new one
                // takes its place.
                if (service.mirrorSocket != null) service.mirrorSocket.close();
                service.mirrorSocket = client;

                Logger.debug(TAG, " got event connection from " + service.mirrorSocket.toString());

                Thread playMusic = new MusicPlayerThread(this);
                playMusic.start();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    service.requestProjectionPermission();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A later init request may have opened a new server, which this thread leaves open.
            if (service.eventServer == server) service.closeEventServer();
        }
    }

    private static final String TAG = "ScreenCastService";
}
