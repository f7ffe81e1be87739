/*
 * Contract for a player back end. A peer is bound to a source URI and controlled through start,
 * stop, pause and setters for time, rate, volume, balance and fader. It posts MediaEvents to a
 * supplied queue, paints video frames into AWT Graphics and reports its Capabilities. PeerManager
 * creates peers through providers, checks getCapabilities for isLightweight and calls dispose on
 * peers it rejects.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.control.VideoControl;
import com.sun.media.jmc.event.MediaEvent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public interface PlayerPeer {
	public enum MediaState {
		invalid,// media is in invalid state, no further operation is permitted
		onlyHasURI, // media has only URI it's ready to accept setSource call
		binding, // Peer initialization are in progress
		mediaAvailable,
		prerolling,
		paused,
		playing
	}

	/**
	 * Features a peer may offer; PeerManager reads isLightweight when a caller asks for
	 * lightweight playback only.
	 */
	public enum Capabilities {
		isLightweight,
		supportsPositioning,
		supportsSeeking,
		supportsVolume,
		supportsBalance,
		supportsFader,
		supportsNotificationTimes,
		supportsRate
	}

    void setSource(URI source) throws MediaException;

    MediaPeer getMediaPeer();

    /**
     * PeerManager calls this on a newly created peer that it discards for lacking isLightweight.
     */
    void dispose();
	
	public void start();

	public void stop();

	public void pause();

	public void setMediaTime(double mediaTime) throws MediaException;

	public double getMediaTime();

	public void setStartTime(double startTime) throws MediaException;

	public double getStartTime();

	public void setStopTime(double stopTime) throws MediaException;

	public double getStopTime();

	public double getDuration();

    public void setRate(double rate);

    public double getRate();
    
    public void setVolume(float volume);
    
    public float getVolume();
    
    public void setBalance(float balance);
    
    public float getBalance();

    public void setFader(float fader);

    public float getFader();
    
    public void setEventQueue(BlockingQueue<MediaEvent> eventQueue);
    
    public void setNotificationTimes(List<Double> times);
    
    public void setAutoRepeat(boolean autoRepeat);
    
    public void paintVideoFrame(Graphics go, Rectangle bounds);
    
    public void paintVideo(Graphics go, Rectangle rectSource, Rectangle rectDest);
		
	public void setResizeBehavior(VideoControl.ResizeBehavior resizeBehavior);
	
	/**
	 * PeerManager checks the returned set for isLightweight, so a lightweight peer must include
	 * that entry to be kept in lightweight-only lookups.
	 */
	public Set<Capabilities> getCapabilities();
	
	public Dimension getFrameSize();
}
