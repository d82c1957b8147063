/*
 * Runs one HTTP request on a shared background thread pool and hands the outcome back through a
 * callback, either on the worker thread or posted to a chosen Handler. A caller creates an
 * instance, sets URL, method, headers and body, then calls start. If an authorization provider is
 * set, start first asks it for an Authorization header, and the request runs only once the
 * consumer hook answers. The worker opens an HttpURLConnection, sends the body from memory or a
 * file, reads status and headers, and copies the body into memory or a file under a size cap.
 * Results land in public fields such as success, responseHttpStatusCode and
 * responseDataIfNotSaved, which the parsing helpers read after the callback fires; a 401 triggers
 * re-authorization and a status of 0 a delayed restart, both bounded by one try counter.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.esna.extra.BoolRef;
import com.esna.extra.StringRef;
import com.esna.log.UcLog;
import com.esna.os.DroidTweaks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UCHTTPRequest
{
	/**
	 * Receives the finished request itself; results are read from its public fields.
	 */
	public interface UCHTTPRequestCallback
	{
		void onHttpResult(UCHTTPRequest r);
	}
	
	/**
	 * Handed to the provider so it can answer asynchronously; fail set to true ends the request
	 * with HTTP_CUSTOMSTATUS_AUTH_ERROR instead of sending it.
	 */
	public interface UCRequestAuthorizationConsumer
	{
		/// @param value Authorization header or null
		/// @param fail Critical failure
		void onAuthorizationHeaderReady(final String value, boolean fail);
	}
	
	/**
	 * Queried on every start and again on a retried 401, where onAuthorizationNeedInvalidate is
	 * called first so the next query can produce a fresh header.
	 */
	public interface UCRequestAuthorizationProvider
	{
		void onAuthorizationHeaderQuery(UCRequestAuthorizationConsumer consumer);
		
		void onAuthorizationNeedInvalidate();
	}
	
	private static final int QUEUE_MAX_SIZE = 100;
	
	private static final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(QUEUE_MAX_SIZE, true); // fair
	/**
	 * Per ThreadPoolExecutor rules, work waits in the queue while the 3 core threads are busy,
	 * threads up to 5 are added only once the 100-slot queue is full, and beyond that execute
	 * throws, which leads to the cannot-start report below.
	 */
	private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS, workQueue);
	
	/**
	 * Counts provider answers over the request's life, failures included; a 401 is retried only
	 * while this is below 2.
	 */
	private int authorizationAttempts;
	
	/**
	 * Forwards the public consumer interface to the private handler; the same object is passed to
	 * the provider on every query.
	 */
	private UCRequestAuthorizationConsumer authHelper = new UCRequestAuthorizationConsumer()
	{
		@Override
		public void onAuthorizationHeaderReady(final String value, boolean fail)
		{
			UCHTTPRequest.this.onAuthorizationHeaderReady(value, fail);
		}
	};
	
	public UCHTTPRequestCallback callback;

	public UCRequestAuthorizationProvider authorizationProvider;

	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String REQUEST_METHOD_PUT = "PUT";
	public static final String REQUEST_METHOD_DELETE = "DELETE";

	/**
	 * @see {@link #REQUEST_METHOD_GET}, {@link #REQUEST_METHOD_POST}, etc
	 */
	public String requestMethod = REQUEST_METHOD_GET;
	public String requestUrl;
	public HashMap<String, String> requestHeaders;
	/**
	 * Takes priority over requestBodyDataFile when non-empty; both are ignored for GET.
	 */
	public byte[] requestBodyPrepared;
	public String requestBodyDataFile;
	
	/// If not empty indicates that response data must be written to the file specified, not memory
	public String optSaveResponseAs;
	
	/**
	 * When null, the callback runs on the pool worker thread, or on the caller's thread if
	 * submission fails.
	 */
	protected Handler optHandler = null;
	
	/**
	 * Set true only after the whole response body has been copied; start resets it, while other
	 * result fields keep their previous values.
	 */
	public boolean success = false;
	public boolean debugPrintResponse = false;
	
	// If 401 encountered, normally it'll be retried (once) after invalidating authorization
	// However, in some cases this is not required
	public boolean disallow401Retry = false;

	public String responseErrorText = null;
	public int responseHttpStatusCode = 0;
	public HashMap<String, String> responseHeaders;
	public byte[] responseDataIfNotSaved;

	/**
	 * Values above the HTTP range, stored in responseHttpStatusCode to mark local failures.
	 */
	public static final int HTTP_CUSTOMSTATUS_TOOBIG = 601;
	public static final int HTTP_CUSTOMSTATUS_CANNOTSTART = 602;
	public static final int HTTP_CUSTOMSTATUS_AUTH_ERROR = 603;

	/**
	 * Checked twice: against Content-Length before reading, and as a running limit during the
	 * copy; 10 * 1024 * 1024 bytes by default.
	 */
	public int maxResultSize = 10 * 1024 * 1024;
	public boolean errorTooBig = false;

	/**
	 * Shared by 401 retries and status-0 restarts, so together they add at most 5 runs; it is
	 * never reset.
	 */
	private int tryNo;
	
	public String tagName;
	public int tagInt;
	public Object tagObj;
	public ArrayList tagArray;
	
	/**
	 * Captured in the constructor while tagName and requestUrl are still null, so it holds only
	 * the bare object identity string and later tag or URL changes do not reach the log tag.
	 */
	protected String ID;

	protected UCHTTPRequest()
	{
		ID = this.toString();
	}
	
	/**
	 * With tag "login" and a GET request the result is "[login] " plus the identity string, then "
	 * GET " and the URL; without a URL only the prefix and identity string are returned.
	 */
	public String toString()
	{
		String s;
		if(tagName != null && tagName.length() > 0) s = "[" + tagName + "] ";
		else s = "";
		if(requestUrl == null) return s + super.toString();
		return s + super.toString() + " " + requestMethod + " " + requestUrl;
	}
	
	/**
	 * Returns text only for a 2xx status with a non-empty in-memory body, so a response saved to a
	 * file gives null.
	 */
	public String getResponse()
	{
		if(responseHttpStatusCode < 200 || responseHttpStatusCode >= 300) return null;
		if(responseDataIfNotSaved == null || responseDataIfNotSaved.length <= 0) return null;
		return StringUtil.stringFromBytesUtf8(responseDataIfNotSaved);
	}
	
	/**
	 * A JSON value whose type differs from cls makes cast throw; the exception is logged and null
	 * returned, as for parse errors.
	 */
	public<T> T getResponseJson(Class<T> cls)
	{
		String resp = getResponse();
		try
		{
			if(resp != null)
			{
				JSONTokener el = new JSONTokener(resp);
				Object val = el.nextValue();
				if(val != null)
				{
					return cls.cast(val);
				}
			}
		}
		catch(Exception e)
		{
			UcLog.ex(e);
		}
		return null;
	}
	
	/**
	 * Besides encoding the body, switches the method to POST and sets the JSON content type, so a
	 * caller wanting PUT must set requestMethod afterwards.
	 */
	public boolean setRequestBodyFromJson(JSONObject jo)
	{
		if(jo == null)
		{
			UcLog.e(ID, "Request JSON is null");
			return false;
		}
		requestBodyPrepared = JSON.toBytes(jo);
		if(requestBodyPrepared == null)
		{
			UcLog.e(ID, "Cannot encode request JSON");
			return false;
		}
		UcLog.d(ID, "Request JSON: " + jo);
		requestMethod = REQUEST_METHOD_POST;
		addHeader("Content-Type", "application/json");
		return true;
	}

	/**
	 * Parse as JSON
	 */
	public<T> T parseJson()
	{
		// The cast is unchecked, so a type mismatch only surfaces where the caller assigns the
		// result.
		return (T)parseContent(true);
	}

	/**
	 * Unlike getResponse this accepts any status from 1 to 399, so 3xx bodies are returned too;
	 * when JSON parsing throws, or returnObjectsIfPossible is false, the decoded string is
	 * returned instead.
	 */
	public Object parseContent(boolean returnObjectsIfPossible)
	{
		if(responseHttpStatusCode <= 0 || responseHttpStatusCode >= 400) return null;
		if(responseDataIfNotSaved == null || responseDataIfNotSaved.length <= 0) return null;
		String s = StringUtil.stringFromBytesUtf8(responseDataIfNotSaved);
		if(s != null && s.length() > 0 && returnObjectsIfPossible)
		{
			try
			{
				JSONTokener el = new JSONTokener(s);
				return el.nextValue();
			}
			catch(Exception e)
			{
				UcLog.ex(e);
				return s;
			}
		}
		return s;
	}


	public static UCHTTPRequest create()
	{
		return create(null);
	}
	
	public static UCHTTPRequest createNamed(String tag, String url, UCHTTPRequestCallback callback)
	{
		UCHTTPRequest request = create(url);
		request.tagName = tag;
		request.callback = callback; 
		return request;
	}

	public static UCHTTPRequest create(String url)
	{
		UCHTTPRequest r = new UCHTTPRequest();
		r.requestUrl = url;
		return r;
	}

	public void configureCallbackMainThread()
	{
		optHandler = new Handler(Looper.getMainLooper());
	}
	
	public void configureCallbackThisThread()
	{
		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one.
		optHandler = new Handler();
	}
	
	public void configureCallbackWithHandler(Handler h)
	{
		optHandler = h;
	}
	
	public void addHeader(String aName, String aValue)
	{
		if(requestHeaders == null)
		{
			requestHeaders = new HashMap<String, String>();
		}
		requestHeaders.put(aName, aValue);
	}
	
	public UCHTTPRequest start(UCHTTPRequestCallback callback)
	{
		this.callback = callback;
		return start();
	}
	
	/**
	 * Returns this for chaining; the result arrives later through report, the cannot-start branch
	 * or the provider path.
	 */
	public UCHTTPRequest start()
	{
		success = false;
		if(this.authorizationProvider != null)
		{
			UcLog.i(ID, "Starting request (auth): " + this.requestMethod + " " + this.requestUrl);
			this.authorizationProvider.onAuthorizationHeaderQuery(authHelper);
	    }
		else
		{
			UcLog.i(ID, "Starting request: " + this.requestMethod + " " + this.requestUrl);
			startNoAuthorizationRequired();
		}
		return this;
	}
	
	/**
	 * Dereferences callback, so callback must be set before start; with a handler the call is
	 * deferred to that handler's thread.
	 */
	private void report()
	{
		if(optHandler == null)
		{
			this.callback.onHttpResult(this);
		}
		else
		{
		    final UCHTTPRequest me = this;
			this.optHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					me.callback.onHttpResult(me);
				}
			});
		}
	}
	
	private void onAuthorizationHeaderReady(final String value, boolean fail)
	{
		// Counted before checking fail, so a failed query also uses up one of the two attempts
		// allowed for a 401 retry.
		authorizationAttempts++;
		if(fail)
		{
			responseErrorText = "Request: cannot fetch authorization info";
			UcLog.e(ID, responseErrorText);
			responseHttpStatusCode = HTTP_CUSTOMSTATUS_AUTH_ERROR;
			report();
		}
		else
		{
			boolean has = value != null && value.length() > 0;
			// addHeader replaces an earlier Authorization value, so a re-queried header overwrites
			// the stale one.
			if(has) addHeader("Authorization", value);
			UcLog.i(ID, "Request: running with authorization: " + (has ? 'Y' : 'N'));
			this.startNoAuthorizationRequired();
		}
	}
	
	/**
	 * HttpURLConnection uses the default CookieHandler, so cookies from one response are sent on
	 * later requests.
	 */
	private static void startBakingCookies()
	{
		// Enable access to cookies; there is only one cookie handler for the whole app, an existing one is kept
		if(CookieHandler.getDefault() == null)
		{
			CookieHandler.setDefault(new CookieManager());
		}
	}
	
	private void startNoAuthorizationRequired()
	{
	    startBakingCookies();
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
			    // Prepare request data
				UcLog.l(ID, "HTTP request: " + requestMethod + " " + requestUrl);
				// Any method other than GET gets doOutput and the method set explicitly; GET uses
				// the connection default.
				boolean hasOutput = !REQUEST_METHOD_GET.equals(requestMethod);

				InputStream requestInputStream = null; // Data to send
				ByteArrayOutputStream outputMemoryBuf = null; // Data received (small)
				OutputStream outputFile = null; // Data received (if writting to a file)
				HttpURLConnection connection = null;
				boolean reportResult = true; // false once the request has been rescheduled
				long timeStart = SystemClock.elapsedRealtime();

				// Actual connection
				try
				{
					connection = (HttpURLConnection) new URL(requestUrl).openConnection();
					// A timeout throws, is caught below, and is reported with whatever status was
					// last stored.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					if(requestHeaders != null)
					{
						for(String key : requestHeaders.keySet())
						{
                            connection.setRequestProperty(key, requestHeaders.get(key));
                        }
					}
					if(hasOutput)
					{
						connection.setDoOutput(true);
						connection.setRequestMethod(requestMethod);
						// Chunked mode streams the body without having to know its length in
						// advance.
						connection.setChunkedStreamingMode(0); // 0: default

						if(requestBodyPrepared != null && requestBodyPrepared.length > 0)
						{
							requestInputStream = new ByteArrayInputStream(requestBodyPrepared);
						}
						else if(requestBodyDataFile != null && requestBodyDataFile.length() > 0)
						{
							File inputFile = new File(requestBodyDataFile);
							if(inputFile.exists())
							{
								requestInputStream = new BufferedInputStream(new FileInputStream(inputFile));
							}
							else
							{
								requestInputStream = null;
							}
						}
						else
						{
							requestInputStream = null;
						}

						if(requestInputStream != null)
						{
							// The body is written before getResponseCode, which waits for the
							// server's answer.
							OutputStream os = new BufferedOutputStream(connection.getOutputStream());
							FileIo.copyStream(requestInputStream, os, false);
							os.close();
						}
					}
					responseHttpStatusCode = connection.getResponseCode();
					String responseMessage = connection.getResponseMessage();
					UcLog.l(ID, "HTTP " + responseHttpStatusCode + ", " + responseMessage);
					
					// Instead of reporting, re-queries authorization; the provider's answer
					// reaches onAuthorizationHeaderReady, which submits a fresh run, so this run
					// ends silently. Example: a first 401 with authorizationAttempts 1 retries,
					// and a second 401 finds it at 2 and takes the error path.
					if(responseHttpStatusCode == 401 && tryNo < 5 && authorizationAttempts < 2 && !disallow401Retry && authorizationProvider != null)
					{
						tryNo++;
						UcLog.i(ID, "Retrying [HTTP " + responseHttpStatusCode + "]: " + tryNo);
						authorizationProvider.onAuthorizationNeedInvalidate();
						authorizationProvider.onAuthorizationHeaderQuery(authHelper);
						reportResult = false;
					}
					else
					{
						// Check response code
						boolean statusError = false;
						if(responseHttpStatusCode < 200 || responseHttpStatusCode >= 300)
						{
							statusError = true;
							// Investigate
							UcLog.e(ID, "Failed [HTTP " + responseHttpStatusCode + "]");
							// A status of exactly 0 restarts the whole request through start after
							// 2 seconds, querying authorization again when a provider is set; the
							// return still runs the finally block, which skips report because
							// reportResult is false.
							if(responseHttpStatusCode == 0 && tryNo < 5)
							{
								tryNo++;
								UcLog.i(ID, "Retrying: " + tryNo);
								DroidTweaks.runBackgroundThreadDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										start();
									}
								}, 2000);
								reportResult = false;
								return;
							}
							else
							{
								if(responseHttpStatusCode == 403)
								{
									UcLog.w(ID, "No access!");
									UcLog.flush();
								}

								// HttpURLConnection reports -1 for a response that is not valid
								// HTTP; such statuses skip the header dump and error text.
								if(responseHttpStatusCode > 0)
								{
									if(requestHeaders != null)
									{
										for(String key : requestHeaders.keySet())
										{
											// Masked so the credential value never reaches the
											// log.
											String value = "Authorization".equalsIgnoreCase(key) ? "***" : requestHeaders.get(key);
											UcLog.d(ID, "Header " + key + ": " + value);
										}
									}
									// Attempt downloading error text
									BufferedReader errorReader = null;
									try
									{
										// A null error stream makes the reader constructor throw;
										// that is caught and logged, leaving responseErrorText
										// unchanged.
										errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
										StringBuilder sb = new StringBuilder();
										for(;;)
										{
											String line = errorReader.readLine();
											if(line == null) break;
											sb.append(line);
											sb.append('\n');
										}
										responseErrorText = sb.toString();
										UcLog.e(ID, responseErrorText);
									}
									catch(Exception e)
									{
										UcLog.ex(e);
									}
									FileIo.close(errorReader);
								}
							}
						}

						// Copy received headers into our dict
						int headerIndex = 0;
						// The loop ends at the first index with no value. Index 0 in
						// HttpURLConnection is the status line with a null key, so it gets the
						// empty key and, like other keyless entries, is not stored; a repeated
						// header keeps only its last value.
						for(;;headerIndex++)
						{
							String headerValue = connection.getHeaderField(headerIndex);
							if(headerValue == null) break;
							String headerKey = connection.getHeaderFieldKey(headerIndex);
							if(headerKey == null) headerKey = "";
							
							if(responseHeaders == null) responseHeaders = new HashMap<String, String>();
							if(responseHttpStatusCode < 200 || responseHttpStatusCode >= 300)
							{
								UcLog.d(ID, headerKey + ": " + headerValue);
							}
							if(headerKey != null && headerKey.length() > 0 && headerValue != null) responseHeaders.put(headerKey, headerValue);
						}
						
						if(!statusError)
						{
							// The lookup is case-sensitive on the key as the server sent it; a
							// missing header counts as 0, leaving the limit to the copy, and a
							// non-numeric value throws into the outer catch.
							String contentLengthStr = responseHeaders == null ? null : responseHeaders.get("Content-Length");
							long contentLength = contentLengthStr != null ? Long.parseLong(contentLengthStr.toString()) : 0;
							if(contentLength > maxResultSize)
							{
								String err = "Size limit (" + maxResultSize + ") exceeded, contentLength " + contentLength;
								UcLog.e(ID, err);
								errorTooBig = true;
								responseHttpStatusCode = HTTP_CUSTOMSTATUS_TOOBIG;
							}
							else
							{
								// A non-empty optSaveResponseAs sends the body to that file and
								// leaves responseDataIfNotSaved untouched.
								boolean saveToFile = optSaveResponseAs != null && optSaveResponseAs.length() > 0;
								
								if(saveToFile)
								{
									File outFile = new File(optSaveResponseAs);
									if(outFile.exists()) outFile.delete();
									outputFile = new BufferedOutputStream(new FileOutputStream(outFile));
									outputMemoryBuf = null;
								}
								else
								{
									outputMemoryBuf = new ByteArrayOutputStream();
									outputFile = null;
								}
								BufferedInputStream fromServer = new BufferedInputStream(connection.getInputStream());
								StringRef error = new StringRef();
								// This local shadows the field, which is therefore set through
								// UCHTTPRequest.this below.
								BoolRef errorTooBig = new BoolRef(false);
								
								OutputStream output = outputFile != null ? outputFile : outputMemoryBuf; 
								// The bounded copy stops once maxResultSize is exceeded and raises
								// the flag; on any failure success stays false.
								if(FileIo.copyStream(fromServer, output, false, maxResultSize, errorTooBig, error))
								{
									if(outputMemoryBuf != null)
									{
										responseDataIfNotSaved = outputMemoryBuf.toByteArray();
										if(debugPrintResponse) UcLog.d(ID, "Response\n" + StringUtil.stringFromBytesUtf8(responseDataIfNotSaved));
									}
									success = true;
								}
								else
								{
									String err = errorTooBig.val ? 
											"Size limit (" + maxResultSize + ") exceeded" :
											"Failed to pump network data: " + error.val;
									UcLog.e(ID, err);
									if(errorTooBig.val)
									{
										responseHttpStatusCode = HTTP_CUSTOMSTATUS_TOOBIG;
										UCHTTPRequest.this.errorTooBig = true;
									}
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					UcLog.ex(ex);
				}
				finally {
					// Runs on every exit, including the status-0 return and the 401 retry; report
					// is skipped only when a retry is scheduled, so each run reports at most once.
					if(connection != null) try {connection.disconnect();} catch(Exception e) { }
					FileIo.close(outputMemoryBuf);
					FileIo.close(outputFile);
					FileIo.close(requestInputStream);
					long timeSpent = SystemClock.elapsedRealtime() - timeStart;
					UcLog.d(ID, "Timing:" + timeSpent);
					if(reportResult) report();
				}
			}
		};
		
	    // Start request itself
		if(pool != null)
		{
			// Counts free slots for waiting tasks only: a warning at 10 or fewer of the 100, a
			// debug line at exactly 50.
			int remaining = workQueue.remainingCapacity();
			if(remaining <= 10)
			{
				UcLog.w(ID, "Queue space left: " + remaining);
			}
			else if(remaining == QUEUE_MAX_SIZE / 2)
			{
				UcLog.d(ID, "Queue is half full");
			}
			try
			{
				pool.execute(r);
			}
			catch(Exception e)
			{
				UcLog.ex(e);
				UcLog.d(ID, "Queue remaining capacity: " + workQueue.remainingCapacity());
				UcLog.d(ID, "Pool active count: " + pool.getActiveCount());
				UcLog.flush();
				
				// Reports cannot-start directly or through optHandler, matching report.
				responseHttpStatusCode = HTTP_CUSTOMSTATUS_CANNOTSTART;
				if(optHandler == null)
				{
					callback.onHttpResult(this);
				}
				else
				{
					final UCHTTPRequest me = this;
					optHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							me.callback.onHttpResult(me);
						}
					});
				}
			}
		}
		else
		{
			new Thread(r).start();
		}
	}

}
