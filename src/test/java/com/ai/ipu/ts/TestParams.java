/*
 * Builds the parameter maps the tests pass to ITs write methods, and nested configuration maps in
 * the shape Dom4jHelper.getAll produces. record yields one row. records stacks several record maps
 * key by key, so each key holds one entry per row. tablet keeps record's schema keys but swaps in
 * per-row times and values. element nests attrs under name_attr and the child maps under name.
 */
package com.ai.ipu.ts;

import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;

/**
 * 测试用的写入参数：测点s1（INT32）、s2（TEXT，s1为1、2、3时为a、b、c）；Dom4jHelper.getAll()格式的配置数据
 */
public class TestParams {

	public static Map<String, Object> record(int s1) {
		Map<String, Object> param = new HashMap<>();
		param.put("measurementId", asList("s1", "s2"));
		param.put("type", asList(TSDataType.INT32, TSDataType.TEXT));
		// s2 is the letter at position s1 in the alphabet: s1 = 3 gives 'a' + 3 - 1 = 'c'.
		param.put("value", asList(s1, String.valueOf((char) ('a' + s1 - 1))));
		return param;
	}

	public static Map<String, Object> records(int... s1s) {
		Map<String, Object> param = new HashMap<>();
		for (int s1 : s1s) {
			// Each key collects one entry per argument, so records(2, 3) gives measurementId [[s1,
			// s2], [s1, s2]], type [[INT32, TEXT], [INT32, TEXT]] and value [[2, b], [3, c]].
			record(s1).forEach((key, value) -> ((List<Object>) param.computeIfAbsent(key, k -> new ArrayList<>()))
					.add(value));
		}
		return param;
	}

	public static Map<String, Object> tablet() {
		Map<String, Object> param = record(1);
		param.put("time", asList(1000L, 2000L, 3000L));
		param.put("value", asList(asList(1, "a"), asList(2, "b"), asList(3, "c")));
		return param;
	}

	public static HashMap<String, String> attrs(String... pairs) {
		HashMap<String, String> attrs = new HashMap<>();
		// Arguments are read as name, value pairs; an odd count makes the last pairs[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			attrs.put(pairs[i], pairs[i + 1]);
		}
		return attrs;
	}

	@SafeVarargs
	public static HashMap<String, Object> element(String name, HashMap<String, String> attrs,
			HashMap<String, Object>... children) {
		HashMap<String, Object> element = new HashMap<>();
		element.put(name + "_attr", attrs);
		element.put(name, asList(children));
		return element;
	}
}
