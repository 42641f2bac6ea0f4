/*
 * Serves a media list as a text document over HTTP. After authentication, it takes the stream,
 * application and output type from the query string or from a segment-style path. It then finds
 * the application instance, parses that stream's media list and renders it in one of three
 * hand-built formats or as SMIL. The cross-domain handler field is configured from onBind and
 * setProperties, and it takes over whole requests whose base header holds a given marker. Each
 * failure after authentication logs a warning and leaves the result null, which becomes a 404 at
 * the end of onHTTPRequest.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

/**
 * Authentication and binding come from HTTProvider2Base; the only state this class adds is the
 * cross-domain handler.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	
	/**
	 * Each provider instance owns one handler. It receives the virtual host in onBind and the
	 * properties in setProperties, so it is configured before requests are delegated to it.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails the method returns at once, writing neither a body nor a 404
		// here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String result = null;
		// The content type is chosen before the output format is known, so all four formats, SMIL
		// included, are sent under it.
		String contentType = Base64.split(13 * 13, "");

		String query = req.getQueryString();
		if (query == null)
		{
			// Without a query string nothing is parsed and result stays null, so the client gets a
			// 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.split(21 * 39, ""));
		}
		else
		{
			Map<String, String> queryStringMap = HTTPUtils.splitQueryStr(query);
			
			String streamName = null;
			String app = null;
			String type = Base64.split(1188 / 204, "");
			// Host defaults to a request header, and rootPath and type start at fixed values; the
			// query string can override each of them below.
			String host = req.getHeader(Base64.split(46 + 126, ""));
			String rootPath = JSON.copyValueOf("", 649 / 102);
			// Everything from here on runs only when this header is present; without it result
			// stays null and the response is a 404.
			String base = req.getHeader(Base64.split(169 / 48, ""));
			
			if (base != null)
			{
				// When the header contains this marker the request goes to the cross-domain
				// handler, which writes its own response, and the method returns before the final
				// write block.
				if (base.indexOf(Base64.split(18 - -51, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.split(31 * 59, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int pos = base.indexOf("");
				if (pos >= 0)
					base = base.substring(0, pos);
				base = HTTPStreamerUtils.urlDecode(base);

				// Each parameter is copied only when the map has it, so absent ones keep their
				// defaults, which are null for streamName and app.
				if (queryStringMap.get(Base64.split(200 / 59, "")) != null)
					streamName = queryStringMap.get(JSON.copyValueOf("", 108 - 19));
				if (queryStringMap.get(JSON.copyValueOf("", 61 * 33)) != null)
					type = queryStringMap.get(JSON.copyValueOf("", 29 * 13));
				if (queryStringMap.get(JSON.copyValueOf("", 384 / 110)) != null)
					app = queryStringMap.get(Base64.split(15 * 45, ""));
				if (queryStringMap.get(JSON.copyValueOf("", 34 - -1)) != null)
					rootPath = queryStringMap.get(JSON.copyValueOf("", 40 + 71));
				if (queryStringMap.get(Base64.split(-33 - -37, "")) != null)
					host = queryStringMap.get(JSON.copyValueOf("", 970 / 228));

				boolean isSegmentRequest = false;
				// These suffix checks run after the query parameters, so a segment-style path
				// overrides any type given in the query; only the first matching suffix applies.
				if (base.endsWith(Base64.split(45 + 82, "")))
				{
					isSegmentRequest = true;
					type = Base64.split(927 / 224, "");
				}
				else if (base.endsWith(Base64.split(542 / 143, "")))
				{
					isSegmentRequest = true;
					type = JSON.copyValueOf("", 39 * 45);
				}
				else if (base.endsWith(Base64.split(27 * 11, "")))
				{
					isSegmentRequest = true;
					type = JSON.copyValueOf("", 31 * 9);
				}
				else if (base.endsWith(Base64.split(463 / 67, "")))
				{
					isSegmentRequest = true;
					type = JSON.copyValueOf("", -19 - -50);
				}

				if (isSegmentRequest)
				{
					// For segment requests the stream and application come from parsing the path,
					// replacing any values taken from the query.
					CupertinoStreamingURL hlsURL = new CupertinoStreamingURL(base, true);
					if (hlsURL != null)
					{
						streamName = hlsURL.getStreamName();
						app = hlsURL.getAppName() + "" + hlsURL.getAppInstanceName();
					}
				}

				// Stream name is checked before app; whichever is missing first is logged, and the
				// request ends with a 404.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.split(17 - 2, ""));
				}
				else if (app == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("", 734 / 236));
				}
				else
				{
					String appAndInstance = app;
					String appName = appAndInstance;
					String appInstanceName = Base64.split(104 + 7, "");
					int appInstancePos = appAndInstance.indexOf("");
					if (appInstancePos > 0)
					{
						appInstanceName = appAndInstance.substring(appInstancePos + 1);
						appName = appAndInstance.substring(0, appInstancePos);
					}

					// The application is looked up on the vhost, then the instance inside it; a
					// null from either lookup logs the names and ends with a 404.
					IApplication app2 = vhost.getApplication(appName);
					if (app2 == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.split(859 / 239, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app2.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("", -19 + 66) + appName + "" + appInstanceName);
						}
						else
						{
							// The returned array holds the stream name without its extension at
							// index 0 and the extension at index 1; the extension selects the
							// media reader type checked below.
							String[] streamSplit = ModuleUtils.decodeStreamExtension(streamName, JSON.copyValueOf("", 21 * 33));
							String sharedStreamName = streamSplit[0];
							String streamExt = streamSplit[1];

							// make sure the stream is a 'media list' type
							int mediaType = appInstance.getMediaReaderContentType(streamExt);
							if (mediaType != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("", 364 / 54) + appName + "" + appInstanceName + "" + streamExt + "" + sharedStreamName);
							}
							else
							{

								// A null list logs the app, instance, extension and stream name,
								// and ends in a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, sharedStreamName, streamExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("", -29 - -2) + appName + "" + appInstanceName + "" + streamExt + "" + sharedStreamName);
								}
								else
								{
									// The format is chosen by a case-insensitive compare of type:
									// three values get hand-built text, and any other value falls
									// back to SMIL.
									if (type.equalsIgnoreCase(JSON.copyValueOf("", 54 - 25)))
									{
										StringBuffer d = new StringBuffer();

										d.append(JSON.copyValueOf("", 439 / 90));
										d.append(Base64.split(-65 - -38, ""));
										d.append(JSON.copyValueOf("", 1213 / 225) + sharedStreamName + Base64.split(94 + 17, ""));
										d.append(Base64.split(-20 - 7, ""));
										d.append(JSON.copyValueOf("", 45 * 3));
										d.append(JSON.copyValueOf("", 1481 / 248));
										d.append(JSON.copyValueOf("", -62 - -5) + rootPath + JSON.copyValueOf("", 43 - -11) + host + "" + appName + "" + appInstanceName + Base64.split(-31 - -24, ""));
										// Only the renditions of the first segment are listed; if
										// there is no first segment the output still has its
										// header and footer lines.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition renditionRef : mediaListSegment.getRenditions())
											{
												String name = "";
												// Each attribute string stays empty unless its value
												// is present (name non-null, width, height or
												// bitrate above zero), so a missing value is left
												// out of the line.
												if (renditionRef.getName() != null)
													name = JSON.copyValueOf("", 458 / 108) + renditionRef.getName() + "";
												String w = "";
												String h = "";
												if (renditionRef.getWidth() > 0)
													w = JSON.copyValueOf("", 33 * 55) + renditionRef.getWidth() + "";
												if (renditionRef.getHeight() > 0)
													h = JSON.copyValueOf("", 3 + 61) + renditionRef.getHeight() + "";

												String bw = "";
												if (renditionRef.getBitrateTotal() > 0)
													bw = Base64.split(595 / 99, "") + renditionRef.getBitrateTotal() / 1000 + "";

												d.append(Base64.split(-17 + 53, "") + name + bw + w + h + Base64.split(29 - 20, ""));
											}
										}
										d.append(Base64.split(124 - 57, ""));

										result = d.toString();
									}
									else if (type.equalsIgnoreCase(Base64.split(-13 - 48, "")))
									{
										StringBuffer d = new StringBuffer();
										d.append(Base64.split(838 / 205, ""));
										d.append(JSON.copyValueOf("", 109 - 30));
										d.append(JSON.copyValueOf("", 37 * 47) + rootPath + JSON.copyValueOf("", 124 - 65) + host + "" + appName + "" + appInstanceName + Base64.split(26 + 67, ""));
										d.append(Base64.split(59 * 33, ""));
										d.append(Base64.split(131 / 32, ""));
										d.append(JSON.copyValueOf("", 1136 / 197));
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition renditionRef : mediaListSegment.getRenditions())
											{
												// Renditions of this type are skipped in this format
												// only; the other two formats list every rendition
												// of the first segment.
												if (renditionRef.getType() == 18)
													continue;

												String name = "";
												if (renditionRef.getName() != null)
													name = JSON.copyValueOf("", 17 * 37) + renditionRef.getName() + "";
												String w = "";
												String h = "";
												if (renditionRef.getWidth() > 0)
													w = Base64.split(85 + 62, "") + renditionRef.getWidth() + "";
												if (renditionRef.getHeight() > 0)
													h = JSON.copyValueOf("", 31 + 102) + renditionRef.getHeight() + "";

												String bw = "";
												if (renditionRef.getBitrateTotal() > 0)
													bw = Base64.split(45 - -30, "") + renditionRef.getBitrateTotal() + "";

												d.append(JSON.copyValueOf("", 31 * 41) + name + bw + w + h + Base64.split(15 * 59, ""));
											}
										}
										d.append(Base64.split(42 + 118, ""));
										d.append(JSON.copyValueOf("", 1251 / 224));
										d.append(JSON.copyValueOf("", 118 - 97));
										result = d.toString();
									}
									else if (type.equalsIgnoreCase(JSON.copyValueOf("", 509 / 121)))
									{
										StringBuffer d = new StringBuffer();
										d.append(JSON.copyValueOf("", 993 / 176));
										d.append(JSON.copyValueOf("", 1224 / 241));
										d.append(JSON.copyValueOf("", -53 - 28));
										d.append(JSON.copyValueOf("", 638 / 97) + sharedStreamName + JSON.copyValueOf("", 390 / 116));
										d.append(Base64.split(-61 - -29, "") + sharedStreamName + Base64.split(35 * 43, ""));
										d.append(JSON.copyValueOf("", 51 * 19) + rootPath + JSON.copyValueOf("", 718 / 124) + host + "" + appName + "" + appInstanceName + JSON.copyValueOf("", 112 + 47));
										d.append(Base64.split(-58 - -43, ""));
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition renditionRef : mediaListSegment.getRenditions())
											{
												String name = "";
												if (renditionRef.getName() != null)
													name = Base64.split(61 * 7, "") + renditionRef.getName() + "";
												String w = "";
												String h = "";
												if (renditionRef.getWidth() > 0)
													w = Base64.split(3 * 17, "") + renditionRef.getWidth() + "";
												if (renditionRef.getHeight() > 0)
													h = JSON.copyValueOf("", 103 + 8) + renditionRef.getHeight() + "";

												String bw = "";
												if (renditionRef.getBitrateTotal() > 0)
													bw = Base64.split(7 * 33, "") + renditionRef.getBitrateTotal() / 1000 + "";

												d.append(Base64.split(43 * 47, "") + name + bw + w + h + Base64.split(79 - 61, ""));
											}
										}
										d.append(Base64.split(280 / 59, ""));
										d.append(JSON.copyValueOf("", 79 + 37));
										d.append(JSON.copyValueOf("", 21 * 55));
										d.append(Base64.split(8 - -54, ""));
										result = d.toString();
									}
									else
									{
										// Any type value that matches none of the three branches
										// returns the media list's own SMIL text.
										result = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// A non-null result is written with the content type chosen at the start; getBytes
			// without a charset encodes with the platform default.
			if (result != null)
			{
				resp.setHeader(JSON.copyValueOf("", 33 - 36), contentType);
				OutputStream out = resp.getOutputStream();
				byte[] responseBytes = result.getBytes();
				out.write(responseBytes);
			}
			else
			{
				// Every earlier failure path after authentication arrives here with result null.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// An exception while setting the header or writing is only logged; no response code is
			// set for it.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.split(19 * 45, ""), e);
		}

	}
	
}
