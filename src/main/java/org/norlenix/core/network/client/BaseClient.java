/*
 * Runs one TCP connection to a server on a background thread. Outgoing messages are framed with a
 * 4-byte header, and incoming bytes are read, reassembled and decoded back into requests that
 * begin with a two-character code. The client thread connects, marks the client ready, then loops
 * reading socket data into a reassembly buffer and hands each complete request to ProccessMessage,
 * which handles authentication, key exchange, login, redirect and quit codes. All send methods are
 * synchronized on the client, build their frame in the single shared BufOut array, then write it
 * through the thread's output stream. When the read loop ends, client types above 1 retry the
 * connection with a growing delay, giving up after MAX_RETRIES attempts.
 */
package org.norlenix.core.network.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Arrays;

import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.Header;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

public abstract class BaseClient {
	public String Address;
	public Integer Port;

	/**
	 * Set only by EKPhase1 from the server's key token. SendServer drops messages while the
	 * encrypt key is null, and every incoming frame except type 181 is decrypted with the decrypt
	 * key.
	 */
	private String FSessionKeyEncrypt;
	private String FSessionKeyDecrypt;

	// Declaration of the client threads
	private ClientThread thread;
	/**
	 * Shared singleton: Connect sets Connecting and SR_LOGGED clears it, while FQuitting stops the
	 * read loop, blocks reconnects and silences some error logging and events.
	 */
	private final Status status = Status.getInstance();

	// Buffers for received binary data and outgoing packets
	public byte Buf[];
	/**
	 * Each send writes a 4-byte header at offset 0 followed by the payload and stores the total in
	 * nBufOutSize before the thread writes it. The synchronized senders keep one frame from
	 * overwriting another before it is written.
	 */
	private final byte BufOut[] = new byte[65536];
	private Integer nBufOutSize;

	public enum ClientNotify {
		cnConnecting, cnConnect, cnDisconnect, cnLookup, cnRead, cnKeys, cnLogged, cnError, cnRedirect, cnReconnect, cnReconnecting, cnBanned
	}

	/**
	 * Set by SR_LOGGED or setLogged and cleared on any disconnect; isLogged also requires FReady.
	 */
	private Boolean Logged = false;
	protected Boolean FAllowBlockDelay;
	protected Timestamp FLastSend;
	public Integer FClientType;
	public String FCode;
	public String FCipher;
	public String FVersion;
	public Boolean FQuit;
	public Boolean FNoSendThread;
	/**
	 * Set by the client thread once its streams are open and by EKPhase2, and cleared when the
	 * read loop exits. isConnected and isReady both return it, and Redirect waits on it.
	 */
	private Boolean FReady = false;
	public String AuthData;
	public Boolean AllowEvents;
	public static Boolean ProgramEnding;

	public BaseClient() {
		Logged = false;
		FReady = false;
		AllowEvents = true;
	}

	// Derives the session keys from the key token sent by the server
	String EKPhase1(String strRequest) {
		FSessionKeyEncrypt = strRequest + "++";
		FSessionKeyDecrypt = "--" + strRequest;
		// Returns the token unchanged so Authenticate can place it as the last field of its reply.
		return strRequest;
	}

	/**
	 * Marks the client ready, then runs the OnConnect hook before the cnConnect event, so hook
	 * work finishes before listeners hear of the connection.
	 */
	void EKPhase2(String strRequest) {
		FReady = true;
		OnConnect();
		if (AllowEvents)
			onCallback(ClientNotify.cnConnect, 0);
	}

	/**
	 * Handles SR_WHO: the first two tokens are the server version and code. Everything after them
	 * becomes the session key token and the last field of the reply. The reply is encrypted with a
	 * fixed key and sent as an unencrypted type-181 frame through SendServerText.
	 */
	void Authenticate(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		String result;
		String strDataBuffer;

		FVersion = sp.GetToken();
		FCode = sp.GetToken();

		Log.debug("BaseClient(%d)::Authenticate: to %s,  Server version=%s", FClientType, FCode, FVersion);

		FCipher = "*FX";

		// EKPhase1 runs while the argument list is built, so the session keys exist before this
		// reply is sent and before any later SendServer call.
		result = StringParser.Tokens(FClientType, FCipher, AuthData, "<line>", EKPhase1(sp.toString()));
		strDataBuffer = FastCrypt.Encrypt(result, "Auth");

		SendServerText(strDataBuffer);
	}

	void OnConnect() {
	}

	void OnConnecting() {
	}

	/**
	 * Clears only Logged; FReady is left to the client thread, so isReady can still be true here.
	 */
	void OnDisconnect() {
		Logged = false;
		if (AllowEvents)
			onCallback(ClientNotify.cnDisconnect, 0);
	}

	void OnError(int ErrorCode, String ErrorMsg) {
		Log.error("Baseclient(%d) Error! code=%d - %s", FClientType, ErrorCode, ErrorMsg);
	}

	/**
	 * Holds a single consumer; Register replaces any earlier one, and with none registered, events
	 * are only logged.
	 */
	private Callback FCallBack = null;

	public void onCallback(ClientNotify event, Integer nData) {
		Log.debug("Baseclient(%d)::onCallback event=" + event + " data: %d", FClientType, nData);
		if (FCallBack != null) {
			FCallBack.onCallback(event, nData);
		}
	}

	public interface Callback {
		void onCallback(ClientNotify event, Integer nData);
	}

	public void Register(Callback consumer) {
		FCallBack = consumer;
	}

	// This method is the responsible to handle the requests received from the
	// server
	public void ProccessMessage(Integer intCode, String strRequest) {
		Integer intCmd;
		String strCommand;
		String strDataBuffer;

		switch (intCode) {

		// Receiving a request with a command result from the server
		case Base.SR_COMMAND:
			// The payload is decrypted with a fixed key, not the session key. Its first token is
			// the numeric result code, and the remaining text goes to ServerResult.
			strDataBuffer = FastCrypt.Decrypt(strRequest, "R0");
			StringParser sp = new StringParser(strDataBuffer);
			intCmd = sp.GetTokenInt();
			strCommand = sp.toString();
			ServerResult(intCmd, strCommand);
			break;

		// Receiving a request to authenticate the Client
		case Base.SR_WHO:
			Log.debug("BaseClient(%d)::ProccessMessage : Authentication Request", FClientType);
			Authenticate(strRequest);
			break;

		// Key exchange finished, the connection is ready
		case Base.SR_KEY2:
			Log.debug("BaseClient(%d)::ProccessMessage : KEY (2) Exchange", FClientType);
			EKPhase2(strRequest);
			break;

		// Receiving an indication that the client is logged
		case Base.SR_LOGGED:
			// Also clears the shared Connecting flag that Connect set.
			Logged = true;
			status.Connecting = false;
			if (AllowEvents)
				onCallback(ClientNotify.cnLogged, 0);
			break;

		case Base.SR_READY:
			break;

		case Base.SR_ERROR:
			Log.error("BaseClient(%d)::ProccessMessage : TCP Error", FClientType);
			break;

		case Base.SR_DUMMY:
			if (FClientType == Base.CT_NODE)
				Log.debug("FT Network connection alive.      Memory=" + Utils.readableFileSize(Utils.getUsedMemory()));
			break;

		case Base.SR_REDIRECT:
			Redirect(strRequest);
			break;

		case Base.SR_QUIT:
			disconnect();
			break;

		default:
			// Only the log line is shortened: a 40-character request logs its first 25 characters.
			if (!strRequest.isEmpty() && strRequest.length() > 25)
				strRequest = strRequest.substring(0, 25);

			Log.error("BaseClient(%d)::ProccessMessage : UNKNOWN Code: %d, Data=%s", FClientType, intCode,
					strRequest);
			break;
		}
	}

	/**
	 * Only logs: 400 and 403 at debug level, 500 at error level, anything else as unknown.
	 */
	public void ServerResult(Integer intCode, String strCommand) {
		switch (intCode) {
		case 400:
			Log.debug("BaseClient(%d)::ServerResult: CLIENT TYPE UNKNOWN %s", FClientType, strCommand);
			break;
		case 403:
			Log.debug("BaseClient(%d)::ServerResult: Auth rejected %s", FClientType, strCommand);
			break;

		case 500:
			Log.error("BaseClient(%d)::ServerResult: INTERNAL ERROR! (%s)", FClientType, strCommand);
			break;

		default:
			Log.debug("BaseClient(%d)::ServerResult: Unknown result %d - %s", FClientType, intCode, strCommand);
			break;
		}
	}

	/**
	 * Messages are dropped silently until the client thread has set FReady and the key exchange
	 * has set the encrypt key.
	 */
	public synchronized void SendServer(String strData) {

		if (!isConnected()) {
			return;
		}
		if (!isReady()) {
			Log.error("BaseClient(%d)::SendServer: Disconnected from server", FClientType);
			if (AllowEvents)
				onCallback(ClientNotify.cnDisconnect, 0);
			return;
		}

		if (FSessionKeyEncrypt == null)
			return;

		byte[] data;
		// Text under 128 characters is sent raw as type 186, and longer text is compressed and
		// sent as type 182. For example, a 100-character string goes as a 186 frame whose length
		// is its byte count.
		Boolean blnSmall = strData.length() < 128;

		if (!blnSmall)
			data = Zlib.compress(strData);
		else
			try {
				data = strData.getBytes();
			} catch (Exception ex) {
				Log.error("BaseClient(%d)::SendServer: " + ex.getMessage(), FClientType);
				return;
			}

		int nLen = data.length;
		Header header;

		if (blnSmall)
			header = new Header(186, nLen);
		else
			header = new Header(182, nLen);

		// The limit is checked after compression, so long text that compresses below it is still
		// sent. 65532 plus the 4-byte header exactly fills BufOut.
		if (nLen > 65532) {
			Log.error("BaseClient(%d)::SendServer: Buffer overflow: %d", FClientType, nLen);
			Log.error("... Overflow data: %s..." + strData.substring(1, 200));
			return;
		}

		// Encryption works in place on the payload; the header already holds nLen.
		FastCrypt.EncryptBuf(data, FSessionKeyEncrypt, 0, nLen);

		System.arraycopy(header.data, 0, BufOut, 0, 4);
		System.arraycopy(data, 0, BufOut, 4, nLen);
		nBufOutSize = 4 + nLen;
		// A write failure sets EndThread, so the read loop ends and the disconnect or reconnect
		// path runs.
		thread.SendServer();
	}

	public String getInternalIP() {
		return thread.getLocalIP();
	}

	public boolean isReconnecting() {
		return thread != null && thread.isReconnecting;
	}

	/**
	 * Sends a type-181 frame with no compression, no session encryption and no ready or key check.
	 * This is what lets the authentication reply go out before the session keys are used.
	 */
	public synchronized void SendServerText(String strData) {
		Integer nLen;
		nLen = (strData.length());

		Header header = new Header(181, nLen);

		byte data[];

		try {
			data = strData.getBytes();
		} catch (Exception ex) {
			Log.error("BaseClient(%d)::SendServer: " + ex.getMessage(), FClientType);
			return;
		}

		System.arraycopy(header.data, 0, BufOut, 0, 4);
		System.arraycopy(data, 0, BufOut, 4, nLen);
		nBufOutSize = 4 + nLen;
		thread.SendServer();
	}

	/**
	 * Binary payloads go as type 185 when compressed and type 184 otherwise. With compression,
	 * only the first nLen bytes are copied and compressed. Without it, the caller's array is
	 * encrypted in place, so its contents change.
	 */
	public synchronized void SendServerBuffer(byte Buff[], Integer nLen, Boolean bCompress) {
		int nType;
		if (!isReady()) {
			Log.error("BaseClient(%d)::SendServerBuffer: Disconnected from server", FClientType);
			if (AllowEvents)
				onCallback(ClientNotify.cnDisconnect, 0);
			return;
		}

		if (bCompress) {
			byte[] data = Zlib.compress(Arrays.copyOf(Buff, nLen));
			nLen = data.length;
			Buff = data;
			nType = 185;
		} else
			nType = 184;

		FastCrypt.EncryptBuf(Buff, FSessionKeyEncrypt, 0, nLen);

		Header header = new Header(nType, nLen);

		System.arraycopy(header.data, 0, BufOut, 0, 4);
		System.arraycopy(Buff, 0, BufOut, 4, nLen);
		nBufOutSize = (4 + nLen);
		thread.SendServer();
	}

	public void sendRequest(Integer intRequest, String strText) {
		// Prepends the encoded request code to the text; SendServer then picks raw or compressed
		// framing by length.
		SendServer(Base.codeRequest(intRequest) + strText);
	}

	public synchronized void sendRequest(Integer intRequest) {
		SendServer(Base.codeRequest(intRequest));
	}

	public Boolean isReady() {
		return FReady;
	}

	public Boolean isLogged() {
		return Logged && FReady;
	}

	public void setLogged() {
		Logged = true;
	}

	/**
	 * When called on the client thread, as from ProccessMessage, it re-runs itself on a daemon
	 * thread. This is needed because it waits for that thread to clear FReady, which it cannot do
	 * while blocked inside this wait.
	 */
	public void Redirect(String strRequest) {
		if (Thread.currentThread() == thread) {
			Thread redirector = new Thread(() -> Redirect(strRequest));
			redirector.setDaemon(true);
			redirector.start();
			return;
		}
		String strAddress;
		Integer intPort;
		StringParser sp = new StringParser(strRequest);

		strAddress = sp.GetToken();

		intPort = sp.GetTokenInt();

		Log.debug("BaseClient(%d)::Redirect request!", FClientType);

		// A port of 0 means the request lacked a usable address and port pair, so the client stays
		// on the current server.
		if (intPort == 0) {
			Log.debug("BaseClient(%d)::Redirect: Bad data : %s", FClientType, strAddress + strRequest);
			return;
		}

		if (AllowEvents)
			onCallback(ClientNotify.cnRedirect, 0);

		// Events are switched off during the disconnect and reconnect, so listeners see cnRedirect
		// rather than a disconnect and connect pair. They are restored afterwards, and also before
		// cnError on failure.
		Boolean blnAllowEvents = AllowEvents;
		AllowEvents = false;

		// the base disconnect: a subclass's own would let go of this client, which moves
		Logged = false;
		// Disconnect sets FDisconnecting, so the old thread ends without starting a reconnect of
		// its own.
		thread.Disconnect();

		// Polls every 100 ms until the old loop clears FReady. Otherwise the old thread's late
		// FReady = false could land after the new thread has set it true.
		while (FReady)
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Log.error("BaseClient(%d)::SendServer: " + ex.getMessage(), FClientType);
			}

		// Later reconnects of the new thread also use this address and port.
		Address = strAddress;
		Port = intPort;

		try {
			Connect();
		} catch (Exception e) {
			Log.error("BaseClient(%d)::Redirect: " + e.getMessage(), FClientType);
			AllowEvents = blnAllowEvents;
			if (AllowEvents)
				onCallback(ClientNotify.cnError, 0);
		}

		AllowEvents = blnAllowEvents;
	}

	/**
	 * FDisconnecting stops the thread from reconnecting; any exception, such as having no thread
	 * yet, is only logged.
	 */
	public void disconnect() {
		Log.debug("BaseClient(%d)::disconnect", FClientType);
		try {
			Logged = false;
			thread.Disconnect();
		} catch (Exception ex) {
			Log.error("BaseClient(%d)::SendServer: " + ex.getMessage(), FClientType);
		}
	}

	/**
	 * Closes the socket without setting FDisconnecting, so for client types above 1 the read
	 * loop's exit path may still start a reconnect.
	 */
	public void abort() {
		Log.debug("BaseClient(%d)::abort", FClientType);
		thread.interrupt();
	}

	public Boolean isConnected() {
		return this.FReady;
	}

	/**
	 * Only checks the address and port, then starts a new daemon ClientThread. The socket is
	 * opened on that thread, so returning does not mean the client is connected.
	 */
	public void Connect() throws Exception {

		if (Address.isEmpty()) {
			throw new Exception(String.format("BaseClient(%d)::Connect: Cannot accept empty Address to connect",
					FClientType));
		}
		if (Port == 0) {
			throw new Exception(String.format("BaseClient(%d)::Connect:  Port not initialized",
					FClientType));
		}

		status.Connecting = true;

		thread = new ClientThread();
		thread.setDaemon(true);
		thread.start();

	}

	// Client thread
	private class ClientThread extends Thread {
		// Socket and its in/out data streams
		protected Socket Socket;
		private DataOutputStream outToServer;
		private DataInputStream inFromServer;
		/**
		 * Set by end of stream, read and decode errors, failed writes and Disconnect, and cleared
		 * again by connect. It ends the inner read loop.
		 */
		public Boolean EndThread;

		/**
		 * Set only by Disconnect; it blocks every reconnect path.
		 */
		private Boolean FDisconnecting;
		private Integer nRetries = 0;
		private boolean isReconnecting = false;
		static final int MAX_RETRIES = 3;

		// Receive buffers for data read from the socket
		public byte Buffer[];

		/**
		 * Reassembly buffer twice the read size. FBufferPointer counts the bytes it holds, and the
		 * next frame always starts at offset 0.
		 */
		protected byte FDataBuffer[];
		protected Integer FBufferPointer;
		/**
		 * Holds the decompressed text of type-183 frames, which may carry several messages.
		 * GetNextRequest drains it one message at a time before decoding any further frame.
		 */
		protected StringBuilder FReqBuffer;

		public ClientThread() {

			EndThread = false;
			FDisconnecting = false;

			Buffer = new byte[65536];
			FDataBuffer = new byte[131072];
			FBufferPointer = 0;
			FReqBuffer = new StringBuilder();
		}

		public synchronized void Disconnect() {
			try {
				FDisconnecting = true;
				EndThread = true;
				this.interrupt();

			} catch (Exception e) {
				Log.error("BaseClient(%d)::ClientThread Disconnect: Socket error " + e.getMessage(), FClientType);
			}
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			if(Socket==null) return;
			try {
				Socket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * outToServer exists only after loop has opened the streams; any write error is logged and
		 * ends the read loop.
		 */
		public synchronized void SendServer() {
			try {
				outToServer.write(BufOut, 0, nBufOutSize);
			} catch (Exception ex) {
				Log.error("BaseClient(%d)::SendServer: error sending in thread, bytes=%d: %s", FClientType, nBufOutSize,
						ex);
				EndThread = true;
			}
		}

		public String getLocalIP() {
			return this.Socket.getLocalAddress().getHostAddress();
		}

		public void clearRetries() {
			nRetries = 0;
		}

		/**
		 * Performs one read of up to 65536 bytes, appends it to FDataBuffer, then decodes at most
		 * one frame. End of stream also sets EndThread.
		 */
		private String GetRequest() {
			try {
				int nBytes;
				nBytes = inFromServer.read(Buffer, 0, 65536);

				if (nBytes == -1) {
					Log.debug("BaseClient(%d)::GetRequest: Signal disconnection? (got -1 bytes)", FClientType);
					EndThread = true;
				}

				if (nBytes <= 0) {
					return "";
				}

				// Held data is discarded rather than overflowed: with 100000 bytes held and 40000
				// read, the pointer resets and only the new 40000 bytes are kept.
				if (nBytes + FBufferPointer > 131072) {
					Log.error("BaseClient(%d)::GetRequest: Buffer Overflow: nBytes: %d, BufPointer:%d", FClientType,
							nBytes, FBufferPointer);
					FBufferPointer = 0;
				}

				System.arraycopy(Buffer, 0, FDataBuffer, FBufferPointer, nBytes);
				FBufferPointer = FBufferPointer + nBytes;

				return GetNextRequest();

			} catch (IOException ex) {
				// A quit closes the socket, so the resulting IOException is not logged then.
				if (!status.FQuitting) {
					Log.error("BaseClient(%d)::GetRequest: " + ex.getMessage(), FClientType);
				}
				EndThread = true;
			}
			return "";

		}

		/**
		 * Returns "" when nothing is buffered or the first frame is still incomplete; the partial
		 * bytes stay for the next read.
		 */
		private String GetNextRequest() {
			try {
				int nType;
				int nLen;
				String result = "";
				Header HeaderData;

				if (FReqBuffer.length() > 0) {
					result = StringParser.GetMessage(FReqBuffer);
					return result;
				}
				if (FBufferPointer == 0)
					return "";

				HeaderData = Header.decodeHeader(FDataBuffer);
				nType = HeaderData.type; // Packet type
				nLen = HeaderData.len; // Packet Length

				if (nLen == -1) {
					throw new Exception("Invalid packet Length");
				}
				// For example, a header announcing 100 bytes with 60 bytes held means only 56
				// payload bytes have arrived, so the frame waits.
				if (nLen > FBufferPointer - 4) {
					return "";
				}

				byte data[] = new byte[nLen];

				if (nType < 181 || nType > 186) {
					throw new Exception("Invalid packet type :" + nType);
				}

				// Type 181 is plain text, and all other types are decrypted in place first. Types
				// 184 and 185 are binary data placed in Buf. Type 183 is compressed text holding
				// several messages, 186 is raw text and 182 is compressed text.
				if (nType != 181) {
					FastCrypt.DecryptBuf(FDataBuffer, FSessionKeyDecrypt, 4, nLen);
					if (nType == 184 || nType == 185) {
						if (nType == 185) {
							System.arraycopy(FDataBuffer, 4, data, 0, nLen);
							Buf = Zlib.decompress(data);
						} else {
							Buf = new byte[nLen];
							System.arraycopy(FDataBuffer, 4, Buf, 0, nLen);
						}
						// Binary data is announced as request code 111 followed by its size: a
						// 300-byte type-184 frame yields code 111 with "300", and the data itself
						// waits in Buf.
						result = Base.codeRequest(111) + Buf.length;
					} else {
						System.arraycopy(FDataBuffer, 4, data, 0, nLen);
						if (nType == 183) {
							FReqBuffer.append(Zlib.decompressStr(data));
							result = StringParser.GetMessage(FReqBuffer);
						} else if (nType == 186) {
							result = new String(data);
						} else
							result = Zlib.decompressStr(data);
					}
				} else {
					System.arraycopy(FDataBuffer, 4, data, 0, nLen);
					result = new String(data);
				}

				// The used frame is removed by shifting the rest to the front. With 150 bytes held
				// and a 96-byte payload, 100 bytes are consumed and the remaining 50 move to
				// offset 0.
				if (nLen + 4 == FBufferPointer)
					FBufferPointer = 0;
				else {
					FBufferPointer = FBufferPointer - (nLen + 4);
					System.arraycopy(FDataBuffer, nLen + 4, FDataBuffer, 0, FBufferPointer);
				}
				return result;

			} catch (Exception ex) {
				Log.error("BaseClient(%d)::GetNextRequest " + ex.getMessage(), FClientType);
				FBufferPointer = 0;
				EndThread = true;
			}
			return "";
		}

		/**
		 * Bytes left from a dropped connection are cleared. While reconnecting, or when events are
		 * off as during Redirect, a failed attempt takes the retry branch instead of raising
		 * cnError with code 10.
		 */
		private void connect() {
			if (AllowEvents && !isReconnecting)
				onCallback(ClientNotify.cnConnecting, 0);

			try {
				if (Socket != null)
					Socket.close();
				Socket = new Socket(Address, Port);
				Socket.setKeepAlive(true);
				// what a dropped connection left half read is not part of this one
				FBufferPointer = 0;
				FReqBuffer.setLength(0);

			} catch (IOException ex) {

				if (AllowEvents && !isReconnecting) {
					Log.error("BaseClient(%d)::ClientThread: Error connecting!: %s", FClientType, ex.getMessage());
					onCallback(ClientNotify.cnError, 10);
				} else {
					Log.error("BaseClient(%d)::ClientThread: Error re-connecting!: %s", FClientType, ex.getMessage());

					if (!FDisconnecting && !status.FQuitting)
						if (FClientType > 1)
							this.reconnect();
				}
				return;

			}

			if (AllowEvents && !isReconnecting)
				onCallback(ClientNotify.cnKeys, 0);

			// The count is cleared here only when the last reconnect was over 15 s ago, as on the
			// first connect, since lastReconnection starts at the epoch. Right after a reconnect
			// the count is kept, and reconnect itself clears it only after 300 s.
			if (Utils.SecondsElapsed(lastReconnection) > 15)
				nRetries = 0;

			EndThread = false;
		}

		private Timestamp lastReconnection = new Timestamp(0);

		/**
		 * Waits 5 s, 10 s, then 15 s before attempts 1 to 3. Past MAX_RETRIES it closes the socket
		 * and clears isReconnecting, which ends run.
		 */
		private void reconnect() {

			if (Utils.SecondsElapsed(lastReconnection) > 300)
				nRetries = 0;

			nRetries++;

			if (nRetries > MAX_RETRIES) {
				Log.error("BaseClient(%d)::ClientThread::reconnect Max number of reconnection attempts reached",
						FClientType);
				if (AllowEvents)
					onCallback(ClientNotify.cnDisconnect, 0);
				this.interrupt();
				isReconnecting = false;
				return;
			}

			Utils.sleep(5000 * nRetries);
			Log.debug("BaseClient(%d)::ClientThread: Reconnecting to %s.... retries=%d", FClientType, FCode, nRetries );

			isReconnecting = true;
			lastReconnection = Utils.now();

			if (AllowEvents)
				onCallback(ClientNotify.cnReconnecting, 0);
			// run() starts the next connection attempt

		}

		/**
		 * Covers one connection: open the socket and streams, read until the link ends, then
		 * either schedule a reconnect or close the socket.
		 */
		private void loop() {
			try {

				Log.debug("BaseClient(%d)::ClientThread: Connecting", FClientType);
				connect();

				// A failed connect returns here; run then decides from isReconnecting whether to
				// call loop again.
				if (Socket == null || Socket.isClosed())
					return;

				outToServer = new DataOutputStream(Socket.getOutputStream());
				inFromServer = new DataInputStream(Socket.getInputStream());
				Log.debug("BaseClient(%d)::ClientThread: Connection ESTABLISHED to node", FClientType);

				if (isReconnecting) {
					onCallback(ClientNotify.cnReconnect, 0);
				}
				isReconnecting = false;
				FReady = true;

				while (!EndThread && !status.FQuitting && !Socket.isClosed()) {

					// NO SLEEP SINCE inFromServer.read acts like a lock here.
					String strRequest = GetRequest();
					StringParser sp = new StringParser(strRequest);

					String strCode = sp.GetChars(2);
					// Drains every complete frame and queued message already buffered before
					// blocking in the next read, because GetRequest decodes only one frame.
					while (!strCode.isEmpty()) {
						ProccessMessage(Base.decodeRequest(strCode), sp.toString());
						strRequest = GetNextRequest();
						sp = new StringParser(strRequest);
						strCode = sp.GetChars(2);
					}

				}

				FReady = false;
				if (!FDisconnecting && !status.FQuitting && FClientType > 1)
					this.reconnect();
				else
					this.interrupt();

				if (AllowEvents &! (status.FQuitting) & ! isReconnecting )
					onCallback(ClientNotify.cnDisconnect, 0);



			}
			catch (InterruptedIOException e) {
			    // Restore the interrupted status
				Thread.currentThread().interrupt();
				Log.debug("BaseClient(%d)::ClientThread: Interrupted via InterruptedIOException",
			    		FClientType);
			    FReady = false;
			} 
			catch (Exception ex) {

				Log.error("BaseClient(%d)::ClientThread main loop error!: " + ex.getMessage(), FClientType);
				Log.error(ex);
				FReady = false;
				if (AllowEvents && ! status.FQuitting )
					onCallback(ClientNotify.cnError, 0);
			} 			
		}

		/**
		 * Calls loop again for as long as reconnect has flagged a pending attempt; after giving up
		 * or a deliberate disconnect, it closes the socket.
		 */
		public void run() {

			try {
				Log.debug("BaseClient(%d)::run  starting client thread", FClientType);
				loop();
				while (isReconnecting && !FDisconnecting && !status.FQuitting)
					loop();
				isReconnecting = false;

				this.interrupt();
				Log.debug("BaseClient(%d): Client-thread ENDED.", FClientType);
			} catch (Exception ex) {
				Log.error(ex, "BaseClient(%d): ClientThread main loop error!", FClientType);
			}

		}
	}


	
}
