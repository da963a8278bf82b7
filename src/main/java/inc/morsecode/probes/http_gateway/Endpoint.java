package inc.morsecode.probes.http_gateway;

import com.nimsoft.nimbus.NimLog;

import inc.morsecode.NDS;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * Base of every endpoint: /nimbus/&lt;name&gt;/&lt;action&gt; calls its
 * GET_&lt;action&gt;(CGI) or POST_&lt;action&gt;(CGI, JsonObject).
 *
 */
public abstract class Endpoint {

	private static final List<String> SEVERITIES = Arrays.asList("clear", "info", "warn", "minor", "major", "critical");

	protected Probe probe;
	protected NimLog log;

	public abstract void init();

	/**
	 * Loads configuration settings from the endpoint's section of the config.
	 * @param config
	 */
	public void loadConfig(NDS config) {
	}

	public void destroy() {
	}

	/**
	 * @param severity clear, info, warn, minor, major, critical or the number itself
	 * @return the severity level, 0 to 5
	 */
	public int getSeverity(String severity) {
		int level = SEVERITIES.indexOf(severity.trim().toLowerCase());
		return level >= 0 ? level : Integer.parseInt(severity.trim());
	}

}
