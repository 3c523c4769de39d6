package com.teltetix.mirawire.core;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.mirawire.util.Logger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A class provide "Search" functions for discovering projectors.
 *
 */
public class ProjectorFinder {

    /** The socket. */
    DatagramSocket socket;

    /** The stop requested. */
    protected boolean stopRequested;

    /** Whether a search is in progress. */
    boolean searching;

    /** The receive thread */
    private Thread receiveThread;

    /** The retry task. */
    protected Runnable retryTask;

    /**
     * Seconds until the next lookup broadcast. search() resets it to 1, and each send raises it by
     * one up to a cap of 6.
     */
    int retryIntervalSec = 1;
    final Handler handler;
    ProjectorListener listener;

    private Runnable timeoutTask;

    {
        // Handler is bound to the main looper, so retry and timeout tasks run on the UI thread
        // whichever thread posts them.
        handler = new Handler(Looper.getMainLooper());
    }

    public ProjectorFinder(ProjectorListener listener) {
        this.listener = listener;
        // The timeout task is created once per finder. stop() only cancels it, so a later search()
        // posts it again.
        timeoutTask = new SearchTimeoutTask(this);
    }

    /**
     * Open socket, and start searching thread
     */
    private void openSocket() {
        // This guard makes a repeated search() reuse the open socket and the running receive
        // thread.
        if (socket == null && receiveThread == null) {
            try {
                socket = createSocket();
                // Broadcast must be enabled before LookupSender sends to the interface broadcast
                // addresses.
                socket.setBroadcast(true);

                startReceiveThread();

            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    private void startReceiveThread() {
        stopRequested = false;

        receiveThread = new Thread(new ReceiveTask(this));

        // wait until receive thread started. It is started while this thread holds the lock, so its
        // notify cannot come before the wait.
        synchronized (receiveThread) {
            receiveThread.start();
            try {
                receiveThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the lookup command.
     */
    final void sendLookup() {
        Logger.debug(TAG, "sendLookupCommand");
        // Send lookup request asynchronously.
        new Thread(new LookupSender(this)).start();
    }

    static final String TAG = "MiraWire";

    /**
     * Gets the broadcast address for network connection.
     *
     * @return the broadcast	address
     */
    static ArrayList<InetAddress> getBroadcastAddresses() {
        // Collects the broadcast address of every up, non-loopback interface. An empty list means
        // no lookup packet is sent.
        ArrayList<InetAddress> interfaceAddresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            NetworkInterface ni;

            // Iterate through the interfaces
            while (interfaces.hasMoreElements()) {
                ni = interfaces.nextElement();

                if (ni == null)
                    continue;

                if (ni.isLoopback())
                    continue;
                if (!ni.isUp())
                    continue;

                Logger.info(TAG, "Found non-loopback, up interface:" + ni);
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    Logger.info(TAG, "Found address: " + address);
                    if (address != null) {
                        InetAddress broadcast = address
                                .getBroadcast();
                        if (broadcast != null) {
                            interfaceAddresses.add(broadcast);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On failure an empty list is returned, so the lookup sends nothing.
            interfaceAddresses = new ArrayList<>();
        } catch (NullPointerException e) {
        }
        return interfaceAddresses;
    }

    public synchronized void search() {
        openSocket();
        // If no socket could be opened, the search does nothing and no timeout is scheduled.
        if (socket == null) {
            return;
        }
        Logger.debug(TAG, "Clear projector list");
        searching = true;
        retryIntervalSec = 1;
        sendLookup();
        // If no device answers within 6 seconds, SearchTimeoutTask reports the timeout and stops
        // the search.
        handler.postDelayed(timeoutTask, 6000); // timeout after 6 sec
    }

    /**
     * Created socket for discovery.
     * @return DatagramSocket
     * @throws SocketException
     */
    protected DatagramSocket createSocket() throws SocketException {
        DatagramSocket datagramSocket;
        try {
            // The socket is created unbound so SO_REUSEADDR can be set before it binds port 63630
            // on all local addresses.
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress((InetAddress) null, 63630));
        } catch (SocketException e) {
            e.printStackTrace();
            // Falls back to an ephemeral port when 63630 cannot be bound.
            datagramSocket = new DatagramSocket();
        }
        return datagramSocket;
    }

    /**
     * Stops current asynchronous searching, closes the socket and sets stopRequested
     * to true, which tells receiveThread to exit.
     */
    public void stop() {
        searching = false;

        if (receiveThread != null) {
            // Because of the 1 s socket timeout, the receive loop sees this flag within about a
            // second.
            stopRequested = true;
            receiveThread = null;
        }

        // Closing the socket also makes a blocked receive() throw, which ends the receive thread.
        synchronized (this) {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

}
