package com.nimsoft.nimbus;

import java.time.LocalDateTime;

/**
 * Stand-in for the Nimsoft SDK's NimLog: writes each line to standard error,
 * as standard output is redirected into the log.
 */
public class NimLog {

	private String name;

	private NimLog(String name) {
		this.name = name;
	}

	public static NimLog getLogger(Class<?> type) {
		return new NimLog(type.getSimpleName());
	}

	public void log(int level, String message) {
		System.err.println(LocalDateTime.now() + " [" + level + "] " + name + ": " + message);
	}

	public void error(String message) {
		log(1, message);
	}

	public void info(String message) {
		log(3, message);
	}

	public void debug(String message) {
		log(4, message);
	}

	public void trace(String message) {
		log(5, message);
	}

}
