package com.sun.media.jmcimpl.plugins.javapeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns input data into output data and hands each result to the listeners registered for its
 * class.
 */
public abstract class Decoder<I extends MediaData, O extends MediaData> implements MediaDataListener<I> {

    /**
     * Keyed by the exact data class: updateListeners looks up data.getClass(), so a subclass does
     * not reach listeners registered for its superclass.
     */
    private final Map<Class<?>, List<MediaDataListener<O>>> listeners =
            new HashMap<Class<?>, List<MediaDataListener<O>>>();

    public abstract boolean isInitialized();

    /**
     * Drops the decoding state, so the next input starts afresh, as after a seek.
     */
    public void reset() {
    }

    public synchronized void addMediaDataListener(MediaDataListener<O> listener, Class<? extends O> dataClass) {
        List<MediaDataListener<O>> list = listeners.get(dataClass);
        if (list == null) {
            list = new ArrayList<MediaDataListener<O>>();
            listeners.put(dataClass, list);
        }
        // A listener added twice is called twice.
        list.add(listener);
    }

    public synchronized void removeMediaDataListeners() {
        listeners.clear();
    }

    /**
     * Listeners run while this decoder's lock is held.
     */
    protected synchronized void updateListeners(O data) {
        List<MediaDataListener<O>> list = listeners.get(data.getClass());
        if (list != null) {
            for (MediaDataListener<O> listener : list) {
                listener.onDataAvailable(data);
            }
        }
    }
}
