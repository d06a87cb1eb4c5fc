/*
 * Creates an audio stream endpoint that takes a numeric id on construction and registers itself
 * with the StreamManager singleton, which then routes incoming blocks and messages for that id to
 * it. Arriving blocks are placed in the cache, keyed by block id, by StreamManager before
 * blockArrived is called. Calling close removes the registration; until then the instance stays
 * reachable from the manager's table.
 */
package org.norlenix.core.network.stream;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

public class AudioStream implements P2PStream {
    Integer streamId;
    StreamUser.Status status;

    public final ConcurrentSkipListMap<Integer, ByteBuffer> cache = new ConcurrentSkipListMap<>();
    /**
     * Shared id counter seeded once per class load with a random value from 0 to 9999; each
     * constructor takes the current value and then advances it, so if the first stream gets 4821
     * the next gets 4822.
     */
    static int nStreamGenerator = (int)(Math.random() * 10000);

    private final ConcurrentHashMap<String, StreamUser> users = new ConcurrentHashMap<>();

    public AudioStream() {
        streamId = nStreamGenerator++;
        Log.warn("AudioStream:  Generating new stream, id=" + streamId);
        register();
    }

    public Integer getId() {
        return streamId;
    }

    private void register() {
        StreamManager.getInstance().registerManager(streamId, this);
    }

    public void close() {
        StreamManager.getInstance().unregisterManager(streamId);
    }

    @Override
    public void blockArrived(String peerId, int dataType, int BlockId, ByteBuffer data) {

    }

    @Override
    public void messageArrived(String peerId, TagValues tags) {

    }

    @Override
    public ConcurrentSkipListMap<Integer, ByteBuffer> getCache() {
        return cache;
    }

}
