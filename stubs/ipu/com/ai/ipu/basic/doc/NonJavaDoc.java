// 替身：厂商库ipu-basic的com.ai.ipu.basic.doc.NonJavaDoc注解
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;

@Documented
public @interface NonJavaDoc {
}
