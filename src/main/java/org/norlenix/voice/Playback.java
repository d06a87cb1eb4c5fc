/*
 * Plays queued 16-bit mono PCM buffers through one Java Sound SourceDataLine on a background
 * thread. play only appends posts to a FIFO list, and the thread started by start takes them in
 * order, writes them as big-endian bytes and reports progress to an optional PlayEvent listener.
 * The thread field doubles as the run flag: stop, flush and shutDown clear it, and the loop then
 * ends and releases the line. A post whose bitrate differs from the current format restarts the
 * line and thread at the new rate.
 */
package org.norlenix.voice;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.norlenix.core.util.Log;

/**
 * Playback manager
 *
 */
public class Playback implements Runnable {

    SourceDataLine line;
    volatile Thread thread;

    /**
     * Buffer size in bytes requested when the line is opened.
     */
    final int bufSize = 16384;
    String errStr;

    public String getError() {
        return errStr;
    }

    public interface PlayEvent {

        void onStart(int id);

        void onEnd(int id);

        void onQueue(int id);

        void onQueueRemove(int id);

        void onUpdate(int id, int sampleCount);

    }

    static class PlayPost {

        ShortBuffer sb;
        int Id;
        int bitrate;
    }

    /**
     * The single listener; with null, playback still runs but no events are sent.
     */
    PlayEvent FOnEvent = null;

    public void onEvent(PlayEvent consumer) {
        this.FOnEvent = consumer;
    }

    /**
     * The queue is read by the playback thread and changed by callers of play, checkPlaying and
     * stop. A currentId of 0 means nothing is playing, so post ids must be non-zero to be told
     * apart.
     */
    List<PlayPost> queue = new CopyOnWriteArrayList<>();
    int currentId = 0;

    /**
     * Default format is 16 kHz, 16-bit, mono, signed and big-endian, so getBitrate returns 16000
     * until a post with another rate arrives.
     */
    AudioFormat format = new AudioFormat(16000, 16, 1, true, true);

    public float getBitrate() {
        return format.getFrameRate();
    }

    public void play(ShortBuffer sb, int id, int bitrate) {
        PlayPost pp = new PlayPost();
        pp.sb = sb;
        pp.Id = id;
        pp.bitrate = bitrate;
        queue.add(pp);
    }

    /**
     * Fires onQueue for the id when the queue is not empty and another id is
     * currently playing.
     *
     * @param id
     */
    public void checkQueue(int id) {
        // onQueue fires only while another, non-zero id is current and posts are waiting.
        if (!queue.isEmpty() && currentId != 0 && currentId != id) {
            if (FOnEvent != null) {
                FOnEvent.onQueue(id);
            }
        }
    }

    /**
     * Removes the queued posts with the given id.
     *
     * @param id
     * @return true if any post with that id was queued
     */
    public boolean checkPlaying(int id) {

        // True when id is not the one now playing; removing posts of the playing id therefore
        // raises no onQueueRemove event.
        boolean queued = !(currentId == id);

        List<PlayPost> checkPost = new ArrayList<>();
        for (PlayPost pb : queue) {
            if (pb.Id == id) {
                checkPost.add(pb);
            }
        }
        boolean found = checkPost.size() > 0;
        if (found) {
            Log.debug("Playback: removing existing post from queue: %s  (current=%s)", id, !queued);
            for (PlayPost pb : checkPost) {
                queue.remove(pb);
            }
            if (queued && FOnEvent != null) {
                FOnEvent.onQueueRemove(id);
            }
        }
        return found;
    }

    public void setFormat(AudioFormat audioFormat) {
        format = audioFormat;
        if (thread != null) {
            thread = null;
            start();
        } else {
            setupLine();
        }
    }

    /**
     * When the thread is running, the old line is drained first so buffered audio finishes. If the
     * format is unsupported or the line cannot open, shutDown records the error and clears the
     * thread.
     */
    private void setupLine() {
        if (thread != null) {
            line.drain();
        }
        Log.debug("Playback: setting line at %f bitrate", getBitrate());
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            shutDown("Line matching " + info + " not supported.");
            return;
        }
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format, bufSize);
        } catch (LineUnavailableException ex) {
            shutDown("Unable to open the line: " + ex);
        }

    }

    public void start() {
        // A second start while the thread field is set does nothing.
        if (thread != null) {
            return;
        }
        errStr = null;
        setupLine();
        if (errStr != null) {
            return;
        }
        thread = new Thread(this);
        thread.setName("Playback");
        thread.start();
    }

    public void stop() {
        // Only clears the flag and the queue; the loop exits on its next check and then drains and
        // closes the line.
        thread = null;
        queue.clear();
    }

    public void flush() {
        if (thread == null) {
            return;
        }
        // Unlike stop, this halts and closes the line at once, discarding any audio still buffered
        // in it.
        line.stop();
        line.close();
        thread = null;
        queue.clear();
    }

    public boolean isPlaying() {
        return (thread != null) && line.isActive();
    }

    private void shutDown(String message) {
        if ((errStr = message) != null) {
            Log.error(errStr);
        }
        if (thread != null) {
            thread = null;
        }
    }

    @Override
    public void run() {
        SourceDataLine playLine = line;
        playLine.start();
        while (thread == Thread.currentThread()) {
            try {
                // With nothing queued, onEnd fires once for the last id. currentId is then reset
                // to 0, so later empty polls, every 200 ms, send no further events.
                if (queue.isEmpty()) {
                    if (currentId != 0) {
                        if (FOnEvent != null) {
                            FOnEvent.onEnd(currentId);
                        }
                    }
                    currentId = 0;
                    Thread.sleep(200);
                    continue;
                }
                PlayPost pp = queue.get(0); // get first in

                // A post at 8000 while the format is 16000 builds a new format. Clearing the
                // thread lets start pass its guard, open a new line and spawn a new thread, and
                // this thread ends and releases its own line.
                if (pp.bitrate != getBitrate()) {
                    Log.warn("Playback: bitrate changed to " + pp.bitrate);
                    format = new AudioFormat(pp.bitrate, 16, 1, true, true);
                    thread = null;
                    start();
                    break;
                }
                // The post is removed only after the bitrate check, so a post that triggers a
                // restart stays first in the queue for the new thread.
                queue.remove(pp);

                // For a new id, onStart for it is sent before onEnd for the previous one.
                if ((currentId != pp.Id) && FOnEvent != null) {
                    FOnEvent.onStart(pp.Id);
                    if (currentId != 0) {
                        FOnEvent.onEnd(currentId);
                    }
                }
                currentId = pp.Id;

                // Takes every remaining sample, leaving the ShortBuffer's position at its limit.
                short[] shortAudioBuffer= new short[pp.sb.remaining()];
                pp.sb.get(shortAudioBuffer);
                byte[] audio = ShortToByte_Twiddle_Method(shortAudioBuffer);

                // SourceDataLine.write blocks until all bytes are queued to the line, which paces
                // this loop at the playback rate.
                playLine.write(audio, 0, audio.length);
                if (FOnEvent != null) {
                    FOnEvent.onUpdate(currentId, shortAudioBuffer.length);
                }

            } catch (Exception e) {
                shutDown("Error during playback: " + e);
                break;
            }
        }
        // we reached the end of the stream.  
        // stop and close the line.
        playLine.drain();
        // Reached after the loop ends, either through stop, flush or a restart clearing the flag,
        // or after an error.
        playLine.stop();
        playLine.close();
        if (line == playLine) {
            line = null;
            thread = null;
        }
        Log.info("Playback terminated");
    }

    /**
     * Splits each sample into two bytes, high byte first, to match the big-endian format; 300
     * (0x012C) gives 0x01 then 0x2C, and -2 gives 0xFF then 0xFE.
     */
    private byte[] ShortToByte_Twiddle_Method(short[] input) {
        int len = input.length;
        byte[] buffer = new byte[len * 2];

        for (int i = 0; i < len; i++) {
            buffer[(i * 2) + 1] =(byte) input[i];
            buffer[i * 2] = (byte) (input[i] >> 8);
        }
        return buffer;
    }

}
