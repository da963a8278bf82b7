package com.nimsoft.nimbus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Nimsoft SDK's NimProbe: keeps the callbacks that the probe
 * registers, and runs them when a NimRequest is addressed to the probe's name.
 */
public class NimProbe {

	static final Map<String, NimProbe> probes = new HashMap<String, NimProbe>();

	private Map<String, Object[]> callbacks = new HashMap<String, Object[]>();

	public NimProbe(String name) {
		probes.put(name, this);
	}

	public void registerCallback(Object target, String command, String method) throws NimException {
		registerCallback(target, command, method, new String[0]);
	}

	public void registerCallback(Object target, String command, String method, String[] arguments) throws NimException {
		for (Method candidate : target.getClass().getMethods()) {
			if (candidate.getName().equals(method)) {
				callbacks.put(command, new Object[] { target, candidate, arguments });
				return;
			}
		}
		throw new NimException(4, "no method " + method + " for callback " + command);
	}

	PDS call(String command, PDS data) throws NimException {
		Object[] callback = callbacks.get(command);
		if (callback == null) {
			throw new NimException(4, "command not found: " + command);
		}
		NimSession session = new NimSession();
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(session);
		for (String name : (String[]) callback[2]) {
			arguments.add(data.get(name) == null ? null : data.get(name).toString());
		}
		arguments.add(new PDS());
		arguments.add(data);
		try {
			((Method) callback[1]).invoke(callback[0], arguments.toArray());
		} catch (ReflectiveOperationException x) {
			throw new NimException(1, String.valueOf(x.getCause() == null ? x : x.getCause()));
		}
		if (session.code != 0) {
			throw new NimException(session.code, command + " failed: " + session.reply);
		}
		return session.reply;
	}

}
