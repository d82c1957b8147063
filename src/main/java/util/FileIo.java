package util;

import com.esna.extra.BoolRef;
import com.esna.extra.StringRef;
import com.esna.log.UcLog;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: copying with an optional size limit, and quiet closing.
 */
public class FileIo
{
	private static final String TAG = "FileIo";

	/**
	 * Copies everything from in to out with no size limit.
	 * @param closeStreams close both streams when done
	 * @return false if reading or writing failed
	 */
	public static boolean copyStream(InputStream in, OutputStream out, boolean closeStreams)
	{
		return copyStream(in, out, closeStreams, 0, null, null);
	}

	/**
	 * Copies everything from in to out.
	 * @param maxSize stop with failure once more than this many bytes arrive; 0 or less: no limit
	 * @param tooBig optional, set true when the limit stopped the copy
	 * @param error optional, receives the failure text
	 * @return true when the whole stream was copied
	 */
	public static boolean copyStream(InputStream in, OutputStream out, boolean closeStreams, int maxSize, BoolRef tooBig, StringRef error)
	{
		try
		{
			byte[] buf = new byte[8192];
			long total = 0;
			for(;;)
			{
				int n = in.read(buf);
				if(n < 0) break;
				total += n;
				if(maxSize > 0 && total > maxSize)
				{
					if(tooBig != null) tooBig.val = true;
					if(error != null) error.val = "Size limit (" + maxSize + ") exceeded";
					return false;
				}
				out.write(buf, 0, n);
			}
			out.flush();
			return true;
		}
		catch(Exception e)
		{
			UcLog.e(TAG, "copyStream: " + e);
			if(error != null) error.val = e.toString();
			return false;
		}
		finally
		{
			if(closeStreams)
			{
				close(in);
				close(out);
			}
		}
	}

	/**
	 * Closes c, ignoring null and any exception.
	 */
	public static void close(Closeable c)
	{
		if(c == null) return;
		try
		{
			c.close();
		}
		catch(Exception e)
		{
			// Nothing to do
		}
	}
}
