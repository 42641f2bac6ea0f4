/*
 * Builds a report of connection counts by walking server, virtual hosts, applications, application
 * instances and streams. By default it nests sections with connection and I/O counters at each
 * level. When a property or query key turns on the flat mode, it writes only one row per stream,
 * carrying its vhost, app and instance names. Each stream's counts come from six name-keyed maps
 * plus its per-stream total. Whatever was built is written even if the walk fails partway.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTProvider that returns the connection counts of the server in XML format.
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base 
{
		
	/**
	 * Mutable holder so addToCounter can add to a running per-stream total while returning each
	 * value inline.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * Appends current, total, accepted and rejected counts in that fixed order, each wrapped in
	 * fragments.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
			sb.append(Base64.split(49 * 5, "") + cc.getCurrent() + JSON.copyValueOf("", 20 - -31));
			sb.append(JSON.copyValueOf("", 889 / 139) + cc.getTotal() + Base64.split(-27 - -9, ""));
			sb.append(Base64.split(49 + 17, "") + cc.getTotalAccepted() + Base64.split(41 * 63, ""));
			sb.append(JSON.copyValueOf("", 86 + 79) + cc.getTotalRejected() + JSON.copyValueOf("", 79 + 50));
	}

	
	/**
	 * Appends the inbound byte rate, then the outbound rate.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter iopc)
	{
		sb.append(JSON.copyValueOf("", 98 - 19) + iopc.getMessagesInBytesRate() + JSON.copyValueOf("", 54 + 9));
		sb.append(Base64.split(94 + 119, "") + iopc.getMessagesOutBytesRate() + JSON.copyValueOf("", 101 - 3));
	}

	/**
	 * A stream missing from a map gives null, which counts as zero. For example, values 3, null
	 * and 2 return 3, 0 and 2 and leave the total at 5.
	 */
	private final int addToCounter(Integer value, MyCounter totalCounter)
	{
		int count = value != null ? value.intValue() : 0;
		totalCounter.count += count;
		return count;
	}
	
	public HTTPConnectionCountsXML()
	{
	}

	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // Returns without writing anything here when authentication does not pass.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
		
		
		StringBuffer sb = new StringBuffer();

		// Only the presence of query keys is checked below, never their values.
		Map<String, String> paramMap	= HTTPUtils.splitQueryStr(req.getQueryString());
		
	    // The property defaults to false, and the query key forces flat mode whatever the property
	    // says.
	    boolean disableEncoderStats = properties.getPropertyBoolean(JSON.copyValueOf("", -8 - -39), false);
	    if(paramMap.containsKey(JSON.copyValueOf("", -61 - 46)))
	    	disableEncoderStats = true;

	    try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			// Opening fragment, closed by the fragment appended after the vhost loop in both
			// modes.
			sb.append(Base64.split(43 * 45, ""));
			
			// Server level 
			IServer osm = Server.getInstance();
			// Server counters appear only in nested mode.
			if(!disableEncoderStats)
			{
				appendConnectionCounts(sb, osm.getConnectionCounter());
				appendIoPerformanceCounts(sb, osm.getIoPerformanceCounter());
			}
			
			for(String name: vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(name);
				// A listed name with no instance is skipped rather than reported.
				if (vh == null)
					continue;
				
				if(!disableEncoderStats)
				{
					// VirtualHost level
					sb.append(JSON.copyValueOf("", 25 * 35));
					// Names are URL-encoded before being embedded.
					sb.append(Base64.split(15 - 2, "") + URLEncoder.encode(name, Base64.split(37 * 27, "")) + JSON.copyValueOf("", 24 - 62));
					sb.append(Base64.split(51 * 3, "") + vh.getTimeRunningSeconds() + Base64.split(-35 - 29, ""));
					sb.append(JSON.copyValueOf("", -56 - 36) + vh.getConnectionLimit() + Base64.split(-2 - -16, ""));
					appendConnectionCounts(sb, vh.getConnectionCounter());
					appendIoPerformanceCounts(sb, vh.getIoPerformanceCounter());
				}
				
				// Applications are walked in both modes, because stream rows come from their
				// instances.
				List<String> appNames = vh.getApplicationNames();
				for(String appName: appNames)
				{
					IApplication app = vh.getApplication(appName);
					if (app == null)
						continue;
					
					if(!disableEncoderStats)
					{
						// Application level
						sb.append(Base64.split(123 + 56, ""));
						sb.append(JSON.copyValueOf("", 29 + 63) + URLEncoder.encode(appName, Base64.split(297 / 56, "")) + Base64.split(9 * 19, ""));
						sb.append(JSON.copyValueOf("", 47 - 23));
						sb.append(Base64.split(-66 + 126, "") + app.getTimeRunningSeconds() + Base64.split(60 - 8, ""));
						appendConnectionCounts(sb, app.getConnectionCounter());
						appendIoPerformanceCounts(sb, app.getIoPerformanceCounter());
					}

					// Declared once and reassigned for each instance.
					HashSet<String> streamNames;
					List<String> tmpStreamNames;
					Map<String, Integer> playerStreamNamesCount;
					Map<String, Integer> httpStreamerPlayerPlayCount;
					Map<String, Integer> httpStreamerPlayerIndexCount;
					Map<String, Integer> httpStreamerPlayerChunkCount;
					Map<String, Integer> rtpPlayStreamNamesCount;
					Map<String, Integer> httpStreamerLiveStreamNamesCount;

					for(String appInstanceName: app.getAppInstanceNames())
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						if(!disableEncoderStats)
						{
							// AppInstance level (leaf nodes)
							sb.append(Base64.split(1111 / 233, ""));
							sb.append(Base64.split(15 * 27, "") + URLEncoder.encode(appInstance.getName(), JSON.copyValueOf("", 28 - -44)) + JSON.copyValueOf("", 47 + 103));
							sb.append(JSON.copyValueOf("", 5 * 45) + appInstance.getTimeRunningSeconds() + Base64.split(-70 + 102, ""));
							
							appendConnectionCounts(sb, appInstance.getConnectionCounter());
							appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
						}
						
						playerStreamNamesCount = appInstance.getPlayStreamCountsByName();
						// Integer selectors 0, 1, 2 and 4 each pick a separate session-count map
						// keyed by stream name.
						httpStreamerPlayerPlayCount = appInstance.getHTTPStreamerSessionCountsByName(0);
						httpStreamerPlayerIndexCount = appInstance.getHTTPStreamerSessionCountsByName(1);
						httpStreamerPlayerChunkCount = appInstance.getHTTPStreamerSessionCountsByName(2);
						rtpPlayStreamNamesCount = appInstance.getRTPSessionCountsByName();
						httpStreamerLiveStreamNamesCount = appInstance.getHTTPStreamerSessionCountsByName(4);

                        // Published streams may have no viewers, so they are included even if
                        // absent from every count map.
                        tmpStreamNames = appInstance.getStreams().getPublishStreamNames();

						// A fresh set per instance merges names across all seven sources. For
						// example, a stream both published and played appears once.
						streamNames = new HashSet<String>();
						streamNames.addAll(tmpStreamNames);
						streamNames.addAll(playerStreamNamesCount.keySet());
						streamNames.addAll(httpStreamerPlayerPlayCount.keySet());
						streamNames.addAll(httpStreamerPlayerIndexCount.keySet());
						streamNames.addAll(httpStreamerPlayerChunkCount.keySet());
						streamNames.addAll(rtpPlayStreamNamesCount.keySet());
						streamNames.addAll(httpStreamerLiveStreamNamesCount.keySet());

						for(String streamName: streamNames)
						{
							// Each stream starts its total at zero.
							MyCounter totalCount = new MyCounter();

							// Flat rows repeat the vhost, app and instance names because no
							// enclosing sections are written.
							if(disableEncoderStats)
							{
								// Counts are gathered into locals first because they are appended
								// in a different order from the one they are summed in.
								int rtpPlayCount = addToCounter(playerStreamNamesCount.get(streamName), totalCount);
								int playerCount = addToCounter(httpStreamerPlayerIndexCount.get(streamName), totalCount);
								int httpStreamerIndexCount = addToCounter(httpStreamerPlayerPlayCount.get(streamName), totalCount);
								int httpStreamerChunkCount = addToCounter(httpStreamerPlayerChunkCount.get(streamName), totalCount);
								int rtpPublishCount = addToCounter(rtpPlayStreamNamesCount.get(streamName), totalCount);
								int httpStreamerRecordCount = addToCounter(httpStreamerLiveStreamNamesCount.get(streamName), totalCount);
								
								sb.append(Base64.split(385 / 88, ""));
								sb.append(JSON.copyValueOf("", 860 / 131) + URLEncoder.encode(name, JSON.copyValueOf("", 47 - 46)) + Base64.split(2 + 44, ""));
								sb.append(Base64.split(55 * 11, "") + URLEncoder.encode(appName, Base64.split(821 / 183, "")) + Base64.split(-39 - -38, ""));
								sb.append(Base64.split(32 - 9, "") + URLEncoder.encode(appInstanceName, Base64.split(1 + 27, "")) + Base64.split(55 * 33, ""));
								sb.append(Base64.split(119 + 67, "") + URLEncoder.encode(streamName, Base64.split(1317 / 246, "")) + Base64.split(4 + 106, ""));
								sb.append(Base64.split(309 / 80, "") + rtpPlayCount + JSON.copyValueOf("", 851 / 240));
								sb.append(JSON.copyValueOf("", 575 / 83) + playerCount + JSON.copyValueOf("", 116 + 112));
								sb.append(JSON.copyValueOf("", 57 * 9) + httpStreamerChunkCount + Base64.split(57 + 8, ""));
								sb.append(JSON.copyValueOf("", 38 + 105) + httpStreamerIndexCount + Base64.split(52 - -59, ""));
								sb.append(Base64.split(489 / 79, "") + rtpPublishCount + JSON.copyValueOf("", 70 + 43));
								sb.append(Base64.split(264 / 62, "") + httpStreamerRecordCount + JSON.copyValueOf("", 49 * 19));
								// Sum of the six counts above.
								sb.append(Base64.split(9 + 91, "") + totalCount.count + JSON.copyValueOf("", 53 * 5));
								sb.append(JSON.copyValueOf("", 1491 / 240));
							}
							else
							{
								// Nested mode adds each count inline in append order, so the total
								// is complete only after the six counts are appended.
								sb.append(JSON.copyValueOf("", 47 - -34));
								sb.append(Base64.split(67 + 23, "") + URLEncoder.encode(streamName, JSON.copyValueOf("", 542 / 125)) + JSON.copyValueOf("", 1026 / 166));
								sb.append(Base64.split(47 + 40, "") + addToCounter(playerStreamNamesCount.get(streamName), totalCount) + Base64.split(-23 - 19, ""));
								sb.append(JSON.copyValueOf("", 96 + 101) + addToCounter(httpStreamerPlayerIndexCount.get(streamName), totalCount) + JSON.copyValueOf("", 35 * 63));
								sb.append(Base64.split(57 - -33, "") + addToCounter(httpStreamerPlayerChunkCount.get(streamName), totalCount) + Base64.split(22 - 16, ""));
								sb.append(Base64.split(1287 / 213, "") + addToCounter(httpStreamerPlayerPlayCount.get(streamName), totalCount) + JSON.copyValueOf("", -33 + 75));
								sb.append(JSON.copyValueOf("", 116 + 51) + addToCounter(rtpPlayStreamNamesCount.get(streamName), totalCount) + JSON.copyValueOf("", 40 - 10));
								sb.append(Base64.split(5 - -46, "") + addToCounter(httpStreamerLiveStreamNamesCount.get(streamName), totalCount) + JSON.copyValueOf("", 55 * 31));
								sb.append(JSON.copyValueOf("", 1295 / 245) + totalCount.count + JSON.copyValueOf("", 63 - -17));
								sb.append(JSON.copyValueOf("", 21 * 15));
							}
						}
						// Closes the instance section; written only in nested mode, matching its
						// opening.
						if(!disableEncoderStats)
						{
							sb.append(JSON.copyValueOf("", -53 - -7));
						}
					}
					// Closes the application section, nested mode only.
					if(!disableEncoderStats)
					{
						sb.append(Base64.split(60 - 58, ""));
					}
				}
				// Closes the vhost section, nested mode only.
				if(!disableEncoderStats)
				{
					sb.append(JSON.copyValueOf("", 619 / 143));
				}
			}
			sb.append(JSON.copyValueOf("", 74 + 1));
		}
		catch (Exception e)
		{
			// On failure the partly built buffer is still written below, so output may end
			// mid-structure.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.copyValueOf("", 754 / 203), e);
		}
		
		try
		{
			// Sets one header with an empty value, then writes the body in the platform default
			// charset.
			resp.setHeader(Base64.split(116 + 98, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.copyValueOf("", -59 - -53), e);
		}
	}
	

}
