package com.ralvolio.UCMobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The connection to the server: a thread that connects by TCP, reads NUL-terminated sentences and
 * reports them to its ThreadSocketEvents on the main thread (their handlers drive the screens). Sentences to send are queued and
 * written, each followed by a NUL, by a writer thread, so callers on any thread never block.
 * Silence for HEARTBEAT_MS calls ThreadSocketCustomHeartbeat; when that heartbeat was sent and
 * the server stays silent another HEARTBEAT_MS, the connection ends with code 12.
 */
public class ThreadSocket extends Thread
{
	public interface ThreadSocketEvents
	{
		void ThreadSocketConnected(ThreadSocket ts);
		void ThreadSocketDisconnected(ThreadSocket ts, int code, String text);
		void ThreadSocketSentence(ThreadSocket ts, String sentence);
		void ThreadSocketLog(ThreadSocket ts, String text);
		boolean ThreadSocketCustomHeartbeat(ThreadSocket ts);
		String ThreadSocketBeforeDisconnect(ThreadSocket ts);
	}

	public static final int CONNECT_TIMEOUT_MS = 15000;
	public static final int HEARTBEAT_MS = 30000;

	// Disconnect codes; 0 is a disconnect asked for by ForceDisconnect.
	public static final int CODE_REQUESTED = 0, CODE_CANT_CONNECT = 11, CODE_TIMEOUT = 12, CODE_NETWORK = 13, CODE_SSL = 16;

	/** false: sentences go out as Latin-1; true: as UTF-8 (set once LOGGEDIN says ENCODING UTF8). */
	public volatile boolean sendAsUtf8 = false;

	private static final byte[] END = new byte[0], CLOSE = new byte[0];

	private final ThreadSocketEvents events;
	private final Context context;
	private final String host;
	private final int port;
	private final boolean heartbeat;
	private final LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<byte[]>();
	private final Object writeLock = new Object();

	private volatile Socket socket;
	private volatile InputStream in;
	private volatile OutputStream out;
	private volatile boolean connected, finished, requested;
	private volatile String requestedText;
	private volatile int failCode = CODE_NETWORK;

	/**
	 * context (may be null) gets the crash handler installed on the socket threads; heartbeat
	 * turns on ThreadSocketCustomHeartbeat and the silence timeout.
	 */
	public ThreadSocket(ThreadSocketEvents events, Context context, String host, int port, boolean heartbeat)
	{
		super("ThreadSocket " + host + ":" + port);
		this.events = events;
		this.context = context;
		this.host = host;
		this.port = port;
		this.heartbeat = heartbeat;
	}

	/** Queues one sentence; it goes out once connected. */
	public void send(String sentence)
	{
		outQueue.add(frame(sentence));
	}

	private byte[] frame(String sentence)
	{
		byte[] b = sentence.getBytes(sendAsUtf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		byte[] framed = new byte[b.length + 1];
		System.arraycopy(b, 0, framed, 0, b.length);
		return framed;
	}

	/**
	 * Ends the connection: once connected, the ThreadSocketBeforeDisconnect string is sent first.
	 * ThreadSocketDisconnected follows with code 0 and this text.
	 */
	public void ForceDisconnect(String text)
	{
		if (requested || finished)
			return;
		requestedText = text;
		requested = true;
		if (connected)
			outQueue.add(CLOSE);
		else
			closeSocket();
	}

	/**
	 * STARTTLS: wraps the connected socket in TLS. Called on this thread while handling
	 * STARTTLSOK, so no read is under way. On failure the connection ends with code 16.
	 */
	public boolean startTls()
	{
		try {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
			ssl.setSoTimeout(heartbeat ? HEARTBEAT_MS : 0);
			ssl.startHandshake();
			synchronized (writeLock) {
				socket = ssl;
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
			}
			log("TLS started: " + ssl.getSession().getProtocol());
			return true;
		} catch (Exception ex) {
			log("TLS failed: " + ex);
			failCode = CODE_SSL;
			closeSocket();
			return false;
		}
	}

	@Override
	public void run()
	{
		if (context != null)
			UncaughtExHandler.set(context);
		int code = CODE_CANT_CONNECT;
		String text = null;
		try {
			log("Connecting to " + host + ":" + port);
			Socket s = new Socket();
			socket = s;
			if (requested)
				throw new IOException("disconnect requested");
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			s.setSoTimeout(heartbeat ? HEARTBEAT_MS : 0);
			in = s.getInputStream();
			out = s.getOutputStream();
			connected = true;
			code = CODE_NETWORK;
			startWriter();
			log("Connected");
			onMain(new Runnable() { public void run() { events.ThreadSocketConnected(ThreadSocket.this); } });
			readLoop();
			text = "Connection closed by the server";
		} catch (Exception ex) {
			text = ex.toString();
			if (code == CODE_NETWORK)
				code = failCode;
		} finally {
			finished = true;
			closeSocket();
			outQueue.add(END);
		}
		if (requested) {
			code = CODE_REQUESTED;
			text = requestedText;
		}
		log("Disconnected [" + code + "] " + text);
		final int c = code;
		final String t = requested ? text : null;
		onMain(new Runnable() { public void run() { events.ThreadSocketDisconnected(ThreadSocket.this, c, t); } });
	}

	private void readLoop() throws Exception
	{
		ByteArrayOutputStream sentence = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		boolean heartbeatSent = false;
		while (true) {
			int n;
			try {
				n = in.read(buf);
			} catch (SocketTimeoutException ex) {
				if (heartbeatSent) {
					failCode = CODE_TIMEOUT;
					throw ex;
				}
				heartbeatSent = events.ThreadSocketCustomHeartbeat(this);
				continue;
			}
			if (n < 0)
				return;
			heartbeatSent = false;
			for (int i = 0; i < n; i++) {
				if (buf[i] != 0) {
					sentence.write(buf[i]);
					continue;
				}
				final String s = decode(sentence.toByteArray());
				sentence.reset();
				if (s.trim().length() > 0)
					onMain(new Runnable() { public void run() { events.ThreadSocketSentence(ThreadSocket.this, s); } });
			}
		}
	}

	// UTF-8 when the bytes are valid UTF-8, else Latin-1.
	private static String decode(byte[] b)
	{
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException ex) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private void startWriter()
	{
		Thread writer = new Thread(getName() + " writer") {
			@Override
			public void run()
			{
				if (context != null)
					UncaughtExHandler.set(context);
				try {
					while (true) {
						byte[] b = outQueue.take();
						if (b == END)
							return;
						if (b == CLOSE) {
							String bye = events.ThreadSocketBeforeDisconnect(ThreadSocket.this);
							if (bye != null && bye.length() > 0)
								write(frame(bye));
							closeSocket();
							return;
						}
						write(b);
					}
				} catch (Exception ex) {
					log("Write failed: " + ex);
					closeSocket();
				}
			}
		};
		writer.start();
	}

	private void write(byte[] b) throws IOException
	{
		synchronized (writeLock) {
			out.write(b);
			out.flush();
		}
	}

	private void closeSocket()
	{
		Socket s = socket;
		if (s != null) try { s.close(); } catch (Exception ex) { }
	}

	// Runs r on the main thread, in order; directly where there is no main looper.
	private static void onMain(Runnable r)
	{
		Looper main = Looper.getMainLooper();
		if (main == null)
			r.run();
		else
			new Handler(main).post(r);
	}

	private void log(String text)
	{
		events.ThreadSocketLog(this, text);
	}
}
