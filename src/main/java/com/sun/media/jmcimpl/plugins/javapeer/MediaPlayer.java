/*
 * Plays one media source by reading compressed packets from a parser, passing them to audio and
 * video decoders, sending decoded audio to an AudioRenderer and handing each decoded video frame
 * out at its presentation time, when its image is kept for painting. Subclasses supply the parser
 * and decoders; setSource opens the source and must read a first packet before the video decoder
 * is built, so that width and height from metadata are known. start, stop and setMediaTime run on
 * the caller's thread, while the decode loop runs on a PlayerThread. The two sides share the
 * volatile state field, the clock and currentTime, and meet on lock, where startPlayerLoop and
 * stop wait for the thread's isStarted flag. Playback, stop, end-of-media, frame and
 * notification-time events go to an event queue only when one has been set.
 */
package com.sun.media.jmcimpl.plugins.javapeer;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.OperationUnsupportedException;
import com.sun.media.jmc.control.VideoControl;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaTimeEvent;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmcimpl.Logger;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.plugins.on2.ON2FlashMedia;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Acts as the parser's metadata listener, which fills width, height, duration and frame rate, and
 * as the sink for decoded video frames, which the player thread passes to onDataAvailable once the
 * clock reaches each frame's time.
 */
public abstract class MediaPlayer implements PlayerPeer, MetadataListener, MediaDataListener<VideoFrameData> {

    private static final float DEFAULT_VOLUME = 1.0f;
    private static final float DEFAULT_BALANCE = 0f;
    public static final double AUDIO_BUFFER_MAX_DURATION = 1.0;

    /**
     * The per-track queries below ignore trackIndex and return the same fixed value for every
     * index.
     */
    public int getTrackType(final int trackIndex) {
        return -1;
    }

    public String getTrackFormat(final int trackIndex) {
        return "GOOD";
    }

    public float getSampleRate(final int trackIndex) {
        return 0.0f;
    }

    public int getChannels(final int trackIndex) {
        return -1;
    }
    long totalFrames = 0L;
    /**
     * Width and height stay 0 until the parser reports them through onMetadata; setSource passes
     * them to getVideoDecoder, and paintVideoFrame divides by them to keep the aspect ratio.
     */
    private int width = 0;
    private int height = 0;
    private int pixelBytes = 0;
    private int totalTracks = 0;
    private boolean hasAudioTrack = false;
    private boolean hasVideoTrack = false;
    private URI uri = null;
    private Image image = null;
    private float rate = 1.0f;
    private float videoDataRate = 1.0f;
    private float audioDataRate = 1.0f;
    /**
     * Used in the player loop as one frame period of 1/frameRate seconds, so it stays 29.97 unless
     * metadata reports a framerate.
     */
    private float frameRate = 29.97f;
    private boolean canSeek = true;
    private double stopPosition = 0.0;
    private double currentPosition = 0.0;
    /**
     * Null means never read from a renderer or never set; the getters then fall back to 1.0 and
     * 0.0, and setSource carries these cached values over to a new AudioRenderer.
     */
    private Float volume = null;
    private Float balance = null;
    /**
     * Optional: every place that posts an event checks for null first, so without a queue playback
     * runs without events.
     */
    private BlockingQueue<MediaEvent> eventQueue;
    private PlayerThread playerThread;
    /**
     * Counts the frames handed to onDataAvailable for the current player; the count goes into each
     * VideoRendererEvent.
     */
    private int frameNumber = 0;
    /**
     * True until the first start or setMediaTime, and while true getCurrentTime reports startTime
     * instead of the saved position, so the first start begins at the start time.
     */
    private boolean firstTimePlay = true;
    private boolean keepAspectRatio = true;
    private boolean autoRepeat = false;
    /**
     * NEGATIVE_INFINITY marks an unknown duration, and the range checks in setMediaTime,
     * setStartTime and setStopTime then accept any non-negative time.
     */
    private double duration = Double.NEGATIVE_INFINITY;
    private volatile double startTime = 0.0;
    /**
     * Times are in seconds. Volatile because the player thread reads them while the controller
     * writes them; NEGATIVE_INFINITY in stopTime means no stop time is set.
     */
    private volatile double stopTime = Double.NEGATIVE_INFINITY;
    /**
     * The position the player thread resets its clock to when it starts: saved by stop and
     * internalStop from the clock, and set by PlayerThread.seek.
     */
    private volatile double currentTime = Double.NEGATIVE_INFINITY;
    private List<Double> notificationTimes;
    /**
     * Packet time seen by the previous checkNotificationTimes call; only times above it and at or
     * below the new packet time raise events.
     */
    private double lastCheckedTime;

    /**
     * The player loop runs until IS_TO_BE_STOPPED; only PLAYING decodes, while SEEKING and UNKNOWN
     * spin and any other state only repeats the notification check. The thread itself writes
     * STOPPED on exit, which is what internalStop and startPlayerLoop rely on.
     */
    private enum PlayerState {
        UNKNOWN, INITIAL, PLAYING, SEEKING, IS_TO_BE_STOPPED, STOPPED;
    }
    protected MediaParser mediaParser = null;
    protected Decoder audioDecoder;
    private AudioRenderer audioRenderer;
    protected VideoDecoder videoDecoder = null;
    private SimplerClock clock = null;
    private boolean isSeekable = false; // whether the media protocol allows seeking
    /**
     * Monitor for the isStarted handshake between a controller call and the player thread; both
     * sides wait on it in 100 ms slices and the thread calls notifyAll when the flag changes.
     */
    private final Object lock = new Object();
    private volatile PlayerState state = PlayerState.STOPPED;
    /**
     * Static, so one set is shared by every instance; each constructor replaces it through
     * setCaps.
     */
    private static Set<Capabilities> caps = EnumSet.allOf(Capabilities.class);
    static final boolean TRACE = false;
    static final Logger log = null;

    /**
     * Rebuilds the URI from its decoded parts, which the multi-argument constructor quotes again;
     * a null host becomes an empty string, and on URISyntaxException the input comes back
     * unchanged.
     */
    public static URI normalize(final URI uri) {
        try {
            final String host = (uri.getHost() != null) ? uri.getHost() : "";
            return new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (final URISyntaxException ex) {
            return uri;
        }
    }

    /**
     * setSource opens the source and may throw before setCaps runs, so a failed construction
     * leaves the shared capability set as it was.
     */
    public MediaPlayer(final URI uri) throws MediaException {
        this.duration = Double.NEGATIVE_INFINITY;
        this.notificationTimes = null;
        this.setSource(uri);
        this.setCaps();
    }

    protected abstract MediaParser getMediaParser(final File file);

    protected abstract MediaParser getMediaParser(final MediaNetworkProvider provider);

    protected abstract AudioDecoder getAudioDecoder();

    /**
     * Receives the width and height known once setSource has read the first packet, which is 0 for
     * either one the metadata has not reported.
     */
    protected abstract VideoDecoder getVideoDecoder(final int width, final int height);

    @Override
    public void setSource(final URI newURI) throws MediaException {
        // Any running player thread is stopped first, so it never reads from a parser being
        // replaced.
        if (this.state != PlayerState.STOPPED) {
            this.stop();
        }
        this.uri = newURI;
        this.stopPosition = 0.0;
        this.lastCheckedTime = 0.0;
        this.currentTime = 0.0;
        // Detaching the listener keeps metadata from the old parser from overwriting the fields of
        // the new source.
        if (this.mediaParser != null) {
            this.mediaParser.removeMetadataListener(this);
            this.mediaParser = null;
        }
        // A null source only disposes of the resources currently loaded.
        if (newURI == null) {
            return;
        }
        
        if (newURI.getScheme().equalsIgnoreCase("file")) {
            this.mediaParser = this.getMediaParser(new File(newURI.getPath()));
            // Seekability is a question put to the parser for the URI's scheme; setMediaTime,
            // setStartTime, setStopTime and start all consult the result.
            this.isSeekable = this.mediaParser.canSeekInProtocol("file");
        } else {
                // A source that cannot be opened reaches the caller as MediaUnavailableException.
                try {
                    this.mediaParser = this.getMediaParser(new MediaNetworkProvider(newURI.toURL(), "GET"));
                    this.isSeekable = this.mediaParser.canSeekInProtocol(newURI.getScheme());
                } catch (final IOException e) {
                    throw new MediaUnavailableException(e);
                }
        }
        this.hasAudioTrack = this.mediaParser.hasAudioTrack();
        this.hasVideoTrack = this.mediaParser.hasVideoTrack();
        this.mediaParser.addMetadataListener(this);
        MediaData mediaData = null;
        
        // Blocks until the parser returns a packet; a source that ends or fails before its first
        // packet cannot be played. Reading the first packet lets metadata such as width and height
        // reach onMetadata before the video decoder is created below.
        while (mediaData == null) {
            try {
                mediaData = this.mediaParser.getData();
            }
            catch (final EOFException eofe) {
                throw new MediaCorruptedException("No media data in " + newURI);
            }
            catch (final IOException ioe) {
                throw new MediaUnavailableException(ioe);
            }
        }
        
        
        // The old decoder and renderer are dropped only when both exist, as they do after a
        // previous setSource.
        if (this.audioDecoder != null && this.audioRenderer != null) {
            this.audioDecoder.removeMediaDataListeners();
            this.audioRenderer.reset();
            this.audioDecoder = null;
            this.audioRenderer = null;
        }

        this.audioDecoder = this.getAudioDecoder();
        // After the old pair has been dropped, no renderer exists here, so these return the cached
        // fields, or 1.0 and 0.0 when nothing was cached, and the new renderer starts with them.
        final float oldVolume = this.getVolume();
        final float oldBalance = this.getBalance();
        this.audioRenderer = new AudioRenderer();
        this.audioRenderer.setVolume(oldVolume);
        this.audioRenderer.setBalance(oldBalance);

    
        // The new decoder is sized from width and height as onMetadata set them while the first
        // packet was read.
        if (this.videoDecoder != null) {
            this.videoDecoder.removeMediaDataListeners();
            this.videoDecoder.dispose();
        }
        this.videoDecoder = this.getVideoDecoder(this.width, this.height);
    }

    /**
     * Seeks back to the start time; any failure, such as non-seekable media, is printed and not
     * thrown.
     */
    public void repeat() {
        try {
            this.setMediaTime(this.startTime);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMetadata(final Double time, final List<Metadata> metadataList) {
        final Iterator<Metadata> iter = metadataList.iterator();
        while (iter.hasNext()) {
            final Metadata metadata = iter.next();
            if (metadata.getKey().contentEquals("width")) {
                if (metadata.getValue() instanceof Double) {
                    this.width = (int) (double) (Double) metadata.getValue();
                }
            } else if (metadata.getKey().contentEquals("height")) {
                if (metadata.getValue() instanceof Double) {
                    this.height = (int) (double) (Double) metadata.getValue();
                }
            } else if (metadata.getKey().contentEquals("duration")) {
                if (metadata.getValue() instanceof Double) {
                    this.duration = (Double) metadata.getValue();
                }
            } else if (metadata.getKey().contentEquals("videodatarate")) {
                if (metadata.getValue() instanceof Double) {
                    this.videoDataRate = (int) (double) (Double) metadata.getValue();
                }
            } else if (metadata.getKey().contentEquals("audiodatarate")) {
                if (metadata.getValue() instanceof Double) {
                    this.audioDataRate = (int) (double) (Double) metadata.getValue();
                }
            } else if (metadata.getKey().contentEquals("framerate")) {
                if (metadata.getValue() instanceof Double) {
                    this.frameRate = (float) (double) (Double) metadata.getValue();
                }
            } else {
                if (!metadata.getKey().contentEquals("canSeekToEnd")) {
                    continue;
                }
                if (!metadata.getValue().equals(1.0)) {
                    continue;
                }
                this.canSeek = true;
            }
        }
    }

    @Override
    public void onDataAvailable(final VideoFrameData frame) {
        ++this.frameNumber;
        this.image = frame.getImage();
        if (this.eventQueue != null) {
            this.eventQueue.add(new VideoRendererEvent(frame.getTime(), "Video updated", this, this.frameNumber));
        }
    }

    @Override
    public void finalize() {
        this.dispose();
    }

    @Override
    public void dispose() {
        if (this.videoDecoder != null) {
            this.stop();
            
            try {
                synchronized (this) {
                    this.wait(250L);
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.videoDecoder.dispose();
            try {
                synchronized (this) {
                    this.wait(250L);
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.videoDecoder = null;
        }
    }

    @Override
    public MediaPeer getMediaPeer() {
        // Builds a new peer from the current URI on every call.
        return new ON2FlashMedia(this.uri);
    }

    /**
     * A running loop is stopped and its clock discarded, so run() creates a fresh clock. The
     * caller then polls in 100 ms waits until run() has set isStarted, which happens after
     * listeners are attached and the clock is reset, and only then stores the requested state.
     */
    private void startPlayerLoop(final PlayerState stateToStartIn) {
        if (this.state != PlayerState.STOPPED) {
            this.internalStop();
            this.clock.reset();
            this.clock = null;
        }
        this.playerThread = new PlayerThread();
        this.playerThread.start();
        while (!this.playerThread.isStarted) {
            synchronized (this.lock) {
                try {
                    this.lock.wait(100L);
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        this.state = stateToStartIn;
    }

    private void internalStop() {
        // Saving the clock time here lets the next loop resume from it, since run() resets the
        // clock to currentTime.
        this.currentTime = this.getMediaTime();
        if (this.playerThread != null) {
            this.playerThread.terminatePlayerLoop();
            // The thread leaves its loop at its next state check and clears isStarted as its last
            // step, so this wait also covers its clock pause and its write of STOPPED.
            while (this.playerThread.isStarted) {
                synchronized (this.lock) {
                    try {
                        this.lock.wait(100L);
                    }
                    catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            this.playerThread = null;
        }
        this.state = PlayerState.STOPPED;
    }

    @Override
    public synchronized void pause() {
        this.stop();
    }

    @Override
    public synchronized void start() {
        final int lastTime = this.mediaParser.getLastVideoTimeStampSeen();
        // Read before firstTimePlay is cleared, so the first start uses startTime, for example 5.0
        // after setStartTime(5.0).
        this.currentTime = this.getCurrentTime();
        this.firstTimePlay = false;
        if (lastTime != 0 && Math.abs(lastTime - this.currentTime * 1000.0) < 300.0) {
            this.startPlayerLoop(PlayerState.PLAYING);
        }
        else if (!this.isSeekable) {
            this.startPlayerLoop(PlayerState.PLAYING);
        }
        else {
            this.setMediaTime(this.currentTime);
            this.startPlayerLoop(PlayerState.PLAYING);
        }
        // Set again because the seek path can leave IS_TO_BE_STOPPED behind when the earlier state
        // was STOPPED.
        this.state = PlayerState.PLAYING;
        if (this.eventQueue != null) {
            final MediaStateEvent event = new MediaStateEvent(this.getMediaTime(), "Player started.", this, MediaStateEvent.MediaState.STARTED);
            this.eventQueue.add(event);
        }
    }

    /**
     * Time at which the next start should begin: the start time before any playback, the saved
     * position after it.
     */
    private double getCurrentTime() {
        if (this.firstTimePlay) {
            return this.startTime;
        }
        return this.currentTime;
    }

    @Override
    public synchronized void stop() {
        if (this.state != PlayerState.STOPPED && !(this.mediaParser.hasVideoTrack() && (this.videoDecoder == null || !this.videoDecoder.isInitialized()))) {
            this.currentTime = this.getMediaTime();
            if (this.playerThread != null) {
                this.playerThread.terminatePlayerLoop();
                while (this.playerThread.isStarted) {
                    synchronized (this.lock) {
                        try {
                            this.lock.wait(100L);
                        }
                        catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
                this.playerThread = null;
            }
            this.state = PlayerState.STOPPED;
            this.currentTime = this.getMediaTime();
            if (this.eventQueue != null) {
                final MediaStateEvent event = new MediaStateEvent(this.getMediaTime(), "Player stopped.", this, MediaStateEvent.MediaState.STOPPED);
                this.eventQueue.add(event);
            }
        }
    }

    @Override
    public void setBalance(float bal) {
        if (bal < -1.0f) {
            bal = -1.0f;
        }
        else if (bal > 1.0f) {
            bal = 1.0f;
        }
        this.balance = bal;
        if (this.audioRenderer != null) {
            this.audioRenderer.setBalance(bal);
        }
    }

    @Override
    public float getBalance() {
        if (this.audioRenderer != null) {
            this.balance = this.audioRenderer.getBalance();
        }
        else if (this.balance == null) {
            this.balance = 0.0f;
        }
        return this.balance;
    }

    @Override
    public void setFader(final float fader) {
    }

    @Override
    public float getFader() {
        return 0.0f;
    }

    @Override
    public synchronized void setMediaTime(final double time) throws OperationUnsupportedException {
        if (this.mediaParser.hasVideoTrack() && (this.videoDecoder == null || !this.videoDecoder.isInitialized())) {
            throw new OperationUnsupportedException("Media player peer not initialized.");
        }
        if (time < 0.0 || (this.getDuration() != Double.NEGATIVE_INFINITY && time > this.getDuration())) {
            throw new OperationUnsupportedException("Media player peer cannot set media time to given time:" + time);
            
        }
        if (!this.isSeekable) {
            throw new OperationUnsupportedException("Non-seekable media");
        }
        this.firstTimePlay = false;
        try {
            // Captured before terminatePlayerLoop overwrites the state with IS_TO_BE_STOPPED.
            final PlayerState previousState = this.state;
            if (this.playerThread != null) {
                this.playerThread.terminatePlayerLoop();
            }
            this.startPlayerLoop(PlayerState.SEEKING);
            this.playerThread.clearQueues();
            this.audioDecoder.reset();
            this.playerThread.seek(time);
            this.clock.wakeUp();
            // From STOPPED, the new thread is told to stop at once; it pauses the clock at the
            // sought time and sets STOPPED, so getMediaTime reports the new position. From
            // PLAYING, decoding resumes at the new position.
            if (previousState == PlayerState.STOPPED) {
                this.state = PlayerState.IS_TO_BE_STOPPED;
            }
            else {
                this.state = previousState;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public double getMediaTime() throws OperationUnsupportedException {
        if (this.mediaParser.hasVideoTrack() && (this.videoDecoder == null || !this.videoDecoder.isInitialized())) {
            throw new OperationUnsupportedException("Media player peer not initialized.");
        }
        if (this.clock != null) {
            final double time = this.clock.getCurrentTime() / 1.0E9;
            if (time >= 0.0) {
                return time;
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public Dimension getFrameSize() {
        return new Dimension(this.width, this.height);
    }

    @Override
    public void setResizeBehavior(final VideoControl.ResizeBehavior behavior) {
        if (behavior.equals(VideoControl.ResizeBehavior.Preserve)) {
            this.keepAspectRatio = true;
        }
        else if (behavior.equals(VideoControl.ResizeBehavior.None)) {
            this.keepAspectRatio = false;
        }
        else {
            this.keepAspectRatio = true;
        }
    }

    @Override
    public void setStartTime(final double time) throws MediaException {
        // When the duration is unknown (NEGATIVE_INFINITY), any non-negative time is accepted.
        if (time < 0.0 || (this.getDuration() != Double.NEGATIVE_INFINITY && time > this.getDuration())) {
            throw new OperationUnsupportedException("Invalid start time specified");
        }
        if (!this.isSeekable) {
            throw new OperationUnsupportedException("Non-seekable media");
        }
        // Stored only: it takes effect at the first start, through getCurrentTime, and when repeat
        // or auto-repeat seeks back.
        this.startTime = time;
    }

    @Override
    public double getStartTime() {
        return this.startTime;
    }

    @Override
    public void setStopTime(final double time) throws MediaException {
        if (time < 0.0 || (this.getDuration() != Double.NEGATIVE_INFINITY && time > this.getDuration())) {
            throw new OperationUnsupportedException("Invalid stop time specified");
        }
        if (!this.isSeekable) {
            throw new OperationUnsupportedException("Non-seekable media");
        }
        this.stopTime = time;
    }

    @Override
    public double getStopTime() {
        if (this.stopTime != Double.NEGATIVE_INFINITY) {
            return this.stopTime;
        }
        return this.getDuration();
    }

    @Override
    public double getDuration() {
        if (this.mediaParser == null) {
            throw new OperationUnsupportedException("FLV Parser not initialized.");
        }
        if (this.duration >= 0.0) {
            return this.duration;
        }
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public void setRate(final double newRate) {
    }

    @Override
    public double getRate() {
        return this.rate;
    }

    @Override
    public void setVolume(float vol) {
        if (vol < 0.0f) {
            vol = 0.0f;
        }
        else if (vol > 1.0f) {
            vol = 1.0f;
        }
        if (this.audioRenderer != null) {
            this.audioRenderer.setVolume(vol);
        }
    }

    @Override
    public float getVolume() {
        if (this.audioRenderer != null) {
            this.volume = this.audioRenderer.getVolume();
        }
        else if (this.volume == null) {
            this.volume = 1.0f;
        }
        return this.volume;
    }

    @Override
    public void setEventQueue(final BlockingQueue<MediaEvent> queue) {
        this.eventQueue = queue;
    }

    @Override
    public void setNotificationTimes(final List<Double> list) {
        this.notificationTimes = list;
    }

    @Override
    public void setAutoRepeat(final boolean autoRepeat) throws OperationUnsupportedException {
        if (this.mediaParser != null && this.mediaParser.hasVideoTrack() && (this.videoDecoder == null || !this.videoDecoder.isInitialized())) {
            throw new OperationUnsupportedException("Media player peer not initialized.");
        }
        this.autoRepeat = autoRepeat;
    }

    @Override
    public void paintVideo(final Graphics g, final Rectangle src, final Rectangle dest) {
        if (!this.hasVideoTrack) {
            return;
        }
        g.drawImage(this.image, dest.x, dest.y, dest.x + dest.width, dest.y + dest.height, src.x, src.y, src.x + src.width, src.y + src.height, null);
    }

    @Override
    public void paintVideoFrame(final Graphics g, final Rectangle dest) {
        if (!this.hasVideoTrack) {
            return;
        }
        if (this.keepAspectRatio) {
            final float srcWidth = this.width;
            final float srcHeight = this.height;
            final float factorWidth = dest.width / srcWidth;
            final float factorHeight = dest.height / srcHeight;
            final float factor = Math.min(factorWidth, factorHeight);
            final int w = (int) (srcWidth * factor);
            final int h = (int) (srcHeight * factor);
            final int x = (dest.width - w) / 2;
            final int y = (dest.height - h) / 2;
            g.drawImage(this.image, dest.x + x, dest.y + y, w, h, null);
        }
        else {
            g.drawImage(this.image, dest.x, dest.y, dest.width, dest.height, null);
        }
    }

    @Override
    public Set<Capabilities> getCapabilities() {
        return MediaPlayer.caps;
    }

    /**
     * Each construction swaps the shared set's initial all-capabilities value for these six.
     */
    private void setCaps() {
        MediaPlayer.caps = EnumSet.noneOf(Capabilities.class);
        MediaPlayer.caps.add(Capabilities.isLightweight);
        MediaPlayer.caps.add(Capabilities.supportsNotificationTimes);
        MediaPlayer.caps.add(Capabilities.supportsRate);
        MediaPlayer.caps.add(Capabilities.supportsVolume);
        MediaPlayer.caps.add(Capabilities.supportsBalance);
        MediaPlayer.caps.add(Capabilities.supportsSeeking);
    }

    /**
     * One thread per run of the decode loop. It owns four queues and registers decoder listeners
     * that fill the audio and video frame queues, so decoded output lands in the queues of the
     * thread that registered last.
     */
    private class PlayerThread extends Thread {

        private static final int MIN_AUDIO_FRAMES = 2;
        private static final int MAX_AUDIO_FRAMES = 6;
        private static final int MIN_VIDEO_PACKETS = 2;
        private static final int MAX_VIDEO_PACKETS = 4;
        private static final int MIN_VIDEO_FRAMES = 1;
        private Queue<CompressedAudioData> audioPackets;
        private Queue<CompressedVideoData> videoPackets;
        private Queue<AudioFrameData> audioFrames;
        private Queue<VideoFrameData> videoFrames;
        /**
         * Written only under lock, with notifyAll; the controller loops on it to know when the
         * thread has finished setup or has exited.
         */
        Boolean isStarted;

        PlayerThread() {
            super("PlayerLoop");
            this.audioPackets = new LinkedList<CompressedAudioData>();
            this.videoPackets = new LinkedList<CompressedVideoData>();
            this.audioFrames = new LinkedList<AudioFrameData>();
            this.videoFrames = new LinkedList<VideoFrameData>();
            this.isStarted = false;
        }

        /**
         * The parser returns where it actually landed, which becomes the clock time in nanoseconds
         * and the new currentTime; if the parser throws, the requested time is used. Example:
         * asking for 10.0 and landing at 9.6 resets the clock to 9_600_000_000 and currentTime to
         * 9.6.
         */
        public synchronized double seek(final double ts) {
            MediaPlayer.this.state = PlayerState.SEEKING;
            double soughtTime = ts;
            
            try {
                soughtTime = MediaPlayer.this.mediaParser.seek(ts);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
   
            MediaPlayer.this.clock.reset((long) (soughtTime * 1.0E9));
            MediaPlayer.this.currentTime = MediaPlayer.this.clock.getCurrentTime() / 1.0E9;
            return soughtTime;
        }

        /**
         * Drops all packets and frames still queued, so nothing from before a seek is shown after
         * it.
         */
        public synchronized void clearQueues() {
            this.audioPackets.clear();
            this.videoPackets.clear();
            this.audioFrames.clear();
            this.videoFrames.clear();
        }

        @Override
        public void run() {
 
            // The listeners of an earlier player thread go, so that its queues no longer fill.
            if (MediaPlayer.this.audioDecoder != null) {
                MediaPlayer.this.audioDecoder.removeMediaDataListeners();
                MediaPlayer.this.audioDecoder.addMediaDataListener(new MediaDataListener<AudioFrameData>() {
                    @Override
                    public void onDataAvailable(final AudioFrameData audioFrame) {
                        PlayerThread.this.audioFrames.offer(audioFrame);
                    }
                }, AudioFrameData.class);
            }

            if (MediaPlayer.this.videoDecoder != null) {
                MediaPlayer.this.videoDecoder.removeMediaDataListeners();
                MediaPlayer.this.videoDecoder.addMediaDataListener(new MediaDataListener<VideoFrameData>() {
                    @Override
                    public void onDataAvailable(final VideoFrameData videoFrame) {
                        PlayerThread.this.videoFrames.offer(videoFrame);
                    }
                }, VideoFrameData.class);
            }

            MediaData mediaData = null;
            // A clock is created only when none exists; startPlayerLoop discards the old one when
            // it replaces a running loop.
            if (MediaPlayer.this.clock == null) {
                MediaPlayer.this.clock = new SimplerClock();
            }

            // Only media with video hands the clock to the audio renderer; the same condition
            // decides the renderer's prefeed thread.
            if (MediaPlayer.this.hasVideoTrack) {
                MediaPlayer.this.audioRenderer.setClock(MediaPlayer.this.clock);
            }

            MediaPlayer.this.audioRenderer.setUsePrefeedThread(MediaPlayer.this.hasVideoTrack);
            
            // The clock starts from the saved or sought position in nanoseconds, for example
            // 2_000_000_000 for 2.0 s.
            MediaPlayer.this.clock.reset((long) (MediaPlayer.this.currentTime * 1.0E9));
            long t0 = 0L;
            long audioDecodeTime = 0L;
            long keyframeDecodeTime = 0L;
            long keyframeTime = 0L;
            long interframeDecodeTime = 0L;
            long interframeTime = 0L;
            boolean isPrefed = false;
            boolean isRendering = false;
            boolean isAudioStarted = false;
            boolean isVideoStarted = false;
            double firstAudioTime = -1.0;
            // Setup is done at this point, so the handshake lets startPlayerLoop return with
            // listeners attached and the clock in place.
            synchronized (MediaPlayer.this.lock) {
                this.isStarted = true;
                MediaPlayer.this.lock.notifyAll();
            }

            // Decode times are moving averages, new = 0.5 * sample + 0.5 * old; an old 4 ms and a
            // sample of 8 ms give 6 ms. Packets of frame type 1 and all others are averaged
            // separately.
            final double WEIGHT_PRESENT = 0.5;
            final double WEIGHT_PAST = 0.5;
            
            while (MediaPlayer.this.state != PlayerState.IS_TO_BE_STOPPED) {
                switch (MediaPlayer.this.state) {
                    case PLAYING: {
                        try {
                            if (!isPrefed) {
                                /*
                                * Prefeed media before playback: up to 200ms
                                * when there is a video track, up to 1s
                                * otherwise.
                                */
                                final double prefeedTime = MediaPlayer.this.mediaParser.hasVideoTrack() ? 0.2 : 1.0;
                                do {
                                    mediaData = MediaPlayer.this.mediaParser.getData();
                                    if (mediaData instanceof CompressedAudioData) {
                                        MediaPlayer.this.audioDecoder.onDataAvailable((CompressedAudioData) mediaData);
                                    }
                                    else if (mediaData instanceof CompressedVideoData) {
                                        // Up to 3 decoded frames may wait; beyond that, packets
                                        // are queued compressed so decoding does not run far ahead
                                        // of display.
                                        if (this.videoFrames.size() < 3) {
                                            final CompressedVideoData videoPacket = (CompressedVideoData) mediaData;
                                            t0 = System.nanoTime();
                                            MediaPlayer.this.videoDecoder.onDataAvailable(videoPacket);
                                            if (videoPacket.getFrameType() == 1) {
                                                keyframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * keyframeTime);
                                            }
                                            else {
                                                interframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * interframeTime);
                                            }
                                        }
                                        else {
                                            this.videoPackets.offer((CompressedVideoData) mediaData);
                                        }
                                    }
                                }
                                while (mediaData != null && mediaData.time < prefeedTime);
                                isPrefed = true;

                                // The first audio timestamp is kept so that audio starts only when
                                // video catches up with it.
                                while (!this.audioFrames.isEmpty()) {
                                    final AudioFrameData audioFrame = this.audioFrames.poll();
                                    if (firstAudioTime == -1.0) {
                                        firstAudioTime = audioFrame.time;
                                    }
                                    MediaPlayer.this.audioRenderer.onDataAvailable(audioFrame);
                                }
                            }
                            // One packet per iteration; a null result or another data type skips
                            // to the next iteration.
                            mediaData = MediaPlayer.this.mediaParser.getData();
                            if (mediaData instanceof CompressedAudioData) {
                                MediaPlayer.this.audioDecoder.onDataAvailable((CompressedAudioData) mediaData);
                                // At most one decoded audio frame is forwarded here, the rest
                                // follow in the next steps.
                                if (!this.audioFrames.isEmpty()) {
                                    MediaPlayer.this.audioRenderer.onDataAvailable(this.audioFrames.poll());
                                }
                                // With a video track, an audio packet ends the iteration here,
                                // skipping the video, stop-time and notification steps.
                                if (MediaPlayer.this.hasVideoTrack) {
                                    continue;
                                }
                            }
                            else if (mediaData instanceof CompressedVideoData) {
                                this.videoPackets.offer((CompressedVideoData) mediaData);
                            }
                            else {
                                continue;
                            }
                            
                            while (!this.audioPackets.isEmpty()) {
                                t0 = System.nanoTime();
                                MediaPlayer.this.audioDecoder.onDataAvailable(this.audioPackets.poll());
                                audioDecodeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * audioDecodeTime);
                            }
                            while (!this.audioFrames.isEmpty()) {
                                final AudioFrameData audioFrame = this.audioFrames.poll();
                                if (firstAudioTime == -1.0) {
                                    firstAudioTime = audioFrame.time;
                                }
 
                                MediaPlayer.this.audioRenderer.onDataAvailable(audioFrame);
                            }
   
                            // Audio-only media needs no pacing here; the renderer starts once and
                            // each iteration ends after the audio is forwarded.
                            if (!MediaPlayer.this.hasVideoTrack) {
                                //as in audio files only
                                if (!isAudioStarted) {
                                    MediaPlayer.this.audioRenderer.start();
                                    isAudioStarted = true;
                                } 
                                continue;
                            }
                            else if (this.videoFrames.size() == 0) {
                                //as in, videos
                                if (!this.videoPackets.isEmpty()) {
                                    final CompressedVideoData videoPacket = this.videoPackets.poll();
                                    t0 = System.nanoTime();
                                    MediaPlayer.this.videoDecoder.onDataAvailable(videoPacket);
                                    if (videoPacket.getFrameType() == 1) {
                                        keyframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * keyframeTime);
                                    }
                                    else {
                                        interframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * interframeTime);
                                    }
                                }
                            }
                            else {
                                final VideoFrameData videoFrame = this.videoFrames.poll();
                                final long videoFrameTime = (long) (videoFrame.time * 1.0E9);
                                // On the first frame the clock is set two frame periods earlier.
                                // At 29.97 fps that is about 0.0667 s, so a frame at 5.0 s puts
                                // the clock at about 4.933 s and the frame waits about 67 ms.
                                if (!isVideoStarted) {
                                    //clock reset to the decoded ts - 2 frames for preload
                                    MediaPlayer.this.clock.reset(videoFrameTime - (long)(2.0 / MediaPlayer.this.frameRate * 1.0E9));
                                    isVideoStarted = true;
                                }
                                // Audio starts once a video frame comes within one frame period of
                                // the first audio sample. At 25 fps with first audio at 1.00 s, a
                                // frame at 0.96 s gives 0.96 + 0.04 = 1.00, which starts it.
                                if (MediaPlayer.this.hasAudioTrack && !isAudioStarted && firstAudioTime != -1.0 && videoFrame.time + 1.0 / MediaPlayer.this.frameRate >= firstAudioTime) {
                                    isAudioStarted = true;
                                    MediaPlayer.this.audioRenderer.start();
                                }
                                // The next packet is decoded before waiting, so a frame is ready
                                // when this one has been shown.
                                if (!this.videoPackets.isEmpty()) {
                                    final CompressedVideoData videoPacket = this.videoPackets.poll();
                                    final long videoDecodeTime = (videoPacket.getFrameType() == 1) ? keyframeTime : interframeTime;
                                    final boolean decodeOnly = false;
                                    t0 = System.nanoTime();
                                    MediaPlayer.this.videoDecoder.setDecodingOnly(decodeOnly);
                                    MediaPlayer.this.videoDecoder.onDataAvailable(videoPacket);
                                    MediaPlayer.this.videoDecoder.setDecodingOnly(false);
                                    if (videoPacket.getFrameType() == 1) {
                                        if (decodeOnly) {
                                            keyframeDecodeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * keyframeDecodeTime);
                                        }
                                        else {
                                            keyframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * keyframeTime);
                                        }
                                    }
                                    else if (decodeOnly) {
                                        interframeDecodeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * interframeDecodeTime);
                                    }
                                    else {
                                        interframeTime = (long) (WEIGHT_PRESENT * (System.nanoTime() - t0) + WEIGHT_PAST * interframeTime);
                                    }
                                }
                                
                                // Blocks until the clock reaches the frame's time, then hands the
                                // frame out as the current image.
                                MediaPlayer.this.clock.waitUntil(videoFrameTime);
                                MediaPlayer.this.onDataAvailable(videoFrame);
                            }
                            // Only a video packet reaches this check. With auto-repeat, playback
                            // seeks to the start time, resets renderer and decoder, clears the
                            // per-run flags and prefeeds again; otherwise the loop ends.
                            if (MediaPlayer.this.stopTime != Double.NEGATIVE_INFINITY && mediaData.time >= MediaPlayer.this.stopTime) {
                                if (MediaPlayer.this.autoRepeat) {
                                    this.clearQueues();
                                    this.seek(MediaPlayer.this.startTime);
                                    MediaPlayer.this.clock.wakeUp();
                                    MediaPlayer.this.state = PlayerState.PLAYING;
                                    MediaPlayer.this.audioRenderer.reset();
                                    MediaPlayer.this.audioDecoder.reset();
                                    isPrefed = false;
                                    isRendering = false;
                                    isAudioStarted = false;
                                    isVideoStarted = false;
                                    firstAudioTime = -1.0;
                                    continue;
                                }
                                else {
                                    MediaPlayer.this.state = PlayerState.IS_TO_BE_STOPPED;
                                    break;
                                }
                            }
                            else {
                                // Leaving the switch lets the notification check run for this
                                // packet.
                                break;
                            }
                        }
                        catch (EOFException eofe) {
                            // What is still queued plays first: the audio frames, and the video
                            // frames each at its time, unless a stop or a seek comes meanwhile.
                            while (!this.audioFrames.isEmpty()) {
                                MediaPlayer.this.audioRenderer.onDataAvailable(this.audioFrames.poll());
                            }
                            // Short media may reach its end before the usual audio start condition
                            // was met, so the renderer is started here.
                            if (MediaPlayer.this.hasAudioTrack && !isAudioStarted) {
                                MediaPlayer.this.audioRenderer.start();
                                isAudioStarted = true;
                            }
                            while (MediaPlayer.this.state == PlayerState.PLAYING
                                    && (!this.videoPackets.isEmpty() || !this.videoFrames.isEmpty())) {
                                if (!this.videoPackets.isEmpty()) {
                                    MediaPlayer.this.videoDecoder.onDataAvailable(this.videoPackets.poll());
                                }
                                final VideoFrameData videoFrame = this.videoFrames.poll();
                                if (videoFrame != null) {
                                    MediaPlayer.this.clock.waitUntil((long) (videoFrame.time * 1.0E9));
                                    MediaPlayer.this.onDataAvailable(videoFrame);
                                }
                            }
                            // the last picture stays until the end of the media
                            if (MediaPlayer.this.hasVideoTrack && MediaPlayer.this.state == PlayerState.PLAYING) {
                                MediaPlayer.this.clock.waitUntil((long) (MediaPlayer.this.duration * 1.0E9));
                            }
                            // A stop or seek during the drain skips the end-of-media handling.
                            if (MediaPlayer.this.state != PlayerState.PLAYING) {
                                break;
                            }
                            // Without repeat, the renderer is drained with true before the EOM
                            // event, so the event follows the audio.
                            if (!MediaPlayer.this.autoRepeat) {
                                MediaPlayer.this.audioRenderer.drain(true);
                            }
                            if (MediaPlayer.this.eventQueue != null) {
                                // The event time is the clock in seconds, for example
                                // 30_000_000_000 ns gives 30.0.
                                MediaPlayer.this.eventQueue.add(new MediaStateEvent(MediaPlayer.this.clock.getCurrentTime() / 1.0E9, "EOM", this, MediaStateEvent.MediaState.END_OF_MEDIA));
                            }
                            if (!MediaPlayer.this.autoRepeat) {
                                MediaPlayer.this.state = PlayerState.IS_TO_BE_STOPPED;
                                break;
                            }
                            // Repeat seeks back to the start time and resets every per-run flag,
                            // so the next pass prefeeds as on a first start.
                            if (MediaPlayer.this.isSeekable) {
                                MediaPlayer.this.audioRenderer.drain(false);
                                this.clearQueues();
                                this.seek(MediaPlayer.this.startTime);
                                MediaPlayer.this.clock.wakeUp();
                                MediaPlayer.this.state = PlayerState.PLAYING;
                                MediaPlayer.this.audioRenderer.reset();
                                MediaPlayer.this.audioDecoder.reset();
                                isPrefed = false;
                                isRendering = false;
                                isAudioStarted = false;
                                isVideoStarted = false;
                                firstAudioTime = -1.0;
                                continue;
                            }
                            else {
                                // media that cannot seek cannot repeat, so it ends as without repeat
                                MediaPlayer.this.state = PlayerState.IS_TO_BE_STOPPED;
                                break;
                            }
                        }
                        catch (IOException ioe) {
                            // A read failure ends playback and the thread exits as after a stop.
                            System.err.println("Caught IOException reading data");
                            MediaPlayer.this.state = PlayerState.IS_TO_BE_STOPPED;
                            break;
                        }
                    }
                    // Spins without sleeping until the controller assigns the next state, skipping
                    // the notification check.
                    case SEEKING:
                    case UNKNOWN: {
                        continue;
                    }
                    // Any other state leaves the switch and repeats the notification check with
                    // the last packet, which raises no new event since its time equals
                    // lastCheckedTime.
                    default: {
                        break;
                    }
                }
                if (mediaData != null) {
                    MediaPlayer.this.checkNotificationTimes(mediaData);
                }
            }
            
            
            
            // The clock is paused before the state says the thread has stopped, so that it cannot
            // pause the clock that a new player thread has reset.
            if (MediaPlayer.this.clock != null) {
                MediaPlayer.this.clock.pause();
            }
            // STOPPED is written before isStarted is cleared, so a controller waiting on the flag
            // sees the final state when it resumes.
            MediaPlayer.this.state = PlayerState.STOPPED;
            synchronized (MediaPlayer.this.lock) {
                this.isStarted = false;
                MediaPlayer.this.lock.notifyAll();
            }
        }

        /**
         * Sets IS_TO_BE_STOPPED, which the loop checks on each iteration, and then wakes the
         * clock, which the loop may be blocked on in waitUntil.
         */
        public synchronized void terminatePlayerLoop() {
            MediaPlayer.this.state = PlayerState.IS_TO_BE_STOPPED;
            MediaPlayer.this.clock.wakeUp();
        }
    }

    /**
     * Posts one event for each notification time in the interval from lastCheckedTime, exclusive,
     * to the packet time, inclusive. Example: last 4.9, packet 5.1, times 5.0 and 6.0 give one
     * event for 5.0, and lastCheckedTime becomes 5.1. lastCheckedTime advances even without a
     * queue, and a backward jump only lowers it, so times crossed again fire again.
     */
    private void checkNotificationTimes(final MediaData mediaData) {
        if (this.notificationTimes != null && mediaData != null) {
            final double time = mediaData.getTime();
            for (final Double notificationTime : this.notificationTimes) {
                final double val = notificationTime;
                if (this.lastCheckedTime < val && time >= val && this.eventQueue != null) {
                    this.eventQueue.add(new MediaTimeEvent(time, "Notification time reached.", this, MediaTimeEvent.MediaPositionType.MEDIA_TIMESTAMP, val));
                }
            }
            this.lastCheckedTime = time;
        }
    }
}
