package com.sun.media.jmcimpl.plugins.javapeer;

import java.util.List;

/**
 * Receives the metadata that a parser finds, with the media time it was found at.
 */
public interface MetadataListener {

    /**
     * The time is boxed; parsers pass a double through autoboxing.
     */
    void onMetadata(Double time, List<Metadata> metadataList);
}
