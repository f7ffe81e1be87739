package com.sun.media.jmcimpl.plugins.javapeer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays decoded audio through a SourceDataLine opened in the format of the frames. Frames that
 * arrive before start wait in a queue. After start, without the prefeed thread, each frame is
 * written by the caller, whom the line then paces; with it, frames are queued and a thread of its
 * own writes them, dropping those the clock has already passed.
 */
class AudioRenderer {

    /**
     * Seconds of audio the line's buffer holds; getLine sizes the buffer from the frame rate.
     */
    private static final double LINE_BUFFER_DURATION = 0.1;

    private SourceDataLine line;
    private AudioFormat format;
    private float volume = 1.0f;
    private float balance = 0.0f;
    private SimplerClock clock;
    private boolean usePrefeedThread = false;
    private Thread prefeedThread;
    private final LinkedBlockingQueue<AudioFrameData> queue = new LinkedBlockingQueue<AudioFrameData>();
    /**
     * Volatile because onDataAvailable reads it on the caller's thread without the lock that start
     * and reset take.
     */
    private volatile boolean isStarted = false;

    void setClock(SimplerClock clock) {
        this.clock = clock;
    }

    void setUsePrefeedThread(boolean usePrefeedThread) {
        this.usePrefeedThread = usePrefeedThread;
    }

    /**
     * The decoder may reuse its buffer, so a queued frame keeps a copy of the samples.
     */
    void onDataAvailable(AudioFrameData frame) {
        // Without the prefeed thread, a started renderer writes on the caller's thread, and the
        // blocking write paces the caller.
        if (usePrefeedThread || !isStarted) {
            queue.offer(new AudioFrameData(frame.getFormat(), frame.getData().clone(), frame.getTime()));
        } else {
            write(frame);
        }
    }

    private synchronized SourceDataLine getLine(AudioFormat frameFormat) {
        // A new line is opened when none is open or the frame format changes; the old line is
        // closed and its buffered audio dropped.
        if (line == null || !frameFormat.matches(format)) {
            closeLine();
            // The cast comes before multiplying by the frame size, so the buffer is whole frames:
            // 44100 Hz with 4-byte frames gives 4410 × 4 = 17640 bytes.
            try {
                // a short buffer keeps what the line holds back close to what was written
                int bufferSize = (int) (LINE_BUFFER_DURATION * frameFormat.getFrameRate())
                        * frameFormat.getFrameSize();
                line = AudioSystem.getSourceDataLine(frameFormat);
                line.open(frameFormat, bufferSize);
                format = frameFormat;
                // Controls belong to the line, so a reopened line gets the stored volume and
                // balance again.
                applyVolume();
                applyBalance();
                // A format change during playback leaves the new line playing.
                if (isStarted) {
                    line.start();
                }
            } catch (LineUnavailableException ex) {
                throw new IllegalStateException("No audio line for " + frameFormat, ex);
            }
        }
        return line;
    }

    private void write(AudioFrameData frame) {
        byte[] data = frame.getData();
        getLine(frame.getFormat()).write(data, 0, data.length);
    }

    void start() {
        // The flag is set under the lock, so a line that getLine opens at the same time is started
        // either there or here.
        synchronized (this) {
            isStarted = true;
            if (line != null) {
                line.start();
            }
        }
        // Queued frames are written in arrival order before start returns, blocking as the line
        // fills.
        if (!usePrefeedThread) {
            AudioFrameData frame;
            while ((frame = queue.poll()) != null) {
                write(frame);
            }
        } else if (prefeedThread == null) {
            // Only one prefeed thread is made until reset clears the field.
            prefeedThread = new Thread("AudioPrefeed") {
                @Override
                public void run() {
                    prefeed(this);
                }
            };
            // A daemon thread does not keep the VM alive.
            prefeedThread.setDaemon(true);
            prefeedThread.start();
        }
    }

    private void prefeed(Thread self) {
        try {
            // The loop ends once reset clears the field or another thread has been assigned in
            // this one's place.
            while (prefeedThread == self) {
                // The timeout lets the loop check that condition at least every 100 ms while no
                // frames come.
                AudioFrameData frame = queue.poll(100, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                // Example: 17640 bytes / (44100 Hz × 4 bytes) = 0.1 s. Frame times are seconds and
                // the clock is nanoseconds, hence the factor 1.0E9.
                double frameDuration = frame.getData().length
                        / (frame.getFormat().getFrameRate() * frame.getFormat().getFrameSize());
                // A frame is dropped only once its end is behind the clock; without a clock every
                // frame is written.
                if (clock == null || (frame.getTime() + frameDuration) * 1.0E9 >= clock.getCurrentTime()) {
                    write(frame);
                }
            }
        } catch (InterruptedException ie) {
        }
    }

    /**
     * With wait set, returns once all that was handed in has been played, and releases the line;
     * the next frame opens it again.
     */
    void drain(boolean wait) {
        if (!wait) {
            return;
        }
        // With the prefeed thread, waits in 10 ms steps until it has taken every queued frame; an
        // interrupt returns without draining or resetting.
        while (usePrefeedThread && prefeedThread != null && !queue.isEmpty()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                return;
            }
        }
        // drain blocks until the line has played its buffer; reset then closes the line.
        SourceDataLine current = line;
        if (current != null) {
            current.drain();
        }
        reset();
    }

    /**
     * Drops what is queued or buffered and stops, so the next start begins afresh.
     */
    synchronized void reset() {
        isStarted = false;
        // Clearing the field makes the prefeed loop exit.
        prefeedThread = null;
        queue.clear();
        closeLine();
    }

    private void closeLine() {
        if (line != null) {
            // flush drops the buffered audio that stop leaves in the line.
            line.stop();
            line.flush();
            line.close();
            line = null;
        }
    }

    synchronized void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    float getVolume() {
        return volume;
    }

    synchronized void setBalance(float balance) {
        this.balance = balance;
        applyBalance();
    }

    float getBalance() {
        return balance;
    }

    private void applyVolume() {
        if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // Volume is linear: 0.5 gives 20 × log10(0.5) ≈ -6.02 dB; zero or below takes the
            // control's minimum.
            float dB = (volume <= 0) ? gain.getMinimum() : (float) (20 * Math.log10(volume));
            // Clamped because the control rejects values outside its range; a volume above 1 gives
            // positive gain capped at the maximum.
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
        }
    }

    private void applyBalance() {
        // A mono line is steered with pan, any other with balance.
        FloatControl.Type type = (format != null && format.getChannels() == 1)
                ? FloatControl.Type.PAN : FloatControl.Type.BALANCE;
        if (line != null && line.isControlSupported(type)) {
            ((FloatControl) line.getControl(type)).setValue(balance);
        }
    }
}
