/*
 * Starts the JDK's HttpServer on a loopback port with three paths: /ok sets a cookie, /missing
 * answers 404 and /echo records the Cookie header it receives. The tests fetch these paths with
 * UCHTTPRequest. get blocks the test thread on a latch until the request's completion callback
 * runs.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * UCHTTPRequest against a local HTTP server: body only for 2xx, cookies kept between requests.
 * Robolectric because the request uses Android's SystemClock and Handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UCHTTPRequestTest
{
	private HttpServer server;
	private String base;
	/**
	 * Written on the HTTP server's handler thread and read by the test thread, so it is volatile.
	 */
	private volatile String cookieSeen;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 picks a free port, and a backlog of 0 lets the system choose its default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ok", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			reply(ex, 200, "hello");
		});
		server.createContext("/missing", ex -> reply(ex, 404, "not here"));
		server.createContext("/echo", ex -> {
			cookieSeen = ex.getRequestHeaders().getFirst("Cookie");
			reply(ex, 200, "seen");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The declared length is the UTF-8 byte count, which is what os.write sends.
		ex.sendResponseHeaders(status, b.length);
		// Closing the body stream completes the exchange.
		try(OutputStream os = ex.getResponseBody())
		{
			os.write(b);
		}
	}

	private static UCHTTPRequest get(String url) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		UCHTTPRequest r = UCHTTPRequest.create(url);
		r.start(req -> done.countDown());
		// If the callback never runs within ten seconds, await returns false and the test fails
		// with "no callback".
		assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
		return r;
	}

	@Test
	public void bodyOnlyFor2xx() throws Exception
	{
		UCHTTPRequest ok = get(base + "/ok");
		assertTrue(ok.success);
		assertEquals(200, ok.responseHttpStatusCode);
		assertEquals("hello", ok.getResponse());

		UCHTTPRequest missing = get(base + "/missing");
		assertFalse(missing.success);
		assertEquals(404, missing.responseHttpStatusCode);
		// For a 404, the body is not treated as a response: getResponse and responseDataIfNotSaved
		// are null, and the body text starts responseErrorText.
		assertNull(missing.getResponse());
		assertNull(missing.responseDataIfNotSaved);
		assertNotNull(missing.responseErrorText);
		assertTrue(missing.responseErrorText.startsWith("not here"));
	}

	@Test
	public void cookieCarriedToNextRequest() throws Exception
	{
		get(base + "/ok");
		// The second request uses a new UCHTTPRequest, yet it must send the sid cookie that /ok
		// set, so cookies outlive a single request.
		assertTrue(get(base + "/echo").success);
		assertNotNull(cookieSeen);
		assertTrue(cookieSeen, cookieSeen.contains("sid=42"));
	}
}
