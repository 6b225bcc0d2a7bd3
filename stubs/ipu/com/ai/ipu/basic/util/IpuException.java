// 替身：厂商库ipu-basic的com.ai.ipu.basic.util.IpuException
package com.ai.ipu.basic.util;

public class IpuException extends Exception {

	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}
}
