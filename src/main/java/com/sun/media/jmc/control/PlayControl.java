/*
 * Declares the playback operations that a MediaProvider hands out as a control. Position, bounds
 * and rate are set and read back in seconds. Notification times pair a time with a
 * MediaTimeListener. The add and remove pairs register listeners for state, duration, download
 * progress and frame size events.
 */
package com.sun.media.jmc.control;

import com.sun.media.jmc.OperationUnsupportedException;
import com.sun.media.jmc.event.BufferDownloadListener;
import com.sun.media.jmc.event.MediaDurationListener;
import com.sun.media.jmc.event.MediaSizeListener;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.event.MediaTimeListener;

/**
 * Controls playback: start and pause, position, bounds, rate, repetition and the listeners that
 * follow them. Times are in seconds.
 */
public interface PlayControl extends MediaControl {

    void play();

    void pause();

    boolean isPlaying();

    /**
     * OperationUnsupportedException extends MediaException, a RuntimeException, so callers are not
     * forced to catch it from these setters or from addNotificationTime.
     */
    double setMediaTime(double time) throws OperationUnsupportedException;

    double getMediaTime();

    double setStartTime(double time) throws OperationUnsupportedException;

    double getStartTime();

    double setStopTime(double time) throws OperationUnsupportedException;

    double getStopTime();

    double getDuration();

    double setRate(double rate);

    double getRate();

    /**
     * MediaTimeEvent.getNotificationTime returns the time exactly as it was added here, so a
     * listener can pass that same value to removeNotificationTime.
     */
    void addNotificationTime(double time, MediaTimeListener listener, boolean isRepeating)
            throws OperationUnsupportedException;

    void addNotificationTime(double time, MediaTimeListener listener)
            throws OperationUnsupportedException;

    void removeNotificationTime(double time, MediaTimeListener listener);

    boolean isNotificationTimeSupported();

    void setRepeating(boolean repeat);

    boolean isRepeating();

    void setPlayCount(int count);

    int getPlayCount();

    void setCurrentPlayCount(int count);

    int getCurrentPlayCount();

    void addMediaStateListener(MediaStateListener listener);

    void removeMediaStateListener(MediaStateListener listener);

    void addMediaDurationListener(MediaDurationListener listener);

    void removeMediaDurationListener(MediaDurationListener listener);

    void addBufferDownloadListener(BufferDownloadListener listener);

    void removeBufferDownloadListener(BufferDownloadListener listener);

    void addMediaSizeListener(MediaSizeListener listener);

    void removeMediaSizeListener(MediaSizeListener listener);
}
