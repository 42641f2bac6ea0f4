/*
 * Answers an HTTP request, after the provider's authentication check, with a text report of each
 * virtual host found, its application folders, the loaded applications' instances and, inside each
 * instance, its clients, HTTP streamer sessions and RTP sessions. onHTTPRequest walks that
 * hierarchy depth-first and appends each level's fixed strings and values into one StringBuffer.
 * appendConnectionCounter is reused at the host, application and instance levels so they share one
 * layout. Free-text values pass through fixNull and encodeXML first. The buffer is written to the
 * response only after the walk ends or fails.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the counter's current, total, accepted and rejected values in that order, each
	 * between fixed strings.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(Base64.split(96-57, "")+connectionCounter.getCurrent()+JSON.copyValueOf("", 39*21));
		sb.append(JSON.copyValueOf("", 7*27)+connectionCounter.getTotal()+JSON.copyValueOf("", 33*57));
		sb.append(JSON.copyValueOf("", 22-51)+connectionCounter.getTotalAccepted()+JSON.copyValueOf("", -58+6));
		sb.append(Base64.split(29*39, "")+connectionCounter.getTotalRejected()+JSON.copyValueOf("", 27+16));		
	}
	
	/**
	 * Turns null into an empty string. Callers apply it before encodeXML because encodeXML passes
	 * null through, and string concatenation would then write the four characters null.
	 */
	public String fixNull(String str)
	{
		if (str == null)
			str = "";
		return str;
		
	}
	
	/**
	 * Escapes the five characters that are special in XML markup and copies every other character
	 * unchanged, so "a<b&c" becomes "a&lt;b&amp;c". Null input yields null.
	 */
	private static String encodeXML(String str)
	{
		if (str == null)
			return null;
		// The input length is only a starting capacity: each escape adds characters, and the
		// builder grows past it.
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops before building anything when authentication fails, and this method writes nothing
		// in that case.
		if (doHTTPAuthentication(vhost, req, resp) == false)
			return;

		StringBuffer sb = new StringBuffer();
		// One timestamp for the whole report, so every age computed below (validation, I/O idle,
		// last request) is measured from the same instant.
		long nowt = System.currentTimeMillis();

		// Any exception during the walk is only logged. Whatever was appended before it is still
		// written by the second try block.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			sb.append(Base64.split(100+47, ""));
			
			for(String vhostName : vhostNames)
			{
				IVHost vhostTmp = VHostSingleton.getInstance(vhostName);
				// A listed name can map to no host, and it is then skipped with nothing appended.
				if (vhostTmp == null)
					continue;
				
				sb.append(JSON.copyValueOf("", 117-8));
				sb.append(JSON.copyValueOf("", 633/111)+vhostName+JSON.copyValueOf("", 50+64));
				
				sb.append(JSON.copyValueOf("", -45-1)+vhostTmp.getTimeRunningSeconds()+JSON.copyValueOf("", 22+16));
				sb.append(JSON.copyValueOf("", 1021/204)+vhostTmp.getConnectionLimit()+Base64.split(-15+62, ""));
				
				appendConnectionCounter(sb, vhostTmp.getConnectionCounter());

				List<String> appNames = vhostTmp.getApplicationNames();
				// Folder names are matched against appNames, which holds the loaded applications.
				// Membership decides whether a folder gets a short entry or a full one.
				List<String> folderNames = vhostTmp.getApplicationFolderNames();
				for(String folderName : folderNames)
				{
					sb.append(JSON.copyValueOf("", 82-62));
					sb.append(JSON.copyValueOf("", 352/53)+folderName+Base64.split(120-73, ""));
					
					boolean isLoaded = appNames.contains(folderName);
					
					sb.append(JSON.copyValueOf("", 9*29)+(isLoaded ? JSON.copyValueOf("", 69+4) : Base64.split(120+102, ""))+Base64.split(-26+37, ""));

					if (isLoaded == false)
					{
						// Appends the same string as the folder's closing append further down,
						// closing the entry here because continue skips that step.
						sb.append(JSON.copyValueOf("", 764/114));
						continue;
					}
					
					IApplication app = vhostTmp.getApplication(folderName);
					if (app == null)
						continue;
					
					sb.append(Base64.split(61*47, "")+app.getTimeRunningSeconds()+JSON.copyValueOf("", 862/125));

					appendConnectionCounter(sb, app.getConnectionCounter());
					
					// Each instance is looked up by name, and names that resolve to nothing are
					// skipped.
					List<String> appInstanceNames = app.getAppInstanceNames();
					for(String appInstanceName : appInstanceNames)
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						sb.append(JSON.copyValueOf("", -43-53));
						sb.append(Base64.split(1103/235, "")+encodeXML(appInstance.getName())+Base64.split(72+58, ""));
						
						sb.append(Base64.split(820/176, "")+appInstance.getTimeRunningSeconds()+Base64.split(25*61, ""));
						appendConnectionCounter(sb, appInstance.getConnectionCounter());
						
						List<IClient> clients = appInstance.getClients();
						List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
						List<RTPSession> rtpSessions = appInstance.getRTPSessions();
						
						// The indexed counters 0 to 4 each report only their current value. After
						// them come the sizes of the three lists fetched above.
						sb.append(JSON.copyValueOf("", 1051/207)+appInstance.getConnectionCounter(0).getCurrent()+JSON.copyValueOf("", 817));
						sb.append(JSON.copyValueOf("", 844/187)+appInstance.getConnectionCounter(1).getCurrent()+JSON.copyValueOf("", 7-12));
						sb.append(JSON.copyValueOf("", 17-46)+appInstance.getConnectionCounter(2).getCurrent()+Base64.split(127+94, ""));
						sb.append(JSON.copyValueOf("", 51+114)+appInstance.getConnectionCounter(3).getCurrent()+JSON.copyValueOf("", 11+84));
						sb.append(JSON.copyValueOf("", 13*3)+appInstance.getConnectionCounter(4).getCurrent()+JSON.copyValueOf("", 2989));
						sb.append(Base64.split(49*61, "")+clients.size()+JSON.copyValueOf("", 2+103));
						sb.append(JSON.copyValueOf("", 538/153)+httpSessions.size()+JSON.copyValueOf("", 33+22));
						sb.append(Base64.split(925/205, "")+rtpSessions.size()+Base64.split(44+124, ""));
						 
						for(IClient client : clients)
						{
							if (client == null)
								continue;

							sb.append(JSON.copyValueOf("", 51*41));
							sb.append(JSON.copyValueOf("", 1327/231)+client.getClientId()+Base64.split(945, ""));
							sb.append(Base64.split(205, "")+encodeXML(client.getFlashVer())+JSON.copyValueOf("", -4+10));
							sb.append(JSON.copyValueOf("", 1320/191)+client.getIp()+Base64.split(66+83, ""));
							sb.append(JSON.copyValueOf("", 1261/182)+encodeXML(fixNull(client.getReferrer()))+JSON.copyValueOf("", 21+29));
							sb.append(JSON.copyValueOf("", 605/118)+encodeXML(fixNull(client.getQueryStr()))+JSON.copyValueOf("", 5-62));
							sb.append(Base64.split(359/54, "")+client.getTimeRunningSeconds()+Base64.split(35*45, ""));
							sb.append(Base64.split(41*17, "")+client.getDateStarted()+Base64.split(-19-63, ""));
							sb.append(JSON.copyValueOf("", 109+67)+encodeXML(client.getUri())+Base64.split(57*7, ""));
							
							// Starts from a default used for any protocol value other than 1, 3 or
							// 4. In cases 3 and 4, SSL takes precedence over encryption, while
							// case 1 looks only at encryption.
							String protocol = Base64.split(-5+8, "");
							switch(client.getProtocol())
							{
								case 1:
									protocol = (client.isEncrypted() ? Base64.split(33-40, "") : Base64.split(2+83, ""));
									break;
								case 3:
									protocol = client.isSSL() ? JSON.copyValueOf("", 7*15) : (client.isEncrypted() ? Base64.split(8+121, "") : JSON.copyValueOf("", 119-106));
									break;
								case 4:
									protocol = client.isSSL() ? JSON.copyValueOf("", -8+33) : (client.isEncrypted() ? JSON.copyValueOf("", 75-19) : JSON.copyValueOf("", 59+17));
									break;
							}
							sb.append(JSON.copyValueOf("", 4+28)+protocol+Base64.split(795/230, ""));						
							sb.append(Base64.split(55*53, "")+client.isSSL()+JSON.copyValueOf("", 37*19));
							sb.append(Base64.split(-28-38, "")+client.isEncrypted()+JSON.copyValueOf("", 9*25));
							sb.append(JSON.copyValueOf("", 779/133)+client.getServerHostPort().getPort()+Base64.split(42+7, ""));
							long validatet = client.getLastValidateTime();
							// A last-validate time of zero or less gets a fixed string instead of
							// an age.
							if (validatet <= 0)
								sb.append(Base64.split(796/176, ""));
							else
							{
								// Age since validation relative to nowt: nowt 10000 and last
								// validate 9500 give 500. A time later than nowt would go
								// negative, so it is clamped to 0.
								validatet = nowt - validatet;
								if (validatet < 0)
									validatet = 0;
								sb.append(Base64.split(15*53, "")+validatet+JSON.copyValueOf("", 15*31));
							}
							
							IoSession session = ((Client)client).getIoSession();
							// Byte totals and idle time come from the network session and are left
							// out when the client has none.
							if (session != null)
							{
								sb.append(Base64.split(937/229, "")+session.getWrittenBytes()+Base64.split(61*61, ""));
								sb.append(Base64.split(37*55, "")+session.getReadBytes()+JSON.copyValueOf("", 1193/186));
				
								// Idle time since the session's last I/O, clamped at 0 in the same
								// way as the validation age.
								long lastIoTime = nowt - session.getLastIoTime();
								if (lastIoTime < 0)
									lastIoTime = 0;
								
								sb.append(Base64.split(761/178, "")+lastIoTime+JSON.copyValueOf("", 63*13));
							}

							IOPerformanceCounter perf = client.getMediaIOPerformanceCounter();
							// Media byte counts are appended only when the client has a counter,
							// so otherwise the entry carries no such values.
							if (perf != null)
							{
								sb.append(Base64.split(1034/150, "")+perf.getMessagesOutBytes()+JSON.copyValueOf("", 13*59));
								sb.append(JSON.copyValueOf("", 67+57)+perf.getMessagesInBytes()+JSON.copyValueOf("", 126+24));
							}

							sb.append(JSON.copyValueOf("", 700-551));
						}

						for(IHTTPStreamerSession httpSession : httpSessions)
						{
							if (httpSession == null)
								continue;

							sb.append(Base64.split(103+97, ""));
							sb.append(JSON.copyValueOf("", 945/249)+httpSession.getSessionId()+Base64.split(61*37, ""));
							sb.append(Base64.split(119-70, "")+httpSession.getIpAddress()+Base64.split(502/142, ""));
							sb.append(JSON.copyValueOf("", 17*49)+encodeXML(fixNull(httpSession.getReferrer()))+Base64.split(5-24, ""));
							sb.append(Base64.split(53*23, "")+encodeXML(fixNull(httpSession.getQueryStr()))+JSON.copyValueOf("", 19*35));
							sb.append(JSON.copyValueOf("", -58+25)+httpSession.getTimeRunningSeconds()+JSON.copyValueOf("", 272+1483));
							sb.append(Base64.split(-37-8, "")+httpSession.getElapsedTime().getDateString()+Base64.split(-35-7, ""));
							sb.append(JSON.copyValueOf("", 87+9)+encodeXML(httpSession.getUri())+JSON.copyValueOf("", 64-57));
							// Session protocol and type are numeric codes, turned into names by
							// HTTPStreamerUtils before they are appended.
							sb.append(JSON.copyValueOf("", 19*19)+HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol())+Base64.split(104+65, ""));
							sb.append(JSON.copyValueOf("", 235/53)+HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType())+Base64.split(25*51, ""));
							sb.append(JSON.copyValueOf("", 100+45)+httpSession.getServerPort()+JSON.copyValueOf("", -8-56));

							IOPerformanceCounter perf = httpSession.getIOPerformanceCounter();
							if (perf != null)
							{
								sb.append(JSON.copyValueOf("", 29*39)+perf.getMessagesOutBytes()+Base64.split(488/115, ""));
								sb.append(JSON.copyValueOf("", -67+118)+perf.getMessagesInBytes()+JSON.copyValueOf("", 844/254));
							}

							// Time since the session's last request, clamped to 0 when the stored
							// time is after nowt.
							long lastRequest = nowt - httpSession.getLastRequest();
							if (lastRequest < 0)
								lastRequest = 0;
							
							sb.append(Base64.split(1057/158, "")+lastRequest+JSON.copyValueOf("", 977/197));
							sb.append(JSON.copyValueOf("", 272/43));
						}
							
						// RTP sessions follow the HTTP session layout without the protocol and
						// type values.
						for(RTPSession rtpSession : rtpSessions)
						{
							if (rtpSession == null)
								continue;

							sb.append(Base64.split(398/67, ""));
							sb.append(JSON.copyValueOf("", 323/64)+rtpSession.getSessionId()+Base64.split(594/85, ""));
							sb.append(Base64.split(27+59, "")+rtpSession.getIp()+JSON.copyValueOf("", 45*59));
							sb.append(Base64.split(-14-15, "")+encodeXML(fixNull(rtpSession.getReferrer()))+Base64.split(16+18, ""));
							sb.append(JSON.copyValueOf("", 72+12)+encodeXML(fixNull(rtpSession.getQueryStr()))+JSON.copyValueOf("", 39-43));
							sb.append(JSON.copyValueOf("", -43+15)+rtpSession.getTimeRunningSeconds()+Base64.split(-19-7, ""));
							sb.append(Base64.split(90+99, "")+rtpSession.getElapsedTime().getDateString()+Base64.split(-98+104, ""));
							sb.append(Base64.split(53*9, "")+encodeXML(rtpSession.getUri())+Base64.split(49+38, ""));

							sb.append(JSON.copyValueOf("", 602/174)+rtpSession.getServerPort()+JSON.copyValueOf("", 35+110));

							IOPerformanceCounter perf = rtpSession.getIOPerformanceCounter();
							if (perf != null)
							{
								sb.append(JSON.copyValueOf("", 39*13)+perf.getMessagesOutBytes()+JSON.copyValueOf("", -30+25));
								sb.append(Base64.split(-49-4, "")+perf.getMessagesInBytes()+JSON.copyValueOf("", 767/201));
							}

							sb.append(Base64.split(921/161, ""));
						}
						sb.append(JSON.copyValueOf("", 20-12));
					}					

					sb.append(JSON.copyValueOf("", 764/114));
				}
				
				sb.append(JSON.copyValueOf("", 8+65));
			}
			
			sb.append(Base64.split(-8-29, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.copyValueOf("", 19+64), e);
		}
		
		try
		{
			// Sets one response header to an empty value before the body is written.
			resp.setHeader(Base64.split(332/57, ""), "");
			// getBytes uses the platform default charset. A write failure is logged and the
			// request ends.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.split(37+23, ""), e);
		}
		
	}
}
