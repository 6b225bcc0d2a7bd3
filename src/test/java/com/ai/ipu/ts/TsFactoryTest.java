/*
 * Tests how TsFactory caches session pools and which ITs implementation it returns for each pool.
 * Before any test, parseIpuConfig registers an environment "untyped" that has no type attribute
 * and a maxSize property of 5. It sits next to the "iotdb" and "tsfile" pools from the
 * configuration file. The first test expects the cached pool until close or closeAll, and a new
 * one afterwards. The second expects an environment without a type to fall back to IoTDBSession.
 */
package com.ai.ipu.ts;

import static com.ai.ipu.ts.TestParams.attrs;
import static com.ai.ipu.ts.TestParams.element;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;

import java.util.Collections;
import java.util.HashMap;

import org.apache.iotdb.session.pool.SessionPool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TsFactoryTest {

	/**
	 * 未配置type、配置了maxSize的连接池
	 */
	@BeforeAll
	public static void configureUntypedPool() throws Exception {
		// Nested in the Dom4jHelper.getAll shape: environments holds environment elements, each
		// with an id attribute and a dataSource whose property children carry name and value.
		HashMap<String, Object> data = new HashMap<>();
		data.put("environments", Collections.singletonList(element("environment", attrs("id", "untyped"),
				element("dataSource", attrs(), element("property", attrs("name", "maxSize", "value", "5"))))));
		IpuTsConfig.parseIpuConfig(data, "centre");
	}

	@Test
	public void keepsOnePoolPerThreadUntilClosed() throws Exception {
		SessionPool pool = TsFactory.takeSessionPool("iotdb");
		// Without an intervening close, a second take returns the cached pool instance.
		assertSame(pool, TsFactory.takeSessionPool("iotdb"));
		TsFactory.close("iotdb");
		SessionPool reopened = TsFactory.takeSessionPool("iotdb");
		assertNotSame(pool, reopened);
		TsFactory.closeAll();
		assertNotSame(reopened, TsFactory.takeSessionPool("iotdb"));
		// The maxSize property value "5" reaches the built pool as its maximum size.
		assertEquals(5, TsFactory.takeSessionPool("untyped").getMaxSize());
		// Releases the "iotdb" and "untyped" pools taken just above, so no cached pool outlives
		// the test.
		TsFactory.closeAll();
	}

	@Test
	public void takesTsByPoolType() throws Exception {
		assertTrue(TsFactory.takeTs("iotdb") instanceof IoTDBSession);
		assertTrue(TsFactory.takeTs("tsfile") instanceof IoTDBTsFile);
		assertTrue(TsFactory.takeTs("untyped") instanceof IoTDBSession);
	}
}
