/*
 * Drives one native GStreamer playback pipeline behind the AbstractPlayerPeer contract.
 * plugin_setSource creates the pipeline and stores its handle in peerInfo, where 0 means no
 * pipeline, so every native call first checks that handle. The native side reports back through
 * two objects passed at creation. FrameHolder raises a new-frame flag that the rendering side
 * consumes, and EventHandler records end of stream, preroll and fresh media info.
 * plugin_getMovieProperties polls the pipeline and merges the answer with the cached GSTMediaPeer
 * description, so duration and seekability are known before the pipeline can report them. rate,
 * stateEOS and mediaPeer are shared with those callbacks and are guarded by the peer's monitor in
 * most places.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmcimpl.AbstractPlayerPeer;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.Utils;

import java.net.URI;
import java.util.EnumSet;

class GSTPlayerPeer extends AbstractPlayerPeer {
    private long peerInfo;
    private GSTMediaPeer mediaPeer;

    private native long nativeSetURI(String source, Object frameHolder, Object eventHandler);
    private native void nativeDestroyPeer(long peerInfo);
    private native int nativePlay(long peerInfo);
    private native int nativePause(long peerInfo);
    private native int nativeStop(long peerInfo);
    private native void nativeSetMediaTime(long peerInfo, long value, double rate);
    private native void nativeSetRate(long peerInfo, double rate);
    private native void nativeSetVolume(long peerInfo, double volume);
    private native void nativeSetStopTime(long peerInfo, long value, double rate);
    private native void nativeSetStartTime(long peerInfo, long value, double rate);

    /**
     * Mapping of GStreamer's state change return values.
     */
    private static enum StateChangeReturn {
        FAILURE(0),
        SUCCESS(1),
        ASYNC(2),
        NO_PREROLL(3);

        private int value;

        StateChangeReturn(int value) {
            this.value = value;
        }

        /**
         * Unknown codes map to FAILURE. For example, forInt(7) returns FAILURE.
         */
        static StateChangeReturn forInt(int value) {
            for(StateChangeReturn item : values()) if(item.value == value) return item;

            return FAILURE;
        }
    }

    //specifies playing speed
    private double rate = 1.0F;
    //holds EOS state
    private boolean stateEOS = false;

    private FrameHolder frameHolder = new FrameHolder();
    private EventHandler eventHandler = new EventHandler();

    @Override
    protected synchronized void plugin_setSource(URI source) {
        if(source != null) {
            // The normalized URI string is passed to native code together with both callback
            // objects. A returned handle of 0 means the pipeline could not be built.
            peerInfo = nativeSetURI(GSTUtils.normalize(source).toString(), frameHolder, eventHandler);

            if (peerInfo == 0L) {
                throw new MediaException("Could not create GStreamer peer");
            }

            // The availability event is queued on the executor and is not delivered on this
            // thread.
            sendMediaEvent(eventMediaAvailable);
        } else {
            // A null source releases the pipeline.
            plugin_provideCleanContext();
        }
    }

    @Override
    protected synchronized void plugin_provideCleanContext() {
        if (peerInfo != 0L) {
            // The pipeline is stopped before it is destroyed. Zeroing the handle afterwards makes
            // every later transport call a no-op, and the rate and end-of-stream state go back to
            // their defaults for the next source.
            plugin_stop();
            nativeDestroyPeer(peerInfo);
            peerInfo = 0L;
            mediaPeer = null;
            rate = 1.0F;
            stateEOS = false;
        }
    }

    @Override
    protected void plugin_getMovieProperties() {
        NativePlayerPeerProperties result = new NativePlayerPeerProperties();
        // The native query runs outside the peer lock. It yields null when no pipeline exists, and
        // then nothing is synced.
        MovieProperties props = MovieProperties.queryProperties(peerInfo);
        if (props == null) {
            return;
        }

        synchronized (this) {
            result.imageSize = (mediaPeer != null ? mediaPeer.getFrameSize() : GSTMediaPeer.EMPTY_VIDEO_SIZE);
            result.duration = describedDuration(props.getDuration());
            // After end of stream, the position is reported as the duration, so it stays at the
            // end until a seek clears stateEOS.
            result.mediaTime = (stateEOS ? result.duration : props.getMediaTime());
            result.volume = props.getVolume();
            result.rate = this.rate;
        }

        syncMovieProperties(result);
    }

    @Override
    protected void setCaps(NativePlayerPeerProperties nppProps) {
        nppProps.caps = EnumSet.noneOf(PlayerPeer.Capabilities.class);
        nppProps.caps.add(PlayerPeer.Capabilities.isLightweight);
        nppProps.caps.add(PlayerPeer.Capabilities.supportsRate);
        nppProps.caps.add(PlayerPeer.Capabilities.supportsVolume);
        
        // Seeking is offered only for a finite duration. For example, if the pipeline still
        // reports infinity but the cached description says 120 s, supportsSeeking is added.
        if (describedDuration(nppProps.duration) != Double.POSITIVE_INFINITY) {
            nppProps.caps.add(PlayerPeer.Capabilities.supportsSeeking);
        }
    }

    @Override
    protected void plugin_prerollMovie() {
        if (peerInfo != 0L) {
            // Pausing the pipeline is what prerolls it. In every other case the preroll event
            // arrives later through EventHandler.handle_preroll.
            StateChangeReturn ret = StateChangeReturn.forInt(nativePause(peerInfo));
            /*
             * If the pipeline cannot preroll the return value is NO_PREROLL,
             * so the preroll event is sent from here.
             */
            if (ret == StateChangeReturn.NO_PREROLL) {
                sendMediaEvent(eventPrerollComplete);
            }
        }
    }

    @Override
    protected void plugin_start() {
        if (peerInfo != 0L) {
            nativePlay(peerInfo);
        }
    }

    @Override
    protected void plugin_pause() {
        if (peerInfo != 0L) {
            nativePause(peerInfo);
        }
    }

    @Override
    protected void plugin_stop() {
        if (peerInfo != 0L) {
            nativeStop(peerInfo);
        }
    }

    @Override
    protected void plugin_setMediaTime(double now) {
        // Seekability is judged from the last synced properties, so a stream with an infinite
        // duration always throws here.
        if (!isSeekable()) {
            throw new MediaException("Seeking is not available");
        }

        if (peerInfo != 0L) {
            // The target goes through Utils.reduceValue with bounds 0 and the duration, and is
            // then sent in nanoseconds with the current rate.
            now = Utils.reduceValue(now, 0, getDuration());
            nativeSetMediaTime(peerInfo, GSTUtils.toNanoseconds(now), getRate());
        }

        // Cleared even without a pipeline, so that reported media time no longer sticks at the
        // duration.
        stateEOS = false;
    }

    @Override
    protected void plugin_setStopTime(double stopTime) {
        if (peerInfo != 0L) {
            stopTime = Utils.reduceValue(stopTime, 0, getDuration());
            nativeSetStopTime(
                    peerInfo, GSTUtils.toNanoseconds(stopTime), getRate());
        }
    }

    @Override
    protected void plugin_setStartTime(double startTime) {
        if (peerInfo != 0L) {
            startTime = Utils.reduceValue(startTime, 0, getDuration());
            nativeSetStartTime(
                    peerInfo, GSTUtils.toNanoseconds(startTime), getRate());
        }
    }

    @Override
    protected void plugin_setRate(double newRate) {
        // Rate 0 means paused. For example, a change from 0 to 2 sets the native rate and calls
        // start(), while a change from 1 to 0 only calls pause(). The stored rate changes in both
        // cases, and an equal rate changes nothing.
        if (newRate == rate) {
            //nop
            return;
        } else if (peerInfo != 0L && newRate != 0) {
            nativeSetRate(peerInfo, newRate);
            /*
             * A previous rate of zero paused playback, so it has to be
             * started again.
             */
            if (this.rate == 0) {
                start();
            }
        } else { //no peer or newRate == 0
            pause();
        }

        this.rate = newRate;
    }

    @Override
    protected synchronized void plugin_setVolume(float newVolume) {
        if (peerInfo != 0L) {
            nativeSetVolume(peerInfo, newVolume);
        }
    }

    /**
     * Balance and fader have no pipeline counterpart, so both are ignored.
     */
    @Override
    protected void plugin_setBalance(float newBalance) {
    }

    @Override
    protected void plugin_setFader(float newFader) {
    }

    @Override
    protected boolean plugin_newFrame() {
        // Reading the flag also clears it, so each rendered frame is reported once.
        return frameHolder.hasNewFrame();
    }

    @Override
    protected void plugin_transferFrame(int[] outData, int width, int height) {
        frameHolder.transferFrame(outData, width, height);
    }

    @Override
    protected double plugin_getMediaTime() {
        // Returns the value from the last properties sync and does not query the pipeline.
        synchronized (currentProps) {
            return currentProps.mediaTime;
        }
    }

    @Override
    public synchronized MediaPeer getMediaPeer() {
        return mediaPeer;
    }

    @Override
    protected boolean plugin_endOfMedia() {
        // Always false. End of stream is tracked in stateEOS and shows up only as media time equal
        // to the duration.
        return false;
    }

    /* ****************************************************************
     * Utility methods
     * ****************************************************************
     */

    /**
     * Until the pipeline answers, the duration is the one in the description of the source.
     */
    private double describedDuration(double duration) {
        // Falls back only when the pipeline reports an infinite duration and a description is
        // cached. The cache check keeps getMediaPeer from starting a new native probe.
        if (duration == Double.POSITIVE_INFINITY && uri != null && GSTMediaPeer.hasBeenCached(uri)) {
            return GSTMediaPeer.getMediaPeer(uri).getDuration();
        }
        return duration;
    }

    private final boolean isSeekable() {
        synchronized (currentProps) {
            return currentProps.duration != Double.POSITIVE_INFINITY;
        }
    }

    private void sendMediaEvent(int mediaEvent) {
        // Events run on the executor, so listeners never run on the thread that raised them,
        // including native callback threads.
        getExecutor().execute(new Execute_mediaEvent(mediaEvent));
    }

    //called from native
    private class FrameHolder {
        private boolean newFrameFlag = false;

        private native void nativeTransferFrame(long peerInfo, int[] outData, int width, int height);

        //handlers
        private void preroll() {
            render();
        }

        private synchronized void render() {
            // Set both on preroll and on each rendered frame, so the first prerolled frame also
            // counts as new.
            newFrameFlag = true;
        }

        /*
         * Returns whether a new frame was rendered since the last call and
         * clears the flag.
         */
        public synchronized boolean hasNewFrame() {
            boolean result = newFrameFlag;
            //prepare for new pulse
            newFrameFlag = false;

            return result;
        }

        public synchronized void transferFrame(int[] outData, int width, int height) {
            // Synchronized on the holder, so a copy never overlaps a flag update. The frame is
            // copied by native code from the current pipeline handle into outData.
            nativeTransferFrame(peerInfo, outData, width, height);
        }
    }

    /**
     * Handed to nativeSetURI as the target of pipeline callbacks. Nothing in the Java code calls
     * these handlers.
     */
    private class EventHandler {
        private void handle_eos(long position) {
            synchronized(GSTPlayerPeer.this) {
                stateEOS = true;
            }
        }

        private void handle_buffering(int percent) {

        }

        private void handle_preroll() {
            sendMediaEvent(eventPrerollComplete);
        }

        private void handle_media_info(GSTMediaInfo mediaInfo) {
            synchronized(GSTPlayerPeer.this) {
                // Replaces the description with fresh pipeline info and caches it under the
                // current URI. If the info is null, mediaPeer becomes null and nothing is cached.
                mediaPeer = GSTMediaPeer.createMediaPeer(uri, mediaInfo);
            }
        }
    }

    /**
     * Snapshot of the pipeline's duration and position in nanoseconds and its volume, converted to
     * seconds and float for the peer properties.
     */
    private static class MovieProperties {
        private static native MovieProperties nativeQueryProperties(long peerInfo);

        private long duration;
        private long mediaTime;
        private double volume;

        private MovieProperties(long duration, long mediaTime, double volume) {
            this.duration = duration;
            this.mediaTime = mediaTime;
            this.volume = volume;
        }

        static MovieProperties queryProperties(long peerInfo) {
            // Without a pipeline, no native call is made and the result is null.
            return (peerInfo != 0L ? nativeQueryProperties(peerInfo) : null);
        }

        double getDuration() {
            return GSTUtils.toSeconds(duration);
        }

        double getMediaTime() {
            return GSTUtils.toSeconds(mediaTime);
        }

        float getVolume() {
            return (float)volume;
        }
    }
}
