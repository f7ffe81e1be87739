package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * Decodes compressed audio packets into PCM frames.
 */
public abstract class AudioDecoder extends Decoder<CompressedAudioData, AudioFrameData> {
}
