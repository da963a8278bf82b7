/*
 * Drives the alarm endpoint over HTTP on the shared test probe. It creates alarms by GET query and
 * by POST body, finds them in alarm/list by suppression key, checks the console view, and clears
 * one with severity clear. It also checks that Endpoint reads a severity as a word or a number.
 */
package inc.morsecode.http_gateway.endpoints;

import static inc.morsecode.probes.http_gateway.TestProbe.get;
import static inc.morsecode.probes.http_gateway.TestProbe.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inc.morsecode.NDS;
import inc.morsecode.probes.http_gateway.Endpoint;
import inc.morsecode.probes.http_gateway.Gateway;
import inc.morsecode.probes.http_gateway.TestProbe;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlarmGatewayTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProbe.start();
	}

	private static NDS alarm(String list, String suppressionKey) {
		// substring(4) drops the "200 " status prefix that TestProbe.request adds, leaving the
		// text form that NDS.parse reads; iterating gives one section per alarm.
		for (NDS alarm : NDS.parse(list.substring(4))) {
			if (suppressionKey.equals(alarm.get("supp_key"))) {
				return alarm;
			}
		}
		// An empty section when nothing matches, so callers can check mass() for 0.
		return new NDS();
	}

	@Test
	public void alarmsAreCreatedListedAndCleared() throws Exception {
		String created = get("alarm/create?message=disk+full&severity=minor&supp_key=test/disk");
		// Status 200, then a JSON envelope holding an alarm id of word characters, then the
		// newline that println adds.
		assertTrue(created, created.matches("200 \\{\"code\":0,\"message\":\"OK\",\"payload\":\\{\"status\":\"OK\",\"alarm\":\"\\w+\"}}\n"));
		// Here the severity is sent as the number 5 under "sev".
		post("alarm/create", "{\"message\":\"cpu hot\",\"sev\":5,\"source\":\"dev-b\",\"supp_key\":\"test/cpu\"}");

		String list = get("alarm/list");
		NDS disk = alarm(list, "test/disk");
		assertEquals("disk full", disk.get("message"));
		// minor is level 3.
		assertEquals(3, disk.get("severity", 0));
		assertEquals(InetAddress.getLocalHost().getHostName(), disk.get("source"));
		NDS cpu = alarm(list, "test/cpu");
		assertEquals("cpu hot", cpu.get("message"));
		assertEquals(5, cpu.get("severity", 0));
		assertEquals("dev-b", cpu.get("source"));

		String console = get("console/alarm_list");
		assertTrue(console, console.contains("message = disk full") && console.contains("message = cpu hot"));

		get("alarm/create?severity=clear&supp_key=test/disk");
		list = get("alarm/list");
		// After a clear with the same supp_key the disk alarm is gone, while the cpu alarm stays.
		assertEquals(list, 0, alarm(list, "test/disk").mass());
		assertEquals("cpu hot", alarm(list, "test/cpu").get("message"));

		// An unknown nas is answered with status 200 and ERR text, not with an HTTP error.
		assertTrue(get("alarm/list?nas=nosuch").startsWith("200 ERR\nNimException: "));
	}

	@Test
	public void severityIsAWordOrANumber() {
		Endpoint endpoint = new Gateway();
		String[] words = { "clear", "info", "warn", "minor", "major", "critical" };
		for (int level = 0; level < words.length; level++) {
			assertEquals(level, endpoint.getSeverity(words[level]));
			assertEquals(level, endpoint.getSeverity(words[level].toUpperCase()));
			// The leading space checks that the number form is trimmed.
			assertEquals(level, endpoint.getSeverity(" " + level));
		}
	}

}
