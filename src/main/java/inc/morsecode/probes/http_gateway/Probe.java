/*
 * Runs the gateway probe. start parses the config, asks the controller for the robot name and
 * loads the cache file. It then builds each endpoint named under "endpoints" by reflection, gives
 * it the probe and a logger, loads its config and calls init, and only then starts Jetty. Every
 * request under /nimbus goes through service, which picks the endpoint and its method from the
 * path and the HTTP method. Endpoints share one cache tree, and all reads, writes and flushes of
 * it hold cacheMutex. The shutdown hook destroys the endpoints, flushes the cache and stops the
 * server.
 */
package inc.morsecode.probes.http_gateway;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimLog;
import com.nimsoft.nimbus.NimProbe;
import com.nimsoft.nimbus.NimRequest;

import inc.morsecode.NDS;
import inc.morsecode.NimLogPrintWriter;
import inc.morsecode.ProbeMessage;
import inc.morsecode.etc.Mutex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import util.json.JsonObject;
import util.json.JsonValue;

/**
 * 
 * The http_gateway probe: reads its config, creates the endpoints named under
 * "endpoints" and serves them at /nimbus/&lt;endpoint&gt;/&lt;action&gt;.
 *
 */
public class Probe extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private NDS config;
	private NDS cache;
	private File cacheFile;
	private Mutex cacheMutex = new Mutex();
	private NimLog log;
	private NimProbe nimProbe;
	private String source;
	private Server server;
	/**
	 * Keyed by each section's name under "endpoints", in config order. cacheOf finds an endpoint
	 * here by identity, so an endpoint that is not in this map cannot use the cache.
	 */
	private Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();

	/**
	 * @param args the config file, http_gateway.cfg where none is given
	 */
	public static void main(String[] args) throws Exception {
		new Probe().start(new File(args.length > 0 ? args[0] : "http_gateway.cfg"));
	}

	private void start(File configFile) throws Exception {
		config = NDS.parse(Files.readString(configFile.toPath()));
		log = NimLog.getLogger(Probe.class);
		new NimLogPrintWriter(log, 3);
		nimProbe = new NimProbe("http_gateway");
		// Runs before the endpoints are built, so getSource already holds the robot name when an
		// endpoint's init runs.
		updateControllerInfo();

		cacheFile = new File(config.get("setup/cache", "http_gateway.cache"));
		// With no cache file the cache starts empty; the file is written only by flushCache.
		cache = cacheFile.exists() ? NDS.parse(Files.readString(cacheFile.toPath())) : new NDS();

		// Iterating yields only the sections, so plain values under "endpoints" are skipped. A
		// config with no endpoints section gives an empty, detached section, and the loop does not
		// run at all.
		for (NDS section : config.seek("endpoints")) {
			// The class needs a no-argument constructor; a missing class or a failing constructor
			// throws out of start before the server exists.
			Endpoint endpoint = (Endpoint) Class.forName(section.get("class")).getDeclaredConstructor().newInstance();
			endpoint.probe = this;
			endpoint.log = NimLog.getLogger(endpoint.getClass());
			// Registered before loadConfig and init, so cacheOf can already find the endpoint
			// during those calls.
			endpoints.put(section.getName(), endpoint);
			endpoint.loadConfig(section);
			endpoint.init();
			log.info("created endpoint /nimbus/" + section.getName() + ": " + endpoint.getClass().getName());
		}

		// Falls back to 8080 when setup/port is missing or is not a number.
		int port = config.get("setup/port", 8080);
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/nimbus");
		// The context path is /nimbus and the servlet takes every path below it, so getPathInfo in
		// service is the rest of the path, e.g. "/alarm/create".
		context.addServlet(new ServletHolder(this), "/*");
		server.setHandler(context);
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		server.start();
		log.info("http_gateway listening on port " + port);
	}

	private void stop() {
		for (Endpoint endpoint : endpoints.values()) {
			endpoint.destroy();
		}
		flushCache();
		try {
			server.stop();
		} catch (Exception x) {
			log.error("Failed to stop the HTTP server: " + x);
		}
		log.info("http_gateway stopped");
	}

	/**
	 * Calls GET_&lt;action&gt;(CGI) or POST_&lt;action&gt;(CGI, JsonObject) of the endpoint
	 * that the path names; a returned value is written as the answer.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// "/alarm/create" splits into "", "alarm" and "create", a length of 3. "/gateway" gives a
		// length of 2, and a null path info becomes "null" with a length of 1; both leave the
		// endpoint null and end in a 404.
		String[] path = String.valueOf(req.getPathInfo()).split("/");
		Endpoint endpoint = path.length == 3 ? endpoints.get(path[1]) : null;
		Method action = null;
		// getMethods also returns inherited public methods. A method matches when its name is the
		// HTTP method, "_" and the action, e.g. GET_env, so a POST to gateway/env finds nothing.
		// If two methods share the name, the last one found wins.
		for (Method method : endpoint == null ? new Method[0] : endpoint.getClass().getMethods()) {
			if (method.getName().equals(req.getMethod() + "_" + path[2])) {
				action = method;
			}
		}
		if (action == null) {
			resp.sendError(404, "No such endpoint or action: " + req.getRequestURI());
			return;
		}

		// The body is read only for two-parameter actions, which take the parsed JSON.
		String body = action.getParameterCount() == 2 ? new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		CGI cgi = new CGI(req, resp, path[1], path[2]);
		cgi.setContentType("text/plain");
		try {
			// A blank body becomes an empty JsonObject. A parse error, or a body that is not an
			// object and so fails the cast, lands in the catch below.
			Object result = action.getParameterCount() == 2
					? action.invoke(endpoint, cgi, body.trim().isEmpty() ? new JsonObject() : (JsonObject) JsonValue.parse(body))
					: action.invoke(endpoint, cgi);
			// An action that returns null writes its own answer through cgi, and the text/plain
			// content type stays.
			if (result != null) {
				cgi.setContentType("application/json");
				cgi.println(result);
			}
		} catch (Exception x) {
			// invoke wraps whatever the action throws in InvocationTargetException; unwrapping it
			// logs and answers with the action's own error.
			Throwable error = x instanceof InvocationTargetException ? x.getCause() : x;
			log.error(req.getMethod() + " " + req.getRequestURI() + ": " + error);
			resp.setStatus(500);
			cgi.setContentType("application/json");
			cgi.println(new Response(500, String.valueOf(error.getMessage())));
		}
	}

	/**
	 * Asks the controller for its info; the robot name becomes the probe's source.
	 */
	public NDS updateControllerInfo() throws NimException {
		NimRequest request = new NimRequest("controller", "get_info");
		try {
			NDS info = NDS.create(request.send());
			// If the reply has no robotname, source keeps its earlier value.
			source = info.get("robotname", source);
			return info;
		} finally {
			// Closed in finally, so the request is also closed when send throws.
			request.close();
		}
	}

	public String getSource() {
		return source;
	}

	public String getSubsystemId() {
		return config.get("setup/subsystem");
	}

	/**
	 * @return true where QoS samples default their source to the caller
	 */
	public boolean defaultSource() {
		return config.get("setup/default_source", false);
	}

	public ProbeMessage getMessage(String key) {
		// Seeks without create, so an unknown key gives an empty section that belongs to no tree.
		// The message shares its entries with that section, so writing to the message writes into
		// the config.
		return new ProbeMessage(config.seek("messages/" + key));
	}

	/**
	 * @return the sections under qos_definitions
	 */
	public NDS getQoSDefinitions() {
		return config.seek("qos_definitions");
	}

	public void registerCallback(Object target, String command, String method) throws NimException {
		nimProbe.registerCallback(target, command, method);
	}

	public void registerCallback(Object target, String command, String method, String[] arguments) throws NimException {
		nimProbe.registerCallback(target, command, method, arguments);
	}

	/**
	 * @return the section of the endpoint's cache with that name
	 */
	public NDS readCache(Endpoint endpoint, String name, boolean create) {
		cacheMutex.lock();
		try {
			// cacheOf always creates the endpoint's own section. A missing name under it, with
			// create false, returns a detached empty section, so writes to that section do not
			// reach the cache.
			return cacheOf(endpoint).seek(name, create);
		} finally {
			cacheMutex.release();
		}
	}

	/**
	 * Keeps the given section, under its own name, in the endpoint's cache section with that name.
	 */
	public void writeCache(Endpoint endpoint, String name, NDS nds) {
		cacheMutex.lock();
		try {
			// add stores the section under its own name and replaces any section of that name
			// already at that place.
			cacheOf(endpoint).seek(name, true).add(nds);
		} finally {
			cacheMutex.release();
		}
	}

	/**
	 * Writes the cache to its file.
	 */
	public void flushCache() {
		cacheMutex.lock();
		try {
			// Writes the whole tree in the text form that start reads back with NDS.parse.
			Files.writeString(cacheFile.toPath(), cache.toString());
		} catch (IOException x) {
			log.error("Failed to write the cache " + cacheFile + ": " + x.getMessage());
		} finally {
			cacheMutex.release();
		}
	}

	/**
	 * Compares by identity, so the cache section is named after the endpoint's config section, not
	 * after its class.
	 */
	private NDS cacheOf(Endpoint endpoint) {
		for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
			if (entry.getValue() == endpoint) {
				return cache.seek(entry.getKey(), true);
			}
		}
		throw new IllegalArgumentException("not an endpoint of this probe: " + endpoint);
	}

}
