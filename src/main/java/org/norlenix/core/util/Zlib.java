/*
 * Compresses strings or byte arrays into zlib format and reverses it. compress deflates into one
 * buffer a little larger than the input. decompress starts from a size estimated from the input
 * length and doubles the buffer until inflation stops. Decompression failures are logged and
 * become a null result, which decompressStr passes on.
 */
package org.norlenix.core.util;

import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Zlib
{
    // Compress the string as UTF-8 bytes
    static public byte[] compress(String in)
    {
        byte[] input = in.getBytes(java.nio.charset.Charset.forName("UTF-8"));
        return compress(input);
    }

    // Compress the bytes
    static public byte[] compress(byte[] input)
    {
        // room for the zlib header and stored-block overhead of incompressible data
        byte[] output = new byte[input.length + input.length / 1000 + 64];
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        int compressedDataLength = compresser.deflate(output);
        compresser.end();
        // Copies only the bytes deflate wrote, so the result carries no unused tail of the
        // oversized buffer.
        byte[] result = new byte[compressedDataLength];
        System.arraycopy(output, 0, result, 0, compressedDataLength);
        return result;
    }

    private static int CalcSize(int i)
    {
        // Guesses the inflated size as 20 times the compressed length, then rounds it up to the
        // next step between 512 and 65536; larger products are used as they are. For example, 30
        // bytes gives 600, which becomes 1024.
        int s = i*20;
        if (s < 512) return 512;
        if (s < 1024) return 1024;
        if (s < 4096) return 4096;
        if (s < 8192) return 8192;
        if (s < 16384) return 16384;
        if (s < 32768) return 32768;
        if (s < 65536) return 65536;
        return s;
    }


    // Decompress the bytes
    static public byte[] decompress(byte[] input)
    {
        Inflater decompresser = new Inflater();
        decompresser.setInput(input, 0, input.length);

        int nCalcSize = CalcSize(input.length);
        try
        {
            byte[] output = new byte[nCalcSize];
            int resultLength = decompresser.inflate(output);
            // Reaching here unfinished with input left and no dictionary needed means the buffer
            // filled, so it is doubled and inflation continues into the free tail.
            while (!decompresser.finished() && !decompresser.needsInput() && !decompresser.needsDictionary())
            {
                output = java.util.Arrays.copyOf(output, output.length * 2);
                resultLength += decompresser.inflate(output, resultLength, output.length - resultLength);
            }
            byte[] result = new byte[resultLength];
            System.arraycopy(output, 0, result, 0, resultLength);
            return result;

        }
        catch(Exception ex)
        {
            Log.error("Zlib.decompress  error: "+ex.getMessage());
            return null;
        }
        catch(OutOfMemoryError e)
        {
            Log.error("Zlib.decompress  OUT of Memory: "+e.getMessage());
            return null;
        }
        finally
        {
            // Releases the inflater's native memory on every path, including the null returns.
            decompresser.end();
        }

    }

    static public String decompressStr(byte[] input)
    {
        try
        {
            byte[] result = decompress(input);
            if (result == null) return null;
            return  new String(result, java.nio.charset.Charset.forName("UTF-8"));

        }
        catch(Exception ex)
        {
            Log.error("Zlib.decompress  error: "+ex.getMessage());
            return null;
        }

    }


}
