/*
 * Plays one URI by forwarding each plugin_ hook of AbstractPlayerPeer to a DShowEngine, most of
 * them under the player's lock. The engine either comes from a caller that already probed the URI
 * or from plugin_setSource, which probes only when none is held. getMediaPeer lazily builds a
 * DShowMedia sharing that engine. Property snapshots arrive through syncMovieProperties, and
 * plugin_provideCleanContext or a null source releases the engine.
 */
package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmcimpl.AbstractPlayerPeer;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.Utils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URI;

class DShowPlayer extends AbstractPlayerPeer implements PlayerPeer {
    
    private DShowEngine engine = null;
    private DShowMedia mediaPeer = null;
    
    private DShowPlayer() throws MediaException {
        engine = null;
        mediaPeer = null;
        this.platformCoordinatesTopDown = true;
        earlyTaskLoop = true;
    }
    
    public DShowPlayer(DShowEngine theEngine, URI theURI) throws MediaException {
        this();
        // The engine is stored before setSource so that plugin_setSource, which probes only when
        // engine is null, keeps it; uri is stored normalized, while setSource gets the URI as
        // passed.
        engine = theEngine;
        uri = theURI.normalize();
        setSource(theURI);
    }
    
    public DShowPlayer(URI theURI) throws MediaException {
        this();
        setSource(theURI);
    }
    
    public DShowPlayer(DShowMedia thePeer, DShowEngine theEngine, URI theURI) throws MediaException {
        // Setting mediaPeer lets getMediaPeer return the existing DShowMedia instead of building a
        // second one.
        this(theEngine, theURI);
        mediaPeer = thePeer;
    }

    @Override
    public synchronized MediaPeer getMediaPeer() {
        // Built only while an engine is held, otherwise null is returned; the DShowMedia
        // constructor reads the engine's properties and keeps no reference because this player is
        // non-null, and it leaves uri unset, hence the copy.
        if (mediaPeer == null && engine != null) {
            mediaPeer = new DShowMedia(this, engine);
            mediaPeer.uri = uri;
        }
        return mediaPeer;
    }
    
    @Override
    public void finalize() {
        dispose();
    }
    
    @Override
	protected synchronized double plugin_getMediaTime() {
		return engine.getMediaTime(this);
	}    
    
    @Override
	protected synchronized boolean plugin_newFrame() {
		return engine.newFrame(this);
	}

	
    @Override
	protected synchronized void plugin_pause() {
		engine.pause();
	}
    
    @Override
	protected synchronized void plugin_start() {
        engine.play();
    }
    
    @Override
	protected synchronized void plugin_stop() {
        engine.stop();
    }

    /**
     * Afterwards engine is null until plugin_setSource probes a new URI.
     */
    @Override
    protected synchronized void plugin_provideCleanContext() {
    	if (null != engine) {
        	engine.ReleaseResources();
    	}
        engine = null;
    }
    
    /**
     * Only eventID goes into the queued task, which is handed to the base class executor rather
     * than handled here.
     */
    synchronized void sendMediaEvent(int eventID, long param) {
        getExecutor().execute(new Execute_mediaEvent(eventID));
    }
    
    @Override
	protected synchronized void plugin_prerollMovie() {
        if (engine != null) {
            synchronized(this) {
                engine.preroll();
            }
        }
    }
    
    
    
    @Override
	protected synchronized void plugin_setBalance(float newBalance) {
		engine.setBalance(newBalance);
    }
    
    /**
     * Fader level recorded by plugin_setFader and never passed to the engine.
     */
    float g_fader = 0.0f;
    
    @Override
	protected synchronized void plugin_setFader(float newFader) {
    	g_fader = newFader;
	}
    
	@Override
	protected synchronized void plugin_setRate(double newRate) {
		engine.setRate(newRate);
    }

    @Override
    protected synchronized void plugin_setSource(URI uri) {
        if (null == uri) {
            if (null != engine) {
                engine.ReleaseResources();
            }
            engine = null;
            return;
        }
        // An engine supplied by a constructor is kept; otherwise the URI is probed with this
        // player passed along, and a null result leaves engine null.
        if (null == engine) {
            engine = DShowEngine.canPlay(uri, true, this);
        }
        if (null != engine) {
            earlyTaskLoop = true;
        }
    }

    @Override
    protected synchronized void plugin_setMediaTime(double time) {
        engine.setMediaTime(time);
    }

    /** in seconds
     */
    @Override
    protected synchronized void plugin_setStopTime(double time) {
        engine.setStopTime(time);
    }

    /** in seconds
     */
    @Override
    protected synchronized void plugin_setStartTime(double time) {
        engine.setStartTime(time);
    }
    
    @Override
    protected boolean plugin_endOfMedia() {
        return engine.eom(this);
    }
    
    @Override
    protected synchronized void plugin_getMovieProperties() {
        synchronized(this) {
            engine.getMovieProperties(this);
        }
    }
    
    @Override
	protected synchronized void plugin_setVolume(float newVolume) {
    	newVolume = engine.setVolume(newVolume);
    }
    
    @Override
	protected void plugin_transferFrame(int[] pixels, int frameWidth, 
			int frameHeight) {
		// The engine fills the caller's pixel array for a frame of the given width and height.
		engine.transferFrame(pixels, frameWidth, frameHeight);
	}
    
    @Override
	protected void plugin_postTransferFrame(BufferedImage bi) {
		Utils.markImageDirty(bi);
	}
    
    @Override
	protected void plugin_postImageCreate(BufferedImage bi) {
    	//Make sure the new image is managed
		Utils.restoreImageAcceleration(bi);
	}

    /**
     * Packs the separate values into one NativePlayerPeerProperties, width and height becoming
     * imageSize, so the base class receives them in a single call.
     */
    void syncMovieProperties(int myWidth, int myHeight, double myDuration,
            double myRate, double myBufferProgressTime, double myMediaTime,
            float myVolume, float myBalance, float myFader) {
        NativePlayerPeerProperties nppProps = new NativePlayerPeerProperties();
        nppProps.imageSize = new Dimension(myWidth, myHeight);
        nppProps.duration = myDuration;
        nppProps.rate = myRate;
        nppProps.bufferProgressTime = myBufferProgressTime;
        nppProps.mediaTime = myMediaTime;
        nppProps.volume = myVolume;
        nppProps.balance = myBalance;
        // the fader is kept on the Java side, not taken from the engine
        nppProps.fader = g_fader;
        super.syncMovieProperties(nppProps);
    }
}
