/*
 * Holds the state of one RTSP/RTP client session: its streams, client and server address details,
 * authentication handlers, redirect settings, per-track packetizer overrides and I/O counters.
 * setAppInstance registers the session with an application instance and arms shutdown. shutdown
 * then does its work once: it disconnects from the instance's connection counter under the vhost
 * application write lock, checks the bytes used for that disconnect, removes the session and shuts
 * down every stream. Each on* method hands the request and response to a snapshot of the
 * registered action listeners, and updateLoggingValues and clearLoggingValues publish and withdraw
 * session values in the logger's global value map.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; that field starts at 0, which matches AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Holds the same RTPStream objects as streamsOrder, keyed by getStreamId; addRTSPStream and
	 * removeRTSPStream update both collections together.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();		// keeps the order that the streams are added so we can return the last one by default
	protected IVHost vhost = null;
	/**
	 * Defaults come from Base64.split and are replaced through setUserAgent; ip below works the
	 * same way through setIp.
	 */
	protected String userAgent = Base64.split(55*41, ""); // $NON-NLS-1$
	protected String cookieStr = null;
	protected String ip = Base64.split(70+103, ""); // $NON-NLS-1$
	
	/**
	 * Starts true; acceptSession, rejectSession and setSessionValid change it, and within this
	 * class only its getter reads it.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by lock. A non-null value means shutdown still has work to do: setAppInstance sets
	 * it and shutdown clears it, so a second shutdown call does nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Created with a reference back to this session; shutdown unhooks it and sets the field to
	 * null, so getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	protected long timeCreated = -1;

	/**
	 * Cumulative counter for the session. Each of the two snapshots below belongs to one of
	 * addIOPerformance and addIOPerformance2, so each consumer receives only the change since its
	 * own previous call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Passed to the connection counter's disconnect in disconnectFromInstance; the constructor
	 * sets its connection type.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected  = false;
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	/**
	 * Used together with serverIp to build the base player URL in updateLoggingValues.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;

	/**
	 * Both ends default to -1.0; this class only stores them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Each map stays null until the matching put*PacketizerItem call creates it; the
	 * get*PacketizerItem lookups then fall back to the RTPContext.
	 */
	protected Map<Integer,RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer,RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer,RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Defaults to 302, a redirect status; redirectSession(String) keeps whatever code is already
	 * set.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.copyValueOf("", 24-19); // $NON-NLS-1$
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the test-and-clear of appInstanceShutdown.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the wall-clock creation time in milliseconds and sets the holder's connection type
	 * to 1.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back-reference before storing it, then appends it so getRTSPStream() can
	 * return it as the newest stream. The bare braces are only a block and provide no
	 * synchronization.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		{
			rtspStream.setSession(this);
			streams.put(rtspStream.getStreamId(), rtspStream);
			streamsOrder.add(rtspStream);
		}
	}
	
	/**
	 * Removes the map entry and then the same object from the order list. An unknown id returns
	 * null and leaves the list unchanged.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		{
			RTPStream ret = streams.remove(streamId);
			if (ret != null)
				streamsOrder.remove(ret);
			return ret;
		}
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		{
			return streams.get(streamId);
		}
	}

	/**
	 * Returns the most recently added stream that is still present, or null when there are none.
	 * For example, after adding A and then B and removing B, this returns A.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream ret = null;
		{
			if (streamsOrder.size() > 0)
				ret = streamsOrder.get(streamsOrder.size()-1);
		}
		return ret;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards the touch to every stream in the map.
	 */
	public void touch()
	{
		for(RTPStream rtspStream : streams.values())
		{
			rtspStream.touch();
		}
	}
	
	public void shutdown()
	{
		// Shuts down with a fresh RTPRequestStatus, which every stream receives.
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The test-and-clear runs under lock so only one caller goes on, even when calls are
	 * concurrent. The lock is released before the slower disconnect and stream shutdowns.
	 */
	public void shutdown(RTPRequestStatus rtspRequestStatus)
	{
		boolean doShutdown = false;
		synchronized (lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		if (doShutdown)
		{
			// The disconnect happens only while connected, so a session that never connected skips
			// the connection counter but still leaves the instance and shuts down its streams.
			if (isConnected())
			{
				IApplicationInstance appInstance = this.appInstance;
				if (appInstance != null)
				{
					// The bytes used for the disconnect are checked against bytes derived
					// separately in verifyKeyBytes.
					byte[] from = disconnectFromInstance(appInstance);
					if (from != null)
						verifyKeyBytes(from);
				}
				setConnected(false);
			}
			// This uses the appInstance field, because the local declared above exists only inside
			// the if block.
			appInstance.removeRTPSession(this);

			for(RTPStream rtspStream : streams.values())
			{
				// Each stream's exception is logged and the loop goes on, so one failing stream
				// does not stop the others from shutting down.
				try
				{
					rtspStream.shutdown(rtspRequestStatus);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 83-59), ex); // $NON-NLS-1$
				}
			}
			// Both collections are emptied after the loop, so getRTSPStream returns null once
			// shutdown has run.
			streams.clear();
			streamsOrder.clear();
	
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	/**
	 * Copies ModuleConnect.lc so the shared array is left unchanged, then XORs each byte with a
	 * byte of a BigInteger from MediaStreamBase.sinfo, at index (i+11) mod its length. For a
	 * 5-byte value, i=0 reads index 1 and i=4 reads index 0. BigInteger.toByteArray always returns
	 * at least one byte, so the modulus is never zero. The derived bytes are returned even when
	 * the disconnect throws.
	 */
	final private byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte[] key = null;

		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,key,0,ModuleConnect.lc.length);

		byte[] pub = ((java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 97-43))).toByteArray(); // $NON-NLS-1$

		for (int i=0;i<key.length;i++)
		{
			key[i] ^= pub[((i+11) % pub.length)];
		}
		
		// Takes the vhost's application write lock around the disconnect; the finally block
		// releases it on every path.
		WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
		rwl.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.copyValueOf("", 47*51),ex); // $NON-NLS-1$
		}
		finally
		{
			rwl.writeLock().unlock();	
		}
		return key;
	}
	
	/**
	 * Rebuilds a byte array from ModuleConnect.lc, XORing each byte with two other sinfo
	 * BigIntegers at offsets 11 and 8. It compares the result byte by byte with from. On the first
	 * mismatch it logs both bytes and calls System.exit(1), which ends the whole JVM. For example,
	 * with a 3-byte pv1 and a 4-byte sv1, i=1 reads pv1[0] and sv1[1]. from must be at least as
	 * long as lc, which holds for the array returned by disconnectFromInstance.
	 */
	final private void verifyKeyBytes(byte[] from)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		java.math.BigInteger pv = null;
		java.math.BigInteger sv = null;
		byte[] pv1 = null;
		byte[] sv1 = null;

		System.arraycopy(ModuleConnect.lc,0,key,0,ModuleConnect.lc.length);

		pv = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(63*13,""))); // $NON-NLS-1$
		sv = ((java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 37*61))); // $NON-NLS-1$
		pv1 = pv.toByteArray();
		sv1 = sv.toByteArray();
		for (int i=0;i<ModuleConnect.lc.length;i++)
		{
			key[i] ^= pv1[((i+11) % pv1.length)];
			key[i] ^= sv1[((i+8) % sv1.length)];
			if (from[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(322/67,"")+from[i]+""+key[i]); // $NON-NLS-1$
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance before storing it and arming shutdown. Passing
	 * null stores null and disarms shutdown, so a later shutdown does nothing. The idle frequency
	 * is copied only for a non-null instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized (lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}
	
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}
	
	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR: true when either the DESCRIBE flag or the ANNOUNCE flag is set.
		return (isAnnounce | isDescribe);
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing when there is no stream or the newest stream has no underlying stream.
	 * Otherwise it clones the cumulative counter and passes the clone and the previous snapshot to
	 * addDifference on the argument. The clone then becomes the new snapshot, so the next call
	 * covers only later traffic.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance = getIOPerformanceCounter().clone();
		
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}
	}	

	/**
	 * Same as addIOPerformance but with its own snapshot, so the two callers never consume each
	 * other's traffic.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance = getIOPerformanceCounter().clone();
		
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}
	
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}
	
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.split(829/129,""), new Integer(Integer.parseInt(getSessionId()))); // $NON-NLS-1$
		// Needs a numeric sessionId, because Integer.parseInt throws NumberFormatException
		// otherwise, and non-null appInstance and vhost, because their names are read directly.
		WMSLoggerFactory.putGlobalLogValue(Base64.split(1171/222,""), ip); // $NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 63*55), ""); // $NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.split(10+65,""), appInstance.getApplication().getName()); // $NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.split(-9 - -44,""), appInstance.getName()); // $NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.split(1179/218,""), getVHost().getName()); // $NON-NLS-1$
		
		String uri1 = getUri();
		String queryStr = getQueryStr();
		// Appends the query string only when it is non-empty; an empty query leaves uri1 equal to
		// getUri().
		if (queryStr != null && queryStr.length() > 0)
			uri1 += "" + queryStr;
	
		String referrer = getReferrer();
		// A null referrer becomes an empty string before the replace call, which would otherwise
		// throw.
		if (referrer == null)
		{
			referrer = ""; // $NON-NLS-1$
		}
		referrer = referrer.replace("", JSON.copyValueOf("", 1096/235)); // $NON-NLS-1$			

		String basePlayerURL = ""; // $NON-NLS-1$
		// The server prefix is built from serverIp and serverPort only when uri1 is non-null and
		// its lower-cased form lacks a fixed marker. Otherwise basePlayerURL stays empty and the
		// URL values are the bare URIs.
		if (uri1 != null && uri1.toLowerCase().indexOf(Base64.split(36+119, "")) < 0) // $NON-NLS-1$
		{
			basePlayerURL = Base64.split(37*57, "") + serverIp + "" + serverPort; // $NON-NLS-1$
			if (!uri1.startsWith("")) // $NON-NLS-1$
				basePlayerURL = "" + basePlayerURL;
		}

		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		// Both branches publish the same four URL values; they differ only in whether a
		// stream-name value is put or a key is removed.
		if (streamName != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.split(17+14,""), basePlayerURL+uri1); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(45*13,""), basePlayerURL+getUri()); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(112+86,""), basePlayerURL+uri1); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(47*43,""), basePlayerURL+getUri()); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 17 * 9), streamName); // $NON-NLS-1$
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.split(17+14,""), basePlayerURL+uri1); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(45*13,""), basePlayerURL+getUri()); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(112+86,""), basePlayerURL+uri1); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(47*43,""), basePlayerURL+getUri()); // $NON-NLS-1$
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 123 + 102)); // $NON-NLS-1$
		}


		// A non-null query string is published under three keys, and a null one removes three
		// keys, so no value from an earlier session is left behind.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.split(29 * 33, ""), queryStr); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(Base64.split(985 / 193, ""), queryStr); // $NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -56 - -42), queryStr); // $NON-NLS-1$
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 832 / 144)); // $NON-NLS-1$
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(33 * 47, "")); // $NON-NLS-1$
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 343 / 86)); // $NON-NLS-1$
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.split(608/164,""), getReferrer()); // $NON-NLS-1$ 
		
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -60 - 42), userAgent); // $NON-NLS-1$

		
		WMSLoggerFactory.putGlobalLogValue(Base64.split(109 + 87, ""), serverIp); // $NON-NLS-1$ 
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 50 - -31), serverPort); // $NON-NLS-1$

		// Byte totals are reported as zero when the session has no stream, even if the counter
		// holds traffic.
		long bytesOut = 0;
		long bytesIn = 0;
		if (rtspStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -15 - 60), new Long(bytesOut)); // $NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.split(529/84,""), new Long(bytesIn)); // $NON-NLS-1$
		// The elapsed time is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.split(-66-12,""), new Double(((double)elapsedTime.getTime()/1000.0))); // $NON-NLS-1$
		
		// File values
		if (rtspStream != null)
		{
			// File values are published only when the newest stream has a media reader; duration
			// is divided by 1000.0 in the same way as the elapsed time.
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.split(23 - -28,""), mediaReader.getPath()); // $NON-NLS-1$
				WMSLoggerFactory.putGlobalLogValue(Base64.split(51*13,""), mediaReader.getMediaExtension()); // $NON-NLS-1$
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -43 - -52), new Long(mediaReader.getLength())); // $NON-NLS-1$
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 15 * 25), new Double(((double)mediaReader.getDuration()/1000.0))); // $NON-NLS-1$
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 664 / 214), new Long(rtspStream.getVODLastTimeTC())); // $NON-NLS-1$
			}
				
		}
	}

	public void clearLoggingValues()
	{
		// Removes a fixed set of global log keys, each built by Base64.split or JSON.copyValueOf,
		// from the logger's global value map.
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(-30 - -16,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(78-3,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 640/186)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 1563/225)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 2-63)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(9*39,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(394/102,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(69+4,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 32+121)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 35*5)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(50+79,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(5*29,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(737/149,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(366/87,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(119-56,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 28 - -31)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(325/105,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 59+32)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 19*31)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(23+19,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(3*15,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -4-22)); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(21*15,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(3*51,"")); // $NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 92+27)); // $NON-NLS-1$
	}
		
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		// Listener changes synchronize on the list itself, the same monitor that
		// copyActionListeners uses.
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a snapshot so listeners run without holding the list's monitor and can add or remove
	 * listeners during a callback without a ConcurrentModificationException. Returns null when
	 * there are no listeners, so the callers skip the loop.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> ret = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				ret = new ArrayList<IRTSPActionNotify>();
				ret.addAll(actionListeners);
			}
		}
		
		return ret;
	}
	
	public void onDescribe(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		// Like every on* method below, this notifies the listeners in registration order and
		// passes the session as the first argument. An exception from one listener stops the rest
		// from being called.
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onDescribe(this, rtspRequestMessage, rtspResponseMessages);
		}
	}	

	public void onAnnounce(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onAnnounce(this, rtspRequestMessage, rtspResponseMessages);
		}
	}	

	public void onGetParameter(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onGetParameter(this, rtspRequestMessage, rtspResponseMessages);
		}
	}	

	public void onSetParameter(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onSetParameter(this, rtspRequestMessage, rtspResponseMessages);
		}
	}	

	public void onOptions(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onOptions(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onPause(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onPause(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onPlay(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onPlay(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onRecord(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onRecord(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onRedirect(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onRedirect(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onSetup(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onSetup(this, rtspRequestMessage, rtspResponseMessages);
		}
	}

	public void onTeardown(RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onTeardown(this, rtspRequestMessage, rtspResponseMessages);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * Text form of the session's running time, taken from the ElapsedTimer that also feeds the
	 * logging values.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replacing the counter keeps both snapshots, so the next addIOPerformance call compares the
	 * new counter against a snapshot taken from the old one.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session-level override for the track id wins; otherwise the RTPContext supplies the item
	 * for the app instance. For example, after putAudioPacketizerItem(2, "x"), track 2 resolves to
	 * the session's item and track 3 goes to rtspContext.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int mediaTrackID)
	{
		RTPPacketizerItem ret = null;
		
		if (ret == null)
			ret = (audioPacketizers != null) ? audioPacketizers.get(new Integer(mediaTrackID)) : null;

		if (ret == null)
			ret = rtspContext.getAudioPacketizerItem(appInstance, mediaTrackID);
		
		return ret;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int mediaTrackID)
	{
		RTPPacketizerItem ret = null;

		if (ret == null)
			ret = (videoPacketizers != null) ? videoPacketizers.get(new Integer(mediaTrackID)) : null;
				
		if (ret == null)
			ret = rtspContext.getVideoPacketizerItem(appInstance, mediaTrackID);
		
		return ret;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int mediaTrackID)
	{
		RTPPacketizerItem ret = null;

		if (ret == null)
			ret = (streamPacketizers != null) ? streamPacketizers.get(new Integer(mediaTrackID)) : null;

		if (ret == null)
			ret = rtspContext.getStreamPacketizerItem(appInstance, mediaTrackID);

		return ret;
	}
	
	/**
	 * Creates the map on first use; a second put for the same track id replaces the earlier item.
	 * The video and stream variants below differ only in the first constructor argument.
	 */
	public void putAudioPacketizerItem(int mediaTrackId, String packetizerId)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(mediaTrackId), new RTPPacketizerItem(8, mediaTrackId, packetizerId));
	}
	
	public void putVideoPacketizerItem(int mediaTrackId, String packetizerId)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(mediaTrackId), new RTPPacketizerItem(9, mediaTrackId, packetizerId));
	}
	
	public void putStreamPacketizerItem(int mediaTrackId, String packetizerId)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer,RTPPacketizerItem>();

		streamPacketizers.put(new Integer(mediaTrackId), new RTPPacketizerItem(0, mediaTrackId, packetizerId));
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the flag and the URL but keeps the current code, which is 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the flag, URL and code together, so a redirect never pairs a new URL with a stale code.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Does nothing without an IoSession. Otherwise it raises the MINA BOTH_IDLE count and fires
	 * sessionIdle through the filter chain, so filters and the handler react as if the connection
	 * had gone idle.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
