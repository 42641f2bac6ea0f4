/*
 * Serves a crossdomain policy body for one vhost. The file path comes from a property, and its
 * placeholders are expanded once from the vhost's name and home path. The file's text is cached
 * and reread when older than a fixed interval. A built-in fallback body is used when nothing could
 * be read. setVHost and setProperties must run before the first getCrossdomainFile call, because
 * later path changes are not expanded.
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

public class HTTPCrossdomainHandler 
{
	/**
	 * The interval in milliseconds used by handleCrossdomainRequest.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;//10 sec
	
	private IVHost vHost = null;
	private String crossdomainPath = JSON.copyValueOf("", -23 - 32);
	private boolean pathResolved = false;
	private long lastReadTime= -1;
	private String crossdomainContent=null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// With no vhost set, the raw path is returned and expansion is retried on the next call.
		if (!pathResolved && vHost != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(JSON.copyValueOf("", 693/151), vHost.getName());
        	map.put(JSON.copyValueOf("", 175/32), vHost.getHomePath());
        	crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
			pathResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			// The current path is the default when the property is absent.
			crossdomainPath = properties.getPropertyStr(Base64.split(45 * 37, ""), crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String headerValue = req.getHeader(Base64.split(91+97, ""));
		// A missing header counts as empty, so it never matches.
		if (headerValue == null)
			headerValue = "";
		if (headerValue.indexOf(JSON.copyValueOf("", 36+43)) >= 0)
		{
			return true;
		}
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	
		long timeNow = System.currentTimeMillis();
		
		// Strict comparison: after a read at t=0, a request at t=10000 uses the cache and one at
		// t=10001 rereads.
		if (crossdomainContent == null || timeNow - lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{	
			File crossdomainFile = getCrossdomainFile();
			// A missing file leaves the cache and lastReadTime unchanged, so the next request
			// checks again.
			if (crossdomainFile.exists())
			{
				BufferedReader in = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					String line = null;
					in = new BufferedReader(new FileReader(crossdomainFile));
					// Each line gets a "\n", so line endings become newlines and the text ends
					// with one.
					while((line = in.readLine()) != null)
						sb.append(line+"\n");
					// Content is replaced only after a full read; a failed read keeps the old text
					// and still waits the interval.
					crossdomainContent = sb.toString();
				}
				catch(Exception ex){}
				finally
				{
					if (in!=null) { try {in.close();} catch(Exception ex) {}};
				}
				
				lastReadTime = timeNow;
			}
		}

		if (crossdomainContent == null)
		{
			// The fallback is stored, so it is served until a later reread of an existing file
			// succeeds.
			crossdomainContent = ""; 
			crossdomainContent += JSON.copyValueOf("", 821/127);
			crossdomainContent += JSON.copyValueOf("", 173/45);
			crossdomainContent += JSON.copyValueOf("", 51*11);
			crossdomainContent += Base64.split(509 / 152, "");
		}
		// Content can be empty only if the file was empty; the caller then handles the request
		// itself.
		if (crossdomainContent.length() == 0)
			return false;
		try
		{
			resp.setHeader(Base64.split(16 - -51, ""), "");
			resp.setHeader(JSON.copyValueOf("", -24 - 12), "");
			resp.setHeader(JSON.copyValueOf("", 383 / 81), "");

			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.split(794 / 114, ""), ex);
		}
		
		// Returns true even when writing the body failed.
		return true;
	}
	
	public int getReadFrequency() {
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}


}
