package com.nimsoft.nimbus;

import com.nimsoft.nimbus.ci.ConfigurationItem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Nimsoft SDK's NimAlarm: send() files the alarm with the nas
 * stand-in, one open alarm per suppression key; severity 0 clears that key.
 */
public class NimAlarm {

	static final Map<String, PDS> open = new LinkedHashMap<String, PDS>();
	private static int sequence;

	private PDS alarm = new PDS();

	public NimAlarm(int severity, String message, String subsystem, String suppressionKey, String source) {
		alarm.put("severity", severity);
		alarm.put("message", message);
		alarm.put("subsystem", subsystem);
		alarm.put("supp_key", suppressionKey);
		alarm.put("source", source);
		alarm.put("hostname", source);
	}

	/** Declares the errors that the SDK's constructor may raise. */
	public NimAlarm(int severity, String message, String subsystem, String suppressionKey, String source, ConfigurationItem ci, String metricType) throws NimException, IOException {
		this(severity, message, subsystem, suppressionKey, source);
		alarm.put("ci", ci.toString());
		alarm.put("met_id", metricType);
	}

	public String send() throws NimException {
		synchronized (open) {
			String id = String.format("HG%08d", ++sequence);
			alarm.put("nimid", id);
			if (Integer.valueOf(0).equals(alarm.get("severity"))) {
				open.remove(alarm.get("supp_key"));
			} else {
				open.put(alarm.get("supp_key").toString(), alarm);
			}
			return id;
		}
	}

	public void close() {
	}

	public String toString() {
		return alarm.toString();
	}

}
