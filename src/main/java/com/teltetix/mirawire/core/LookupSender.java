/*
 * Broadcasts one lookup datagram to port 63630 on the broadcast address of each up, non-loopback
 * interface, using the finder's shared socket, then schedules a RetryTask on the finder's
 * main-thread handler. The retry delay starts at the finder's current interval and grows by one
 * second per send up to six, so repeated lookups space out while a search runs. Send errors are
 * printed and do not stop the retry from being scheduled.
 */
package com.teltetix.mirawire.core;

import com.teltetix.mirawire.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Send lookup command to request projectors for information.
 *
 */
class LookupSender implements Runnable {

    final ProjectorFinder discovery;

    LookupSender(ProjectorFinder discovery) {
        this.discovery = discovery;
    }

    @Override
    public void run() {
        Logger.debug(ProjectorFinder.TAG, "sendLookupCommand thread");

        synchronized (this) {
            Logger.debug(ProjectorFinder.TAG, "sendLookupCommand thread:" + discovery.socket);
            // After stop() the socket is null, so nothing is sent and no retry is scheduled.
            if (discovery.socket == null) {
                return;
            }

            try {

                ArrayList<InetAddress> addresses = ProjectorFinder
                        .getBroadcastAddresses();
                for (InetAddress address : addresses) {
                    byte[] bytes;

                    bytes = new byte[]{
                            0x30, 0x3a, 0x33
                    };

                    // Same port the finder binds and that ReceiveTask accepts replies from.
                    DatagramPacket dp = new DatagramPacket(bytes, bytes.length, address, 63630);
                    discovery.socket.send(dp);
                }
            } catch (SocketTimeoutException te) {
                te.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                synchronized (this) {
                    // A pending retry is cancelled before the new one is created, so it is
                    // replaced rather than queued twice.
                    if (discovery.retryTask != null) {
                        discovery.handler.removeCallbacks(discovery.retryTask);
                        discovery.retryTask = null;
                    }

                    discovery.retryTask = new RetryTask(this);
                }

                // Loop to retry for found projectors after the retry interval.
                if (discovery.searching) {
                    // Posts only while searching, so after stop() the new task is created but
                    // never run.
                    discovery.handler.postDelayed(discovery.retryTask,
                            discovery.retryIntervalSec * 1000);
                }

                // Example: after search() resets the interval to 1, the retries run after 1, 2, 3,
                // 4, 5, 6, 6, ... seconds.
                discovery.retryIntervalSec++;
                // Retry interval is capped at 6 seconds.
                if (discovery.retryIntervalSec > 6) {
                    discovery.retryIntervalSec = 6;
                }
            }
        }
    }
}
