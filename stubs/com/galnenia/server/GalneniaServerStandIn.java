/*
 * Stand-in for the Galnenia servers, for runs and tests on this machine: the account server
 * (createAccount, checkToken, refreshToken), the integration API (registrationPrepareMail,
 * requestPasswordReset, requestMailAccountRevise, getIntegrationAuth, getLegacyAuth) and the two
 * maintenance files. One JDK HTTP server on 127.0.0.1; accounts live in memory. Each answer is one
 * JSON line, chosen by the last part of the request path.
 *
 * Start: java -cp target/classes com.galnenia.server.GalneniaServerStandIn PORT [MAINTENANCE]
 */
package com.galnenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GalneniaServerStandIn implements HttpHandler {
	static final long TOKEN_LIFE_MS = 30L * 24 * 60 * 60 * 1000;

	/** One account: its ID and token, and the mail address and password bound to it. */
	public static class Account {
		public final String id;
		public String token;
		public long tokenExpiry;
		public String mail;
		public String password;
		public boolean banned;
		public boolean legacyAuthDone;
		/** Platform code to whether its entry may be used. */
		public final Map<String, Boolean> platforms = new LinkedHashMap<String, Boolean>();

		Account(String id) {
			this.id = id;
		}
	}

	public volatile boolean maintenance;
	private final HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> masterTokens = new HashMap<String, Account>();
	private int nextId = 100001;

	public GalneniaServerStandIn(int port, boolean maintenance) throws IOException {
		this.maintenance = maintenance;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	/** Starts serving and returns the port. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		GalneniaServerStandIn stub = new GalneniaServerStandIn(Integer.parseInt(args[0]), args.length > 1 && Boolean.parseBoolean(args[1]));
		System.out.println("Galnenia servers' stand-in on http://127.0.0.1:" + stub.start() + "/");
	}

	/** The account with this ID or mail address, or null. */
	public synchronized Account account(String idOrMail) {
		for (Account a : accounts.values()) {
			if (a.id.equals(idOrMail) || idOrMail.equals(a.mail)) return a;
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
		p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String body;
		synchronized (this) {
			body = answer(path.substring(path.lastIndexOf('/') + 1), p);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private String answer(String api, Map<String, String> p) {
		Account a;
		switch (api) {
		case "authMaintenance.json":
		case "authMaintenanceTest.json":
			return "{\"status\":" + maintenance + "}";
		case "createAccount":
			a = new Account(String.valueOf(nextId++));
			accounts.put(a.id, a);
			issueToken(a);
			return "{\"result\":true,\"galnenia_id\":\"" + a.id + "\",\"galnenia_token\":\"" + a.token + "\"}";
		case "checkToken":
			a = liveAccount(null, p.get("galnenia_token"));
			return a == null ? "{\"result\":false}" : "{\"result\":true,\"galnenia_id\":\"" + a.id + "\"}";
		case "refreshToken":
			a = liveAccount(p.get("galnenia_id"), p.get("galnenia_token"));
			if (a == null) return "{\"result\":false}";
			issueToken(a);
			return "{\"result\":true,\"galnenia_token\":\"" + a.token + "\"}";
		case "registrationPrepareMail":
			return resultCode(register(p));
		case "requestPasswordReset":
			return resultCode(account(p.getOrDefault("account", "")) == null ? "20002" : "00000");
		case "requestMailAccountRevise":
			return resultCode(revise(p));
		case "getIntegrationAuth":
			return integrationAuth(p);
		case "getLegacyAuth":
			return resultCode(legacyAuth(p));
		default:
			return null;
		}
	}

	private String register(Map<String, String> p) {
		String mail = p.getOrDefault("mail_address", "");
		Account a = liveAccount(p.get("galnenia_id"), p.get("galnenia_token"));
		if (a == null || mail.isEmpty() || p.getOrDefault("password", "").isEmpty()) return "10001";
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "40003";
		if (a.mail != null) return "40002";
		if (account(mail) != null) return "40001";
		a.mail = mail;
		a.password = p.get("password");
		a.platforms.put(p.getOrDefault("platform_code", "android"), true);
		return "00000";
	}

	private String revise(Map<String, String> p) {
		for (String key : new String[] { "after_mail_address", "after_password", "mail_address", "password", "galnenia_id" }) {
			if (p.getOrDefault(key, "").isEmpty()) return "10001";
		}
		Account a = account(p.get("mail_address"));
		if (a == null) return "20001";
		if (!p.get("password").equals(a.password)) return "40005";
		if (!a.id.equals(p.get("galnenia_id"))) return "40004";
		Account other = account(p.get("after_mail_address"));
		if (other != null && other != a) return "40001";
		a.mail = p.get("after_mail_address");
		a.password = p.get("after_password");
		return "00000";
	}

	private String integrationAuth(Map<String, String> p) {
		Account a = account(p.getOrDefault("account", ""));
		if (a == null || !p.getOrDefault("password", "").equals(a.password)) return "{\"status\":false}";
		if (a.banned) return "{\"status\":true,\"ban\":true}";
		String masterToken = UUID.randomUUID().toString().replace("-", "");
		masterTokens.put(masterToken, a);
		StringBuilder json = new StringBuilder("{\"status\":true,\"ban\":false,\"master\":{\"status\":true,\"token\":\"" + masterToken + "\",\"remaining_time\":3600}");
		for (Map.Entry<String, Boolean> platform : a.platforms.entrySet()) {
			json.append(",\"").append(platform.getKey()).append("\":{\"status\":").append(platform.getValue())
					.append(",\"token\":\"").append(a.token).append("\",\"remaining_time\":")
					.append((a.tokenExpiry - System.currentTimeMillis()) / 1000).append('}');
		}
		return json.append('}').toString();
	}

	private String legacyAuth(Map<String, String> p) {
		String token = p.getOrDefault("token", "");
		String platform = p.getOrDefault("platform_code", "");
		if (token.isEmpty() || platform.isEmpty()) return "10002";
		Account a = masterTokens.get(token);
		if (a == null) return "20001";
		if (!a.platforms.containsKey(platform)) return "20002";
		if (a.legacyAuthDone) return "20003";
		a.legacyAuthDone = true;
		return "00000";
	}

	/* IDが一致し（idがnullなら問わない）、トークンが有効なアカウント */
	private Account liveAccount(String id, String token) {
		for (Account a : accounts.values()) {
			if (a.token.equals(token) && (id == null || a.id.equals(id)) && a.tokenExpiry > System.currentTimeMillis()) return a;
		}
		return null;
	}

	private static void issueToken(Account a) {
		a.token = UUID.randomUUID().toString().replace("-", "");
		a.tokenExpiry = System.currentTimeMillis() + TOKEN_LIFE_MS;
	}

	private static String resultCode(String code) {
		return "{\"result\":" + code.equals("00000") + ",\"result_code\":\"" + code + "\"}";
	}

	private static Map<String, String> params(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty()) return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
