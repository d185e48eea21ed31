package org.talrenex.smsgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the external HTTP SMS gateway that core.SMS.sendSMS calls (sms_url in
 * AttendanceManager.properties). The real gateway is not available, so this small local server
 * takes its place: it answers GET /sms?user=..&password=..&api_id=..&to=..&text=..&unicode=1..
 * on localhost, records each accepted message in a file and answers "ID: &lt;id&gt;" per recipient
 * ("ERR: 105, ..." for a recipient whose number is not valid), or one "ERR: ..." line for a
 * rejected request.
 * <p>
 * Settings are read from stubs/sms-gateway.properties (another file can be named with
 * -Dsms-gateway.config=...); each key can be overridden by a system property of the same name.
 */
public class SmsGateway {
	private static final String[] KEYS = {"port", "user", "password", "api_id", "record_file"};

	private final HttpServer server;
	private final Map<String, String> settings = new HashMap<String, String>();
	private final Path recordFile;

	private SmsGateway() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("sms-gateway.config", "stubs/sms-gateway.properties"))) {
			p.load(in);
		}
		for (String key : KEYS)
			settings.put(key, System.getProperty("sms-gateway." + key, p.getProperty("sms-gateway." + key)));
		recordFile = Paths.get(settings.get("record_file")).toAbsolutePath();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(settings.get("port"))), 0);
		server.createContext("/sms", this::handle);
	}

	/** Starts a gateway with the current settings and returns it. */
	public static SmsGateway start() throws IOException {
		SmsGateway gateway = new SmsGateway();
		gateway.server.start();
		return gateway;
	}

	/** Stops this gateway at once. */
	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SmsGateway gateway = start();
		System.out.println("SMS gateway stand-in listening on http://localhost:" + gateway.server.getAddress().getPort()
				+ "/sms?, recording messages in " + gateway.recordFile);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = answer(parse(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	private synchronized String answer(Map<String, String> params) throws IOException {
		for (String key : new String[] {"user", "password", "api_id"})
			if (!settings.get(key).equals(params.get(key)))
				return "ERR: 001, Authentication failed\n";
		String to = params.getOrDefault("to", "").trim(), text = params.getOrDefault("text", "");
		if (to.isEmpty() || text.isEmpty())
			return "ERR: 002, Missing parameter to or text\n";
		if ("1".equals(params.get("unicode"))) {
			if (!text.matches("([0-9a-fA-F]{4})+"))
				return "ERR: 003, Text is not valid UTF-16 hex\n";
			byte[] bytes = new byte[text.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
			text = new String(bytes, StandardCharsets.UTF_16BE);
		}
		String escaped = text.replace("\r", "\\r").replace("\n", "\\n");
		StringBuilder lines = new StringBuilder(), ids = new StringBuilder();
		for (String number : to.split(",")) {
			if (number.trim().isEmpty())
				continue;
			// Like the real gateway, a destination that is not a whole international number (digits
			// only, longer than a country code, at most 15) is refused for that recipient.
			if (!number.trim().matches("[0-9]{4,15}")) {
				ids.append("ERR: 105, Invalid Destination Address, To: ").append(number.trim()).append('\n');
				continue;
			}
			lines.append(number.trim()).append('\t').append(escaped).append('\n');
			ids.append("ID: ").append(UUID.randomUUID().toString().replace("-", "")).append('\n');
		}
		if (ids.length() == 0)
			return "ERR: 002, Missing parameter to or text\n";
		Path parent = recordFile.getParent();
		if (parent != null)
			Files.createDirectories(parent);
		Files.write(recordFile, lines.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return ids.toString();
	}
}
