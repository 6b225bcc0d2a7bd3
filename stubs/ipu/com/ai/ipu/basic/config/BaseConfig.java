// 替身：厂商库ipu-basic的com.ai.ipu.basic.config.BaseConfig，配置只保存在内存中
package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

public class BaseConfig {

	private final Map<String, Object> confs = new HashMap<String, Object>();
	private final Map<String, String> fixedNames = new HashMap<String, String>();
	private final Map<String, String> tenantIds = new HashMap<String, String>();

	/**
	 * 配置文件的数据来源（本地文件或配置中心）：本替身的配置都在内存中，无需按来源区分
	 */
	public void setDataSource(String file, String source) {
	}

	public Map<String, Object> getConfs() {
		return confs;
	}

	public Object getConfs(String name) {
		return confs.get(name);
	}

	public void setConfs(String name, Map<String, Object> conf) {
		confs.put(name, conf);
	}

	/**
	 * 固定名称：名称_版本
	 */
	public void setFixedName(String name, String version) {
		fixedNames.put(name, name + "_" + version);
	}

	public String getFixedName(String name) {
		return fixedNames.getOrDefault(name, name);
	}

	public void setTenantId(String name, String tenantId) {
		tenantIds.put(name, tenantId);
	}

	public String getTenantId(String name) {
		return tenantIds.get(name);
	}
}
