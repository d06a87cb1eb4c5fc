/*
 * Holds one recorded voice message as a list of audio packets with its format and tag metadata,
 * and reads and writes it as a ".ftaudio" file. The file starts with the 7 bytes "FTAudio" and a
 * 2-byte little-endian length. The metadata block follows, run through FastCrypt with the key
 * "header-ft", and then each packet as a 2-byte length and its bytes. save and load are the only
 * writer and reader of this layout, and load delegates header parsing to doloadMetadata on a
 * separate instance.
 */
package org.norlenix.voice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class VoicePost {

    public AudioFormat format;
    public List<ByteBuffer> packets = new ArrayList<>();
    private double duration;
    public boolean isPlaying = false;
    public String filename;
    public TagValues metadata = new TagValues();
    public int Id, currentBlockSize, currentBlockArrived;
    public long nTotalSamples = 0, nPlayedSamples = 0;
    /**
     * Byte length of the metadata block, as read from the file by doloadMetadata.
     */
    int nHeadLen;

    public int getBitrate() {
        return (int) format.getFrameRate();
    }

    public double getDuration() {
        // The estimate assumes every packet holds getFrameSize samples; at 16000 Hz, 50 packets
        // give 32000 samples, 2000 ms, 2.0 s.
        long nSamples = packets.size() * getFrameSize();
        if (nSamples == 0) {
            // With no packets, the value stored by load or by the last call is returned instead.
            return this.duration;
        }
        long milliseconds = (long) ((nSamples * 1000) / (format.getFrameRate()));
        duration = (milliseconds / 1000.0);
        return duration;
    }

    public int getFrameSize() {
        // Maps the frame rate to the samples assumed per packet; any rate not listed is treated as
        // 320.
        switch ((int) format.getFrameRate()) {
            case 8000:
                return 160;
            case 16000:
                return 640;
            case 24000:
                return 480;
            case 32000:
                return 320;
            case 48000:
                return 480;
            case 12000:
                return 240;
            default:
                return 320;
        }
    }

    /**
     * Keeps only the low 16 bits, low byte first; 300 gives 0x2C then 0x01, and values of 65536 or
     * more wrap.
     */
    private byte[] intToByteArray(int value) {
        return new byte[]{
            (byte) value,
            (byte) (value >>> 8),};
    }

    public void save(String filename) {
        // The extension is appended when missing, and the final name is kept in filename.
        if (!filename.endsWith(".ftaudio")) {
            filename += ".ftaudio";
        }
        this.filename = filename;

        metadata.add("bitrate", format.getFrameRate());
        metadata.add("samplesize", format.getSampleSizeInBits());
        metadata.add("channels", format.getChannels());
        metadata.add("date", Utils.now());
        // Writes the duration computed from the packets, or the stored value when there are none.
        metadata.add("duration", getDuration());        

        File f = new File(filename);
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            String strMetadata = metadata.toString();
            String strHeader = "FTAudio";
            byte[] bHeader = strHeader.getBytes();

            byte[] bMetadata = strMetadata.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count, and load reads exactly
            // this many bytes of metadata block, so the encrypted block must take that many bytes
            // for the packet records that follow to line up.
            int nLen = bMetadata.length;
            out.write(bHeader);// write header string
            out.write(intToByteArray(nLen));// write 2-byte length
            Log.debug("VoicePost:save  writting medatadata:  %d chars (%d bytes) or %d", strMetadata.length(), bMetadata.length, nLen);
            FastCrypt.EncryptStringToFile(strMetadata, out, "header-ft");

            for (ByteBuffer pack : packets) {
                // Rewinding makes remaining() cover the whole packet even if it was read before,
                // and the bytes are then written from the start of the backing array.
                pack.rewind();
                int npLen = pack.remaining();
                out.write(intToByteArray(npLen));
                out.write(pack.array(), 0, npLen);
            }

        } catch (Exception e) {
            // Errors are only logged, so the caller is not told that the file may be incomplete.
            Log.error("VoicePost::save Error File: %s,  Error: %s", f, e);
        }

    }

    /**
     * Returns null when the file is missing or the header is not recognized. Any other exception
     * is logged, and a partly filled result is returned.
     */
    public static VoicePost load(String filename) {
        VoicePost result = new VoicePost();
        File file = new File(filename);
        if (!file.exists()) {
            Log.error("VoicePost::load File not found! " + filename);
            return null;
        }
        try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file))) {
            VoicePost vpmeta = new VoicePost();
            vpmeta.filename = filename;
            if (!vpmeta.doloadMetadata(bi)) {
                bi.close();
                Log.error("VoicePost::load File format not recognized!");
                return null;
            }

            result.metadata = vpmeta.metadata;
            result.filename = filename;
            // The format is rebuilt from the saved rate, sample size and channels, always signed
            // and big-endian.
            result.format = new AudioFormat(result.metadata.getFloat("bitrate"), result.metadata.getInt("samplesize"), result.metadata.getInt("channels"), true, true);
            result.duration = result.metadata.getDouble("duration");

            byte[] bPackLen = new byte[2];
            while (true) {
                // Each record begins with a 2-byte length, and end of stream at that point is the
                // normal finish.
                if (bi.read(bPackLen, 0, 2) > -1) {
                    // Low byte first, mirroring intToByteArray; bytes 0x2C then 0x01 decode to
                    // 300.
                    int pLen = (bPackLen[0] & 0xff) | ((bPackLen[1] & 0xff) << 8);
                    byte[] buf = new byte[pLen];
                    // A length that has no packet bytes after it ends loading with the packets
                    // already read.
                    if (bi.read(buf, 0, pLen) > -1) {
                        result.packets.add(ByteBuffer.wrap(buf));
                    } else {
                        Log.error("VoicePost::load premature end of file");
                        break;
                    }
                } else {
                    break;
                }
            }
            Log.info("VoicePost::load %s from %s, packs=%d, bitrate=%d", file.getName(), result.metadata.get("poster"), result.packets.size(), result.getBitrate());

        } catch (Exception e) {
            Log.error("VoicePost::load Error File: %s,  Error: %s", file, e);
        }
        return result;
    }

    /**
     * Checks the 7-byte "FTAudio" tag and reads the 2-byte metadata length. It then reads that
     * many bytes and decrypts them with the same key that save uses, before handing the text to
     * metadata. Any other tag returns false, and an IOException is logged and also returns false.
     */
    private Boolean doloadMetadata(BufferedInputStream bi) {

        try {
            byte[] idblock = new byte[7];
            bi.read(idblock, 0, 7);
            String strID = new String(idblock);

            if (!strID.equals("FTAudio")) {
                return false; // not a FT audio
            }
            byte[] bHeadLen = new byte[2];
            bi.read(bHeadLen, 0, 2);
            nHeadLen = (bHeadLen[0] & 0xff) | ((bHeadLen[1] & 0xff) << 8);

            byte[] header = new byte[nHeadLen];
            bi.read(header, 0, nHeadLen);
            byte[] headerdec = FastCrypt.Decrypt(header, "header-ft", nHeadLen);

            String strHeader = new String(headerdec, "UTF-8");
            metadata.setData(strHeader);

            return true;

        } catch (IOException ex) {
            Log.error("Audio corrupted! " + filename + "  Error: " + ex.getMessage());
            return false;
        }
    }

}
