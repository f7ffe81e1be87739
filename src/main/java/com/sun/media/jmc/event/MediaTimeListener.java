package com.sun.media.jmc.event;

import java.util.EventListener;

/**
 * Receives the notification times it was registered for.
 */
public interface MediaTimeListener extends EventListener {

    /**
     * One listener may hold several times; getNotificationTime tells which one fired.
     */
    void notificationTimeReached(MediaTimeEvent event);
}
