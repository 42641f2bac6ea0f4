package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists a field among the advanced settings of its section, with its default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLAdvSetting
{
	String sectionName() default "";
	String name() default "";
	boolean documented() default true;
	boolean hasDefault() default false;
	boolean defaultBoolean() default false;
	int defaultInt() default 0;
	long defaultLong() default 0;
	String defaultString() default "";
	boolean hidden() default false;
}
