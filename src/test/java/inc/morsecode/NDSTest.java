/*
 * Checks that values of several types, and nested sections, written by toString parse back to the
 * same text. It then checks the PDS and JSON conversions and the typed getters with their defaults
 * and bounds.
 */
package inc.morsecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nimsoft.nimbus.PDS;

import org.junit.Test;

public class NDSTest {

	@Test
	public void textFormReadsBackWithTypesAndPaths() {
		NDS nds = new NDS();
		nds.set("name", "gateway one");
		nds.set("port", 8080);
		nds.set("last_seen", 1796953406617L);
		nds.set("ratio", 0.5);
		nds.set("share", 0.25f);
		nds.set("active", true);
		nds.seek("robot/alarm", true).set("stale_threshold", 3);
		nds.seek("robot").set("frequency", "300");

		assertTrue(nds.toJson().toString().contains("\"ratio\":0.5,\"share\":0.25,"));

		NDS copy = NDS.parse(nds.toString());
		assertEquals(nds.toString(), copy.toString());
		// Sections come after the values set earlier, in insertion order, and each level is
		// indented three more spaces.
		assertTrue(copy.toString().endsWith("<robot>\n   <alarm>\n      stale_threshold = 3\n   </alarm>\n   frequency = 300\n</robot>\n"));

		PDS pds = copy.toPDS();
		assertEquals("gateway one", pds.get("name"));
		assertEquals(Integer.valueOf(8080), pds.get("port"));
		assertEquals(Long.valueOf(1796953406617L), pds.get("last_seen"));
		assertEquals(Double.valueOf(0.5), pds.get("ratio"));
		// After parsing, "true" is typed as a boolean again, and toPDS writes it as 1.
		assertEquals(Integer.valueOf(1), pds.get("active"));
		assertTrue(copy.get("active", false));

		assertEquals(3, copy.get("robot/alarm/stale_threshold", 0));
		assertEquals(300, copy.get("robot/frequency", 0));
		// 3 is raised to the minimum of 5.
		assertEquals(5, copy.get("robot/alarm/stale_threshold", 0, 5, 500));
		assertEquals(7, copy.get("robot/alarm/nosuch", 7));
		// "gateway one" is not a number, so the default 7 is returned.
		assertEquals(7, copy.get("name", 7));
		assertNull(copy.get("robot/nosuch/key"));
		assertEquals(0, copy.seek("robot/nosuch").mass());
		assertEquals(2, copy.seek("robot").mass());
	}

}
