package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the download progress of the media.
 */
public interface BufferDownloadListener extends EventListener {

    /**
     * The event gives progress as seconds of media, not bytes.
     */
    void mediaDownloadProgressChanged(BufferDownloadedProgressChangedEvent event);
}
