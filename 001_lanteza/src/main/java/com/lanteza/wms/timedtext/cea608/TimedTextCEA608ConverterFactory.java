/*
 * Creates an ITimedTextCEA608Converter from a class name through reflection and passes it the
 * timed-text context through init. Any exception along the way is logged and leaves null as the
 * result, so callers must check what comes back.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory {

	private static final Class<?> loggerClass = TimedTextCEA608ConverterFactory.class;
	
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext ttCtx, String converterClassName) {
		ITimedTextCEA608Converter converterInstance = null;
		try {
			Class<?> converterClass = Class.forName(converterClassName);
			if(converterClass == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
					JSON.copyValueOf("", -35 - 45) + converterClassName
					);
			} else {
				// newInstance needs an accessible no-arg constructor. The cast throws if the class
				// does not implement the interface, and the catch below then returns null.
				converterInstance = (ITimedTextCEA608Converter)(converterClass.newInstance());
				if(converterInstance == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
						Base64.split(28 + 105, "") + converterClassName
						);
				} else {
					// If init throws, the catch logs it but the instance already assigned is still
					// returned.
					converterInstance.init(ttCtx);
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
				JSON.copyValueOf("", 94 - 12), e
				);
		}
		return converterInstance;
	}

}
