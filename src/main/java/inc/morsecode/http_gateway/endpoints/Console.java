/*
 * Request handlers that query a nas. loadConfig reads the nas address from the "nas" key. Both GET
 * methods then open a NasProbeInterface to that address on first use and reuse it. GET_info prints
 * to standard output, while GET_alarm_list writes the status and the alarm list to the CGI
 * response. Failures are printed as stack traces, not reported to the caller.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimException;

import inc.morsecode.NDS;
import inc.morsecode.nimbus.NasProbeInterface;
import inc.morsecode.probes.http_gateway.CGI;
import inc.morsecode.probes.http_gateway.Endpoint;

/**
 * Endpoint allowing access to commands of the nas.
 *
 */

public class Console extends Endpoint{

	private String nasAddress;
	private NasProbeInterface nas;

	@Override
	public void init() {

	}
	
	/**
	 * Loads configuration settings from config object
	 * @param config
	 */
	public void loadConfig(NDS config){
		super.loadConfig(config);
		// Must run before the first GET call, or getNAS builds its interface with a null address.
		nasAddress = config.get("nas");
	}

	
	/**
	 * Prints information from the nas to standard output
	 * @param cgi
	 */
	public void GET_info(CGI cgi) {

		try {
			// This local shadows the field; getNAS still stores the instance in the field for
			// reuse.
			NasProbeInterface nas = getNAS();
			int detail = 1;
			boolean show_all = true;
			System.out.println( nas.get_info(detail, show_all));
		} catch (NullPointerException e) {
			System.out.println("NULL Pointer:  "+ e);
			e.printStackTrace();
		} catch (NimException e) {

			e.printStackTrace();
		}
	}

	public void GET_alarm_list(CGI cgi){
		try {
			NasProbeInterface nas = getNAS();

			NDS status = nas._status(1);
			cgi.println(status);

			String origin = "";
			String hostname = "";
			String source = "";
			String subsystem = "";
			String assignedTo = "";

			NDS alarms = nas.get_all_alarms(origin, hostname, source, subsystem, assignedTo);

			// An empty line separates the status block from the alarm list in the response.
			cgi.println("");
			cgi.println(alarms);

		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}

	private NasProbeInterface getNAS() throws NimException{
		// Created lazily. If the constructor throws, the field stays null and the next request
		// tries again.
		if(nas == null){
			nas = new NasProbeInterface(nasAddress);
		}

		return nas;
	}



}
