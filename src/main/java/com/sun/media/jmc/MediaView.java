package com.sun.media.jmc;

import com.sun.media.jmc.control.VideoRenderControl;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmc.event.VideoRendererListener;

import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.JComponent;

/**
 * A Swing component that shows the video of a MediaProvider. It registers with the provider, so
 * it repaints on each frame update, and paints through the provider's VideoRenderControl. The
 * provider must have its source set before the view is made.
 */
public class MediaView extends JComponent implements VideoRendererListener {

    private final MediaProvider mediaProvider;

    public MediaView(MediaProvider provider) {
        mediaProvider = provider;
        // Without this registration no frame update reaches videoFrameUpdated, and the view would
        // paint only when Swing asks it to.
        mediaProvider.addView(this);
    }

    public void videoFrameUpdated(VideoRendererEvent event) {
        // repaint only schedules a paint, so it may be called from whichever thread delivers the
        // frames.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        VideoRenderControl control = mediaProvider.getControl(VideoRenderControl.class);
        // Until a render control is available, nothing is drawn.
        if (control != null) {
            // The destination is the whole component area from its own origin, so resizing the
            // view changes where the frame goes.
            control.paintVideoFrame(g, new Rectangle(0, 0, getWidth(), getHeight()));
        }
    }
}
