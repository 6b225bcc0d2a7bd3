/*
 * Starts the Spring Boot example application; scanning all of com.ai.ipu.ts registers components
 * anywhere under that package, such as DeviceController.
 */
package com.ai.ipu.ts.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：扫描com.ai.ipu.ts，加载BeanConfiguration与IotDbAspect
 */
@SpringBootApplication(scanBasePackages = "com.ai.ipu.ts")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
