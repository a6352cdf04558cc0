/*
 * Runs RunCronTask.cronAction against the WaterDataServer that is started once for the class, and
 * checks the WATERPORT rows it leaves. Each test writes the readings file before its run and uses
 * its own reading time, so rows kept from other runs are told apart.
 */
package tohi.app.crontask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import waterdata.WaterDataServer;

public class RunCronTaskTest {

	private static Path readings;

	@BeforeClass
	public static void startWaterDataServer() throws Exception {
		readings = Files.createTempFile("readings", ".json");
		// The server reads the file on every request, so rewriting it in a test changes what the
		// next cronAction receives.
		WaterDataServer.main(new String[] { "56022", readings.toString(), "demouser", "YOUR_SECRET" });
	}

	/** The stored WATERPORT rows of one reading time, by id. */
	private static Map<String, MboRemote> stored(String time) throws Exception {
		MXServer mx = MXServer.getMXServer();
		MboSetRemote set = mx.getMboSet("WATERPORT", mx.getSystemUserInfo());
		Map<String, MboRemote> rows = new HashMap<>();
		MboRemote row;
		for (int i = 0; (row = set.getMbo(i)) != null; i++) {
			if (row.getString("TIME").equals(time)) {
				// Rows are keyed by ID, so two rows with the same ID and time count once.
				rows.put(row.getString("ID"), row);
			}
		}
		return rows;
	}

	@Test
	public void cronActionStoresEveryReading() throws Exception {
		Files.writeString(readings, "[{\"id\":\"H9760\",\"time\":\"t1\",\"value\":1.5},"
				+ "{\"id\":\"W0001\",\"time\":\"t1\",\"value\":2}]");
		new RunCronTask().cronAction();
		Map<String, MboRemote> rows = stored("t1");
		assertEquals(2, rows.size());
		assertEquals("时段出库流量", rows.get("H9760").getString("DESCRIPTION"));
		assertEquals("1.5", rows.get("H9760").getString("VALUE"));
		assertEquals("", rows.get("W0001").getString("DESCRIPTION"));
	}

	@Test
	public void itemWithoutValueStoresNothing() throws Exception {
		// R1183 has no value, and the test expects not even H9760 from the same reply to be
		// stored.
		Files.writeString(readings, "[{\"id\":\"H9760\",\"time\":\"t2\",\"value\":1},{\"id\":\"R1183\",\"time\":\"t2\"}]");
		new RunCronTask().cronAction();
		assertTrue(stored("t2").isEmpty());
	}
}
