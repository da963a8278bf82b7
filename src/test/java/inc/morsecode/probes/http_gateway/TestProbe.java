package inc.morsecode.probes.http_gateway;

import inc.morsecode.NDS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the probe once for all tests: the shipped config on a free port, and
 * a cache holding four clients last seen 10 seconds, 5 minutes and an hour ago,
 * and a second heartbeat watch, before robot so that the bus commands reach robot.
 */
public class TestProbe {

	private static int port;

	public static synchronized void start() throws Exception {
		// Only one probe runs per JVM: a nonzero port marks it as started, and later calls return.
		if (port != 0) {
			return;
		}
		// Binding port 0 lets the system pick a free port, which is released before the probe
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Config and cache go to a temporary folder, so the shipped files are never changed.
		File folder = Files.createTempDirectory("http_gateway").toFile();
		NDS config = NDS.parse(Files.readString(new File("http_gateway.cfg").toPath()));
		config.seek("setup").set("port", port);
		config.seek("setup").set("cache", new File(folder, "http_gateway.cache").getPath());
		NDS endpoints = config.seek("endpoints");
		// robot is deleted and added again at the end, so watch, with the same class, comes before
		// it in endpoints.
		NDS robot = (NDS) endpoints.delete("robot");
		endpoints.seek("watch", true).set("class", robot.get("class"));
		endpoints.add(robot);
		NDS cache = new NDS();
		// "shop\\till" is the name shop\till, with one backslash.
		for (String[] client : new String[][] { { "fresh", "10" }, { "late", "300" }, { "gone", "3600" }, { "shop\\till", "3600" } }) {
			NDS section = cache.seek("robot/registered-clients/" + client[0], true);
			section.set("source", client[0]);
			section.set("ttl", 150);
			// last_seen is in milliseconds: now minus the given seconds times 1000.
			section.set("last_seen", System.currentTimeMillis() - Long.parseLong(client[1]) * 1000);
		}
		Files.writeString(new File(folder, "http_gateway.cache").toPath(), cache.toString());
		Files.writeString(new File(folder, "http_gateway.cfg").toPath(), config.toString());
		// main returns once the server has started, and the server keeps serving later tests.
		Probe.main(new String[] { new File(folder, "http_gateway.cfg").getPath() });
	}

	public static String get(String path) throws IOException {
		return request("GET", path, null);
	}

	public static String post(String path, String body) throws IOException {
		return request("POST", path, body);
	}

	/**
	 * @return the HTTP status, a space and the body
	 */
	public static String request(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/nimbus/" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for status 400 and above, whose body is in the error stream.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
