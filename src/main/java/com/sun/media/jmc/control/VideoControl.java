package com.sun.media.jmc.control;

import com.sun.media.jmc.OperationUnsupportedException;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Controls how the video is shown.
 */
public interface VideoControl extends MediaControl {

    /**
     * How a frame is fitted into the destination: None keeps its size, Preserve scales it to fit
     * and keeps its aspect ratio, Stretch fills the destination.
     */
    public enum ResizeBehavior {
        None,
        Preserve,
        Stretch
    }

    Dimension getFrameSize();

    void setResizeBehavior(ResizeBehavior behavior);

    void setSourceRegion(Rectangle rect);

    /**
     * Full screen may be refused by throwing, so callers must be ready for
     * OperationUnsupportedException.
     */
    void setFullScreen(boolean mode) throws OperationUnsupportedException;
}
