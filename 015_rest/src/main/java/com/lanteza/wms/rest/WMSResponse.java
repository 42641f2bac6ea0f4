/*
 * JSON auto-detection is off, so only the two annotated fields are written, as success and
 * message, while XStream writes them as Success and Message under Response. success starts false,
 * so a response counts as failed until it is set.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Outcome of a REST save, delete or action: whether it succeeded and a message.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Response")
public class WMSResponse
{
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
