package com.ai.ipu.ts;

import java.util.List;
import java.util.Map;

/**
 * 时序数据库操作接口
 */
public interface ITs {

	/**
	 * 写入一个设备一个时间点的数据
	 * 
	 * @param deviceId 设备
	 * @param time 时间戳
	 * @param param measurementId、type、value
	 * @throws Exception 异常
	 */
	void insertRecord(String deviceId, long time, Map<String, Object> param) throws Exception;

	/**
	 * 写入多个设备的数据，每个设备一个时间点
	 */
	void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception;

	/**
	 * 写入一个设备多个时间点的数据
	 */
	void insertRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception;

	/**
	 * 写入一个对齐设备一个时间点的数据
	 */
	void insertAlignedRecord(String deviceId, long time, Map<String, Object> param) throws Exception;

	/**
	 * 写入多个对齐设备的数据
	 */
	void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception;

	/**
	 * 写入一个对齐设备多个时间点的数据
	 */
	void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception;

	/**
	 * 以Tablet方式写入一个设备的数据
	 * 
	 * @param deviceId 设备
	 * @param param measurementId、type、time、value
	 * @param maxRowNumber 最大行数
	 * @throws Exception 异常
	 */
	void insertTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception;

	/**
	 * 以Tablet方式写入一个对齐设备的数据
	 */
	void insertAlignedTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception;

	/**
	 * 数据库是否存在
	 */
	boolean isDatabaseExist(String dbName) throws Exception;

	/**
	 * 设备是否存在
	 */
	boolean isDeviceExist(String deviceId) throws Exception;

	/**
	 * 时间序列是否存在
	 */
	boolean isTimeseriesExist(String timeseries) throws Exception;

	/**
	 * 查询设备所有测点的数据
	 * 
	 * @param deviceId 设备
	 * @param param 条件，key为测点或time，value以>或<开头时原样作为条件，否则为等于
	 * @return 数据行，Time为时间戳，其余key为时间序列全路径
	 * @throws Exception 异常
	 */
	List<Map<String, Object>> getDevices(String deviceId, Map<String, Object> param) throws Exception;

	/**
	 * 查询设备指定测点的数据，测点为空时查询所有测点
	 */
	List<Map<String, Object>> getDeviceData(String deviceId, String measurement, Map<String, Object> param)
			throws Exception;
}
