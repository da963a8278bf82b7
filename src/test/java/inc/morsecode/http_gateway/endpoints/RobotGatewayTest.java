/*
 * Checks the robot endpoint against the clients that TestProbe seeds in the cache. The check at
 * start raises missing and stale alarms, which are read back through the nas get_alarms bus
 * command, and robot/list shows each client's status. A new heartbeat clears a missing alarm.
 * Heartbeats register clients that the list_clients, rm_client and clear_clients bus commands
 * reach, and a second watch endpoint keeps its own clients.
 */
package inc.morsecode.http_gateway.endpoints;

import static inc.morsecode.probes.http_gateway.TestProbe.get;
import static inc.morsecode.probes.http_gateway.TestProbe.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inc.morsecode.probes.http_gateway.TestProbe;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start checked the cached clients: fresh (10 s), late (5 min), gone and shop\till (1 h), each with ttl 150.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RobotGatewayTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProbe.start();
	}

	@Test
	public void checkAtStartRaisesMissingAndStaleAlarms() throws Exception {
		String alarms = get("probe/exec?addr=nas&cmd=get_alarms");
		// late is 300 seconds old with ttl 150, so it counts 2 missed heartbeats.
		assertTrue(alarms, alarms.matches("(?s).*\"message\":\"2 Missing Heartbeats from late\\. Device may be offline\\. Last received messaage was 5m \\d+s ago\\.\".*"));
		assertTrue(alarms, alarms.contains("\"supp_key\":\"stale/gone\""));
		// The backslash in shop\till is doubled in the JSON, and each of those is doubled again in
		// the Java literal.
		assertTrue(alarms, alarms.contains("\"message\":\"shop\\\\till sent no heartbeat for 1h 0m "));
		// fresh, 10 seconds old, raises nothing, and late counts as missing, not stale.
		assertFalse(alarms, alarms.contains("heartbeat/fresh"));
		assertFalse(alarms, alarms.contains("stale/late"));

		String list = get("robot/list");
		assertTrue(list, list.matches("(?s).*\"source\":\"fresh\",\"ttl\":150,[^}]*\"status\":\"OK\".*"));
		assertTrue(list, list.matches("(?s).*\"source\":\"late\",\"ttl\":150,[^}]*\"missed\":2,\"status\":\"ERR\",\"age\":\"5m \\d+s\".*"));
		// gone, one hour old, no longer appears in the list.
		assertFalse(list, list.contains("gone"));

		get("robot/heartbeat?source=late&ttl=150");
		// A heartbeat from late clears its missing alarm.
		assertFalse(get("probe/exec?addr=nas&cmd=get_alarms").contains("heartbeat/late"));
	}

	@Test
	public void heartbeatsRegisterClientsThatBusCommandsReach() throws Exception {
		// The answer shows ttl 150 for a requested ttl of 10.
		assertTrue(get("robot/heartbeat?source=dev-1&ttl=10").contains("\"source\":\"dev-1\",\"ttl\":150,"));
		assertTrue(post("robot/heartbeat", "{\"source\":\"dev-2\",\"ttl\":600,\"subsystem\":\"2.1.1\"}").contains("\"subsystem\":\"2.1.1\""));
		String list = get("robot/list");
		assertTrue(list, list.contains("\"source\":\"dev-1\",\"ttl\":150,") && list.contains("\"source\":\"dev-2\",\"ttl\":600,"));
		// Apart from late's entry, no client is in error.
		assertFalse(list, list.replaceAll("\"source\":\"late\".*?}", "").contains("ERR"));

		// addr=http_gateway reaches robot because TestProbe adds robot after watch.
		assertTrue(get("probe/exec?addr=http_gateway&cmd=list_clients").contains("\"dev-2\":{"));
		assertTrue(get("probe/exec?addr=http_gateway&cmd=rm_client&source=dev-1").contains("\"deleted\":{"));
		assertTrue(get("probe/exec?addr=http_gateway&cmd=rm_client").contains("\"status\":\"ERR\""));
		assertFalse(get("robot/list").contains("dev-1"));
		get("probe/exec?addr=http_gateway&cmd=clear_clients");
		assertTrue(get("robot/list").startsWith("200 {\"registered\":[]}"));

		get("watch/heartbeat?source=dev-3");
		assertTrue(get("watch/list").contains("\"source\":\"dev-3\""));
		// A heartbeat to watch does not show up in robot's list.
		assertFalse(get("robot/list").contains("dev-3"));

		// An unknown bus address is answered with status 200 and code 2.
		assertTrue(get("probe/exec?addr=nosuch").startsWith("200 {\"code\":2,\"message\":\"communication error"));
	}

}
