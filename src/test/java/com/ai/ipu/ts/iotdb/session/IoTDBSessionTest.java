/*
 * Integration tests against a running server that drive one IoTDBSession, taken from the "iotdb"
 * pool before the class and released with closeAll after it. Each test writes under its own device
 * paths below root.ipu, then reads back through getDevices, getDeviceData or getDataBySql. Besides
 * the ITs writes and existence checks, the tests cover tablet batches, SQL with #{} placeholders
 * and deletion by time or range. They also cover raw SQL and IpuException on missing input.
 */
package com.ai.ipu.ts.iotdb.session;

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
import com.ai.ipu.ts.TsFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 需要运行中的IoTDB（stubs/iotdb/start.sh）
 */
public class IoTDBSessionTest {

	private static IoTDBSession ts;

	@BeforeAll
	public static void take() throws Exception {
		// The cast exposes insertTablets, getDataBySql, executeSql and the delete methods, which
		// ITs does not declare.
		ts = (IoTDBSession) TsFactory.takeTs("iotdb");
	}

	@AfterAll
	public static void close() throws Exception {
		TsFactory.closeAll();
	}

	@Test
	public void insertsRecords() throws Exception {
		// After these three writes r1 holds times 1000, 2000 and 3000 with s1 1, 2 and 3, while r2
		// and r3 get one row each at 1000.
		ts.insertRecord("root.ipu.r1", 1000, record(1));
		ts.insertRecords("root.ipu.r1", asList(2000L, 3000L), records(2, 3));
		ts.insertRecords(asList("root.ipu.r2", "root.ipu.r3"), asList(1000L, 1000L), records(2, 3));
		// ">=2" is used as written, matching s1 2 and 3; only s2 is selected, and the rows come
		// back keyed by full path, the first at time 2000 with "b".
		List<Map<String, Object>> rows = ts.getDeviceData("root.ipu.r1", "s2", singletonMap("s1", ">=2"));
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(0).get("root.ipu.r1.s2").toString());
		// A value without a leading > or < means equality, so s1 = 3 matches r3's single row.
		assertEquals(1, ts.getDevices("root.ipu.r3", singletonMap("s1", "3")).size());
	}

	@Test
	public void insertsAlignedRecords() throws Exception {
		ts.insertAlignedRecord("root.ipu.a1", 1000, record(1));
		ts.insertAlignedRecords("root.ipu.a1", asList(2000L, 3000L), records(2, 3));
		ts.insertAlignedRecords(asList("root.ipu.a2", "root.ipu.a3"), asList(1000L, 1000L), records(2, 3));
		// a1 has rows at 1000, 2000 and 3000; a3 has one row.
		assertEquals(3, ts.getDevices("root.ipu.a1", new HashMap<>()).size());
		assertEquals(1, ts.getDevices("root.ipu.a3", new HashMap<>()).size());
	}

	@Test
	public void insertsTablets() throws Exception {
		ts.insertTablet("root.ipu.t1", tablet(), 3);
		// Devices and parameter maps pair up by position, one tablet per device.
		ts.insertTablets(asList("root.ipu.t2", "root.ipu.t3"), asList(tablet(), tablet()));
		ts.insertAlignedTablet("root.ipu.t4", tablet(), 3);
		ts.insertAlignedTablets(asList("root.ipu.t5"), asList(tablet()));
		// t2 is left out here because its check below uses a time condition.
		for (String device : asList("root.ipu.t1", "root.ipu.t3", "root.ipu.t4", "root.ipu.t5")) {
			assertEquals(3, ts.getDevices(device, new HashMap<>()).size());
		}
		// Of t2's rows at 1000, 2000 and 3000, ">1000" keeps two.
		assertEquals(2, ts.getDevices("root.ipu.t2", singletonMap("time", ">1000")).size());
	}

	@Test
	public void answersExistence() throws Exception {
		ts.insertRecord("root.ipu.e1", 1000, record(1));
		assertTrue(ts.isDatabaseExist("root.ipu"));
		// root.none is never written by any test.
		assertFalse(ts.isDatabaseExist("root.none"));
		assertTrue(ts.isDeviceExist("root.ipu.e1"));
		assertFalse(ts.isDeviceExist("root.ipu.e2"));
		// s1 exists from record(1); s9 was never written.
		assertTrue(ts.isTimeseriesExist("root.ipu.e1.s1"));
		assertFalse(ts.isTimeseriesExist("root.ipu.e1.s9"));
	}

	@Test
	public void readsBySqlWithPlaceholders() throws Exception {
		ts.insertRecords("root.ipu.q1", asList(1000L, 2000L), records(2, 3));
		// #{v} takes its value from the map, so s1 = 3 matches only the row written at 2000, and
		// Time comes back as a Long.
		List<Map<String, Object>> rows = ts.getDataBySql("select s2 from root.ipu.q1 where s1 = #{v}",
				singletonMap("v", 3));
		assertEquals(1, rows.size());
		assertEquals(2000L, rows.get(0).get("Time"));
		Map<String, Object> quoted = record(4);
		// A text value containing a single quote; the lookup below expects the placeholder to
		// match it exactly.
		quoted.put("value", asList(4, "it's"));
		ts.insertRecord("root.ipu.q1", 4000, quoted);
		rows = ts.getDataBySql("select s1 from root.ipu.q1 where s2 = #{v}", singletonMap("v", "it's"));
		assertEquals(4000L, rows.get(0).get("Time"));
		// By now q1.s1 has values at 1000, 2000 and 4000, so the count is 3, under the column name
		// count(root.ipu.q1.s1).
		rows = ts.getDataBySql("select count(s1) from root.ipu.q1", new HashMap<>());
		assertEquals("3", rows.get(0).get("count(root.ipu.q1.s1)").toString());
	}

	@Test
	public void deletesByTime() throws Exception {
		ts.insertRecords("root.ipu.d1", asList(1000L, 2000L, 3000L), records(1, 2, 3));
		ts.insertRecords("root.ipu.d2", asList(1000L, 2000L, 3000L), records(1, 2, 3));
		// Deleting 1000 by argument and 2000 through the {"time": ...} map leaves d1 only its row
		// at 3000.
		ts.deleteRecord("root.ipu.d1", 1000);
		ts.deleteRecord("root.ipu.d1", singletonMap("time", 2000L));
		Map<String, Object> range = new HashMap<>();
		range.put("startTime", 2000L);
		range.put("endTime", 3000L);
		// The range 2000 to 3000 on d2.* removes both ends, leaving the 1000 row for the
		// single-point range deletion below.
		ts.deleteRecords(asList("root.ipu.d2.*"), range);
		assertEquals(1, ts.getDevices("root.ipu.d1", new HashMap<>()).size());
		ts.deleteRecords(asList("root.ipu.d2.*"), 1000, 1000);
		assertEquals(0, ts.getDevices("root.ipu.d2", new HashMap<>()).size());
	}

	@Test
	public void executesSql() throws Exception {
		// executeSql runs a non-query statement as given, and the new series is visible to
		// isTimeseriesExist straight away.
		ts.executeSql("create timeseries root.ipu.x1.s1 with datatype=INT32");
		assertTrue(ts.isTimeseriesExist("root.ipu.x1.s1"));
	}

	@Test
	public void refusesMissingInput() {
		// Each call lacks a required input: an empty parameter map, a blank device id, two tablets
		// for one device, and a delete map without a time.
		assertThrows(IpuException.class, () -> ts.insertRecord("root.ipu.f1", 1000, new HashMap<>()));
		assertThrows(IpuException.class, () -> ts.isDeviceExist(" "));
		assertThrows(IpuException.class, () -> ts.insertTablets(asList("root.ipu.f1"), asList(tablet(), tablet())));
		assertThrows(IpuException.class, () -> ts.deleteRecord("root.ipu.f1", new HashMap<>()));
	}
}
