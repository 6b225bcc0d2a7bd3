/*
 * Stores and queries time-series data in one local TsFile whose location is the "path" attribute
 * of the pool named by environmentId. Each insert form turns its arguments into TSRecords or a
 * Tablet, and openWriter opens the file, appending if it already exists, and registers each
 * device's measurement schemas. The data is then written and the writer is closed in the same
 * call. The existence checks and queries list the file's series through takeTimeseries.
 * getDeviceData then reads the device's direct measurements and filters rows in memory with
 * isMatch.
 */
package com.ai.ipu.ts.iotdb.tsfile;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.AbstractTs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.read.TsFileReader;
import org.apache.iotdb.tsfile.read.TsFileSequenceReader;
import org.apache.iotdb.tsfile.read.common.Field;
import org.apache.iotdb.tsfile.read.common.Path;
import org.apache.iotdb.tsfile.read.common.RowRecord;
import org.apache.iotdb.tsfile.read.expression.QueryExpression;
import org.apache.iotdb.tsfile.read.query.dataset.QueryDataSet;
import org.apache.iotdb.tsfile.write.TsFileWriter;
import org.apache.iotdb.tsfile.write.record.TSRecord;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.apache.iotdb.tsfile.write.record.datapoint.DataPoint;
import org.apache.iotdb.tsfile.write.schema.MeasurementSchema;
import org.apache.iotdb.tsfile.write.writer.ForceAppendTsFileWriter;
import org.jsoup.helper.StringUtil;

/**
 * 本地TsFile文件操作类，文件路径为连接池配置的path
 */
public class IoTDBTsFile extends AbstractTs {

	/**
	 * 支持创建多个不同环境对应的操作对象
	 */
	public IoTDBTsFile(String poolName) {
		// The pool name picks the configured file, so instances built with different pool names
		// read and write different files.
		this.environmentId = poolName;
	}

	@Override
	public void insertRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
		// oneRecord wraps each value in a one-element list, so a single record takes the batch
		// shape and only index 0 of each list is read.
		writeRecords(Collections.singletonList(deviceId), Collections.singletonList(time), oneRecord(param), false);
	}

	@Override
	public void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
		writeRecords(deviceIds, times, param, false);
	}

	@Override
	public void insertRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
		// nCopies repeats the device once per timestamp, so index i of the devices, the times and
		// each param list refer to the same record.
		writeRecords(Collections.nCopies(times.size(), deviceId), times, param, false);
	}

	@Override
	public void insertAlignedRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
		writeRecords(Collections.singletonList(deviceId), Collections.singletonList(time), oneRecord(param), true);
	}

	@Override
	public void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param)
			throws Exception {
		writeRecords(deviceIds, times, param, true);
	}

	@Override
	public void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
		writeRecords(Collections.nCopies(times.size(), deviceId), times, param, true);
	}

	@Override
	public void insertTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
		writeTablet(generateTablet(deviceId, param, maxRowNumber), false);
	}

	@Override
	public void insertAlignedTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
		writeTablet(generateTablet(deviceId, param, maxRowNumber), true);
	}

	@Override
	public boolean isDatabaseExist(String dbName) throws Exception {
		// 数据库为路径的前两级，如root.sg
		return isDeviceExist(dbName) && dbName.split("\\.").length == 2;
	}

	@Override
	public boolean isDeviceExist(String deviceId) throws Exception {
		// 同show child paths：路径下有子节点即存在
		for (String path : takeTimeseries(deviceId)) {
			// The trailing dot keeps "root.sg.d10.s1" from counting as a child of "root.sg.d1"; a
			// series at any depth below the prefix counts.
			if (path.startsWith(deviceId + ".")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTimeseriesExist(String timeseries) throws Exception {
		// Only full series paths are listed, so a device path or a prefix returns false.
		return takeTimeseries(timeseries).contains(timeseries);
	}

	@Override
	public List<Map<String, Object>> getDevices(String deviceId, Map<String, Object> param) throws Exception {
		return getDeviceData(deviceId, null, param);
	}

	@Override
	public List<Map<String, Object>> getDeviceData(String deviceId, String measurement, Map<String, Object> param)
			throws Exception {
		List<Map<String, Object>> result = new ArrayList<>();
		List<Path> paths = new ArrayList<Path>();
		for (String path : takeTimeseries(deviceId)) {
			// Keeps only direct measurements: for "root.sg.d1", "root.sg.d1.s1" passes, but
			// "root.sg.d1.x.s1" is dropped because another dot follows the prefix.
			if (path.startsWith(deviceId + ".") && path.indexOf('.', deviceId.length() + 1) < 0) {
				paths.add(new Path(deviceId, path.substring(deviceId.length() + 1), false));
			}
		}
		if (paths.isEmpty()) {
			return result;
		}
		try (TsFileReader reader = new TsFileReader(new TsFileSequenceReader(takeFile().getPath()))) {
			String selected = StringUtil.isBlank(measurement) ? null : deviceId + "." + measurement;
			// A null filter reads every row of the chosen paths; all filtering happens afterwards
			// in isMatch.
			QueryDataSet dataSet = reader.query(QueryExpression.create(paths, null));
			while (dataSet.hasNext()) {
				RowRecord record = dataSet.next();
				Map<String, Object> row = new HashMap<String, Object>();
				// Columns are keyed by full path and hold Field objects, while "Time" holds the
				// long timestamp.
				row.put("Time", record.getTimestamp());
				for (int i = 0; i < dataSet.getPaths().size(); i++) {
					row.put(dataSet.getPaths().get(i).getFullPath(), record.getFields().get(i));
				}
				// When a measurement is selected, rows with no value in that column are dropped,
				// and kept rows are cut down to Time and that column.
				if (isMatch(row, deviceId, param) && (selected == null || row.get(selected) != null)) {
					if (selected != null) {
						row.keySet().retainAll(Arrays.asList("Time", selected));
					}
					result.add(row);
				}
			}
		}
		return result;
	}

	/**
	 * 数据行是否满足条件：key为测点或time，value以>或<开头时按其运算符比较，否则为等于
	 */
	private boolean isMatch(Map<String, Object> row, String deviceId, Map<String, Object> param) {
		// A null param accepts every row; otherwise every entry must hold.
		if (param == null) {
			return true;
		}
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			// A key of "time", in any case, tests the timestamp; any other key is a measurement
			// name relative to the device.
			Object actual = "time".equalsIgnoreCase(entry.getKey()) ? row.get("Time")
					: row.get(deviceId + "." + entry.getKey());
			if (actual instanceof Field) {
				// Unwraps the Field to its Java value, so numeric values take the numeric branch
				// of compare.
				actual = ((Field) actual).getObjectValue(((Field) actual).getDataType());
			}
			String condition = entry.getValue().toString().trim();
			String operator = "=";
			// Two-character operators are tried first, so ">=5" gives ">=" and not ">" with "=5".
			for (String op : new String[] { ">=", "<=", "<>", ">", "<" }) {
				if (condition.startsWith(op)) {
					operator = op;
					break;
				}
			}
			// For example, "> 'abc'" gives operator ">" and expected "abc": the text is trimmed
			// and one leading and one trailing quote are stripped. Without a known prefix, the
			// whole trimmed condition is the expected value.
			String expected = condition.substring("=".equals(operator) ? 0 : operator.length()).trim()
					.replaceAll("^['\"]|['\"]$", "");
			// A row with no value for the key fails the condition.
			if (actual == null || !isCompared(compare(actual, expected), operator)) {
				return false;
			}
		}
		return true;
	}

	private int compare(Object actual, String expected) {
		if (actual instanceof Number) {
			// Numbers are compared as doubles, so the expected text must parse as a number; other
			// values are compared as strings, where "10" sorts before "9".
			return Double.compare(((Number) actual).doubleValue(), Double.parseDouble(expected));
		}
		return actual.toString().compareTo(expected);
	}

	private boolean isCompared(int result, String operator) {
		switch (operator) {
		case ">=":
			return result >= 0;
		case "<=":
			return result <= 0;
		case ">":
			return result > 0;
		case "<":
			return result < 0;
		case "=":
			return result == 0;
		default:
			// Only "<>" reaches here, and it holds when the values differ.
			return result != 0;
		}
	}

	/**
	 * 单条记录的参数转为多条记录的形式，参数为空时由writeRecords拒绝
	 */
	private Map<String, Object> oneRecord(Map<String, Object> param) {
		// A null param gives an empty map, which writeRecords then rejects.
		Map<String, Object> records = new HashMap<String, Object>();
		if (param != null) {
			param.forEach((key, value) -> records.put(key, Collections.singletonList(value)));
		}
		return records;
	}

	private void writeRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param, boolean aligned)
			throws Exception {
		if (param == null || param.size() == 0) {
			throw new IpuException("未传入参数！");
		}
		// Each list is indexed like deviceIds. For example, record i with measurementId [s1], type
		// [INT32] and value [5] writes s1=5 at times[i].
		List<List<String>> measurementIds = (List<List<String>>) param.get("measurementId");
		List<List<TSDataType>> types = (List<List<TSDataType>>) param.get("type");
		List<List<Object>> values = (List<List<Object>>) param.get("value");
		Map<String, Map<String, MeasurementSchema>> schemas = new LinkedHashMap<>();
		List<TSRecord> records = new ArrayList<TSRecord>();
		for (int i = 0; i < deviceIds.size(); i++) {
			TSRecord record = new TSRecord(times.get(i), deviceIds.get(i));
			// Schemas are gathered per device across all records, in first-seen order. A
			// measurement given again with another type keeps the last type.
			Map<String, MeasurementSchema> deviceSchemas = schemas.computeIfAbsent(deviceIds.get(i),
					key -> new LinkedHashMap<>());
			for (int j = 0; j < measurementIds.get(i).size(); j++) {
				String measurementId = measurementIds.get(i).get(j);
				TSDataType type = types.get(i).get(j);
				deviceSchemas.put(measurementId, new MeasurementSchema(measurementId, type));
				// The value goes in as its string form, and DataPoint builds the point from that
				// text according to the type.
				record.addTuple(DataPoint.getDataPoint(type, measurementId, String.valueOf(values.get(i).get(j))));
			}
			records.add(record);
		}
		// All records are built before the file is opened, so malformed parameters throw before
		// the file is touched.
		TsFileWriter writer = openWriter(schemas, aligned);
		try {
			for (TSRecord record : records) {
				if (aligned) {
					writer.writeAligned(record);
				} else {
					writer.write(record);
				}
			}
		} finally {
			// Closing in finally releases the file even when a write throws.
			writer.close();
		}
	}

	private void writeTablet(Tablet tablet, boolean aligned) throws Exception {
		Map<String, MeasurementSchema> deviceSchemas = new LinkedHashMap<>();
		for (MeasurementSchema schema : tablet.getSchemas()) {
			// Schemas are keyed by measurement id, so a repeated id keeps the last schema.
			deviceSchemas.put(schema.getMeasurementId(), schema);
		}
		TsFileWriter writer = openWriter(Collections.singletonMap(tablet.deviceId, deviceSchemas), aligned);
		try {
			if (aligned) {
				writer.writeAligned(tablet);
			} else {
				writer.write(tablet);
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * 打开TsFile并注册测点，文件已存在时追加写入
	 */
	private TsFileWriter openWriter(Map<String, Map<String, MeasurementSchema>> schemas, boolean aligned)
			throws Exception {
		File file = takeFile();
		TsFileWriter writer;
		if (file.exists()) {
			// ForceAppendTsFileWriter reopens the file, and doTruncate is run before new data is
			// appended after what is already stored.
			ForceAppendTsFileWriter appendWriter = new ForceAppendTsFileWriter(file);
			appendWriter.doTruncate();
			writer = new TsFileWriter(appendWriter);
		} else {
			// getAbsoluteFile gives a non-null parent even for a bare file name, so directories
			// for a new file can be created.
			file.getAbsoluteFile().getParentFile().mkdirs();
			writer = new TsFileWriter(file);
		}
		for (Map.Entry<String, Map<String, MeasurementSchema>> entry : schemas.entrySet()) {
			List<MeasurementSchema> deviceSchemas = new ArrayList<MeasurementSchema>(entry.getValue().values());
			if (aligned) {
				// Every device in one call is registered the same way, aligned or not, to match
				// the write method used later.
				writer.registerAlignedTimeseries(new Path(entry.getKey()), deviceSchemas);
			} else {
				writer.registerTimeseries(new Path(entry.getKey()), deviceSchemas);
			}
		}
		return writer;
	}

	/**
	 * 文件中所有时间序列的全路径，输入为空时拒绝
	 */
	private List<String> takeTimeseries(String path) throws Exception {
		// A blank path is rejected before the file is read.
		if (StringUtil.isBlank(path)) {
			throw new IpuException("输入参数为空！");
		}
		List<String> timeseries = new ArrayList<String>();
		File file = takeFile();
		// A missing file yields an empty list, so existence checks return false and queries return
		// no rows.
		if (file.exists()) {
			try (TsFileSequenceReader reader = new TsFileSequenceReader(file.getPath())) {
				reader.getDeviceMeasurementsMap().forEach((device, measurements) -> {
					for (String measurement : measurements) {
						// Measurements with empty names are skipped.
						if (!measurement.isEmpty()) {
							timeseries.add(device + "." + measurement);
						}
					}
				});
			}
		}
		return timeseries;
	}

	private File takeFile() throws Exception {
		// The location is looked up from the pool configuration on every call.
		return new File(IpuTsConfig.getPoolAttr(environmentId, "path"));
	}
}
