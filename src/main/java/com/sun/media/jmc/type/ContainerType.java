package com.sun.media.jmc.type;

import java.util.Arrays;

/**
 * A kind of media file: its container, a description, the file extensions (without the dot) and
 * the MIME types it goes by. Two types with the same values are equal, so a list of the types of
 * several providers can hold each one once.
 */
public class ContainerType {

    public enum Container {
        AIFF,
        ASF,
        AU,
        AVI,
        FLV,
        FXM,
        MIDI,
        MOV,
        MP3,
        MP4,
        MPEG1,
        OGG,
        WAVE,
        CUSTOM
    }

    private final Container container;
    private final String description;
    private final String[] extensions;
    private final String[] mimeTypes;

    public ContainerType(Container container, String description, String[] extensions,
            String[] mimeTypes) {
        this.container = container;
        this.description = description;
        // The arrays are kept, not copied, so changing one after construction changes equals and
        // hashCode too.
        this.extensions = extensions;
        this.mimeTypes = mimeTypes;
    }

    public Container getContainer() {
        return container;
    }

    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContainerType)) {
            return false;
        }
        ContainerType other = (ContainerType) obj;
        // description may be null. The arrays compare by content and order, so {"ogg","ogv"}
        // differs from {"ogv","ogg"}.
        return container == other.container
                && (description == null ? other.description == null : description.equals(other.description))
                && Arrays.equals(extensions, other.extensions)
                && Arrays.equals(mimeTypes, other.mimeTypes);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals checks, which keeps it consistent with equals;
        // description and MIME types are left out.
        return container.hashCode() * 31 + Arrays.hashCode(extensions);
    }

    @Override
    public String toString() {
        // Null when no description was given.
        return description;
    }
}
