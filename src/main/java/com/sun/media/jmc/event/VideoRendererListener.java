package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the video frame updates.
 */
public interface VideoRendererListener extends EventListener {

    /**
     * MediaView implements this and repaints on every call.
     */
    void videoFrameUpdated(VideoRendererEvent event);
}
