package com.sun.media.jmc.control;

import com.sun.media.jmc.track.MediaTrack;

import java.util.List;

/**
 * Lists the tracks of the media and turns them on or off.
 */
public interface TrackControl extends MediaControl {

    List<MediaTrack> getMediaTracks();

    /**
     * Tracks are passed back as the objects getMediaTracks listed; MediaTrack has no equals of its
     * own.
     */
    void enableTrack(MediaTrack track);

    void disableTrack(MediaTrack track);

    boolean isEnabled(MediaTrack track);
}
