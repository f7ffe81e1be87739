package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * Receives media data from the stage before it.
 */
public interface MediaDataListener<T> {

    /**
     * Called on the thread of the stage that delivers the data.
     */
    void onDataAvailable(T data);
}
