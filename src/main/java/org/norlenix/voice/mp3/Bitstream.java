/*
 * MPEG audio frame reader handed on to JLayer's Bitstream; its errors come out as IOException.
 */
package org.norlenix.voice.mp3;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.BitstreamException;

public final class Bitstream {

    private final javazoom.jl.decoder.Bitstream stream;

    public Bitstream(InputStream in) {
        stream = new javazoom.jl.decoder.Bitstream(in);
    }

    /**
     * @return the next frame header, or null at the end of the stream
     */
    public Header readFrame() throws IOException {
        try {
            javazoom.jl.decoder.Header header = stream.readFrame();
            return header == null ? null : new Header(header);
        } catch (BitstreamException ex) {
            throw new IOException(ex);
        }
    }

    public void closeFrame() {
        stream.closeFrame();
    }
}
