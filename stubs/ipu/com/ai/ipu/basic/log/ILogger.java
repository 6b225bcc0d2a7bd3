// 替身：厂商库ipu-basic的com.ai.ipu.basic.log.ILogger，只含本项目调用的方法
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String msg);

	void error(String msg, Throwable t);
}
