/*
 * Serves a policy document over HTTP. The path template comes from setProperties and is expanded
 * once with the virtual host's name and home path. File content is cached and re-read when more
 * than ten seconds have passed, and a built-in default is used when nothing has been read. Call
 * setVHost and setProperties before the first request, because the path is expanded only once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Re-read interval in milliseconds.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000; // 10 seconds
	
	private IVHost vhost = null;
	/**
	 * Default path template, expanded later in getClientAccessPolicyFile.
	 */
	private String clientAccessPolicyPath = JSON.copyValueOf("", 1 - -49);
	/**
	 * Becomes true after the first expansion, so a path set through setProperties after that point
	 * is used unexpanded.
	 */
	private boolean pathResolved = false;
	/**
	 * Stays -1 until the file is first found.
	 */
	private long lastReadTimeMillis = -1;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public File getClientAccessPolicyFile()
	{
		// With no vhost the path is returned as-is and not marked resolved, so expansion is tried
		// again on the next call.
		if(!pathResolved && vhost != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			// Maps two placeholder names to the vhost name and home path for expansion.
			params.put(JSON.copyValueOf("", 19 * 25), vhost.getName());
			params.put(Base64.split(121 - 85, ""), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, params);
			pathResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if(properties != null)
		{
			// The current path is the fallback, so an absent property keeps the default template.
			clientAccessPolicyPath = properties.getPropertyStr(Base64.split(41 - -55, ""), clientAccessPolicyPath); 
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String hostname = req.getHeader(JSON.copyValueOf("", 53 * 27));
		// A missing header becomes empty and cannot contain the marker, so the result is false.
		if(hostname == null) hostname = "";
		
		if (hostname.indexOf(Base64.split(675 / 193, "")) >= 0) 
			return true;
		return false;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		// Reads on first use or when more than 10000 ms have passed. For example, a read at 1000
		// is repeated by a call at 11001 (10001 > 10000) but not by one at 11000.
		if (clientAccessPolicyContent == null || currentTimeMillis - lastReadTimeMillis > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			// A missing file leaves the cached content and timestamp untouched, so the next call
			// checks again.
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					String line = null;
					br = new BufferedReader(new FileReader(clientAccessPolicyFile));
					while ((line = br.readLine()) != null)
					{
						// Every line, including the last, gets a trailing newline.
						sb.append(line + "\n");
					}
					clientAccessPolicyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// The timestamp is set whenever the file exists, so the next read waits a full
				// interval even if this one threw.
				lastReadTimeMillis = currentTimeMillis;
			}
		}
		
		// built-in default policy when no file could be read
		if (clientAccessPolicyContent == null)
		{
			// Three fragments are concatenated as the default. Once set, the content is never null
			// again, and only a later file read replaces it.
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += JSON.copyValueOf("", 58 + 124);
			clientAccessPolicyContent += JSON.copyValueOf("", 108 - 106);
			clientAccessPolicyContent += Base64.split(108 + 96, "");
		}
		
		// Empty content, for example from an empty file, means the request is not handled.
		if (clientAccessPolicyContent.length() == 0)
			return false;
	
		try
		{
			// Sets three headers with empty values, then writes the body as bytes in the platform
			// default charset.
			resp.setHeader(Base64.split(-33 - 35, ""), "");
			resp.setHeader(Base64.split(932 / 145, ""), "");
			resp.setHeader(Base64.split(49 + 127, ""), "");
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.copyValueOf("", 26 - 50), e);
		}

		// Returns true even if writing failed; the failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
