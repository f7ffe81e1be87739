/*
 * Drives a native media plugin through a shared single-thread executor and turns what the plugin
 * reports into MediaEvents and painted video frames. Public control calls mostly queue Runnables
 * that lock the peer, call a plugin_* hook and then plugin_getMovieProperties, so commands run one
 * at a time in the order they were issued. Values the plugin reports reach currentProps through
 * syncMovieProperties, which posts change events and rebuilds the frame buffer when the size
 * changes. Once started, a TaskThread polls every 30 ms for new frames, media time, end of media
 * and buffer stalls. Paint calls pull the pending frame into a BufferedImage and scale or flip it
 * into the target rectangle.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.OperationUnsupportedException;
import com.sun.media.jmc.control.VideoControl;
import com.sun.media.jmc.event.BufferDownloadedProgressChangedEvent;
import com.sun.media.jmc.event.DurationChangedEvent;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaTimeEvent;
import com.sun.media.jmc.event.SizeChangedEvent;
import com.sun.media.jmc.event.VideoRendererEvent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base PlayerPeer implementation which handles the plugin interaction tasks
 * internally and leaves the plugin_* functions to the final implementations
 * of PlayerPeer.
 */
public abstract class AbstractPlayerPeer implements PlayerPeer {

    /**
     * Platform hooks. The executor tasks below call them while holding the peer monitor;
     * setStartTime and setStopTime call theirs directly on the caller's thread, and
     * setSource(null) and dispose call theirs on the caller's thread under the peer monitor.
     */
    protected abstract void plugin_setSource(URI inURI);
    protected abstract void plugin_provideCleanContext();

    protected abstract void plugin_start();
    protected abstract void plugin_stop();
    protected abstract void plugin_pause();

    protected abstract void plugin_setMediaTime(double inTime);
    protected abstract double plugin_getMediaTime();
    protected abstract void plugin_setStartTime(double inStartTime);
    protected abstract void plugin_setStopTime(double inStopTime);
    protected abstract void plugin_setRate(double inNewRate);
    protected abstract void plugin_setVolume(float dB);
    protected abstract void plugin_setBalance(float inBalance);
    protected abstract void plugin_setFader(float inFader);
    /**
     * Called after nearly every state-changing hook in this class so that the peer's snapshot is
     * refreshed; syncMovieProperties is the protected method that accepts such a snapshot.
     */
    protected abstract void plugin_getMovieProperties();
    protected abstract boolean plugin_endOfMedia();
    /**
     * Returns true when the plugin has a frame that has not been pulled yet; TaskThread turns this
     * into newFrameAvailable and an eventUpdated event.
     */
    protected abstract boolean plugin_newFrame();
    protected abstract void plugin_prerollMovie();
    /**
     * Receives the int array that backs the current TYPE_INT_RGB image, with one int per pixel,
     * width times height entries in total, so the plugin writes straight into the image.
     */
    protected abstract void plugin_transferFrame(int[] pixels, int width, int height);

    /**
     * No-op by default; both hooks run with the currentImagePump monitor held, after a frame
     * transfer and after a new image is allocated.
     */
    protected void plugin_postTransferFrame(BufferedImage bi) {}    
    protected void plugin_postImageCreate(BufferedImage bi) {}

    // whether the OS coordinate space is top-down
    protected boolean platformCoordinatesTopDown = false;

    //  source file vars
    protected URI uri = null;

    /**
     * Negative infinity means no start time; setMediaTime treats it as no lower bound apart from
     * the clamp to zero.
     */
    private double startTime = Double.NEGATIVE_INFINITY;
    private double stopTime = Double.POSITIVE_INFINITY;
    /**
     * Read by TaskThread when playback reaches the end; initializePlayerProperties resets it to
     * false for each new source.
     */
    private boolean autoRepeat = false;

    protected int imageWidth = 0;
    protected int imageHeight = 0;

    private boolean needPosterFrame = false;

    /**
     * Subclasses set this to start polling as soon as a source is loaded instead of waiting for
     * the first start.
     */
    protected boolean earlyTaskLoop = false;

    protected AbstractPlayerPeer() {}

    /**
     * Frame buffer state, guarded by its own monitor. image, buffer and pixels share one storage,
     * and imageSize holds the very Dimension object they were built for.
     */
    private class ImagePumpState {
        public VideoControl.ResizeBehavior scaleMode = VideoControl.ResizeBehavior.Preserve;
        /**
         * Reused and mutated by updateOutRect, which hands back this same object, so callers must
         * not keep it across paints.
         */
        public java.awt.Rectangle updateRect = new java.awt.Rectangle();
        /**
         * The array returned by DataBufferInt.getData(), so writes to it show up directly in
         * image.
         */
        public int[] pixels = null;   //  intermediate pixel buffer
        public DataBufferInt buffer = null;
        public BufferedImage image = null;
        public Dimension imageSize = null;
        public boolean imageHorizontalFlipped = false;
        public boolean imageVerticalFlipped = false;
    }

    protected final ImagePumpState currentImagePump = new ImagePumpState();

    // Values reported by the plugin are copied into currentProps by syncMovieProperties;
    // this gives a point-in-time set of values, even as the media continues to play.
    public class NativePlayerPeerProperties {
        /**
         * Always holds non-negative sizes; the signs the plugin reports are moved into the two
         * flip flags.
         */
        public Dimension imageSize = new Dimension(0, 0);
        public boolean imageHorizontalFlipped = false;
        public boolean imageVerticalFlipped = false;
        public double duration = Double.POSITIVE_INFINITY;
        public double rate = 1.0;
        /**
         * Infinity means there is no buffer limit, which turns off the stall check in TaskThread;
         * eventMediaAvailable resets it to 0.
         */
        public double bufferProgressTime = Double.POSITIVE_INFINITY;
        public double mediaTime = 0;
        public float volume = 1.0f;
        public float balance = 0;
        public float fader = 0;
        /**
         * Starts as an empty unmodifiable set; setCaps replaces it with a fresh modifiable EnumSet
         * on every sync.
         */
        public Set<Capabilities> caps = Collections.unmodifiableSet(EnumSet.noneOf(Capabilities.class));
    }

    /**
     * Its monitor guards all of its fields; readers copy values out under it to get a consistent
     * snapshot.
     */
    protected final NativePlayerPeerProperties currentProps = new NativePlayerPeerProperties();

    /*  These are synchronized between the plugin and the peer
     */
    public static final int eventMediaAvailable = 100;
    public static final int eventPrerollComplete = 101;
    public static final int eventSizeChanged = 102;
    public static final int eventStarted = 103;
    public static final int eventEndOfMedia = 104;
    public static final int eventDurationChanged = 111;
    public static final int eventMediaError = 112;
    public static final int eventStopped = 114;
    public static final int eventRepeat = 115;
    public static final int eventStopTime = 117;
    public static final int eventMediaFormatChanged = 119;
    public static final int eventMediaStream = 121;
    public static final int eventStartTimeChanged = 122;
    public static final int eventStopTimeChanged = 123;
    public static final int eventMediaTimeStamp = 124;
    public static final int eventVideoRendered = 126;
    public static final int eventVolumeChanged = 127;
    public static final int eventBufferProgress = 128;
    /**
     * kFrameRate is handed to TaskThread, whose constructor does not store it; the polling period
     * comes from the 30 ms fixed in startTask.
     */
    private static final int kFrameRate = 30;
    private static final int kAudioFrameRate = 50;
    /**
     * Ids used only inside the peer for sendMovieEventInt and sendMovieEventDouble, kept apart
     * from the plugin ids, which start at 100.
     */
    protected static final int eventUpdated = 6;
    protected static final int eventTimed = 7;
    protected static final int eventChanged = 8;

    /**
     * Merges a plugin snapshot into currentProps. Only size, duration and buffer progress post
     * events, and only when they change; rate changes silently and the remaining fields are copied
     * on every call.
     */
    protected final void syncMovieProperties(final NativePlayerPeerProperties newProperties) {
        // While this monitor is held, computeNewImageBuffer takes the peer monitor and then
        // currentImagePump, so this path acquires its locks in that order.
        synchronized (currentProps) {
            //  check against the current field values, which hold the sizes without their signs.
            //  if different, post events as necessary
            if (currentProps.imageSize.width != Math.abs(newProperties.imageSize.width)
                    || currentProps.imageSize.height != Math.abs(newProperties.imageSize.height)) {
                // A new object, so that computeNewImageBuffer builds a new image for it.
                currentProps.imageSize = new Dimension();
                // During a size change, negative dimensions indicate a flipped image.
                currentProps.imageHorizontalFlipped = (newProperties.imageSize.width < 0);
                // The flip flags are updated only inside this branch, so a change of sign with the
                // same magnitude, such as 640 becoming -640, leaves them unchanged.
                currentProps.imageSize.width = Math.abs(newProperties.imageSize.width);

                // Example: a height of -480 on a bottom-up platform gives true XOR false, so the
                // image is flipped; on a top-down platform it gives true XOR true, so it is not.
                currentProps.imageVerticalFlipped = (newProperties.imageSize.height < 0) ^ platformCoordinatesTopDown;
                currentProps.imageSize.height = Math.abs(newProperties.imageSize.height);

                // Size changes must compute a new image buffer
                //  which is sized based on the image size,
                //  not based on the on-screen rect.
                computeNewImageBuffer();

                // The event carries a copy of the signed size the plugin reported, such as (640,
                // -480), not the absolute values stored above.
                sendEvent(new SizeChangedEvent(newProperties.mediaTime, "Size Changed", this, new Dimension(newProperties.imageSize)));
            }
            if (currentProps.duration != newProperties.duration) {
                currentProps.duration = newProperties.duration;
                // Sent whenever the value changes, including from the initial infinity to the
                // first real duration.
                sendEvent(new DurationChangedEvent(newProperties.mediaTime, "Duration changed", this, newProperties.duration));
            }
            if (currentProps.rate != newProperties.rate) {
                currentProps.rate = newProperties.rate;
            }
            if (currentProps.bufferProgressTime != newProperties.bufferProgressTime) {
                currentProps.bufferProgressTime = newProperties.bufferProgressTime;
                sendEvent(new BufferDownloadedProgressChangedEvent(newProperties.mediaTime, "Buffer Downloaded", this, currentProps.bufferProgressTime));
            }

            //  copy in the rest of the fields.
            //  mediaTime, volume, balance, fader.
            currentProps.mediaTime = newProperties.mediaTime;
            currentProps.volume = newProperties.volume;
            currentProps.balance = newProperties.balance;
            currentProps.fader = newProperties.fader;
            // Rebuilds caps on every sync, so a subclass override of setCaps takes effect at the
            // next plugin refresh.
            setCaps(currentProps);
        }
    }

    // single-threaded executor shared by all peers
    static ScheduledThreadPoolExecutor executor = null;

    /**
     * The executor is created lazily, once, and then shared. Periodic tasks do not continue after
     * a shutdown. Its thread is a daemon, so that it does not keep the JVM alive.
     */
    protected ScheduledThreadPoolExecutor getExecutor() {
        // Locking on the class keeps two peers that start at the same time from each creating an
        // executor.
        synchronized (AbstractPlayerPeer.class) {
            if (executor == null) {
                executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

                    public Thread newThread(Runnable task) {
                        Thread thread = new Thread(task);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                // Cancels repeating polling tasks if the executor is ever shut down instead of
                // letting them keep running.
                executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            }
        }
        return executor;
    }
    /**
     * Null until setEventQueue is called; until then sendEvent stores events in earlyEventQueue.
     */
    protected BlockingQueue<MediaEvent> eventQueue;
    protected BlockingQueue<MediaEvent> earlyEventQueue
            = new LinkedBlockingQueue<MediaEvent>();

    /**
     * Hold the audio settings across a source change, because initializePlayerProperties runs
     * between saving and restoring them.
     */
    private float savedVolume;
    private float savedBalance;
    private float savedFader;

    /**
     * Runs on the caller's thread under the peer monitor. Only a new URI is loaded asynchronously;
     * null and a repeated URI are handled right away.
     */
    public final synchronized void setSource(URI theURI) throws MediaException {
        // a null URI represents the case where the user wishes to dispose of the resources currently loaded.
        if (null == theURI) {
            // Polling stops first so that no tick reaches the plugin while it drops its source.
            stopTaskLoop();
            this.uri = null;
            plugin_setSource(null);
        } else {
            // Normalizing first means two spellings of one path, such as a/./b and a/b, compare
            // equal below.
            theURI = theURI.normalize();
            if (theURI.equals(this.uri)) {
                // the same URI is set again: rewind and preroll instead of reloading
                plugin_pause();
                // The seek is queued and runs only after this method releases the peer monitor.
                // With the default start time of negative infinity, setMediaTime clamps the target
                // to 0.
                setMediaTime(startTime);
                // Resets duration, size, start and stop times and auto repeat as for a new load,
                // but keeps the loaded media and the saved audio settings.
                beforeNewSource();
                setMediaState(MediaState.prerolling);
                plugin_prerollMovie();
                afterNewSource();
                setMediaState(MediaState.paused);
                plugin_getMovieProperties();
                // Posted as STOPPED so that listeners see the rewind as a stop at the current
                // time.
                sendMovieEvent(eventStopped, getMediaTime());
                // Drops any start that was waiting for a preroll, so that rewinding never resumes
                // playback by itself.
                pendingStart = false;
                return;
            }
            // Assigned at once on the caller's thread, so a repeated call with the same URI before
            // the queued load runs takes the rewind branch above.
            uri = theURI;
            // relies on the single threaded executor to keep the order of operations
            getExecutor().execute(new Runnable() {

                public void run() {
                    synchronized (AbstractPlayerPeer.this) {
                        setSource_Imp();
                    }
                }
            });
        }
    }

    public abstract MediaPeer getMediaPeer();

    /**
     * Synchronous and leaves mediaState unchanged; clearing uri makes the next setSource of the
     * same URI do a full reload.
     */
    public final synchronized void dispose() {
        stopTaskLoop();
        uri = null;
        plugin_provideCleanContext();
    }

    /* peer control features */
    public final void start() {
        // Execute_StartMedia either starts playback or, before preroll completes, marks the start
        // as pending.
        getExecutor().execute(new Execute_StartMedia());
    }

    public final void stop() {
        getExecutor().execute(new Runnable() {

            public void run() {
                synchronized (AbstractPlayerPeer.this) {
                    // A repeated stop does nothing and posts no second STOPPED event. After a stop
                    // the state is mediaAvailable, so a later start only becomes pending until the
                    // next preroll completes.
                    if (getMediaState() != MediaState.mediaAvailable) {
                        // The poll is cancelled before plugin_stop so that no tick reads the
                        // plugin during the stop.
                        stopTaskLoop();
                        pendingStart = false;
                        plugin_stop();
                        plugin_getMovieProperties();
                        synchronized(currentProps) {
                            sendMovieEvent(eventStopped, currentProps.mediaTime);
                        }
                        setMediaState(MediaState.mediaAvailable);
                    }
                }
            }
        });
    }

    /**
     * pendingStart is cleared even when nothing is playing, so a pause also cancels a start that
     * was waiting for preroll.
     */
    public final void pause() {
        getExecutor().execute(new Runnable() {

            public void run() {
                synchronized (AbstractPlayerPeer.this) {
                    pendingStart = false;
                    private_pause();
                }
            }
        });
    }

    /**
     * Clamps and queues instead of throwing. Example: with startTime 2, stopTime 10 and duration
     * 8, a time of 12 is first clamped to 10 by the stop time and then to 8 by the duration. A
     * time of -1 with no start time becomes 0.
     */
    public final void setMediaTime(double time) throws OperationUnsupportedException {
        double duration;
        synchronized (currentProps) {
            duration = currentProps.duration;
        }
        if (time < 0 || time < startTime || time > stopTime || time > duration) {
            // don't throw, just clamp the time into range
            if (time < startTime) {
                time = startTime;
            } else if (time > stopTime) {
                time = stopTime;
            }
            if (time < 0) {
                time = 0;
            } else if (time > duration) {
                time = duration;
            }
        }
        // Queued, so getMediaTime keeps the old value until the plugin reports the new one.
        getExecutor().execute(new Execute_SetMediaTime(time));
    }

    public final double getMediaTime() {
        return currentProps.mediaTime;
    }

    /**
     * Example: -3 becomes 0; with stopTime 10, a value of 12 keeps the previous start time. The
     * value is stored and passed to the plugin on the caller's thread, not through the executor.
     */
    public final void setStartTime(double time) throws MediaException
    {
        double duration;
        synchronized (currentProps) {
            duration = currentProps.duration;
        }
        // A start time of zero is OK; a start time after the duration
        // or the stop time keeps the previous value.
        if (time < 0 || time > duration || time >= stopTime) {
            if (time < 0) {
                time = 0;
            } else if (time > duration || time >= stopTime) {
                time = startTime;   //  restore prev. value
            }
        }   // else setting to a valid time
        startTime = time;
        plugin_setStartTime(startTime);
    }

    public final double getStartTime() {
        return startTime;
    }

    /**
     * Example: -1 means forever (infinity); with duration 8, a value of 9 becomes 8; with
     * startTime 5, a value of 3 keeps the previous stop time. The duration is checked before the
     * start time.
     */
    public final void setStopTime(double time) throws MediaException {
        double duration;
        synchronized (currentProps) {
            duration = currentProps.duration;
        }
        // A stop time before the start time is rejected.
        if (time == -1) {   // set as "forever"
            time = Double.POSITIVE_INFINITY;
        } else if (time < 0 || time > duration || time <= startTime) {
            if (time > duration) {
                time = duration;    // reset to duration if > duration
            } else if (time < 0 || time <= startTime) {
                time = stopTime;    // restore prev. value
            }
        } // else it is a good value
        stopTime = time;
        plugin_setStopTime(stopTime);
    }

    public final double getStopTime() {
        return stopTime;
    }

    public final double getDuration() {
        synchronized (currentProps) {
            return currentProps.duration;
        }
    }

    /**
     * Queued; getRate returns the new rate only after the plugin reports it back through a sync.
     */
    public final void setRate(final double newRate)
    {
        getExecutor().execute(new Execute_SetRate(newRate));
    }

    public final double getRate() {
        synchronized (currentProps) {
            return currentProps.rate;
        }
    }

    public final void setVolume(float vol) {
        getExecutor().execute(new Execute_SetVolume(vol));
    }

    public final float getVolume() {
        synchronized (currentProps) {
            return currentProps.volume;
        }
    }

    public final void setBalance(final float newBalance) {
        getExecutor().execute(new Execute_SetBalance(newBalance));
    }

    public final float getBalance() {
        synchronized (currentProps) {
            return currentProps.balance;
        }
    }

    public final void setFader(final float newFader) {
        getExecutor().execute(new Execute_SetFader(newFader));
    }

    public final float getFader() {
        synchronized (currentProps) {
            return currentProps.fader;
        }
    }

    /**
     * drainTo moves the buffered events over in the order they were posted. Passing null makes
     * sendEvent fall back to earlyEventQueue again.
     */
    public final void setEventQueue(final BlockingQueue<MediaEvent> queue) {
        eventQueue = queue;
        if (null != eventQueue) {
            earlyEventQueue.drainTo(eventQueue);
        }
    }

    /**
     * An empty list is a no-op and a non-empty list throws OperationUnsupportedException; a null
     * list fails on isEmpty.
     */
    public final void setNotificationTimes(final List<Double> list) {
        if (!list.isEmpty()) {
            throw new OperationUnsupportedException();
        }
    }

    /**
     * A queued source load runs initializePlayerProperties, which resets this to false, so a value
     * set before that task runs is lost.
     */
    public final void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    /**
     * Draws the current video frame into dest, using the current resize behavior.
     */
    public final void paintVideoFrame(Graphics g, java.awt.Rectangle dest) {
        // The mode is read under the pump monitor, so a concurrent setResizeBehavior cannot change
        // it halfway through a paint.
        VideoControl.ResizeBehavior currentMode;
        synchronized (currentImagePump) {
            currentMode = currentImagePump.scaleMode;
        }
        paintCurFrame(g, dest, currentMode);
    }

    /**
     * Draws the src part of the current video frame into dest.
     */
    public final void paintVideo(Graphics g, Rectangle src, Rectangle dest) {
        // src is given in image pixels; dest is used as given, without any resize behavior.
        paintCurFrame(g, src, dest);
    }

    /**
     * Posts an eventChanged VideoRendererEvent only when the mode really changes, with a time of
     * negative infinity and a value of -1.
     */
    public final void setResizeBehavior(VideoControl.ResizeBehavior behavior) {
        boolean sendUpdate = false;
        synchronized (currentImagePump) {
            if (currentImagePump.scaleMode != behavior) {
                currentImagePump.scaleMode = behavior;
                sendUpdate = true;
            }
        }
        if (sendUpdate) {
            sendMovieEventInt(eventChanged, java.lang.Double.NEGATIVE_INFINITY, -1);
        }
    }

    /**
     * Returns the set object currently stored; a later sync replaces it with a new object rather
     * than changing this one.
     */
    public final java.util.Set<Capabilities> getCapabilities() {
        synchronized (currentProps) {
            return currentProps.caps;
        }
    }

    public final Dimension getFrameSize() {
        synchronized (currentProps) {
            return new Dimension(currentProps.imageSize);
        }
    }

    /*  private or protected helper methods
     */
    protected synchronized void setSource_Imp() throws MediaException {
        // Order matters: the plugin context is cleaned before the reset, the source is loaded
        // before its properties are read, and the audio settings are restored last.
        plugin_provideCleanContext();
        beforeNewSource();
        plugin_setSource(uri);
        plugin_getMovieProperties();
        afterNewSource();
    }

    /**
     * Saves the audio settings and resets everything else, leaving the state at binding.
     */
    private void beforeNewSource() {
        savedRateForPause = 1.0;
        synchronized (currentProps) {
            savedVolume = currentProps.volume;
            savedBalance = currentProps.balance;
            savedFader = currentProps.fader;
        }
        //return to the basic state where few defaults are kept.
        initializePlayerProperties();
        // Leaves the state at binding, so a start that arrives now becomes pending until
        // eventPrerollComplete.
        setMediaState(MediaState.binding);
    }

    /**
     * Runs within a task that holds the peer monitor, so the audio tasks queued below run only
     * after that task has finished.
     */
    private void afterNewSource() {
        // start polling early if the implementation asks for it; otherwise the loop starts with playback
        if (earlyTaskLoop) {
            startTaskLoop();
        }
        // restore volume values
        setVolume(savedVolume);
        // Each restore goes through the executor, so the plugin receives the values in the order
        // volume, balance, fader, after the load.
        setBalance(savedBalance);
        setFader(savedFader);
    }

    /**
     * Volume, balance and fader are left unchanged here; they are handled by the save and restore
     * around a source change.
     */
    private void initializePlayerProperties() {
        synchronized (currentProps) {
            currentProps.imageSize = new Dimension(0, 0);
            currentProps.duration = Double.POSITIVE_INFINITY;
            currentProps.rate = 1.0;
            currentProps.bufferProgressTime = Double.POSITIVE_INFINITY;
            currentProps.mediaTime = 0;
            setCaps(currentProps);
        }

        // A new empty list, so notification times do not carry over to the next source.
        notificationTimes = new ArrayList();
        startTime = Double.NEGATIVE_INFINITY;
        stopTime = Double.POSITIVE_INFINITY;
        autoRepeat = false;
    }

    /**
     * Override this method to extend the capability flags the plugins support
     */
    protected void setCaps(NativePlayerPeerProperties nppProps) {
        /*
         *  these are set regardless of the content itself.
         */
        nppProps.caps = EnumSet.noneOf(Capabilities.class);
        nppProps.caps.add(Capabilities.isLightweight);
        nppProps.caps.add(Capabilities.supportsRate);
        nppProps.caps.add(Capabilities.supportsVolume);
        nppProps.caps.add(Capabilities.supportsSeeking);
        nppProps.caps.add(Capabilities.supportsBalance);
    }

    /**
     * offer never blocks; LinkedBlockingQueue is unbounded, but if the supplied queue is bounded
     * and full, offer returns false and the event is dropped.
     */
    protected void sendEvent(MediaEvent event) {
        if (eventQueue != null) {
            eventQueue.offer(event);
        } else {
            earlyEventQueue.offer(event);
        }
    }

    private static int sUniqueID = 0;
    private int uniqueID = sUniqueID++;

    /*  protected processPluginEvent -
     *
     *  inEventID indicates what the plugin has done, e.g. the media became
     *  available or the preroll completed.
     */

    protected void processPluginEvent(int inEventID) {
        // Ids other than the two handled cases are ignored here; Execute_mediaEvent has already
        // forwarded them through sendMovieEvent.
        switch (inEventID) {
            case eventMediaAvailable:
                setMediaState(MediaState.prerolling);
                synchronized (currentProps) {
                    // Until a later sync reports real progress, the TaskThread stall check treats
                    // nothing as buffered.
                    currentProps.bufferProgressTime = 0;
                }
                plugin_getMovieProperties();
                // Properties are read both before and after the preroll, so the size and duration
                // known at each stage are synced.
                plugin_prerollMovie();
                plugin_getMovieProperties();
                break;
            case eventPrerollComplete:
                setMediaState(MediaState.paused);
                plugin_getMovieProperties();
                // A start that arrived during binding or prerolling is queued again now that the
                // state is paused, so Execute_StartMedia will start playback.
                if (pendingStart) {
                    pendingStart = false;
                    getExecutor().execute(new Execute_StartMedia());
                }
                break;
        }
    }

    private PlayerPeer.MediaState getMediaState()
    {
        return mediaState;
    }

    /**
     * Entering paused records the current rate into savedRateForPause.
     */
    private void setMediaState(MediaState inState)
    {
        mediaState = inState;
        if (inState == MediaState.paused) {
            synchronized(currentProps) {
                savedRateForPause = currentProps.rate;
            }
        }
    }
    /**
     * Stays invalid until a source has been bound; the executor tasks and TaskThread read and
     * write it.
     */
    private MediaState mediaState = MediaState.invalid;

    /**
     * Each Execute_* task captures its argument when queued, applies it on the executor thread
     * under the peer monitor, and then refreshes the plugin properties.
     */
    private class Execute_SetVolume implements Runnable {

        float volumeLocal;

        public Execute_SetVolume(float inVol) {
            volumeLocal = inVol;
        }

        public void run() {
            synchronized (AbstractPlayerPeer.this) {
                plugin_setVolume(volumeLocal);
                plugin_getMovieProperties();
            }
        }
    }

    private class Execute_SetMediaTime implements Runnable {

        double time;

        public Execute_SetMediaTime(double inTime) {
            time = inTime;
        }

        /**
         * Serialized with the other queued tasks, so a seek cannot interleave with a start, stop
         * or poll tick.
         */
        public void run() {
            //only one thread can have access at a time here...
            synchronized (AbstractPlayerPeer.this) {
                plugin_setMediaTime(time);
                plugin_getMovieProperties();
            }
        }
    }
    double savedRateForPause = 0;
    boolean pausedRecently = false;

    /**
     * Acts only while playing. Its callers, the pause task and the TaskThread buffer check, both
     * run on the executor thread, so it is serialized with queued tasks.
     */
    private void private_pause() {
        if (getMediaState() == MediaState.playing) {
            plugin_pause();
            plugin_getMovieProperties();
            pausedRecently = true;
            // The STOPPED event is posted before the state changes to paused.
            sendMovieEvent(eventStopped, getMediaTime()); //  notify
            setMediaState(MediaState.paused);
        }
    }

    /**
     * Maps four ids to MediaStateEvents; other ids, such as eventMediaAvailable forwarded by
     * Execute_mediaEvent, post nothing.
     */
    protected void sendMovieEvent(int eventID, double time)    //  send MediaEvent from within the implementation
    {
        switch (eventID) {
            case eventStopped:
                sendEvent(new MediaStateEvent(time, "stopped", this, MediaStateEvent.MediaState.STOPPED));
                break;
            case eventStarted:
                sendEvent(new MediaStateEvent(time, "started", this, MediaStateEvent.MediaState.STARTED));
                break;
            case eventEndOfMedia:
                sendEvent(new MediaStateEvent(time, "EOM", this, MediaStateEvent.MediaState.END_OF_MEDIA));
                break;
            case eventRepeat:
                sendEvent(new MediaStateEvent(time, "repeat", this, MediaStateEvent.MediaState.REPEAT));
                break;
        }
    }

    /**
     * Only eventUpdated and eventChanged produce VideoRendererEvents; value is passed through
     * unchanged.
     */
    protected void sendMovieEventInt(int eventID, double time, int value) {
        switch (eventID) {
            case eventUpdated:
                sendEvent(new VideoRendererEvent(time, "updated", this, value));
                break;
            case eventChanged:
                sendEvent(new VideoRendererEvent(time, "changed", this, value));
                break;
        }
    }

    /**
     * Only eventTimed produces an event, a MEDIA_TIMESTAMP MediaTimeEvent carrying both the
     * current time and the target time.
     */
    protected void sendMovieEventDouble(int eventID, double currentTime, double time) {
        switch (eventID) {
            case eventTimed:
                sendEvent(new MediaTimeEvent(currentTime, "timestamp", this, MediaTimeEvent.MediaPositionType.MEDIA_TIMESTAMP, time));
                break;
        }
    }

    /**
     * One poller per peer; it is scheduled and cancelled through startTaskLoop and stopTaskLoop.
     */
    private final TaskThread taskThread = new TaskThread(this, kFrameRate); //  tick rate for most player stuff

    private void startTaskLoop() {
        taskThread.startTask();
    }

    private void stopTaskLoop() {
        taskThread.stopTask();
    }

    protected void destroyTaskLoop() {
        stopTaskLoop();
    }
    /**
     * Set by the poll tick and cleared by the paint methods, both while holding the
     * currentImagePump monitor, so each new frame is transferred once.
     */
    protected boolean newFrameAvailable = false;

    /**
     * Periodic poll run on the shared executor; startTask and stopTask keep at most one schedule
     * per peer.
     */
    private class TaskThread implements Runnable {

        public TaskThread(Object creator, float fps) {
        }
        int loopIter = 0;

        public void run() {
            boolean gotFrame = false;
            double mediaTime;
            double duration;
            synchronized (AbstractPlayerPeer.this) {
                gotFrame = plugin_newFrame();
                plugin_getMovieProperties();
                synchronized (currentProps) {
                    // The media time comes straight from the plugin on every tick and overwrites
                    // the value copied in by the last sync.
                    mediaTime = currentProps.mediaTime = plugin_getMediaTime();
                    duration = currentProps.duration;
                }
                if (gotFrame) {
                    needPosterFrame = false;
                    synchronized (currentImagePump) {
                        newFrameAvailable = true;
                        // The time goes in units of 100 ns, so 2.7 s is reported as 27000000.
                        sendMovieEventInt(eventUpdated, mediaTime, (int) (mediaTime * 10000000));
                    }
                }
            }
            // The end and buffer checks below run after the peer monitor has been released, using
            // the values copied out of it.
            double tempBufferProgress;
            synchronized (currentProps) {
                tempBufferProgress = currentProps.bufferProgressTime;
            }
            // A 1 ms tolerance: with duration 10, a media time of 9.9995 is above 9.999, so it
            // counts as the end.
            if (mediaTime > duration - 0.001 || mediaTime > stopTime - 0.001) {
                if (autoRepeat) {
                    sendMovieEvent(eventRepeat, mediaTime);
                    // Queues a seek to the start time; the loop keeps running. With no start time
                    // set, the seek target clamps to 0.
                    setMediaTime(startTime);
                } else {
                    sendMovieEvent(eventEndOfMedia, mediaTime);
                    sendMovieEvent(eventStopped, mediaTime);      //  send a regular STOP event
                    // Cancels this schedule from inside its own run; cancel(false) lets the
                    // current tick finish.
                    stopTask();
                }
            }
            // Example: with buffered progress 5, duration 20 and no stop time, playback at 4.6 is
            // above 4.5, so it is paused. With progress at infinity the check never fires.
            if (stopTime > tempBufferProgress && duration > tempBufferProgress) {
                if (mediaState == MediaState.playing && mediaTime > tempBufferProgress - 0.5) //pause playback when it catches up with the buffered data before the stop time
                {
                    private_pause();
                }
            }
        }
        /**
         * Accessed only under the peer monitor or on the executor thread, and guards against
         * scheduling the same poll twice.
         */
        boolean scheduled = false;
        ScheduledFuture future;

        public void startTask() {
            if (!scheduled) {
                scheduled = true;
                // Initial delay 0 and period 30 ms; with scheduleAtFixedRate, a tick that runs
                // late delays the next one and never overlaps it, and the single thread runs it
                // between other queued tasks.
                future = AbstractPlayerPeer.this.getExecutor().scheduleAtFixedRate(this, 0, 30L, TimeUnit.MILLISECONDS);
            }
        }

        public void stopTask() {
            if (scheduled == true) {
                scheduled = false;
                future.cancel(false);
                // Removing the future from the queue and purging the executor drop the cancelled
                // task right away instead of leaving it queued until it is due.
                AbstractPlayerPeer.this.getExecutor().remove((Runnable) future);
                AbstractPlayerPeer.this.getExecutor().purge();
            }
        }

        public void destroyTask() {
            stopTask();
        }
    }
    private List<Double> notificationTimes = new ArrayList();
    private double lastCheckedTime;

    private void checkNotificationTimes() {
        if (notificationTimes != null) {
            double time = getMediaTime();
            for (double val : notificationTimes) {
                if (lastCheckedTime < val && time >= val) {
                    // the notification time was passed since the last check
                    sendMovieEventDouble(eventTimed, time, val);
                }
            }

            lastCheckedTime = time;
        }
    }
    /**
     * Set when a start arrives before preroll completes; stop, pause and the same-URI rewind clear
     * it, and eventPrerollComplete consumes it.
     */
    boolean pendingStart = false;

    private class Execute_StartMedia implements Runnable {

        public void run() {
            //only one thread can have access at a time here...
            synchronized (AbstractPlayerPeer.this) {

                // Starts playback only from paused, the state reached after preroll completes or
                // after a pause.
                if (getMediaState() == MediaState.paused) {
                    plugin_start();
                    plugin_getMovieProperties();
                    // The STARTED event is posted before the state changes, and polling starts
                    // after it, so the first tick already sees the playing state.
                    sendMovieEvent(eventStarted, getMediaTime());
                    setMediaState(MediaState.playing);
                    startTaskLoop();
                } else {
                    // not prerolled yet; start again on eventPrerollComplete
                    pendingStart = true;
                }

            }
        }
    }

    private class Execute_SetBalance implements Runnable {

        private float localBalance;

        public Execute_SetBalance(float inNewBalance) {
            localBalance = inNewBalance;
        }

        public void run() {
            synchronized (AbstractPlayerPeer.this) {
                plugin_setBalance(localBalance);
                plugin_getMovieProperties();
            }
        }
    }

    private class Execute_SetRate implements Runnable {

        private final double mNewRate;

        public Execute_SetRate(double inNewRate) {
            mNewRate = inNewRate;
        }

        public void run() {
            synchronized (AbstractPlayerPeer.this) {
                // The new rate is read back through the following properties refresh, not stored
                // here.
                plugin_setRate(mNewRate);
                plugin_getMovieProperties();
            }
        }
    }

    private class Execute_SetFader implements Runnable {

        private final float mNewFader;

        public Execute_SetFader(float inNewFader) {
            mNewFader = inNewFader;
        }

        public void run() {
            synchronized (AbstractPlayerPeer.this) {
                plugin_setFader(mNewFader);
                plugin_getMovieProperties();
            }
        }
    }

    /**
     * Forwards a plugin event to the event queue and processes it
     * under the peer lock.
     */
    protected final class Execute_mediaEvent implements Runnable {

        /**
         * A plugin event id, dispatched on the executor thread under the peer monitor.
         */
        private final int mEventID;

        public Execute_mediaEvent(int inEventID) {
            mEventID = inEventID;
        }

        public void run() {
            synchronized (AbstractPlayerPeer.this) {
                // Size changes are left out because syncMovieProperties already posts a
                // SizeChangedEvent that carries the new dimensions.
                if (mEventID != AbstractPlayerPeer.eventSizeChanged) {
                    sendMovieEvent(mEventID, getMediaTime());
                }
                processPluginEvent(mEventID);
            }
        }
    }

    /**
     * Takes the peer monitor; when reached from syncMovieProperties, the currentProps monitor is
     * already held.
     */
    private synchronized void computeNewImageBuffer() {
        // the buffer is always sized to the media source
        Dimension d = new Dimension(0, 0);
        boolean vFlip;
        boolean hFlip;
        synchronized (currentProps) {
            // d is the Dimension object stored in currentProps, not a copy, which the identity
            // check below relies on.
            d = currentProps.imageSize;
            vFlip = currentProps.imageVerticalFlipped;
            hFlip = currentProps.imageHorizontalFlipped;
        }
        // Both sizes must be between 1 and 9999; a zero or larger size keeps the previous image.
        if (d.width > 0 && d.width < 10000 && d.height > 0 && d.height < 10000) {
            synchronized (currentImagePump) {
                // syncMovieProperties stores a new Dimension object on each size change, so an
                // identical reference means this size already has its image.
                if (d == currentImagePump.imageSize) {
                    return;
                }
                currentImagePump.imageSize = d;
                currentImagePump.imageVerticalFlipped = vFlip;
                currentImagePump.imageHorizontalFlipped = hFlip;
                // TYPE_INT_RGB uses one int per pixel and ignores the high alpha byte of any value
                // the plugin writes.
                currentImagePump.image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
                currentImagePump.buffer = (DataBufferInt) currentImagePump.image.getRaster().getDataBuffer();
                currentImagePump.pixels = currentImagePump.buffer.getData();
                plugin_postImageCreate(currentImagePump.image);
            }
        }
    }

    /**
     * Fits the image into dest for the given mode and stores the result in the shared updateRect.
     * While there is no image, it returns the previous rectangle, which starts as 0,0,0,0.
     */
    private Rectangle updateOutRect(Rectangle dest, VideoControl.ResizeBehavior scaleMode) {
        Rectangle retval;

        synchronized (currentImagePump) {
            if (currentImagePump.image != null) {
                int w, h, x, y;

                switch (scaleMode) {
                    case None:
                        // keep the image size, centered in dest
                        w = currentImagePump.image.getWidth(null);
                        h = currentImagePump.image.getHeight(null);
                        // The image is centered even when it is larger than dest: a 640x480 image
                        // in 320x240 at (10,10) gives x = -150 and y = -110.
                        x = (dest.width - w) / 2 + dest.x;
                        y = (dest.height - h) / 2 + dest.y;
                        break;
                    case Preserve:
                    {
                        //  fit the image into the dest. rect. preserving aspect ratio
                        float src_w, src_h;
                        src_w = currentImagePump.image.getWidth(null);
                        src_h = currentImagePump.image.getHeight(null);
                        final float mul_x = dest.width / src_w;
                        final float mul_y = dest.height / src_h;
                        // The smaller scale factor wins. Example: a 640x480 image in an 800x800
                        // dest gives 1.25 and 1.67, so 1.25 is used, giving 800x600 at y = 100.
                        final float mul = (mul_x <= mul_y) ? mul_x : mul_y;
                        w = (int) (src_w * mul);
                        h = (int) (src_h * mul);
                        x = (dest.width - w) / 2 + dest.x;
                        y = (dest.height - h) / 2 + dest.y;
                        break;
                    }
                    // Any other mode stretches the image to fill dest exactly, without keeping the
                    // aspect ratio.
                    default:
                        x = dest.x;
                        y = dest.y;
                        w = dest.width;
                        h = dest.height;
                        break;
                }
                currentImagePump.updateRect.setBounds(x, y, w, h);
            }
            retval = currentImagePump.updateRect;
        }
        return retval;
    }

    /**
     * Pulls the pending frame on the painting thread; a repaint without a new frame redraws the
     * image already held.
     */
    private final void paintCurFrame(Graphics g, Rectangle dest, VideoControl.ResizeBehavior scaleMode)
    {
        synchronized (currentImagePump) {
            dest = updateOutRect(dest, scaleMode);
            if (currentImagePump.image != null) {
                if (newFrameAvailable) {
                    //pump frame to image buffer
                    newFrameAvailable = false;
                    // The plugin is given the image's own size, not the on-screen size, since the
                    // buffer always matches the media.
                    plugin_transferFrame(currentImagePump.pixels, currentImagePump.imageSize.width, currentImagePump.imageSize.height);
                    plugin_postTransferFrame(currentImagePump.image);
                }
                Graphics2D g2d = (Graphics2D) g;
                if (currentImagePump.imageVerticalFlipped) {
                    // a negative height draws upwards from the given y, so the image starts at
                    // the bottom of dest
                    g2d.drawImage(currentImagePump.image, dest.x, dest.y + dest.height, dest.width, -dest.height, null);
                } else {

                    g2d.drawImage(currentImagePump.image, dest.x, dest.y, dest.width, dest.height, null);
                }
            }
        }
    }

    private void paintCurFrame(java.awt.Graphics g, java.awt.Rectangle src, java.awt.Rectangle dst) {
        synchronized (currentImagePump) {
            if (currentImagePump.image != null) {
                if (newFrameAvailable) {
                    //pump frame to image buffer
                    newFrameAvailable = false;
                    plugin_transferFrame(currentImagePump.pixels, currentImagePump.imageSize.width, currentImagePump.imageSize.height);
                    plugin_postTransferFrame(currentImagePump.image);
                }

                int sy1 = src.y;
                int sy2 = src.y + src.height;
                // Reversing the source rows makes drawImage mirror vertically. Example: with an
                // image height of 480, src y 0 and height 100, sy1 becomes 480 and sy2 becomes
                // 380.
                if (currentImagePump.imageVerticalFlipped) {
                    int ih = currentImagePump.image.getHeight();
                    sy1 = ih - sy1;
                    sy2 = ih - sy2;
                }
                g.drawImage(currentImagePump.image, dst.x, dst.y, dst.x + dst.width, dst.y + dst.height, src.x, sy1, src.x + src.width, sy2, null);
            }
        }
    }

}
