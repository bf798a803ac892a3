/*
 * Stand-in for the body shop's server, which can't be had here. It answers the app's form
 * posts under /api/ with JSON:
 *   login (username, password): checked against the accounts given on the command line; a
 *     match gets a fresh token, {"success":true,"api_token":...}, else {"success":false}.
 *   <type>-works (api_token, vin, start_time, end_time, elapsed_time): with a token that it
 *     handed out, the row is recorded and printed, {"success":true}; else {"success":false}.
 *   logout (api_token): drops the token, {"success":true} when it was known.
 * Run alone: java stubs/server/shopserver/ShopServer.java <port> <user:password>...
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ShopServer {

	private final Map<String, String> accounts = new HashMap<>();
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Each recorded work row: its form fields and its "type", such as "body-works". */
	public final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public ShopServer(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> form = parseForm(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		boolean success = false;
		String extra = "";
		if (path.equals("login")) {
			String password = accounts.get(form.get("username"));
			if (password != null && password.equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				success = true;
				extra = ",\"api_token\":\"" + token + "\"";
			}
		} else if (path.equals("logout")) {
			success = tokens.remove(form.get("api_token"));
		} else if (path.endsWith("-works") && tokens.contains(form.get("api_token"))) {
			form.put("type", path);
			rows.add(form);
			System.out.println("recorded " + form);
			success = true;
		}
		byte[] body = ("{\"success\":" + success + extra + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = new ShopServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("shop server stand-in on http://127.0.0.1:" + server.port());
	}
}
