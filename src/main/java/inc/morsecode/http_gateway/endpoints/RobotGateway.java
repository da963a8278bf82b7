/*
 * Tracks devices that send heartbeats and raises alarms, or severity-0 messages, depending on how
 * long each one has been silent. A heartbeat, through POST_heartbeat or GET_heartbeat's query
 * variables, stores a Client record in the shared registered structure and writes it to the probe
 * cache. A Manager thread started by init calls check_clients on a fixed frequency, and at each
 * call it sends an alarm status for every client with a positive TTL and removes clients silent
 * for longer than TTL times the stale threshold. loadConfig must run before init, because init's
 * first check and the manager read config. The clear_clients, rm_client and list_clients probe
 * callbacks act on the same structure, and destroy stops the thread.
 */
package inc.morsecode.http_gateway.endpoints;

import com.nimsoft.nimbus.NimAlarm;
import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimSession;
import com.nimsoft.nimbus.PDS;
import com.nimsoft.nimbus.ci.ConfigurationItem;

import inc.morsecode.NDS;
import inc.morsecode.NDSValue;
import inc.morsecode.ProbeMessage;
import inc.morsecode.probes.http_gateway.CGI;
import inc.morsecode.probes.http_gateway.Endpoint;
import inc.morsecode.probes.http_gateway.Response;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;

import util.json.JsonArray;
import util.json.JsonObject;
import util.kits.DateKit;

/**
 * 
 * Robotic Monitoring Facility
 * 
 * Allows clients to detect if a device has gone dark. This monitor is not intended to be a precision
 * tool, rather this should be used to detect disconnected devices. The minimum checkin time is 150 seconds.
 * Precision checkins are better handled using native QoS, sysload or loglmon. Use this to detect systems that
 * are no longer phoning home.
 * 
 *
 */
public class RobotGateway extends Endpoint {

	/**
	 * Client records keyed by source name. init replaces this with the copy read from the probe
	 * cache.
	 */
	private NDS registered;
	/**
	 * Created in the constructor with a 150-second first delay, and started only in init.
	 */
	private Manager manager;
	/**
	 * The manager keeps looping while this is true, reading it through isReady. destroy sets it to
	 * false.
	 */
	private boolean running;
	private NDS config;

	
	
	public RobotGateway() {
		if(manager == null)
			manager = new Manager(this,150);
		registered = new NDS("registered-clients");
	}
	
	/**
	 * Single Manager Thread Executes Checking Routines
	 *
	 */
	private class Manager extends Thread {
		private RobotGateway gateway;
		private int cycle;
		
		/**
		 * The cycle is made non-negative and then clamped to 150–3600 seconds, so -30 becomes 30
		 * and then 150.
		 */
		public Manager(RobotGateway owner, int cycle) {
			this.gateway = owner;
			this.cycle   = Math.abs(cycle);
			this.cycle   = Math.min(this.cycle,3600); // 1 hour
			this.cycle   = Math.max(this.cycle,150);  // 2.5 min
		}
		
		/**
		 * The first sleep gives clients one full cycle to check in before any alarms are raised.
		 */
		public void run() {
			// ensure that we cycle so clients have time to issue checkins
			try { Thread.sleep( cycle * 1000 ); } catch (InterruptedException e1) { }
			
			int time      = 0;
			// The frequency is read once, when the thread starts.
			int frequency = config.get("frequency", 300); 
			while(gateway.isReady()) {
				
					
				// time counts one-second sleeps. A check runs on the first pass and again once 300
				// passes have gone by under the default frequency of 300.
				if(time == 0 || time >= frequency) {	
					gateway.check_clients();
					time = 0;
				}
					
				// If our cache is too large, pop entries until it fits.
				while(registered.mass() > config.get("max_cache", 40000) ) {
					registered.pop();
				}
				
				time++;
				try { Thread.sleep( 1000 ); } catch (InterruptedException e1) { }

			}
		}
	}
	
	/**
	 * Personalization layer providing intelligent handling of check-in packet
	 * management
	 *
	 */
	private class Client extends NDS {
		
		/**
		 * Constructs a new client for the given source and marks it as just seen.
		 * @param source
		 */
		public Client(String source) {
			super(source);
			set("source",source);
			updateLastSeen();
		}
		
		/**
		 * The missed count is the elapsed milliseconds divided by the TTL in milliseconds. A
		 * client last seen 1300 s ago with a 600 s TTL has missed 2.
		 */
		public Client(NDS cached) {
			super(cached, true);
			setMissed( (int)((System.currentTimeMillis() - getLastSeen() ) / (getTTL() * 1000) ));
		}
		
		/**
		 * The TTL is given a 150-second floor, so a requested 60 is stored as 150.
		 */
		public void setTTL(int ttl) {
			set("ttl",Math.max(150, ttl));
		}
		
		public int getTTL() {
			// Defaults to 600 seconds, with 0 and getMaxTTL() passed as the bounds.
			return get("ttl", 600, 0, getMaxTTL());
		}
		
		public String getSource(String ifNull) {
			return get("source", ifNull);
		}
		
		void setMissed(int missed) {
			set("missed",missed);
		}
		
		/**
		 * OK while the age in seconds is at or below the TTL. With a TTL of 600, an age of 601 is
		 * not OK.
		 */
		public boolean isOk() {
			int missed = getMissed();
			if(getAge() <= getTTL() )
				return true;
			return false;
		}
		
		
		public int getAge() {
			int missed = getMissed();
		 return (int)((System.currentTimeMillis() - getLastSeen() ) / 1000);
		}
		
		 
		 
		
		public void updateLastSeen() {
			set("last_seen", System.currentTimeMillis());
		}
		
		public long getLastSeen() {
			return get("last_seen", 0L);
		}
		
		public String getSubsystem(String ifNull) {
			return get("subsystem",ifNull);
		}
		public void setSubsystem(String value) {
			set("subsystem",value);
		}
		
		public int getMetricId(int ifNull) {
			return get("metric_id",ifNull);
		}
		public void setMetricId(int value) {
			set("metric_id",value);
		}
		
		public String getCiPath(String ifNull) {
			return get("ci_path",ifNull);
		}
		
		public void setCiPath(String value) {
			set("ci_path",value);
		}
		
		public void missed() {
			set("missed", (int) ((System.currentTimeMillis() - getLastSeen() ) / (getTTL() * 1000)   ));
		}
		
		/**
		 * Recomputed and stored before it is read, so the count always reflects the current time.
		 */
		public int getMissed() {
			set("missed", (int) ((System.currentTimeMillis() - getLastSeen() ) / (getTTL() * 1000)   ));
			return get("missed",0);
		}
		
		/**
		 * The TTL comes from the payload or the configured default. The four listed attributes are
		 * copied as strings, and only when present, so earlier values survive a heartbeat that
		 * omits them.
		 */
		public void update(JsonObject json) {
			setTTL( json.get("ttl", getDefaultTTL()));
			for(String key : new String[]{"ci_path", "metric_id", "subsystem", "severity"}) {
				String value = null;
				if((value = json.get(key,null)) != null) {
					set(key,value);
				}
			}
		}
	}
	
	/**
	 * Wraps each cached entry in a fresh Client, which recomputes the missed count and adds
	 * status, age and missed to its JSON.
	 */
	public void GET_list(CGI cgi) throws ServletException, IOException {
		JsonObject json = new JsonObject();
		JsonArray clients = new JsonArray();
		for(NDS cached : registered) {
			Client client = new Client(cached);
			JsonObject info = client.toJson();
			info.set("status", client.isOk() ? "OK" : "ERR");
			info.set("source",client.getName());
			info.set("age", DateKit.formatToTime( client.getAge() *1000 ).trim());
			info.set("missed", client.getMissed());
			clients.add( info );
		}
		json.set("registered",clients);
		cgi.println(json);
	}
	
	public void GET_heartbeat(CGI cgi) throws IOException {
		// The query variables stand in for the JSON body, so GET and POST heartbeats share one
		// path.
		Response response = POST_heartbeat(cgi, cgi.vars.toJson() );
		cgi.println( response );
	}
	
	/**
	 * Endpoint for honoring device heartbeats.
	 * @param cgi
	 * @param json
	 * @return
	 * @throws IOException
	 */
	public Response POST_heartbeat(CGI cgi, JsonObject json) throws IOException {
		// The source defaults to the caller's remote host.
		String source = json.get("source", cgi.req.getRemoteHost());
		int ttl       = json.get("ttl", getDefaultTTL() );
		Client client = getClient(source,ttl);
		
		// was this client still within its TTL before this heartbeat
		boolean clear = client.isOk();
		client.setName( source );
		client.update(json); 
		client.updateLastSeen();
		// Persists the updated client under "registered-clients".
		probe.writeCache(this, "registered-clients", client);
		
		Response response = new Response(0,"OK");
		// How to Send a cleared message
		String alarmKey = config.seek("alarm/missing").get("message", "missing_heartbeat");
		ProbeMessage message = probe.getMessage(alarmKey);
		String key       = "heartbeat/" + client.getName();
		String ciPath    = client.getCiPath(message.get("ci_path","10.1.3"));
		int metricId     = client.getMetricId(message.get("metric_id",2));
		String subsystem = client.getSubsystem(message.get("subsystem",probe.getSubsystemId()));
		source           = client.getSource(probe.getSource());
		// Runs only when the client had been past its TTL. last_seen was just reset, so the missed
		// count is 0, and with the default tolerance of 0 the severity-0 branch of
		// processAlarmStatus is taken.
		if(!clear) {
			processAlarmStatus(message,client,key,ciPath,metricId,subsystem,source);
		}
		JsonObject payload = client.toJson();
		response.setPayload(payload);
		return response;
	}
	
	private int getDefaultTTL() {
		// Defaults to 900 seconds, with getMaxTTL() as the upper bound.
		return config.get("default_ttl", 900, 0, getMaxTTL() );
	}
	
	private int getMaxTTL() {
		// Configured in hours: the default of 36 gives 129600 seconds.
		return config.get("max_ttl_hours", 36, 1, 500) * 60 * 60;
	}
	
	private int getMissedHbTolerance() {
		return config.get("alarm/skipped_beat_tolerance", 0, 0, 500);
	}
	
	private int getStaleThreshold() {
		return config.get("alarm/stale_threshold",3,1,500);
	}
	
	private Client getClient(String source, int ttl) {
		// Reading the cached entry also recomputes its missed count before the new TTL is applied.
		// setTTL then enforces the 150-second floor.
		Client client = new Client(registered.seek(source,true));
		client.set("source", source);
		
		client.setTTL( ttl );
		return client;
	}
	
	/**
	 * Flushes the cache of all clients currently registered.
	 * @param session
	 * @param envelope
	 * @param data
	 * @throws NimException
	 */
	public void clear_clients(NimSession session, PDS envelope, PDS data) throws NimException {
		NDS response = new NDS();
		registered.clear();
		response.set("status","OK");
		session.sendReply(0, response.toPDS() );
	}
	
	/**
	 * Removes a single client from the list
	 * @param session
	 * @param source
	 * @param envelope
	 * @param data
	 * @throws NimException
	 */
	public void rm_client(NimSession session, String source, PDS envelope, PDS data) throws NimException {
		NDS response = new NDS();
		
		if(source == null || "".equals(source)) {
			response.set("status","ERR");
			response.set("message","must provide source to delete, cannot be null or empty string.");
		} else {
			// The removed value, if any, is echoed in the reply.
			NDSValue deleted = registered.delete(source);
			response.set("status","OK");
			response.set("deleted", deleted);
		}
			
		
		session.sendReply(0,response.toPDS());
	}
	
	/**
	 * Enlists the items currently in the cache.
	 * @param session
	 * @param envelope
	 * @param data
	 * @throws NimException
	 */
	public void list_clients(NimSession session, PDS envelope, PDS data) throws NimException {
		NDS response = new NDS();
		response.set("status","OK");
		response.add( registered );
		
		PDS reply = response.toPDS();
		
		session.sendReply(0,reply);
	}
	
	@Override
	public void init() {
		
		String callback = "";
		// callback holds the name being registered, so the error log names the one that failed.
		// Registration stops at that point.
		try {
			callback = "clear_clients";
			probe.registerCallback(this, callback, "clear_clients");
			
			callback = "rm_client";
			probe.registerCallback(this, callback, "rm_client",new String[]{"source"});
			
			callback = "list_clients";
			probe.registerCallback(this, callback, "list_clients");
		} catch (NimException nx) {
			log.error("Failed to register callback: " + callback + " ["+nx.getMessage()+"]");
		}
		running = true;
		// Reloads clients from the probe cache and runs one check before the manager's first
		// delayed pass.
		registered = probe.readCache(this,"registered-clients", true);
		check_clients();
		manager.start();
	}
	
	@Override
	public void loadConfig(NDS config) {
		this.config = config;
	}
	
	
	
	public void check_clients() {
		log.trace("checking clients");
		
		ArrayList<Client> stale = new ArrayList<Client>();

 
		String alarmKey = config.seek("alarm/missing").get("message", "missing_heartbeat");
		ProbeMessage message = probe.getMessage(alarmKey);

		for(NDS cached : registered) {
			Client client = new Client(cached);
		
			// Clients whose TTL is 0 or less are skipped entirely, with no alarm and no stale
			// check.
			if(client.getTTL() <= 0)
				continue;
			String key       = "heartbeat/" + client.getName();
			
			if(!client.isOk()) {
				client.missed();
			}
			log.info("CLIENT: " + client.toJson().toString().replaceAll("[\t \n\r]+", " "));
			String ciPath    = client.getCiPath(message.get("ci_path","10.1.3"));
			int metricId     = client.getMetricId(message.get("metric_id",2));
			String subsystem = client.getSubsystem(message.get("subsystem",probe.getSubsystemId()));
			String  source   = client.getSource(probe.getSource());
			// Every remaining client gets either an alarm or a severity-0 message on each pass.
			processAlarmStatus(message,client,key,ciPath,metricId,subsystem,source);
			// Stale means silent for longer than TTL times the threshold. With a TTL of 600 and a
			// threshold of 3, that is more than 1800 s.
			if( client.getAge() > (client.getTTL() * getStaleThreshold())) {
				stale.add(client);
			}
		}
		
		// Stale clients are removed in a second loop, after iteration over registered has
		// finished.
		alarmKey = config.seek("alarm/stale",true).get("message", "stale_client"); 
		message = probe.getMessage(alarmKey);
		for(Client client : stale) {
			NDSValue deleted = registered.delete( client.getSource(probe.getSource()));
			// The stale alarm goes out only when the deletion actually returned a structure.
			if(deleted != null && deleted instanceof NDS) { // pds struct
				log.info("removing stale client: " + client.getSource( probe.getSource() ) );
				log.trace("deleted stale client:\n" + deleted);
				String ciPath    = client.getCiPath(message.get("ci_path","10.1.3"));
				int metricId     = client.getMetricId(message.get("metric_id",2));
				String subsystem = client.getSubsystem(message.get("subsystem",probe.getSubsystemId()));
				String  source   = client.getSource(probe.getSource());
				processAlarmStatus(message,client,"stale/" + client.getName(),ciPath,metricId,subsystem,source);
			}
		}
		
		// Writes the cache after the missed updates and deletions.
		probe.flushCache();
		
	}
	
	public void processAlarmStatus(ProbeMessage message, Client client, String key, String ciPath, int metricId, String subsystem, String source) {
		if(source == null)
			source = probe.getSource();
		
		// An alarm is raised only when the missed count exceeds the tolerance. Otherwise the else
		// branch sends a severity-0 message under the same key.
		if(client.getMissed() > getMissedHbTolerance()) {
			String text = message.get("text", "$missed Missing Heartbeats from $source. Device may be offline. Last received messaage was $age ago.");
				   text = text.replace("$source", source );
				   text = text.replaceAll("\\$age", DateKit.formatToTime( client.getAge() *1000 ).trim());
				   // $missed is shown as at least 1, even when the computed count is 0.
				   text = text.replaceAll("\\$missed", ""+(client.getMissed() <= 0 ? 1: client.getMissed()));
			
				   // Any remaining $name placeholder is filled from the client attribute of that
				   // name, or from an empty string.
				   for(String attribute : client.keys()) {
					   text = text.replace("$" + attribute, client.get(attribute,"") );
				   }
			
			int sev       = getSeverity( message.get("severity","critical") );
			
			NimAlarm alm = null;
			try {
				// An empty ciPath falls back to "10.1.3" for the configuration item.
				ConfigurationItem ci = new ConfigurationItem( "".equals(ciPath) ?"10.1.3":ciPath,source);
				alm = new NimAlarm(sev,
												                                   					    text, 
												                                   					    subsystem, 
												                                   					    key, 
												                                   					    source, 
												                                   					    ci, 
												                                   					    ciPath + ":" + metricId);
				send(alm);
			} catch (IOException e) {
				log.error("Alarm Send Failure (I/O Error): " + e.getMessage() );
				e.printStackTrace();
				return;
			} catch (NimException e) {
				log.error("Alarm Send Failure (UIM Error): " + e.getMessage() );
				e.printStackTrace();
				return;
			} finally {
				if(alm != null)
					alm.close();
			}
		} else {
			String text = client.getName() + " last checked in " + client.getAge() +" seconds ago.";

			
			NimAlarm alm = null;
			try {
				alm = new NimAlarm(0,
										  						                                   					    text, 
										  						                                   					    subsystem, 
										  						                                   					    key, 
										  						                                   					    client.getName());
				send(alm);
			} finally {
				if(alm != null)
					alm.close();
			}
		}
		
	}
	
	
	
	/**
	 * Returns the result of alarm.send(). A NimException is printed and yields null.
	 */
	private String send(NimAlarm alarm) {
 
		try {
			log.info("ALARM " + alarm);
			return alarm.send();
		} catch (NimException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	@Override
	public void destroy() {
		super.destroy();
		running = false;
		// After interrupting the manager, this polls every 20 ms for up to 300000 ms (five
		// minutes) for the thread to end.
		manager.interrupt();
		int sleep   = 20;
		int timeout = 300000;
		int time    = 0;
		while(manager.isAlive() && (time + sleep) < timeout) {
			try { Thread.sleep( sleep ); } catch (InterruptedException e1) { }
			time += sleep;
		}
	}

	public boolean isReady() {
		return running;
	}

}
