/*
 * Wraps an IoTDB session pool, looked up through TsFactory by the environment id given to the
 * constructor, to insert records and tablets (plain and aligned), check whether databases, paths
 * or timeseries exist, query rows and delete data. Record inserts read a param map with the keys
 * "measurementId", "type" and "value" and cast each entry to the list shape the pool method
 * expects. Tablet inserts build each Tablet with the inherited generateTablet. Query methods open
 * a result wrapper, copy each row into a column-name-to-value map, and close the wrapper in a
 * finally block.
 */
package com.ai.ipu.ts.iotdb.session;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.iotdb.AbstractTs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.rpc.IoTDBConnectionException;
import org.apache.iotdb.rpc.StatementExecutionException;
import org.apache.iotdb.session.pool.SessionDataSetWrapper;
import org.apache.iotdb.session.pool.SessionPool;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.read.common.RowRecord;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.jsoup.helper.StringUtil;

/**
 * IoTDB时序数据库操作类
 */
public class IoTDBSession extends AbstractTs {

    /**
     * 支持创建多个不同环境对应的操作对象
     */
    public IoTDBSession(String poolName) {
        // Every takeSessionPool call resolves its pool by this id, so instances built with
        // different names work against different pools.
        this.environmentId = poolName;
    }

    @Override
    public void insertRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        // Only a null or empty map is rejected; a map missing one of the three keys still reaches
        // the pool with a null list.
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // The three lists are parallel by index, e.g. measurementId [s1, s2], type [FLOAT, INT32],
        // value [1.5f, 3] writes s1=1.5 and s2=3 at the given time.
        takeSessionPool().insertRecord(deviceId,
                time,
                (List<String>) param.get("measurementId"),
                (List<TSDataType>) param.get("type"),
                (List<Object>) param.get("value"));
    }

    @Override
    public void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Each entry is a list of lists: the outer index lines up with deviceIds and times, and
        // each inner list holds that row's measurements, types or values.
        takeSessionPool().insertRecords(deviceIds,
                times,
                (List<List<String>>) param.get("measurementId"),
                (List<List<TSDataType>>) param.get("type"),
                (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Same nested shape as the multi-device variant, but every row is written to the single
        // deviceId, one row per entry in times.
        takeSessionPool().insertRecordsOfOneDevice(deviceId,
                times,
                (List<List<String>>) param.get("measurementId"),
                (List<List<TSDataType>>) param.get("type"),
                (List<List<Object>>) param.get("value"));
    }

    @Override
    public boolean isDatabaseExist(String dbName) throws Exception {
        if (StringUtil.isBlank(dbName)) {
            throw new IpuException("输入参数为空！");
        }
        // Connection and statement errors are printed and swallowed, so false is returned both
        // when nothing matches and when the query could not run.
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // The name is appended to the statement text as is; existence means the query returned
            // at least one row.
            wrapper = takeSessionPool().executeQueryStatement("show databases " + dbName);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            e.printStackTrace();
        } finally {
            if (wrapper != null) {
                takeSessionPool().closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public boolean isDeviceExist(String deviceId) throws Exception {
        if (StringUtil.isBlank(deviceId)) {
            throw new IpuException("输入参数为空！");
        }
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // True when the path has at least one child node under it.
            wrapper = takeSessionPool().executeQueryStatement("show child paths " + deviceId);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            e.printStackTrace();
        } finally {
            if (wrapper != null) {
                takeSessionPool().closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public boolean isTimeseriesExist(String timeseries) throws Exception {
        if (StringUtil.isBlank(timeseries)) {
            throw new IpuException("输入参数为空！");
        }
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // True when at least one timeseries matches the given path.
            wrapper = takeSessionPool().executeQueryStatement("show timeseries " + timeseries);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            e.printStackTrace();
        } finally {
            if (wrapper != null) {
                takeSessionPool().closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public List<Map<String, Object>> getDevices(String deviceId, Map<String, Object> param) throws Exception {
        // A null measurement makes getDeviceData select every column with "*".
        return getDeviceData(deviceId, null, param);
    }

    public List<Map<String, Object>> getDataBySql(String sql, Map<String, Object> param) throws Exception {
        SessionDataSetWrapper wrapper = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            String newSql = sql;
            // Each "#{key}" in the SQL is replaced by its value; placeholders with no matching key
            // stay in the text. Example: "where s1 > #{v} and tag = #{t}" with {v:10, t:"a'b"}
            // becomes "where s1 > 10 and tag = 'a''b'". param must not be null.
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                // 数值、布尔值原样写入，其余作为字符串常量写入（单引号加倍转义）
                Object value = entry.getValue();
                String literal = value instanceof Number || value instanceof Boolean ? value.toString()
                        : "'" + value.toString().replace("'", "''") + "'";
                newSql = newSql.replace("#{" + entry.getKey() + "}", literal);
            }
            wrapper = takeSessionPool().executeQueryStatement(newSql);
            while (wrapper.hasNext()) {
                Map<String, Object> device = new HashMap<String, Object>();
                RowRecord record = wrapper.next();
                // 聚合查询等结果没有Time列
                int timeColumns = wrapper.getColumnNames().size() - record.getFields().size();
                for (int i = 0; i < wrapper.getColumnNames().size(); i++) {
                    String columnName = wrapper.getColumnNames().get(i);
                    if (i < timeColumns) {
                        device.put(columnName, record.getTimestamp());
                    } else {
                        device.put(columnName, record.getFields().get(i - timeColumns));
                    }
                }
                result.add(device);
            }
        } finally {
            if (wrapper != null) {
                takeSessionPool().closeResultSet(wrapper);
            }
        }
        return result;
    }

    public void deleteRecord(String deviceId, Map<String, Object> param) throws Exception {
        long time;
        // The time may be a Date, converted to epoch milliseconds, or a boxed Long; any other
        // boxed type, such as Integer, fails the (long) cast with a ClassCastException.
        if (param.get("time") instanceof Date) {
            time = ((Date) param.get("time")).getTime();
        } else {
            if (param.containsKey("time")) {
                time = (long) param.get("time");
            } else {
                throw new IpuException("IoTDB要求删除数据时必须提供时间条件！");
            }
        }
        deleteRecord(deviceId, time);
    }

    public void deleteRecords(List<String> deviceIds, Map<String, Object> param) throws Exception {
        long startTime;
        // Both range bounds are required and follow the same Date-or-Long rule as deleteRecord.
        if (param.get("startTime") instanceof Date) {
            startTime = ((Date) param.get("startTime")).getTime();
        } else {
            if (param.containsKey("startTime")) {
                startTime = (long) param.get("startTime");
            } else {
                throw new IpuException("IoTDB要求删除数据时必须提供时间范围条件！");
            }
        }
        long endTime;
        if (param.get("endTime") instanceof Date) {
            endTime = ((Date) param.get("endTime")).getTime();
        } else {
            if (param.containsKey("endTime")) {
                endTime = (long) param.get("endTime");
            } else {
                throw new IpuException("IoTDB要求删除数据时必须提供时间范围条件！");
            }
        }
        deleteRecords(deviceIds, startTime, endTime);
    }

    public void deleteRecord(String deviceId, long time) throws Exception {
        // When deviceId is not itself a timeseries, the ".*" suffix deletes from every measurement
        // under it; otherwise only that series is targeted. A blank deviceId throws from
        // isTimeseriesExist.
        if (!isTimeseriesExist(deviceId)) {
            takeSessionPool().deleteData(deviceId + ".*", time);
        } else {
            takeSessionPool().deleteData(deviceId, time);
        }
    }

    public void deleteRecords(List<String> deviceIds, long startTime, long endTime) throws Exception {
        takeSessionPool().deleteData(deviceIds, startTime, endTime);
    }

    public void executeSql(String sql) throws Exception {
        // The statement runs exactly as given, with no "#{}" substitution.
        takeSessionPool().executeNonQueryStatement(sql);
    }

    @Override
    public void insertTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        // generateTablet builds the Tablet from param with room for maxRowNumber rows.
        takeSessionPool().insertTablet(generateTablet(deviceId, param, maxRowNumber));
    }

    public void insertTablets(List<String> deviceIds, List<Map<String, Object>> params, List<Integer> maxRowNumbers, boolean sorted) throws Exception {
        if (deviceIds == null || deviceIds.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        if (params == null || params.size() == 0) {
            throw new IpuException("必须提供测点/指标、类型！");
        }
        // maxRowNumbers is not checked here; it must hold at least one entry per device or the
        // loop throws IndexOutOfBoundsException.
        if (deviceIds.size() != params.size()) {
            throw new IpuException("每个设备都要有自己的测点/指标、类型！");
        }
        // Keyed by device id, so a repeated id replaces its earlier tablet and only the last one
        // is sent.
        Map<String, Tablet> tablets = new HashMap<String, Tablet>();
        for (int i = 0; i < deviceIds.size(); i++) {
            String deviceId = deviceIds.get(i);
            tablets.put(deviceId, generateTablet(deviceId, params.get(i), maxRowNumbers.get(i)));
        }
        // sorted is passed to the pool to say whether each tablet's timestamps are already in
        // order.
        takeSessionPool().insertTablets(tablets, sorted);
    }

    @Override
    public void insertAlignedRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Aligned counterpart of insertRecord, with the same parallel-list param shape.
        takeSessionPool().insertAlignedRecord(deviceId,
                time,
                (List<String>) param.get("measurementId"),
                (List<TSDataType>) param.get("type"),
                (List<Object>) param.get("value"));
    }

    @Override
    public void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Same nested-list shape as the non-aligned insertRecords for several devices.
        takeSessionPool().insertAlignedRecords(deviceIds,
                times,
                (List<List<String>>) param.get("measurementId"),
                (List<List<TSDataType>>) param.get("type"),
                (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // All rows go to one aligned device, one row per entry in times.
        takeSessionPool().insertAlignedRecordsOfOneDevice(deviceId,
                times,
                (List<List<String>>) param.get("measurementId"),
                (List<List<TSDataType>>) param.get("type"),
                (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertAlignedTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        // Same tablet construction as insertTablet, written through the aligned insert.
        takeSessionPool().insertAlignedTablet(generateTablet(deviceId, param, maxRowNumber));
    }

    public void insertAlignedTablets(List<String> deviceIds, List<Map<String, Object>> params, List<Integer> maxRowNumbers, boolean sorted) throws Exception {
        if (deviceIds == null || deviceIds.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        if (params == null || params.size() == 0) {
            throw new IpuException("必须提供测点/指标、类型！");
        }
        if (deviceIds.size() != params.size()) {
            throw new IpuException("每个设备都要有自己的测点/指标、类型！");
        }
        // Built the same way as in insertTablets; a duplicate device id keeps only the last
        // tablet.
        Map<String, Tablet> tablets = new HashMap<String, Tablet>();
        for (int i = 0; i < deviceIds.size(); i++) {
            String deviceId = deviceIds.get(i);
            tablets.put(deviceId, generateTablet(deviceId, params.get(i), maxRowNumbers.get(i)));
        }
        takeSessionPool().insertAlignedTablets(tablets, sorted);
    }

    @Override
    public List<Map<String, Object>> getDeviceData(String deviceId, String measurement, Map<String, Object> param) throws Exception {
        SessionDataSetWrapper wrapper = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            // "where 1=1" lets every param clause start with " and ".
            sql.append("select ").append(StringUtil.isBlank(measurement) ? "*" : measurement).append(" from ").append(deviceId).append(" where 1=1 ");
            param.forEach((key, value) -> {
                sql.append(" and ").append(key).append(" ");
                // A value starting with ">" or "<" is appended with its operator; any other value
                // becomes an equality. Example: {time: ">100", s1: 5} adds "and time >100" and
                // "and s1  = 5"; values are appended unquoted, and clause order follows the map's
                // iteration order.
                if (value.toString().startsWith(">") || value.toString().startsWith("<")) {
                    sql.append(value);
                } else {
                    sql.append(" = ").append(value);
                }
            });
            wrapper = takeSessionPool().executeQueryStatement(sql.toString());
            while (wrapper.hasNext()) {
                Map<String, Object> device = new HashMap<String, Object>();
                RowRecord record = wrapper.next();
                for (int i = 0; i < wrapper.getColumnNames().size(); i++) {
                    String columnName = wrapper.getColumnNames().get(i);
                    // Column 0 is taken as Time and the fields are shifted by one; unlike
                    // getDataBySql, this mapping assumes the result has a Time column.
                    if (i == 0) {
                        device.put(columnName, record.getTimestamp());
                    } else {
                        device.put(columnName, record.getFields().get(i - 1));
                    }
                }
                result.add(device);
            }
        } finally {
            if (wrapper != null) {
                takeSessionPool().closeResultSet(wrapper);
            }
        }
        return result;
    }

    public void insertAlignedTablets(List<String> deviceIds, List<Map<String, Object>> params) throws Exception {
        if (deviceIds == null || deviceIds.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        List<Integer> maxRowNumbers = new ArrayList<Integer>();
        for (int i = 0; i < deviceIds.size(); i++) {
            // Each tablet's capacity is the number of rows getRowValues finds in that device's
            // param; this runs before the delegate's size checks, so params must have an entry for
            // every device.
            maxRowNumbers.add(getRowValues(params.get(i)).size());
        }
        insertAlignedTablets(deviceIds, params, maxRowNumbers, false);
    }

    public void insertAlignedTablets(List<String> deviceIds, List<Map<String, Object>> params, List<Integer> maxRowNumbers) throws Exception {
        // Defaults to sorted=false, so the pool does not treat the timestamps as ordered.
        insertAlignedTablets(deviceIds, params, maxRowNumbers, false);
    }

    public void insertTablets(List<String> deviceIds, List<Map<String, Object>> params) throws Exception {
        if (deviceIds == null || deviceIds.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        List<Integer> maxRowNumbers = new ArrayList<Integer>();
        for (int i = 0; i < deviceIds.size(); i++) {
            // Capacity per device comes from the number of supplied rows, as in the aligned
            // variant.
            maxRowNumbers.add(getRowValues(params.get(i)).size());
        }
        insertTablets(deviceIds, params, maxRowNumbers, false);
    }

    public void insertTablets(List<String> deviceIds, List<Map<String, Object>> params, List<Integer> maxRowNumbers) throws Exception {
        // Defaults to sorted=false.
        insertTablets(deviceIds, params, maxRowNumbers, false);
    }

    private SessionPool takeSessionPool() throws Exception {
        // The pool is looked up again on every call instead of being kept in a field, so each
        // operation uses whatever pool TsFactory currently returns for this id.
        return TsFactory.takeSessionPool(environmentId);
    }
}
