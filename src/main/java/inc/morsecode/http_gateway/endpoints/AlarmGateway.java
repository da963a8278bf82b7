/*
 * Raises alarms through NimAlarm and lists alarms by sending get_info to a hub address. GET_create
 * turns its query variables into JSON and delegates to POST_create, which fills defaults,
 * normalizes the source and calls alarm. alarm reports a send failure as a null id, and
 * POST_create turns the outcome into a Response carrying a status payload.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimAlarm;
import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimRequest;
import com.nimsoft.nimbus.PDS;
import com.nimsoft.nimbus.ci.ConfigurationItem;

import inc.morsecode.NDS;
import inc.morsecode.probes.http_gateway.CGI;
import inc.morsecode.probes.http_gateway.Endpoint;
import inc.morsecode.probes.http_gateway.Response;

import java.io.IOException;

import javax.servlet.ServletException;

import util.json.JsonObject;

/**
 * 
 * Generate alarms.
 *
 */
public class AlarmGateway extends Endpoint {

	@Override
	public void init() {

	}
	
	/**
	 * Generate alarm from GET parameters
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void GET_create(CGI cgi) throws ServletException, IOException{
		//Arguments (all optional):
		//- message
		//- severity | sev
		//- subsystem
		//- supp_key
		//- source
		//- ci_path
		//- met_id
		
		Response response = POST_create(cgi, cgi.vars.toJson());
		cgi.println(response);
		
	}
	
	/**
	 * The metric key is ciPath:metricId, for example "1:8" with the defaults. A NimException from
	 * send is logged and gives a null id instead of propagating, and the alarm is closed in either
	 * case.
	 */
	private String alarm(CGI cgi, String message, String source, String subsystem, String suppressionKey, int sev, String ciPath, int metricId) throws IOException, NimException{
		ConfigurationItem ci = new ConfigurationItem(ciPath, source);

		NimAlarm alarm = new NimAlarm(sev, message, subsystem, suppressionKey, source, ci, ciPath+":"+metricId);

		log.debug("ALARM: "+alarm.toString());
		
		String id = null;
		try{
			id = alarm.send();
		} catch (NimException e){
			log.error("Failed to send alarm: "+ alarm + " [" + e.getMessage() + "]");
		}
		
		alarm.close();
		
		return id;
		
	}

	/**
	 * 
	 * POST: {"message":STRING, "source":STRING, "subsystem":STRING, "sev|severity":STR|INT}
	 * @param cgi
	 * @param args
	 * @return
	 * @throws IOException
	 */
	public Response POST_create(CGI cgi, JsonObject args) throws IOException{
		NDS payload = new NDS();
		String message = args.get("message", "no message specified");
		// The caller's host is the default source; empty or loopback values are then replaced with
		// the probe's own source.
		String source = args.get("source", cgi.req.getRemoteHost());  
		if ("".equals(source) || "0:0:0:0:0:0:0:1".equals(source) || "127.0.0.1".equals(source) || "localhost".equalsIgnoreCase(source)){
			source = probe.getSource();
		}
		
		if("".equals(source)){
			source = probe.getSource();
		}
		
		String subsystem = args.get("subsystem", probe.getSubsystemId()).trim();
		if("".equals(subsystem)){
			subsystem = probe.getSubsystemId();
		}
		
		String suppressionKey = args.get("supp_key", "").trim();
		String ciPath = args.get("ci_path", "1").trim();
		int metricId = args.get("met_id", 8);
		
		// Without supp_key, every alarm from one remote host shares the key alert/<host>.
		if("".equals(suppressionKey)){
			suppressionKey = "alert/"+cgi.req.getRemoteHost();
		}
		
		
		// severity takes precedence over sev, and "3" is used when neither is given; getSeverity
		// yields the int level.
		int sev = getSeverity( args.get("severity", args.get("sev", "3")) );
		Response response = new Response(0, "OK");
		
		try{
			String id = alarm(cgi, message, source, subsystem, suppressionKey, sev, ciPath, metricId);
			
			if(id != null){
				payload.set("status", "OK");
				payload.set("alarm", id);
				
			} else {
				// Code 5 covers a null id, including a send failure already logged inside alarm.
				response = new Response(5, "ERR Failed to create alarm: null id returned.");
				payload.set("status", "ERR");
			}
			
			
			
		} catch (NimException nx) {
			response = new Response(nx.getCode(), "ERR Failed to create alarm: "+nx.getMessage());
			payload.set("status", "ERR");
			
			// The error text is also printed directly, so a GET caller sees it before the printed
			// Response.
			cgi.println("ERR Failed to create alarm: "+nx.getMessage());
		}	
		
		response.setPayload(payload);
		
		
		
		return response;
		
	}
	
	public void GET_list(CGI cgi) throws IOException, NimException{
		
		// The request's Content-Type picks the output: application/json prints JSON, anything else
		// prints plain text.
		String contentType = cgi.req.getContentType();
		
		String address = cgi.vars.get("nas", "nas");
		String command = "get_info";
		
		//remove the nas address and clear the filter values before passing the vars on
		cgi.vars.set("nas", null);
		cgi.vars.set("origin", "");
		cgi.vars.set("hostname", "");
		cgi.vars.set("source", "");
		
		cgi.vars.set("show_all", 1);
		cgi.vars.set("detail", 1);
		
		//issue nimrequest to nas.
		NimRequest req = new NimRequest(address, command, cgi.vars.toPDS());		
		
		try{
			PDS pds = req.send();
			NDS data = NDS.create(pds);

			if("application/json".equalsIgnoreCase(contentType)){
				cgi.setContentType("application/json");
				cgi.println(data.toJson());
				
			} else {
				cgi.setContentType("text/plain");
				cgi.println(data);
			}
			
		} catch (NimException nx){
			cgi.println("ERR");
			cgi.println(nx.getClass().getSimpleName() + ": "+ nx.getMessage());
			nx.printStackTrace();
			
		} finally {
			// Runs whether send succeeded or threw.
			req.close();
		}

	}



}
