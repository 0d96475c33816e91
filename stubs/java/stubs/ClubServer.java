package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the club's server, api.example and community-host.example, which can't be had here.
 * It answers HTTPS on 127.0.0.1:443 with the key pair of javax.net.ssl.trustStore, keeps its store
 * in memory, loaded from a data file (stubs/data.txt or another), and builds every answer from that
 * store; the posting calls change it. Its sign-in (login, createAccount) is a plain stand-in.
 */
public class ClubServer {
	private static final String[] VOTES = {"iDislikeNum", "iDontcareNum", "iLikeNum"};
	/** Kind of rows, e.g. "poll", to the rows, each a field name to its text. */
	private final Map<String, List<Map<String, String>>> store = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final SimpleDateFormat dates = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	private HttpsServer server;

	/**
	 * A line "[kind] field|field|..." names the fields of the rows of that kind that follow, one a
	 * line, their values split by "|"; an empty value is a field that is left out.
	 */
	public ClubServer(String dataFile) throws IOException {
		dates.setTimeZone(TimeZone.getTimeZone("GMT"));
		String kind = null;
		String[] fields = null;
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				kind = line.substring(1, line.indexOf(']'));
				fields = line.substring(line.indexOf(']') + 1).trim().split("\\|");
				continue;
			}
			String[] values = line.split("\\|", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < fields.length; i++) {
				row.put(fields[i], values[i]);
			}
			rows(kind).add(row);
		}
	}

	public List<Map<String, String>> rows(String kind) {
		return store.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	public void start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/secure/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
		}
		String answer;
		String name = exchange.getRequestURI().getPath().substring("/secure/".length());
		try {
			switch (name) {
			case "getNews":
				answer = xml("news", "item", page(newest("news", "pubDate"), (Integer.parseInt(query.get("page")) - 1) * 10));
				break;
			case "rencontres":
				answer = xml("rencontres", "match", rows("match"));
				break;
			case "incidents":
				answer = xml("incidents", "incident", find("incident", "matchRef", query.get("matchRef")));
				break;
			case "getPolls":
				answer = xml("polls", "poll", page(newest("poll", "date"), Integer.parseInt(query.getOrDefault("min", "0"))));
				break;
			case "getCommunity":
				answer = xml("communities", "community", page(newest("community", "date"), Integer.parseInt(query.getOrDefault("min", "0"))));
				break;
			case "login":
			case "createAccount":
				answer = signIn(exchange, name, query.get("user"), query.get("password"));
				break;
			default:
				answer = post(name, query, sessions.get(session(exchange.getRequestHeaders().getFirst("Cookie"))));
			}
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String signIn(HttpExchange exchange, String name, String user, String password) {
		List<Map<String, String>> accounts = find("account", "user", user);
		if (user.isEmpty() || password.isEmpty()) return "failed";
		if (name.equals("login") ? accounts.isEmpty() || !accounts.get(0).get("password").equals(password) : !accounts.isEmpty()) {
			return "failed";
		}
		if (accounts.isEmpty()) {
			Map<String, String> account = new LinkedHashMap<>();
			account.put("user", user);
			account.put("password", password);
			account.put("banished", "0");
			rows("account").add(account);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
		return "ok";
	}

	private static String session(String cookie) {
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			if (part.trim().startsWith("session=")) return part.trim().substring("session=".length());
		}
		return null;
	}

	private String post(String name, Map<String, String> query, String user) {
		if (user == null) return "not logged in";
		if (find("account", "user", user).get(0).get("banished").equals("1")) return "banish";
		try {
			return change(name, query, user);
		} catch (RuntimeException e) {
			return "failed";
		}
	}

	/** An unknown id or a bad score throws, and is answered "failed". */
	private String change(String name, Map<String, String> query, String user) {
		Map<String, String> row = new LinkedHashMap<>();
		switch (name) {
		case "addPoll":
			if (query.get("title").isEmpty()) return "failed";
			row.put("id", String.valueOf(rows("poll").size() + 1));
			row.put("user", user);
			row.put("title", query.get("title"));
			row.put("date", dates.format(new Date()));
			row.put("lastComment", "");
			for (String count : new String[] {"iLikeNum", "iDislikeNum", "iDontcareNum", "nbComments"}) {
				row.put(count, "0");
			}
			rows("poll").add(row);
			return "ok";
		case "addVote":
			Map<String, String> poll = find("poll", "id", query.get("pollId")).get(0);
			String count = VOTES[Integer.parseInt(query.get("score")) + 1];
			poll.put(count, String.valueOf(Integer.parseInt(poll.get(count)) + 1));
			return "ok";
		case "addCommunity":
			if (query.get("message").isEmpty()) return "failed";
			row.put("id", String.valueOf(rows("community").size() + 1));
			row.put("user", user);
			row.put("message", query.get("message"));
			row.put("date", dates.format(new Date()));
			row.put("link", query.get("link"));
			row.put("verifiedUser", "0");
			rows("community").add(row);
			return "ok";
		case "addAbusePoll":
		case "addAbuse":
			String kind = name.equals("addAbuse") ? "community" : "poll";
			String id = query.get(name.equals("addAbuse") ? "messageId" : "pollId");
			find(kind, "id", id).get(0);
			row.put("kind", kind);
			row.put("id", id);
			row.put("user", user);
			rows("abuse").add(row);
			return "ok";
		default:
			return null;
		}
	}

	private List<Map<String, String>> find(String kind, String field, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> row : rows(kind)) {
			if (row.get(field).equals(value)) found.add(row);
		}
		return found;
	}

	private List<Map<String, String>> newest(String kind, String field) {
		List<Map<String, String>> sorted = new ArrayList<>(rows(kind));
		sorted.sort((a, b) -> date(b.get(field)).compareTo(date(a.get(field))));
		return sorted;
	}

	private Date date(String text) {
		try {
			return dates.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	private static List<Map<String, String>> page(List<Map<String, String>> rows, int from) {
		return rows.subList(Math.min(from, rows.size()), Math.min(from + 10, rows.size()));
	}

	private static String xml(String root, String element, List<Map<String, String>> rows) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">");
		for (Map<String, String> row : rows) {
			xml.append('<').append(element).append('>');
			for (Map.Entry<String, String> field : row.entrySet()) {
				if (field.getValue().isEmpty()) continue;
				String value = field.getValue().replace("&", "&amp;").replace("<", "&lt;");
				xml.append('<').append(field.getKey()).append('>').append(value).append("</").append(field.getKey()).append('>');
			}
			xml.append("</").append(element).append('>');
		}
		return xml.append("</").append(root).append('>').toString();
	}
}
