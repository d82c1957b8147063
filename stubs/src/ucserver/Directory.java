/*
 * Stand-in for the UC server (a server that commands a PBX), written for this project's runs and
 * tests; not the real server. This file: the directory it serves (company, mailboxes with their
 * current location, locations, phones, groups, call logs, message counters, positions), read at
 * start from a plain text data file; stubs/directory.txt describes the format.
 */
package ucserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Directory
{
	public static class Mailbox
	{
		public String number, first, last, password;
		public long id;
		public boolean mustChangePassword, sms, lantalk = true, hidden, changeStatus = true, tracking;
		public int desktop = 2;
		// current location and extension
		public long locationId, extId;
		public boolean available, appearUnavail, filters, followCalendar;
		public String ext = "", pbx = "0", time = "";
		public int extType, till;
		public int unreadText, unreadVoice, unreadFax;
		/** lat;lon;accuracy;UTC yyyyMMddHHmmss, or null when unknown */
		public String position;
		public final List<CallRecord> calls = new ArrayList<>();

		public String fullName()
		{
			return (first + " " + last).trim();
		}

		public int unread()
		{
			return unreadText + unreadVoice + unreadFax;
		}
	}

	public static class Location
	{
		public long id, mailboxId;
		public int type;
		public String name;
		public boolean availableByDefault;
	}

	public static class Phone
	{
		public long addrId, mailboxId;
		public String ext, pbx, title;
		public int extType;
		public final List<Long> locations = new ArrayList<>();
	}

	public static class Group
	{
		public long id, ownerId;
		public String number, name;
		public boolean notify;
		public final List<Long> members = new ArrayList<>();
	}

	public static class CallRecord
	{
		public long callId, duration;
		public String number, callerId, date;
		public boolean incoming, missed;
	}

	public String companyNumber = "1", companyName = "", voicemail = "", banner, ssoMailbox, oem = "0";
	public final List<String> services = new ArrayList<>();
	public final List<Mailbox> mailboxes = new ArrayList<>();
	public final List<Location> locations = new ArrayList<>();
	public final List<Phone> phones = new ArrayList<>();
	public final List<Group> groups = new ArrayList<>();
	private long lastId = 100000;

	public static Directory load(Path file) throws IOException
	{
		Directory d = new Directory();
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				d.read(line.split("\\|", -1));
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException(file + ":" + (n + 1) + ": " + ex, ex);
			}
		}
		for (Mailbox m : d.mailboxes)
			d.useDefaultPhone(m, d.location(m.locationId));
		return d;
	}

	private void read(String[] f)
	{
		switch (f[0]) {
			case "company" -> { companyNumber = f[1]; companyName = f[2]; }
			case "voicemail" -> voicemail = f[1];
			case "banner" -> banner = f[1];
			case "service" -> services.add(f[1]);
			case "sso" -> ssoMailbox = f[1];
			case "oem" -> oem = f[1];
			case "mailbox" -> {
				Mailbox m = new Mailbox();
				m.number = f[1];
				m.id = id(f[2]);
				m.first = f[3];
				m.last = f[4];
				m.password = f[5];
				m.locationId = Long.parseLong(f[6]);
				m.available = f[7].equals("1");
				for (String flag : f[8].split(",")) {
					switch (flag.trim()) {
						case "" -> { }
						case "mustChangePassword" -> m.mustChangePassword = true;
						case "sms" -> m.sms = true;
						case "nolantalk" -> m.lantalk = false;
						case "hidden" -> m.hidden = true;
						case "nochangestatus" -> m.changeStatus = false;
						case "tracking" -> m.tracking = true;
						case "cti" -> m.desktop = 1;
						default -> throw new IllegalArgumentException("unknown flag " + flag);
					}
				}
				mailboxes.add(m);
			}
			case "location" -> {
				Location l = new Location();
				l.id = id(f[1]);
				l.mailboxId = Long.parseLong(f[2]);
				l.type = Integer.parseInt(f[3]);
				l.name = f[4];
				l.availableByDefault = f[5].equals("1");
				locations.add(l);
			}
			case "phone" -> {
				Phone p = new Phone();
				p.addrId = id(f[1]);
				p.mailboxId = Long.parseLong(f[2]);
				p.ext = f[3];
				p.extType = Integer.parseInt(f[4]);
				p.pbx = f[5];
				p.title = f[6];
				for (String l : f[7].split(","))
					if (!l.isBlank())
						p.locations.add(Long.parseLong(l.trim()));
				phones.add(p);
			}
			case "group" -> {
				Group g = new Group();
				g.id = id(f[1]);
				g.ownerId = Long.parseLong(f[2]);
				g.number = f[3];
				g.name = f[4];
				g.notify = f[5].equals("1");
				for (String m : f[6].split(","))
					if (!m.isBlank())
						g.members.add(Long.parseLong(m.trim()));
				groups.add(g);
			}
			case "call" -> {
				CallRecord c = new CallRecord();
				c.callId = id(f[1]);
				c.number = f[3];
				c.callerId = f[4];
				c.incoming = f[5].equals("1");
				c.missed = f[6].equals("1");
				c.date = f[7];
				c.duration = Long.parseLong(f[8]);
				mailbox(Long.parseLong(f[2])).calls.add(c);
			}
			case "unread" -> {
				Mailbox m = mailbox(Long.parseLong(f[1]));
				m.unreadText = Integer.parseInt(f[2]);
				m.unreadVoice = Integer.parseInt(f[3]);
				m.unreadFax = Integer.parseInt(f[4]);
			}
			case "position" -> mailbox(Long.parseLong(f[1])).position = f[2] + ";" + f[3] + ";" + f[4] + ";" + f[5];
			default -> throw new IllegalArgumentException("unknown record " + f[0]);
		}
	}

	private long id(String s)
	{
		long id = Long.parseLong(s);
		lastId = Math.max(lastId, id);
		return id;
	}

	/** A fresh id for groups, calls and channels. */
	public long nextId()
	{
		return ++lastId;
	}

	/** Makes the location's first phone the mailbox's current extension (kept when it has none). */
	public void useDefaultPhone(Mailbox m, Location l)
	{
		for (Phone p : phones) {
			if (l != null && p.locations.contains(l.id)) {
				m.extId = p.addrId;
				m.ext = p.ext;
				m.extType = p.extType;
				m.pbx = p.pbx;
				return;
			}
		}
	}

	public Mailbox mailbox(String number)
	{
		for (Mailbox m : mailboxes)
			if (m.number.equals(number))
				return m;
		return null;
	}

	public Mailbox mailbox(long id)
	{
		for (Mailbox m : mailboxes)
			if (m.id == id)
				return m;
		return null;
	}

	/** The mailbox with this number or owning an internal phone with this extension. */
	public Mailbox mailboxByExtension(String ext)
	{
		Mailbox m = mailbox(ext);
		for (Phone p : phones)
			if (m == null && p.extType == 1 && p.ext.equals(ext))
				m = mailbox(p.mailboxId);
		return m;
	}

	public Location location(long id)
	{
		for (Location l : locations)
			if (l.id == id)
				return l;
		return null;
	}

	public List<Location> locationsOf(Mailbox m)
	{
		List<Location> r = new ArrayList<>();
		for (Location l : locations)
			if (l.mailboxId == m.id)
				r.add(l);
		return r;
	}

	public List<Phone> phonesOf(Mailbox m)
	{
		List<Phone> r = new ArrayList<>();
		for (Phone p : phones)
			if (p.mailboxId == m.id)
				r.add(p);
		return r;
	}

	public Group group(long id)
	{
		for (Group g : groups)
			if (g.id == id)
				return g;
		return null;
	}

	public List<Group> groupsOf(Mailbox m)
	{
		List<Group> r = new ArrayList<>();
		for (Group g : groups)
			if (g.ownerId == m.id)
				r.add(g);
		return r;
	}
}
