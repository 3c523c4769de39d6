package com.teltetix.mirawire.core;

/**
 * Being invoked when any projector not responding for discovery(search) after a certain time.
 *
 */
class SearchTimeoutTask implements Runnable {
    final ProjectorFinder discovery;

    SearchTimeoutTask(ProjectorFinder discovery) {
        this.discovery = discovery;
    }

    @Override
    public void run() {
        // Reports the timeout first, then stops the search and cancels any pending retry.
        if(discovery.listener!=null) {
            discovery.listener.onSearchTimeout();
        }

        discovery.stop();
    }
}
