/*
 * Reads IoTDB settings from Spring properties and exposes a single IoTDBSession bean built from
 * the configured session pool name.
 */
package com.ai.ipu.ts.config;

import com.ai.ipu.ts.iotdb.session.IoTDBSession;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class BeanConfiguration {
	@Value("${ipu.iotdb.sessionPool.name}")
	String poolName;
	@Value("${ipu.iotdb.defaultType}")
	String defaultType;
	@Value("${ipu.iotdb.defaultEncoding}")
	String defaultEncoding;
	@Value("${ipu.iotdb.defaultCompressor}")
	String defaultCompressor;

	@Bean
	IoTDBSession ioTDBSession() throws Exception {
		// Spring injects poolName into this configuration instance before it calls this bean
		// method.
		return new IoTDBSession(poolName);
	}
}
