/*
 * Opens the URI given as the first argument in a MediaProvider, shows its video in a window, and
 * plays it in a loop.
 */
package com.sun.media.jmc.example;

import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.MediaView;

import java.net.URI;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the media at the URI given on the command line in a window.
 */
public class Play {

    public static void main(final String[] args) throws Exception {
        final MediaProvider provider = new MediaProvider(new URI(args[0]));
        // invokeAndWait builds the window on the Swing event thread and returns only after it is
        // shown, so playback starts after the view exists.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(args[0]);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new MediaView(provider));
                frame.setSize(640, 480);
                frame.setVisible(true);
            }
        });
        provider.setRepeating(true);
        provider.play();
    }
}
