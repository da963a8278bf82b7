package com.nimsoft.nimbus.ci;

/**
 * Stand-in for the Nimsoft SDK's ConfigurationItem: a CI path on a named device.
 */
public class ConfigurationItem {

	private String path;
	private String name;

	public ConfigurationItem(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String toString() {
		return name + ":" + path;
	}

}
