package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a list of configuration objects kept under the XPath, each found by its key XPath and known by the key name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	String xpath() default "";
	String keyxpath() default "";
	String keyName() default "";
}
