/*
 * Holds the shared settings of a push-publish target and fills them from string maps. init copies
 * the source and details maps, runs load on each so every known key goes to its setter, then logs
 * the keys still left in debug mode. It also registers the sendingPerfomance counter with the
 * commons-modeler Registry under a name built from application, instance and stream. Most setters
 * ignore null, so a key that yields no value keeps the field's current value.
 * createPushPublishSession ties a new session back to this object.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

    /**
     * Stays 0 unless a subclass assigns it; getPushPublishType returns it as is.
     */
    protected int pushPublishType = 0;

	protected WMSProperties properties = new WMSProperties();	
	private boolean adaptiveStreaming = false;
	
    protected String userName = null;
    protected String password = null;
    
    protected IApplicationInstance appInstance = null;
    protected String srcStreamName = null;
    protected IMediaStream srcStream = null;

    protected String dstStreamName = null;
    protected String hostname = null;
    protected InetAddress inetAddr = null;
    /**
     * Default used until load or setPort supplies a port.
     */
    protected int port = 1935;

    protected String mImplementation = null;
    protected int mapFileIndex;
    protected String mType;
	protected boolean pushPublishStreamDebug = false;

	protected int reconnectWaitTime = 0;

	public PushPublishBase()
	{
		// Every instance carries the version string in its properties from construction on, under
		// one fixed key.
		properties.put(JSON.copyValueOf("", 15 * 17), getPushPublishVersionStr());
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> source, HashMap<String, String> details, boolean debugLog)
	{
		setAppInstance(appInstance);
		
        // Works on a copy, so the removeMapString calls below never change the caller's map.
        source = new HashMap<String, String>(source);
        // Timecode settings are reset before each load, so they end up false and 0 unless the
        // source or details maps set them or turn adaptive streaming on.
        setSendOriginalTimecodes(false);
        setOriginalTimecodeThreshold(0);
        load(source);
		// The debugLog argument can only switch debugging on; a false argument keeps whatever load
		// read, and load(details) below can still change it.
		if (debugLog)
			pushPublishStreamDebug = true;
		// These two extra keys are taken out here as well, so the debug loop below does not list
		// them.
		PushPublishUtils.removeMapString(source, JSON.copyValueOf("", 42 + 53));
		PushPublishUtils.removeMapString(source, JSON.copyValueOf("", 20 + 53));
        if (pushPublishStreamDebug)
        {
	        // Lists each key still left in the copy after load and the removals above.
	        Iterator<String> iter = source.keySet().iterator();
	        String tmpKey;
	        while(iter.hasNext())
	        {
	        	tmpKey = iter.next();
			    WMSLoggerFactory.getLogger(PushPublishBase.class).info(JSON.copyValueOf("", -4 - -6) + tmpKey);
	        }
        }
        
        // Details are loaded after source, so any setting given in both maps ends up with the
        // details value.
        details = new HashMap<String, String>(details);
        load(details);
        PushPublishUtils.removeMapString(details, Base64.split(553 / 128, ""));
        PushPublishUtils.removeMapString(details, Base64.split(58 - -46, ""));
        if (pushPublishStreamDebug)
        {
	        Iterator<String> iter = details.keySet().iterator();
	        String tmpKey;
	        while(iter.hasNext())
	        {
	        	tmpKey = iter.next();
			    WMSLoggerFactory.getLogger(PushPublishBase.class).info(JSON.copyValueOf("", 18 + 57) + tmpKey);
	        }
        }
		
		// A null streamName leaves the current source stream name in place.
		setSrcStreamName(streamName);
		this.srcStream = srcStream;
		
		try
		{
			// The component name is made from application name, instance name and stream name, so
			// each published stream gets its own counter entry.
			String name = Base64.split(3 - -63, "") + appInstance.getApplication().getName() + Base64.split(321 / 102, "") + appInstance.getName() + JSON.copyValueOf("", 10 + 85) + streamName + JSON.copyValueOf("", 45 - -16);
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, name, sendingPerfomance.getClass().getName());
		}
		catch(Exception e)
		{
		    // A failed registration is only logged, so init still finishes and the publisher keeps
		    // working without the counter entry.
		    WMSLoggerFactory.getLogger(PushPublishBase.class).info(JSON.copyValueOf("", 120 + 92) + e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}
	
	// Implementation that will be used
    public String getImplementation()
    {
        return mImplementation;
    }
	public void setImplementation(String implementation)
    {
		// Null means the setting was not given, so the earlier value stays.
		if (implementation == null)
			return;
		
		this.mImplementation = implementation;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.pushpublish.model.IPushPublish#getProperties()
     */
    @Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	protected String getConfigDataOrDefault(Element childElement, String nodeName, String defaultValue)
	{
		// Returns defaultValue only when no node value is found; an empty value is returned as is.
		String value = XMLUtils.getNodeValueByTagName(childElement, nodeName);
		if (value == null)
			return defaultValue;
		return value;
	}

	protected int getConfigDataOrDefault(Element childElement, String nodeName, int defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(childElement, nodeName);
		// A missing node gives null, and Integer.parseInt(null) throws NumberFormatException, so a
		// missing node and a value such as "abc" both return defaultValue.
		try
		{
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
		return defaultValue;
	}

	protected boolean getConfigDataOrDefault(Element childElement, String nodeName, boolean defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(childElement, nodeName);
		// Any present value other than "true" in any letter case gives false, for example "yes"
		// returns false rather than defaultValue.
		if (value != null)
			return Boolean.parseBoolean(value);
		return defaultValue;
	}


	
	/// Adaptive flag
	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}
	
	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	/**
	 * Turning adaptive streaming on also sets sendOriginalTimecodes to true and the threshold to
	 * 1048576. Because load handles the threshold and send-timecodes keys after this one, explicit
	 * values in the same map still override those two defaults.
	 */
	private final void applyAdaptiveStreaming(String strVal)
	{
		if (strVal == null)
			return;
		
		// A value of false clears the flag but leaves the timecode settings unchanged.
		adaptiveStreaming = Boolean.parseBoolean(strVal);
		if (adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1048576L);
		}
	}

	//Send original timecodes flag
	protected boolean sendOriginalTimecodes = true;
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}
	
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	private void applySendOriginalTimecodes(String strVal)
	{
		if (strVal == null)
			return;
		this.sendOriginalTimecodes = Boolean.parseBoolean(strVal);
	}

	
	// Original timecode threshold flag
	protected long originalTimecodeThreshold = 0L;
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}
	
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	/**
	 * Parsed by getNumberFromString, so only values in int range work; an unparseable or larger
	 * value such as "4294967296" sets the threshold to 0.
	 */
	public void setOriginalTimecodeThreshold(String strVal)
	{
		if (strVal == null)
			return;
		
		this.originalTimecodeThreshold = getNumberFromString(strVal);
	}
	
	
	// User Name
	public String getUserName()
	{
		return this.userName;
	}
	public void setUserName(String userName)
	{
		if (userName == null)
			return;
		this.userName = userName;
	}

	// User Password
	public String getPassword()
	{
		return this.password;
	}
	public void setPassword(String password)
	{
		if (password == null)
			return;
		this.password = password;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
    
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getSrcStreamName()
	 */
	@Override
	public String getSrcStreamName()
	{
		return this.srcStreamName;
	}
	
	//Stream Name
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setSrcStreamName(java.lang.String)
	 */
	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		if (srcStreamName == null)
			return;
		
		this.srcStreamName = srcStreamName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getDstStreamName()
	 */
	@Override
	public String getDstStreamName()
	{
		return this.dstStreamName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setDstStreamName(java.lang.String)
	 */
	@Override
	public void setDstStreamName(String dstStreamName)
	{
		if (dstStreamName == null)
			return;

		this.dstStreamName = dstStreamName;
	}

	
	//Stream Name
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setStreamName(java.lang.String)
	 */
	@Override
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;
		this.srcStreamName = streamName;
	}

	// Host Name
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getHostname()
	 */
	@Override
	public String getHostname()
	{
		return this.hostname;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setHost(java.lang.String)
	 */
	@Override
	public void setHost(String host)
	{
		if (host == null)
			return;
		
		this.hostname = host;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setHostname(java.lang.String)
	 */
	@Override
	public void setHostname(String hostname)
	{
		if (hostname == null)
			return;
		this.hostname = hostname;
	}
	
    // debugLog based debug

    /* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setDebugLog(boolean)
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	private void applyDebugLog(String strVal)
	{
		if (strVal == null)
			return;
		// Any value other than "true" in any letter case switches debugging off.
		this.pushPublishStreamDebug = Boolean.parseBoolean(strVal.toLowerCase(Locale.ENGLISH));
	}

	
	// Port
	protected static int getNumberFromString(String numStr)
	{
        int icsum = 0;
        try
        {
            if (numStr != null && numStr.length() >= 1)
                icsum = Integer.decode(numStr);
        }
        catch (java.lang.NumberFormatException ne)
        {
        }
        return icsum;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getPort()
	 */
	@Override
	public int getPort()
	{
		return this.port;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setPort(int)
	 */
	@Override
	public void setPort(int port)
	{
		this.port = port;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setPort(java.lang.String)
	 */
	@Override
	public void setPort(String portStr)
	{
		// Null keeps the current port, but an unparseable string such as "abc" sets it to 0, not
		// 1935.
		if (portStr == null)
			return;
		this.port = getNumberFromString(portStr);
	}
	
    /**
     * Builds the version text from ReleaseInfo version and build number, followed by a group of
     * JVM system property values joined with fixed separators.
     */
    public static String getPushPublishVersionStr()
    {
        String retString="";
        // retString is still empty here, so no separator is added before the first group.
        if (retString.length()>0) retString+=JSON.copyValueOf("", 107 + 6);
        retString+=System.getProperty(JSON.copyValueOf("", 85 + 41))+JSON.copyValueOf("", 626 / 150)+System.getProperty(Base64.split(37 - 59, ""))+JSON.copyValueOf("", 61 + 100)+System.getProperty(JSON.copyValueOf("", 49 * 11));
        if (retString.length()>0) retString+=Base64.split(57 * 37, "");
        retString+=System.getProperty(Base64.split(100 + 80, ""))+Base64.split(100 - 39, "")+System.getProperty(Base64.split(34 - -59, ""))+Base64.split(-2 + 98, "")+System.getProperty(JSON.copyValueOf("", 43 * 35))+JSON.copyValueOf("", 3 * 25)+System.getProperty(Base64.split(23 * 15, ""))+Base64.split(955 / 145, "")+System.getProperty(JSON.copyValueOf("", 106 + 75));
        // The last pair of property values is added, in lower case, only when both properties are
        // set.
        if (System.getProperty(JSON.copyValueOf("", 874 / 141))!=null && System.getProperty(Base64.split(-65 - 4, ""))!=null)
        {
            if (retString.length()>0) retString+=Base64.split(-66 - 8, "");
            retString+=System.getProperty(Base64.split(1393 / 227, "")).toLowerCase()+""+System.getProperty(JSON.copyValueOf("", 14 + 40)).toLowerCase();
        }
        // The property part is wrapped with a fixed prefix only when it is non-empty, then placed
        // after the release version and build number.
        if (retString.length()>0) retString=JSON.copyValueOf("", -3 - -26)+retString+"";
        return JSON.copyValueOf("", 9 + 2)+ReleaseInfo.getVersion()+JSON.copyValueOf("", 89 + 44)+ReleaseInfo.getBuildNumber()+retString;
    }
	
	/**
	 * Each known key's value from removeMapString goes to its setter. Since the setters ignore
	 * null, keys that yield no value leave their fields unchanged. Order matters: the
	 * adaptive-streaming key is handled before the threshold and send-timecodes keys so that those
	 * can override its defaults.
	 */
	public void load(HashMap<String, String> configMap)
	{
		applyDebugLog(PushPublishUtils.removeMapString(configMap, Base64.split(12 - 40, "")));
		setHost(PushPublishUtils.removeMapString(configMap, Base64.split(251 / 64, "")));
		applyAdaptiveStreaming(PushPublishUtils.removeMapString(configMap, Base64.split(-11 - 42, "")));
		setImplementation(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", 427 / 90)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", -43 - 62)));
		setPassword(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", 84 + 9)));
		// Port uses getNumberFromString, so a bad value becomes 0 without an exception.
		setPort(PushPublishUtils.removeMapString(configMap, Base64.split(34 + 109, "")));
		applySendOriginalTimecodes(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", -9 - 51)));
		setDstStreamName(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", 49 * 25)));
		setType(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", 110 + 116)));
		setUserName(PushPublishUtils.removeMapString(configMap, JSON.copyValueOf("", 105 + 70)));
		// The map index goes through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of load and out of init.
		setMapFileIndex(PushPublishUtils.removeMapString(configMap, Base64.split(109 + 3, "")));
	}

	private final void setType(String type)
	{
		if (type == null)
			return;
		this.mType = type;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getMapFileIndex()
	 */
	@Override
	public int getMapFileIndex()
	{
		return this.mapFileIndex;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setMapFileIndex(java.lang.String)
	 */
	@Override
	public void setMapFileIndex(String mapIndex)
	{
		if (mapIndex == null)
			return;
		// Parsed with Integer.parseInt: "7" gives 7, and "0x7" or "abc" throws.
		this.mapFileIndex = Integer.parseInt(mapIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#getReconnectWaitTime()
	 */
	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublish#setReconnectWaitTime(int)
	 */
	@Override
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
		
	/**
	 * Created with the object, registered in init, and read by getBandwidth for its file-out byte
	 * rate.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}

	@Override
	public int getPushPublishType()
	{
		return pushPublishType;
	}
	
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Each call returns a new session bound to this publisher, so several sessions can share
		// its settings.
		IPushPublishSession session = new PushPublishSessionBase();
		session.setPushPublishImpl(this);
		return session;
	}
	
	@Override
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	@Override
	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}

	@Override
	public String getContextStr()
	{
		// Returns an empty string here; subclasses that override it give their own context text.
		return "";
	}
}
