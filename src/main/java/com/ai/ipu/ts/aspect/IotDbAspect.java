/*
 * Wraps controller request-mapping handlers so that every IoTDB session pool opened on the
 * request's thread is closed once the handler returns or throws.
 */
package com.ai.ipu.ts.aspect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.ts.TsFactory;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * iotDb连接释放
 */
@Aspect
@Component
public class IotDbAspect {
	private static transient ILogger log = IpuLoggerFactory.createLogger(IotDbAspect.class);

	/**
	 * 切点
	 */
	@Pointcut("execution(* com..control*..*.*(..))&&(@annotation(org.springframework.web.bind.annotation.RequestMapping)"
			+ "||execution(@(@org.springframework.web.bind.annotation.RequestMapping *) * *(..)))")
	public void iotDBPointcut() {
	}

	/**
	 * 环绕，执行结束后回收iotdb连接
	 * 
	 * @param jp 连接点
	 * @return 目标方法的返回值
	 */
	@Around("iotDBPointcut()")
	public Object aroundMethod(ProceedingJoinPoint jp) throws Throwable {
		Object result = null;
		try {
			result = jp.proceed();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			log.debug("回收iotdb连接");
			// closeAll only reaches pools in the current thread's map, so it frees the pools the
			// handler took on this same thread; it also runs after a failure, which is logged and
			// rethrown unchanged.
			TsFactory.closeAll();
		}
		return result;
	}
}
