/*
 * Plugs the FLV format into the generic MediaPlayer by supplying its parts: a FlvParser for files
 * or network sources, an MP3 audio decoder and a VP6 video decoder.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.plugins.javapeer.AudioDecoder;
import com.sun.media.jmcimpl.plugins.javapeer.MediaParser;
import com.sun.media.jmcimpl.plugins.javapeer.MediaPlayer;
import com.sun.media.jmcimpl.plugins.javapeer.VideoDecoder;
import com.sun.media.jmcimpl.plugins.mp3.MP3Decoder;

import java.io.File;
import java.net.URI;

class ON2FlashPlayer extends MediaPlayer
{

	public ON2FlashPlayer(URI uri)
			throws MediaException {
		super(uri);
	}

	public MediaParser getMediaParser(File mediaFile) {
		return new FlvParser(mediaFile);

	}

	public MediaParser getMediaParser(MediaNetworkProvider ms) {
		return new FlvParser(ms);
	}

	public AudioDecoder getAudioDecoder() {
		return new MP3Decoder();
	}

	public VideoDecoder getVideoDecoder(
			int width, int height) {
		// The product is computed in long so that large sizes cannot overflow int. For example,
		// 70000 by 70000 gives 4.9e9, fails the check, and falls back to the default 1280 by 544
		// decoder; non-positive sizes fall back the same way.
		if (width > 0 &&
				height > 0 &&
				(long) width * height < Integer.MAX_VALUE)
			return new VP6Decoder(width, height);
		else
			return new VP6Decoder();
	}
}
