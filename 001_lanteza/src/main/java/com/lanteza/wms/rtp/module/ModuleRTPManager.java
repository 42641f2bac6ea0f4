/*
 * Application module that lets clients create and tear down RTP receiving sessions by remote call,
 * and can run a SAP listener thread. setupRTPChannel takes a caller-chosen key and a property
 * object and tears down any session already held under that key. It then builds an RTPSession and
 * RTPStream from the URL and stream description, sets up and plays each requested track, and
 * records the stream. Finally it writes the session id, port numbers and status back into the
 * property object and returns it to the client. Three maps link key to session id, client id to
 * key, and key to client id, and every change to them happens under lock. Sessions are torn down
 * by teardownRTPChannel, by client disconnect and by application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("", 166/43));
		this.appInstance = appInstance;
	}
	
	private RTPSAPListener rtpSAPListener = null;
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("", 45*37));

		if (rtpSAPListener != null)
			rtpSAPListener.quit();
		
		rtpSAPListener = null;
		
		synchronized (lock)
		{
			// iterate over a copy, tearDownSession removes entries from sessionIds
			for (String key : new ArrayList<String>(sessionIds.keySet()))
				tearDownSession(key);
			sessionIds.clear();
		}
	}

	/**
	 * Only one listener thread is started; a second call while one exists just logs. The thread is
	 * a daemon, so it does not keep the JVM running.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (rtpSAPListener == null)
		{
			rtpSAPListener = new RTPSAPListener();
			rtpSAPListener.setDaemon(true);
			rtpSAPListener.start();
		}
		else
			getLogger().info(Base64.split(529/159, ""));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (rtpSAPListener != null)
			rtpSAPListener.quit();
		
		rtpSAPListener = null;
	}
	
	/**
	 * clientKeys and clientIds are inverse maps. Entries for a key are added to all three maps
	 * together at the end of createSession and removed together in tearDownSession. A client id
	 * maps to one key, so if a client opens a second key, clientKeys holds only the newer one.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	private Map<Integer, String> clientKeys = new HashMap<Integer, String>();
	private Map<String, Integer> clientIds = new HashMap<String, Integer>();
	Object lock = new Object();
	
	/**
	 * Only the key last recorded for this client id is torn down.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer key = new Integer(client.getClientId());
			if (clientKeys.containsKey(key))
				tearDownSession(clientKeys.get(key));
		}
	}
	
	
	/**
	 * The map entries are removed before the session is looked up, so the key is unregistered even
	 * if shutdown throws. Destroy listeners are notified before the session is removed, and
	 * removeSession runs whether or not the session was found. Java monitors are reentrant, so
	 * callers that already hold lock can call this.
	 */
	private final void tearDownSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				String sessionId = sessionIds.remove(key);
				Integer clientKey = clientIds.remove(key);
				if (clientKey != null)
					clientKeys.remove(clientKey);
				if (sessionId == null)
					logger.warn(JSON.copyValueOf("", 24-51) + key);
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
	    			
	    			RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = rtpSessions.getSession(sessionId);

					if (session != null)
						rtpSessions.notifySessionDestroy(session.getAppInstance(), session);
					rtpSessions.removeSession(sessionId);

					if (session == null)
						logger.warn(JSON.copyValueOf("", 891/192) + key + JSON.copyValueOf("", 291/90) + sessionId);
					else
					{
						logger.info(JSON.copyValueOf("", 48-37) + key +	Base64.split(43*19, "") + sessionId);
						session.shutdown(status);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(JSON.copyValueOf("", 48+9) + e.toString(), e);
			}
		}
	}

	/**
	 * The key maps are written as the last step, so a key is registered only after every earlier
	 * step has succeeded. Exceptions are logged and are not passed to the caller.
	 */
	@SuppressWarnings("unchecked")
	private final void createSession(IClient client, String key, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				
				RTPSessions rtpSessions = rtpContext.getSessions();
				
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);

				// The session id goes into params at once, so the reply sent by setupRTPChannel
				// carries it even if a later step fails.
				params.put(JSON.copyValueOf("", 38+118), sessionId);
				
				String urlStr = params.getString(JSON.copyValueOf("", 46+77));
				RTPUrl url = new RTPUrl(urlStr);
				
				String urlId = url.getUrlId();
				String streamDescription = params.getString(Base64.split(58-(-17), ""));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, streamDescription);
				
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);

				// A host decoded from the stream description takes precedence; the URL host is
				// used only when none was found.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(url.getHost());
				
				rtpStream.setAppName(url.getAppName());
				rtpStream.setAppInstanceName(url.getAppInstanceName());					
				
				String queryStr = url.getQueryStr();
				
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(url.getStreamName(), JSON.copyValueOf("", 27*61));
				String streamName = streamAndExt[0];
				String streamExt = streamAndExt[1];
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);		
				
				RTPRequestStatus status = new RTPRequestStatus();

				rtpStream.announce(status);
				
				// Boolean.parseBoolean gives true only for a case-insensitive "true"; any other
				// value gives false.
				if (params.containsKey(JSON.copyValueOf("", 29-(-37))))
				{
					String resync = params.getString(JSON.copyValueOf("", 12-(-31)));
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(resync));
				}
				
				if (params.containsKey(Base64.split(15-(-3), "")))
				{
					AMFDataMixedArray amfTracks = (AMFDataMixedArray)params.get(Base64.split(784/127, ""));

					// Track ids with no matching track in the stream are skipped. The stream is
					// created on the first track that matches.
					for(String id : (List<String>)amfTracks.getKeys())
					{
						AMFDataObj amfTrack = amfTracks.getObject(id);

						RTPTrack rtpTrack = rtpStream.getTrack(id);
						if (rtpTrack == null)
							continue;

						if (!rtpStream.streamExists())
							rtpStream.createStream(status, appInstance);

						// Integer.parseInt throws on non-numeric text, which aborts the whole
						// setup through the outer catch.
						if (amfTrack.containsKey(JSON.copyValueOf("", -61-(-48))))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(amfTrack.getString(JSON.copyValueOf("", 1-16))));
						if (amfTrack.containsKey(Base64.split(17*49, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(amfTrack.getString(JSON.copyValueOf("", 44-7))));
						
						// An explicit transport string skips port allocation. Otherwise a
						// requested port is tried first, and a negative result, including an
						// absent request of -1, falls back to any free pair. The RTCP port is the
						// RTP port plus one, for example 5000 and 5001.
						String transportsInfo = null;
						if (amfTrack.containsKey(Base64.split(341/102, "")))
							transportsInfo = amfTrack.getString(Base64.split(2+40, ""));
						else {
							int rtpPortNum = -1;
							if (amfTrack.containsKey(JSON.copyValueOf("", -65-(-9))))
								rtpPortNum = amfTrack.getInt(JSON.copyValueOf("", 876/147));

							if (rtpPortNum >= 0)
								rtpPortNum = rtpContext.acquireUDPPortPair(rtpPortNum);	
							if (rtpPortNum < 0)
								rtpPortNum = rtpContext.acquireUDPPortPair();

							rtpTrack.setRTPInPortNum(rtpPortNum);							
							rtpTrack.setRTCPInPortNum(rtpPortNum+1);
						}
						
						rtpTrack.setup(status, transportsInfo);						
						rtpTrack.play(status, false);

						// The ports actually used are written back into the track entry, so the
						// client learns them from the reply.
						amfTrack.put(JSON.copyValueOf("", 25*9), rtpTrack.getRTPInPortNum());
						amfTrack.put(Base64.split(655/95, ""), rtpTrack.getRTCPInPortNum());
					}
				}
				
				rtpStream.record(status);
				
				// The status is read after record, so it reflects the last step that updated it.
				params.put(JSON.copyValueOf("", 276/75), status.getResponseCode());
				params.put(JSON.copyValueOf("", -5-(-28)), status.getResponseMessage());

				logger.info(Base64.split(151/43, "") + key + Base64.split(3-(-6), "") + sessionId);

				Integer clientKey = new Integer(client.getClientId());
				sessionIds.put(key, sessionId);
				clientKeys.put(clientKey, key);
				clientIds.put(key, clientKey);
			}
			catch (Exception e)
			{
				logger.error(JSON.copyValueOf("", 113-77) + e.toString(), e);
			}
		}
	}
	
	/**
	 * The key and properties come from positions 3 and 4 of the argument list. Teardown and create
	 * run inside one hold of lock, so no other call can observe the key unregistered between them.
	 * sendResult runs outside the lock and replies with properties even when createSession failed.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		AMFDataObj properties = params.getObject(4);
		
		getLogger();	
		synchronized (lock)
		{
			if (sessionIds.containsKey(key))
				tearDownSession(key);
				
			createSession(client, key, properties);
		}
		
		sendResult(client, params, properties);
	}

	/**
	 * An unknown key does nothing, and no result is sent back.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		
		getLogger();	
		
		synchronized (lock)
		{
			if (sessionIds.containsKey(key))
				tearDownSession(key);
		}
	}
}
