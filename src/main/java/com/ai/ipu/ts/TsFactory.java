/*
 * Builds and caches IoTDB session pools for each thread, and hands out ITs handles for named data
 * sources. takeSessionPool reads a pool's connection settings from IpuTsConfig, builds a
 * SessionPool the first time a thread asks for that name, and stores it in that thread's own map.
 * takeTs picks the ITs implementation from the configured pool type. close and closeAll shut pools
 * down and drop them from the current thread's map, so the next takeSessionPool call on that
 * thread builds a fresh pool.
 */
package com.ai.ipu.ts;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.iotdb.session.pool.SessionPool;

public class TsFactory {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TsFactory.class);

	private static ThreadLocal<Map<String, SessionPool>> sessionPools = new ThreadLocal<Map<String, SessionPool>>() {
		@Override
		protected Map<String, SessionPool> initialValue() {
			return new HashMap<String, SessionPool>();
		}
	};

	private static ReentrantLock reLock = new ReentrantLock();

	/**
	 * 获取数据源连接池
	 * 
	 * @param poolName 数据源名称
	 * @return 数据源
	 * @throws Exception 异常
	 */
	public static SessionPool takeSessionPool(String poolName) throws Exception {
		if (!sessionPools.get().containsKey(poolName)) {
			assert (!reLock.isHeldByCurrentThread());
			reLock.lock();
			try {
				List<String> nodeUrls = new ArrayList<>();
				// The urls value is split on commas without trimming, so "h1:6667,h2:6667" gives
				// two node URLs; without the attribute a single local node is used.
				String[] urls = IpuTsConfig.getPoolDefaultAttr(poolName, "urls", "127.0.0.1:6667").split(",");
				for (int i = 0; i < urls.length; i++) {
					nodeUrls.add(urls[i]);
				}
				// Numeric settings go through parseInt/parseLong, so a non-numeric maxSize or
				// timeOut throws NumberFormatException and nothing is cached; enableCompression is
				// true only for "true" in any letter case.
				sessionPools.get().put(poolName, new SessionPool.Builder().nodeUrls(nodeUrls)
						.user(IpuTsConfig.getPoolDefaultAttr(poolName, "username", "root"))
						.password(IpuTsConfig.getPoolDefaultAttr(poolName, "password", "root"))
						.maxSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "maxSize", "3")))
						.timeOut(Long.parseLong(IpuTsConfig.getPoolDefaultAttr(poolName, "timeOut", "30000")))
						.enableCompression(
								Boolean.parseBoolean(IpuTsConfig.getPoolDefaultAttr(poolName, "enableCompression", "false")))
						.fetchSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "fetchSize", "10000")))
						.connectionTimeoutInMs(
								Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "connectionTimeout", "10000")))
						.build());
			} finally {
				reLock.unlock();
			}
		}
		return sessionPools.get().get(poolName);
	}

	/**
	 * 按数据源名获取操作iotDb的对象
	 * 
	 * @param poolName 数据源名称
	 * @return 按连接池类型实例化的ITs对象
	 * @throws Exception 异常
	 */
	public static ITs takeTs(String poolName) throws Exception {
		// The match ignores case; a pool with no type gets "SessionPool" from IpuTsConfig and so
		// yields IoTDBSession, while any other value, such as "Tsfile", falls through to
		// IoTDBTsFile.
		if ("SessionPool".equalsIgnoreCase(IpuTsConfig.getPoolType(poolName))) {
			return new IoTDBSession(poolName);
		}
		return new IoTDBTsFile(poolName);
	}

	/**
	 * 关闭所有数据库连接
	 * 
	 * @throws Exception 异常
	 */
	public static void closeAll() throws Exception {
		try {
			sessionPools.get().forEach((poolName, sessionPool) -> {
				sessionPool.close();
			});
		} finally {
			// This runs even if a close throws, so the thread's map is always emptied and later
			// calls rebuild their pools.
			sessionPools.get().clear();
		}
	}

	/**
	 * 关闭指定数据库连接
	 * 
	 * @param poolName 数据源名称
	 * @throws Exception 异常
	 */
	public static void close(String poolName) throws Exception {
		try {
			if (sessionPools.get().get(poolName) != null) {
				sessionPools.get().get(poolName).close();
			}
		} finally {
			// The name is removed even when close fails or the name was never cached.
			sessionPools.get().remove(poolName);
		}
	}

}
