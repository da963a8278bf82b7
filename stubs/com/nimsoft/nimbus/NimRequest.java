package com.nimsoft.nimbus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Nimsoft SDK's NimRequest. The last part of the address
 * picks who answers: a probe started here (its registered callbacks), the
 * controller (get_info about this machine) or the nas (the alarms sent with
 * NimAlarm). No other address can be reached, and a closed request sends no more.
 */
public class NimRequest {

	private static final List<String> NAS_COMMANDS = Arrays.asList("_command", "_status", "get_alarms", "get_info");
	private static final String[] NAS_FILTERS = { "severity", "origin", "hostname", "source", "subsystem", "assigned_to" };

	private String address;
	private String command;
	private PDS data;
	private boolean closed;

	public NimRequest(String address, String command) {
		this(address, command, new PDS());
	}

	public NimRequest(String address, String command, PDS data) {
		this.address = address;
		this.command = command;
		this.data = data;
	}

	public PDS send() throws NimException {
		return send(command, data);
	}

	public PDS send(String command, PDS data) throws NimException {
		if (closed) {
			throw new NimException(1, "the request to " + address + " is closed");
		}
		String name = address.substring(address.lastIndexOf('/') + 1);
		if (NimProbe.probes.containsKey(name)) {
			return NimProbe.probes.get(name).call(command, data);
		} else if ("controller".equals(name) && "get_info".equals(command)) {
			return controllerInfo();
		} else if ("nas".equals(name)) {
			return nas(command, data);
		}
		throw new NimException(2, "communication error: unable to reach " + address + " (" + command + ")");
	}

	private PDS controllerInfo() throws NimException {
		try {
			InetAddress host = InetAddress.getLocalHost();
			PDS info = new PDS();
			info.put("robotname", host.getHostName());
			info.put("hostname", host.getCanonicalHostName());
			return info;
		} catch (UnknownHostException x) {
			throw new NimException(1, x.toString());
		}
	}

	private PDS nas(String command, PDS data) throws NimException {
		PDS reply = new PDS();
		if ("_command".equals(command)) {
			for (String known : NAS_COMMANDS) {
				reply.put(known, "get_alarms".equals(known) || "get_info".equals(known) ? String.join(",", NAS_FILTERS) : "");
			}
			return reply;
		} else if (!NAS_COMMANDS.contains(command)) {
			throw new NimException(4, "command not found: " + command);
		}
		synchronized (NimAlarm.open) {
			for (PDS alarm : NimAlarm.open.values()) {
				if (matches(alarm, data)) {
					reply.put(alarm.get("nimid").toString(), alarm);
				}
			}
		}
		if ("_status".equals(command)) {
			PDS status = new PDS();
			status.put("alarms", reply.size());
			return status;
		}
		return reply;
	}

	private boolean matches(PDS alarm, PDS filter) {
		for (String key : NAS_FILTERS) {
			Object wanted = filter.get(key);
			if (wanted != null && !"".equals(wanted.toString()) && !wanted.toString().equals(String.valueOf(alarm.get(key)))) {
				return false;
			}
		}
		return true;
	}

	public String getNimbusAddress() {
		return address;
	}

	public void close() {
		closed = true;
	}

}
