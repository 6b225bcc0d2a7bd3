/*
 * Exposes POST and GET /devices on top of the injected IoTDBSession. write turns the JSON body
 * into the ITs record parameters, typing every measurement as DOUBLE, and calls insertRecord. read
 * fetches all measurements of the device through getDevices with an empty condition map, and
 * converts every value except Time to a string.
 */
package com.ai.ipu.ts.example.control;

import com.ai.ipu.ts.iotdb.session.IoTDBSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例控制器：写入设备的一条记录，读取设备的数据
 */
@RestController
public class DeviceController {

	@Autowired
	private IoTDBSession ioTDBSession;

	@PostMapping("/devices")
	public void write(@RequestParam String deviceId, @RequestParam long time, @RequestBody Map<String, Double> values)
			throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		// keySet and values of the same map iterate in the same order, so measurement i lines up
		// with value i; {"s1": 1.5, "s2": 2.0} gives ids [s1, s2], types [DOUBLE, DOUBLE] and
		// values [1.5, 2.0].
		param.put("measurementId", new ArrayList<String>(values.keySet()));
		param.put("type", Collections.nCopies(values.size(), TSDataType.DOUBLE));
		param.put("value", new ArrayList<Object>(values.values()));
		ioTDBSession.insertRecord(deviceId, time, param);
	}

	@GetMapping("/devices")
	public List<Map<String, Object>> read(@RequestParam String deviceId) throws Exception {
		List<Map<String, Object>> rows = ioTDBSession.getDevices(deviceId, new HashMap<String, Object>());
		// replaceAll rewrites the returned row maps in place, so they must be mutable; Time keeps
		// its original value while 1.5 under root.example.d1.s1 becomes "1.5".
		rows.forEach(row -> row.replaceAll((key, value) -> "Time".equals(key) ? value : String.valueOf(value)));
		return rows;
	}
}
