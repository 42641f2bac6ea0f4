/*
 * Jackson serializer that writes a Joda DateTime as a string produced by one shared pattern-based
 * formatter instead of Jackson's default form.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {

	 /**
	  * Joda formatters are immutable and thread-safe, so one static instance serves every call.
	  */
	 private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Severity.getChars(670/180, ""));

	 
	 @Override
	 public void serialize(DateTime dt, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException
	 {
	 generator.writeObject(formatter.print(dt));
	 }
	}
