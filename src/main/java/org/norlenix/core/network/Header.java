/*
 * Builds and parses a four-byte packet header (protocol revision, type code and a 16-bit
 * little-endian length) scrambled with FastCrypt under a string key. The constructor without a key
 * and decodeHeader without a key use the same default key.
 */
package org.norlenix.core.network;

import java.nio.ByteBuffer;

import org.norlenix.core.util.FastCrypt;

public class Header {

  public static final int PROTOCOL_REVISION = 4,
                          HEADER_LENGTH = 4,
                          HT_TEXT = 181,
                          HT_REQUEST = 182,
                          HT_GROUP = 183,
                          HT_BUFFER = 184,
                          HT_BUFCOMP = 185,
                          HT_REQSMALL = 186;

  public byte[] data = new byte[HEADER_LENGTH];
  public int type;
  public int protocol;
  public int len;


  public Header(int nType, int nLen) {
    this(nType, nLen, "freqhead");
  }

  /**
   * Only the low 16 bits of nLen survive: 300 becomes bytes 0x2C, 0x01, and 70000 would decode as
   * 4464.
   */
  public Header(int nType, int nLen, String skey) {
    type = nType;
    len = nLen;

    byte[] bInt = intToByteArray(nLen);

    byte[] buf = new byte[HEADER_LENGTH];
    buf[0] = PROTOCOL_REVISION;
    buf[1] = (byte) nType;
    buf[2] = bInt[0];
    buf[3] = bInt[1];

    data = FastCrypt.Encrypt1(buf, skey, HEADER_LENGTH);
  }

  public Header() {
  }

  public static Header decodeHeader(byte[] buf) {
    return decodeHeader(buf, "freqhead");
  }

  /**
   * data keeps the bytes as received, while type and len come from what Decrypt1 returns; the
   * revision byte is not checked and protocol stays 0.
   */
  public static Header decodeHeader(byte[] buf, String skey) {
    Header result = new Header();
    result.data = buf;

    byte[] decoded = FastCrypt.Decrypt1(buf, skey, HEADER_LENGTH);
    result.type = decoded[1] & 0xFF;
    result.len = decoded[2] & 0xFF | (decoded[3] & 0xFF) << 8;
    return result;
  }
  
  /**
   * Reads exactly four bytes, advancing the buffer past the header.
   */
  public static Header decodeHeader(ByteBuffer buf, String skey) {
    Header result = new Header();
    
    for (int i = 0; i < HEADER_LENGTH; i++) {
      result.data[i] = buf.get();
    }
 
    byte[] decoded = FastCrypt.Decrypt1(result.data, skey, HEADER_LENGTH);
    result.type = decoded[1] & 0xFF;
    result.len = decoded[2] & 0xFF | (decoded[3] & 0xFF) << 8;
    
    return result;
  }  
  
  /**
   * Least significant byte first.
   */
  private byte[] intToByteArray (final int number) {
      return new byte[] { (byte)number, (byte)(number >>> 8) };
  }
}
