/*
 * Drives playback of one native movie handle, moviePtr, by implementing the plugin_ hooks of
 * AbstractPlayerPeer as guarded native calls. plugin_setSource creates and opens the handle;
 * ReleaseResources or a failed open resets it to 0. After that, most hooks do nothing,
 * plugin_getMediaTime returns negative infinity, and plugin_newFrame and plugin_endOfMedia throw
 * OperationUnsupportedException. Rate changes are held in g_lastRateSet while deferRateChange is
 * true and applied when plugin_start runs. plugin_getMovieProperties refreshes native state and
 * publishes a NativePlayerPeerProperties snapshot of the cached fields.
 */
package com.sun.media.jmcimpl.plugins.corevideo;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.OperationUnsupportedException;
import com.sun.media.jmcimpl.AbstractPlayerPeer;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;

import java.awt.Dimension;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;

class CoreVideoPlayer extends AbstractPlayerPeer implements
        PlayerPeer {
    
    /**
     * These are cached movie properties that syncMovieProperties copies into each snapshot; of
     * them, only mediaTime and volume are assigned after construction in this class.
     */
    private int width = 0;
    private int height = 0;
    private double duration = Double.NEGATIVE_INFINITY;
    private double rate = 1.0;
    private double bufferProgressTime = Double.NEGATIVE_INFINITY;
    private double mediaTime = 0.0;
    private float volume = 1.0f;
    private float balance = 0.0f;
    private float fader = 0.0f;         /* TODO : <----- make this have some effect */
    /**
     * 0 means no movie is open; every guarded hook tests this before calling native code.
     */
    private long moviePtr = 0L;
    /**
     * True while stopped or paused, so plugin_setRate only records the rate; plugin_start clears
     * it, and plugin_pause and plugin_stop set it again.
     */
    private boolean deferRateChange = true;
    private CoreVideoMedia mediaPeer = null;
    
    native boolean _open(long moviePtr, String uriStr, String libPath, String userDir);
    native void _preroll(long moviePtr);
    native void _getMovieProperties(long moviePtr);
    native long _initMovie();
    native void _play(long moviePtr);
    native boolean _eom(long moviePtr);
    native long _getCurrentPosition(long moviePtr);
    native void _transferFrame(long moviePtr, int [] frameBuffer);
    native void _destroy(long moviePtr);
    native boolean _newFrame(long moviePtr);
    native double _getMediaTime(long moviePtr);
    native double _setMediaTime(long moviePtr, double newTimeInSec);
    native double _setStopTime(long moviePtr, double endTime);
    native double _setStartTime(long moviePtr, double startTime);
    native void _setAutoRepeat(long moviePtr, boolean flag);
    native double _setRate(long moviePtr, double newRate);
    native double _stop(long moviePtr);
    native float _setVolume(long moviePtr, float newVolume);
    native float _setBalance(long moviePtr, float newBalance);
    
    public CoreVideoPlayer() throws MediaException {
        super();
        earlyTaskLoop = true;
        deferRateChange = true;
    }
    
    /**
     * Adopts an already-created media peer and native handle instead of opening one through
     * plugin_setSource.
     */
    public CoreVideoPlayer(CoreVideoMedia thePeer, long theMovie)
    throws MediaException {
        this();
        this.mediaPeer = thePeer;
        this.moviePtr = theMovie;
    }
    
    public synchronized MediaPeer getMediaPeer() {
        // Without a supplied peer and with no open movie, this returns null.
        if (mediaPeer == null && moviePtr != 0) {
            // Built lazily from uri, and initialised so that its tracks are read.
            mediaPeer = new CoreVideoMedia(uri);
            mediaPeer.initMedia();
        }
        return mediaPeer;
    }
    
    /** Releases resources used by this instance. */
    public void finalize() {
        dispose();
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized double plugin_getMediaTime() {
        // With no movie the result is Double.NEGATIVE_INFINITY rather than an exception.
        if (moviePtr != 0L) {
            return _getMediaTime(moviePtr);
        }
        return Double.NEGATIVE_INFINITY;
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized boolean plugin_newFrame() {
        
        if (moviePtr != 0L) {
            return _newFrame(moviePtr);
        }
        // Unlike plugin_getMediaTime, a missing movie is reported by throwing, with the source URI
        // in the message.
        throw new OperationUnsupportedException("bad movie : " + uri);
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_pause() {
        
        if (moviePtr != 0L) {
            // Pausing uses the same native _stop as plugin_stop, and both re-enable rate deferral
            // so that rate requests made meanwhile wait for the next start.
            deferRateChange = true;
            _stop(moviePtr);
        }
    }
    
    /**
     * @GuardedBy(this)
     */
    protected synchronized void plugin_start() {
        if (moviePtr != 0L) {
            // Deferral is cleared before the stored rate is applied, so a plugin_setRate arriving
            // after this point goes straight to native code. The rate is set before _play so
            // playback begins at it. Example: plugin_setRate(2.0) while stopped only stores 2.0;
            // plugin_start then calls _setRate(2.0) and then _play.
            deferRateChange = false;
            native_SetRate(g_lastRateSet);
            _play(moviePtr);
        }
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_stop() {
        if (moviePtr != 0L) {
            deferRateChange = true;
            _stop(moviePtr);
        }
    }
    
    protected synchronized void plugin_provideCleanContext() {
        ReleaseResources();
    }
    
    private void ReleaseResources() {
        // =================================================================
        // Release all native resources but not the object itself.
        // The native movie is destroyed while holding currentImagePump.
        // =================================================================
        if (moviePtr != 0L) {
            // Zeroing moviePtr inside the same lock that guards _destroy means any later guarded
            // hook sees 0 and skips native calls on the destroyed handle.
            synchronized (currentImagePump) {
                _destroy(moviePtr);
                moviePtr = 0;
            }
        }
    }
    
    /**
     * Not synchronized itself; its callers plugin_start and plugin_setRate hold this lock.
     */
    private void native_SetRate(double newRate) {
        if (moviePtr != 0L) {
            _setRate(moviePtr, newRate);
        }
    }
    
    private synchronized void sendMediaEvent(int eventID, long param) {
        // Wraps eventID in an Execute_mediaEvent and submits it to the executor returned by
        // getExecutor.
        getExecutor().execute(new Execute_mediaEvent(eventID));
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_prerollMovie() {
        
        if (moviePtr != 0L) {
            if (moviePtr != 0L) {
                synchronized (this) {
                    // Asks the native layer to preroll the open movie; with no movie this hook
                    // does nothing.
                    _preroll(moviePtr);
                }
            }
        }
    }
    
    protected synchronized void plugin_setBalance(float newBalance) {
        if (moviePtr != 0L) {
            _setBalance(moviePtr, newBalance);
        }
    }
    
    /**
     * The value of the fader.
     *
     * @GuardedBy(this)
     */
    float g_fader = 0.0f;
    
    /**
     * Set the fader for this player peer.
     *
     * @param newFader fader value.
     * @GuardedBy(this)
     */
    protected synchronized void plugin_setFader(float newFader) {
        // The value is only stored; no native call is made.
        g_fader = newFader;
    }
    
    /**
     * The last requested rate; applied when playback starts.
     */
    double g_lastRateSet = 1.0;
    
    /**
     * If the player is playing, then set the new rate, otherwise save it so it
     * can be set later.
     * @param newRate
     * @GuardedBy(this)
     */
    protected synchronized void plugin_setRate(double newRate) {
        // The rate is recorded even when applied at once, so the next plugin_start reapplies the
        // most recent value.
        g_lastRateSet = newRate;
        if (!deferRateChange) {
            native_SetRate(newRate);
        }
    }
    
    /**
     * Set the media used by this player.
     * @param uri the media to be played, or null to release the current one
     * @GuardedBy(this)
     */
    protected synchronized void plugin_setSource(URI uri) {
        // A null URI closes the current movie and leaves moviePtr at 0.
        if (null == uri) {
            ReleaseResources();
            return;
        }
        
        String uriStr = uri.toASCIIString();
        
        String libPath = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.library.path");
            }   
        }); 
        String userDir = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("user.dir");
            }   
        });
        
        // The new handle is stored before opening so the failure branch can destroy it. A failed
        // open throws nothing and leaves the player with no movie.
        moviePtr = _initMovie();
        
        boolean opened = _open(moviePtr , uriStr, libPath, userDir);
        
        if (!opened) {
            // A failed open destroys the handle from _initMovie and clears the field.
            _destroy(moviePtr);
            moviePtr = 0L;
        }
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    /**
     * Set the media time.
     * @param newTimeInSec
     * @GuardedBy(this)
     */
    protected synchronized void plugin_setMediaTime(double newTimeInSec) {
        if (moviePtr != 0L) {
            _setMediaTime(moviePtr, newTimeInSec);
        }
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_setStopTime(double stopTimeInSec) {
        if (moviePtr != 0L) {
            _setStopTime(moviePtr, stopTimeInSec);
        }
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_setStartTime(double startTimeInSec) {
        if (moviePtr != 0L) {
            _setStartTime(moviePtr, startTimeInSec);
        }
    }
    
    protected boolean plugin_endOfMedia() {
        if (moviePtr != 0L) {
            // With no movie, OperationUnsupportedException is thrown below instead of a value
            // being returned.
            return _eom(moviePtr);
        }
        throw new OperationUnsupportedException();
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_getMovieProperties() {
        if (moviePtr != 0L) {
            synchronized (this) {
                // Native properties are refreshed first, then the current media time is cached, so
                // the snapshot built next carries that time.
                _getMovieProperties(moviePtr);
                mediaTime = _getMediaTime(moviePtr);
                syncMovieProperties();
            }
        }
    }
    
    protected final void syncMovieProperties() {
        // Fields are copied under this lock so the snapshot is consistent, then handed to the
        // syncMovieProperties overload that takes NativePlayerPeerProperties. A new Dimension is
        // built from the cached width and height each time.
        NativePlayerPeerProperties newProperties =
                new NativePlayerPeerProperties();
        synchronized (this) {
            newProperties.imageSize = new Dimension(width, height);
            newProperties.duration = duration;
            newProperties.rate = rate;
            newProperties.bufferProgressTime = bufferProgressTime;
            newProperties.mediaTime = mediaTime;
            newProperties.volume = volume;
            newProperties.balance = balance;
            newProperties.fader = fader;
        }
        syncMovieProperties(newProperties);
    }
    
    // =========================================================
    // ** MUST BE SYNCHRONIZED FOR PEER OBJECT **
    // =========================================================
    protected synchronized void plugin_setVolume(float volume) {
        if (moviePtr != 0L) {
            // Keeps the value _setVolume returns rather than the requested one, so later snapshots
            // report what the native side reports.
            this.volume = _setVolume(moviePtr, volume);
        }
    }
    
    protected void plugin_transferFrame(int[] frameBuffer, int width, int height) {
        // Copies the current native frame into frameBuffer; only the handle and the buffer are
        // passed to native code.
        _transferFrame(moviePtr, frameBuffer);
    }
}
