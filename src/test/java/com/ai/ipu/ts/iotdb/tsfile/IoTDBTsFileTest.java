/*
 * Tests IoTDBTsFile, the ITs returned for the "tsfile" pool, which reads and writes the file named
 * by that pool's path attribute. freshFile deletes the file before taking the shared instance, so
 * the class starts on an empty file that every test then shares. The tests write plain records,
 * aligned records and tablets. They query with condition maps covering passed-through comparisons,
 * quoted text and time equality. Existence is answered from the file's contents, and blank or
 * missing input must throw IpuException.
 */
package com.ai.ipu.ts.iotdb.tsfile;

import static com.ai.ipu.ts.TestParams.record;
import static com.ai.ipu.ts.TestParams.records;
import static com.ai.ipu.ts.TestParams.tablet;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.config.IpuTsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class IoTDBTsFileTest {

	private static ITs ts;

	@BeforeAll
	public static void freshFile() throws Exception {
		// delete simply returns false when there is no file yet, so a first run proceeds the same
		// way.
		new File(IpuTsConfig.getPoolAttr("tsfile", "path")).delete();
		ts = TsFactory.takeTs("tsfile");
	}

	@Test
	public void writesRecordsAndReadsThemWithConditions() throws Exception {
		ts.insertRecord("root.sg.r1", 1000, record(1));
		ts.insertRecords("root.sg.r1", asList(2000L, 3000L), records(2, 3));
		ts.insertRecords(asList("root.sg.r2", "root.sg.r3"), asList(1000L, 1000L), records(2, 3));

		assertEquals(3, ts.getDevices("root.sg.r1", new HashMap<>()).size());
		// Only s2 is selected while s1 filters, so the s1 rows 2 and 3 match but the rows carry no
		// s1 column.
		List<Map<String, Object>> rows = ts.getDeviceData("root.sg.r1", "s2", singletonMap("s1", ">=2"));
		assertEquals(2, rows.size());
		// Rows are ordered by time, and Time comes back as a Long.
		assertEquals(2000L, rows.get(0).get("Time"));
		assertEquals("b", rows.get(0).get("root.sg.r1.s2").toString());
		assertFalse(rows.get(0).containsKey("root.sg.r1.s1"));
		// Text is compared with a quoted literal: s2 = 'c' matches the single row at 3000.
		assertEquals(1, ts.getDevices("root.sg.r1", singletonMap("s2", "'c'")).size());
		// A bare "1000" on time means equality, matching r3's one row.
		assertEquals(1, ts.getDevices("root.sg.r3", singletonMap("time", "1000")).size());
		// Nothing in r1 is earlier than 1000.
		assertEquals(0, ts.getDevices("root.sg.r1", singletonMap("time", "<1000")).size());
	}

	@Test
	public void writesAlignedRecordsAndTablets() throws Exception {
		ts.insertAlignedRecord("root.sg.a1", 1000, record(1));
		ts.insertAlignedRecords("root.sg.a1", asList(2000L, 3000L), records(2, 3));
		ts.insertAlignedRecords(asList("root.sg.a2", "root.sg.a3"), asList(1000L, 1000L), records(2, 3));
		ts.insertTablet("root.sg.t1", tablet(), 3);
		ts.insertAlignedTablet("root.sg.t2", tablet(), 3);

		// s1 = 3 on a1 selects the row written at 3000, whose s2 is "c".
		assertEquals("c", ts.getDevices("root.sg.a1", singletonMap("s1", "3")).get(0).get("root.sg.a1.s2").toString());
		assertEquals(1, ts.getDevices("root.sg.a3", new HashMap<>()).size());
		assertEquals(3, ts.getDevices("root.sg.t1", new HashMap<>()).size());
		// t2 holds 1000, 2000 and 3000, and ">1000" keeps two.
		assertEquals(2, ts.getDevices("root.sg.t2", singletonMap("time", ">1000")).size());
	}

	@Test
	public void answersExistenceFromFileAndRefusesBadInput() throws Exception {
		ts.insertRecord("root.ex.d1", 1000, record(1));
		// Only the path above the device, root.ex, counts as a database; the device path itself
		// does not.
		assertTrue(ts.isDatabaseExist("root.ex"));
		assertFalse(ts.isDatabaseExist("root.ex.d1"));
		assertTrue(ts.isDeviceExist("root.ex.d1"));
		assertFalse(ts.isDeviceExist("root.ex.d2"));
		assertTrue(ts.isTimeseriesExist("root.ex.d1.s1"));
		// s3 was never written for d1.
		assertFalse(ts.isTimeseriesExist("root.ex.d1.s3"));
		// A blank device id and an empty parameter map are both refused with IpuException.
		assertThrows(IpuException.class, () -> ts.isDeviceExist(" "));
		assertThrows(IpuException.class, () -> ts.insertRecord("root.ex.d1", 2000, new HashMap<>()));
	}
}
