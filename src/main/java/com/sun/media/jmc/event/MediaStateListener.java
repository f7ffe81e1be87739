package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the changes of the playback state.
 */
public interface MediaStateListener extends EventListener {

    /**
     * Each method receives the event whose state matches its name.
     */
    void playerStarted(MediaStateEvent event);

    void playerStopped(MediaStateEvent event);

    void endOfMediaReached(MediaStateEvent event);

    void playerRepeated(MediaStateEvent event);
}
