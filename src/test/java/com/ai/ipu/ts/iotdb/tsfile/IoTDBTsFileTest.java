package com.ai.ipu.ts.iotdb.tsfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.config.IpuTsConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class IoTDBTsFileTest {

	private static ITs ts;

	@BeforeAll
	public static void freshFile() throws Exception {
		new File(IpuTsConfig.getPoolAttr("tsfile", "path")).delete();
		ts = TsFactory.takeTs("tsfile");
	}

	@Test
	public void writesRecordsAndReadsThemWithConditions() throws Exception {
		ts.insertRecord("root.sg.r1", 1000, record(1, "a"));
		Map<String, Object> records = new HashMap<>();
		records.put("measurementId", Arrays.asList(Arrays.asList("s1", "s2"), Arrays.asList("s1", "s2")));
		records.put("type", Arrays.asList(Arrays.asList(TSDataType.INT32, TSDataType.TEXT),
				Arrays.asList(TSDataType.INT32, TSDataType.TEXT)));
		records.put("value", Arrays.asList(Arrays.asList(2, "b"), Arrays.asList(3, "c")));
		ts.insertRecords("root.sg.r1", Arrays.asList(2000L, 3000L), records);
		ts.insertRecords(Arrays.asList("root.sg.r2", "root.sg.r3"), Arrays.asList(1000L, 1000L), records);

		assertEquals(3, ts.getDevices("root.sg.r1", new HashMap<>()).size());
		List<Map<String, Object>> rows = ts.getDeviceData("root.sg.r1", "s2", Collections.singletonMap("s1", ">=2"));
		assertEquals(2, rows.size());
		assertEquals(2000L, rows.get(0).get("Time"));
		assertEquals("b", rows.get(0).get("root.sg.r1.s2").toString());
		assertFalse(rows.get(0).containsKey("root.sg.r1.s1"));
		assertEquals(1, ts.getDevices("root.sg.r1", Collections.singletonMap("s2", "'c'")).size());
		assertEquals(1, ts.getDevices("root.sg.r3", Collections.singletonMap("time", "1000")).size());
		assertEquals(0, ts.getDevices("root.sg.r1", Collections.singletonMap("time", "<1000")).size());
	}

	@Test
	public void writesAlignedRecordsAndTablets() throws Exception {
		ts.insertAlignedRecord("root.sg.a1", 1000, record(1, "a"));
		ts.insertTablet("root.sg.t1", tablet(), 3);
		ts.insertAlignedTablet("root.sg.t2", tablet(), 3);

		assertEquals("a", ts.getDevices("root.sg.a1", new HashMap<>()).get(0).get("root.sg.a1.s2").toString());
		assertEquals(3, ts.getDevices("root.sg.t1", new HashMap<>()).size());
		assertEquals(2, ts.getDevices("root.sg.t2", Collections.singletonMap("time", ">1000")).size());
	}

	@Test
	public void answersExistenceFromFileAndRefusesBadInput() throws Exception {
		ts.insertRecord("root.ex.d1", 1000, record(1, "a"));
		assertTrue(ts.isDatabaseExist("root.ex"));
		assertFalse(ts.isDatabaseExist("root.ex.d1"));
		assertTrue(ts.isDeviceExist("root.ex.d1"));
		assertFalse(ts.isDeviceExist("root.ex.d2"));
		assertTrue(ts.isTimeseriesExist("root.ex.d1.s1"));
		assertFalse(ts.isTimeseriesExist("root.ex.d1.s3"));
		assertThrows(IpuException.class, () -> ts.isDeviceExist(" "));
		assertThrows(IpuException.class, () -> ts.insertRecord("root.ex.d1", 2000, new HashMap<>()));
	}

	private static Map<String, Object> record(int s1, String s2) {
		Map<String, Object> param = new HashMap<>();
		param.put("measurementId", Arrays.asList("s1", "s2"));
		param.put("type", Arrays.asList(TSDataType.INT32, TSDataType.TEXT));
		param.put("value", Arrays.asList(s1, s2));
		return param;
	}

	private static Map<String, Object> tablet() {
		Map<String, Object> param = record(0, null);
		param.put("time", Arrays.asList(1000L, 2000L, 3000L));
		param.put("value", Arrays.asList(Arrays.asList(1, "a"), Arrays.asList(2, "b"), Arrays.asList(3, "c")));
		return param;
	}
}
