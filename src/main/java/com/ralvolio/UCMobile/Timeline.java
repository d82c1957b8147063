/*
 * Keeps a timeline of communication events (calls, chats, presence, location, phone status,
 * voicemail indicators, e-mail) for one selector value and stores them in a shared SQLite table.
 * Its columns are derived by reflection from Event's instance fields. Each add method builds an
 * Event and passes it to addEvent, which appends it to both the in-memory list and the pending
 * list, trims both to MAX_LENGTH, notifies the listener and may trigger a throttled save. save
 * then writes the pending events inside a transaction and deletes stored rows that fell out of
 * memory. load reads this selector's rows back in timestamp order when an instance is constructed.
 * EventEnv turns events into display text and images, and Filter selects events for getEventsEx,
 * which can interleave day headers.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.Ui;
import com.ralvolio.UCMobile.umst.Umst;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Each instance holds only the rows whose selector column equals its selector. The monitor of the
 * events vector guards both events and eventsNew.
 */
public class Timeline
  {
    /**
     * Called from addEvent after every added event, outside the events lock, on whichever thread
     * added the event.
     */
    interface IUpdateListener
      {
        void onTimelineUpdate(Timeline tl);
      }

    /**
     * Wraps an Event and derives a title, a description, an icon and a dialable destination from
     * its generic parameter slots, using Rt for string resources, contact lookup and the current
     * account.
     */
    public static class EventEnv
      {
        private Event event;
        /**
         * Caches the first result of getMailboxIdString, so later changes to the event's mailbox
         * id are not reflected in it.
         */
        private String mailboxId = null;

        public EventEnv(Event event)
          {super();
            this.event = event;
          }

        public Event getEvent()
          { return event; }

        /**
         * Call events rebuild the dialed phone from the slots addCall filled. Any other kind
         * yields the event's mailbox as a phone, or null when the mailbox is not identified well
         * enough to dial.
         */
        public UCPhoneBase getPhoneDestination()
          {
            if (event.eventKind == Event.KIND_CALLS)
              {
                UCPhoneBase res = new UCPhoneBase();
                res.ExtType = (int)event.lParam2;
                res.Extension = event.sParam1;
                res.Title = event.sParam2;
                res.PBXNodeID = event.sParam3;
                return res;
              }

            // A usable mailbox needs something to show (name or number) and something to dial
            // (number or non-zero id). For example, id 0, number "" and name "Ann" gives any true
            // but suffic false, so the method returns null.
            boolean any = StringExt.notEmpty(event.mailboxName)||StringExt.notEmpty(event.mailboxNo);
            boolean suffic = StringExt.notEmpty(event.mailboxNo)||event.mailboxId != 0;
            if (any && suffic)
              {
                UCPhoneBase res = new UCPhoneBase();
                // A non-zero id wins over the number for both the extension type and the extension
                // value.
                res.ExtType = event.mailboxId != 0 ? CallMan.Phone.EXTTYPE_MAILBOXID : CallMan.Phone.EXTTYPE_MAILBOX;
                res.Extension = event.mailboxId != 0 ? String.valueOf(event.mailboxId) : event.mailboxNo;
                res.Title = StringExt.notEmpty(event.mailboxName) ? event.mailboxName : event.mailboxNo;
                return res;
              }
            return null;
          }

        public boolean hasSpecialImage()
          {
            switch (event.eventKind)
              {
                case Event.KIND_MWI:
                case Event.KIND_EMAIL:
                case Event.KIND_CHATS_GEN:
                case Event.KIND_CALLS:
                return true;
              }
            return false;
          }
        /**
         * Returns a boxed drawable resource id. A group-chat event whose lParam1 is neither 0 nor
         * 1 leaves the inner switch and, like every kind not listed, gets the uccm_64 fallback.
         */
        public Object getSpecialImage()
          {
            switch (event.eventKind)
            {
              case Event.KIND_MWI: return R.drawable.nw_events32;
              case Event.KIND_EMAIL: return R.drawable.nw_mail32;
              case Event.KIND_CALLS: return R.drawable.nw_call32;
              case Event.KIND_CHATS_GEN:
                // lParam1 is 0 for broadcasts and 1 for group messages, as addChatMessageBroadcast
                // and addChatMessageGroup set it.
                switch ((int)event.lParam1)
                  {
                    case 0:
                      return R.drawable.nw_audio_unmute32;
                    case 1:
                      return R.drawable.nw_group32;
                  }
            }
            return R.drawable.uccm_64;
          }
        public String getMailboxIdString(Rt rt)
          {
            if (mailboxId != null) return mailboxId;
            return mailboxId = String.valueOf(getMailboxId(rt));
          }
        public String getTime(boolean date)
          { return Ui.formatTime(event.timestamp, date); }
        /**
         * For the user's own events, the current account's mailbox id is copied into the event
         * before it is returned, so this getter also updates the Event.
         */
        public long getMailboxId(Rt rt)
          {
            if (event.self && rt.umst != null)
              {return event.mailboxId = rt.umst.mailboxId;}
            return event.mailboxId;
          }
        /**
         * Own events report the current account's mailbox number instead of the stored one, which
         * own events usually leave empty.
         */
        public String getMailbox(Rt rt)
          {
            if (event.self && rt.umst != null)
              {return rt.umst.getMbx();}
            return event.mailboxNo;
          }
        /**
         * Prefers a known contact, looked up by id when it is non-zero, otherwise by number when
         * that is non-empty. Without a contact it falls back to "number: name", for example "123:
         * Ann", or just the name when no number is known.
         */
        private String otherPartyName(Rt rt)
          {
            UCContactRuntime con = event.mailboxId != 0 ? rt.getMailboxById(event.mailboxId) : event.mailboxNo != null && event.mailboxNo.length() >0 ? rt.getMailboxByNumber(event.mailboxNo) : null;
            if (con != null) {return con.toString();}
            StringBuilder sb = new StringBuilder();
            String tmp = getMailbox(rt);
            if (tmp != null && tmp.length() >0)
              {
                sb.append(tmp); sb.append(": ");
              }
            if (event.mailboxName != null) {sb.append(event.mailboxName);}
            return sb.toString();
          }
        /**
         * Chat and call titles pick a string resource by direction and substitute the other party
         * for %s. Here lParam1 is 0 for incoming and 1 for outgoing, as addChatMessage and addCall
         * store it.
         */
        public String getTitle(Rt rt)
          {
            if (event.eventKind == Event.KIND_CHATS)
              return rt.rc.str(event.lParam1 != 0 ? 1017:1016).replace("%s", otherPartyName(rt));
            if (event.eventKind == Event.KIND_CHATS_GEN)
              switch ((int)event.lParam1)
                {
                  case 0: return rt.rc.str(990);
                  // Group chat messages reuse resource 1017 with the group name, taken from
                  // sParam2, in place of %s.
                  case 1:
                  return rt.rc.str(1017).replace("%s", event.sParam2);
                }
            if (event.eventKind == Event.KIND_CALLS)
              return rt.rc.str(event.lParam1 != 0 ? 1036:1034).replace("%s", otherPartyName(rt));
            // Only this late branch tolerates a null rt. The chat and call branches above
            // dereference rt.rc first.
            Umst umst = rt == null ? null : rt.umst;
            if (event.self && umst != null)
              return umst.getFullName();
            return otherPartyName(rt);
          }
        /**
         * Chats and group chats show the message text from sParam1, and calls show the dialed
         * destination. The other kinds choose a resource by the lParam1 flag, and kinds not listed
         * produce an empty string.
         */
        public String getDescription(Rt rt)
          {
            StringBuilder b = new StringBuilder();
            if (event.eventKind == Event.KIND_CHATS)
                b.append(event.sParam1);
            else if (event.eventKind == Event.KIND_CHATS_GEN)
                  b.append(event.sParam1);
            else if (event.eventKind == Event.KIND_CALLS)
                  b.append(event.sParam1);
              else if (event.eventKind == Event.KIND_EMAIL)
                {
                  // In the e-mail text, %p becomes the receiver mailbox (sParam3) and %s the
                  // subject (sParam2). Resource 997 is used when lParam1 is 0 (page not
                  // delivered), 998 otherwise.
                  b.append(rt.rc.str(event.lParam1 == 0 ? 997:998).replace("%p", event.sParam3).replace("%s", event.sParam2));
                }
              else if (event.eventKind == Event.KIND_ONLINE)
                {
                  b.append(rt.rc.str(event.lParam1 == 0 ? 967:966));
                }
              else if (event.eventKind == Event.KIND_MWI)
                {
                  b.append(rt.rc.str(event.lParam1 == 0 ? 422:421));
                }
              else if (event.eventKind == Event.KIND_LOCATION)
                {
                  // Location text is a fixed resource, a space, then the location name stored in
                  // sParam1.
                  b.append(rt.rc.str(968));
                  b.append(' ');
                  b.append(event.sParam1);
                }
              else if (event.eventKind == Event.KIND_PHONE_STATUS)
                {
                  b.append(rt.rc.str(event.lParam1 == 0 ? 432:431));
                }
              return b.toString();
          }
      }

    /**
     * Every non-static, non-final field of Event becomes a database column through initFields.
     * Adding, removing or retyping a field therefore changes the table layout that loadInt and
     * saveInt expect.
     */
    public static class Event
      {
        /**
         * The kinds are single-bit flags, so they can be combined into masks. KIND__MASK_CHATS is
         * 1|128 = 129, and KIND__ALL (-1) has every bit set.
         */
        public final static int
        KIND__MASK_CHATS  = Event.KIND_CHATS|Event.KIND_CHATS_GEN,
        KIND__ALL         = -1,
        KIND_CHATS        = 1,
        KIND_ONLINE       = 2,
        KIND_LOCATION     = 4,
        KIND_PHONE_STATUS = 8,
        KIND_MWI          = 16,
        KIND_EMAIL        = 32,
        KIND_CALLS        = 64,
        KIND_CHATS_GEN    = 128;

        /**
         * New events are stamped with their creation time. loadInt overwrites the value with the
         * stored one.
         */
        public long timestamp = System.currentTimeMillis();

        /**
         * The kind decides how the generic lParam and sParam slots below are read. For example,
         * for KIND_LOCATION lParam1 is the location id, lParam2 its extension and sParam1 its
         * name.
         */
        public int eventKind = KIND__ALL;

        // meta (GUI)
        public int statusColor=0;
        /**
         * Identifies the other party. Own events set self instead, and saveInt persists only
         * events that have self set or a non-zero mailboxId.
         */
        public String mailboxNo = "";
        public String mailboxName = "";
        public boolean self=false;

        public long mailboxId = 0;
        /**
         * Set only for group chat messages. Filter.match uses it to keep group messages even when
         * their mailboxId is not a member id.
         */
        public long groupId = 0;


        // data
        public long lParam1=0;
        /**
         * The slots are stored as INTEGER and TEXT columns like every other field. Their meaning
         * per kind is fixed by the add methods of Timeline.
         */
        public long lParam2=0;
        public long lParam3=0;

        public String sParam1="";
        public String sParam2="";
        public String sParam3="";


        public Event()
          {}
        /**
         * Callers set the kind-specific slots after construction. The timestamp is already the
         * current time.
         */
        public Event(int kind, int color)
          {super();
            eventKind = kind;
            statusColor=color;
          }

        public int getKind()
          { return eventKind;}

      }

    /**
     * Criteria left null impose no constraint, so an empty filter matches every event whose kind
     * bit is enabled.
     */
    public static class Filter
      {
        /**
         * Static, so the enabled-kind mask is shared by every Filter instance, including
         * filterBase. switchKind on any filter changes matching for all of them.
         */
        private static int kinds = Event.KIND__ALL;
        /**
         * Stands in for a null argument in sameFilter.
         */
        private final static Filter filterBase = createEmpty();

        private String mailboxNo = null;
        private Long mailboxId = null;
        private Date dateFrom = null;
        private Date dateTill = null;
        private Boolean self = null;
        private Long groupId = null;
        private Vector<Long> groupMailboxIds = null;

        /**
         * hasKind tests whether any bit of k is enabled, and hasAllKinds whether every bit of k
         * is.
         */
        public boolean hasKind(int k) {return (kinds & k) > 0;}
        public boolean hasAllKinds(int k) {return (kinds & k) == k;}
        /**
         * Toggles the given bit and returns the new mask. For example, kinds -1 with
         * switchKind(KIND_CHATS) becomes -2, after which chat events stop matching.
         */
        public int switchKind(int bit)
          { kinds ^= bit; return kinds;  }

        private Filter()
          {super();}

        static public Filter createEmpty()
          { return new Filter(); }
        static public Filter createSelf()
          { Filter res = new Filter(); res.self = true; return res;  }
        static public Filter createTime(long timeFrom, long timeTill)
          {Filter res = new Filter(); res.dateFrom = new Date(timeFrom); res.dateTill = new Date(timeTill); return res; }
        /**
         * Contacts without a mailbox id (0) are skipped, so they cannot match by membership.
         */
        static public Filter createGroup(long grId, Vector<UCContactRuntime> contacts)
          {
            Vector<Long> mbxs = new Vector<Long>(contacts.size());
            for (int i=0; i<contacts.size(); i++)
              {
                UCContactRuntime cont = contacts.get(i);
                if (cont.MailboxID != 0)
                  {
                    mbxs.add(cont.MailboxID);
                  }
              }
            return createGroupIds(grId, mbxs);
          }
        static public Filter createGroupIds(long grId, Vector<Long> mailboxIds)
          {Filter res = new Filter(); res.groupId = grId; res.groupMailboxIds = mailboxIds; return res; }
        /**
         * A zero id or an empty number is left null, meaning "any". With both absent the filter
         * does not restrict by mailbox at all.
         */
        static public Filter createMailbox(long mailboxId, String mailboxNo)
          {Filter res = new Filter();
          if (mailboxId != 0) res.mailboxId = mailboxId;
          if (mailboxNo != null && mailboxNo.length() > 0) res.mailboxNo = mailboxNo;
          return res; }

        /**
         * Null-safe equality: two nulls are equal, and a null never equals a non-null.
         */
        private boolean same(Object a, Object b)
          {if (a == null) return a == b; return a.equals(b);}

        public boolean sameGroup(long groupId)
          {
            if (this.groupId != null) return this.groupId == groupId; //да, пофигу, что могут быть разные группы, и с разными наборами участников, если groupId совпадает
            return false;
          }
        /**
         * Compares by id when both the argument and this filter carry an id. Otherwise it compares
         * non-empty numbers, and returns false when either side lacks one. For example, a filter
         * holding only id 5, queried with (0, "123"), returns false.
         */
        public boolean sameMailbox(long mailboxIdP, String mailboxNoP)
          {
            if (mailboxIdP == 0 || mailboxId == null)
              {
                if (mailboxNoP != null && mailboxNoP.length() > 0 && mailboxNo != null && mailboxNo.length() > 0)
                  return mailboxNo.equals(mailboxNoP);
                return false;
              }
            return mailboxIdP == mailboxId;
          }
        /**
         * groupMailboxIds is not part of the comparison, so two group filters with the same
         * groupId and other fields compare equal.
         */
        public boolean sameFilter(Filter relative)
          {
            if (relative == null) relative = filterBase;

            return
                kinds == kinds &&
                same(mailboxNo, relative.mailboxNo) &&
                same(mailboxId, relative.mailboxId) &&
                same(groupId, relative.groupId) &&
                same(dateFrom, relative.dateFrom) &&
                same(dateTill, relative.dateTill) &&
                same(self, relative.self);
          }

        /**
         * Each criterion can only reject. An event passes when none of the set criteria exclude
         * it.
         */
        public boolean match(Event event)
          {
            if ((event.eventKind & kinds) == 0 )
              return false;
            // A number criterion takes precedence, and when it is present the id criterion is not
            // checked.
            if (mailboxNo != null) { if (!mailboxNo.equals(event.mailboxNo)) return false; }
            else if (mailboxId != null && mailboxId != event.mailboxId)
              {
                return false;
              }

            // Both date bounds are inclusive.
            if (dateFrom != null && event.timestamp < dateFrom.getTime()) return false;
            if (dateTill != null && event.timestamp > dateTill.getTime()) return false;
            if (self != null && self != event.self) return false;
            // A group filter accepts an event whose mailboxId belongs to the member list or whose
            // groupId equals the filter's group.
            if (groupMailboxIds != null && !groupMailboxIds.contains(event.mailboxId) && groupId != event.groupId)
              {return false;}
            return true;
          }
      }

    /**
     * Opens timeline.db. The table layout comes from FIELDS, so layout changes take effect only
     * through a databaseVersion change.
     */
    private class DBHelper extends SQLiteOpenHelper
      {
        DBHelper(Context ctx)
          {super(ctx, DATABASE_NAME, null, databaseVersion);}

        @Override
        public void onCreate(SQLiteDatabase db)
          {
            UcLog.w(strIdentity, "Creating DB");
            StringBuilder sql = new StringBuilder();
            // Produces columns such as "timestamp INTEGER" and "sParam1 TEXT", followed by the
            // selector column that separates the timelines sharing the table.
            sql.append("CREATE TABLE "); sql.append(TABLE_NAME); sql.append("(");
            for (int i=0; i<FIELDS.length; i+=2)
              {
                sql.append(FIELDS[i]); sql.append(' '); sql.append(FIELDS[i+1]);sql.append(',');
              }
            sql.append("selector INTEGER);");
            db.execSQL(sql.toString());
          }

        /**
         * Any version change drops the table, so all stored events of every selector are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
          {
            Log.w(strIdentity,  "Upgrading DB " + oldVersion + " -> " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
          }
      }

    /**
     * Written into every stored row and used in each query and delete, which keeps timelines with
     * different selectors apart in one table.
     */
    final private long selector;
    private final static String strIdentity="Timeline", TABLE_NAME="timeline", DATABASE_NAME="timeline.db";
    private static final int databaseVersion = 9;
    /**
     * Limit on both the displayed list and the pending list. Older entries are evicted first.
     */
    private static final int MAX_LENGTH = 100;
    /**
     * Flat array of name/type pairs. Even indices hold column names and odd indices hold "TEXT" or
     * "INTEGER".
     */
    private static final String FIELDS[] = initFields();

    // column name / SQL type pairs for every instance field of Event
    private static String[] initFields()
      {
        // create, insert and load all iterate this same array and load looks columns up by name,
        // so the order reflection returns fields in does not matter.
        Field[] fs = Event.class.getDeclaredFields();
        Vector<String> fields = new Vector<String>(fs.length*2);
        for (int i=0; i<fs.length; i++)
          {
            Field f = fs[i];
            // Skips the static final KIND constants and any other static or final field.
            if ((f.getModifiers() & (Modifier.STATIC|Modifier.FINAL)) > 0)
              continue;
            fields.add(f.getName());
            // Strings map to TEXT, and int, long and boolean map to INTEGER, with booleans stored
            // as 0 or 1.
            fields.add(f.getType() == String.class ? "TEXT":"INTEGER");
          }
        return fields.toArray(new String[fields.size()]);
      }

    /**
     * Shown events in insertion order, oldest first. Callers outside this class should read them
     * through getEvents to get a consistent snapshot.
     */
    public Vector<EventEnv> events = new Vector<EventEnv>();
    /**
     * Events added since the last successful save. They share the same EventEnv objects as events,
     * so fixes made through either list are seen by both.
     */
    private Vector<EventEnv> eventsNew = new Vector<EventEnv>();
    private DBHelper helper = null;
    /**
     * Earliest timestamp evicted from events since the last save, or 0 when nothing was evicted.
     * saveInt uses it to prune stored rows.
     */
    private long clearanceTime = 0L;
    /**
     * elapsedRealtime value of the last save attempt, which saveOutdated uses to throttle saving.
     */
    private long lastSaveTime = 0L;
    /**
     * When true, every added event may trigger saveOutdated.
     */
    public boolean autosaveOutdated = true;
    private IUpdateListener listener;

    /**
     * Loads this selector's stored events synchronously, so construction performs database I/O.
     */
    private Timeline(Context ctx, IUpdateListener calls, long selector)
      {super();
        UcLog.d(strIdentity, "Selector: " + selector);
        this.selector = selector;
        listener = calls;
        helper = new DBHelper(ctx);
        load();
      }

    /**
     * Reuses the given instance only when its selector matches, rebinding its listener. Otherwise
     * it creates a fresh instance that reloads from the database.
     */
    public static Timeline getTimeline(Context ctx, IUpdateListener calls, long selector, Timeline instanceRetain)
      {
        if (instanceRetain != null && instanceRetain.selector == selector)
          {
            instanceRetain.listener = calls;
            return instanceRetain;
          }
        return new Timeline(ctx, calls, selector);
      }

    /**
     * Appends rows to events but not to eventsNew, so loaded rows are not written again. Loaded
     * rows are not trimmed to MAX_LENGTH until the next addEvent.
     */
    private boolean loadInt(SQLiteDatabase db)
      {
        Cursor cur = null;
        try
          {
            // Ascending timestamp order keeps events oldest first, which addEvent eviction and
            // getEventsEx rely on.
            final String query = "SELECT rowid,* FROM "+TABLE_NAME+" WHERE selector="+String.valueOf(selector)+" ORDER BY timestamp";
            cur = db.rawQuery(query, null);
            if (cur.moveToFirst())
              {
                Event event;
                do
                  {
                    event = new Event();
                    for (int i=0; i<FIELDS.length; i+=2)
                      {
                        // The declared SQL type chooses the cursor getter. A null TEXT value
                        // leaves the String field at its default "".
                        boolean bInteger = FIELDS[i+1].charAt(0) == 'I';
                        Field itemField = event.getClass().getDeclaredField(FIELDS[i]);
                        int idx = cur.getColumnIndex(FIELDS[i]);
                        String sValueNvl = bInteger ? null: cur.getString(idx);
                        Long lValueNvl = bInteger? cur.getLong(idx):null;

                        // Rows read before an exception stay in events, and the method then
                        // returns false.
                        if (sValueNvl != null)
                          itemField.set(event, sValueNvl);
                        else if (itemField.getType() == int.class)
                          itemField.setInt(event, lValueNvl.intValue());
                        else if (itemField.getType() == long.class)
                          itemField.setLong(event, lValueNvl);
                        else if (itemField.getType() == boolean.class)
                          itemField.setBoolean(event, lValueNvl != 0);
                      }
                    events.add(new EventEnv(event));
                  }
                while(cur.moveToNext());
                return true;
              }
          }
        catch(Exception ex)
          { UcLog.ex(ex); return false; }
        finally
          {
            if (cur != null) cur.close();
          }
        // Also reached when the query returns no rows, which counts as success.
        return true;
      }
    /**
     * Writes the pending events in order and removes the processed prefix from eventsNew. It must
     * run inside the transaction and lock that save holds.
     */
    private boolean saveInt(SQLiteDatabase db)
      {
        String recordInserter;

        try
          {
            StringBuilder sqlStr = new StringBuilder();
            StringBuilder vals = new StringBuilder();
            // Builds "INSERT INTO timeline(f1,...,fn,selector)VALUES(?,...,?,selector)", with the
            // selector value written literally and one placeholder per Event field.
            sqlStr.append("INSERT INTO "); sqlStr.append(TABLE_NAME); sqlStr.append("(");
            for (int i=0; i<FIELDS.length; i+=2)
              { vals.append("?,"); sqlStr.append(FIELDS[i]); sqlStr.append(',');}
            vals.append(String.valueOf(selector));
            sqlStr.append("selector)VALUES(");
              sqlStr.append(vals.toString()); sqlStr.append(')');
            recordInserter = sqlStr.toString();
          }
          catch (Exception ex)
            {
              UcLog.ex(ex);
              return false;
            }

          Object recordFields[]=null;
          int recordIdx=0;
          int savedCount = 0;

          try
            {
              // savedCount counts every entry handled before a stop, whether it was stored or
              // dropped, so the handled entries always form a prefix of eventsNew.
              for (recordIdx=0;recordIdx<eventsNew.size();recordIdx++)
                {
                  Event event = eventsNew.get(recordIdx).getEvent();
                  // An event that is neither the user's own nor tied to a mailbox id younger than
                  // a minute halts the loop. This leaves time for fixMbxByNumber to fill in its
                  // id, while later events wait behind it.
                  if (event.self || event.mailboxId != 0)
                    {
                      savedCount ++;

                      // The values follow FIELDS order, matching the column list in
                      // recordInserter.
                      recordFields = new Object[FIELDS.length/2];
                      for (int i=0; i<FIELDS.length; i+=2)
                        {
                          Field field = event.getClass().getDeclaredField(FIELDS[i]);
                          Object fieldVal;
                          if (field.getType() == int.class)
                            fieldVal = Long.valueOf(field.getInt(event));
                          else if (field.getType() == long.class)
                            fieldVal = Long.valueOf(field.getLong(event));
                          else if (field.getType() == boolean.class)
                            fieldVal = Long.valueOf(field.getBoolean(event)? 1L:0L);
                          else
                            fieldVal = field.get(event).toString();
                          recordFields[i/2] = fieldVal;
                        }
                      // A failed insert throws, and save then rolls the transaction back.
                      db.execSQL(recordInserter, recordFields);
                    }
                  else if (System.currentTimeMillis()-event.timestamp < 60000)
                    break;
                  else
                    savedCount ++; // unresolved events older than a minute are dropped
                }

              // For example, with five pending entries where the third is unresolved and ten
              // seconds old, savedCount is 2, and entries three to five remain pending.
              if (savedCount == eventsNew.size())
                {
                  eventsNew.removeAllElements();
                }
              else if (savedCount != 0)
                {
                  Vector<EventEnv> vev = new Vector<EventEnv>(eventsNew.subList(savedCount, eventsNew.size()));
                  eventsNew.removeAllElements();
                  eventsNew.addAll(vev);
                }

              if (clearanceTime != 0)
                {
                  // This deletes this timeline's stored rows older than the earliest timestamp
                  // evicted from memory since the last save.
                  db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE timestamp<? AND selector=?", new Object[]{clearanceTime, selector});
                  clearanceTime = 0;
                }
            }
          catch (Exception ex)
            {
              UcLog.ex(ex);
              return false;
            }
          return true;
      }

    /**
     * Returns matching events newest first. When dates is true, a Date marking local midnight is
     * placed before the first event of each calendar day.
     */
    public Vector<Object> getEventsEx(boolean dates, Filter filter)
      {
        if (filter == null)
          filter = Filter.createEmpty();
        EventEnv[] vec = getEvents();
        if (vec.length == 0) return new Vector<Object>(0);
          Vector<Object> res = new Vector<Object>(vec.length*6/5);
        Calendar cal = Calendar.getInstance();
        // dayTill starts at the midnight following the newest event's day, so that day also gets a
        // header.
        cal.setTimeInMillis(vec[vec.length-1].event.timestamp);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long dayTill = cal.getTimeInMillis();

        EventEnv en;
        // Walks backwards because events are stored oldest first.
        for (int i=vec.length-1; i>=0; i--)
          {
            en = vec[i];
            if (filter.match(en.getEvent()))
              {
                // For example, a newest event at 15:00 on day D sets dayTill to D+1 00:00. That
                // event steps it back once to D 00:00 and adds header D. A later-processed event
                // at 20:00 on D-2 steps it back twice and adds header D-2.
                if (dates && en.event.timestamp < dayTill)
                  {
                    // Steps back whole calendar days until dayTill is at or before the event,
                    // which leaves it at the start of the event's day.
                    while (en.event.timestamp < dayTill)
                      {
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        dayTill = cal.getTimeInMillis();
                      }
                    res.add(new Date(dayTill));
                  }
                res.add(en);
              }
          }
        return res;
      }
    /**
     * Copies under the lock, so callers can iterate the array while events keep being added.
     */
    public EventEnv[] getEvents()
      {
        synchronized(events)
          {
            EventEnv[] res = new EventEnv[events.size()];
            events.toArray(res);
            return res;
          }
      }

    /**
     * Clears only the in-memory list, then flushes pending events. The nested save re-enters the
     * same monitor, which Java allows.
     */
    public void reset()
      {
        synchronized(events)
          {
            events.clear();
            save();
          }
      }
    /**
     * Gives pending events known only by number the resolved id, so that saveInt can store them
     * instead of waiting on them. mailboxNo must not be null.
     */
    public void fixMbxByNumber(String mailboxNo, long id)
      {
        synchronized(events)
          {
            EventEnv evenv;
            Event e;
            for (int i=0; i<eventsNew.size(); i++)
              {
                evenv = eventsNew.get(i);
                e = evenv.event;
                if (e.mailboxId == 0 && mailboxNo.equals(e.mailboxNo))
                  {e.mailboxId = id;}
              }
          }
      }

    /**
     * The listener must have been set, because it is called unconditionally after the lock is
     * released.
     */
    private void addEvent(Event event)
      {
        EventEnv evenv = new EventEnv(event);
        synchronized(events)
          {
            events.add(evenv);
            eventsNew.add(evenv);
            // The evicted timestamp is recorded as the minimum since the last save, so the next
            // save can delete the matching stored rows.
            while (events.size() > MAX_LENGTH)
              {
                if (events.get(0).getEvent().timestamp < clearanceTime || clearanceTime == 0)
                  clearanceTime = events.get(0).getEvent().timestamp;
                events.remove(0);
              }
            // Pending events beyond the limit are discarded without being saved.
            while (eventsNew.size() > MAX_LENGTH)
              eventsNew.remove(0);
          }
        listener.onTimelineUpdate(this);
        // Saves at most once per five minutes, unless save is called directly.
        if (autosaveOutdated)
          saveOutdated();
      }
    /**
     * A null caller records the call with no mailbox. The event is then stored only if
     * fixMbxByNumber or nothing else resolves it, and otherwise dropped once older than a minute.
     */
    public void addCall(boolean incoming, String dest, int destType, String pbxName, String title, UCContactRuntime caller)
      {
        addCall(incoming, dest, destType, pbxName, title,  caller == null ? 0L : caller.MailboxID,  caller == null ? "":caller.Mailbox,  caller == null ? "":caller.getFullName());
      }
    public void addCall(boolean incoming, String dest, int destType, String pbxName, String title, long mailboxId, String mailboxNo, String mailboxName)
      {
        Event event = new Event(Event.KIND_CALLS, 0);
        // The 0 for incoming and 1 for outgoing encoding drives the title choice in getTitle.
        event.lParam1= incoming ? 0:1;
        event.lParam2 = destType;
        event.sParam1 = dest;
        event.sParam2 = title;
        event.sParam3 = pbxName;
        event.mailboxId = mailboxId;
        event.mailboxNo = mailboxNo;
        event.mailboxName = mailboxName;
        addEvent(event);
      }
    /**
     * Group messages are marked as own events, so saveInt stores them without a mailbox id.
     */
    public void addChatMessageGroup(String text, long grId, String name)
      {
        Event event = new Event(Event.KIND_CHATS_GEN, 0);
        event.self = true;
        event.lParam1 = 1;
        event.sParam1 = text;
        event.sParam2 = name;
        event.groupId = grId;
        addEvent(event);
      }
    /**
     * Broadcasts carry no group and no recipient, and lParam1 0 selects the broadcast title and
     * icon.
     */
    public void addChatMessageBroadcast(String text)
      {
        Event event = new Event(Event.KIND_CHATS_GEN, 0);
        event.self = true;
        event.lParam1 = 0;
        event.sParam1 = text;
        addEvent(event);
      }
    /**
     * lParam1 uses 0 for incoming and 1 for outgoing, and getTitle reads the same encoding.
     */
    public void addChatMessage(int color, long mailboxId, String mailboxNo, String mailboxName, boolean incoming, String message)
      {
        Event event = new Event(Event.KIND_CHATS, color);
        event.lParam1 = incoming ? 0:1;
        event.sParam1 = message;
        event.mailboxId = mailboxId;
        event.mailboxNo = mailboxNo;
        event.mailboxName = mailboxName;
        addEvent(event);
      }


    /**
     * Stored as an own event, with lParam1 recording whether the page was delivered.
     */
    public void addEmailMessage(int color, String mailboxFrom, String subject, String recieverMailbox, boolean pageDelivered)
      {
        Event event = new Event(Event.KIND_EMAIL, color);
        event.lParam1 = pageDelivered ? 1:0;
        event.self = true;
        event.sParam1 = mailboxFrom;
        event.sParam2 = subject;
        event.sParam3 = recieverMailbox;
        addEvent(event);
      }

    /**
     * Own event whose lParam1 flag selects between the two MWI descriptions.
     */
    public void addMwi(int color, boolean hasMessages)
      {
        Event event = new Event(Event.KIND_MWI, color);
        event.lParam1 = hasMessages ? 1:0;
        event.self = true;
        addEvent(event);
      }

    /**
     * Shared by the peer and own variants, which differ only in the self flag and mailbox fields.
     */
    private void addPresenseInt(int color, boolean self, long mailboxId, String mailboxNo, String mailboxName, boolean isOnline)
      {
        Event event = new Event(Event.KIND_ONLINE, color);
        event.lParam1 = isOnline ? 1:0;
        event.self = self;
        event.mailboxId = mailboxId;
        event.mailboxNo = mailboxNo;
        event.mailboxName = mailboxName;
        addEvent(event);
      }
    public void addPresense(int color, long mailboxId, String mailboxNo, String mailboxName, boolean isOnline)
      { addPresenseInt(color, false, mailboxId, mailboxNo, mailboxName, isOnline); }
    /**
     * Own events carry no mailbox. EventEnv reads the current account instead.
     */
    public void addPresenseSelf(int color, boolean isOnline)
      { addPresenseInt(color, true, 0L, "", "", isOnline); }

    /**
     * Stores the location id and extension in lParam1 and lParam2 and the name in sParam1.
     */
    private void addLocationChangeInt(int color, boolean self, long mailboxId, String mailboxNo, String mailboxName, long locationId, int locationExt, String locationName)
      {
        Event event = new Event(Event.KIND_LOCATION, color);
        event.lParam1 = locationId;
        event.lParam2 = locationExt;
        event.sParam1 = locationName;
        event.self = self;
        event.mailboxId = mailboxId;
        event.mailboxNo = mailboxNo;
        event.mailboxName = mailboxName;
        addEvent(event);
      }
    public void addLocationChange(int color, long mailboxId, String mailboxNo, String mailboxName, long locationId, int locationExt, String locationName)
      { addLocationChangeInt(color, false, mailboxId, mailboxNo, mailboxName, locationId, locationExt, locationName); }
    public void addLocationChangeSelf(int color, long locationId, int locationExt, String locationName)
      { addLocationChangeInt(color, true, 0L,  "", "", locationId, locationExt, locationName); }

    /**
     * lParam1 is 1 when the phone is asleep, selecting description 432, and 0 otherwise.
     */
    public void addPhoneStatus(int color, boolean self, long mailboxId, String mailboxNo, String mailboxName, boolean sleep)
      {
        Event event = new Event(Event.KIND_PHONE_STATUS, color);
        event.lParam1 = sleep ? 1:0;
        event.self = self;
        event.mailboxId = mailboxId;
        event.mailboxNo = mailboxNo;
        event.mailboxName = mailboxName;
        addEvent(event);
      }
    public void addPhoneStatusSelf(int color, boolean sleep)
      { addPhoneStatus(color, true, 0L,  "", "", sleep); }




    /**
     * Errors are only logged, so a failed load leaves the timeline partly or fully empty. The
     * database is closed again after reading.
     */
    private void load()
      {
        SQLiteDatabase db = null;
        try
          {
            db = helper.getReadableDatabase();
            loadInt(db);
          }
        catch (Exception ex)
          {
            UcLog.ex(ex);
          }
        finally
          {
            if (db != null)
              db.close();
          }
      }
    public void saveOutdated()
      {
        // The first call always saves because lastSaveTime is 0. After that, calls within
        // 5*60*1000 ms (five minutes) of the last attempt are ignored.
        if (lastSaveTime != 0 && SystemClock.elapsedRealtime()-lastSaveTime < 5*60*1000) return;
        save();
      }
    public void save()
      {
        // Set before the empty check, so even an attempt with nothing to save restarts the
        // five-minute throttle.
        lastSaveTime = SystemClock.elapsedRealtime();
        SQLiteDatabase db=null;
        boolean bTransactionStarted = false;
        // Holding the events lock for the whole write keeps addEvent from changing eventsNew while
        // saveInt reads and trims it.
        synchronized(events)
          {
            if (eventsNew.size() == 0)
              {
                UcLog.d(strIdentity,"No new records");
                return;
              }
            UcLog.d(strIdentity, "Saving");

            try
              {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                bTransactionStarted = true;
                // The transaction commits only when saveInt reports success. Otherwise
                // endTransaction rolls back its inserts and delete.
                boolean ok = saveInt(db);
                if (ok)
                  {
                    db.setTransactionSuccessful();
                    Log.d(strIdentity, "Saved");
                  }
                else
                  UcLog.d(strIdentity, "Failed to save");
              }
            catch (Exception ex)
              {
                UcLog.ex(ex);
              }
            finally
              {
                if (db != null)
                  {
                    // endTransaction is needed only after beginTransaction succeeded, and the
                    // database is closed after every attempt.
                    if (bTransactionStarted) db.endTransaction();
                    db.close();
                  }
              }
          }
      }
  }
