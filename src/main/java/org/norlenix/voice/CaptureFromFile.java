/*
 * Reads an audio file on its own thread through the Capture base class. start records the file
 * name, clears the error and launches a thread named "CaptureFile", which runs run. run opens the
 * file behind a 128 KiB buffer and walks it with a Bitstream, reading and closing one frame header
 * at a time until readFrame returns null. An IOException is logged and ends the thread.
 * WavConverter is a Decoder subclass with one shared static instance.
 */
package org.norlenix.voice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.norlenix.voice.mp3.Bitstream;
import org.norlenix.voice.mp3.Decoder;
import org.norlenix.voice.mp3.Header;
import org.norlenix.voice.mp3.wav.WaveFileWriter;

/**
 * Audio file capture
 */
public class CaptureFromFile extends Capture {

    String sourceFileName;

    /**
     * Starts reading the given file on a new thread.
     *
     * @param filename source file name
     */
    public void start(String filename) {
        sourceFileName = filename;
        errStr = null;
        thread = new Thread(this);
        thread.setName("CaptureFile");
        thread.start();
    }

    /**
     * initOutputBuffer passes a null first argument and the channel count to the Decoder base. It
     * then allocates the short buffer and seeds each inherited bufferPointer slot with its channel
     * index, so stereo gives 0 and 1.
     */
    public static class WavConverter extends Decoder {

        public static WavConverter decoder = new WavConverter();

        private short[] buffer;

        private WaveFileWriter outWave;

        public void initOutputBuffer(int numberOfChannels, int freq, String fileName) throws IOException {
            super.initOutputBuffer(null, numberOfChannels);
            buffer = new short[2304];
            for (int i = 0; i < numberOfChannels; i++) {
                bufferPointer[i] = (short) i;
            }
        }

    }

    /**
     * Reads the source file frame by frame until no frame is left.
     */
    @Override
    public void run() {
        System.out.println("Starting FILE capture thread....");       
        try (final InputStream fileIn = new FileInputStream(sourceFileName)) {
            BufferedInputStream in = new BufferedInputStream(fileIn, 65536 * 2);
            // Integer.MAX_VALUE sets no practical limit, so in effect the loop stops only when
            // readFrame returns null.
            int frameCount = Integer.MAX_VALUE;
            Bitstream stream = new Bitstream(in);

            for (int frame = 0; frame < frameCount; frame++) {
                Header header = stream.readFrame();
                if (header == null) {
                    break;
                }
                // Each frame is closed before the next read, so the bitstream moves on to the
                // following header.
                stream.closeFrame();
            }

        } catch (IOException ex) {
            Logger.getLogger(CaptureFromFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
