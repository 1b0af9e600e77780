/*
 * Answers local HTTPS check requests from a codes file, recording each parsed request in lastCheck
 * and replying with result 0 and the award on a code's first use, 4 on reuse, 3 for an unknown
 * code, and 1 or 2 for malformed or code-less requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the exchange server (api.example:8099), which can't be had here.
 * Answers GET /pushapp/exchange?action=excode&content=... over HTTPS on 127.0.0.1,
 * redeeming each code of a codes file (one "CODE award" a line) once. Its certificate
 * is the default key store's (javax.net.ssl.keyStore).
 */
public class ExchangeServer {
	private final HttpsServer server;
	private final Map<String, String> awards = new HashMap<String, String>();
	private final Set<String> used = new HashSet<String>();
	public volatile JSONObject lastCheck = null; //the last check received

	public ExchangeServer(int port, Path codesFile) throws IOException, NoSuchAlgorithmException {
		for (String line : Files.readAllLines(codesFile, StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2)
				awards.put(parts[0], parts[1]);
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/pushapp/exchange", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject reply;
		try {
			reply = check(ex.getRequestURI().getQuery());
		} catch (Exception e) {
			reply = reply(1, "errMsg", "bad content: " + e.getMessage());
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject check(String query) throws Exception {
		String prefix = "action=excode&content=";
		if (query == null || !query.startsWith(prefix) || query.length() < prefix.length() + 2)
			return reply(1, "errMsg", "bad request");
		//the client sent the object's {} as []
		lastCheck = new JSONObject("{" + query.substring(prefix.length() + 1, query.length() - 1) + "}");
		String code = lastCheck.optString("excode");
		if (code.isEmpty())
			return reply(2, "errMsg", "missing excode");
		if (!awards.containsKey(code))
			return reply(3, "errMsg", "unknown excode");
		if (!used.add(code))
			return reply(4, "errMsg", "excode already used");
		return reply(0, "awardobj", awards.get(code));
	}

	private static JSONObject reply(int result, String key, String value) {
		return new JSONObject(Map.of("result", result, key, value));
	}
}
