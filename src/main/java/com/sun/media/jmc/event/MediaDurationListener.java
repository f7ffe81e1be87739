package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the changes of the media duration.
 */
public interface MediaDurationListener extends EventListener {

    /**
     * Can fire more than once, as the duration may first be unknown and then become known.
     */
    void mediaDurationChanged(DurationChangedEvent event);
}
