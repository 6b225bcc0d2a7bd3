/*
 * Loads pool definitions from ipu-spring-ts.xml on the classpath into a lazily created singleton
 * and answers lookups by pool name. parseIpuConfig turns the parsed environment list into one map
 * per pool, holding its id, its type and its name/value properties. It registers each map in
 * BaseConfig under a fixed name, together with the pool's tenant id. The static getters all go
 * through getInstance, so the first lookup triggers the file load, and they resolve the caller's
 * pool name to its fixed name before reading the stored map.
 */
package com.ai.ipu.ts.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ipu-spring-ts.xml配置文件读取类
 */
@NonJavaDoc
public class IpuTsConfig extends BaseConfig {

	private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(IpuTsConfig.class);
	private static final String TS_CONFIG_FILE = "ipu-spring-ts.xml";
	// xml配置文件中的元素名
	private static final String ROOT_PATH = "environments";
	private static final String CONFIG_PATH = "environment";
	private static final String CONFIG_PATH_ATTR = "environment_attr";
	private static final String CONFIG_ATTR = "dataSource";
	private static final String PROPERTY_ATTR = "property_attr";
	private static final String POOL_NAME = "environment_id";
	private static final String POOL_TYPE = "environment_type";
	private static final String POOL_ATTR = "environment_attr";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";

	private static IpuTsConfig config;

	private IpuTsConfig() throws Exception {
		// 先解析ipu-spring-ts.xml配置文件，再调用setDataSource方法
		Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(TS_CONFIG_FILE));
		LOGGER.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));
		super.setDataSource(TS_CONFIG_FILE, "localFile");
	}

	/**
	 * 获取单例
	 * 
	 * @return 配置实例
	 */
	public static IpuTsConfig getInstance() throws Exception {
		// The instance is created on the first call only; later calls and the static getters reuse
		// the same parsed configuration.
		if (config == null) {
			config = new IpuTsConfig();
		}
		return config;
	}

	/**
	 * 获取连接池的所有配置
	 * 
	 * @param poolName 连接池名称
	 * @return 连接池的配置
	 * @throws Exception 异常
	 */
	public static Map<String, Object> getPoolEntity(String poolName) throws Exception {
		return (Map<String, Object>) getInstance().getConfs().get(getInstance().getFixedName(poolName));
	}

	/**
	 * 获取连接池的配置
	 * 
	 * @param poolName 连接池名称
	 * @param name 配置项名称
	 * @return 连接池的配置值
	 * @throws Exception 异常
	 */
	public static String getPoolAttr(String poolName, String name) throws Exception {
		// Reads the environment_attr entry of the pool's stored map, which holds the property
		// name/value pairs collected by parseIpuConfig.
		return ((Map<String, String>) ((Map<String, Object>) getInstance()
				.getConfs(getInstance().getFixedName(poolName))).get(POOL_ATTR)).get(name);
	}

	/**
	 * 获取连接池的配置，未配置时返回默认值
	 * 
	 * @param poolName 连接池名称
	 * @param name 配置项名称
	 * @param defaultValue 默认值
	 * @return 连接池的配置值
	 * @throws Exception 异常
	 */
	public static String getPoolDefaultAttr(String poolName, String name, String defaultValue) throws Exception {
		String value = getPoolAttr(poolName, name);
		// Only a missing key (null) falls back to the default; a property configured with an empty
		// value is returned as is. For example, with no maxSize property, getPoolDefaultAttr(pool,
		// "maxSize", "3") returns "3".
		return value == null ? defaultValue : value;
	}

	/**
	 * 解析IPU配置
	 */
	public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
		if (data == null || data.isEmpty()) {
			IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
		}
		Map<String, Object> ret = getInstance().parseIpuConfig(data);
		LOGGER.debug("parseIpuConfig result:" + ret);
		getInstance().setDataSource(TS_CONFIG_FILE, source);
		return ret;
	}

	/**
	 * The expected shape is a list under data.environments; each entry has an environment_attr map
	 * with id and type, and an environment list whose items may carry a dataSource list of
	 * property_attr maps with name and value. Items without dataSource or property_attr are
	 * skipped, and a repeated property name keeps the last value.
	 */
	public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
		if (data == null || data.isEmpty()) {
			IpuUtility.error("报文为空，请检查配置文件" + TS_CONFIG_FILE);
		}
		Map<String, Object> ipuTs = new HashMap<String, Object>();
		List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);
		for (Map<String, Object> config : configs) {
			Map<String, Object> poolMap = new HashMap<String, Object>();
			Map<String, String> configAttr = new HashMap<String, String>();
			Map<String, String> poolAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
			List<Map<String, Object>> poolList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
			for (Map<String, Object> map : poolList) {
				if (map.get(CONFIG_ATTR) != null) {
					List<Map<String, Object>> configValue = (List<Map<String, Object>>) map.get(CONFIG_ATTR);
					for (Map<String, Object> property : configValue) {
						if (property.get(PROPERTY_ATTR) != null) {
							Map<String, String> attr = (Map<String, String>) property.get(PROPERTY_ATTR);
							configAttr.put(attr.get(ATTR_NAME), attr.get(ATTR_VALUE));
						}
					}
				}
			}
			poolMap.put(POOL_NAME, poolAttrMap.get(ATTR_ID));
			poolMap.put(POOL_TYPE, poolAttrMap.get(ATTR_TYPE));
			poolMap.put(POOL_ATTR, configAttr);
			// The fixed name is derived from the id plus the version property, with "0.0" used
			// when version is absent. The tenant id and the pool map are then stored under that
			// fixed name, which is the key every lookup uses.
			super.setFixedName(poolAttrMap.get(ATTR_ID), configAttr.getOrDefault("version", "0.0"));
			super.setTenantId(super.getFixedName(poolAttrMap.get(ATTR_ID)), configAttr.get("tenantId"));
			super.setConfs(super.getFixedName(poolAttrMap.get(ATTR_ID)),poolMap);
			ipuTs.put(super.getFixedName(poolAttrMap.get(ATTR_ID)), poolMap);
		}
		return ipuTs;
	}

	/**
	 * 获取连接池的租户ID
	 *
	 * @param poolName 连接池名称
	 * @throws Exception 异常
	 */
	public static String getTenantID(String poolName) throws Exception {
		return getInstance().getTenantId(getInstance().getFixedName(poolName));
	}

	/**
	 * 获取连接池的固定名称
	 *
	 * @param poolName 连接池名称
	 * @throws Exception 异常
	 */
	public static String getFixedPoolName(String poolName) throws Exception {
		return getInstance().getFixedName(poolName);
	}

	/**
	 * 获取连接池类型 Tsfile or SessionPool,默认SessionPool
	 *
	 * @throws Exception 异常
	 */
	public static String getPoolType(String poolName) throws Exception {
		getInstance();
		Map<String, Object> result = getPoolEntity(poolName);
		// A pool with no type attribute is treated as SessionPool.
		return result.get(POOL_TYPE) == null ? "SessionPool" : (String) result.get(POOL_TYPE);
	}
}
