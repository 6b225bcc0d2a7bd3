/*
 * Turns the generic parameter map that ITs implementations receive into an IoTDB Tablet, and holds
 * the environment id that subclasses share. generateTablet reads the parallel "measurementId" and
 * "type" lists into one schema per measurement. It then walks "time" and, for each timestamp,
 * appends a row whose values come from getRowValues in measurementId order. Subclasses can
 * override getRowValues to take rows from another shape while reusing the schema and row loop.
 */
package com.ai.ipu.ts.iotdb;

import com.ai.ipu.ts.ITs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.apache.iotdb.tsfile.write.schema.MeasurementSchema;

/**
 * IoTDB操作对象的公共部分
 */
public abstract class AbstractTs implements ITs {

	/**
	 * 连接池（环境）名称
	 */
	protected String environmentId;

	/**
	 * 按参数生成Tablet：measurementId、type为测点和类型，time每行一个时间戳，value每行一组值（按measurementId顺序）
	 * 
	 * @param deviceId 设备
	 * @param param 参数
	 * @param maxRowNumber 最大行数
	 * @return Tablet
	 */
	protected Tablet generateTablet(String deviceId, Map<String, Object> param, int maxRowNumber) {
		List<String> measurementIds = (List<String>) param.get("measurementId");
		List<TSDataType> types = (List<TSDataType>) param.get("type");
		List<MeasurementSchema> schemas = new ArrayList<MeasurementSchema>();
		for (int i = 0; i < measurementIds.size(); i++) {
			schemas.add(new MeasurementSchema(measurementIds.get(i), types.get(i)));
		}
		Tablet tablet = new Tablet(deviceId, schemas, maxRowNumber);
		List<Long> times = (List<Long>) param.get("time");
		List<List<Object>> rowValues = getRowValues(param);
		for (int row = 0; row < times.size(); row++) {
			// The post-increment hands out the next free row index and leaves rowSize as the count
			// of filled rows; three times get indexes 0, 1 and 2, and rowSize ends at 3.
			int rowIndex = tablet.rowSize++;
			tablet.addTimestamp(rowIndex, times.get(row));
			for (int i = 0; i < measurementIds.size(); i++) {
				// Value i of each row is matched to measurementIds[i] by position, so each row
				// list needs at least as many values as there are measurements, each of the
				// declared type.
				tablet.addValue(measurementIds.get(i), rowIndex, rowValues.get(row).get(i));
			}
		}
		return tablet;
	}

	/**
	 * 取出参数中的各行数据
	 * 
	 * @param param 参数
	 * @return 每行一组值
	 */
	protected List<List<Object>> getRowValues(Map<String, Object> param) {
		return (List<List<Object>>) param.get("value");
	}
}
