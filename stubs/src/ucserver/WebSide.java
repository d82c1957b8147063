/*
 * Stand-in for the UC server (a server that commands a PBX), written for this project's runs and
 * tests; not the real server. This file: its web side, the few HTTP(S) paths the app asks for:
 * /uc/banner.html, the SSO sign-in page and token service under /ucsso/, and contact pictures at
 * /ucwebaccess/image.aspx. HTTPS uses a certificate made at start with the JDK's keytool.
 */
package ucserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class WebSide
{
	final Path keyStore;
	final String password = UUID.randomUUID().toString().substring(0, 12);
	final SSLContext clientContext;
	private final UcServerStandIn owner;
	private final HttpsServer https;
	private final HttpServer http;

	WebSide(UcServerStandIn owner, int httpsPort, int httpPort) throws Exception
	{
		this.owner = owner;
		keyStore = Files.createTempDirectory("ucserver").resolve("standin.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
				"-storepass", password, "-keypass", password).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);

		https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		https.createContext("/", this::handle);
		https.start();
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	int httpsPort() { return https.getAddress().getPort(); }
	int httpPort() { return http.getAddress().getPort(); }

	void stop()
	{
		https.stop(0);
		http.stop(0);
		try {
			Files.deleteIfExists(keyStore);
			Files.deleteIfExists(keyStore.getParent());
		} catch (IOException ex) {
			// left in the temp folder
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void handle(HttpExchange x) throws IOException
	{
		owner.httpRequest(x.getRequestMethod() + " " + x.getRequestURI());
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		switch (x.getRequestURI().getPath()) {
			case "/uc/banner.html" -> {
				String banner = owner.banner();
				reply(x, banner == null ? 404 : 200, "text/html; charset=utf-8", banner == null ? "" : banner);
			}
			case "/ucsso/signin.aspx" -> signIn(x, q);
			case "/ucsso/sso.asmx/RefreshToken" -> {
				String at = owner.accessToken(q.getOrDefault("refreshToken", ""));
				reply(x, 200, "text/xml; charset=utf-8", at == null ? "<Result><Success>false</Success></Result>"
						: "<Result><Success>true</Success><AccessToken>" + at + "</AccessToken></Result>");
			}
			case "/ucwebaccess/image.aspx" -> picture(x, q);
			default -> reply(x, 404, "text/plain", "not found");
		}
	}

	// Signs in the mailbox and password given in the form, or with none given the data file's SSO
	// user; then redirects to redirect_uri with the state, an id token and a refresh token. A
	// wrong password gets the form again.
	private void signIn(HttpExchange x, Map<String, String> q) throws IOException
	{
		String mailbox = q.get("mbx");
		if (mailbox == null)
			mailbox = owner.ssoMailbox();
		else if (!owner.checkPassword(mailbox, q.getOrDefault("password", "")))
			mailbox = null;
		if (mailbox == null) {
			StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/ucsso/signin.aspx\">");
			for (Map.Entry<String, String> e : q.entrySet())
				if (!e.getKey().equals("mbx") && !e.getKey().equals("password"))
					form.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\">");
			form.append("Mailbox <input name=\"mbx\"> Password <input type=\"password\" name=\"password\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
			reply(x, 200, "text/html; charset=utf-8", form.toString());
			return;
		}
		String target = q.getOrDefault("redirect_uri", "uccm://sso");
		x.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "state=" + enc(q.getOrDefault("state", ""))
				+ "&token=" + enc(UUID.randomUUID().toString()) + "&refreshToken=" + enc(owner.issueRefreshToken(mailbox)));
		reply(x, 302, "text/plain", "");
	}

	// A plain picture for a mailbox (type 1, id = mailbox id): a figure on a colour of its own.
	private void picture(HttpExchange x, Map<String, String> q) throws IOException
	{
		long id;
		int w, h;
		try {
			id = Long.parseLong(q.getOrDefault("id", ""));
			w = Math.max(1, Math.min(512, Integer.parseInt(q.getOrDefault("w", "48"))));
			h = Math.max(1, Math.min(512, Integer.parseInt(q.getOrDefault("h", "48"))));
		} catch (NumberFormatException ex) {
			reply(x, 404, "text/plain", "no such picture");
			return;
		}
		if (!"1".equals(q.get("type")) || !owner.mailboxIdExists(id)) {
			reply(x, 404, "text/plain", "no such picture");
			return;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gr.setColor(Color.getHSBColor((id * 0.618f) % 1f, 0.45f, 0.75f));
		gr.fillRect(0, 0, w, h);
		gr.setColor(new Color(255, 255, 255, 200));
		gr.fillOval(w * 3 / 10, h / 6, w * 2 / 5, h * 2 / 5);
		gr.fillOval(w / 6, h * 3 / 5, w * 2 / 3, h * 3 / 5);
		gr.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		x.getResponseHeaders().set("Content-Type", "image/png");
		x.sendResponseHeaders(200, png.size());
		x.getResponseBody().write(png.toByteArray());
		x.close();
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}
}
