/*
 * Wraps a platform player peer behind the PlayControl API. A source URI or Media object is
 * resolved to a PlayerPeer, and setPeer then connects that peer to a daemon event thread, a 100 ms
 * timer and a fixed set of inner control objects. Peer events land in a blocking queue and are
 * handled on the event thread, which updates the started/paused state, the repeat counter and
 * auto-repeat before calling the state, video, notification-time, download, duration and size
 * listeners. Public setters cache their values in fields, forward them to the peer when one exists
 * and fire property-change events, so cached audio and video settings can be replayed onto a new
 * peer through restoreProperties. close tears down the peer, timer and thread together, and
 * dispose, called from finalize, also clears the state and video listener lists.
 */
package com.sun.media.jmc;

import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.control.MediaControl;
import com.sun.media.jmc.control.PlayControl;
import com.sun.media.jmc.control.SubtitleControl;
import com.sun.media.jmc.control.TrackControl;
import com.sun.media.jmc.control.VideoControl;
import com.sun.media.jmc.control.VideoDataBuffer;
import com.sun.media.jmc.control.VideoRenderControl;
import com.sun.media.jmc.event.BufferDownloadListener;
import com.sun.media.jmc.event.BufferDownloadedProgressChangedEvent;
import com.sun.media.jmc.event.DurationChangedEvent;
import com.sun.media.jmc.event.MediaDurationListener;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaSizeListener;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.event.MediaTimeEvent;
import com.sun.media.jmc.event.MediaTimeListener;
import com.sun.media.jmc.event.SizeChangedEvent;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmc.event.VideoRendererListener;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmc.type.ProtocolType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PeerManager;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.Utils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FilePermission;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaProvider implements PlayControl {

    /**
     * Runs the no-argument setup first, so property-change support and the all-FALSE capability
     * map exist before setSource runs; if setSource throws, the object is left with no peer and no
     * recorded source.
     */
    public MediaProvider(URI source)
        throws MediaUnavailableException,
               MediaUnsupportedException,
               MediaCorruptedException {

        this();
        setSource(source);
    }

    public MediaProvider() {
        // With no peer yet, updateCapabilities records FALSE for all six capability keys, so
        // getCapability finds a value for every key even before a source is set.
        propertyChangeSupport = new PropertyChangeSupport(this);

        updateCapabilities();
    }

    protected void finalize() throws Throwable {
        // Releases the peer, timer and event thread and clears the state and video listener lists
        // when the object is collected; dispose goes through close, which calls pause first.
        dispose();
        super.finalize();
    }


    public static List<ContainerType> getSupportedContainerTypes() {
        return PeerManager.getSupportedContainerTypes();
    }

    public static boolean renderingControlSupported(URI source){
        String uriStr = source.toASCIIString();
        if (uriStr.toLowerCase().endsWith(".ogg")) return true;
        return false;
    }

    public static List<ProtocolType> getSupportedProtocols(EncodingType type) {
        return null;
    }

    public static List<EncodingType> getSupportedEncodings(ContainerType mediaContainerType) {
        return null;
    }

    /**
     * returns a Control object of the class specified,
     * returns null if not supported
     * please be sure to check the list of available controls before
     * calling this method.  Using the results  from getControls() are good.
     *
     * @param <T>
     * @param controlClass
     */
    public <T extends MediaControl> T getControl(Class<T> controlClass) {
        // Picks the cached inner control that matches the requested interface exactly; any other
        // class, such as SubtitleControl or a subinterface, leaves control null and the method
        // returns null.
        T control = null;
        if (controlClass == AudioControl.class) {
            control = controlClass.cast(audioControl);
        } else if (controlClass == VideoControl.class) {
            control = controlClass.cast(videoControl);
        } else if (controlClass == VideoRenderControl.class) {
            // Throws SecurityException when an installed security manager denies the media-access
            // permission, unlike getControls, which hides the render control instead.
            checkRenderAccess();
            control = controlClass.cast(videoRenderControl);
        } else if (controlClass == TrackControl.class) {
            control = controlClass.cast(trackControl);
        } else if (controlClass == PlayControl.class) {
            control = controlClass.cast(this);
        }
        // The contains check returns null while no peer is attached, because freePeer empties
        // controls and only setPeer fills it, so a control whose peer is gone is not handed out.
        return (controls.contains(control)) ? control : null;
    }

    /**
     * Permission that guards the video render control; it is checked only when a SecurityManager
     * is installed.
     */
    private static RuntimePermission mediaAccessPermission =
        new RuntimePermission("com.sun.media.jmc.accessMedia");

    private final void checkRenderAccess() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(mediaAccessPermission);
        }
    }
    /**
     * returns a set of MediaSpecific controls e.g. play, pause, etc.
     */
    public List<MediaControl> getControls() {
        boolean hasRenderAccess;
        // Probes the permission once and turns the SecurityException into a flag. With access, the
        // live list is returned as an unmodifiable view, so later setPeer or freePeer changes show
        // through it; without access, a filtered copy is built.
        try {
            checkRenderAccess();
            hasRenderAccess = true;
        } catch (SecurityException e) {
            hasRenderAccess = false;
        }
        if (hasRenderAccess) {
            return Collections.unmodifiableList(controls);
        } else {
            List<MediaControl> controlList = new ArrayList<MediaControl>();
            for (MediaControl control: controls) {
                if (!(control instanceof VideoRenderControl)) {
                    controlList.add(control);
                }
            }
            return Collections.unmodifiableList(controlList);
        }
    }

    public <MC extends MediaControl> List<MC> getControls(Class<MC> controlClass) {
        // Here a denied permission propagates as a SecurityException instead of filtering the
        // list.
        if (controlClass == VideoRenderControl.class) {
            checkRenderAccess();
        }
        List<MC> retList = new LinkedList<MC>();
        for (Iterator iterator = controls.iterator(); iterator.hasNext();) {
            MediaControl mc = (MediaControl) iterator.next();
            // Matching uses isInstance, so asking for MediaControl returns every registered
            // control including this provider. The result is a new mutable LinkedList owned by the
            // caller.
            if (controlClass.isInstance(mc)) {
                try {
                    retList.add(controlClass.cast(mc));
                } catch (ClassCastException cce) {
                }
            }
        }
        return retList;
    }

    /**
     * Public keys of the capability map. Each maps to a Boolean taken from the peer's
     * PlayerPeer.Capabilities set, or to FALSE when there is no peer.
     */
    public enum CapabilityKey {

        SUPPORTS_SEEKING,
        SUPPORTS_SET_RATE,
        SUPPORTS_NOTIFICATION_TIMES,
        SUPPORTS_SET_VOLUME,
        SUPPORTS_BALANCE,
        SUPPORTS_FADER;
    };
    private Map<CapabilityKey, Object> capabilities = new HashMap<CapabilityKey, Object>();

    private void updateCapabilities() {
        // Rebuilds all six entries. With no peer each one is FALSE; otherwise each records whether
        // the peer's capability set contains the matching flag. It runs after setSource,
        // setPlayerPeerFromMedia and close, so the map follows the current peer.
        if (player == null) {
            capabilities.put(CapabilityKey.SUPPORTS_SEEKING, Boolean.FALSE);
            capabilities.put(CapabilityKey.SUPPORTS_SET_RATE, Boolean.FALSE);
            capabilities.put(CapabilityKey.SUPPORTS_NOTIFICATION_TIMES, Boolean.FALSE);
            capabilities.put(CapabilityKey.SUPPORTS_SET_VOLUME, Boolean.FALSE);
            capabilities.put(CapabilityKey.SUPPORTS_BALANCE, Boolean.FALSE);
            capabilities.put(CapabilityKey.SUPPORTS_FADER, Boolean.FALSE);
        } else {
            capabilities.put(CapabilityKey.SUPPORTS_SEEKING, isSupported(PlayerPeer.Capabilities.supportsSeeking));
            capabilities.put(CapabilityKey.SUPPORTS_SET_RATE, isSupported(PlayerPeer.Capabilities.supportsRate));
            capabilities.put(CapabilityKey.SUPPORTS_NOTIFICATION_TIMES, isSupported(PlayerPeer.Capabilities.supportsNotificationTimes));
            capabilities.put(CapabilityKey.SUPPORTS_SET_VOLUME, isSupported(PlayerPeer.Capabilities.supportsVolume));
            capabilities.put(CapabilityKey.SUPPORTS_BALANCE, isSupported(PlayerPeer.Capabilities.supportsBalance));
            capabilities.put(CapabilityKey.SUPPORTS_FADER, isSupported(PlayerPeer.Capabilities.supportsFader));
        }
    }

    public Map<CapabilityKey, Object> getCapabilities() {
        // Read-only view over the live map, so it shows later updateCapabilities results.
        return Collections.unmodifiableMap(capabilities);
    }

    public <T> T getCapability(CapabilityKey key, Class<T> capClass) {
        // Every stored value is a Boolean, so a capClass the Boolean cannot be cast to throws
        // ClassCastException; getCapability(SUPPORTS_SEEKING, Boolean.class) is the matching use.
        return capClass.cast(capabilities.get(key));
    }

    /**
     * Read permission on all files, demanded for file-scheme sources when a security manager is
     * installed.
     */
    private static final FilePermission readMediaFilePermission = new FilePermission("<<ALL FILES>>", "read");

    public void setSource(URI source) throws MediaUnsupportedException,
            MediaUnavailableException,
            MediaCorruptedException {

        // A null source is handled as a close: the peer, timer and event thread are released and
        // capabilities reset.
        if (source == null) {
            close();
            return;
        }

        // Normalizing first makes /a/./b.ogg and /a/b.ogg compare equal, so setting the same media
        // again returns early and leaves the current peer untouched.
        source = source.normalize();
        if (source.equals(sourceUri)) {
            return;
        }

        // Only file URIs need the read permission. The URI must carry a scheme, because getScheme
        // is dereferenced directly.
        if (source.getScheme().equalsIgnoreCase("file")) {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(readMediaFilePermission);
            }
        }

        // The URI is recorded before the peer is resolved; the finally block clears it again if no
        // peer could be obtained, so a failed load leaves no source recorded.
        sourceUri = source;
        try {
            if (player != null) {
                // The existing peer is reused when PeerManager says its class can play the new URI
                // and its own setSource succeeds. A MediaException from that attempt only falls
                // through to disposing the peer and creating a new one.
                boolean needNewPeer = true;
                if (PeerManager.isPeerClassForURI(source, player.getClass())) {
                    try {
                        player.setSource(source);
                        needNewPeer = false;
                    } catch (MediaException mex) {
                        //couldn't use the existing instance, we'll create new below
                    }

                }
                if (needNewPeer) {
                    freePeer();
                }
            }
            if (player == null) {
                // Exceptions from PeerManager reach the caller after the finally block has reset
                // the source, timer and thread.
                player = PeerManager.getPlayerPeer(source, false);
            }
            // setPeer also runs for a reused peer, rebuilding the control list and sending the
            // event queue, notification times, auto-repeat and persisted control settings again.
            setPeer(player);
        } finally {
            // With no peer after a failure, the timer and event thread are stopped as well;
            // updateCapabilities runs on success and failure alike.
            if (player == null) {
                sourceUri = null;
                destroyMediaTimer();
                destroyEventQueue();
            }
            updateCapabilities();
        }
    }

    public void setPlayerPeerFromMedia(Media sourceAsMedia) throws MediaUnsupportedException,
            MediaUnavailableException,
            MediaCorruptedException {

        if (sourceAsMedia == null) {
            close();
            return;
        }

        if (player != null) {
            //free the old buffering peer
            player.setSource(null);
        }

        // When the Media object already holds a peer, that peer is adopted directly along with the
        // Media's uri; otherwise setSource resolves a peer from that uri.
        player = sourceAsMedia.getPlayerPeer();
        if (player == null) {
            //player couldn't be retrieved from media class - try setSource on source
            setSource(sourceAsMedia.uri);
        } else {
            sourceUri = sourceAsMedia.uri;
            setPeer(player);
            updateCapabilities();
        }
    }

    public URI getSource() {
        // Null after close or after a failed load.
        return sourceUri;
    }

    public void play() {
        // The timer callback is resumed and expectedState is set before the peer check, so
        // isPlaying reports true even when no peer is attached.
        pauseMediaTimerTaskCallback(false);
        expectedState = State.STARTED;
        if (player != null) {
            // RESET_ON_PLAY is set by the event thread at end of media after the last repeat, so
            // the next play starts counting passes from zero.
            if (resetCounter == CounterReset.RESET_ON_PLAY) {
                resetCounter = CounterReset.RESET_NONE;
                currentCount = 0;
            }

            // With the default playCount 1, 0+1 < 1 is false and the peer plays once. With
            // playCount 3 and currentCount 0, 1 < 3 turns repeat on.
            if ((currentCount + 1) < playCount) {
                player.setAutoRepeat(true);
            } else {
                player.setAutoRepeat(false);
            }

            player.start();
        }

    }

    public void pause() {
        // With a peer, only expectedState changes here; state becomes PAUSED when the peer's
        // STOPPED event reaches the event thread. Without a peer there is no event to wait for, so
        // state is set directly.
        if (player != null) {
            expectedState = State.PAUSED;
            player.pause();
        } else {
            state = State.PAUSED;
        }
        pauseMediaTimerTaskCallback(true);
    }

    public double setMediaTime(double time) throws OperationUnsupportedException {

        // Negative times are clamped to 0, and the clamped value is returned even when no peer is
        // attached and nothing was sent.
        if (time < 0) {
            time = 0;
        }
        if (player != null) {
            player.setMediaTime(time);
        }
        return time;
    }

    public double getMediaTime() {
        // NEGATIVE_INFINITY stands for no peer, here and in the other time getters.
        double time = Double.NEGATIVE_INFINITY;
        if (player != null) {
            time = player.getMediaTime();
        }
        return time;
    }

    public double setStartTime(double time) throws OperationUnsupportedException {
        if (time < 0) {
            time = 0;
        }
        if (player != null) {
            player.setStartTime(time);
        }
        return time;
    }

    public double getStartTime() {
        double time = Double.NEGATIVE_INFINITY;
        if (player != null) {
            time = player.getStartTime();
        }
        return time;
    }

    public double setStopTime(double time) throws OperationUnsupportedException {
        if (player != null) {
            player.setStopTime(time);
        }
        return time;
    }

    public double getStopTime() {
        double time = Double.NEGATIVE_INFINITY;
        if (player != null) {
            time = player.getStopTime();
        }
        return time;
    }

    public double getDuration() {
        double time = Double.NEGATIVE_INFINITY;
        if (player != null) {
            time = player.getDuration();
        }
        return time;
    }

    public double setRate(double newRate) {
        double previousRate = rate;
        // The rate is cached even without a peer, but RATE_CHANGED fires only when a peer received
        // the value.
        rate = newRate;
        if (player != null) {
            player.setRate(newRate);
            propertyChangeSupport.firePropertyChange(
                    "RATE_CHANGED", previousRate, rate);
        }
        return rate;
    }

    public double getRate() {
        if (player != null) {
            // With a peer, the cache is refreshed from it, so the result is what the peer reports
            // and not necessarily the last setRate argument.
            rate = player.getRate();
        }
        return rate;
    }

    public boolean isPlaying() {
        // expectedState holds a requested change the peer has not confirmed yet, and while it is
        // set it wins over state. So play() followed at once by isPlaying() gives true before the
        // STARTED event arrives. The event thread clears it when the matching event comes in.
        return (expectedState == null) ? (state == State.STARTED)
                : (expectedState == State.STARTED);
    }

    public void addNotificationTime(double time, MediaTimeListener listener, boolean isRepeating) throws OperationUnsupportedException {
        if (!isRepeating) {
            addNotificationTime(time, listener);
        }
    }

    public void addNotificationTime(double time, MediaTimeListener listener) throws OperationUnsupportedException {
        // notificationTimes keeps each distinct time once, in insertion order, and is the list
        // sent to the peer. notificationTimesMap holds the listeners for each time; a listener
        // added twice for one time is stored twice.
        if (!notificationTimes.contains(time)) {
            notificationTimes.add(time);
        }
        List<MediaTimeListener> mtl;
        if ((mtl = notificationTimesMap.get(time)) == null) {
            mtl = new ArrayList<MediaTimeListener>();
            mtl.add(listener);
            notificationTimesMap.put(time, mtl);
        } else {
            mtl.add(listener);
        }

        // The time and listener are stored before the capability check, so they stay in both
        // collections even when this throws. With no peer, the stored times are sent to the next
        // peer by setPeer.
        if (player != null) {
            if (!isSupported(PlayerPeer.Capabilities.supportsNotificationTimes)) {
                throw new OperationUnsupportedException();
            }
            try {
                player.setNotificationTimes(notificationTimes);
            } catch (Exception e) {
                System.err.println("Unexpected exception setting notification time");
                throw new OperationUnsupportedException();
            }
        }

    }

    public void removeNotificationTime(double time, MediaTimeListener listener) {
        List<MediaTimeListener> mtl;

        // Removes one occurrence of the listener; the time leaves both collections only when its
        // last listener is gone. A missing time or listener is only reported on stderr.
        if ((mtl = notificationTimesMap.get(time)) == null) {
            System.err.println("no timer for time: " + time);
        } else {
            int index;
            if ((index = mtl.indexOf(listener)) == -1) {
                System.err.println("No Listener for timer:" + listener + " at " + time);
            } else {
                mtl.remove(index);
                if (mtl.isEmpty()) {
                    notificationTimesMap.remove(time);
                    // The double argument boxes to Double, so List.remove(Object) removes the
                    // value rather than an index.
                    notificationTimes.remove(time);
                }
            }
        }

        // isSupported is false with no peer, so player is not dereferenced here when nothing is
        // attached.
        if (isSupported(PlayerPeer.Capabilities.supportsNotificationTimes)) {
            try {
                player.setNotificationTimes(notificationTimes);
            } catch (Exception e) {
                System.err.println("unexpected exception removing NotificationTime" + e);
            }
        }
    }

    public boolean isNotificationTimeSupported() {
        return isSupported(PlayerPeer.Capabilities.supportsNotificationTimes);
    }

    public void setRepeating(boolean autoRepeat) {
        // Repeating maps onto the play count: true sets Integer.MAX_VALUE, which the REPEAT
        // handler treats as endless, and false sets 1. setPlayCount then fires PLAY_COUNT_CHANGED
        // after REPEATING_CHANGED.
        boolean prev = this.autoRepeat;
        this.autoRepeat = autoRepeat;
        if (player != null) {
            player.setAutoRepeat(autoRepeat);
        }
        propertyChangeSupport.firePropertyChange(
                "REPEATING_CHANGED", prev, autoRepeat);
        if (autoRepeat) {
            setPlayCount(Integer.MAX_VALUE);
        } else {
            setPlayCount(1);
        }
    }

    public boolean isRepeating() {
        return autoRepeat;
    }

    public void setPlayCount(int newPlayCount) {
        // With a peer, autoRepeat is derived from the count, so setPlayCount(2) turns it on;
        // without a peer autoRepeat is left as it was. currentCount is not reset here.
        int prevPlayCount = this.playCount;
        this.playCount = newPlayCount;
        if (player != null) {
            player.setAutoRepeat((playCount > 1));
            autoRepeat = (playCount > 1);
        }
        propertyChangeSupport.firePropertyChange(
                "PLAY_COUNT_CHANGED", prevPlayCount, newPlayCount);
    }

    public int getPlayCount() {
        return this.playCount;
    }

    public void setCurrentPlayCount(int setCount) {
        // Values outside 0..playCount-1 are ignored without notice; with playCount 3, a value of 3
        // is rejected and 2 is accepted.
        if (setCount >= 0 && setCount < playCount) {
            currentCount = setCount;
        }
    }

    public int getCurrentPlayCount() {
        return currentCount;
    }

    public String getName() {
        return "MediaProvider PlayControl";
    }

    public void addMediaDurationListener(
            MediaDurationListener listener) {
        // The duration, download, state and size listeners are called on the event queue thread,
        // not on the caller's thread. Duplicates are kept, and each copy is called.
        mediaDurationListeners.add(listener);
    }

    public void removeMediaDurationListener(
            MediaDurationListener listener) {
        mediaDurationListeners.remove(listener);
    }

    public void addBufferDownloadListener(
            BufferDownloadListener listener) {
        bufferDownloadListeners.add(listener);
    }

    public void removeBufferDownloadListener(
            BufferDownloadListener listener) {
        bufferDownloadListeners.remove(listener);
    }

    public void addMediaStateListener(MediaStateListener listener) {
        mediaStateListeners.add(listener);
    }

    public void removeMediaStateListener(MediaStateListener listener) {
        mediaStateListeners.remove(listener);
    }

    public void addMediaSizeListener(MediaSizeListener listener) {
        mediaSizeListeners.add(listener);
    }

    public void removeMediaSizeListener(MediaSizeListener listener) {
        mediaSizeListeners.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Receives events such as RATE_CHANGED, VOLUME_CHANGED and REPEATING_CHANGED;
        // PAUSED_CHANGED is fired from the event thread.
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
    /**
     * Daemon timer that runs MediaTimerTask every 100 ms. setPeer creates it; close and a failed
     * setSource cancel it.
     */
    private Timer mediaTimer = null;
    private MediaTimerTaskCallback mediaTimerTaskCallback = null;
    /**
     * Starts true, so the callback stays silent until play() resumes it; pause() sets it again.
     */
    private boolean mediaTimerTaskPaused = true;

    public interface MediaTimerTaskCallback {

        public void invoke();
    }

    /**
     * @param inMediaTimerTaskCallback
     */
    public void addMediaTimerTaskCallback(
            MediaTimerTaskCallback inMediaTimerTaskCallback) {
        // Only the first callback is kept; later ones are ignored until
        // removeMediaTimerTaskCallback empties the slot.
        if (mediaTimerTaskCallback == null) {
            mediaTimerTaskCallback = inMediaTimerTaskCallback;
        }
    }

    public void removeMediaTimerTaskCallback() {
        if (mediaTimerTaskCallback != null) {
            // Synchronizing on the callback waits for an invoke already running on the timer
            // thread, which holds the same monitor while calling it.
            synchronized (mediaTimerTaskCallback) {
                mediaTimerTaskCallback = null;
            }
        }
    }

    public void pauseMediaTimerTaskCallback(boolean pause) {
        mediaTimerTaskPaused = pause;
    }

    private void createMediaTimer() {
        if (mediaTimer == null) {
            // Timer(true) runs on a daemon thread, so it does not keep the JVM alive. The first
            // run is immediate and the next ones follow at a fixed 100 ms rate.
            mediaTimer = new Timer(true);
            mediaTimer.scheduleAtFixedRate(
                    new MediaTimerTask(), 0, 100);
        }
    }

    private void destroyMediaTimer() {
        if (mediaTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // createMediaTimer builds a new timer for the next peer.
            mediaTimer.cancel();
            mediaTimer = null;
        }
    }

    private class MediaTimerTask extends TimerTask {

        public void run() {
            // The field is copied once, so the null check and the invoke use the same object even
            // if removeMediaTimerTaskCallback clears the field in between.
            MediaTimerTaskCallback callback = mediaTimerTaskCallback;
            if (callback != null && !mediaTimerTaskPaused) {
                synchronized (callback) {
                    callback.invoke();
                }
            }
        }
    }

    private void createEventQueue() {
        // One thread per provider, started lazily by setPeer and reused when a peer is replaced.
        if (eventQueueThread == null) {
            eventQueueThread = new EventQueueThread();
            eventQueueThread.start();
        }
    }

    private void destroyEventQueue() {
        if (eventQueueThread != null) {
            // terminateLoop also posts a wake-up event, so a thread blocked in take() sees the
            // stop flag and exits. The reference is dropped so the next setPeer starts a new
            // thread.
            eventQueueThread.terminateLoop();
            eventQueueThread = null;
        }
    }

    private void postEvent(MediaEvent event) {
        // An event posted while no thread is running is dropped.
        if (eventQueueThread != null) {
            eventQueueThread.postEvent(event);
        }
    }

    private class EventQueueThread extends Thread {

        /**
         * Unbounded queue handed to the peer through setEventQueue, so the peer's events land here
         * and are handled in arrival order.
         */
        private BlockingQueue<MediaEvent> eventQueue =
                new LinkedBlockingQueue<MediaEvent>();

        EventQueueThread() {
            setName("JMC MediaProvider EventQueueThread");
            setDaemon(true);
        }
        /**
         * volatile so the flag set by terminateLoop on another thread is seen once take() returns.
         */
        volatile boolean stopped = false;

        public void run() {
            while (!stopped) {
                try {
                    // Blocks until the peer or terminateLoop offers an event.
                    MediaEvent evt = eventQueue.take();

                    // The wake-up event is discarded, and events still queued are never delivered
                    // once the flag is set.
                    if (stopped) {
                        continue;  //loop ends once stopped
                    }

                    if (evt instanceof MediaStateEvent) {
                        MediaStateEvent event = (MediaStateEvent) evt;

                        MediaStateEvent.MediaState mediaState = event.getMediaState();
                        switch (mediaState) {
                            case END_OF_MEDIA:
                                // Without auto-repeat, pause() runs on this thread, setting
                                // expectedState and pausing the peer and the timer callback.
                                // RESET_AT_EOM, set by the REPEAT case on the last pass, becomes
                                // RESET_ON_PLAY so that the next play() resets currentCount to
                                // zero.
                                if (autoRepeat == false) {
                                    pause();
                                }
                                if (resetCounter == CounterReset.RESET_AT_EOM) {
                                    resetCounter = CounterReset.RESET_ON_PLAY;
                                }

                                for (MediaStateListener l : mediaStateListeners) {
                                    l.endOfMediaReached(event);
                                }
                                break;
                            case STARTED:
                                // A confirmed start clears the pending request. Listeners and
                                // PAUSED_CHANGED fire only on a real change of state, so repeated
                                // STARTED events are reported once.
                                if (expectedState == MediaProvider.State.STARTED) {
                                    expectedState = null;
                                }
                                if (state != MediaProvider.State.STARTED) {
                                    state = MediaProvider.State.STARTED;
                                    for (MediaStateListener l : mediaStateListeners) {
                                        l.playerStarted(event);
                                    }
                                    propertyChangeSupport.firePropertyChange(
                                            "PAUSED_CHANGED", true, false);
                                }
                                break;
                            case STOPPED:
                                // Same pattern for pausing: the pending PAUSED request is cleared,
                                // and listeners hear only an actual change from STARTED to PAUSED.
                                if (expectedState == MediaProvider.State.PAUSED) {
                                    expectedState = null;
                                }

                                if (state != MediaProvider.State.PAUSED) {
                                    state = MediaProvider.State.PAUSED;
                                    for (MediaStateListener l : mediaStateListeners) {
                                        l.playerStopped(event);
                                    }
                                    propertyChangeSupport.firePropertyChange(
                                            "PAUSED_CHANGED", false, true);
                                }
                                break;
                            case REPEAT:
                                // Each repeat counts a finished pass. With playCount 3, the first
                                // REPEAT makes currentCount 1 and 2 >= 3 is false. The second
                                // makes it 2, and 3 >= 3 turns peer auto-repeat off and marks
                                // RESET_AT_EOM, so the third pass ends in END_OF_MEDIA. MAX_VALUE
                                // skips this check and leaves repeat on.
                                currentCount++;

                                if (playCount != Integer.MAX_VALUE && (currentCount + 1) >= playCount) {
                                    player.setAutoRepeat(false);
                                    resetCounter = CounterReset.RESET_AT_EOM;
                                }

                                for (MediaStateListener l : mediaStateListeners) {
                                    l.playerRepeated(event);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (evt instanceof VideoRendererEvent) {
                        VideoRendererEvent event = (VideoRendererEvent) evt;
                        // Frame updates go to the listeners added through the render control,
                        // which include views registered by addView.
                        for (VideoRendererListener l : videoUpdateListeners) {
                            l.videoFrameUpdated(event);
                        }
                    } else if (evt instanceof MediaTimeEvent) {

                        MediaTimeEvent event = (MediaTimeEvent) evt;
                        // forward event to all registered receivers
                        Double key = event.getNotificationTime();

                        // The lookup uses Double.equals, so listeners are found only when the peer
                        // reports exactly the time that was registered.
                        List<MediaTimeListener> listeners = notificationTimesMap.get(key);
                        if (listeners != null) {
                            for (MediaTimeListener l : listeners) {
                                l.notificationTimeReached(event);
                            }
                        }
                    } else if (evt instanceof BufferDownloadedProgressChangedEvent) {
                        for (BufferDownloadListener l : bufferDownloadListeners) {
                            l.mediaDownloadProgressChanged(
                                    (BufferDownloadedProgressChangedEvent) evt);
                        }
                    } else if (evt instanceof DurationChangedEvent) {
                        for (MediaDurationListener l : mediaDurationListeners) {
                            l.mediaDurationChanged((DurationChangedEvent) evt);
                        }
                    } else if (evt instanceof SizeChangedEvent) {
                        for (MediaSizeListener l : mediaSizeListeners) {
                            l.mediaSizeChanged((SizeChangedEvent) evt);
                        }
                    }

                } catch (Exception ex) {
                }
            }//while
        }

        public BlockingQueue<MediaEvent> getEventQueue() {
            return eventQueue;
        }

        public void postEvent(MediaEvent event) {
            if (eventQueue != null) {
                // offer on an unbounded LinkedBlockingQueue does not block the posting thread.
                eventQueue.offer(event);
            }
        }

        public void terminateLoop() {
            stopped = true;
            // The placeholder event only unblocks take(); it is discarded because stopped is
            // already true.
            eventQueue.offer(new MediaEvent(0, "dummy event", this));
        }
    }

    /**
     * MediaProvider$AudioCtrl class
     */
    private class AudioCtrl implements AudioControl, PersistControl {

        /**
         * Cached audio settings, kept even without a peer and replayed by restoreProperties when
         * setPeer attaches one.
         */
        float volume = 1.0f;
        boolean isMuted = false;
        float balance = 0;
        float fader = 0;
        Locale language = null;

        public AudioCtrl() {
        }

        public float setVolume(float newValue) {
            float prevValue = volume;
            // The value returned by Utils.reduceValue with bounds 0 and 1 is what is stored, sent
            // and returned.
            volume = Utils.reduceValue(newValue, 0, 1);

            // While muted, the new volume is only stored, and setMute(false) sends it later.
            // isSupported is false with no peer, so player is not touched when it is null.
            if (!isMuted) {
                if (isSupported(PlayerPeer.Capabilities.supportsVolume)) {
                    player.setVolume(volume);
                }
            }
            propertyChangeSupport.firePropertyChange("VOLUME_CHANGED",
                    prevValue, volume);

            return volume;
        }

        public float getVolume() {
            // While muted the peer holds 0, so the cached volume is returned instead of the peer's
            // value.
            if (!isMuted) {
                if (isSupported(PlayerPeer.Capabilities.supportsVolume)) {
                    volume = player.getVolume();
                }
            }
            return volume;
        }

        public void setMute(boolean newValue) {
            boolean prevValue = isMuted;
            isMuted = newValue;


            //not saving mute properties in a player, just send down mute
            if (isSupported(PlayerPeer.Capabilities.supportsVolume)) {
                if (isMuted) {
                    player.setVolume(0.0f);
                } else {
                    player.setVolume(volume);
                }
            }

            propertyChangeSupport.firePropertyChange("MUTE_CHANGED",
                    prevValue, isMuted);
        }

        public boolean isMuted() {
            return isMuted;
        }

        public float setBalance(float newValue) {
            float prevValue = balance;
            // Bounds -1 and 1 apply. The cache and event are updated even when the peer lacks
            // balance support and the peer call is skipped.
            balance = Utils.reduceValue(newValue, -1, 1);

            if (isSupported(PlayerPeer.Capabilities.supportsBalance)) {
                player.setBalance(balance);
            }

            propertyChangeSupport.firePropertyChange("BALANCE_CHANGED",
                    prevValue, balance);
            return balance;
        }

        public float getBalance() {
            // A supporting peer overrides the cache, so the value read back is the peer's.
            if (isSupported(PlayerPeer.Capabilities.supportsBalance)) {
                balance = player.getBalance();
            }
            return balance;
        }

        public float setFader(float newValue) {
            float prevValue = fader;
            // Same bounds and flow as balance, gated on fader support.
            fader = Utils.reduceValue(newValue, -1, 1);

            if (isSupported(PlayerPeer.Capabilities.supportsFader)) {
                player.setFader(fader);
            }

            propertyChangeSupport.firePropertyChange("FADER_CHANGED",
                    prevValue, fader);
            return fader;
        }

        public float getFader() {
            if (isSupported(PlayerPeer.Capabilities.supportsFader)) {
                fader = player.getFader();
            }
            return fader;
        }

        public void setAudioLanguage(java.util.Locale language)
                throws OperationUnsupportedException {
            this.language = language;
        }

        public String getName() {
            return "MediaProvider AudioControl";
        }

        public void restoreProperties() {
            // Called by setPeer once a peer is attached, so the new peer starts with the mute
            // state, volume, balance and fader last set here. Each setting is skipped if the peer
            // lacks the matching capability.
            if (isSupported(PlayerPeer.Capabilities.supportsVolume)) {
                if (isMuted) {
                    player.setVolume(0.0f);
                } else {
                    player.setVolume(volume);
                }
            }
            if (isSupported(PlayerPeer.Capabilities.supportsBalance)) {
                player.setBalance(balance);
            }
            if (isSupported(PlayerPeer.Capabilities.supportsFader)) {
                player.setFader(fader);
            }
        }
    }

    /**
     * MediaProvider$VideoCtrl class
     */
    private class VideoCtrl implements VideoControl, PersistControl {

        /**
         * Preserve is the default; restoreProperties pushes the current value to each new peer.
         */
        ResizeBehavior resizeBehavior = ResizeBehavior.Preserve;

        public VideoCtrl() {
        }

        public Dimension getFrameSize() {
            // Null with no peer.
            if (player != null) {
                return player.getFrameSize();
            }
            return null;
        }

        public void setResizeBehavior(ResizeBehavior behavior) {
            // The behavior is stored before forwarding, so a peer attached later receives it; the
            // event fires with or without a peer.
            ResizeBehavior previousBehavior = resizeBehavior;
            resizeBehavior = behavior;
            if (player != null) {
                player.setResizeBehavior(behavior);
            }
            propertyChangeSupport.firePropertyChange("RESIZE_BEHAVIOR_CHANGED",
                    previousBehavior, behavior);
        }

        public void setSourceRegion(Rectangle rect) {
        }

        public void setFullScreen(boolean mode) throws OperationUnsupportedException {
            // Always throws OperationUnsupportedException, so callers must be ready to catch it.
            throw new OperationUnsupportedException("Fullscreen mode not supported.");
        }

        public String getName() {
            return "MediaProvider VideoControl";
        }

        @Override
        public void restoreProperties() {
            if (player != null) {
                player.setResizeBehavior(resizeBehavior);
            }
        }
    }

    /**
     * MediaProvider$VideoRenderCtrl class
     */
    private class VideoRenderCtrl implements VideoRenderControl {


        public VideoRenderCtrl() {
        }


        public boolean isRenderable() {
            return false;
        }

        public void setDefaultRendering(boolean renderToDefault) {
        }

        public boolean getDefaultRendering() {
            return true;
        }

        public void paintVideoFrame(Graphics g, Rectangle destRect) {
            // Drawing is delegated to the peer onto the caller's Graphics; with no peer nothing is
            // painted.
            if (player != null) {
                player.paintVideoFrame(g, destRect);
            }
        }

        public void paintVideo(Graphics g, Rectangle sourceRect, Rectangle destRect) {
            if (player != null) {
                player.paintVideo(g, sourceRect, destRect);
            }
        }

        public void addVideoRendererListener(VideoRendererListener listener) {
            // Shares videoUpdateListeners with addView and removeView; the event thread dispatches
            // the peer's VideoRendererEvents to this list.
            videoUpdateListeners.add(listener);
        }

        public void removeVideoRendererListener(VideoRendererListener listener) {
            videoUpdateListeners.remove(listener);
        }

        public void getData(VideoDataBuffer data) {
        }

        public List<VideoDataBuffer.Format> getFormats() {
            return null;
        }

        public List<ColorSpace> getColorSpaces(VideoDataBuffer.Format format) {
            return null;

        }

        public Dimension getFrameSize() {
            if (player != null) {
                return player.getFrameSize();
            }
            return null;
        }

        public String getName() {
            return "MediaProvider VideoRenderControl";
        }
    }

    /**
     * MediaProvider$TrackCtrl class
     */
    private class TrackCtrl implements TrackControl {

        public TrackCtrl() {
        }

        public List<MediaTrack> getMediaTracks() {
            return null;
        }

        public void enableTrack(MediaTrack track) {
        }

        public void disableTrack(MediaTrack track) {
        }

        public boolean isEnabled(MediaTrack track) {
            return true;
        }

        public String getName() {
            return "MediaProvider TrackControl";
        }
    }

    /**
     * Implements PersistControl, so setPeer calls its restoreProperties along with the audio and
     * video controls.
     */
    private class SubtitleCtrl implements SubtitleControl, PersistControl {

        public SubtitleCtrl() {
        }

        public boolean containsSubtitles() {
            return false;
        }

        public boolean displaySubtitles(boolean display) {
            return false;
        }

        public void setSubtitleLanguage(Locale language)
                throws OperationUnsupportedException {
        }

        public String getName() {
            return "MediaProvider SubtitleControl";
        }

        public void restoreProperties() {
        }
    }

    /**
     * Attaches a peer and makes sure the event thread, the 100 ms timer and all controls exist.
     * Controls are created once and reused across peers. The list is rebuilt each time, also for a
     * peer that was not freed first.
     */
    private void setPeer(PlayerPeer peer) {
        this.player = peer;
        controls.clear();

        createEventQueue();
        createMediaTimer();

        // The provider itself goes first in the list, which lets getControl(PlayControl.class)
        // pass its contains check.
        controls.add(this);

        if (audioControl == null) {
            audioControl = new AudioCtrl();
        }
        controls.add(audioControl);

        if (videoControl == null) {
            videoControl = new VideoCtrl();
        }
        controls.add(videoControl);

        if (subtitleControl == null) {
            subtitleControl = new SubtitleCtrl();
        }
        controls.add(subtitleControl);


        if (videoRenderControl == null) {
            videoRenderControl = new VideoRenderCtrl();
        }
        controls.add(videoRenderControl);


        if (trackControl == null) {
            trackControl = new TrackCtrl();
        }
        controls.add(trackControl);

        // Must follow createEventQueue, since eventQueueThread is null until then; from here on
        // the peer posts its events into that thread's queue.
        player.setEventQueue(eventQueueThread.getEventQueue());
        // Notification times registered while no peer was attached are sent here.
        player.setNotificationTimes(notificationTimes);
        player.setAutoRepeat(this.autoRepeat);

        // Audio, video and subtitle controls replay their cached settings onto the new peer. The
        // track control, the render control and this provider are not PersistControl and are
        // skipped.
        for (MediaControl control : controls) {
            if (control instanceof PersistControl) {
                PersistControl pctrl = (PersistControl) control;
                pctrl.restoreProperties();
            }
        }
    }

    private void freePeer() {
        if (player != null) {
            //no events arrive from this player after this point
            player.setEventQueue(null);

            // The peer is disposed and the reference dropped; mediaInfo is cleared along with it.
            player.dispose();
            player = null;

            mediaInfo = null;
        }

        // With the list empty, getControl returns null until a new peer is attached.
        controls.clear();
    }

    private boolean isSupported(PlayerPeer.Capabilities cap) {
        // Central null guard: every capability query is false without a peer, which lets the audio
        // control methods skip their own null checks on player.
        if (player != null) {
            return player.getCapabilities().contains(cap);
        }
        return false;
    }

    private void close() {
        // pause() runs while the peer still exists, so the peer and the timer callback are paused
        // before the peer is disposed.
        pause();
        freePeer();
        sourceUri = null;
        // The timer and event thread are stopped only after the peer has been detached from the
        // queue.
        destroyMediaTimer();
        destroyEventQueue();
        updateCapabilities();
    }

    private void dispose() {
        close();
        // Only the state and video listener lists are cleared; the other listeners and
        // property-change listeners stay registered.
        if (mediaStateListeners != null) {
            mediaStateListeners.clear();
        }
        if (videoUpdateListeners != null) {
            videoUpdateListeners.clear();
        }
    }

    /**
     * Carries the play-count reset across threads: RESET_NONE normally, RESET_AT_EOM once the
     * final repeat turns auto-repeat off, and RESET_ON_PLAY after end of media so the next play()
     * starts a fresh count. The field starts null, which matches no case.
     */
    private static enum CounterReset {
        RESET_NONE, RESET_AT_EOM, RESET_ON_PLAY
    }
    /**
     * Last state confirmed by peer events; it starts as PAUSED.
     */
    private State state = State.PAUSED;
    /**
     * Pending requested state, or null when none is pending.
     */
    private State expectedState = null;
    private double rate = 1.0;
    private boolean autoRepeat = false;
    /**
     * Total passes to play: 1 plays once, and Integer.MAX_VALUE is treated by the REPEAT handler
     * as endless repeat.
     */
    private int playCount = 1;
    /**
     * Passes completed in the current run, incremented by REPEAT events.
     */
    private int currentCount = 0;
    private CounterReset resetCounter;
    private URI sourceUri = null;
    private List<MediaStateListener> mediaStateListeners = new ArrayList<MediaStateListener>();
    private List<VideoRendererListener> videoUpdateListeners = new ArrayList<VideoRendererListener>();
    private List<BufferDownloadListener> bufferDownloadListeners = new ArrayList<BufferDownloadListener>();
    private List<MediaDurationListener> mediaDurationListeners = new ArrayList<MediaDurationListener>();
    private List<MediaSizeListener> mediaSizeListeners = new ArrayList<MediaSizeListener>();
    /**
     * Distinct notification times sent to the peer, paired with notificationTimesMap, which holds
     * the listeners for each time.
     */
    private List<Double> notificationTimes = new ArrayList<Double>();
    private HashMap<Double, List<MediaTimeListener>> notificationTimesMap =
            new HashMap<Double, List<MediaTimeListener>>();
    private PlayerPeer player = null;
    private MediaPeer mediaInfo = null;
    private EventQueueThread eventQueueThread = null;
    //controls
    private AudioControl audioControl = null;
    private VideoControl videoControl = null;
    private SubtitleControl subtitleControl = null;
    private VideoRenderControl videoRenderControl = null;
    private TrackControl trackControl = null;
    /**
     * Filled by setPeer and emptied by freePeer, so an empty list means no peer is attached.
     */
    private List<MediaControl> controls = new ArrayList<MediaControl>();
    private enum State {

        STARTED, PAUSED
    };
    private PropertyChangeSupport propertyChangeSupport;
    List views = new LinkedList();

    void addView(MediaView view) {
        // A view is registered once, and only views that are VideoRendererListeners receive frame
        // updates, through the render control. This needs a peer to have been attached at least
        // once, because videoRenderControl is created in setPeer and is null before that.
        if (views.contains(view)) {
            System.err.println("Already have view?");
            return;
        }
        views.add(view);
        if (view instanceof VideoRendererListener) {
            videoRenderControl.addVideoRendererListener((VideoRendererListener) view);
        } else {
            System.err.println("View does not support RendererListener");
        }
    }

    void removeView(MediaView view) {
        // An unknown view is only reported on stderr.
        if (views.contains(view)) {
            if (view instanceof VideoRendererListener) {
                videoRenderControl.removeVideoRendererListener((VideoRendererListener) view);
            }
            views.remove(view);
        } else {
            System.err.println("removeView: no such view");
        }
    }

    /**
     * Marks the controls whose cached settings setPeer replays onto each new peer.
     */
    private interface PersistControl {

        void restoreProperties();
    }
}
