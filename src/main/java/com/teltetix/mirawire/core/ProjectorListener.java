package com.teltetix.mirawire.core;

/**
 * onWireFound is called from the receive thread, and onSearchTimeout from the main thread.
 */
public interface ProjectorListener {

    /**
     * Called when projector has been found.
     *
     * @param ip the ip address of found projector
     */
    void onWireFound(String ip);

    /**
     * Called when no projector is responded on search
     */
    void onSearchTimeout();
}
