// Backend stand-in for the site's server (news, forum and user API, images, downloads), which can't be had here.
// Listens on 127.0.0.1:80 (system property stub.port) and, given a key store (stub.keystore), with TLS on
// 127.0.0.1:443 (stub.tlsport); the app's host names resolve there through stubs/hosts.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	static final Object LOCK = new Object();
	/** The running server is kept JVM-wide, as each Robolectric sandbox may load its own copy of this class. */
	private static final String KEY = "stub.server.running", TLS_KEY = "stub.server.tls";
	static Store db;
	private static HttpServer server, tls;

	/** Starts the server once (seeding the state on the first start); later calls do nothing. */
	public static synchronized void start() {
		if (server != null && System.getProperties().get(KEY) == server)
			return;
		Object other = System.getProperties().get(KEY);
		if (other instanceof HttpServer)
			halt((HttpServer) other);
		other = System.getProperties().remove(TLS_KEY);
		if (other instanceof HttpServer)
			halt((HttpServer) other);
		try {
			if (db == null)
				reset();
			String ip = System.getProperty("stub.ip", "127.0.0.1"), keys = System.getProperty("stub.keystore");
			server = HttpServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.port", 80)), 50);
			server.createContext("/", StubServer::serve);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				java.lang.Thread t = new java.lang.Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			if (keys != null) {
				// the same server with TLS, under the key and certificate the build made for the app's host names
				HttpsServer s = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.tlsport", 443)), 50);
				s.setHttpsConfigurator(new HttpsConfigurator(tlsContext(keys)));
				s.createContext("/", StubServer::serve);
				s.setExecutor(server.getExecutor());
				tls = s;
			}
			server.start();
			System.getProperties().put(KEY, server);
			if (tls != null) {
				tls.start();
				System.getProperties().put(TLS_KEY, tls);
			}
		} catch (IOException | GeneralSecurityException e) {
			if (server != null)
				halt(server);
			server = tls = null;
			throw new IllegalStateException("stub server: " + e + " (address taken by another run? give -Dstub.ip=127.0.0.N -Dhosts.file=<hosts file mapping the app hosts to it>)", e);
		}
	}

	private static SSLContext tlsContext(String file) throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	/** Stops listening (the app then gets no connection); the state is kept for a later start(). */
	public static synchronized void stop() {
		if (server != null && System.getProperties().remove(KEY, server))
			halt(server);
		if (tls != null && System.getProperties().remove(TLS_KEY, tls))
			halt(tls);
		server = tls = null;
	}

	private static void halt(HttpServer s) {
		s.stop(0);
		((ExecutorService) s.getExecutor()).shutdown();
	}

	/** Seeds the state fresh from the data file: sessions, pending codes and records are cleared too. */
	public static void reset() {
		try {
			Store s = Store.load(System.getProperty("stub.data", "stubs/server/data.txt"));
			synchronized (LOCK) {
				db = s;
			}
		} catch (Exception e) {
			throw new IllegalStateException("stub server data: " + e, e);
		}
	}

	/** Text of the newest validate code handed out (null if none). */
	public static String lastCode() {
		synchronized (LOCK) {
			return db.lastCode;
		}
	}

	/** Text of the pending validate code with this id (null if none). */
	public static String code(String id) {
		synchronized (LOCK) {
			String[] c = db.codes.get(id);
			return c == null ? null : c[1];
		}
	}

	/** Install-info uploads, each the posted fields. */
	public static List<Map<String, String>> installs() {
		synchronized (LOCK) {
			return new ArrayList<>(db.installs);
		}
	}

	/** Device registrations (315): deviceid, channelid, uid, version, installtime. */
	public static List<Map<String, String>> devices() {
		synchronized (LOCK) {
			return new ArrayList<>(db.devices);
		}
	}

	/** Error logs received (401). */
	public static List<String> errorLogs() {
		synchronized (LOCK) {
			return new ArrayList<>(db.errors);
		}
	}

	/** Sets the current app version and the update line older clients get (until reset). */
	public static void setVersion(String version, int tag, String url, String message) {
		synchronized (LOCK) {
			db.version = version;
			db.vTag = tag;
			db.vUrl = url;
			db.vMsg = message;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + Integer.getInteger("stub.port", 80)
				+ (tls == null ? "" : ", TLS on port " + Integer.getInteger("stub.tlsport", 443)));
		java.lang.Thread.currentThread().join();
	}

	// ---- HTTP ----

	static final class Req {
		String host, path;
		boolean secure;
		byte[] body;
		final Map<String, String> p = new HashMap<>(), ck = new HashMap<>();
		final List<String> setCookies = new ArrayList<>();
		Store.User me;

		String p(String k) {
			String v = p.get(k.toLowerCase());
			return v == null ? "" : v;
		}

		int i(String k) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static void serve(HttpExchange ex) {
		try {
			Req r = new Req();
			String h = ex.getRequestHeaders().getFirst("Host");
			r.host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			r.secure = ex instanceof HttpsExchange;
			r.path = ex.getRequestURI().getPath();
			r.body = ex.getRequestBody().readAllBytes();
			parse(r.p, ex.getRequestURI().getRawQuery(), false);
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("application/x-www-form-urlencoded"))
				parse(r.p, new String(r.body, StandardCharsets.ISO_8859_1), true);
			for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String kv : c.split(";"))
					if (kv.indexOf('=') > 0)
						r.ck.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
			if (ct.startsWith("multipart/form-data"))
				r.body = filePart(r.body, ct.substring(ct.indexOf("boundary=") + 9));
			else
				r.body = null;
			String lp = r.path.toLowerCase();
			String mh = r.p("max_handler");
			byte[] out;
			String type = "text/plain; charset=utf-8";
			int status = 200;
			if (lp.startsWith("/m_client/v1/")) {
				synchronized (LOCK) {
					out = utf8(News.handle(r, lp.substring(13)));
				}
			} else if (lp.equals("/handler.aspx") && mh.equalsIgnoreCase("mobile")) {
				synchronized (LOCK) {
					out = utf8(Bbs.handle(r));
				}
			} else if (lp.equals("/handler.aspx") && mh.equalsIgnoreCase("down")) {
				out = picture("attach" + r.i("id"), 200, 150);
				type = "image/png";
			} else if (lp.startsWith("/vcode/")) {
				String[] c;
				synchronized (LOCK) {
					c = db.codes.get(r.path.substring(7).replace(".png", ""));
				}
				out = c == null ? picture("none", 96, 40) : codeImage(c[1]);
				type = "image/png";
			} else if (lp.endsWith(".apk")) {
				out = apk(r.path);
				type = "application/vnd.android.package-archive";
			} else if (lp.matches(".*\\.(png|jpg|jpeg|gif)")) {
				synchronized (LOCK) {
					out = db.files.get(r.path);
				}
				if (out == null)
					out = picture(r.path, 160, 120);
				type = "image/png";
			} else {
				status = 404;
				out = utf8("not found: " + r.path);
			}
			for (String c : r.setCookies)
				ex.getResponseHeaders().add("Set-Cookie", c);
			send(ex, status, type, out);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", utf8("0|server error: " + e));
			} catch (Throwable ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Query values come raw or percent-encoded (UTF-8 escapes, + for a space); form bodies are urlencoded. */
	private static void parse(Map<String, String> m, String s, boolean form) throws Exception {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			m.put(k.toLowerCase(), form ? URLDecoder.decode(v, "UTF-8") : decode(v));
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+')
				b.write(' ');
			else if (c < 256)
				b.write(c);
			else
				b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The bytes of the first file part of a multipart body (null if it has none). */
	private static byte[] filePart(byte[] body, String boundary) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int d = s.indexOf("filename=");
		int start = d < 0 ? -1 : s.indexOf("\r\n\r\n", d);
		int end = start < 0 ? -1 : s.indexOf("\r\n--" + boundary, start + 4);
		return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
	}

	// ---- pictures and downloads ----

	/** A plain generated picture, its colours taken from the name. */
	static byte[] picture(String name, int w, int h) {
		int c = name.hashCode() & 0xbfbfbf | 0x202020, c2 = ((c & 0xfefefe) >> 1) + 0x7f7f7f;
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = ((x + y) / 12) % 2 == 0 ? c : c2;
		return png(w, h, px);
	}

	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111" };

	/** The validate code drawn in a 3x5 font, scaled, with noise dots. */
	static byte[] codeImage(String code) {
		int s = 5, w = 12 + code.length() * 4 * s, h = 5 * s + 14;
		int[] px = new int[w * h];
		Random rnd = new Random();
		Arrays.fill(px, 0xf4f0e0);
		for (int k = 0; k < code.length(); k++) {
			String g = DIGITS[code.charAt(k) - '0'];
			int ox = 6 + k * 4 * s, oy = 7 + rnd.nextInt(3) - 1, col = rnd.nextInt(0x60) << 16 | rnd.nextInt(0x60) << 8 | 0x80;
			for (int i = 0; i < 15; i++)
				if (g.charAt(i) == '1')
					for (int y = 0; y < s; y++)
						for (int x = 0; x < s; x++)
							px[(oy + i / 3 * s + y) * w + ox + i % 3 * s + x] = col;
		}
		for (int i = 0; i < w * h / 25; i++)
			px[rnd.nextInt(w * h)] = rnd.nextInt(0xffffff);
		return png(w, h, px);
	}

	static byte[] png(int w, int h, int[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						int c = rgb[y * w + x];
						z.write(c >> 16);
						z.write(c >> 8);
						z.write(c);
					}
				}
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(o);
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return o.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] d) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(d);
		o.writeInt(d.length);
		o.write(t);
		o.write(d);
		o.writeInt((int) crc.getValue());
	}

	/** The new version's package: a small zip naming the version. */
	static byte[] apk(String path) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			synchronized (LOCK) {
				z.write(utf8("com.evvilio.news " + db.version + " " + path));
			}
		}
		return b.toByteArray();
	}
}
