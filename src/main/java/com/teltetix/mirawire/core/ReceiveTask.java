/*
 * Runs on the finder's receive thread, reading datagrams from the shared socket until
 * stopRequested is set. Packets from source port 63630 whose first NUL-separated field contains
 * "type=wire" stop the finder and report the sender's IP to the listener, and all other packets
 * are only logged. The one-second socket timeout lets the loop see a stop request even when
 * nothing arrives, and an I/O error ends the thread.
 */
package com.teltetix.mirawire.core;

import com.teltetix.mirawire.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Handles all response packets received.
 *
 */
class ReceiveTask implements Runnable {

    final ProjectorFinder discovery;

    ReceiveTask(ProjectorFinder discovery) {
        this.discovery = discovery;
    }

    @Override
    public void run() {

        // Wakes startReceiveThread, which waits on this thread object; it holds that lock while
        // starting the thread, so this notify comes after its wait.
        synchronized (Thread.currentThread()) {
            Thread.currentThread().notify();
        }

        if (discovery.socket == null)
            return;

        try {
            // The 512 KiB buffer is reused for every packet, and receive() truncates longer
            // datagrams.
            byte[] buffer = new byte[1024 * 512];

            DatagramPacket datagramPacket = null;

            Logger.debug(ProjectorFinder.TAG, "start receiveing");

            // Set socket timeout so that receive() returns regularly and stopRequested gets checked
            discovery.socket.setSoTimeout(1000);

            while (true) {
                if (discovery.stopRequested) {
                    return;
                }


                datagramPacket = new DatagramPacket(buffer, buffer.length);
                try {


                    // Blocks for at most the one-second timeout, then the stop flag is checked
                    // again.
                    discovery.socket.receive(datagramPacket);


                    if (datagramPacket.getPort() == 63630) {
                        String udpUpdateData = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                        String[] fields = udpUpdateData.split("\0");
                        Logger.debug(ProjectorFinder.TAG, "datagramSocket receive:" + ((fields.length > 0) ? fields[0] : "null") + " from:" + datagramPacket.getAddress());

                        if (fields[0].contains("type=wire")) {
                            // stop() runs first, closing the socket and cancelling retries and the
                            // timeout, and the loop exits on its next check. The listener is
                            // called on this receive thread, not the main thread.
                            discovery.stop();
                            discovery.listener.onWireFound(datagramPacket.getAddress().getHostAddress());
                        }
                    } else { // Skip processing other packets.
                        String udpUpdateData = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                        String[] fields = udpUpdateData.split("\0");
                        Logger.debug(ProjectorFinder.TAG, "datagramSocket receive:" + ((fields.length > 0) ? fields[0] : "null") + " from:" + datagramPacket.getAddress());
                    }

                } catch (SocketTimeoutException te) {
                    Logger.debug(ProjectorFinder.TAG, "Search timeout");
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
