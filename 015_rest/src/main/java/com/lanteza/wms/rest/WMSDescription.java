package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a REST resource and what each of its verbs does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSDescription
{
	String text() default "";
	String get() default "";
	String put() default "";
	String post() default "";
	String delete() default "";
}
