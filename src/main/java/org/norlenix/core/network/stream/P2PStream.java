package org.norlenix.core.network.stream;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentSkipListMap;

import org.norlenix.core.util.TagValues;

/**
 * This interface should be implemented by all classes that need to receive
 * Streams of data from remote peers.
 */
public interface P2PStream {

    void blockArrived(String peer, int dataType, int BlockId, ByteBuffer data);

    void messageArrived(String peer, TagValues tags);

    ConcurrentSkipListMap<Integer, ByteBuffer> getCache();
}
