/*
 * Wraps one native DirectShow playback instance, addressed by the handle in id, and gives Java
 * callers loading, transport, timing, volume and frame-copy operations on it. canPlay or initMovie
 * creates the handle. loadMedia hands the source to native code and then builds the track list:
 * native code calls addTrack once per track into a LinkedList, and processTrackList copies that
 * list into an array and picks out the first video track. Native code also calls sendTrackEvent to
 * store the latest frame and raise newFrame; transferFrame copies that frame out and lowers the
 * flag, with both sides guarded by tracksLock. Java times are in seconds and are converted to the
 * native 100-nanosecond positions. ReleaseResources frees the handle and sets id back to 0.
 */
package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.SubtitleTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmcimpl.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DShowEngine
{
    static final boolean trace = false;

    /**
     * Receives media events from sendMediaEvent; while it is null, those events are dropped. open
     * and getMovieProperties(DShowPlayer) set it, and initMovie clears it.
     */
    DShowPlayer playerPeer = null;

    /**
     * Native handle for this engine; 0 means no native instance exists, and finalize uses that to
     * decide whether anything needs freeing.
     */
    long id = 0;

    /**
     * Set true by sendTrackEvent when native code delivers a frame and cleared by transferFrame
     * when the frame is taken; it is always read and written under tracksLock.
     */
    boolean newFrame = false;

    /**
     * Latest frame object delivered by native code; transferFrame treats it as an int[] of pixels.
     */
    Object frameData = null;

    private DShowEngine(DShowPlayer player)
    {
        playerPeer = player;
    }
    private DShowEngine()
    {
        playerPeer = null;
    }

    /**
     * Frees the native instance at most once: id is reset to 0 after the free, so a later call
     * from ReleaseResources or the garbage collector finds id 0 and does nothing.
     */
    protected void finalize()
    {
        if (id != 0)
        {
            nFinalize(id);
            id = 0;
        }
    }

    /**
     * Calls finalize directly, so an explicit release and the later garbage-collector finalization
     * share the same id-is-zero guard.
     */
    public void ReleaseResources() {
        finalize();
    }

    /**
     * Static, so it takes no handle; every other native method here needs the id returned by
     * ndsCreate.
     */
    protected native static boolean ndsInit();
    protected native long ndsCreate();

    protected native void ndsFinalize(long id);

    protected native boolean ndsIsLightweight(long id);

    protected native int ndsGetCaps(long id);

    protected native void ndsSetParent(long id, Component hwComp, int x, int y, int w, int h);

    protected native void ndsSetBounds(long id, int x, int y, int w, int h);

    protected native void ndsSetVisible(long id, boolean visible);

    /**
     * renderMode is one of the RENDER_ constants; url is the full ASCII URI, and fileName is a
     * local path for file URIs or empty otherwise.
     */
    protected native boolean ndsSetSource(long id, String url, String fileName, int renderMode);

    protected native void ndsStart(long id);
    protected native void ndsPause(long id);
    protected native void ndsStop(long id);

    protected native void ndsSetMediaTime(long id, long time);
    protected native long ndsGetMediaTime(long id);
    protected native void ndsSetStartTime(long id, long time);
    protected native long ndsGetStartTime(long id);
    protected native void ndsSetStopTime(long id, long time);
    protected native long ndsGetStopTime(long id);
    protected native long ndsGetDuration(long id);
    protected native long ndsGetBufferProgress(long id);

    protected native void ndsSetRate(long id, double rate);
    protected native double ndsGetRate(long id);
    protected native void ndsSetVolume(long id, float volume);
    protected native float ndsGetVolume(long id);
    protected native void ndsSetBalance(long id, float balance);
    protected native float ndsGetBalance(long id);
    protected native void ndsSetAutoRepeat(long id, boolean repeat);


    /**
     * Native code fills list by calling addTrack on this engine for each track and returns the
     * track count, which processTrackList uses to size its array.
     */
    protected native int ndsFillTracks(long id, Object list);

    protected native int ndsGetContainerType(long id);

    protected native String ndsGetContainerDescr(long id);

    protected native boolean ndsFillMetadata(long id, Object map);

    /**
     * Copies the current native frame into pixels, which is expected to hold frameWidth times
     * frameHeight values.
     */
    protected native boolean ndsTransferFrame(long id, int[] pixels, int frameWidth,
                                         int frameHeight);



    static final Logger log = null;
    static final Logger log2 = null;
    static final Logger log3 = null;



    /**
     * Event identifiers exchanged with native code; sendMediaEvent passes the received eventID on
     * to the player unchanged.
     */
    protected final static int eventDurationChanged = 111;
    protected final static int eventMediaError = 112;
    protected final static int eventEndOfMedia = 104;
    protected final static int eventStopped = 114;
    protected final static int eventRepeat = 115;
    protected final static int eventStarted = 103;
    protected final static int eventStopTime = 117;
    protected final static int eventMediaAvailable = 100;
    protected final static int eventMediaFormatChanged = 119;
    protected final static int eventPrerollComplete = 101;
    protected final static int eventMediaStream = 121;
    protected final static int eventStartTimeChanged = 122;
    protected final static int eventStopTimeChanged = 123;
    protected final static int eventMediaTimeStamp = 124;
    protected final static int eventSizeChanged = 102;
    protected final static int eventVideoRendered = 126;
    protected final static int eventVolumeChanged = 127;
    protected final static int eventBufferProgress = 128;

        private static final int  eventContentUpdated = 121;
    /**
     * Track kinds reported by native code to addTrack; getTrackType returns the same codes, with
     * TYPE_OTHER for anything unrecognised.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_OTHER = 3;

    /**
     * Render modes for nSetSource; canPlay and open both request RENDER_LIGHTWEIGHT.
     */
    private static final int RENDER_NOT_RENDERED = 0;
    private static final int RENDER_LIGHTWEIGHT = 1;
    private static final int RENDER_HEAVYWEIGHT = 2;

    /**
     * Container codes as returned by nGetContainerType; -1 marks an unrecognised container and 0
     * one not yet determined.
     */
    private static final int CONTAINER_AVI = 1;
    private static final int CONTAINER_ASF = 2;
    private static final int CONTAINER_MPEG1AUDIO = 3;
    private static final int CONTAINER_MPEG1VIDEO = 4;
    private static final int CONTAINER_MPEG1VIDEOCD = 5;
    private static final int CONTAINER_MOV = 6;
    private static final int CONTAINER_WAV = 7;
    private static final int CONTAINER_AIFF = 8;
    private static final int CONTAINER_AU = 9;
    private static final int CONTAINER_MIDI = 10;
    private static final int CONTAINER_OGG = 11;
    private static final int CONTAINER_FLV = 12;

    private static final int CONTAINER_UNKNOWN = -1;
    private static final int CONTAINER_NOT_SET = 0;

    /**
     * Type codes for metadata values exchanged with nFillMetadata.
     */
    private static final int METATYPE_INT = 0;
    private static final int METATYPE_LONG = 1;
    private static final int METATYPE_BOOL = 2;
    private static final int METATYPE_STRING = 3;

    /**
     * Single-bit seeking capability flags that combine in the nGetCaps result; test each with a
     * bitwise AND, for example caps 0x21 has CanSeekAbsolute (0x1) and CanGetDuration (0x20) set.
     */
    private static final int AM_SEEKING_CanSeekAbsolute = 0x1;
    private static final int AM_SEEKING_CanSeekForwards = 0x2;
    private static final int AM_SEEKING_CanSeekBackwards = 0x4;
    private static final int AM_SEEKING_CanGetCurrentPos = 0x8;
    private static final int AM_SEEKING_CanGetStopPos = 0x10;
    private static final int AM_SEEKING_CanGetDuration = 0x20;
    private static final int AM_SEEKING_CanPlayBackwards = 0x40;
    private static final int AM_SEEKING_CanDoSegments = 0x80;
    private static final int AM_SEEKING_Source = 0x100;


    protected static boolean nInit()
    {
        return ndsInit();
    }

    /**
     * Each n method forwards its arguments unchanged to the matching native nds method and returns
     * that method's result.
     */
    protected long nCreate( )
    {
        return ndsCreate();
    }

    protected boolean nIsLightweight(long id)
    {
        return ndsIsLightweight(id);
    }


    protected int nGetCaps(long id)
    {
        return ndsGetCaps(id);
    }

    protected void nFinalize(long id)
    {
        ndsFinalize(id);
    }

    protected void nSetParent(long id, Component hwComp, int x, int y, int w, int h)
    {
        ndsSetParent(id, hwComp, x, y, w, h);
    }

    protected void nSetBounds(long id, int x, int y, int w, int h)
    {
        ndsSetBounds(id, x, y, w, h);
    }

    protected void nSetVisible(long id, boolean b)
    {
        ndsSetVisible(id, b);
    }

    protected boolean nSetSource(long id, String url, String fileName, int renderMode)
    {
        return ndsSetSource(id, url, fileName, renderMode);
    }

    protected void nStart(long id)
    {
        ndsStart(id);
    }

    protected void nPause(long id)
    {
        ndsPause(id);
    }

    protected void nStop(long id)
    {
        ndsStop(id);
    }

    protected void nSetMediaTime(long id, long time)
    {
        ndsSetMediaTime(id, time);
    }

    protected long nGetMediaTime(long id)
    {
        return ndsGetMediaTime(id);
    }

    protected void nSetStartTime(long id, long time)
    {
        ndsSetStartTime(id, time);
    }

    protected long nGetStartTime(long id)
    {
        return ndsGetStartTime(id);
    }

    protected void nSetStopTime(long id, long time)
    {
        ndsSetStopTime(id, time);
    }

    protected long nGetStopTime(long id)
    {
        return ndsGetStopTime(id);
    }

    protected long nGetDuration(long id)
    {
        return ndsGetDuration(id);
    }

    protected void nSetRate(long id, double rate)
    {
        ndsSetRate(id, rate);
    }

    protected double nGetRate(long id)
    {
        return ndsGetRate(id);
    }

    protected void nSetVolume(long id, float volume)
    {
        ndsSetVolume(id, volume);
    }

    protected float nGetVolume(long id)
    {
        return ndsGetVolume(id);
    }

    protected void nSetBalance(long id, float balance)
    {
        ndsSetBalance(id, balance);
    }

    protected float nGetBalance(long id)
    {
        return ndsGetBalance(id);
    }

    protected void nSetAutoRepeat(long id, boolean repeat)
    {
        ndsSetAutoRepeat(id, repeat);
    }

    protected int nFillTracks(long id, Object list)
    {
        return ndsFillTracks(id, list);
    }

    protected int nGetContainerType(long id)
    {
        return ndsGetContainerType(id);
    }

    protected String nGetContainerDescr(long id)
    {
        return ndsGetContainerDescr(id);
    }

    protected boolean nFillMetadata(long id, Object map)
    {
        return ndsFillMetadata(id, map);
    }

    /**
     * Unlike the other wrappers, this one takes no handle argument and always uses this engine's
     * own id field.
     */
    protected boolean nTransferFrame(int[] pixels, int frameWidth, int frameHeight)
    {
        return ndsTransferFrame(id, pixels, frameWidth, frameHeight);
    }



    // Native positions are in 100-nanosecond units.
    protected long time2pos(double time) {
           // Seconds to 100-ns units, truncated toward zero: 1.5 s gives 15,000,000.
           return (long) (time * 10000000);
   }

    /**
     * 100-ns units to seconds: 25,000,000 gives 2.5.
     */
    protected double pos2time(long pos) {
        return (double) pos / 10000000.;
   }

    /**
     * Probe without a player, so events raised during the trial load have nowhere to go.
     */
    static public DShowEngine canPlay(URI uri, boolean allowReuse) {
        return canPlay(uri, allowReuse, null);
    }
    /**
     * Builds a temporary engine and tries a lightweight load. A non-null result means the media
     * loaded and allowReuse was true, and the caller then owns the open native handle. In every
     * other case the handle is released and null is returned, so a plain probe leaves no native
     * instance behind.
     */
    static public DShowEngine canPlay(URI uri, boolean allowReuse, DShowPlayer thePlayer) {
        boolean retval = false;

        DShowEngine e = new DShowEngine();
        e.playerPeer = thePlayer;
        e.id = e.nCreate();
        if (e.loadMedia(uri,RENDER_LIGHTWEIGHT))
        {
            retval = true;
        }

        if (retval == false || allowReuse == false) {
            e.ReleaseResources();
            e = null;
        }
        return e;
    }

    /**
     * The URI must have a scheme, because getScheme is dereferenced. Only file URIs produce a
     * path: "file:/C:/clip.avi" gives "/C:/clip.avi", which becomes "C:/clip.avi" after the
     * leading slash is removed. "file:./clip.avi" loses only its first dot. Other schemes leave
     * the path empty and rely on the URI string.
     */
    boolean loadMedia(URI uri,int renderMode) {
        boolean retval = false;
        String fileStr = "";
        uri = uri.normalize();
        if (uri.getScheme().equalsIgnoreCase("file")) {
            fileStr = uri.getSchemeSpecificPart();
            if (fileStr.startsWith("/")) {
              fileStr = fileStr.substring(1);
            } else if (fileStr.startsWith(".") && !fileStr.startsWith("..")) {
              fileStr = fileStr.substring(1);
            }
        }
        retval = nSetSource(id, uri.toASCIIString(),fileStr,renderMode);
        if (retval)
        {
            // Builds the track list right after a successful load, so track queries and
            // getMovieProperties find it already in place.
            processTrackList(null);
        }
        return retval;
    }

    private Object getTrackLock(int id)
    {
        // Returns null when no list has been built or the index is past the end; a negative index
        // still reaches the array access and throws.
        synchronized(tracksLock)
        {
            if (mediaTracks == null || id >= mediaTracks.length) return null;
            return mediaTracks[id];
        }
    }

    // Called from native code while the track list is being filled.
    @SuppressWarnings("unchecked")
    private void addTrack(Object list, int trackNum, String encoding, String filterName,
            boolean enabled, int trackType, int renderType, String language, int channels,
            double rate, int width, int height, boolean hasAlphaChannel) {
        // An unrecognised trackType leaves track null and the null is still added, so list
        // positions stay aligned with native track numbering and the array built from this list
        // can contain null slots.
        List<MediaTrack> trackList = (List<MediaTrack>) list;
        MediaTrack track = null;
        switch (trackType) {
            case TYPE_VIDEO:
                track = new DShowVideoTrack(trackNum, encoding, filterName, enabled, renderType,
                        width, height, rate, hasAlphaChannel);
                break;
            case TYPE_AUDIO:
                track = new DShowAudioTrack(trackNum, encoding, filterName, enabled, renderType,
                        channels, language, rate);
                break;
            case TYPE_TEXT:
                track = new DShowTextTrack(trackNum, encoding, filterName, enabled, renderType,
                        language);
                break;
            default:
                break;
        }
        trackList.add(track);
    }

    /**
     * Guards trackList, mediaTracks, firstVideoTrackIndex, videoTrack, playerPeer updates in
     * getMovieProperties, frameData and newFrame.
     */
    protected final Object tracksLock = new Object();
    protected List<MediaTrack> trackList = null;
    protected MediaTrack mediaTracks[] = null;
    protected int firstVideoTrackIndex = -1;
    protected DShowVideoTrack videoTrack = null;
    /**
     * Builds the track list only once, because a non-null trackList marks the work as done. The
     * list is filled into locals without holding the lock, and then all four fields are published
     * together under tracksLock so readers never see a partial set. For tracks [audio, video,
     * video], firstVideoTrackIndex becomes 1 and videoTrack is the element at index 1. With zero
     * tracks, the array is empty and the index stays -1.
     */
    void processTrackList(DShowMedia m) {
        if (trackList != null)
            return;
        List<MediaTrack> myTrackList = new LinkedList<MediaTrack>();
        MediaTrack myMediaTracks[] = new MediaTrack[0];
        DShowVideoTrack myVideoTrack = null;
        int numTracks = nFillTracks(id, myTrackList);
        boolean findFirstVideoTrackIndex = true;
        int myFirstVideoTrackIndex = -1;
        if (numTracks > 0) {
            // The array is sized from the native count while the loop walks the list, so the count
            // must match the number of addTrack calls.
            myMediaTracks = new MediaTrack[numTracks];
            Iterator<MediaTrack> iter = myTrackList.iterator();
            int currentTrack = 0;
            while (iter.hasNext()) {
                myMediaTracks[currentTrack] = iter.next();
                if (findFirstVideoTrackIndex &&
                    myMediaTracks[currentTrack] instanceof DShowVideoTrack) {
                    findFirstVideoTrackIndex = false;
                    myFirstVideoTrackIndex = currentTrack;
                    myVideoTrack =
                            (DShowVideoTrack)myMediaTracks[currentTrack];
                }
                currentTrack++;
            }
        }
        synchronized(tracksLock) {
            trackList = myTrackList;
            mediaTracks = myMediaTracks;
            firstVideoTrackIndex = myFirstVideoTrackIndex;
            videoTrack = myVideoTrack;
        }
    }
    /**
     * Width, height and fps are written only when a video track exists; duration is always
     * refreshed and converted from native units to seconds.
     */
    public void getMovieProperties(DShowMedia dShowMedia) {
      processTrackList(dShowMedia);
      synchronized(tracksLock) {
        if (videoTrack != null) {
            Dimension dim = videoTrack.getFrameSize();
            dShowMedia.width = dim.width;
            dShowMedia.height = dim.height;
            dShowMedia.fps = videoTrack.getFrameRate();
        }
      }
      dShowMedia.duration = pos2time(nGetDuration(id));
    }
    public int getNumTracks(DShowMedia dShowMedia) {
        int retval = 0;
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            // Counts null slots from unrecognised track types as tracks.
            retval = mediaTracks.length;
        }
        return retval;
    }
    /**
     * i must lie within 0 to getNumTracks()-1; otherwise the array access throws. A null slot
     * falls through to TYPE_OTHER.
     */
    public int getTrackType(DShowMedia dShowMedia, int i) {
        int retval = TYPE_OTHER;
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            if (mediaTracks[i] instanceof DShowVideoTrack) {
                retval = TYPE_VIDEO;
            } else if (mediaTracks[i] instanceof DShowAudioTrack) {
                retval = TYPE_AUDIO;
            } else if (mediaTracks[i] instanceof DShowTextTrack) {
                retval = TYPE_TEXT;
            }
        }
        return retval;
    }
    public String getTrackFormat(DShowMedia dShowMedia, int i) {
        // Kept as the result when the slot is null, which happens for an unrecognised track type.
        String retval = "Unknown";
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            if (mediaTracks[i] != null) {
                retval = mediaTracks[i].getEncodingType().toString();
            }
        }
        return retval;
    }
    /**
     * Returns true whenever the slot holds a track object; a null slot gives false.
     */
    public boolean getTrackIsEnabled(DShowMedia dShowMedia, int i) {
        boolean retval = false;
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            retval = mediaTracks[i] != null;
        }
        return retval;
    }
    public int getChannels(DShowMedia dShowMedia, int i) {
        // Non-audio tracks report one channel.
        int retval = 1;
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            if (mediaTracks[i] instanceof DShowAudioTrack) {
                DShowAudioTrack t = (DShowAudioTrack)mediaTracks[i];
                retval = t.getChannels();
            }
        }
        return retval;
    }
    /**
     * Video tracks report their frame rate truncated, so 29.97 becomes 29. Audio tracks report
     * their sample rate, so 44100.0 becomes 44100. Any other track gives 0.
     */
    public long getSampleRate(DShowMedia dShowMedia, int i) {
        long retval = 0;
        processTrackList(dShowMedia);
        synchronized(tracksLock) {
            if (mediaTracks[i] instanceof DShowVideoTrack) {
                DShowVideoTrack t = (DShowVideoTrack)mediaTracks[i];
                retval = (long)t.getFrameRate();
            } else if (mediaTracks[i] instanceof DShowAudioTrack) {
                DShowAudioTrack t = (DShowAudioTrack)mediaTracks[i];
                retval = (long)t.getSampleRate();
            }
        }
        return retval;
    }
      /**
       * Attaches dShowPlayer as the event receiver under the lock, then reads every native value
       * and pushes them in one syncMovieProperties call. Width and height stay 0 without a video
       * track, and the fader value is always 0.
       */
      public void getMovieProperties(DShowPlayer dShowPlayer) {
        processTrackList(null);
        int myWidth = 0;
        int myHeight = 0;
        synchronized(tracksLock) {
            playerPeer = dShowPlayer;
            if (videoTrack != null) {
                Dimension dim = videoTrack.getFrameSize();
                myWidth = dim.width;
                myHeight = dim.height;
            }
        }
        double myDuration = pos2time(nGetDuration(id));
        double myRate = nGetRate(id);
        double myBufferProgressTime = pos2time(nGetBufferProgress(id));
        double myMediaTime = pos2time(nGetMediaTime(id));
        float myVolume = nGetVolume(id);
        float myBalance = nGetBalance(id);
        float myFader = 0.0f;
        dShowPlayer.syncMovieProperties(myWidth, myHeight, myDuration, myRate,
            myBufferProgressTime, myMediaTime, myVolume, myBalance, myFader);
    }
    public double getMediaTime(DShowPlayer dShowPlayer) {
        return pos2time(nGetMediaTime(id));
    }
    /**
     * Reads the flag under tracksLock because sendTrackEvent sets it from the native callback.
     */
    public boolean newFrame(DShowPlayer dShowPlayer) {
        boolean retval = false;
        synchronized(tracksLock) {
            retval = newFrame;
        }
        return retval;
    }
    public void play() {
        nStart(id);
    }
    public void stop() {
        nStop(id);
    }
    /**
     * Takes the frame reference and clears the flag under the lock, then copies outside it. The
     * copy length is pixels.length. A length mismatch prints a stack trace, but the copy is still
     * attempted. A missing or too-short frame throws inside the try, and the exception is caught
     * and printed instead of reaching the caller.
     */
    public void transferFrame(int[] pixels, int width, int height) {
        int[] framePixels = null;
        synchronized(tracksLock) {
          framePixels = (int[])frameData;
          newFrame = false;
        }

        try {
            if (pixels.length != framePixels.length) {
                Thread.dumpStack();
            }
            System.arraycopy(framePixels, 0, pixels, 0, pixels.length);
        } catch (Exception e) {
            System.err.println("framepixels : "+framePixels);
            System.err.println("pixels : "+pixels);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing; loading already prepares the native instance.
     */
    public void preroll() {
    }

    public void setBalance(float newBalance) {
        nSetBalance(id, newBalance);
    }
    public void setAutoRepeat(boolean autoRepeat) {
        nSetAutoRepeat(id, autoRepeat);
    }
    public void setRate(double newRate) {
        nSetRate(id, newRate);
    }

    public long getCurrentPosition(DShowPlayer dShowPlayer) {
        // Converts to seconds and then truncates, so 12.7 s becomes 12.
        return (long)pos2time(nGetMediaTime(id));
    }

    /**
     * Returns the argument as given rather than reading the level back from native code.
     */
    public float setVolume(float volume) {
        nSetVolume(id, volume);
        return volume;
    }

    public void setStopTime(double time) {
        nSetStopTime(id, time2pos(time));
    }

    public void setStartTime(double time) {
        nSetStartTime(id, time2pos(time));
    }

    /**
     * Frees any existing native instance before creating a new one and detaches the player, so
     * events from the new instance are dropped until a player is attached again.
     */
    public void initMovie() {
        ReleaseResources();
        id = nCreate();
        playerPeer = null;
    }


    public boolean open(URI uri, String libPath, String userPath,DShowPlayer dShowPlayer) {
        // On success, getMovieProperties attaches dShowPlayer as the event receiver and sends it
        // the initial state.
        boolean retval = loadMedia(uri, RENDER_LIGHTWEIGHT);
        if (retval)
        {
            getMovieProperties(dShowPlayer);
        }
        return retval;
    }

    public void setMediaTime(double time) {
        nSetMediaTime(id, time2pos(time));
    }

    public boolean eom(DShowPlayer dShowPlayer) {
        // Compares raw native positions, both in 100-ns units. Because both values are integers,
        // the -0.02 margin makes this true exactly when the media time has reached the stop time:
        // 50,000,000 against 50,000,000 gives 0, which is true, and 49,999,999 gives -1, which is
        // false.
        double t1 = nGetMediaTime(id);
        double t2 = nGetStopTime(id);
        return (t1-t2 > -.02);
    }

    public void pause() {
        nPause(id);
    }

    // Called from native code.
    private void sendMediaEvent(int eventID, long timestamp,
                              long extraLong, String extraString) {
        // Forwards only the event id, with 0 as the second argument; timestamp and extras stay
        // here. Events are dropped while no player is attached.
        if (playerPeer != null) {
    playerPeer.sendMediaEvent(eventID, 0);
        }
    }

    // Called from native code when a new frame is available.
    private void sendTrackEvent(int eventID, long timestamp, int trackID, Object data,int[] frameInfo) {
        double time = (timestamp < 0) ?
            Double.NEGATIVE_INFINITY : pos2time(timestamp);
        // Stores the frame and raises the flag together under the lock, so transferFrame never
        // sees the flag without its frame; a frame not yet taken is overwritten by the next one.
        synchronized(tracksLock) {
            frameData = data;
            newFrame = true;
        }
    }

    private long nGetBufferProgress(long id) {
        return ndsGetBufferProgress(id);
    }

    /**
     * Maps the native encoding and filter name to an encoding type and keeps the native track
     * number, enabled flag and render type, which the base class constructor does not take.
     */
    private class DShowVideoTrack extends VideoTrack {
        DShowVideoTrack(int trackID, String encoding, String filterName, boolean enabled,
                int renderType, int width, int height, double frameRate, boolean hasAlphaChannel) {
            super(DShowEncodings.getVideoEncType(encoding, filterName), "Video Track",
                    new Dimension(width, height), (float) frameRate, hasAlphaChannel);
            trackEnabled = enabled;
            this.trackID = trackID;
            this.renderType = renderType;
        }

        boolean trackEnabled = false;
        int trackID;
        int renderType;
    }

    private class DShowTextTrack extends SubtitleTrack {
        DShowTextTrack(int trackID, String encoding, String filterName, boolean enabled,
                int renderType, String language) {
            // The language string is converted to a locale for the subtitle base class.
            super(DShowEncodings.getTextEncType(encoding, filterName), "Text Track",
                    DShowEncodings.getLocale(language));
            trackEnabled = enabled;
            this.trackID = trackID;
            this.renderType = renderType;
        }

        boolean trackEnabled = false;
        int trackID;
        int renderType;
    }

    private class DShowAudioTrack extends AudioTrack {
        DShowAudioTrack(int trackID, String encoding, String filterName, boolean enabled,
                int renderType, int channels, String language, double sampleRate) {
            // The native sample rate arrives as a double and is narrowed to float for the base
            // class.
            super(DShowEncodings.getAudioEncType(encoding, filterName), "Audio Track", channels,
                    DShowEncodings.getLocale(language), (float) sampleRate);
            trackEnabled = enabled;
            this.trackID = trackID;
            this.renderType = renderType;
        }

        boolean trackEnabled = false;
        int trackID;
        int renderType;
    }
}
