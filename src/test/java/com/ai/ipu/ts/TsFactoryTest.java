package com.ai.ipu.ts;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;

import org.apache.iotdb.session.pool.SessionPool;
import org.junit.jupiter.api.Test;

public class TsFactoryTest {

	@Test
	public void keepsOnePoolPerThreadUntilClosed() throws Exception {
		SessionPool pool = TsFactory.takeSessionPool("iotdb");
		assertSame(pool, TsFactory.takeSessionPool("iotdb"));
		TsFactory.close("iotdb");
		SessionPool reopened = TsFactory.takeSessionPool("iotdb");
		assertNotSame(pool, reopened);
		TsFactory.closeAll();
		assertNotSame(reopened, TsFactory.takeSessionPool("iotdb"));
		TsFactory.closeAll();
	}

	@Test
	public void takesTsByPoolType() throws Exception {
		assertTrue(TsFactory.takeTs("iotdb") instanceof IoTDBSession);
		assertTrue(TsFactory.takeTs("tsfile") instanceof IoTDBTsFile);
	}
}
