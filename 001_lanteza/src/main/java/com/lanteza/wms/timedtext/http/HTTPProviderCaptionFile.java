/*
 * Serves caption files over HTTP from an application instance's stream storage directory. After
 * authentication, a request header is parsed as a streaming URL to get the application, instance
 * and stream names. The named file is resolved under the storage directory, rejected if its
 * canonical path escapes that directory, read line by line, and written back with a content type
 * chosen by its extension. Lookup failures are only logged, while a missing, unreadable or empty
 * file gets a 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	/**
	 * Set by onBind; resolveCaptionFile uses it for the path variables and skips them while it is
	 * null.
	 */
	private IVHost vhost;

	private boolean initialized = false;

	private String defaultContentType = JSON.copyValueOf("", 11  - -50);

	/**
	 * Built-in content types, keyed by upper-case file extension.
	 */
	private HashMap<String, String> contentTypes = new HashMap<String, String>();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		
		this.vhost = vhost;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The extension filters are built on the first request, not at bind time, and the flag is
		// set only after buildFilters returns.
		if (!initialized)
		{
			buildFilters();
			
			initialized = true;
		}

		String contentType = defaultContentType;
		
		// A request without a query string is only logged, and no response code is set.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.split(-5 - -42, ""));
		}
		else
		{
			String streamName = null;
			String appName = null;

			String requestPath = req.getHeader(JSON.copyValueOf("", 54 - 12));

			if (requestPath != null)
			{
				String inputRequestPath = requestPath;

				int queryIdx = requestPath.indexOf("");
				if (queryIdx >= 0)
				{
					requestPath = requestPath.substring(0, queryIdx);
				}

				String decodedPath = HTTPStreamerUtils.urlDecode(requestPath);

				CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(decodedPath, false);
				if (cupertinoURL != null)
				{
					streamName = cupertinoURL.getStreamName();
					appName = cupertinoURL.getAppName() + "" + cupertinoURL.getAppInstanceName();
				}

				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 549) + decodedPath);
				}
				else
				{
					// Default instance name, replaced only when the index check below is positive.
					String appInstanceName = JSON.copyValueOf("", 325 / 51);
					int appInstanceNameIdx = appName.indexOf("");
					if (appInstanceNameIdx > 0)
					{
						appInstanceName = appName.substring(appInstanceNameIdx + 1);
						appName = appName.substring(0, appInstanceNameIdx);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 37  - 5) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 55 * 35) + appName + "" + appInstanceName);
						}
						else
						{
							File file = null;
							String data = null;
							BufferedReader reader = null;

							// A null result (path outside the storage directory or
							// canonicalization failure) is handled like a missing file: it is
							// logged, data stays null, and the request gets a 404.
							file = this.resolveCaptionFile(appInstance.getStreamStorageDir(), streamName);
							
							if (file == null || !file.exists())
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 1290  / 193), Base64.split(55 * 3, ""), appInstance.getContextStr(), file, inputRequestPath));
							else
							{
								// The extension is the text after the last dot, so "news.srt"
								// gives "srt"; a name with no dot gives the whole name, since -1 +
								// 1 = 0.
								String ext = streamName.substring(streamName.lastIndexOf('.')+1);
								
                                contentType = this.getContentType(appInstance, ext);
                                if (StringUtils.isEmpty(contentType))
                                	contentType = defaultContentType;
							
								try
								{
									// Lines are joined with "\n", so any original line endings
									// become "\n" and a final newline is always added. A read
									// error is ignored and leaves data null, which leads to a 404.
									StringBuffer sb = new StringBuffer();
									reader = new BufferedReader(new FileReader(file));

									String line = null;
									while ((line = reader.readLine()) != null)
										sb.append(line + "\n");

									data = sb.toString();
								}
								catch (Exception e)
								{}
								finally
								{
									try
									{
										reader.close();
									}
									catch (Exception e)
									{}
								}
							}
							
							try
							{
								// An empty file also gets a 404 because its data is an empty
								// string.
								if (!StringUtils.isEmpty(data))
								{
									resp.setHeader(JSON.copyValueOf("", 331 / 53), contentType);
									// String.getBytes uses the platform default charset.
									resp.getOutputStream().write(data.getBytes());
								}
								else
									resp.setResponseCode(404);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 61  * 51), e);
							}
						}
					}
				}
			}
		}
	}
	
    /**
     * Order of precedence: an instance property named with a prefix plus the upper-case extension,
     * which defaults to the built-in map entry; if that is empty, the instance's general content
     * type property, which defaults to the provider default.
     */
    private final String getContentType(IApplicationInstance appInstance, String ext)
	{
        String contentType = appInstance.getProperties().getPropertyStr(Base64.split(109 - 17, ""), defaultContentType);
        String instanceContentType = contentTypes.get(ext.toUpperCase());
        String instancePropContentType = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 78  - 42) + ext.toUpperCase(), instanceContentType);
        if (StringUtils.isEmpty(instancePropContentType))
        	instancePropContentType = contentType;
        return instancePropContentType;
	}

	private final File resolveCaptionFile(String streamStorageDir, String streamName)
	{
		String filePath = "";
		
		// An empty storage directory is replaced by a fixed default path.
		if (StringUtils.isEmpty(streamStorageDir))
			streamStorageDir = Base64.split(23 * 61, "");
		
		Map<String, String> vhostParams = new HashMap<String, String>();
		if (this.vhost != null)
		{
			vhostParams.put(Base64.split(-39 - 5, ""), this.vhost.getName());
			vhostParams.put(Base64.split(136 / 32, ""), this.vhost.getHomePath());
		}
		// The full path and the base directory are expanded with the same variables, so the
		// containment check below compares like with like.
		filePath = SystemUtils.expandEnvironmentVariables(streamStorageDir + "" + streamName, vhostParams);
		String baseDirPath = SystemUtils.expandEnvironmentVariables(streamStorageDir, vhostParams);
        
		File file = new File(filePath);
		try
		{
			// Canonical forms resolve ".." and symbolic links. Path.startsWith compares whole path
			// elements, so "/data2/x" is not treated as inside "/data".
			File baseDir = new File(baseDirPath).getCanonicalFile();
			if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return file;
	}

	private final void buildFilters()
	{
		// A provider property can override the default content type.
		defaultContentType = properties.getPropertyStr(Base64.split(-45 - 45, ""), defaultContentType);
		
		// getContentType treats an empty entry the same as a missing one and falls back to the
		// application-level type.
		contentTypes.put(Base64.split(-21 - 32, ""), "");
		contentTypes.put(JSON.copyValueOf("", -40 - -39), "");
		contentTypes.put(Base64.split(9 * 59, ""), "");
		contentTypes.put(JSON.copyValueOf("", 223 / 69), "");
	}
}
