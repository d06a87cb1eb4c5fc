/*
 * Frames outgoing buffers into packets. Each buffer is encrypted with the Cipher, or with
 * FastCrypt when a string key is set. Its output is placed after a header that records the type
 * and the encrypted size, encoded with headerKey. Every packet here gets type 0xBA, which the
 * reader returns without decompressing. setCipher and setCompression change the settings used for
 * later writes.
 */
package org.norlenix.core.network;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;

import naga.PacketWriter;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Zlib;

public class P2PPacketWriter implements PacketWriter {

	private Cipher m_cipher;
	private final String headerKey;
	Boolean FCompress = true;
	/**
	 * Empty selects the Cipher; any other value selects FastCrypt with this key.
	 */
	private String sKey = "";

	P2PPacketWriter(Cipher cipher, String hkey) {
		this.m_cipher = cipher;
		this.headerKey = hkey;
	}

	void setCipher(Cipher cipher) {
		this.m_cipher = cipher;
	}

	/**
	 * Re-initialises the current cipher for encryption; on failure the error is only logged.
	 */
	public void setCipher(Key key) {
		try {
			m_cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public void setCipher(String key) {
		this.sKey = key;
	}

	public void setCompression(final Boolean blnValue) {
		FCompress = blnValue;
	}

	@Override
	public ByteBuffer[] write(ByteBuffer[] byteBuffer) {
		// Produces one framed buffer for each input buffer, in the same order.
		ByteBuffer[] resultBuffer = new ByteBuffer[byteBuffer.length];
		ByteBuffer[] compressBuffer = new ByteBuffer[byteBuffer.length];
		try {
			for (int i=0;i<byteBuffer.length;i++){
				Boolean blnSmall = true;
				if (blnSmall) {
					compressBuffer[i] = byteBuffer[i];
				} else {
					compressBuffer[i] = ByteBuffer.wrap(Zlib.compress(byteBuffer[i].array()));
				}

				// The header records the cipher's output size for the body, which is what the
				// reader will read.
				int nSize = m_cipher.getOutputSize(compressBuffer[i].remaining());
				int l = byteBuffer[i].remaining();
				resultBuffer[i] = ByteBuffer.allocate(nSize+Header.HEADER_LENGTH);
				// blnSmall is true here, so the type is 0xBA.
				Header header = new Header((blnSmall==true) ? 0xBA : 0xB6, nSize, headerKey);
				resultBuffer[i].put(header.data);

				if (this.sKey.isEmpty()) {
					m_cipher.update(compressBuffer[i], resultBuffer[i]);
				} else {
					FastCrypt.Encrypt(compressBuffer[i], resultBuffer[i], this.sKey);
				}
				// Flipped so the socket writes from the header through the end of the encrypted
				// body.
				resultBuffer[i].flip();
			}
			return resultBuffer;
		} catch (Exception e) {
			// Any encryption failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
