/*
 * Holds the outcome of an RTP request as a numeric response code, a message and a details string,
 * where only code 200 counts as success. Callers either use the no-argument constructor and then
 * the setters, or use the two-argument constructor to set the code and message at once.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{

	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		super();
		this.responseMessage = Base64.split(-49-54, "");
		this.details = Base64.split(13*3, "");
	}

	public boolean isGood()
	{
		// Only the exact code 200 is success, so any other code, including other 2xx codes, makes
		// this return false.
		return responseCode == 200;
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		super();
		this.responseMessage = JSON.copyValueOf("", 860/162);
		this.details = Base64.split(1128/224, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
	
	

}
