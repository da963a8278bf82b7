/*
 * Builds the reply as a JsonObject with code, message and payload in that order; setPayload
 * replaces the payload, and toString renders the whole object.
 */
package inc.morsecode.probes.http_gateway;

import inc.morsecode.NDS;

import util.json.JsonObject;

/**
 * 
 * The answer of an endpoint, written as JSON: {"code":..,"message":..,"payload":{..}}
 *
 */
public class Response {

	private JsonObject json = new JsonObject();

	public Response(int code, String message) {
		json.set("code", code);
		json.set("message", message);
		// The empty payload is set here so the key always exists and stays third, because
		// replacing a key keeps its place in the map.
		json.set("payload", new JsonObject());
	}

	public void setPayload(JsonObject payload) {
		json.set("payload", payload);
	}

	public void setPayload(NDS payload) {
		setPayload(payload.toJson());
	}

	public String toString() {
		return json.toString();
	}

}
