/*
 * Plays a bundled raw sound through a MediaPlayer created with the event thread's service as
 * context. run returns as soon as playback starts, and the completion callback releases the
 * player.
 */
package com.teltetix.mirawire.service;

import android.media.MediaPlayer;

import com.teltetix.mirawire.R;

class MusicPlayerThread extends Thread implements MediaPlayer.OnCompletionListener {
    final EventServerThread serverThread;

    MusicPlayerThread(EventServerThread serverThread) {
        super();
        this.serverThread = serverThread;
    }

    @Override
    public void run() {
        MediaPlayer mp = MediaPlayer.create(this.serverThread.service, R.raw.ezcast_music);
        mp.setOnCompletionListener(this);
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }
}
