// 替身：厂商库ipu-basic的com.ai.ipu.basic.util.IpuUtility，只含error
package com.ai.ipu.basic.util;

public class IpuUtility {

	/**
	 * 抛出业务异常
	 */
	public static void error(String message) throws IpuException {
		throw new IpuException(message);
	}
}
