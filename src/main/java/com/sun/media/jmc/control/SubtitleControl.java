/*
 * Declares subtitle queries and switches; setSubtitleLanguage may throw
 * OperationUnsupportedException, which is unchecked, so callers need not catch it.
 */
package com.sun.media.jmc.control;

import com.sun.media.jmc.OperationUnsupportedException;

import java.util.Locale;

/**
 * Controls the subtitles of the media.
 */
public interface SubtitleControl extends MediaControl {

    boolean containsSubtitles();

    boolean displaySubtitles(boolean display);

    void setSubtitleLanguage(Locale language) throws OperationUnsupportedException;
}
