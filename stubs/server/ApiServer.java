/*
 * Stand-in for the API server at https://service.example:443 that ConnectionManager calls (the
 * maker's server, which cannot be had). A JDK HttpsServer on 127.0.0.1:443 with a self-signed key
 * for service.example (service.p12 beside this file), answering from its own small data
 * (api-data.json beside this file) and from what each request carries. A run reaches it through
 * settings only: the hosts file beside this file as jdk.net.hosts.file and service.p12 as the
 * trust store (see the README).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the oauth, user, release and transceiver calls of ConnectionManager. Requests are
 * handled one at a time on the server's dispatcher thread.
 */
public final class ApiServer {
	private static final String DIR = "stubs/server/";
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpsServer server;
	private static JsonObject data;
	/** Issued access tokens and their expiry in epoch seconds. */
	private static final Map<String, Long> tokens = new HashMap<>();

	private ApiServer() {
	}

	/**
	 * Starts the server once. When port 443 is already taken, the server is taken to be running
	 * already, started by another Robolectric sandbox of the same JVM.
	 */
	public static synchronized void start() throws IOException, GeneralSecurityException {
		if (server != null) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(Paths.get(DIR + "api-data.json"))) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "service.p12")) {
			store.load(in, STORE_PASSWORD);
		}
		// The JDK's own TLS, whatever provider a Robolectric sandbox puts first
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keys.getKeyManagers(), null, null);
		// The JDK's TLS reads its named groups once, through the first provider; Conscrypt, which a
		// Robolectric sandbox puts first, cannot read them, so it is set aside meanwhile.
		Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		try {
			ssl.createSSLEngine();
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			return;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ApiServer::handle);
		server.start();
	}

	/**
	 * An error answer: the status and the {"error", "error_description"} body that ConnectionTask
	 * reads.
	 */
	static final class ApiError extends Exception {
		final int status;
		final String error;

		ApiError(int status, String error, String description) {
			super(description);
			this.status = status;
			this.error = error;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), parseForm(form),
					exchange.getRequestHeaders().getFirst("Authorization")).toString();
		} catch (ApiError e) {
			status = e.status;
			JsonObject error = new JsonObject();
			error.addProperty("error", e.error);
			error.addProperty("error_description", e.getMessage());
			body = error.toString();
		} catch (RuntimeException e) {
			status = 500;
			body = "Internal Server Error";
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 500 ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	private static JsonElement answer(String method, String path, Map<String, String> form, String authorization)
			throws ApiError {
		String route = method + " " + path;
		if (route.equals("POST /oauth/token")) {
			return token(form);
		}
		if (route.equals("GET /latest-releases/android/")) {
			// The setting server.stable announces another stable release than the data file's.
			JsonObject releases = data.getAsJsonObject("releases").deepCopy();
			releases.addProperty("stable", System.getProperty("server.stable", releases.get("stable").getAsString()));
			return wrap(releases);
		}
		if (!path.startsWith("/api/v1.1/")) {
			throw new ApiError(404, "not_found", "No such resource");
		}
		Long expires = tokens.get(authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
		if (expires == null || expires < now()) {
			throw new ApiError(401, "invalid_token", "The access token is missing or has expired");
		}
		if (path.equals("/api/v1.1/users/me")) {
			if (method.equals("PUT")) {
				changePassword(form);
			}
			JsonObject profile = data.getAsJsonObject("user").deepCopy();
			profile.remove("password");
			return wrap(profile);
		}

		OpticCodes optic = OpticCodes.read(form.get("code"));
		switch (route) {
			case "POST /api/v1.1/transceivers/X":
				return wrap(optic.info(data));
			case "POST /api/v1.1/brands":
				return wrap(optic.brands(data));
			case "POST /api/v1.1/patches":
				return wrap(optic.patches(data));
			case "POST /api/v1.1/channels":
				return wrap(optic.channels(data));
			default:
				break;
		}
		// PUT /api/v1.1/transceivers/X/{brands|patches|channels}/{id}
		String[] parts = path.split("/");
		if (method.equals("PUT") && parts.length == 7 && path.startsWith("/api/v1.1/transceivers/X/")) {
			String code;
			switch (parts[5]) {
				case "brands":
					code = optic.brandCode(data, parts[6]);
					break;
				case "patches":
					code = optic.patchCode(data, parts[6], form.get("serial_number"));
					break;
				case "channels":
					code = optic.tuneCode(data, parts[6]);
					break;
				default:
					throw new ApiError(404, "not_found", "No such resource");
			}
			JsonArray codes = new JsonArray();
			codes.add(code);
			JsonObject answer = new JsonObject();
			answer.add("codes", codes);
			return wrap(answer);
		}
		throw new ApiError(404, "not_found", "No such resource");
	}

	private static JsonObject token(Map<String, String> form) throws ApiError {
		JsonObject user = data.getAsJsonObject("user");
		if (!"password".equals(form.get("grant_type"))) {
			throw new ApiError(400, "unsupported_grant_type", "Only the password grant is supported");
		}
		if (!user.get("username").getAsString().equals(form.get("username"))
				|| !user.get("password").getAsString().equals(form.get("password"))) {
			throw new ApiError(401, "invalid_client", "The user credentials were incorrect");
		}
		String token = new BigInteger(160, RANDOM).toString(16);
		long expires = now() + data.get("token_ttl").getAsLong();
		tokens.put(token, expires);
		JsonObject answer = new JsonObject();
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("access_token", token);
		answer.addProperty("expires", expires);
		return answer;
	}

	private static void changePassword(Map<String, String> form) throws ApiError {
		String password = form.get("password");
		if (password == null || password.isEmpty() || !password.equals(form.get("password_confirmation"))) {
			throw new ApiError(422, "validation_error", "The password confirmation does not match");
		}
		data.getAsJsonObject("user").addProperty("password", password);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static JsonObject wrap(JsonElement content) {
		JsonObject answer = new JsonObject();
		answer.add("data", content);
		return answer;
	}
}
