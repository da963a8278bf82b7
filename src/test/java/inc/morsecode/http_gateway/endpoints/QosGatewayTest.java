/*
 * Exercises the qos endpoint. It defines a counter object by POST, posts samples per target and
 * reads the computed sample value out of each answer. It then checks the listing and the error
 * answers, and finally tests each calculation type directly on QoSValueKeeper.
 */
package inc.morsecode.http_gateway.endpoints;

import static inc.morsecode.probes.http_gateway.TestProbe.get;
import static inc.morsecode.probes.http_gateway.TestProbe.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inc.morsecode.probes.http_gateway.TestProbe;
import inc.morsecode.qos.QoSValueKeeper;

import org.junit.BeforeClass;
import org.junit.Test;

public class QosGatewayTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProbe.start();
	}

	private static String sample(String target, int value) throws Exception {
		String answer = post("qos/data", "{\"object\":\"test_requests\",\"target\":\"" + target + "\",\"value\":" + value + "}");
		// Keeps only the number after "samplevalue"; (?s) lets .* run across line breaks.
		return answer.replaceAll("(?s).*\"samplevalue\":([-0-9.]+).*", "$1");
	}

	@Test
	public void postedDefinitionTakesSamples() throws Exception {
		assertTrue(post("qos/definition", "{\"object\":\"test_requests\",\"description\":\"Requests\",\"unit\":\"count\",\"type\":\"counter\"}")
				.startsWith("200 {\"code\":0,"));
		// Counter trace: 100 has no earlier value and gives 0; 150 gives 50; a drop to 120 gives
		// 0; web2 keeps its own earlier value, so its first sample gives 0; web1 going from 120 to
		// 150 gives 30.
		assertEquals("0.0", sample("web1", 100));
		assertEquals("50.0", sample("web1", 150));
		assertEquals("0.0", sample("web1", 120));
		assertEquals("0.0", sample("web2", 500));
		assertEquals("30.0", sample("web1", 150));

		String list = get("qos/list");
		assertTrue(list, list.contains("\"object\":\"test_requests\"") && list.contains("\"object\":\"QOS_HTTP_RESPONSE_TIME\""));

		String undefined = post("qos/data", "{\"object\":\"test_nosuch\",\"target\":\"web1\",\"value\":1}");
		// An undefined object is answered with code 404 and nim_code 4 inside the JSON.
		assertTrue(undefined, undefined.contains("\"code\":404,") && undefined.contains("\"nim_code\":4,"));
		assertTrue(post("qos/data", "{\"object\":\"test_requests\",\"target\":\"web1\"}").contains("\"message\":\"value must be specified.\""));
		assertTrue(post("qos/definition", "{\"object\":\"test_x\",\"unit\":\"s\"}").contains("\"message\":\"description must be specified, empty string is not allowed.\""));
	}

	@Test
	public void calculationTypes() throws Exception {
		String[] types = { "gauge", "counter", "delta", "counter/s", "delta/s" };
		// From 100 to 70, gauge gives the value 70, counter gives 0 for a drop, and delta gives
		// -30. The /s types give a tenth of those, in line with the 10 passed to QoSDefinition.
		double[] falling = { 70, 0, -30, 0, -3 };
		double[] rising = { 130, 30, 30, 3, 3 };
		for (int i = 0; i < types.length; i++) {
			// A new keeper for each case, so samples from one case do not carry into the next.
			QoSValueKeeper keeper = new QoSValueKeeper(new QoSDefinition("o", "d", "u", "u", types[i], 10), "s", "t");
			keeper.nextSample(100.0);
			assertEquals(types[i], falling[i], keeper.nextSample(70.0).getValue(), 1e-9);
			keeper = new QoSValueKeeper(new QoSDefinition("o", "d", "u", "u", types[i], 10), "s", "t");
			keeper.nextSample(100.0);
			assertEquals(types[i], rising[i], keeper.nextSample(130.0).getValue(), 1e-9);
		}
	}

}
