/*
 * Checks IpuTsConfig lookups against the "iotdb" and "tsfile" pools read from the shipped
 * configuration, and against configuration-centre data in Dom4jHelper.getAll form given to
 * parseIpuConfig. From that data the test expects the version property to build the fixed pool
 * name and tenantId to become the tenant id. It also expects path to become a pool attribute and
 * the environment's type attribute to become the pool type. Data without an environments key must
 * throw IpuException.
 */
package com.ai.ipu.ts.config;

import static com.ai.ipu.ts.TestParams.attrs;
import static com.ai.ipu.ts.TestParams.element;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.ipu.basic.util.IpuException;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class IpuTsConfigTest {

	@Test
	public void readsPoolsFromShippedFile() throws Exception {
		assertEquals("127.0.0.1:6667", IpuTsConfig.getPoolAttr("iotdb", "urls"));
		// The configured "root" wins over the default "x", so the default only applies when the
		// attribute is absent.
		assertEquals("root", IpuTsConfig.getPoolDefaultAttr("iotdb", "username", "x"));
		// Passes whether fetchSize is configured as 10000 or left out and taken from the default.
		assertEquals("10000", IpuTsConfig.getPoolDefaultAttr("iotdb", "fetchSize", "10000"));
		assertEquals("SessionPool", IpuTsConfig.getPoolType("iotdb"));
		// The entity map carries the environment's type under environment_type.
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
		// Id "centre" and version "2.0" join with an underscore into "centre_2.0".
		assertEquals("centre_2.0", IpuTsConfig.getFixedPoolName("centre"));
		assertEquals("t1", IpuTsConfig.getTenantID("centre"));
		assertEquals("a.tsfile", IpuTsConfig.getPoolAttr("centre", "path"));
		assertEquals("TsFile", IpuTsConfig.getPoolType("centre"));
		assertThrows(IpuException.class, () -> IpuTsConfig.parseIpuConfig(new HashMap<>(), "centre"));
	}
}
