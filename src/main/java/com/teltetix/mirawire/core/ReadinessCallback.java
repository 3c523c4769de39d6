/*
 * Receives the result of a readiness check, either ready or not ready.
 */
package com.teltetix.mirawire.core;

public interface ReadinessCallback {
    void onReady();
    void onNotReady();

}
