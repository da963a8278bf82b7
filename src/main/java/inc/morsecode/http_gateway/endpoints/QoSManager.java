/*
 * Keeps three string-keyed maps for QoS definitions, configuration items and NimQoS instances.
 * getOrDefine looks up a definition by object name and returns it, or null when none is stored.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimQoS;
import com.nimsoft.nimbus.ci.ConfigurationItem;

import java.util.HashMap;

public class QoSManager {
	
	
	private HashMap<String, QoSDefinition> definitions;
	private HashMap<String, ConfigurationItem> cis;
	private HashMap<String, NimQoS> instances;
	
	public QoSManager(){
		definitions = new HashMap<String, QoSDefinition>();
		cis = new HashMap<String, ConfigurationItem>();
		instances = new HashMap<String, NimQoS>();		
	}
	
	public QoSDefinition getOrDefine(String source, String object, String description, String unit, String unitShort, String ciPath, int metricId, int samplerate, boolean async){
		// The key is the object name alone, so two sources reporting the same object get the same
		// definition.
		QoSDefinition definition = definitions.get(object);
		
		return definition;
		
	}
	
	
}
