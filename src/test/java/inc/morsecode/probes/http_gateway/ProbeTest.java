/*
 * Checks dispatch in Probe.service through the gateway endpoint: the env and alarm form answers, a
 * 404 for an unknown endpoint, action, HTTP method or short path, and a 500 JSON answer for a bad
 * POST body.
 */
package inc.morsecode.probes.http_gateway;

import static inc.morsecode.probes.http_gateway.TestProbe.get;
import static inc.morsecode.probes.http_gateway.TestProbe.post;
import static inc.morsecode.probes.http_gateway.TestProbe.request;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProbeTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProbe.start();
	}

	@Test
	public void gatewayAnswersControllerInfoAndAlarmForm() throws Exception {
		String robot = InetAddress.getLocalHost().getHostName();
		String env = get("gateway/env");
		// env starts with the robotname that the controller info gives.
		assertTrue(env, env.startsWith("200 robotname = " + robot + "\n"));

		String form = get("gateway/alarmui");
		assertTrue(form, form.contains("<form method='GET' action='/nimbus/alarm/create'>"));
		assertTrue(form, form.contains("name='source' value='" + robot + "'"));
		assertTrue(form, form.contains("name='subsystem' value='1.1.1'"));
	}

	@Test
	public void unknownEndpointsAndActionsAnswer404() throws Exception {
		assertTrue(get("nosuch/env").startsWith("404 "));
		assertTrue(get("gateway/nosuch").startsWith("404 "));
		// gateway has GET_env but no POST_env.
		assertTrue(post("gateway/env", "{}").startsWith("404 "));
		// "/gateway" splits into only two parts, so no endpoint is chosen.
		assertTrue(request("GET", "gateway", null).startsWith("404 "));
	}

	@Test
	public void badBodyIsAnsweredWithItsError() throws Exception {
		String answer = post("alarm/create", "{\"message\": oops}");
		// The parse error's message is passed on as the message of the Response.
		assertTrue(answer, answer.startsWith("500 {\"code\":500,\"message\":\"invalid JSON at position 12\""));
	}

}
