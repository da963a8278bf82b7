package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimRequest;
import com.nimsoft.nimbus.PDS;

import inc.morsecode.NDS;
import inc.morsecode.probes.http_gateway.CGI;
import inc.morsecode.probes.http_gateway.Endpoint;
import inc.morsecode.probes.http_gateway.Response;

import java.io.IOException;

/*
 * 
 * Generic probe request endpoint
 * 
 */

public class ProbeUtility extends Endpoint {

	@Override
	public void init() {

	}
	
	/**
	 * Exec NimRequest:
	 * GET Params:  
	 * 					addr: address to send the request to (default controller)
	 * 					cmd: command to submit to addr (default get_info)
	 * 					Everything else passes through as PDS Key/Value pairs to the request
	 *
	 * @param cgi
	 * @throws IOException
	 * @throws NimException 
	 * 
	 */
	public void GET_exec(CGI cgi) throws IOException, NimException {
		cgi.setContentType("text/plain");

		String address = cgi.vars.get("addr", "controller");
		String command = cgi.vars.get("cmd", "get_info");

		// Cleared so they are not forwarded to the target as PDS keys.
		cgi.vars.set("addr", null);
		cgi.vars.set("cmd", null);

		//issue nimrequest to the given address.
		NimRequest req = new NimRequest(address, command, cgi.vars.toPDS());

		try{
			PDS pds = req.send();
			NDS data = NDS.create(pds);
			
			Response response = new Response(0, "OK");
			response.setPayload(data.toJson());
			cgi.println(response);

		} catch (NimException nx){
			Response response = new Response(nx.getCode(), nx.getMessage());
			cgi.println(response);
		} finally {
			// Closed on both success and failure.
			req.close();
		}
	}


}
