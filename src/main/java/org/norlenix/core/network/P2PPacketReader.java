/*
 * Splits the incoming byte stream into packets. Each packet has a header decoded with headerKey,
 * which gives the length and type of its body. Once the whole body has arrived, it is decrypted
 * with the Cipher, or with FastCrypt when a string key is set. Bodies of type 0xBA are returned as
 * they are, and all other types are zlib-decompressed.
 */
package org.norlenix.core.network;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Zlib;

public class P2PPacketReader implements PacketReader {

	Cipher cipher;
	String headerKey;
	/**
	 * Empty means decrypt with the Cipher; any other value makes nextPacket use FastCrypt with
	 * this key.
	 */
	private String sKey = "";

	P2PPacketReader(Cipher cipher, String hkey) {
		this.cipher = cipher;
		this.headerKey = hkey;
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * Re-initialises the current cipher in place; on failure the error is only logged and the
	 * cipher keeps its old state.
	 */
	public void setCipher(Key key) {
		try {
			this.cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public void setCipher(String key) {
		this.sKey = key;
	}

	@Override
	public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
		// Returning null tells the socket to wait for more bytes.
		if (byteBuffer.remaining() < Header.HEADER_LENGTH) {
			return null;
		}
		// Marked before the header, so reset rewinds over it and the header is decoded again when
		// more data arrives.
		byteBuffer.mark();

		Header header = Header.decodeHeader(byteBuffer, headerKey);

		int length = header.len;

		if (byteBuffer.remaining() >= length) {
			byte[] packet = new byte[length];
			byteBuffer.get(packet);
			// Sized by the cipher, although the FastCrypt branch replaces the array.
			byte[] decrypted = new byte[this.cipher.getOutputSize(length)];

			try {
				if (this.sKey.isEmpty()) {
					this.cipher.update(packet, 0, length, decrypted, 0);
				} else {
					decrypted = FastCrypt.Decrypt(packet, this.sKey, length);
				}
			} catch (Exception e) {
				// Any decryption error is rethrown as a protocol violation.
				throw new ProtocolViolationException(e.getMessage());
			}
			if (header.type == 0xBA) {
				return decrypted;
			} else {
				return Zlib.decompress(decrypted);
			}
		} else {
			byteBuffer.reset();
			return null;
		}
	}

}
