/*
 * Runs a loopback HTTP server whose handler decodes each form body, trims every value, and picks
 * the operation from the last path segment. Operations look up entries keyed by requestID or
 * tokenHID in the loaded properties, holding the lock on that map while they read or change it.
 * Changes are never written back to the file. A null answer or any exception gives an empty 404;
 * otherwise the answer is written as properties text with status 200.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the key-management web service that TMServiceCaller calls. Each operation is a
 * POST to /tm/<operation> with its parameters as a form; the answer is a properties text, or 404
 * when the service refuses. The data file holds requests (request.<request ID>.<field>) and
 * tokens (token.<HID>.soPin, .unblockCode, .userPin); what the calls change is kept in memory
 * while the service runs. Certificates are issued by its own CertificateAuthority.
 *
 * Usage: TokenManagementService <port> <data file>
 */
public class TokenManagementService {

	private static final String[] REQUEST_FIELDS = { "name", "id", "orgName", "appType", "certStatus", "userStatus", "tokenPin", "tokenHID" };

	private final Properties data = new Properties();
	private final CertificateAuthority ca;
	private final HttpServer server;

	public TokenManagementService(int port, String dataFile) throws Exception {
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(in);
		}
		ca = new CertificateAuthority("Sample Token CA");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tm/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8).trim());
			}
		}
		String path = exchange.getRequestURI().getPath();
		Properties answer;
		try {
			synchronized (data) {
				answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = null;
		}
		OutputStream out = exchange.getResponseBody();
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, 0);
			answer.store(out, null);
		}
		out.close();
	}

	/** The answer to one operation, or null when the service refuses it. */
	private Properties answer(String operation, Map<String, String> form) throws Exception {
		Properties answer = new Properties();
		String request = "request." + form.get("requestID") + ".";
		String token = "token." + form.get("tokenHID") + ".";
		switch (operation) {
		case "getUser":
			if (data.getProperty(request + "name") == null) {
				return null;
			}
			for (String field : REQUEST_FIELDS) {
				copy(request + field, answer, field);
			}
			return answer;
		case "getSOPIN":
			return copy(token + "soPin", answer, "soPin");
		case "genCert":
			if (data.getProperty(request + "name") == null) {
				return null;
			}
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(form.get("publicKey"))));
			long now = System.currentTimeMillis();
			byte[] cert = ca.issue(CertificateAuthority.subject(data.getProperty(request + "name"), data.getProperty(request + "id"),
					data.getProperty(request + "orgName")), key, new Date(now - CertificateAuthority.DAY), new Date(now + 730 * CertificateAuthority.DAY)).getEncoded();
			answer.setProperty("cert", Base64.getEncoder().encodeToString(cert));
			return answer;
		case "updateCertInjection":
			if (data.getProperty(request + "name") == null) {
				return null;
			}
			data.setProperty(request + "injected", "true");
			return status(answer);
		case "setSOPin":
			data.setProperty(token + "soPin", form.get("soPin"));
			return status(answer);
		case "getUserPIN":
			String code = data.getProperty(token + "unblockCode");
			if (code == null || !code.equals(form.get("unblockCode"))) {
				return null;
			}
			copy(token + "soPin", answer, "soPin");
			return copy(token + "userPin", answer, "tokenPin");
		case "resetUnblockCode":
			data.remove(token + "unblockCode");
			return status(answer);
		default:
			return null;
		}
	}

	private Properties copy(String key, Properties answer, String field) {
		if (data.getProperty(key) == null) {
			return null;
		}
		answer.setProperty(field, data.getProperty(key));
		return answer;
	}

	private static Properties status(Properties answer) {
		answer.setProperty("status", "0");
		return answer;
	}

	public static void main(String[] args) throws Exception {
		TokenManagementService service = new TokenManagementService(Integer.parseInt(args[0]), args[1]);
		System.out.println("Key-management service stand-in at http://127.0.0.1:" + service.getPort() + "/tm");
	}
}
