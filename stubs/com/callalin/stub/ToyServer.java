/*
 * Stand-in for the platform ("toy") server, used by the tests and the example: a small HTTP server
 * on 127.0.0.1 at a free port (the JDK's com.sun.net.httpserver). It answers the paths the SDK's
 * request classes send, computing each answer from the request and its in-memory state. Bolt
 * paths take and give bodies encrypted with the caller's npsn (the SDK's own NXCrypto); paths
 * under /push, /store and /lego are plain JSON; /page serves small HTML pages, a registered page
 * with the text its endpoint answers from the query. Each area's endpoints are in a
 * ToyServer<Area> class beside this one.
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ToyServer {

	public interface Endpoint {
		JsonObject handle(Exchange ex) throws Exception;
	}

	/** One request as an endpoint sees it. */
	public class Exchange {
		public String path;
		public JsonObject body;
		public long npsn;
		public String serviceKey;
		public String token;
		public Headers headers;

		/** The caller's account; its token must be the one last issued, else the token has expired. */
		public Account account() throws TokenExpired {
			Account account = accountByNpsn(npsn);
			if (account == null || account.token == null || !account.token.equals(token))
				throw new TokenExpired();
			return account;
		}
	}

	public static class TokenExpired extends Exception {
	}

	/** An answer with an HTTP error status and a plain JSON body. */
	public static class HttpFailure extends Exception {
		final int status;
		final JsonObject body;

		public HttpFailure(int status, JsonObject body) {
			this.status = status;
			this.body = body;
		}
	}

	public static class Account {
		public String id;
		public String pw;
		public long npsn;
		public String token;
		public String umKey;
		public int loginType;
		public boolean needAuth;
		public long nexonSN;
		// account states a test may set (ToyServerAccount answers them at sign-in)
		public boolean withdrawing;
		public boolean otherDevice;
		public String channelingUrl;
	}

	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	private final Map<Long, Account> accounts = new ConcurrentHashMap<Long, Account>();
	private final AtomicLong npsnCounter = new AtomicLong(1000);

	private ToyServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::serve);
		register("/sdk/createNPToken.nx", ex -> {
			Account account = accountByNpsn(ex.npsn);
			if (account == null)
				return fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Unknown npsn.", String.valueOf(ex.npsn));
			JsonObject result = new JsonObject();
			result.addProperty("npToken", issueToken(account));
			return ok(result);
		});
		ToyServerLego.register(this);
		ToyServerAuth.register(this);
		ToyServerTerms.register(this);
		ToyServerPush.register(this);
		ToyServerPolicy.register(this);
		ToyServerAccount.register(this);
	}

	public static ToyServer start() throws IOException {
		ToyServer server = new ToyServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** A path ending in "/" answers every path in that folder that has no endpoint of its own. */
	public void register(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	// ---- state ----

	public Account addAccount(String id, String pw) {
		Account account = new Account();
		account.id = id;
		account.pw = pw;
		account.npsn = npsnCounter.incrementAndGet();
		accounts.put(account.npsn, account);
		return account;
	}

	public Account accountById(String id) {
		for (Account account : accounts.values())
			if (id != null && id.equals(account.id))
				return account;
		return null;
	}

	public Account accountByNpsn(long npsn) {
		return accounts.get(npsn);
	}

	public String issueToken(Account account) {
		account.token = UUID.randomUUID().toString();
		return account.token;
	}

	/** Makes the account's token stale, as the real server does when a token times out. */
	public void expireToken(long npsn) {
		accounts.get(npsn).token = "expired-" + UUID.randomUUID();
	}

	// ---- answers ----

	public static JsonObject ok(JsonObject result) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorCode", 0);
		answer.addProperty("errorText", "");
		answer.addProperty("errorDetail", "");
		if (result != null)
			answer.add("result", result);
		return answer;
	}

	public static JsonObject fail(int code, String text, String detail) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorCode", code);
		answer.addProperty("errorText", text);
		answer.addProperty("errorDetail", detail);
		return answer;
	}

	// ---- transport ----

	private void serve(HttpExchange http) throws IOException {
		String path = http.getRequestURI().getPath();
		byte[] requestBytes = readAll(http.getRequestBody());
		int status = 200;
		byte[] answer;
		String contentType = "application/json";
		try {
			if (path.startsWith("/page")) {
				contentType = "text/html";
				String text = path.substring("/page".length());
				Endpoint page = endpoints.get(path);
				if (page != null) {
					Exchange ex = new Exchange();
					ex.path = path;
					ex.body = queryOf(http.getRequestURI().getRawQuery());
					try {
						text = page.handle(ex).get("text").getAsString();
					} catch (HttpFailure e) {
						status = e.status;
						text = e.body.get("text").getAsString();
					}
				}
				answer = ("<html><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			} else {
				boolean bolt = !path.startsWith("/push") && !path.startsWith("/store") && !path.startsWith("/lego");
				Exchange ex = new Exchange();
				ex.path = path;
				ex.serviceKey = http.getRequestHeaders().getFirst("serviceKey");
				ex.token = http.getRequestHeaders().getFirst("npToken");
				ex.headers = http.getRequestHeaders();
				String npsn = http.getRequestHeaders().getFirst("npsn");
				ex.npsn = npsn == null ? 0 : Long.parseLong(npsn);
				JsonObject result;
				try {
					byte[] plain = bolt && requestBytes.length > 0 ? new NXCrypto().decrypt(requestBytes, NXToyCryptoType.NPSN, ex.npsn) : requestBytes;
					JsonElement body = JsonParser.parseString(plain.length == 0 ? "{}" : new String(plain, StandardCharsets.UTF_8));
					ex.body = body.getAsJsonObject();
				} catch (Exception e) {
					throw new HttpFailure(400, errorBody(path, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request body.", String.valueOf(e)));
				}
				Endpoint endpoint = endpoints.get(path);
				if (endpoint == null)
					endpoint = endpoints.get(path.substring(0, path.lastIndexOf('/') + 1));
				if (endpoint == null)
					throw new HttpFailure(404, errorBody(path, NXToyErrorCode.INVALID_ARGS.getCode(), "Unknown path.", path));
				try {
					result = endpoint.handle(ex);
				} catch (TokenExpired e) {
					result = fail(NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode(), "Token expired.", path);
				}
				answer = result.toString().getBytes(StandardCharsets.UTF_8);
				if (bolt)
					answer = new NXCrypto().encrypt(answer, NXToyCryptoType.NPSN, ex.npsn);
			}
		} catch (HttpFailure e) {
			status = e.status;
			answer = e.body.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			answer = errorBody(path, NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), "Internal server error.", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
		}
		http.getResponseHeaders().set("Content-Type", contentType);
		http.sendResponseHeaders(status, answer.length);
		OutputStream out = http.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** A page request's query parameters, each as a string. */
	private static JsonObject queryOf(String rawQuery) throws UnsupportedEncodingException {
		JsonObject query = new JsonObject();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.addProperty(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		return query;
	}

	/** An error body with the field names of the backend the path belongs to. */
	private static JsonObject errorBody(String path, int code, String text, String detail) {
		String[] names = path.startsWith("/push") ? new String[] {"errorCode", "error", "errorDescription"}
				: path.startsWith("/store") ? new String[] {"error_code", "error", "error_description"}
				: new String[] {"errorCode", "errorText", "errorDetail"};
		JsonObject body = new JsonObject();
		body.addProperty(names[0], code);
		body.addProperty(names[1], text);
		body.addProperty(names[2], detail);
		return body;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
