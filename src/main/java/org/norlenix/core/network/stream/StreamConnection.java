/*
 * Wraps one peer's P2PConnection and frames outgoing stream data for it. Binary sends go through
 * sendBuffer, which writes a 16-byte header of four big-endian ints (packet type, the
 * ConnectionManager stream data type, stream id, block id) over the start of the caller's buffer
 * and sends the bytes up to its size. sendVoice builds such a buffer with those 16 bytes left
 * free. Text requests are sent as a token header line followed by the tags.
 */
package org.norlenix.core.network.stream;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

/**
 * It represents an open connection with a remote peer.
 * 
 */
public class StreamConnection {
    public String peer;
    P2PConnection connection;

    public static ConnectionManager CM = ConnectionManager.getInstance();

    public StreamConnection(String peer, P2PConnection con) {
        this.peer = peer;
        connection = con;
    }

    public void sendBuffer(int nPacketType, int streamId, int nBlockId, ByteBuffer data) {

        final ByteBuffer header = ByteBuffer.allocate(16);
        int nSize = data.remaining();

        // create header
        header.rewind();
        header.putInt(nPacketType);
        header.putInt(CM.DT_STREAM);
        header.putInt(streamId);
        header.putInt(nBlockId);

        // assemble final buffer
        header.rewind();
        // The header overwrites bytes 0 to 15 of data, so callers must reserve that space; nSize
        // was read before this reset, so data must already be rewound for the whole buffer to be
        // sent.
        data.position(0);
        data.put(header);

        byte[] packet = Arrays.copyOfRange(data.array(), 0, nSize);

        // send
        connection.send(packet);
    }

    public void sendVoice(List<ByteBuffer> packets, int streamId, int nBlockId, String strHeader) {
        final byte[] bHeader = strHeader.getBytes(Charset.forName("UTF-8"));
        // put the packeted voice in individual buffers

        // calc required buffer length
        int nLen = 16 + 8 + bHeader.length + packets.size() * 4;
        for (ByteBuffer packet : packets)
            nLen += packet.remaining();

        byte[] buf = new byte[nLen];
        ByteBuffer BufVoice = ByteBuffer.wrap(buf);
        BufVoice.rewind();
        BufVoice.position(16);
        BufVoice.putInt(nBlockId);
        BufVoice.putInt(bHeader.length);
        BufVoice.put(bHeader);
        for (ByteBuffer packet : packets) {
            BufVoice.putInt(packet.remaining());
            BufVoice.put(packet);
        }
        BufVoice.rewind();
        sendBuffer(202, streamId, nBlockId, BufVoice);
    }

    public void sendRequest(int streamId, TagValues tags) {
        String header = StringParser
                .Tokens(0, CM.DT_STREAM, streamId, false);
        if (connection != null)
            connection.send(header + StringParser.CH_LINE + tags.toString());
    }
}
