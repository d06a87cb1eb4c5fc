/*
 * Records 16-bit PCM from one Java Sound TargetDataLine on a background thread and hands each
 * block to the data callback on that thread. The thread field doubles as the run flag: stop
 * clears it, and the block read after that is handed on with last set, so exactly one callback
 * with last=true follows a stop. CaptureFromFile reuses the thread and error fields.
 */
package org.norlenix.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.norlenix.core.util.Log;

/**
 * Microphone capture
 */
public class Capture implements Runnable {

    TargetDataLine line;
    volatile Thread thread;
    String errStr;

    /**
     * Default format as in Playback: 16 kHz, 16-bit, mono, signed and big-endian.
     */
    AudioFormat format = new AudioFormat(16000, 16, 1, true, true);

    public interface CaptureData {

        void onData(ShortBuffer sb, boolean last);
    }

    CaptureData FOnData = null;

    public void setOnData(CaptureData consumer) {
        this.FOnData = consumer;
    }

    public String getError() {
        return errStr;
    }

    public void setFormat(AudioFormat audioFormat) {
        format = audioFormat;
    }

    public void start() {
        errStr = null;
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            shutDown("Line matching " + info + " not supported.");
            return;
        }
        try {
            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(format);
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException ex) {
            shutDown("Unable to open the line: " + ex);
            return;
        }
        thread = new Thread(this);
        thread.setName("Capture");
        thread.start();
    }

    /**
     * Only clears the flag: the capture thread hands on the block it is reading as the last one.
     * Safe to call from the data callback.
     */
    public void stop() {
        thread = null;
    }

    private void shutDown(String message) {
        if ((errStr = message) != null) {
            Log.error(errStr);
        }
        thread = null;
    }

    @Override
    public void run() {
        final Thread me = Thread.currentThread();
        final TargetDataLine capLine = line;
        final int frameBytes = format.getFrameSize();
        // One second of audio per block
        final byte[] data = new byte[(int) format.getFrameRate() * frameBytes];
        capLine.start();
        boolean last = false;
        while (!last) {
            int nRead = capLine.read(data, 0, data.length);
            last = (thread != me) || (nRead <= 0 && !capLine.isOpen());
            ShortBuffer sb = ShortBuffer.allocate(nRead / 2);
            sb.put(ByteBuffer.wrap(data, 0, nRead - nRead % 2)
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer());
            sb.flip();
            if (FOnData != null) {
                FOnData.onData(sb, last);
            }
        }
        capLine.stop();
        capLine.close();
        Log.info("Capture terminated");
    }

}
