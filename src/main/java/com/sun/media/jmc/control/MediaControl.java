package com.sun.media.jmc.control;

/**
 * A control that MediaProvider hands out for its media.
 */
public interface MediaControl {

    /**
     * Controls are fetched by their interface class, as MediaView does; this name is what the
     * control reports about itself.
     */
    String getName();
}
