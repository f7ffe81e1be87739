package com.sun.media.jmc.control;

import com.sun.media.jmc.OperationUnsupportedException;

import java.util.Locale;

/**
 * Controls the sound: volume from 0 to 1, mute, and balance and fader from -1 to 1.
 */
public interface AudioControl extends MediaControl {

    float setVolume(float volume);

    float getVolume();

    void setMute(boolean mute);

    boolean isMuted();

    float setBalance(float balance);

    float getBalance();

    float setFader(float fader);

    float getFader();

    /**
     * Only the language setter may throw OperationUnsupportedException; the level setters return a
     * float instead.
     */
    void setAudioLanguage(Locale language) throws OperationUnsupportedException;
}
