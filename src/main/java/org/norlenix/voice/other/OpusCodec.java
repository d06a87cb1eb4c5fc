/*
 * Opus voice codec for mono 16-bit PCM, handed on to the pure-Java Concentus library. encode cuts
 * the samples into frames of the size VoicePost assumes per packet (the last one padded with
 * silence) and returns one heap buffer per packet; decode joins the decoded packets into one
 * buffer. Encoder and decoder are made again only when their sample rate changes.
 */
package org.norlenix.voice.other;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusCodec {

    private OpusEncoder encoder;
    private OpusDecoder decoder;
    private int encoderRate, decoderRate;

    /**
     * Samples per packet at each rate, as VoicePost.getFrameSize counts them.
     */
    private static int getFrameSize(int rate) {
        switch (rate) {
            case 8000:
                return 160;
            case 12000:
                return 240;
            case 16000:
                return 640;
            default:
                return 480;
        }
    }

    public void setEncoderSampleRate(int rate) {
        if (encoder != null && rate == encoderRate) {
            return;
        }
        try {
            encoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoderRate = rate;
        } catch (OpusException ex) {
            throw new IllegalArgumentException("Opus encoder at " + rate + ": " + ex.getMessage(), ex);
        }
    }

    public void setDecoderSampleRate(int rate) {
        if (decoder != null && rate == decoderRate) {
            return;
        }
        try {
            decoder = new OpusDecoder(rate, 1);
            decoderRate = rate;
        } catch (OpusException ex) {
            throw new IllegalArgumentException("Opus decoder at " + rate + ": " + ex.getMessage(), ex);
        }
    }

    public List<ByteBuffer> encode(ShortBuffer pcm) {
        List<ByteBuffer> packets = new ArrayList<>();
        int frameSize = getFrameSize(encoderRate);
        byte[] out = new byte[1275];
        while (pcm.hasRemaining()) {
            short[] frame = new short[frameSize];
            pcm.get(frame, 0, Math.min(frameSize, pcm.remaining()));
            try {
                int nBytes = encoder.encode(frame, 0, frameSize, out, 0, out.length);
                packets.add(ByteBuffer.wrap(Arrays.copyOf(out, nBytes)));
            } catch (OpusException ex) {
                throw new IllegalStateException("Opus encode: " + ex.getMessage(), ex);
            }
        }
        return packets;
    }

    public ShortBuffer decode(List<ByteBuffer> packets) {
        // 120 ms is the longest Opus packet
        short[] pcm = new short[decoderRate * 120 / 1000];
        ShortBuffer result = ShortBuffer.allocate(packets.size() * pcm.length);
        for (ByteBuffer packet : packets) {
            ByteBuffer pack = packet.duplicate();
            pack.rewind();
            byte[] data = new byte[pack.remaining()];
            pack.get(data);
            try {
                int nSamples = decoder.decode(data, 0, data.length, pcm, 0, pcm.length, false);
                result.put(pcm, 0, nSamples);
            } catch (OpusException ex) {
                throw new IllegalStateException("Opus decode: " + ex.getMessage(), ex);
            }
        }
        result.flip();
        return result;
    }
}
