/*
 * Keeps QoS definitions cached by object name and a value keeper for each reported series, and
 * turns HTTP payloads into QoS samples. init fills the definition cache from the probe's
 * configured definitions, and POST_definition adds to it or updates it at run time. POST_data
 * looks up the definition by object name, finds or creates the keeper for its source/target/object
 * triple, and sends the keeper's next sample stamped with the posted time. Data for an object is
 * rejected until a definition for it exists, since init and POST_definition are the only code here
 * that fills the cache. GET_list reports the cached definitions.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimQoS;

import inc.morsecode.NDS;
import inc.morsecode.probes.http_gateway.CGI;
import inc.morsecode.probes.http_gateway.Endpoint;
import inc.morsecode.probes.http_gateway.Response;
import inc.morsecode.qos.QoSValueKeeper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import util.json.JsonArray;
import util.json.JsonObject;

public class QosGateway extends Endpoint {
	
	
	/**
	 * One definition per object name. init overwrites duplicates so the last one wins, while
	 * POST_definition reuses an existing entry and changes only its sample rate.
	 */
	private HashMap<String, QoSDefinition> cache = new HashMap<String, QoSDefinition>();
	private HashMap<String,QoSValueKeeper> data  = new HashMap<String,QoSValueKeeper>();
	private HashMap<String, Object> last;
	
	
	@Override
	public void init() {
		for(NDS def : probe.getQoSDefinitions()) {
			QoSDefinition qos = new QoSDefinition( def.get("object"), def.get("description"), def.get("unit"), def.get("unit_short"), def.get("ci_path", "9.27.23.1"), def.get("metric_id",1), def.get("type", "gauge"), def.get("samplerate", 300));

			cache.put(qos.getObjectName(),qos);
		}
	}
	
	
	
	public void GET_definition(CGI cgi) throws ServletException, IOException {
		HttpServletRequest  req  = cgi.req;
		NDS meta = cgi.meta;
		 
		 System.out.println(  req.getRequestURI() + " " + getClass() );
		 cgi.setContentType("text/plain");
		 // The meta structure is written twice, first as plain text and then as JSON, with nothing
		 // between the two.
		 cgi.out.write(meta.toString().getBytes());
		 cgi.out.write(meta.toJson().toString().getBytes());
		 

	}
	
	public Response GET_list(CGI cgi) throws IOException {
		Response response = new Response(0,"OK");
		JsonObject data = new JsonObject();
		JsonArray array = new JsonArray();
		
				for(QoSDefinition definition : cache.values()) {
					JsonObject json = new JsonObject();
					NimQoS qos;
					try {
						// Each definition is resolved against the probe's own source. A definition
						// that throws NimException is printed and left out of "qos_definitions",
						// and the response is still OK.
						qos = definition.getQoS(probe.getSource());
						json.set("group", qos.getGroup());
						json.set("object",qos.getName());
						json.set("description", qos.getDescription());
						json.set("unit", qos.getUnit());
						json.set("unit_short", qos.getUnitShort());
						json.set("type", definition.getCalculationType());
						// The array entry is the definition's own JSON form.
						array.add(definition.toJson());
					} catch (NimException e) {
						e.printStackTrace();
					}
				}
				
				data.set("qos_definitions", array);
				
				response.setPayload(data);
				
				
		return response;
	}
	
	/**
	 * Attempts to define a new QoS Fetches a definition from UIM, if not 
	 * exists one is created.
	 * @param cgi
	 * @param json
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public Response POST_definition(CGI cgi, JsonObject json) throws ServletException, IOException {
		String sid = cgi.req.getSession().getId();
		
		// Get the payload parameters
		
		  // general info
		  String type        = json.get("type", "Gauge");
		  String object      = json.get("object");
		  String description = json.get("description");
		  String unit        = json.get("unit");
		  // The short unit defaults to the full unit.
		  String unit_short  = json.get("unit_short",unit);
		  
		  // targeting destinations
		  String ci_path     = json.get("ci_path","1");
		  // These ci_path and metric_id defaults differ from the ones init applies to configured
		  // definitions.
		  int metric_id      = json.get("metric_id",8);
		 
		  // general QoS options
		  int samplerate     = json.get("samplerate",300);
		  
		  
		  
		  // VALIDATION
		  if(object == null || "".equals(object) )
			  throw new RuntimeException("object must be specified, empty string is not allowed.");
		  if(description == null || "".equals(description) )
			  throw new RuntimeException("description must be specified, empty string is not allowed.");
		  if(unit == null || "".equals(unit) )
			  throw new RuntimeException("unit must be specified, empty string is not allowed.");
		  
		  
		
		// When the object is already cached, the posted description, unit, type and targeting
		// values are ignored, and only the sample rate below is applied.
		QoSDefinition qos = cache.get(object);
		String device = cgi.req.getRemoteHost();
		if(qos == null) {
			qos = new QoSDefinition(object, 
									description, 
									unit, 
									unit_short, 
									ci_path, 
									metric_id, 
									type, 
									samplerate);
			cache.put(object,qos);
			 
		}
		qos.setSamplerate( samplerate );
		
		  
		try {
			// Builds the QoS for the caller's host. On NimException the reply is a 500, but the
			// definition stays cached.
			qos.getQoS(device);
			 
		} catch (NimException nx) {
			Response error = new Response(500,"ERROR: " + nx.getMessage() );
			
			return error;
		}
		
		Response response = new Response(0,"OK");
		
		return response;
	}
	
	
	
	public Response POST_data(CGI cgi, JsonObject json) throws ServletException, IOException {
		String sid = cgi.req.getSession().getId();
		String attachedHost = cgi.req.getRemoteHost();
		
		// Get the payload parameters
		 String object = json.get("object"); 
		 String target = json.get("target");
		 
		 
		 // As this is a CSM proxy, we need to pass the caller IP as the source.
		 // in a case that we are NOT a CSM proxy, we default to our address.
		 String source = null;
		 // An explicit "source" in the payload always wins. Without one, the caller's host is used
		 // when the probe reports defaultSource(), and otherwise the probe's own source.
		 if(probe.defaultSource()) {
			 source = json.get("source", attachedHost);
		 } else {
			 source = json.get("source", probe.getSource());
		 }
		 // Double.MIN_VALUE marks an absent value, so a posted value exactly equal to it is
		 // rejected as missing.
		 double value = json.get("value", Double.MIN_VALUE);
		 // sampletime is in epoch seconds and is converted to milliseconds, so 120 becomes 120000.
		 // When it is absent, the current time is truncated to whole seconds first.
		 long   ts    = json.get("sampletime", System.currentTimeMillis() / 1000) * 1000;
		 // Only a "connection" value of "keep-alive", in any case, leaves the QoS open after
		 // sending. The default "close" closes it.
		 boolean close = !"keep-alive".equalsIgnoreCase( json.get("connection", "close") );
		 
		 // VALIDATION
		  if(object == null || "".equals(object) )
			  throw new RuntimeException("object must be specified.");
		  if(target == null || "".equals(target) )
			  throw new RuntimeException("target must be specified.");
		  if(value == Double.MIN_VALUE)
			  throw new RuntimeException("value must be specified.");
		  
		  
		  QoSDefinition definition = cache.get(object);
		  // Verify that we already have a definition created
		  if(definition == null) {
			  // An undefined object gets a 404 with nim_code 4, pointing the caller to
			  // POST_definition first.
			  Response error = new Response(404,"QoS not defined " + object);
			  
			  JsonObject  payload = new JsonObject();
			  payload.set("nim_code",   4);
			  payload.set("nim_message","QoS not defined " + object);
			  error.setPayload(payload);
			  return error;
		  }
		  String key = source + ":" + target + ":" + object;
		  QoSValueKeeper data = this.data.get(key);
		  
		  if(data == null) {
			  data = new QoSValueKeeper(definition,source, target);
			  this.data.put(key, data);
		  }
		  double samplevalue = 0.0;
		  try {
			

			// The keeper works out the sample. A null result becomes a 500 with an empty payload,
			// and nothing is sent.
			NimQoS qos = data.nextSample(value);
			if(qos == null) {
				Response error = new Response(500,"QoS Error, unable to create next sample for " + object + " " + source + ":" + target + "=" + value);
				
				JsonObject  payload = new JsonObject();
				error.setPayload(payload);
				return error;
			}
			samplevalue = qos.getValue();
			
			qos.setMeasureTime(ts);
			qos.send();
			
			if(close)
				qos.close();
		} catch (NimException nx) {
			// Send failures return 400 and carry the NimException code and message in the payload.
			Response error = new Response(400,"QoS Send Error " + object);
			
			JsonObject  payload = new JsonObject();
			payload.set("nim_code",   nx.getCode());
			payload.set("nim_message", nx.getMessage() );
			error.setPayload(payload);
			return error;
			
		}
		 
		// Build the response, that all went well.
		Response response = new Response(0,"OK");
		
		
		JsonObject  payload = new JsonObject();
		payload.set("nim_code",   0);
		payload.set("nim_message","OK");
		payload.set("source", source);
		payload.set("target", target);
		payload.set("samplevalue", samplevalue);
		response.setPayload(payload);
		return response;
	}
	
	
	
	
	
}
