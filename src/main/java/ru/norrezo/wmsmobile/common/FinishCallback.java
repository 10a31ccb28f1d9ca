/*
 * Callback interface with one no-argument method, onFinish, for notice of completion.
 */
package ru.norrezo.wmsmobile.common;

public interface FinishCallback {
    public void onFinish();
}
