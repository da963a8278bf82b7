/*
 * This stub keeps only the name from its constructor, ignores the sample rate and close, and makes
 * send only log, whereas the SDK sends the sample to the bus.
 */
package com.nimsoft.nimbus;

import com.nimsoft.nimbus.ci.ConfigurationItem;

import java.util.Date;

/**
 * Stand-in for the Nimsoft SDK's NimQoS: send() writes the sample to the log.
 */
public class NimQoS {

	private static final NimLog log = NimLog.getLogger(NimQoS.class);

	private String name;
	private String group;
	private String description;
	private String unit;
	private String unitShort;
	private String source;
	private String target;
	private double value;
	private long time = System.currentTimeMillis();

	public NimQoS(ConfigurationItem ci, String metricType, String name, boolean async) {
		this.name = name;
	}

	public void setDefinition(String group, String description, String unit, String unitShort) {
		this.group = group;
		this.description = description;
		this.unit = unit;
		this.unitShort = unitShort;
	}

	public void setSampleRate(int samplerate) {
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public void setMeasureTime(long time) {
		this.time = time;
	}

	public void send() throws NimException {
		log.info("QoS " + name + " source=" + source + " target=" + target + " value=" + value + " " + unitShort + " time=" + new Date(time));
	}

	public void close() {
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitShort() {
		return unitShort;
	}

}
