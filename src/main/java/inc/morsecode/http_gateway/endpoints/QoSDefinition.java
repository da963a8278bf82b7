/*
 * An NDS-backed description of one QoS metric. The constructors store the object, description,
 * units, CI path, metric id, calculation type and sample rate under fixed key strings. The getters
 * read those values back, with defaults for sample rate and short unit. getQoS builds a new NimQoS
 * for a given device from these values on each call.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimQoS;
import com.nimsoft.nimbus.ci.ConfigurationItem;

import inc.morsecode.NDS;

import java.io.IOException;

public class QoSDefinition extends NDS {

	private NimQoS qos;
	
	/**
	 * Each of these fields holds an NDS key name, not a value.
	 */
	private String samplerate = "samplerate";
	private String device = "device";
	private String object = "object";
	private String description = "description";
	private String unit = "unit";
	private String unitshort = "unit_short";
	private String ciPath = "ci_path";
	private String metricId = "metric_id";
	private String type = "type";
	
	private String counterInitialized = "counter.initialized";
	
	private double lastValue = 0.0;
	
	

	public QoSDefinition(String object, String description, String unit, String unitshort, String type, int samplerate){
		// Fills in CI path "1" and metric id 8, so getQoS would name the metric "1:8".
		this(object, description, unit, unitshort, "1", 8, type, samplerate);
	}
	
	public QoSDefinition(String object, String description, String unit, String unitshort, String ciPath, int metricId, String type, int samplerate){
		set(device, device);
		set(this.ciPath, ciPath);
		set(this.metricId, metricId);
		set(this.object, object);
		set(this.description, description);
		set(this.unit, unit);
		set(this.unitshort, unitshort);
		set(this.type, type);
		setSamplerate(samplerate);
	}

	public QoSDefinition(QoSDefinition qos){
		super(qos);
	}
	
	public void setSamplerate(int samplerate){
		set(this.samplerate, samplerate);
	}

	/**
	 * Synchronous by default.
	 */
	public NimQoS getQoS(String device)throws NimException, IOException{
		return getQoS(device, false);
	}
	public NimQoS getQoS(String device, boolean async) throws NimException, IOException{
		// Each call creates a new ConfigurationItem and NimQoS, which the caller must close.
		ConfigurationItem ci = new ConfigurationItem(getCiPath(),device);

		// The metric name joins the CI path and metric id with a colon, e.g. "1" and 8 give "1:8".
		NimQoS qos = new NimQoS(ci, getCiPath()+":"+getMetricId(), getObjectName(), async);
		//TODO: figure out what manager should be 
		qos.setDefinition("HTTPGateway", getDescription(), getUnit(), getUnitShort());
		qos.setSampleRate(getSampleRate());
		qos.setSource(device);
		return qos;
	}


	public int getSampleRate() {
		// Falls back to 300 when no sample rate is stored.
		return get(samplerate, 300);
	}

	public String getUnitShort() {
		// Falls back to the long unit when no short unit is stored.
		return get(unitshort, getUnit());
	}

	public String getUnit() {
		return get(unit);
	}

	public String getMetricId() {
		return get(metricId);
	}

	public String getDescription() {
		return get(description);
	}
	public String getCiPath() {
		return get(ciPath);
	}
	public String getCalculationType(){
		return get(type);
	}

	private void initializeCounter(){
		set(counterInitialized, true);
	}
	private boolean isCounterInitialized(){
		// False until initializeCounter has stored the flag in the NDS.
		return get(counterInitialized, false);
	}
	
	/**
	 * Clearing the field makes a second close do nothing.
	 */
	public void close(){
		if(qos != null){
			qos.close();
			qos = null;
		}
	}

	public String getObjectName() {
		return get(object);
	}
	
	public int getSamplerate(){
		return get(samplerate, 300);
	}

}
