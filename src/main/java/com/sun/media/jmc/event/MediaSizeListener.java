package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the changes of the video frame size.
 */
public interface MediaSizeListener extends EventListener {

    /**
     * The new size arrives in the event, so the listener need not query a control.
     */
    void mediaSizeChanged(SizeChangedEvent event);
}
