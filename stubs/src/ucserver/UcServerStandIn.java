/*
 * Stand-in for the UC server (a server that commands a PBX), written for this project's runs and
 * tests; not the real server. It speaks the socket protocol of the app's Umst and ThreadSocket
 * (NUL-terminated <TAG>value</TAG> sentences; see shared/protocol.md and the table in Umst.java),
 * keeps its directory (Directory, read from a data file) and the PBX calls in memory, does the
 * work of each command on that state, and serves the app's HTTP(S) paths (WebSide).
 *
 * Tests: UcServerStandIn s = UcServerStandIn.start(0, Path.of("stubs/directory.txt")); s.port();
 * ... s.stop(). Run: java -cp CLASSES ucserver.UcServerStandIn PORT DATAFILE [HTTPSPORT HTTPPORT]
 */
package ucserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import ucserver.Directory.CallRecord;
import ucserver.Directory.Group;
import ucserver.Directory.Location;
import ucserver.Directory.Mailbox;
import ucserver.Directory.Phone;

public class UcServerStandIn
{
	/** A PBX call as the stand-in plays it; state RINGING, CONNECTED, ONHOLD or MESSAGE. */
	public static class Call
	{
		public final String callId, chan;
		public final Mailbox owner;
		public String ext = "", extType = "1", pbx = "0", remote = "", remoteName = "", state = "RINGING";
		public boolean outgoing, callback, answered, recording, paused;
		public final long started = System.currentTimeMillis();
		public long connectedAt;

		Call(Mailbox owner, long id)
		{
			this.owner = owner;
			callId = String.valueOf(id);
			chan = "CH" + id;
		}
	}

	public record LanMessage(String from, String to, String text, boolean sms)
	{
	}

	private static final DateTimeFormatter UC_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private final Directory dir;
	private final ServerSocket server;
	private final WebSide web;
	private final List<Session> sessions = new ArrayList<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<String> received = new ArrayList<>(), sent = new ArrayList<>(), http = new ArrayList<>(), conferences = new ArrayList<>();
	private final List<LanMessage> lanMessages = new ArrayList<>();
	private final Map<String, String> refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();
	private volatile boolean stopped, verbose;

	private UcServerStandIn(int socketPort, int httpsPort, int httpPort, Path dataFile) throws Exception
	{
		dir = Directory.load(dataFile);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(socketPort));
		web = new WebSide(this, httpsPort, httpPort);
		Thread t = new Thread(this::acceptLoop, "ucserver accept");
		t.setDaemon(true);
		t.start();
	}

	/** Socket on socketPort (0 = a free one), HTTPS on 443 and HTTP on 80, as the app's URLs need. */
	public static UcServerStandIn start(int socketPort, Path dataFile) throws Exception
	{
		return start(socketPort, 443, 80, dataFile);
	}

	public static UcServerStandIn start(int socketPort, int httpsPort, int httpPort, Path dataFile) throws Exception
	{
		return new UcServerStandIn(socketPort, httpsPort, httpPort, dataFile);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: UcServerStandIn SOCKETPORT DATAFILE [HTTPSPORT HTTPPORT]");
			System.exit(2);
		}
		UcServerStandIn s = start(Integer.parseInt(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : 443,
				args.length > 3 ? Integer.parseInt(args[3]) : 80, Path.of(args[1]));
		s.verbose = true;
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("UC server stand-in: socket " + s.port() + ", https " + s.httpsPort() + ", http " + s.httpPort()
				+ ", keystore " + s.keyStore() + " (PKCS12, password " + s.keyStorePassword() + ")");
		new CountDownLatch(1).await();
	}

	public void stop()
	{
		if (stopped)
			return;
		stopped = true;
		try { server.close(); } catch (IOException ex) { }
		dropAll();
		web.stop();
	}

	// ------------------------------------------------------------------ accessors for tests
	public int port() { return server.getLocalPort(); }
	public int httpsPort() { return web.httpsPort(); }
	public int httpPort() { return web.httpPort(); }
	/** The HTTPS key store (PKCS12), made at start; usable as javax.net.ssl.trustStore. */
	public Path keyStore() { return web.keyStore; }
	public String keyStorePassword() { return web.password; }
	/** An SSLContext that trusts the stand-in's certificate (e.g. for SSLContext.setDefault). */
	public SSLContext clientSslContext() { return web.clientContext; }
	/** The live directory; read it while the app is idle, or inside synchronized (server). */
	public Directory directory() { return dir; }
	public synchronized List<String> sent() { return new ArrayList<>(sent); }
	public synchronized List<String> httpRequests() { return new ArrayList<>(http); }
	/** Conferences joined: "mailbox|type|id". */
	public synchronized List<String> conferences() { return new ArrayList<>(conferences); }
	public synchronized List<LanMessage> lanMessages() { return new ArrayList<>(lanMessages); }
	public synchronized void clearReceived() { received.clear(); sent.clear(); }

	public synchronized List<String> received(String cmd)
	{
		List<String> r = new ArrayList<>();
		for (String s : received)
			if (cmd.equals(parse(s).get("CMD")))
				r.add(s);
		return r;
	}

	/** Waits until a sentence with this CMD has come in; returns the latest, or null on timeout. */
	public synchronized String awaitReceived(String cmd, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		for (List<String> r = received(cmd); ; r = received(cmd)) {
			long left = end - System.currentTimeMillis();
			if (!r.isEmpty() || left <= 0)
				return r.isEmpty() ? null : r.get(r.size() - 1);
			wait(left);
		}
	}

	public synchronized List<Call> calls(String mailbox)
	{
		List<Call> r = new ArrayList<>();
		for (Call c : calls)
			if (c.owner.number.equals(mailbox))
				r.add(c);
		return r;
	}

	public synchronized int sessionCount(String mailbox)
	{
		int n = 0;
		for (Session s : sessions)
			if (s.mbx != null && s.mbx.number.equals(mailbox))
				n++;
		return n;
	}

	// ------------------------------------------------------------------ hooks for tests
	/** Offers an incoming call to the mailbox's current extension (NEWCALL); returns its CALLID. */
	public synchronized String offerCall(String mailbox, String callerId, String callerName)
	{
		Mailbox m = dir.mailbox(mailbox);
		Call c = newCall(m);
		c.ext = m.ext;
		c.extType = String.valueOf(m.extType);
		c.pbx = m.pbx;
		c.remote = callerId;
		c.remoteName = callerName;
		ring(c);
		return c.callId;
	}

	/** The other party hangs up; a caller leaving a message leaves a voice message. */
	public synchronized void endCall(String callId)
	{
		for (Call c : new ArrayList<>(calls)) {
			if (!c.callId.equals(callId))
				continue;
			if (c.state.equals("MESSAGE")) {
				toMailbox(c.owner, sentence("INMSGEND", "CHAN", c.chan, "CALLERID", c.remote, "ISRECORDCONV", 0));
				newMessage(c.owner.number, 1, "Voice message", c.remoteName.isEmpty() ? c.remote : c.remoteName, false);
			}
			end(c);
		}
	}

	/** A new message (type 0 text, 1 voice, 2 fax): counters, MWION when it was off, NEWMESSAGE. */
	public synchronized void newMessage(String mailbox, int type, String subject, String sender, boolean urgent)
	{
		Mailbox m = dir.mailbox(mailbox);
		if (m.unread() == 0)
			toMailbox(m, sentence("MWION"));
		if (type == 0) m.unreadText++; else if (type == 1) m.unreadVoice++; else m.unreadFax++;
		toMailbox(m, sentence(urgent ? "URGMESSAGE" : "NEWMESSAGE", "SUBJECT", subject, "SENDER", sender, "MSGID", dir.nextId(),
				"NEWVOICE", m.unreadVoice, "NEWFAX", m.unreadFax, "NEWTEXT", m.unreadText));
	}

	/** All messages read elsewhere: counters to 0 and MWIOFF. */
	public synchronized void clearMessages(String mailbox)
	{
		Mailbox m = dir.mailbox(mailbox);
		m.unreadText = m.unreadVoice = m.unreadFax = 0;
		toMailbox(m, sentence("MWIOFF"));
	}

	/** A chat message from a mailbox that isn't using the app (echoed to its sessions if any). */
	public synchronized void sendLanMessage(String from, String to, String text)
	{
		lanMsg(null, dir.mailbox(from), to, text, false, false);
	}

	public synchronized void typing(String from, String to, boolean started)
	{
		Mailbox f = dir.mailbox(from);
		toMailbox(dir.mailbox(to), sentence(started ? "LANMSGTYPESTARTED" : "LANMSGTYPESTOPPED", "MBXFROM", f.number, "FNAME", f.first, "LNAME", f.last));
	}

	/** Another user changes location (as SETCURRENTLOCATION); false for an unknown location. */
	public synchronized boolean setLocation(String mailbox, long locationId, boolean available)
	{
		Map<String, String> m = new HashMap<>();
		m.put("LOCATIONID", String.valueOf(locationId));
		m.put("AVAILABLE", available ? "0" : "1");
		return setLocation(dir.mailbox(mailbox), m);
	}

	/** Cuts the mailbox's connections (connection lost); returns how many. */
	public int dropSessions(String mailbox)
	{
		int n = 0;
		for (Session s : snapshot())
			if (s.mbx != null && s.mbx.number.equals(mailbox)) {
				s.close();
				n++;
			}
		return n;
	}

	public void dropAll()
	{
		for (Session s : snapshot())
			s.close();
	}

	public synchronized void setBanner(String html)
	{
		dir.banner = html;
	}

	private synchronized List<Session> snapshot()
	{
		return new ArrayList<>(sessions);
	}

	// ------------------------------------------------------------------ used by WebSide
	synchronized void httpRequest(String line)
	{
		http.add(line);
		log("HTTP " + line);
	}

	synchronized String banner() { return dir.banner; }
	synchronized String ssoMailbox() { return dir.ssoMailbox; }
	synchronized boolean mailboxIdExists(long id) { return dir.mailbox(id) != null; }

	synchronized boolean checkPassword(String mailbox, String password)
	{
		Mailbox m = dir.mailbox(mailbox);
		return m != null && m.password.equals(password);
	}

	synchronized String issueRefreshToken(String mailbox)
	{
		String rt = UUID.randomUUID().toString();
		refreshTokens.put(rt, mailbox);
		return rt;
	}

	/** A new access token for a refresh token this stand-in issued, else null. */
	synchronized String accessToken(String refreshToken)
	{
		String mailbox = refreshTokens.get(refreshToken);
		if (mailbox == null)
			return null;
		String at = UUID.randomUUID().toString();
		accessTokens.put(at, mailbox);
		return at;
	}

	// ------------------------------------------------------------------ connections
	private void acceptLoop()
	{
		while (!stopped) {
			try {
				Socket socket = server.accept();
				Session s = new Session(socket);
				synchronized (this) {
					sessions.add(s);
				}
				Thread t = new Thread(s, "ucserver session " + socket.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (!stopped)
					log("accept failed: " + ex);
			}
		}
	}

	private final class Session implements Runnable
	{
		final Socket socket;
		final OutputStream out;
		volatile Mailbox mbx;
		volatile boolean utf8;

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run()
		{
			try (InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0; ) {
					if (c != 0) {
						b.write(c);
						continue;
					}
					String text = decode(b.toByteArray());
					b.reset();
					if (!text.isBlank())
						onSentence(this, text);
				}
			} catch (IOException ex) {
				// connection ended
			}
			onClosed(this);
		}

		// Latin-1 until LOGGEDIN switched the client to UTF-8; then UTF-8 when the bytes are valid.
		private String decode(byte[] b)
		{
			if (utf8) {
				try {
					return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
				} catch (CharacterCodingException ex) {
					// fall through
				}
			}
			return new String(b, StandardCharsets.ISO_8859_1);
		}

		void send(String sentence)
		{
			sent.add(sentence);
			log("-> " + (mbx == null ? "?" : mbx.number) + " " + sentence);
			try {
				synchronized (out) {
					out.write(sentence.getBytes(StandardCharsets.UTF_8));
					out.write(0);
					out.flush();
				}
			} catch (IOException ex) {
				close();
			}
		}

		void close()
		{
			try { socket.close(); } catch (IOException ex) { }
		}
	}

	private synchronized void onClosed(Session s)
	{
		if (!sessions.remove(s))
			return;
		Mailbox m = s.mbx;
		s.mbx = null;
		if (m != null && !loggedIn(m))
			loginStatus(m, false);
	}

	// ------------------------------------------------------------------ sentences
	static Map<String, String> parse(String s)
	{
		Map<String, String> m = new HashMap<>();
		int i = 0;
		while (true) {
			while (i < s.length() && " \r\n".indexOf(s.charAt(i)) >= 0)
				i++;
			if (i >= s.length() || s.charAt(i) != '<')
				return m;
			int e = s.indexOf('>', i);
			if (e < 0)
				return m;
			String tag = s.substring(i + 1, e), end = "</" + tag + ">";
			int v = s.indexOf(end, e + 1);
			if (v < 0)
				return m;
			m.put(tag, s.substring(e + 1, v));
			i = v + end.length();
		}
	}

	static String t(String tag, Object value)
	{
		return "<" + tag + ">" + (value == null ? "" : value) + "</" + tag + ">";
	}

	static String sentence(String cmd, Object... tagsAndValues)
	{
		StringBuilder b = new StringBuilder(t("CMD", cmd));
		for (int i = 0; i + 1 < tagsAndValues.length; i += 2)
			b.append(t((String) tagsAndValues[i], tagsAndValues[i + 1]));
		return b.toString();
	}

	private static int b(boolean v)
	{
		return v ? 1 : 0;
	}

	private static String g(Map<String, String> m, String tag)
	{
		return m.getOrDefault(tag, "");
	}

	private static long num(Map<String, String> m, String tag, long def)
	{
		try {
			return Long.parseLong(g(m, tag).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private static String now()
	{
		return LocalDateTime.now().format(UC_TIME);
	}

	private void log(String text)
	{
		if (verbose)
			System.out.println(text);
	}

	private synchronized void onSentence(Session s, String text)
	{
		received.add(text);
		notifyAll();
		log("<- " + (s.mbx == null ? "?" : s.mbx.number) + " " + text);
		Map<String, String> m = parse(text);
		String cmd = g(m, "CMD");
		switch (cmd) {
			case "GETINSTALLPATH" -> s.send(sentence("INSTALLPATH", "PATH", "/opt/ucserver", "STARTTLS", 0, "SERVERTIME", now()));
			case "LOGIN" -> login(s, m);
			case "CHANGEPASSWORD" -> changePassword(s, m);
			case "LOGOUT" -> {
				s.send(sentence("LOGGEDOUT"));
				s.close();
			}
			default -> {
				if (s.mbx != null)
					command(s, s.mbx, cmd, m);
			}
		}
	}

	// ------------------------------------------------------------------ login
	private boolean companyMatches(String cpy)
	{
		return cpy == null || cpy.isEmpty() || cpy.equals(dir.companyNumber);
	}

	private boolean loggedIn(Mailbox m)
	{
		for (Session s : sessions)
			if (s.mbx == m)
				return true;
		return false;
	}

	private void login(Session s, Map<String, String> m)
	{
		Mailbox mb;
		String status;
		if (m.containsKey("TOKEN")) {
			String number = accessTokens.get(g(m, "TOKEN"));
			mb = number == null ? null : dir.mailbox(number);
			status = mb == null ? "WRONGPASSWORD" : "PASSWORDOK";
		} else {
			mb = companyMatches(m.get("CPY")) ? dir.mailbox(g(m, "MBX")) : null;
			status = mb == null ? "MAILBOXNOTEXIST" : !mb.password.equals(g(m, "PASSWORD")) ? "WRONGPASSWORD"
					: mb.mustChangePassword ? "PASSWORDCHANGEREQUIRED" : "PASSWORDOK";
		}
		if (!status.equals("PASSWORDOK")) {
			s.send(sentence("LOGGEDIN", "LOGGEDSTATUS", status));
			return;
		}
		boolean first = !loggedIn(mb);
		s.mbx = mb;
		Phone def = dir.phonesOf(mb).stream().findFirst().orElse(null);
		s.send(sentence("LOGGEDIN", "LOGGEDSTATUS", "PASSWORDOK", "ENCODING", "UTF8", "MBX", mb.number, "CPY", dir.companyNumber,
				"MBXID", mb.id, "CHANGESTATUS", b(mb.changeStatus), "COMPANYNAME", dir.companyName, "UNREADMSG", mb.unread(),
				"UNREADBYTYPE", mb.unreadText + ";" + mb.unreadVoice + ";" + mb.unreadFax, "LANTALK", b(mb.lantalk),
				"SERVERTIME", now(), "POSITION", b(mb.tracking), "OEM", dir.oem, "DESKTOP", mb.desktop, "SCREENPOPDURATION", 10,
				"HANDOVER", 1, "BARGEIN", 1, "RECORDALL", 0, "RECORDCON", 1, "RECORDCONVSUPPORTED", 1, "DIALSUPPORTED", 1,
				"CTIONLY", 0, "CTIRINGHOLD", 1, "CTIRINGANSWER", 1, "CTIRINGTRANSFER", 1, "CTIHOLD", 1, "CTITRANSFER", 1,
				"CALLMONITORING", 1, "CALLPICKUP", 0, "DEFEXT", def == null ? "" : def.ext, "DEFEXTTYPE", def == null ? 0 : def.extType,
				"DEFEXTPBXNODEID", def == null ? "" : def.pbx) + locationBlock(mb));
		s.utf8 = true;
		s.send(sentence("PROTO", "MOBILEEXTENSIONS", 1));
		if (mb.unread() > 0)
			s.send(sentence("MWION"));
		if (first)
			loginStatus(mb, true);
	}

	private void changePassword(Session s, Map<String, String> m)
	{
		Mailbox mb = s.mbx != null ? s.mbx : companyMatches(m.get("CPY")) ? dir.mailbox(g(m, "MBX")) : null;
		String np = g(m, "NEWPASSWORD");
		if (mb == null || !mb.password.equals(g(m, "PASSWORD")) || np.isEmpty()) {
			s.send(sentence("PASSWORDCHANGECANCEL"));
			return;
		}
		mb.password = np;
		mb.mustChangePassword = false;
		s.send(sentence("PASSWORDCHANGEOK"));
	}

	// ------------------------------------------------------------------ presence
	private void toMailbox(Mailbox m, String sentence)
	{
		for (Session s : new ArrayList<>(sessions))
			if (s.mbx == m)
				s.send(sentence);
	}

	/** Logged-in mailboxes other than m that have m in one of their groups. */
	private List<Mailbox> watchers(Mailbox m)
	{
		List<Mailbox> r = new ArrayList<>();
		for (Group g : dir.groups) {
			Mailbox w = dir.mailbox(g.ownerId);
			if (w != m && g.members.contains(m.id) && !r.contains(w) && loggedIn(w))
				r.add(w);
		}
		return r;
	}

	private void loginStatus(Mailbox m, boolean in)
	{
		for (Mailbox w : watchers(m))
			toMailbox(w, sentence("LOGINSTATUSCHANGED", "CONTACTID", m.id, "LOGGEDIN", b(in), "MBX", m.number, "FNAME", m.first, "LNAME", m.last));
	}

	private boolean busy(Mailbox m)
	{
		for (Call c : calls)
			if (c.owner == m && (c.state.equals("CONNECTED") || c.state.equals("ONHOLD")))
				return true;
		return false;
	}

	private void phoneStatus(Mailbox m, boolean wasBusy)
	{
		boolean busy = busy(m);
		if (busy != wasBusy)
			for (Mailbox w : watchers(m))
				toMailbox(w, sentence("NOTIFICATION", "ALARM", b(busy), "MBXID", m.id, "TEXT", m.fullName()));
	}

	private String item(Mailbox m)
	{
		Location l = dir.location(m.locationId);
		return t("MailboxID", m.id) + t("Mailbox", m.number) + t("FirstName", m.first) + t("LastName", m.last)
				+ t("LocationID", m.locationId) + t("LocationName", l == null ? "" : l.name) + t("LocationType", l == null ? 0 : l.type)
				+ t("Availability", b(!m.available)) + t("PhoneStatus", busy(m) ? 2 : 1) + t("SMS", b(m.sms))
				+ t("LoggedIn", b(loggedIn(m))) + t("DeskTopAccess", m.desktop) + t("AllowLantalk", b(m.lantalk))
				+ t("HideOnSendList", b(m.hidden));
	}

	private String locationBlock(Mailbox m)
	{
		Location l = dir.location(m.locationId);
		return t("AVAILABLE", b(!m.available)) + t("LOCATIONID", m.locationId) + t("LOCATIONTYPE", l == null ? 0 : l.type)
				+ t("LOCATIONNAME", l == null ? "" : l.name) + t("EXTID", m.extId) + t("EXT", m.ext) + t("EXTTYPE", m.extType)
				+ t("APPEARUNAVAIL", b(m.appearUnavail)) + t("FILTERS", b(m.filters)) + t("PBXNODEID", m.pbx)
				+ t("LOCFOLLOWCURRENT", b(!m.followCalendar)) + t("TILL", m.till) + t("TIME", m.time);
	}

	/**
	 * The mailbox's location named by LOCATIONID, or null when unknown or changes are barred. To
	 * follow the calendar (LOCFOLLOWCURRENT 0) the client names none (0): the stand-in has no
	 * calendar, so the current location stays.
	 */
	private Location settable(Mailbox mb, Map<String, String> m)
	{
		long id = num(m, "LOCATIONID", -1);
		Location l = dir.location(id == 0 && g(m, "LOCFOLLOWCURRENT").equals("0") ? mb.locationId : id);
		return l != null && l.mailboxId == mb.id && mb.changeStatus ? l : null;
	}

	private boolean setLocation(Mailbox mb, Map<String, String> m)
	{
		Location l = settable(mb, m);
		if (l == null)
			return false;
		mb.locationId = l.id;
		mb.available = g(m, "AVAILABLE").equals("0");
		if (g(m, "EXT").isEmpty()) {
			dir.useDefaultPhone(mb, l);
		} else {
			mb.extId = num(m, "EXTID", 0);
			mb.ext = g(m, "EXT");
			mb.extType = (int) num(m, "EXTTYPE", 1);
			mb.pbx = String.valueOf(num(m, "PBXNODEID", 0));
		}
		mb.appearUnavail = g(m, "APPEARUNAVAIL").equals("1");
		mb.filters = g(m, "FILTERS").equals("1");
		mb.followCalendar = g(m, "LOCFOLLOWCURRENT").equals("0");
		mb.till = (int) num(m, "TILL", 0);
		mb.time = g(m, "TIME");
		toMailbox(mb, sentence("LOCATIONCHANGED", "CONTACTID", mb.id) + locationBlock(mb));
		for (Mailbox w : watchers(mb))
			toMailbox(w, sentence("LOCATIONNOTIFICATION", "MBXID", mb.id, "LOCATIONID", l.id, "LOCATIONTYPE", l.type,
					"LOCATIONNAME", l.name, "AVAILABLE", b(!mb.available)));
		return true;
	}

	// ------------------------------------------------------------------ commands after login
	private static int compareNumbers(String a, String b)
	{
		boolean digits = a.matches("\\d{1,18}") && b.matches("\\d{1,18}");
		return digits ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
	}

	private static boolean nameMatches(String name, String want, boolean prefix)
	{
		name = name.toLowerCase();
		want = want.toLowerCase();
		return want.isEmpty() || (prefix ? name.startsWith(want) : name.contains(want));
	}

	private boolean searchMatches(Mailbox x, Map<String, String> m)
	{
		String text = g(m, "TEXT").toLowerCase(), from = g(m, "MBXFROM"), to = g(m, "MBXTO");
		boolean prefix = g(m, "PREFIX").equals("1");
		return (text.isEmpty() || (x.number + " " + x.fullName()).toLowerCase().contains(text))
				&& (from.isEmpty() || compareNumbers(x.number, from) >= 0) && (to.isEmpty() || compareNumbers(x.number, to) <= 0)
				&& nameMatches(x.first, g(m, "FNAME"), prefix) && nameMatches(x.last, g(m, "LNAME"), prefix);
	}

	/** The page (1-based) of a list sorted by mailbox number, or null for a bad page or chunk. */
	private static List<Mailbox> page(List<Mailbox> list, Map<String, String> m)
	{
		long page = num(m, "PAGE", 1), chunk = num(m, "CHUNK", 0);
		if (page < 1 || chunk < 1)
			return null;
		Comparator<Mailbox> c = (x, y) -> compareNumbers(x.number, y.number);
		list.sort(g(m, "ASC").equals("0") ? c.reversed() : c);
		int from = (int) Math.min(list.size(), (page - 1) * chunk);
		return list.subList(from, (int) Math.min(list.size(), from + chunk));
	}

	private Group ownGroup(Mailbox mb, Map<String, String> m)
	{
		Group g = dir.group(num(m, "GROUPID", -1));
		return g != null && g.ownerId == mb.id ? g : null;
	}

	private static boolean validGroupName(String name)
	{
		return !name.isBlank() && !name.matches(".*[;<>].*");
	}

	private void command(Session s, Mailbox mb, String cmd, Map<String, String> m)
	{
		switch (cmd) {
			// MOBILEEXTENSIONS and ONTHEPHONE get no reply; received() keeps them
			case "GETMBX" -> {
				Mailbox x = dir.mailbox(g(m, "MBX"));
				s.send(x == null ? sentence("GETMBXFAILED", "MBX", g(m, "MBX")) : sentence("GETMBXOK") + item(x));
			}
			case "SCHMBX" -> {
				List<Mailbox> found = new ArrayList<>();
				for (Mailbox x : dir.mailboxes)
					if (searchMatches(x, m))
						found.add(x);
				int total = found.size();
				List<Mailbox> page = page(found, m);
				if (page == null) {
					s.send(sentence("SCHMBXFAILED"));
					return;
				}
				s.send(sentence("SCHMBXOK", "TOTALSIZE", total));
				for (Mailbox x : page)
					s.send(sentence("SCHMBXITEM") + item(x));
				s.send(sentence("SCHMBXFINISHED"));
			}
			case "GETALLPHONES" -> {
				s.send(sentence("ALLPHONESSTARTED"));
				for (Phone p : dir.phonesOf(mb))
					s.send(sentence("ALLPHONES") + phone(p));
				s.send(sentence("ALLPHONESFINISHED"));
			}
			case "GETLOCATIONS" -> {
				s.send(sentence("LOCATIONSSTARTED"));
				for (Location l : dir.locationsOf(mb))
					s.send(sentence("LOCATION", "LOCATION", "<" + l.id + ";" + l.type + ";" + l.name + ";" + b(!l.availableByDefault) + ">"));
				s.send(sentence("LOCATIONSFINISHED"));
			}
			case "GETLOCATIONPHONES" -> {
				long id = num(m, "LOCATIONID", -1);
				s.send(sentence("LOCATIONPHONESSTARTED", "LOCATIONID", id));
				for (Phone p : dir.phonesOf(mb))
					if (p.locations.contains(id))
						s.send(sentence("LOCATIONPHONE") + phone(p));
				s.send(sentence("LOCATIONPHONESFINISHED", "LOCATIONID", id));
			}
			case "GETCURRENTLOCATION" -> s.send(sentence("LOCATIONCHANGED", "CONTACTID", mb.id) + locationBlock(mb));
			case "SETCURRENTLOCATION" -> {
				// the reply goes first: setLocation pushes LOCATIONCHANGED after it
				boolean ok = settable(mb, m) != null;
				s.send(sentence(ok ? "SETCURRENTLOCATIONOK" : "SETCURRENTLOCATIONFAILED"));
				if (ok)
					setLocation(mb, m);
			}
			case "GETGROUPS" -> {
				StringBuilder list = new StringBuilder();
				for (Group g : dir.groupsOf(mb))
					list.append('<').append(g.id).append(';').append(g.number).append(';').append(g.name).append(';').append(b(g.notify)).append('>');
				s.send(sentence("GROUPSSTARTED"));
				s.send(sentence("GROUPS", "GROUPS", list));
				s.send(sentence("GROUPSFINISHED"));
			}
			case "GETCONTACTS" -> {
				Group g = ownGroup(mb, m);
				List<Mailbox> members = new ArrayList<>();
				if (g != null)
					for (long id : g.members)
						members.add(dir.mailbox(id));
				int total = members.size();
				List<Mailbox> page = page(members, m);
				s.send(sentence("CONTACTSSTARTED", "GROUPID", g(m, "GROUPID"), "TOTALSIZE", total));
				for (Mailbox x : page == null ? List.<Mailbox>of() : page)
					s.send(sentence("CONTACTS", "GROUPID", g(m, "GROUPID")) + item(x));
				s.send(sentence("CONTACTSFINISHED", "GROUPID", g(m, "GROUPID")));
			}
			case "ADDGROUP" -> {
				String name = g(m, "GROUPNAME"), number = g(m, "GROUPNUMBER");
				boolean taken = false;
				for (Group g : dir.groupsOf(mb))
					taken |= g.number.equals(number) || (name.equals("###") && g.name.equals("###"));
				if (taken || !validGroupName(name) || number.isBlank()) {
					s.send(sentence("ADDGROUPCANCEL", "GROUPNUMBER", number, "GROUPNAME", name));
					return;
				}
				Group g = new Group();
				g.id = dir.nextId();
				g.ownerId = mb.id;
				g.number = number;
				g.name = name;
				g.notify = g(m, "NOTIFICATION").equals("1");
				dir.groups.add(g);
				s.send(sentence("ADDGROUPOK", "GROUPID", g.id, "GROUPNUMBER", g.number, "GROUPNAME", g.name, "NOTIFICATION", b(g.notify)));
			}
			case "RENAMEGROUP" -> {
				Group g = ownGroup(mb, m);
				String name = g(m, "GROUPNAME");
				if (g == null || !validGroupName(name)) {
					s.send(sentence("RENAMEGROUPCANCEL", "GROUPID", g(m, "GROUPID")));
					return;
				}
				g.name = name;
				s.send(sentence("RENAMEGROUPOK", "GROUPID", g.id, "GROUPNAME", g.name));
			}
			case "DELGROUP" -> {
				Group g = ownGroup(mb, m);
				if (g != null)
					dir.groups.remove(g);
				s.send(sentence("DELGROUPOK", "GROUPID", g(m, "GROUPID")));
			}
			case "ADDCONTACT", "DELCONTACT" -> {
				boolean add = cmd.equals("ADDCONTACT");
				Group g = ownGroup(mb, m);
				Mailbox x = dir.mailbox(num(m, "CONTACTID", -1));
				boolean ok = g != null && x != null && g.members.contains(x.id) != add;
				if (ok && add)
					g.members.add(x.id);
				else if (ok)
					g.members.remove(Long.valueOf(x.id));
				s.send(sentence(cmd + (ok ? "OK" : "CANCEL"), "GROUPID", g(m, "GROUPID"), "CONTACTID", g(m, "CONTACTID")));
			}
			case "GETSERVICES" -> {
				StringBuilder list = new StringBuilder();
				for (String name : dir.services)
					list.append(t("SERVICE", t("NAME", name)));
				s.send(t("SERVICES", list));
			}
			case "SENDLANMSG" -> {
				String text = g(m, "MSGTEXT");
				if (g(m, "UTF8").equals("1"))
					text = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				lanMsg(s, mb, g(m, "MBXTO"), text, g(m, "SMS").equals("1"), g(m, "ECHO").equals("1"));
			}
			case "JOINCONFERENCE" -> conferences.add(mb.number + "|" + g(m, "TYPE") + "|" + g(m, "ID"));
			case "FORMATPHONENUMBER" -> {
				String number = g(m, "NUMBER"), digits = number.replaceAll("[^0-9]", "");
				if (number.trim().startsWith("+") && !digits.isEmpty())
					digits = "00" + digits;
				s.send(sentence("FORMATEDPHONENUMBER", "NUMBER", number, "FORMATEDNUMBER", digits, "SUCCESS", b(!digits.isEmpty())));
			}
			case "REPORTPOSITION" -> {
				String p = g(m, "POSITION");
				if (p.split(";").length >= 5)
					mb.position = p.substring(p.indexOf(';') + 1);
			}
			case "GETMAILBOXPOSITION" -> {
				Mailbox x = dir.mailbox(num(m, "MBXID", -1));
				s.send(sentence("MAILBOXPOSITION", "MBXID", g(m, "MBXID"), "POSITION", position(x, g(m, "MBXID"))));
			}
			case "GETPOSITIONSINGROUP" -> {
				Group g = ownGroup(mb, m);
				s.send(sentence("POSITIONSINGROUPSTARTED", "GROUPID", g(m, "GROUPID")));
				for (long id : g == null ? List.<Long>of() : g.members)
					if (dir.mailbox(id).position != null)
						s.send(sentence("POSITIONSINGROUP", "GROUPID", g.id, "POSITION", position(dir.mailbox(id), "")));
				s.send(sentence("POSITIONSINGROUPFINISHED", "GROUPID", g(m, "GROUPID")));
			}
			case "LISTCALLS" -> listCalls(s, mb, m);
			case "DELETECALL" -> {
				boolean incoming = g(m, "INCOMING").equals("1");
				long id = num(m, "CALLID", 0);
				mb.calls.removeIf(c -> c.incoming == incoming && (id == -1 || c.callId == id));
			}
			default -> callControl(s, mb, cmd, m);
		}
	}

	private static String phone(Phone p)
	{
		return t("PhoneAddrID", p.addrId) + t("Extension", p.ext) + t("ExtType", p.extType) + t("PBXNodeID", p.pbx)
				+ t("MailboxID", p.mailboxId) + t("Title", p.title);
	}

	private static String position(Mailbox x, String id)
	{
		return x == null || x.position == null ? id : x.id + ";" + x.position;
	}

	private void lanMsg(Session from, Mailbox sender, String to, String text, boolean sms, boolean echo)
	{
		Mailbox dest = dir.mailbox(to);
		if (dest == null) {
			if (from != null)
				from.send(sentence("LANMSGINVALID", "MBX", to));
			return;
		}
		lanMessages.add(new LanMessage(sender.number, dest.number, text, sms));
		toMailbox(dest, sentence("LANMSG", "MBXFROM", sender.number, "FNAME", sender.first, "LNAME", sender.last, "MSGTEXT", text));
		for (Session x : new ArrayList<>(sessions))
			if (x.mbx == sender && (x != from || echo))
				x.send(sentence("LANMSGECHO", "MBXTO", dest.number, "MSGTEXT", text, "SMS", b(sms)));
	}

	private void listCalls(Session s, Mailbox mb, Map<String, String> m)
	{
		long mask = num(m, "MASK", 7), page = num(m, "PAGE", 1), chunk = num(m, "CHUNK", 25);
		if ((mask & 7) == 0)
			mask = 7;
		List<CallRecord> list = new ArrayList<>();
		for (CallRecord c : mb.calls)
			if ((mask & (!c.incoming ? 4 : c.missed ? 2 : 1)) != 0)
				list.add(c);
		list.sort((x, y) -> y.date.compareTo(x.date));
		s.send(sentence("LISTCALLSTARTED", "TOTALSIZE", list.size()));
		int from = (int) Math.min(list.size(), Math.max(0, (page - 1) * chunk));
		for (CallRecord c : list.subList(from, (int) Math.min(list.size(), from + Math.max(0, chunk))))
			s.send(sentence("LISTCALLITEM", "CallId", c.callId, "Number", c.number, "CallerId", c.callerId, "Incoming", b(c.incoming),
					"Missed", b(c.missed), "Date", c.date, "Duration", c.duration));
		s.send(sentence("LISTCALLFINISHED"));
	}

	// ------------------------------------------------------------------ the PBX part
	private Call newCall(Mailbox owner)
	{
		Call c = new Call(owner, dir.nextId());
		calls.add(c);
		return c;
	}

	private Call find(Mailbox mb, Map<String, String> m)
	{
		String id = g(m, "CALLID"), chan = g(m, "CHAN");
		for (Call c : calls)
			if (c.owner == mb && ((!id.isEmpty() && id.equals(c.callId)) || (!chan.isEmpty() && chan.equals(c.chan))))
				return c;
		return null;
	}

	private String nameOf(String number)
	{
		Mailbox x = dir.mailboxByExtension(number);
		return x == null ? "" : x.fullName();
	}

	private void ring(Call c)
	{
		c.state = "RINGING";
		toMailbox(c.owner, sentence("NEWCALL", "CALLID", c.callId, "CHAN", c.chan, "CALLERID", c.remote, "CALLERIDNAME", c.remoteName,
				"CALLERPBXNODEID", 0, "RINGEXT", c.ext, "RINGEXTPBXNODEID", c.pbx));
	}

	private void connect(Call c)
	{
		boolean wasBusy = busy(c.owner);
		c.state = "CONNECTED";
		if (!c.answered) {
			c.answered = true;
			c.connectedAt = System.currentTimeMillis();
		}
		toMailbox(c.owner, sentence("CONNECTED", "CALLID", c.callId, "CHAN", c.chan, "OTHERPARTYEXTENSION", c.remote,
				"OTHERPARTYNAME", c.remoteName, "OTHERPARTYPBXNODEID", 0, "CALLDIRECTION", c.outgoing ? "OUTGOING" : "INCOMING",
				"HANDOVER", 1, "EXT", c.ext, "EXTTYPE", c.extType, "PBXNODEID", c.pbx, "RECORDABLE", 1));
		phoneStatus(c.owner, wasBusy);
	}

	private void end(Call c)
	{
		boolean wasBusy = busy(c.owner);
		calls.remove(c);
		CallRecord r = new CallRecord();
		r.callId = Long.parseLong(c.callId);
		r.number = c.remote;
		r.callerId = c.remoteName;
		r.incoming = !c.outgoing;
		r.missed = !c.outgoing && !c.answered;
		r.date = LocalDateTime.ofInstant(Instant.ofEpochMilli(c.started), ZoneId.systemDefault()).format(UC_TIME);
		r.duration = c.answered ? (System.currentTimeMillis() - c.connectedAt) / 1000 : 0;
		c.owner.calls.add(r);
		toMailbox(c.owner, sentence("CALLENDED", "CALLID", c.callId, "CHAN", c.chan));
		if (c.callback)
			toMailbox(c.owner, sentence("HANGUP"));
		phoneStatus(c.owner, wasBusy);
	}

	private void takeLocal(Call c, Map<String, String> m, String ext, String type, String pbx)
	{
		if (!g(m, ext).isEmpty()) {
			c.ext = g(m, ext);
			c.extType = g(m, type);
			c.pbx = g(m, pbx);
		}
	}

	private void startRecord(Call c)
	{
		c.recording = true;
		c.paused = false;
		toMailbox(c.owner, sentence("INMSGSTART", "CHAN", c.chan, "CALLERID", c.remote, "CALLERIDNAME", c.remoteName,
				"ISRECORDCONV", 1, "EXT", c.ext, "EXTTYPE", c.extType, "PBXNODEID", c.pbx));
	}

	/** The call leaves this mailbox for another phone; a mailbox's extension gets it offered. */
	private void transferAway(Call c, String to)
	{
		end(c);
		Mailbox target = dir.mailboxByExtension(to);
		if (target != null && target != c.owner)
			offerCall(target.number, c.remote, c.remoteName);
	}

	private boolean ownPhone(Call c, String ext)
	{
		for (Phone p : dir.phonesOf(c.owner))
			if (p.ext.equals(ext))
				return true;
		return ext.isEmpty() || ext.equals(c.ext) || ext.equals(c.owner.number);
	}

	private void callControl(Session s, Mailbox mb, String cmd, Map<String, String> m)
	{
		Call c = find(mb, m);
		String state = c == null ? "" : c.state, chan = c == null ? g(m, "CHAN") : c.chan;
		switch (cmd) {
			case "CALL", "VOICEMAIL" -> {
				boolean vm = cmd.equals("VOICEMAIL");
				String to = vm ? dir.voicemail : g(m, "NUM");
				if (g(m, "EXT").isEmpty() || to.isEmpty()) {
					s.send(sentence("HANGUP"));
					return;
				}
				c = newCall(mb);
				c.outgoing = c.callback = true;
				takeLocal(c, m, "EXT", "EXTTYPE", "PBXNODEID");
				c.remote = to;
				c.remoteName = vm ? "Voice mail" : nameOf(to);
				// The call-back phone rings for a call the server places: the mailbox learns of it
				// as an outgoing call (CONNECTED), not as a new call offered to it (NEWCALL).
				connect(c);
				if (g(m, "STARTRECORD").equals("1"))
					startRecord(c);
			}
			case "TAKECALL" -> {
				if (state.equals("RINGING") || state.equals("ONHOLD")) {
					takeLocal(c, m, "EXT", "EXTTYPE", "PBXNODEID");
					connect(c);
				} else if (c == null)
					s.send(sentence("CALLFAILED", "CHAN", chan));
			}
			case "RECORDCONV" -> {
				if (state.equals("RINGING") && !g(m, "CHAN").isEmpty()) {
					takeLocal(c, m, "EXT", "EXTTYPE", "PBXNODEID");
					connect(c);
					startRecord(c);
				} else if (state.equals("CONNECTED") && !c.recording)
					startRecord(c);
				else
					s.send(sentence("NORECORDCONV", "CHAN", chan));
			}
			case "PAUSERECORDCONV", "CONTINUERECORDCONV" -> {
				boolean pause = cmd.startsWith("PAUSE");
				if (c != null && c.recording && c.paused != pause) {
					c.paused = pause;
					s.send(sentence(pause ? "RECORDCONVPAUSED" : "RECORDCONVCONTINUE", "CHAN", chan));
				} else
					s.send(sentence(pause ? "NOPAUSERECORDCONV" : "NOCONTINUERECORDCONV", "CHAN", chan));
			}
			case "STOPRECORDCONV" -> {
				if (c != null && c.recording) {
					c.recording = false;
					toMailbox(mb, sentence("INMSGEND", "CHAN", chan, "CALLERID", c.remote, "ISRECORDCONV", 1));
				} else
					s.send(sentence("NORECORDCONV", "CHAN", chan));
			}
			case "PLSHOLD" -> {
				if (state.equals("RINGING") || state.equals("CONNECTED")) {
					c.state = "ONHOLD";
					toMailbox(mb, sentence("HOLDSTARTED", "CALLID", c.callId, "CHAN", chan, "HOLDSESSIONID", g(m, "HOLDSESSIONID"),
							"SECS", g(m, "SECS"), "CALLERID", c.remote, "CALLERIDNAME", c.remoteName, "CALLERPBXNODEID", 0));
				} else if (c == null)
					s.send(sentence("CALLFAILED", "CHAN", chan));
			}
			case "STOPHOLD" -> {
				String to = g(m, "TRANSFERTO");
				if (!state.equals("ONHOLD"))
					s.send(sentence("NOSTOPHOLD", "CALLID", g(m, "CALLID"), "CHAN", chan, "HOLDSESSIONID", g(m, "HOLDSESSIONID")));
				else if (ownPhone(c, to)) {
					takeLocal(c, m, "TRANSFERTO", "TRANSFERTYPE", "TRANSFERPBXNODEID");
					connect(c);
				} else
					transferAway(c, to);
			}
			case "TRANSFER" -> {
				if (c != null)
					transferAway(c, g(m, "TRANSFERTO"));
			}
			case "HANGUP" -> {
				if (c != null)
					end(c);
				else
					s.send(sentence("CALLENDED", "CALLID", g(m, "CALLID"), "CHAN", chan));
			}
			case "TAKEMSG" -> {
				if (state.equals("RINGING")) {
					c.state = "MESSAGE";
					toMailbox(mb, sentence("INMSGSTART", "CHAN", chan, "CALLERID", c.remote, "CALLERIDNAME", c.remoteName, "ISRECORDCONV", 0));
				}
			}
			case "RECALL" -> {
				if (state.equals("MESSAGE")) {
					takeLocal(c, m, "EXT", "EXTTYPE", "PBXNODEID");
					toMailbox(mb, sentence("INMSGEND", "CHAN", chan, "CALLERID", c.remote, "ISRECORDCONV", 1));
					connect(c);
				} else
					s.send(sentence("NORECALL", "CALLID", g(m, "CALLID"), "CHAN", chan));
			}
			case "HANDOVER" -> {
				if (state.equals("CONNECTED") && !g(m, "DESTEXT").isEmpty()) {
					String oldExt = c.ext, oldPbx = c.pbx;
					takeLocal(c, m, "DESTEXT", "DESTEXTTYPE", "DESTPBXNODEID");
					toMailbox(mb, sentence("HANDOVEROK", "CALLID", c.callId, "CHAN", chan, "EXT", oldExt, "PBXNODEID", oldPbx,
							"DESTEXT", c.ext, "DESTEXTTYPE", c.extType, "DESTPBXNODEID", c.pbx));
				} else
					s.send(sentence("HANDOVERFAILED", "CALLID", g(m, "CALLID"), "CHAN", chan));
			}
			default -> log("ignored: " + cmd);
		}
	}
}
