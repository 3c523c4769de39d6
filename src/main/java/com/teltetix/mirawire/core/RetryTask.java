/*
 * Runs on the finder's handler after the retry delay, clearing the finder's retryTask reference
 * and sending the next lookup.
 */
package com.teltetix.mirawire.core;

/**
 * Repeat lookup command for discovery.
 *
 */
class RetryTask implements Runnable {

    final LookupSender sender;

    RetryTask(LookupSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        synchronized (this) {
            sender.discovery.retryTask = null;
        }

        sender.discovery.sendLookup();
    }
}
