// Stand-in (JDK only) for the servers the app calls and that can't be had here: the directory web
// service (mobile_*.php), the OpenX ad server and the push (GCM) app server. Tests and the app's
// start run it in-process; its answers are computed from annuaire.txt.
package pf.isi.annuaireOPT.stub;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the app's HTTP requests from a loopback HttpServer bound to a free port, using the C, A,
 * S and L lines of annuaire.txt that load reads into contacts, administrations and their rows
 * before the server starts. start installs the URL routing, then publishes the port in a system
 * property that the routing reads on each new connection, so hosts ending in .example or
 * annuaireopt.pf reach whichever instance is running. handle dispatches on the request path. push
 * keeps registered ids in a concurrent set, and registeredIds returns a copy of it.
 */
public class AnnuaireServer implements AutoCloseable
{
	// Kept in System properties: Robolectric loads this class again in each sandbox.
	private static final String FACTORY_PROP = "annuaire.stub.factory";
	private static final String PORT_PROP = "annuaire.stub.port";

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	// Contact keys sent in search answers, in this order, when the entry has them.
	private static final String[] KEYS = { "nom", "prenom", "adresse", "commune", "ile", "tel", "rubrique",
			"info_voies", "id_fiche", "description_courte", "logoUrl", "emails", "sites", "gm_carte", "gm_marker" };

	private final HttpServer server;
	private final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	private final Map<String, String> admins = new LinkedHashMap<String, String>();
	private final Map<String, List<String[]>> rows = new HashMap<String, List<String[]>>();
	private final Set<String> images = new HashSet<String>();
	private final Set<String> regIds = ConcurrentHashMap.newKeySet();

	private AnnuaireServer() throws IOException
	{
		load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AnnuaireServer start() throws IOException
	{
		installRouting();
		AnnuaireServer s = new AnnuaireServer();
		System.setProperty(PORT_PROP, Integer.toString(s.port()));
		return s;
	}

	@Override
	public void close()
	{
		// Only clear the port if it is still ours.
		if (Integer.toString(port()).equals(System.getProperty(PORT_PROP)))
			System.clearProperty(PORT_PROP);
		server.stop(0);
	}

	public Set<String> registeredIds()
	{
		return Set.copyOf(regIds);
	}

	private int port()
	{
		return server.getAddress().getPort();
	}

	// Routes the app's fixed http/https addresses to this server, once per JVM.
	private static void installRouting() throws IOException
	{
		synchronized (URL.class) {
			if (System.getProperty(FACTORY_PROP) != null)
				return;
			// Made before the factory is set, so they keep the JDK's own handlers.
			final URL http = new URL("http://localhost/");
			final URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> {
				if (!protocol.equals("http") && !protocol.equals("https"))
					return null;
				final URL jdk = protocol.equals("https") ? https : http;
				return new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException
					{
						String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
						if (!host.endsWith(".example") && !host.endsWith("annuaireopt.pf"))
							return new URL(jdk, u.toExternalForm()).openConnection();
						String port = System.getProperty(PORT_PROP);
						if (port == null)
							throw new IOException("stand-in server not running");
						return new URL(http, "http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
					}

					@Override
					protected int getDefaultPort()
					{
						return protocol.equals("https") ? 443 : 80;
					}
				};
			});
			System.setProperty(FACTORY_PROP, "installed");
		}
	}

	// Lecture du fichier de données
	private void load() throws IOException
	{
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				AnnuaireServer.class.getResourceAsStream("annuaire.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				if (f[0].equals("C")) {
					Map<String, String> c = new HashMap<String, String>();
					for (int i = 1; i < f.length; i++) {
						int eq = f[i].indexOf('=');
						c.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
					}
					contacts.add(c);
					if (c.containsKey("logoUrl"))
						images.add(c.get("logoUrl"));
					if (c.containsKey("images"))
						images.addAll(Arrays.asList(c.get("images").split(";")));
				} else if (f[0].equals("A")) {
					admins.put(f[1], f[2]);
					rows.put(f[1], new ArrayList<String[]>());
				} else if (f[0].equals("S") || f[0].equals("L")) {
					rows.get(f[1]).add(new String[] { f[0], f[2], f.length > 3 ? f[3] : "" });
				}
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		switch (path) {
		case "/mobile_recherche.php":
			if (q.containsKey("R_prof"))
				send(ex, 200, JSON, "{\"pages_jaunes\":" + section(byCategory(q)) + "}");
			else
				send(ex, 200, JSON, search(q.containsKey("R_quoiqui") ? q.get("R_quoiqui").trim() : ""));
			break;
		case "/mobile_page_bleue.php":
			send(ex, 200, JSON, blueRows(q.get("id_bleu")));
			break;
		case "/mobile_fiche.php":
			send(ex, 200, JSON, fiche(q.get("id_fiche")));
			break;
		case "/mobile_listing_rubriques.php":
			TreeSet<String> cats = new TreeSet<String>();
			for (Map<String, String> c : contacts)
				if (c.containsKey("rubrique"))
					cats.add(c.get("rubrique"));
			List<String> items = new ArrayList<String>();
			for (String cat : cats)
				items.add(str(cat));
			send(ex, 200, JSON, "[" + String.join(",", items) + "]");
			break;
		case "/mobile_listing_administration.php":
			List<String> pairs = new ArrayList<String>();
			for (Map.Entry<String, String> a : admins.entrySet())
				pairs.add(str(a.getKey()) + ":" + str(a.getValue()));
			send(ex, 200, JSON, "{" + String.join(",", pairs) + "}");
			break;
		case "/openx/www/delivery/avw.php":
			String zone = q.get("zoneid");
			if (zone == null || !zone.matches("\\d+"))
				send(ex, 404, TEXT, "Not found");
			else
				send(ex, 200, "image/png", png(320, 50, Integer.parseInt(zone)));
			break;
		case "/gcm_server/register.php":
		case "/gcm_server/unregister.php":
			push(ex, path.endsWith("/register.php"));
			break;
		default:
			if (images.contains(path.substring(1)))
				send(ex, 200, "image/png", png(64, 64, path.hashCode()));
			else
				send(ex, 404, TEXT, "Not found");
		}
	}

	// Recherche par nom ou par numéro dans les trois annuaires
	private String search(String text)
	{
		String t = text.toLowerCase(Locale.ROOT);
		boolean digits = text.matches("\\d+");
		List<Map<String, String>> white = new ArrayList<Map<String, String>>();
		List<Map<String, String>> yellow = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : contacts) {
			String name = c.get("nom") + (c.containsKey("prenom") ? " " + c.get("prenom") : "");
			boolean match = name.toLowerCase(Locale.ROOT).contains(t);
			if (digits && c.containsKey("tel"))
				match |= c.get("tel").replace(" ", "").contains(text);
			if (match)
				(c.containsKey("rubrique") ? yellow : white).add(c);
		}
		List<String> blue = new ArrayList<String>();
		for (Map.Entry<String, String> a : admins.entrySet()) {
			boolean match = a.getValue().toLowerCase(Locale.ROOT).contains(t);
			if (digits)
				for (String[] row : rows.get(a.getKey()))
					match |= row[2].replace(" ", "").contains(text);
			if (match)
				blue.add("{\"n1\":" + str(a.getValue()) + ",\"id_bleu\":" + str(a.getKey()) + "}");
		}
		return "{\"pages_blanches\":" + section(white) + ",\"pages_jaunes\":" + section(yellow)
				+ ",\"pages_bleues\":{\"nb\":\"" + blue.size() + "\",\"data\":[" + String.join(",", blue) + "]}}";
	}

	// Pages jaunes d'une rubrique, filtrées par île / commune si données
	private List<Map<String, String>> byCategory(Map<String, String> q)
	{
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : contacts) {
			if (c.containsKey("rubrique") && c.get("rubrique").equalsIgnoreCase(q.get("R_prof"))
					&& same(q.get("R_ile"), c.get("ile")) && same(q.get("R_commune"), c.get("commune")))
				found.add(c);
		}
		return found;
	}

	private static boolean same(String filter, String value)
	{
		return filter == null || filter.isEmpty() || filter.equalsIgnoreCase(value);
	}

	private String blueRows(String id)
	{
		List<String> items = new ArrayList<String>();
		if (id != null && rows.containsKey(id)) {
			for (String[] row : rows.get(id))
				items.add("{\"des\":" + str(row[1]) + ",\"tel\":" + str(row[2]) + ",\"class\":" + str(row[0])
						+ ",\"ok\":\"1\"}");
		}
		return "[" + String.join(",", items) + "]";
	}

	private String fiche(String id)
	{
		for (Map<String, String> c : contacts) {
			if (c.containsKey("description") && id != null && id.equals(c.get("id_fiche")))
				return "{\"description\":" + str(c.get("description")) + "}";
		}
		return "{}";
	}

	// Serveur push : enregistre / retire un regId
	private void push(HttpExchange ex, boolean register) throws IOException
	{
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, TEXT, "POST only");
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String id = params(body).get("regId");
		if (id == null || id.isEmpty()) {
			send(ex, 400, TEXT, "regId missing");
			return;
		}
		if (register)
			regIds.add(id);
		else
			regIds.remove(id);
		send(ex, 200, TEXT, "OK");
	}

	private static String section(List<Map<String, String>> list)
	{
		List<String> items = new ArrayList<String>();
		for (Map<String, String> c : list)
			items.add(contact(c));
		return "{\"nb\":\"" + list.size() + "\",\"data\":[" + String.join(",", items) + "]}";
	}

	private static String contact(Map<String, String> c)
	{
		List<String> fields = new ArrayList<String>();
		for (String k : KEYS) {
			String v = c.get(k);
			if (v == null)
				continue;
			if (k.equals("emails") || k.equals("sites")) {
				List<String> items = new ArrayList<String>();
				for (String s : v.split(";"))
					items.add(str(s));
				fields.add(str(k) + ":[" + String.join(",", items) + "]");
			} else {
				fields.add(str(k) + ":" + str(v));
			}
		}
		return "{" + String.join(",", fields) + "}";
	}

	// Chaîne JSON ; les apostrophes sont doublées comme le faisait le service.
	// Non-ASCII goes out as a JSON unicode escape: the app decodes with the platform charset.
	private static String str(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.replace("'", "''").toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> params(String raw)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null)
			return m;
		for (String p : raw.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// Image PNG d'une seule couleur tirée de la graine
	private static byte[] png(int w, int h, int seed) throws IOException
	{
		int rgb = (seed * 0x9E3779B9) >>> 8;
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
