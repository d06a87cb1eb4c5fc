/*
 * One MPEG audio frame header as read by Bitstream, handed on to JLayer's header.
 */
package org.norlenix.voice.mp3;

public final class Header {

    final javazoom.jl.decoder.Header header;

    Header(javazoom.jl.decoder.Header header) {
        this.header = header;
    }
}
