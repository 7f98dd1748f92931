/*
 * The torrent site's stand-in: a small HTTPS server on this machine that answers what the app
 * sends and reads, on a small catalogue of its own. It is not the site and holds none of its code.
 * Start from the project's root: java stubs/site/SiteStub.java [port]   (default 8443)
 * Its self-signed certificate is stubs/site.p12 (password stubsite); the account is teszt / titok.
 */
package site;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SiteStub {
	public static final String USER = "teszt", PASS = "titok";
	static final int PAGE_SIZE = 25;
	static final String[] TITLES = { "Egri csillagok", "A Pál utcai fiúk", "Debian Live", "Kincskereső kisködmön", "Zenei válogatás", "Az ember tragédiája" };
	static final String[] CATEGORIES = { "hd_hun", "xvid", "mp3_hun", "ebook_hun", "game_iso", "dvd", "hdser", "lossless", "misc" };

	record Entry(int id, String name, String date, long size, int seeders, int leechers, String category) {}

	static final List<Entry> catalogue = new ArrayList<>();
	static {
		for (int i = 0; i < 32; i++) {
			catalogue.add(new Entry(i + 1, TITLES[i % TITLES.length] + " " + (1990 + i), String.format("2026-%02d-%02d", 1 + i % 12, 1 + i % 28),
					(i + 1) * 157286400L, (i * 37) % 101, (i * 11) % 23, CATEGORIES[i % CATEGORIES.length]));
		}
	}

	public static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** Method and path of each request, in the order served. */
	public static final List<String> served = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Site stand-in on https://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpsServer start(int port) throws Exception {
		char[] password = "stubsite".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/site.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", SiteStub::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		served.add(ex.getRequestMethod() + " " + path);
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		boolean session = cookie != null && sessions.stream().anyMatch(id -> cookie.contains("PHPSESSID=" + id));
		if (path.equals("/login.php") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (USER.equals(fields.get("nev")) && PASS.equals(fields.get("pass"))) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
				ex.getResponseHeaders().add("Location", query.getOrDefault("honnan", "/index.php"));
				ex.sendResponseHeaders(302, -1);
				ex.close();
			} else {
				send(ex, "text/html; charset=utf-8", loginPage("Hibás felhasználónév vagy jelszó!"));
			}
		} else if (path.equals("/torrents.php") && "download".equals(query.get("action"))) {
			if (!session) {
				send(ex, "text/html; charset=utf-8", page("Nincs jogosultságod a letöltéshez, lépj be!"));
				return;
			}
			int id = Integer.parseInt(query.getOrDefault("id", "0"));
			if (id < 1 || id > catalogue.size()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			send(ex, "application/x-bittorrent", torrent(catalogue.get(id - 1), ex.getRequestHeaders().getFirst("Host")));
		} else if (!session && (path.equals("/torrents.php") || path.equals("/profile.php"))) {
			send(ex, "text/html; charset=utf-8", loginPage(""));
		} else if (path.equals("/torrents.php")) {
			String text = query.getOrDefault("mire", "").toLowerCase(Locale.ROOT);
			List<Entry> found = catalogue.stream().filter(e -> e.name().toLowerCase(Locale.ROOT).contains(text)).toList();
			int from = Math.min(Math.max(Integer.parseInt(query.getOrDefault("oldal", "1")) - 1, 0) * PAGE_SIZE, found.size());
			List<Entry> rows = found.subList(from, Math.min(from + PAGE_SIZE, found.size()));
			if (!rows.isEmpty() && "true".equals(query.get("jsons"))) {
				send(ex, "application/json", json(rows, ex.getRequestHeaders().getFirst("Host")));
			} else {
				send(ex, "text/html; charset=utf-8", list(rows));
			}
		} else if (path.equals("/profile.php")) {
			send(ex, "text/html; charset=utf-8", page("Profil: " + USER));
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	static void send(HttpExchange ex, String type, String text) throws IOException {
		send(ex, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String page(String body) {
		return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}

	static String loginPage(String error) {
		return page("<div class=\"hiba\">" + error + "</div><form method=\"post\" action=\"login.php\">"
				+ "<input name=\"nev\"><input type=\"password\" name=\"pass\"><input type=\"submit\" value=\"Belépés!\"></form>");
	}

	// The torrent list as the site's HTML: without rows it has no torrent_txt
	static String list(List<Entry> rows) {
		StringBuilder html = new StringBuilder("<div class=\"lista_all\">");
		for (Entry e : rows) {
			html.append("<div class=\"box_torrent\"><div class=\"box_alap_img\"><a href=\"/torrents.php?tipus=").append(e.category()).append("\">")
				.append(e.category()).append("</a></div><div class=\"torrent_txt\"><nobr class=\"tabla_szoveg\">").append(e.name())
				.append("</nobr></div><div class=\"box_feltoltve2\">").append(e.date())
				.append("</div><div class=\"box_meret2\">").append(String.format(Locale.ROOT, "%.2f GiB", e.size() / 1073741824.0))
				.append("</div><div class=\"box_s2\"><a class=\"torrent\" href=\"torrents.php?action=details&amp;id=").append(e.id())
				.append("&amp;peers=1\">").append(e.seeders()).append("</a></div><div class=\"box_l2\">").append(e.leechers()).append("</div></div>");
		}
		return page(html.append("</div>").toString());
	}

	static String json(List<Entry> rows, String host) {
		StringBuilder json = new StringBuilder("{\"results\":[");
		for (Entry e : rows) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
				.append("{\"release_name\":\"").append(e.name()).append("\",\"size\":\"").append(e.size())
				.append("\",\"seeders\":\"").append(e.seeders()).append("\",\"leechers\":\"").append(e.leechers())
				.append("\",\"download_url\":\"https://").append(host).append("/torrents.php?action=download&id=").append(e.id())
				.append("\",\"category\":\"").append(e.category()).append("\"}");
		}
		return json.append("]}").toString();
	}

	// A single-file torrent of the entry: one piece, hashed from its name
	static byte[] torrent(Entry e, String host) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] piece = MessageDigest.getInstance("SHA-1").digest(e.name().getBytes(StandardCharsets.UTF_8));
			out.writeBytes("d8:announce".getBytes(StandardCharsets.UTF_8));
			bstring(out, "https://" + host + "/announce.php");
			out.writeBytes(("4:infod6:lengthi" + e.size() + "e4:name").getBytes(StandardCharsets.UTF_8));
			bstring(out, e.name());
			out.writeBytes(("12:piece lengthi" + e.size() + "e6:pieces20:").getBytes(StandardCharsets.UTF_8));
			out.writeBytes(piece);
			out.writeBytes("ee".getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	static void bstring(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.UTF_8));
		out.writeBytes(bytes);
	}
}
