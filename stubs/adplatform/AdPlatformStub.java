/*
 * STAND-IN: a small local replacement for the ad platform (ad server, app store, images, APK
 * files, click reports), which is an outside service and is not rebuilt here. It listens on
 * 127.0.0.1 and is reached as an HTTP proxy, so the SDK's fixed http://*.example addresses land
 * here. It keeps every request it receives.
 */
package adplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class AdPlatformStub {
	/** One ad of the inventory: id, text, logo path, click target, package name, second url, it. */
	private static final String[][] INVENTORY = {
			{ "1001", "Fresh coffee, 20% off today", "/img/coffee.png",
					"http://www.adsite.example/landing?aid=$(aid)&sid=$(sid)&ssq=$(ssq)&asq=$(asq)", "", "", "15000" },
			{ "1002", "Animated: new racing game", "/img/racer.gif",
					"http://www.adsite.example/racer?aid=$(aid)", "", "", "-1" },
			{ "1003", "Get the notes app", "/img/notes.png", "http://www.adsite.example/notes",
					"com.example.notes", "http://www.adsite.example/notes/install?aid=$(aid)&sid=$(sid)", "" }, };
	private static final String[] APPS = { "Notes", "Weather", "Chess", "Radio", "Maps" };

	private final HttpServer server;
	private final List<String> received = new ArrayList<String>();
	private int nextAd = 0;
	/** Status of the network check (wlogo.gif); anything but 200 sends the SDK to the WAP proxy. */
	public volatile int networkCheckStatus = 200;

	public AdPlatformStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's HTTP proxy and the SDK's two WAP-proxy settings at this stand-in. */
	public void proxyThisJvm() {
		String port = String.valueOf(port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("adsdk.wapProxyHost", "127.0.0.1");
		System.setProperty("adsdk.wapProxyPort", port);
	}

	/** Every request so far, as "METHOD url [body] cookie: ...". */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		synchronized (this) {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			received.add(ex.getRequestMethod() + " " + url + (body.isEmpty() ? "" : " [" + body + "]") + (cookie == null ? "" : " cookie: " + cookie));
		}
		if (path.equals("/wlogo.gif")) {
			send(ex, networkCheckStatus, "image/gif", image(1, 1, Color.WHITE, "gif"));
		} else if (path.equals("/mo/SiteAd.ad")) {
			send(ex, 200, "application/json", adJson(param(uri.getRawQuery(), "s"), param(uri.getRawQuery(), "m")).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/mo/click.ad")) {
			ex.getResponseHeaders().add("Location", "http://wap.adserver.example/mo/clicked.ad?adid=" + param(uri.getRawQuery(), "adid"));
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.startsWith("/img/") || path.startsWith("/logo/")) {
			boolean gif = path.endsWith(".gif");
			send(ex, 200, gif ? "image/gif" : "image/png", image(48, 48, new Color(Math.abs(path.hashCode()) % 0xFFFFFF), gif ? "gif" : "png"));
		} else if (host.equals("appstore.example") && path.equals("/sdkapi.php")) {
			send(ex, 200, "text/html", appList().getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".apk")) {
			send(ex, 200, "application/vnd.android.package-archive", ("APK " + path).getBytes(StandardCharsets.UTF_8));
		} else if (host.endsWith(".example")) {
			send(ex, 200, "text/html", ("<html><body>" + url + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The next ad of the inventory; a test ad in test mode; nothing for a bad site id. */
	private synchronized String adJson(String siteId, String mode) {
		if (siteId == null || siteId.length() != 32) {
			return "";
		}
		String[] ad = "test".equals(mode)
				? new String[] { "9999", "Test ad", "/img/test.png", "http://www.adsite.example/test", "", "", "" }
				: INVENTORY[nextAd++ % INVENTORY.length];
		return "{\"adid\":\"" + ad[0] + "\",\"adtext1\":\"" + ad[1] + "\",\"ulogo\":\"http://img.adserver.example" + ad[2]
				+ "\",\"adurl\":\"" + ad[3] + "\",\"url\":\"http://wap.adserver.example/mo/click.ad?adid=" + ad[0]
				+ "\",\"asq\":\"a" + ad[0] + "\",\"ssq\":\"s" + siteId.substring(0, 4) + "\",\"type\":\"1\",\"it\":\"" + ad[6]
				+ "\",\"pName\":\"" + ad[4] + "\",\"secondUrl\":\"" + ad[5] + "\"}";
	}

	private static String appList() {
		StringBuilder sb = new StringBuilder("{\"list\":[");
		for (int i = 0; i < APPS.length; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"m\":\"app\",\"cid\":\"7\",\"id\":\"").append(i + 1)
					.append("\",\"title\":\"").append(APPS[i]).append("\",\"logo\":\"http://appstore.example/logo/")
					.append(i + 1).append(".png\",\"author\":\"Example Labs\",\"size\":\"").append(i + 1)
					.append(".2 MB\",\"fee_type\":\"free\",\"content\":\"<b>").append(APPS[i])
					.append("</b> for every day.\",\"url\":\"http://appstore.example/apk/app").append(i + 1).append(".apk\"}");
		}
		return sb.append("]}").toString();
	}

	private static byte[] image(int w, int h, Color color, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Runs the stand-in alone: java adplatform.AdPlatformStub [port] */
	public static void main(String[] args) throws Exception {
		AdPlatformStub stub = new AdPlatformStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("ad platform stand-in on 127.0.0.1:" + stub.port());
	}
}
