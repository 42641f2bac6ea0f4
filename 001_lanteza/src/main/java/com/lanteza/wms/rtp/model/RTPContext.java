/*
 * Keeps per-virtual-host RTP state: the session registry, a stream cache keyed by stream id, the
 * depacketizer list, codec-keyed packetizer defaults and RTSP tunneling sessions keyed by string.
 * UDP port and socket-address calls are passed straight to the port manager taken from the Server
 * instance, not from the vhost. Packetizer lookups check the application instance's RTP properties
 * first and fall back to the defaults registered in the constructor. doWatchdog is meant to be
 * called repeatedly; it shuts down and drops tunneling sessions that have been closed for more
 * than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext {
	
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	
	/**
	 * Stream cache keyed by getStreamId(); every access synchronizes on the map itself.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizers = new RTPDePacketizerList();

	/**
	 * Taken from the Server singleton rather than the vhost, so port pairs and socket addresses
	 * are handed out through that one manager.
	 */
	private UDPPortManager portManager = null;

	/**
	 * Default packetizers keyed by codec number; the get methods consult these only when no
	 * application property overrides the codec.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Guarded by its own monitor, which getRTSPTunnelingLock exposes so callers can hold it across
	 * several calls.
	 */
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
		sessions = new RTPSessions(this.vhost);
		
		portManager = Server.getInstance().getUDPPortManager();
		
		// The first constructor argument matches the value the matching get method passes for
		// overrides: 8 for audio, 9 for video, 0 for stream.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.split(67 + 108,"")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.copyValueOf("",56 - 38)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.copyValueOf("",931 / 152)));
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.split(37 - 36,"")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.copyValueOf("",57*51)));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, Base64.split(3 * 29,"")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.copyValueOf("",112 + 104)));
		
	}
	
	/**
	 * Copies the sessions under the lock, then shuts them down outside it, so slow shutdowns do
	 * not block other map users. Removing entries during the loop is safe because the loop walks
	 * the copy, not the map. A negative close time is skipped. Otherwise a session is removed only
	 * when strictly more than 10000 ms have passed: with closeTime 1000, it is kept at curTime
	 * 11000 and removed at 11001.
	 */
	public void doWatchdog()
	{
		
		List<RTSPTunnelingSession> workingList = null;
		synchronized(tunnelingSessions)
		{
			if (tunnelingSessions.size() > 0)
			{
				workingList = new ArrayList<RTSPTunnelingSession>();
				workingList.addAll(tunnelingSessions.values());
			}
		}
		
		if (workingList != null)
		{
			long curTime = System.currentTimeMillis();	
			for(RTSPTunnelingSession tunnelingSession : workingList)
			{
				long closeTime = tunnelingSession.getCloseTime();
				if (closeTime < 0)
					continue;
				
				if ((curTime - closeTime) > 10000)
				{
					String tunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
					tunnelingSession.shutdown();
					synchronized(tunnelingSessions)
					{
						// Removes by the session's own id, so an entry stored under a different
						// key stays in the map.
						tunnelingSessions.remove(tunnelingSessionId);
					}
				}
			}
			
		}
		
	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}
	
	/**
	 * The property key is a fixed prefix plus the codec's string form. A configured name yields a
	 * new item built on each call. Without one, the registered default is returned, or null if the
	 * codec has none. appInstance must not be null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String packetizerKey = Base64.split(43*7,"") + FLVUtils.audioCodecToString(codec);
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(packetizerKey, null);
		if (packetizerName != null)
			return new RTPPacketizerItem(8, codec, packetizerName);
		return audioPacketizers.get(new Integer(codec));
	}
	
	public void putAudioPacketizerItem(int codec, RTPPacketizerItem audioPacketizerItem)
	{
		audioPacketizers.put(new Integer(codec), audioPacketizerItem);
	}
	
	/**
	 * Same override-then-default lookup as the audio version, using the video codec string and
	 * type 9.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String packetizerKey = Base64.split(101-1,"") + FLVUtils.videoCodecToString(codec);
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(packetizerKey, null);
		if (packetizerName != null)
			return new RTPPacketizerItem(9, codec, packetizerName);
		return videoPacketizers.get(new Integer(codec));
	}
	
	public void putVideoPacketizerItem(int codec, RTPPacketizerItem videoPacketizerItem)
	{
		videoPacketizers.put(new Integer(codec), videoPacketizerItem);
	}

	/**
	 * Same lookup for stream packetizers, using type 0.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String packetizerKey = Base64.split(60-25,"") + FLVUtils.streamCodecToString(codec);
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(packetizerKey, null);
		if (packetizerName != null)
			return new RTPPacketizerItem(0, codec, packetizerName);
		return streamPacketizers.get(new Integer(codec));
	}

	
	public void putStreamPacketizerItem(int codec, RTPPacketizerItem streamPacketizerItem)
	{
		streamPacketizers.put(new Integer(codec), streamPacketizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return this.sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, so a caller can make several acquire or release calls as
	 * one unit.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int portPair)
	{
		return portManager.acquireUDPPortPair(portPair);
	}
	
	public int[] expandToPortPair(int clientPort)
	{
		return portManager.expandToPortPair(clientPort);
	}
	
	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int portPair)
	{
		portManager.releaseUDPPortPair(portPair);
	}
	
	
	/**
	 * A second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
 
	/**
	 * Returns null if the id is not cached. There is no plain getter, so each cached stream can be
	 * taken out only once.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizers;
	}

	/**
	 * Checks depacketizers in the order getDePacketizerItemNames returns them. The first one that
	 * has an instance and accepts the track wins, so that order sets priority. Returns null when
	 * none matches.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String dePacketizerName = null;
		
		for(String name : dePacketizers.getDePacketizerItemNames())
		{
			IRTPDePacketizer rtpDePacketizer = dePacketizers.getDePacketizerItem(name).getInstance();
			if (rtpDePacketizer != null)
			{
				if (rtpDePacketizer.canHandle(rtpTrack))
				{
					dePacketizerName = name;
					break;
				}
			}
		}
		
		return dePacketizerName;
	}

	
	public Object getRTSPTunnelingLock()
	{
		return tunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String key)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;		
		synchronized(tunnelingSessions)
		{
			rtspTunnelingSession = tunnelingSessions.get(key);
		}
		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String key)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;		
		synchronized(tunnelingSessions)
		{
			rtspTunnelingSession = tunnelingSessions.remove(key);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String key)
	{
		boolean status = false;
		synchronized(tunnelingSessions)
		{
			status = tunnelingSessions.containsKey(key);
		}
		return status;
	}
	
	public void putRTSPTunnelingSession(String key, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(tunnelingSessions)
		{
			tunnelingSessions.put(key, tunnelingSession);
		}
	}
		
	/**
	 * Listeners are told before the session shuts down, and the session leaves the registry only
	 * afterwards. An exception at any step skips the later steps and is logged with the session
	 * id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String rtpSessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			
			// The flag is cleared after logging, so a second shutdown of the same session does not
			// log the disconnect again.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null,null,JSON.copyValueOf("",3 + 109),"",200,rtpSessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-35-(-1),"")+rtpSessionId + JSON.copyValueOf("",54 - 32),e);
		}		
	}

}
