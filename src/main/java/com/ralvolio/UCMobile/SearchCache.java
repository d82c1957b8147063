package com.ralvolio.UCMobile;

import android.content.Context;

import com.esna.log.UcLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// Keeps the suggestion store (SearchDb) filled with the mailboxes a session sees, by mailbox id.
// login starts a session (a rebuild first empties the store), mailboxes are collected and written
// in batches on a thread of its own, logout writes what is left. All store work runs on that
// thread, in order.
public class SearchCache {
	private static final String strIdentity = "UC.SearchCache";
	// A batch is written this long after its first mailbox arrives.
	private static final long WRITE_DELAY_MS = 3000;

	private final SearchDb db;
	private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, strIdentity);
			t.setDaemon(true);
			return t;
		}
	});
	private final LinkedHashMap<String, String> pending = new LinkedHashMap<String, String>();
	private boolean loggedIn = false;
	private boolean writeScheduled = false;

	private final Runnable write = new Runnable() {
		@Override
		public void run() {
			writePending();
		}
	};

	public SearchCache(Context context) {
		db = new SearchDb(context);
	}

	// Starts a session; false when the store cannot be used. Entries not refreshed for 10 days
	// are dropped, and with rebuild all of them.
	public boolean login(final boolean rebuild) {
		try {
			boolean ok = writer.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					try {
						db.updatePrepare();
						if (rebuild)
							db.updateReset();
						db.updateFinish(true);
						return true;
					} catch (Exception e) {
						UcLog.e(strIdentity, "login() " + e.toString());
						try { db.updateFinishSafe(false); } catch (Exception e2) { }
						return false;
					}
				}
			}).get();
			if (ok) {
				synchronized (this) {
					loggedIn = true;
				}
			}
			return ok;
		} catch (Exception e) {
			UcLog.e(strIdentity, "login() " + e.toString());
			return false;
		}
	}

	// Ends the session; the mailboxes not yet written are written now.
	public void logout() {
		synchronized (this) {
			if (!loggedIn)
				return;
			loggedIn = false;
		}
		writer.execute(write);
	}

	public void updateSearchCacheWithMailbox(long mailboxId, String label) {
		if (label == null)
			return;
		synchronized (this) {
			if (!loggedIn)
				return;
			pending.put(Long.toString(mailboxId), label);
			if (writeScheduled)
				return;
			writeScheduled = true;
		}
		writer.schedule(write, WRITE_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private void writePending() {
		LinkedHashMap<String, String> batch;
		synchronized (this) {
			writeScheduled = false;
			if (pending.isEmpty())
				return;
			batch = new LinkedHashMap<String, String>(pending);
			pending.clear();
		}
		try {
			db.updatePrepare();
			for (Map.Entry<String, String> e : batch.entrySet())
				db.updateEntity(e.getKey(), e.getValue());
			db.updateFinish(false);
			UcLog.d(strIdentity, "Mailboxes written: " + batch.size());
		} catch (Exception e) {
			UcLog.e(strIdentity, "writePending() " + e.toString());
			try { db.updateFinishSafe(false); } catch (Exception e2) { }
		}
	}
}
