/*
 * Starts the example application on a random port and drives DeviceController over HTTP, writing
 * one value for root.example.d1 and reading the device back. The read returns every non-Time
 * column as a string, which is why 1.5 is compared as "1.5". The captured standard output must
 * also contain the connection-return log line.
 */
package com.ai.ipu.ts.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 需要运行中的IoTDB（stubs/iotdb/start.sh）
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
public class ExampleApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	public void writesAndReadsThroughController(CapturedOutput output) {
		// The JSON body {"s1": 1.5} becomes one DOUBLE measurement s1 at time 1000.
		rest.postForEntity("/devices?deviceId=root.example.d1&time=1000", Collections.singletonMap("s1", 1.5), Void.class);
		List<Map<String, Object>> rows = rest.getForObject("/devices?deviceId=root.example.d1", List.class);
		assertEquals(1, rows.size());
		// Columns are keyed by full series path, device plus measurement.
		assertEquals("1.5", rows.get(0).get("root.example.d1.s1"));
		assertTrue(output.getOut().contains("回收iotdb连接"));
	}
}
