/*
 * Runs 200 ms after the last tap on MainActivity and clears its tap count.
 */
package com.teltetix.mirawire;

class ResetTapCountTask implements Runnable{
    final MainActivity activity;

    ResetTapCountTask(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.tapCount = 0;
    }
}
