/*
 * MPEG audio decoder handed on to JLayer's Decoder. initOutputBuffer sets where decoded frames go
 * and makes one write position per channel in bufferPointer for subclasses that fill a buffer.
 */
package org.norlenix.voice.mp3;

import java.io.IOException;

import javazoom.jl.decoder.Obuffer;

public class Decoder extends javazoom.jl.decoder.Decoder {

    protected short[] bufferPointer;

    protected void initOutputBuffer(Obuffer out, int numberOfChannels) throws IOException {
        if (out != null) {
            setOutputBuffer(out);
        }
        bufferPointer = new short[numberOfChannels];
    }
}
