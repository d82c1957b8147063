package com.ralvolio.UCMobile.umst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.ThreadSocket;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ThreadSocket framing over a local socket, and Umst's matching of id-less replies to requests.
 */
public class UmstTest implements ThreadSocket.ThreadSocketEvents, IUmstLink
{
	/**
	 * Socket events arrive on the socket's thread, and the test thread polls them with a
	 * five-second wait, so a blocking queue is used.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Each entry is {list, cookie} as given to the handler. The Vector is synchronized.
	 */
	private final Vector<Object[]> results = new Vector<Object[]>();
	private final Umst.IUCSearchMailbox handler = new Umst.IUCSearchMailbox() {
		@Override
		public void onSearchMailbox(Vector<UCContactRuntime> list, Object cookie) { results.add(new Object[]{list, cookie}); }
	};
	private ServerSocket server;
	private Socket peer;
	private ThreadSocket ts;
	private Umst umst;

	@Before
	public void connect() throws Exception
	{
		// Port 0 picks a free port, and a backlog of 1 suffices for the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ts = new ThreadSocket(this, null, "127.0.0.1", server.getLocalPort(), true);
		umst = new Umst(this, null, null);
		// The socket is given to umst before start, so its sends go out on this connection.
		umst.setThreadSocket(ts);
		ts.start();
		// accept blocks until ThreadSocket connects, after which the connected event must be the
		// first in the queue.
		peer = server.accept();
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
	}

	@After
	public void close() throws Exception
	{
		peer.close();
		server.close();
	}

	private String readSentence() throws Exception
	{
		InputStream in = peer.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The loop reads until the zero terminator. End of stream (-1) fails the assert instead of
		// looping forever.
		for (int c; (c = in.read()) != 0; ) {
			assertTrue(c >= 0);
			b.write(c);
		}
		// ISO-8859-1 maps each byte to one char, so the sentence text is kept byte for byte.
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void sentenceWithLineBreaksArrivesWhole() throws Exception
	{
		OutputStream out = peer.getOutputStream();
		// The first sentence is split over two writes 100 ms apart and contains CR LF and LF. It
		// must still arrive as one event ending at the zero byte, so line breaks never end a
		// sentence.
		out.write("<CMD>LANMSG</CMD><MSGTEXT>one\r\ntwo".getBytes(StandardCharsets.UTF_8));
		out.flush();
		Thread.sleep(100);
		out.write("\nthree</MSGTEXT>\0<CMD>MWION</CMD>\0".getBytes(StandardCharsets.UTF_8));
		out.flush();
		assertEquals("<CMD>LANMSG</CMD><MSGTEXT>one\r\ntwo\nthree</MSGTEXT>", events.poll(5, TimeUnit.SECONDS));
		assertEquals("<CMD>MWION</CMD>", events.poll(5, TimeUnit.SECONDS));

		umst.UCSendLanTalk("200", "a\nb", false, false, false);
		// The outgoing text keeps its newline, and the false flags are sent as SMS 0 and ECHO 0.
		assertEquals("<CMD>SENDLANMSG</CMD><MBXTO>200</MBXTO><MSGTEXT>a\nb</MSGTEXT><SMS>0</SMS><ECHO>0</ECHO>", readSentence());

		// ForceDisconnect first sends the sentence returned by ThreadSocketBeforeDisconnect
		// (LogoutCmd), then reports code 0 with the given text.
		ts.ForceDisconnect("bye");
		assertEquals("<CMD>LOGOUT</CMD>", readSentence());
		assertEquals("disconnected 0 bye", events.poll(5, TimeUnit.SECONDS));
	}

	private static UCContactRuntime mbx(String number)
	{
		UCContactRuntime c = new UCContactRuntime();
		c.Mailbox = number;
		return c;
	}

	@Test
	public void getMailboxRepliesMatchRequestsInOrder() throws Exception
	{
		umst.UCGetMailbox("100", handler, "c1");
		// The middle request passes no handler, so its reply must be skipped for the handler while
		// still using its place in the queue.
		umst.UCGetMailbox("101");
		umst.UCGetMailbox("102", handler, "c3");
		assertEquals("<CMD>GETMBX</CMD><MBX>100</MBX>", readSentence());
		assertEquals("<CMD>GETMBX</CMD><MBX>101</MBX>", readSentence());
		assertEquals("<CMD>GETMBX</CMD><MBX>102</MBX>", readSentence());

		// GETMBXOK 100, GETMBXOK 101, GETMBXFAILED, handled as Rt handles them
		assertTrue(umst.UCGetMailboxHasHandler());
		// HasHandler reflects the oldest pending request: true for 100, false for 101, true for
		// 102. Done with null stands for the failed reply and gives the handler an empty list.
		umst.UCGetMailboxDone(mbx("100"));
		assertFalse(umst.UCGetMailboxHasHandler());
		umst.UCGetMailboxDone(mbx("101"));
		assertTrue(umst.UCGetMailboxHasHandler());
		umst.UCGetMailboxDone(null);
		assertFalse(umst.UCGetMailboxHasHandler());

		assertEquals(2, results.size());
		Vector<?> first = (Vector<?>) results.get(0)[0];
		assertEquals(1, first.size());
		assertEquals("100", ((UCContactRuntime) first.get(0)).Mailbox);
		assertEquals("c1", results.get(0)[1]);
		assertEquals(0, ((Vector<?>) results.get(1)[0]).size());
		assertEquals("c3", results.get(1)[1]);
	}

	@Test
	public void searchWithoutHandlerKeepsItsSlot() throws Exception
	{
		umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 20, "", "", "ann", "", true);
		// Only the second search passes a handler and cookie "s2". The first sentence is read only
		// to reach the second.
		umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 500, "", "", "ann", "lee", false, handler, "s2");
		assertNotNull(readSentence());
		assertEquals("<CMD>SCHMBX</CMD><TEXT></TEXT><SORTBY>MailboxNumber</SORTBY><ASC>1</ASC><PAGE>1</PAGE><CHUNK>500</CHUNK>"
				+ "<MBXFROM></MBXFROM><MBXTO></MBXTO><FNAME>ann</FNAME><LNAME>lee</LNAME><PREFIX>0</PREFIX>", readSentence());

		// first reply: SCHMBXOK, one SCHMBXITEM, SCHMBXFINISHED, all for the UI
		assertFalse(umst.UCSearchMailboxHasHandler());
		// Finishing the first search calls nothing but frees its slot, so the next items go to the
		// second search's handler.
		umst.UCSearchMailboxDone();
		assertTrue(results.isEmpty());
		// second reply: two items, then SCHMBXFINISHED
		assertTrue(umst.UCSearchMailboxHasHandler());
		umst.UCSearchMailboxAdd(mbx("300"));
		umst.UCSearchMailboxAdd(mbx("301"));
		umst.UCSearchMailboxDone();
		assertEquals(1, results.size());
		assertEquals(2, ((Vector<?>) results.get(0)[0]).size());
		assertEquals("s2", results.get(0)[1]);
		assertFalse(umst.UCSearchMailboxHasHandler());
	}

	@Override
	public void ThreadSocketConnected(ThreadSocket t) { events.add("connected"); }

	@Override
	public void ThreadSocketDisconnected(ThreadSocket t, int code, String text) { events.add("disconnected " + code + " " + text); }

	@Override
	public void ThreadSocketSentence(ThreadSocket t, String sentence) { events.add(sentence); }

	@Override
	public void ThreadSocketLog(ThreadSocket t, String text) { }

	@Override
	public boolean ThreadSocketCustomHeartbeat(ThreadSocket t) { return false; }

	/**
	 * The logout sentence returned here is what ForceDisconnect sends before closing.
	 */
	@Override
	public String ThreadSocketBeforeDisconnect(ThreadSocket t) { return umst.LogoutCmd(); }

	@Override
	public void umstLog(boolean isError, String msg) { }
}
