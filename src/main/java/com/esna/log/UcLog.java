package com.esna.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import util.FileIo;

/**
 * App logging: every line goes to android.util.Log, and also to a log file in app storage while
 * the disk backend is active (the debug-log setting). The disk backend packs its files into a
 * zip for the diagnostics report.
 */
public class UcLog
{
	/**
	 * Receives the report prepared by Backend.prepareReport, on the main thread.
	 */
	public interface PreparePeportCallback
	{
		/**
		 * @param fileUri content URI of the report zip, null on failure
		 * @param errorString null on success, else "No logs", "Cannot compress" or other text
		 */
		void onPrepareReportResults(Uri fileUri, String errorString);
	}

	private static final String LOG_DIR = "logs";
	private static final String REPORT_NAME = "report.zip";
	/** The current file is moved to the ".old" name once it outgrows this. */
	private static final long MAX_FILE_SIZE = 1024 * 1024;
	private static final int FLUSH_SIZE = 8192;

	private static String appName = "UcLog";
	private static Backend disk;

	/**
	 * Sets up the disk backend; later calls do nothing.
	 */
	public static synchronized void init(Context context, String name)
	{
		if(disk != null || context == null) return;
		if(name != null) appName = name;
		disk = new Backend(context.getApplicationContext() != null ? context.getApplicationContext() : context, appName);
	}

	public static Backend getDiskBackend()
	{
		return disk;
	}

	public static boolean getDiskBackendActive()
	{
		Backend b = disk;
		return b != null && b.isActive();
	}

	public static void flush()
	{
		Backend b = disk;
		if(b != null) b.flush();
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
		toDisk('D', tag, msg);
	}

	/** A trace line of the app's working, kept at info level. */
	public static void l(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
		toDisk('L', tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
		toDisk('I', tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
		toDisk('W', tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
		toDisk('E', tag, msg);
	}

	/** Logs an exception with its stack trace. */
	public static void ex(Throwable t)
	{
		Log.e(appName, String.valueOf(t), t);
		toDisk('E', appName, Log.getStackTraceString(t));
	}

	private static void toDisk(char level, String tag, String msg)
	{
		Backend b = disk;
		if(b != null && b.isActive()) b.write(level, tag, msg);
	}

	/**
	 * The log file writer. Lines are buffered and written on flush or once the buffer fills.
	 */
	public static class Backend
	{
		private final File dir;
		private final File file;
		private final File oldFile;
		private final SharedPreferences prefs;
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
		private final StringBuilder buffer = new StringBuilder();
		private volatile boolean active;
		private boolean reportRunning;

		Backend(Context context, String name)
		{
			dir = new File(context.getFilesDir(), LOG_DIR);
			dir.mkdirs();
			file = new File(dir, name + ".log");
			oldFile = new File(dir, name + ".old.log");
			prefs = context.getSharedPreferences("uclog", Context.MODE_PRIVATE);
			active = prefs.getBoolean("disk", false);
		}

		/** True when the log folder exists, so file logging can be switched on. */
		public boolean canControl()
		{
			return dir.isDirectory();
		}

		public boolean isActive()
		{
			return active;
		}

		/** Switches file logging on or off; the choice is kept across restarts. */
		public void setActive(boolean on)
		{
			if(!on) flush();
			active = on;
			prefs.edit().putBoolean("disk", on).apply();
		}

		synchronized void write(char level, String tag, String msg)
		{
			buffer.append(timeFormat.format(new Date())).append(' ').append(level).append('/').append(tag)
				.append('(').append(Process.myTid()).append("): ").append(msg).append('\n');
			if(buffer.length() >= FLUSH_SIZE) flush();
		}

		public synchronized void flush()
		{
			if(buffer.length() == 0) return;
			Writer w = null;
			try
			{
				w = new FileWriter(file, true);
				w.write(buffer.toString());
			}
			catch(Exception e)
			{
				Log.e(appName, "Cannot write log: " + e);
			}
			finally
			{
				FileIo.close(w);
			}
			buffer.setLength(0);
			if(file.length() > MAX_FILE_SIZE)
			{
				oldFile.delete();
				file.renameTo(oldFile);
			}
		}

		/**
		 * Packs the log files into a zip on a background thread and hands its URI (or an error) to
		 * callback on the main thread.
		 * @return false if a report is already being prepared
		 */
		public boolean prepareReport(final Context ctx, final PreparePeportCallback callback)
		{
			synchronized(this)
			{
				if(reportRunning) return false;
				reportRunning = true;
			}
			flush();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Uri uri = null;
					String error = null;
					try
					{
						File report = new File(dir, REPORT_NAME);
						error = zip(report, new File[] { oldFile, file });
						if(error == null) uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".logs", report);
						else report.delete();
					}
					catch(Exception e)
					{
						error = e.toString();
					}
					synchronized(Backend.this)
					{
						reportRunning = false;
					}
					final Uri resUri = uri;
					final String resError = error;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onPrepareReportResults(resUri, resError);
						}
					});
				}
			}, "UcLog.report").start();
			return true;
		}

		/**
		 * Writes the existing log files into a new zip.
		 * @return null on success, "No logs" when there is no file, "Cannot compress" on failure
		 */
		private String zip(File report, File[] files)
		{
			report.delete();
			boolean any = false;
			for(File f : files) any |= f.exists();
			if(!any) return "No logs";
			ZipOutputStream zos = null;
			try
			{
				zos = new ZipOutputStream(new FileOutputStream(report));
				for(File f : files)
				{
					if(!f.exists()) continue;
					zos.putNextEntry(new ZipEntry(f.getName()));
					FileInputStream in = new FileInputStream(f);
					boolean ok = FileIo.copyStream(in, zos, false);
					in.close();
					if(!ok) return "Cannot compress";
					zos.closeEntry();
				}
				zos.finish();
				return null;
			}
			catch(Exception e)
			{
				Log.e(appName, "Cannot compress: " + e);
				return "Cannot compress";
			}
			finally
			{
				FileIo.close(zos);
			}
		}
	}
}
