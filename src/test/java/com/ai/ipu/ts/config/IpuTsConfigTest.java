package com.ai.ipu.ts.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.ipu.basic.util.IpuException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class IpuTsConfigTest {

	@Test
	public void readsPoolsFromShippedFile() throws Exception {
		assertEquals("127.0.0.1:6667", IpuTsConfig.getPoolAttr("iotdb", "urls"));
		assertEquals("root", IpuTsConfig.getPoolDefaultAttr("iotdb", "username", "x"));
		assertEquals("10000", IpuTsConfig.getPoolDefaultAttr("iotdb", "fetchSize", "10000"));
		assertEquals("SessionPool", IpuTsConfig.getPoolType("iotdb"));
		assertEquals("TsFile", IpuTsConfig.getPoolEntity("tsfile").get("environment_type"));
	}

	@Test
	public void parsesConfigCentreData() throws Exception {
		HashMap<String, Object> data = new HashMap<>();
		data.put("environments", Collections.singletonList(element("environment", attrs("id", "centre", "type", "TsFile"),
				element("dataSource", attrs(), element("property", attrs("name", "path", "value", "a.tsfile")),
						element("property", attrs("name", "version", "value", "2.0")),
						element("property", attrs("name", "tenantId", "value", "t1"))))));
		IpuTsConfig.parseIpuConfig(data, "centre");
		assertEquals("centre_2.0", IpuTsConfig.getFixedPoolName("centre"));
		assertEquals("t1", IpuTsConfig.getTenantID("centre"));
		assertEquals("a.tsfile", IpuTsConfig.getPoolAttr("centre", "path"));
		assertEquals("TsFile", IpuTsConfig.getPoolType("centre"));
		assertThrows(IpuException.class, () -> IpuTsConfig.parseIpuConfig(new HashMap<>(), "centre"));
	}

	private static HashMap<String, String> attrs(String... pairs) {
		HashMap<String, String> attrs = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			attrs.put(pairs[i], pairs[i + 1]);
		}
		return attrs;
	}

	@SafeVarargs
	private static HashMap<String, Object> element(String name, HashMap<String, String> attrs,
			HashMap<String, Object>... children) {
		HashMap<String, Object> element = new HashMap<>();
		element.put(name + "_attr", attrs);
		element.put(name, Arrays.asList(children));
		return element;
	}
}
