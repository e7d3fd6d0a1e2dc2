// Ersatz für die Server des Herstellers: Anmeldung (IFX.php) und Push (push/PushTest.php) über HTTPS
// auf diesem Rechner (Port 443); die Host-Namen zeigen über stubs/hosts hierher.
// Datenordner, beim Start genannt:
//   users.txt            Name;Passwort, einer je Zeile
//   servers.txt          weitere Anmeldeserver, genannt bei unbekanntem Benutzer
//   <Name>/settings.txt  Einstellungen des Benutzers (fehlt: NOFILE), daneben seine Dateien (inst=2)
//   messages.txt         Name;dd.MM.yyyy HH:mm Text, eine Nachricht je Zeile
//   <Ordner>/...         das Gleiche für einen Anmeldeserver unter https://<Host>/<Ordner>
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
	public static final String KEYSTORE = "target/vendor-server.p12";
	private static final char[] PASS = "vendorstub".toCharArray();

	private final File data;
	private final HttpsServer server;
	// Angemeldete Geräte: regid -> Benutzer
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	// Gelesene Nachrichten: Zeilennummern in messages.txt
	private final Set<Integer> read = ConcurrentHashMap.newKeySet();
	// Aufgerufene Links (Pfad und Query), der Reihe nach
	public final List<String> links = new CopyOnWriteArrayList<>();

	public VendorServer(File data) throws Exception {
		this.data = data;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		links.add(ex.getRequestURI().toString());
		Map<String, String> p = new HashMap<>();
		params(ex.getRequestURI().getRawQuery(), p);
		params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);

		byte[] answer = null;
		if (path.endsWith("/push/PushTest.php")) {
			answer = push(p).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/IFX.php")) {
			File dir = new File(data, path.substring(0, path.length() - "/IFX.php".length()));
			String name = p.getOrDefault("auth_usr", "");
			String pw = password(dir, name);
			if ("1".equals(p.get("inst"))) {
				answer = login(dir, name, pw, p.get("auth_pwd")).getBytes(StandardCharsets.UTF_8);
			} else if (pw != null && pw.equals(p.get("auth_pwd"))) {
				File file = new File(new File(dir, name), p.getOrDefault("fn", ""));
				if (file.isFile())
					answer = Files.readAllBytes(file.toPath());
			}
		}

		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}

	private String login(File dir, String name, String pw, String given) throws IOException {
		// Zweite Zeile: der Benutzername; die App liest ab der dritten Zeile
		if (pw == null)
			return "UNNOTFOUND\n" + name + "\n" + String.join("\n", lines(new File(dir, "servers.txt")));
		if (!pw.equals(given))
			return "WRONGPWD\n";
		File settings = new File(new File(dir, name), "settings.txt");
		if (!settings.isFile())
			return "NOFILE\n";
		return "OK\n" + name + "\n" + new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
	}

	private String push(Map<String, String> p) throws IOException {
		String action = p.getOrDefault("action", "");
		String regid = p.getOrDefault("regid", "");
		if (action.equals("register")) {
			devices.put(regid, p.getOrDefault("user", ""));
			return "OK";
		}
		// getMessage: ungelesene Nachrichten des Benutzers dieses Geräts; setMessagesRead: als gelesen merken
		String user = devices.get(regid);
		StringBuilder res = new StringBuilder();
		List<String> messages = lines(new File(data, "messages.txt"));
		for (int i = 0; i < messages.size(); i++) {
			String line = messages.get(i);
			if (user == null || !line.startsWith(user + ";") || read.contains(i))
				continue;
			if (action.equals("getMessage"))
				res.append(URLEncoder.encode(line.substring(user.length() + 1), StandardCharsets.UTF_8)).append('\n');
			else if (action.equals("setMessagesRead"))
				read.add(i);
		}
		return res.toString();
	}

	private static String password(File dir, String name) throws IOException {
		for (String line : lines(new File(dir, "users.txt"))) {
			if (line.startsWith(name + ";"))
				return line.substring(name.length() + 1);
		}
		return null;
	}

	private static List<String> lines(File file) throws IOException {
		List<String> res = new ArrayList<>();
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					res.add(line.trim());
		}
		return res;
	}

	private static void params(String s, Map<String, String> p) {
		// Formulardaten; der erste Wert eines Namens gilt
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0)
				p.putIfAbsent(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
