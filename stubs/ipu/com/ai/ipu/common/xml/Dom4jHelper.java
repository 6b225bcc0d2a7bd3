// 替身：厂商库ipu-common的com.ai.ipu.common.xml.Dom4jHelper，用dom4j读取XML
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

	private final Document document;

	public Dom4jHelper(InputStream in) throws Exception {
		document = new SAXReader().read(in);
	}

	/**
	 * 整个文档转为Map：元素的属性放在"元素名_attr"下，子元素（同样的形式）列表放在"元素名"下
	 */
	public HashMap<String, Object> getAll() {
		return toMap(document.getRootElement());
	}

	private HashMap<String, Object> toMap(Element element) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Map<String, String> attrs = new HashMap<String, String>();
		for (Attribute attr : element.attributes()) {
			attrs.put(attr.getName(), attr.getValue());
		}
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Element child : element.elements()) {
			children.add(toMap(child));
		}
		map.put(element.getName() + "_attr", attrs);
		map.put(element.getName(), children);
		return map;
	}
}
