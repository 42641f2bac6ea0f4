package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a configuration resource to its REST location, the verbs it allows (a comma separated list) and the XML file it is kept in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	String restLocation() default "";
	String restVerbs() default "";
	String xmlFilename() default "";
}
