package com.ralvolio.UCMobile.pict;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.ui.UserpicBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.FileIo;
import util.StringUtil;

/**
 * Loads pictures (e.g. contact photos) from the server's image page on a background thread.
 * Results are kept in memory and, as downloaded, in a disk cache; consumers get them on the main
 * thread. Entities without a picture get one from the UserpicBuilder, if set. The request URL is
 * {imageUrl}?mbx={viewer mailbox id}&type={kind}&id={entity id}&w={pixels}&h={pixels};
 * a 2xx reply carries the image, anything else means there is none.
 */
public class UmPictureLoader
{
	private static final String TAG = "UmPictureLoader";
	/** A disk copy older than this is downloaded again. */
	private static final long DISK_MAX_AGE = 24 * 60 * 60 * 1000L;

	public interface IUmPicureConsumer
	{
		/**
		 * A picture asked for by getImage/getImageSized has arrived (main thread, never null).
		 * @param pictureType the entity kind asked for
		 * @param pictureId the entity id asked for
		 */
		void onPicture(UmPictureLoader loader, int pictureType, String pictureId, Bitmap picture, Object param1, Object param2);
	}

	private static class Waiter
	{
		final IUmPicureConsumer consumer;
		final Object param1, param2;

		Waiter(IUmPicureConsumer consumer, Object param1, Object param2)
		{
			this.consumer = consumer;
			this.param1 = param1;
			this.param2 = param2;
		}
	}

	private final File diskDir;
	private final String imageUrl;
	private final int baseSize;
	private final float density;
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 16))
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};
	/** Keys whose load gave nothing; asked again only when forced. */
	private final HashSet<String> missing = new HashSet<String>();
	private final HashMap<String, ArrayList<Waiter>> pending = new HashMap<String, ArrayList<Waiter>>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Draws a picture for entities the server has none for. */
	private volatile UserpicBuilder renderer;
	private boolean paused;
	private boolean stopped;

	/**
	 * @param cacheName folder under the app's cache folder
	 * @param folder its subfolder holding the pictures
	 * @param imageUrl the image page
	 * @param baseSize picture side in dp that getImage's scale multiplies
	 * @param density display density (pixels per dp)
	 */
	public static UmPictureLoader create(Context context, String cacheName, String folder, String imageUrl, int baseSize, float density)
	{
		return new UmPictureLoader(new File(new File(context.getCacheDir(), cacheName), folder), imageUrl, baseSize, density);
	}

	private UmPictureLoader(File diskDir, String imageUrl, int baseSize, float density)
	{
		this.diskDir = diskDir;
		this.imageUrl = imageUrl;
		this.baseSize = baseSize;
		this.density = density;
	}

	public void setRenderer(UserpicBuilder renderer)
	{
		this.renderer = renderer;
	}

	/** While paused, requests queue up and nothing is downloaded. */
	public synchronized void setPause(boolean pause)
	{
		paused = pause;
		notifyAll();
	}

	/** Ends the background thread; pending requests are dropped. */
	public void stop()
	{
		synchronized(this)
		{
			stopped = true;
			pending.clear();
			notifyAll();
		}
		worker.shutdownNow();
	}

	/**
	 * A square picture of baseSize * scale dp.
	 * @see #getImageSized
	 */
	public Bitmap getImage(String viewer, int kind, String id, String title, int scale, boolean force, IUmPicureConsumer consumer, Object param1, Object param2)
	{
		int side = Math.round(baseSize * scale * density);
		return get(viewer, kind, id, title, side, side, force, consumer, param1, param2);
	}

	/**
	 * Returns the picture if it is in memory, else null; unless it is there (or known to be
	 * missing), or when force is set, it is loaded in the background and handed to consumer.
	 * @param viewer the signed-in user's mailbox id
	 * @param kind entity kind (1 = mailbox)
	 * @param title the entity's display name, for a drawn userpic
	 * @param width size in dp
	 * @param height size in dp
	 */
	public Bitmap getImageSized(String viewer, int kind, String id, String title, int width, int height, boolean force, IUmPicureConsumer consumer, Object param1, Object param2)
	{
		return get(viewer, kind, id, title, Math.round(width * density), Math.round(height * density), force, consumer, param1, param2);
	}

	private synchronized Bitmap get(String viewer, final int kind, final String id, final String title, final int w, final int h, final boolean force, IUmPicureConsumer consumer, Object param1, Object param2)
	{
		final String key = kind + ":" + id + ":" + w + "x" + h;
		Bitmap cached = memory.get(key);
		if(stopped || (!force && (cached != null || missing.contains(key)))) return cached;

		ArrayList<Waiter> waiters = pending.get(key);
		if(waiters == null)
		{
			waiters = new ArrayList<Waiter>();
			pending.put(key, waiters);
			final String url = imageUrl + "?mbx=" + StringUtil.urlEncode(viewer) + "&type=" + kind + "&id=" + StringUtil.urlEncode(id) + "&w=" + w + "&h=" + h;
			worker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(UmPictureLoader.this)
					{
						try
						{
							while(paused && !stopped) UmPictureLoader.this.wait();
						}
						catch(InterruptedException e)
						{
							return;
						}
						if(stopped) return;
					}
					Bitmap picture = load(url, force);
					UserpicBuilder r = renderer;
					Bitmap result = picture != null ? Bitmap.createScaledBitmap(picture, w, h, true) : r != null ? r.build(id, title, w, h) : null;
					delivered(key, kind, id, result);
				}
			});
		}
		if(consumer != null) waiters.add(new Waiter(consumer, param1, param2));
		return cached;
	}

	private void delivered(String key, final int kind, final String id, final Bitmap picture)
	{
		final ArrayList<Waiter> waiters;
		synchronized(this)
		{
			waiters = pending.remove(key);
			if(stopped || waiters == null) return;
			if(picture == null)
			{
				missing.add(key);
				return;
			}
			missing.remove(key);
			memory.put(key, picture);
		}
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(Waiter waiter : waiters) waiter.consumer.onPicture(UmPictureLoader.this, kind, id, picture, waiter.param1, waiter.param2);
			}
		});
	}

	/** The picture from the disk cache or the server; null when there is none. */
	private Bitmap load(String url, boolean force)
	{
		File file = new File(diskDir, md5(url));
		if(!force && file.exists() && file.lastModified() > System.currentTimeMillis() - DISK_MAX_AGE)
		{
			Bitmap b = BitmapFactory.decodeFile(file.getPath());
			if(b != null) return b;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int status = connection.getResponseCode();
			if(status < 200 || status >= 300)
			{
				UcLog.d(TAG, "HTTP " + status + " for " + url);
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if(!FileIo.copyStream(connection.getInputStream(), data, true)) return null;
			byte[] bytes = data.toByteArray();
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if(b != null)
			{
				diskDir.mkdirs();
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(file);
					out.write(bytes);
				}
				catch(Exception e)
				{
					UcLog.w(TAG, "Cannot cache " + file + ": " + e);
				}
				FileIo.close(out);
			}
			return b;
		}
		catch(Exception e)
		{
			UcLog.w(TAG, "Cannot load " + url + ": " + e);
			return null;
		}
		finally
		{
			if(connection != null) connection.disconnect();
		}
	}

	private static String md5(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		}
		catch(Exception e)
		{
			return Integer.toHexString(s.hashCode());
		}
	}
}
