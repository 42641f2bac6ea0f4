/*
 * Configures an RTMP push-publish target from string-valued settings and picks an authentication
 * provider for it. The constructor seeds the properties map, and load then expands placeholders in
 * some values against that map. load removes each known key from the params map and passes the
 * value to a String setter. Most String setters return early on null, so absent keys leave the
 * inherited defaults alone. init runs after the base setup: it fills in the destination stream
 * name, normalises the application name and attaches an auth provider chosen by the implementation
 * string and by whether a user name is present.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

/**
 * PushPublish to any ProfileHandler
 */
public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{

	@SuppressWarnings("hiding")
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
    @SuppressWarnings("hiding")
	public static final String CLASSNAME = "";

    protected String streamId;

    /**
     * @throws LicensingException
     */
    public PushPublishRTMPProfileHandler() throws LicensingException
    {
        super();        
        // Seeds the properties map that load later hands to
        // SystemUtils.expandEnvironmentVariables, so these entries, including the current
        // connectionSwfURL, are available when setting values are expanded.
        properties.put(JSON.copyValueOf(CLASSNAME, 47 - 10), CLASSNAME);
        properties.put(Base64.split(514 / 74, CLASSNAME), CLASSNAME);
        properties.put(JSON.copyValueOf(CLASSNAME, 35 * 45), connectionSwfURL);
    }

    
	/**
	 * @param value the value to set
	 */
	public void setConnectionTimeout(String value)
	{
		if (value == null)
			return;

		// getNumberFromString (inherited) converts the text, and the numeric overload stores it.
		setConnectionTimeout(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setSendFCPublish(String value)
	{
		if (value == null)
			return;

		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
		// non-null text, including a typo, sets the flag to false rather than leaving it
		// unchanged.
		setSendFCPublish(Boolean.parseBoolean(value));
	}
    
	/**
	 * @param value the value to set
	 */
	public void setSendReleaseStream(String value)
	{
		if (value == null)
			return;

		setSendReleaseStream(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setConnectionInfoQueryString(String value)
	{
		if (value == null)
			return;

		super.setConnectionQueryStr(value);
	}

	/**
	 * Turns debug logging on before the connection attempt, so every attempt made through this
	 * entry point is logged.
	 */
	public void connect_Out()
	{
		// Set first so that logging is already active during tryToConnect.
		setDebugLog(true);
		tryToConnect();
	}
	
	/**
	 * @param value the value to set
	 */
	@Override
	public void setConnectionFlashVersion(String value)
	{
		if (value == null)
			return;

		super.setConnectionFlashVersion(value);
	}
	
	/**
	 * @param value the value to set
	 */
	public void setConnectionInfoSwfURL(String value)
	{
		if (value == null)
			return;
		super.setConnectionSwfURL(value);
	}	
	
	/**
	 * @param value the value to set
	 */
	public void setConnectionInfoPageURL(String value)
	{
		if (value == null)
			return;
		super.setConnectionPageURL(value);
	}	
	
	/**
	 * @param value the value to set
	 */
	@Override
	public void setSecureTokenSharedSecret(String value)
	{
		if (value == null)
			return;
		super.setSecureTokenSharedSecret(value);
	}

	/**
	 * @param value the value to set
	 */
	public void setSendFCAnnounce(String value)
	{
		if (value == null)
			return;

		setSendFCAnnounce(Boolean.parseBoolean(value));
	}
	
	/**
	 * @param value the value to set
	 */
	public void setValidationFrequency(String value)
	{
		if (value == null)
			return;

		setValidationFrequency(getNumberFromString(value));
	}	

	/**
	 * @param value the value to set
	 */
	public void setConnectLastAttempt(String value)
	{
		if (value == null)
			return;

		setConnectLastAttempt(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setReconnectWaitTime(String value)
	{
		if (value == null)
			return;

		setReconnectWaitTime(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setConnectLastSuccess(String value)
	{
		if (value == null)
			return;

		setConnectLastSuccess(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setSendOriginalTimecodes(String value)
	{
		if (value == null)
			return;

		setSendOriginalTimecodes(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setSendOnMetadata(String value)
	{
		if (value == null)
			return;

		setSendOnMetadata(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setRemoveDefaultAppInstance(String value)
	{
		if (value == null)
			return;

		setRemoveDefaultAppInstance(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setOnMetadataToSetDataFrame(String value)
	{
		if (value == null)
			return;

		setOnMetadataToSetDataFrame(Boolean.parseBoolean(value));
	}
	
	/**
	 * @param value the value to set
	 */
	public void setSendStreamCloseCommands(String value)
	{
		if (value == null)
			return;

		setSendStreamCloseCommands(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setStreamCloseWaitTime(String value)
	{
		if (value == null)
			return;

		setStreamCloseWaitTime(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	@Override
	public void setOriginalTimecodeThreshold(String value)
	{
		if (value == null)
			return;

		setOriginalTimecodeThreshold(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setResetOnTimecodeOutOfOrder(String value)
	{
		if (value == null)
			return;

		setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setTimecodesOutOfOrderThreshold(String value)
	{
		if (value == null)
			return;

		setTimecodesOutOfOrderThreshold(getNumberFromString(value));
	}
	
	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataTimeout(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataTimeout(getNumberFromString(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataAvailable(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataAvailable(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataVideo(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataVideo(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataAudio(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataAudio(Boolean.parseBoolean(value));
	}
	
	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataVideoDatarate(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(value));
	}


	/**
	 * @param value the value to set
	 */
	public void setWaitOnMetadataAudioDatarate(String value)
	{
		if (value == null)
			return;

		setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(value));
	}

	/**
	 * @param value the value to set
	 */
	public void setSSL(String value)
	{
		if (value == null)
			return;

		setSSL(Boolean.parseBoolean(value));
	}

	/**
	 * Load properties through the property setters if a value in the properties isn't null
	 */
    
	@Override
	public void load(HashMap<String, String> params)
	{
		// The base class reads its own keys first, and the keys below are then removed from the
		// same map, so each entry is consumed once.
		super.load(params);
		
		try
		{
			String value;

			// Only these five connection-info values go through environment-variable expansion
			// against the properties map; the later keys are passed through as they are.
			value = PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 92 - 21));
			if (value != null)
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(value, properties));

			value = PushPublishUtils.removeMapString(params, Base64.split(-7 - -23, CLASSNAME));
			if (value != null)
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(value, properties));

			value = PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 1084 / 220));
			if (value != null)
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(value, properties));
			
			value = PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 8 - -7));
			if (value != null)
				setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(value, properties));

			value = PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 43 - -50));
			if (value != null)
				setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(value, properties));
			
			// setApplication and setDstApplicationName both write dstApplicationName, so when both
			// keys are present the second call wins. applyAdaptiveStreaming further down can
			// overwrite it again from a URL path.
			setApplication(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 3 * 61)));
			setDstApplicationName(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 13 + 105)));			
			
			setlocalBindAddress(PushPublishUtils.removeMapString(params, Base64.split(-21 - -8, CLASSNAME)));
			setConnectionTimeout(PushPublishUtils.removeMapString(params, Base64.split(95 +89, CLASSNAME)));
			setConnectLastAttempt(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 14 + 124)));
			setConnectLastSuccess(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 10 + 52)));			 
	        setHowToPublish(PushPublishUtils.removeMapString(params, Base64.split(-25 - 44, CLASSNAME)));
	        setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 27 * 53)));
	        setReconnectWaitTime(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 15 * 23)));
	        // Two different keys feed the same setter; because null is ignored, the second key
	        // overrides the first only when it is present.
	        setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 327 / 50)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(params, Base64.split(17 * 13, CLASSNAME)));			 
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(params, Base64.split(98 - 12, CLASSNAME)));			 
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 5 + 119)));
	        setSendFCAnnounce(PushPublishUtils.removeMapString(params, Base64.split(63 * 13, CLASSNAME)));
	        setSendFCPublish(PushPublishUtils.removeMapString(params, Base64.split(93 + 28, CLASSNAME)));
	        setSendOnMetadata(PushPublishUtils.removeMapString(params, Base64.split(502 / 118, CLASSNAME)));
	        setSendReleaseStream(PushPublishUtils.removeMapString(params, Base64.split(18 - 63, CLASSNAME)));
	        setSendStreamCloseCommands(PushPublishUtils.removeMapString(params, Base64.split(706 / 218, CLASSNAME)));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 48 + 57)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 8 + 89)));
			setValidationFrequency(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 636 / 109)));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 106 - 52)));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(params, Base64.split(39 - 1, CLASSNAME)));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(params, Base64.split(125 - 52, CLASSNAME)));
			setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 328 / 48)));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(params, Base64.split(47 - 39, CLASSNAME)));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(params, Base64.split(53 +79, CLASSNAME)));			
			setSSL(PushPublishUtils.removeMapString(params, Base64.split(74 - 58, CLASSNAME)));
			setDebugPackets(PushPublishUtils.removeMapString(params, Base64.split(322 / 105, CLASSNAME)));
			
			setDstAppInstanceName(PushPublishUtils.removeMapString(params, Base64.split(-13 - 41, CLASSNAME)));
			
			// Two keys are checked in turn, and each one present re-parses a URL. For example, if
			// both are present, the host, port and application from the second replace those set
			// by the first.
			applyAdaptiveStreaming(params.remove(JSON.copyValueOf(CLASSNAME, 36 - -49)));
			applyAdaptiveStreaming(params.remove(JSON.copyValueOf(CLASSNAME, 125 +119)));
			
			// Runs last, so a stream name given here is applied after every other setting; an
			// empty or missing value is ignored by the override below.
			setDstStreamName(PushPublishUtils.removeMapString(params, JSON.copyValueOf(CLASSNAME, 13 * 29)));
		}
		catch(Exception e)
		{
			// Any exception stops the remaining keys from being read; settings applied before the
			// failure stay in place.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 11 * 17), e);
		}

	}
	
	/**
	 * Takes a stream URL and sets host, optional port and application from it. When the text has a
	 * prefix before the separator and that prefix matches the expected key, the first match of a
	 * pattern is replaced before parsing. Null or empty input does nothing.
	 */
	private final void applyAdaptiveStreaming(String streamItem)
	{
		if( streamItem != null && streamItem.length() >= 1 )
		{
			int idx = streamItem.indexOf(Base64.split(113 + 20, CLASSNAME));
			// idx > 0 requires at least one character before the separator; a missing separator
			// (-1) or one at position 0 skips the rewrite and the text is parsed unchanged.
			if( idx > 0 )
			{
				String key = streamItem.substring(0, idx);
				idx += 3;
				
				if( key.equalsIgnoreCase(JSON.copyValueOf(CLASSNAME, 111 + 49)) )
					streamItem = streamItem.replaceFirst(JSON.copyValueOf(CLASSNAME, 550 / 136), CLASSNAME);
			}
			
			try
			{
				// java.net.URL throws for an unknown protocol or malformed text, and that
				// exception is caught below. In that case nothing is changed, because host, port
				// and application are set only after parsing succeeds.
				URL uri = new URL(streamItem);
				setHost(uri.getHost());
				// getPort returns -1 when the URL names no port, and the previously configured
				// port is then kept.
				if( uri.getPort() != -1 )
					setPort(uri.getPort());
				// Goes through setApplication, so the path is trimmed of the marker at its start
				// and end just like a configured application name.
				setApplication(uri.getPath());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.split(53 * 27, CLASSNAME), e);
			}
		}
	}
	
	@Override
	public boolean isDebugPackets() {
		return debugPackets;
	}

	@Override
	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	/**
	 * Writes the field directly rather than through the boolean overload; null leaves the flag
	 * unchanged.
	 */
	public void setDebugPackets(String debugPackets)
	{
		if (debugPackets == null)
			return;

		this.debugPackets = Boolean.parseBoolean(debugPackets);
	}
	
	@Override
	public boolean isDebugLog() {
		return rtmpDebugLog;
	}
	
	@Override
	public String getDstApplicationName() {
		return dstApplicationName;
	}

	/**
	 * Strips one marker character from each end before storing the value into dstApplicationName,
	 * the same field that setDstApplicationName uses. Only the first and last characters are
	 * checked, so repeated markers keep all but one at each end.
	 */
	public void setApplication(String value)
	{
		if (value == null)
			return;
		value = value.startsWith(CLASSNAME) ? value.substring(1) : value;
		value = value.endsWith(CLASSNAME) ? value.substring(0, value.length() - 1) : value;
		dstApplicationName = value;
	}
	
	@Override
	public void setDstApplicationName(String dstApplicationName) {
		if (dstApplicationName == null)
			return;

		this.dstApplicationName = dstApplicationName;
	}

	@Override
	public String getDstAppInstanceName() {
		return dstAppInstanceName;
	}

	/**
	 * Stores into bindAddress, the same field getLocalBindAddress returns; null leaves any earlier
	 * address in place.
	 */
	public void setlocalBindAddress(String value)
	{
		if (value == null)
			return;

		bindAddress = value;
	}

    public String getLocalBindAddress()
    {
        return bindAddress;
    }


	@Override
	public void init(IApplicationInstance appInstance, String paramString, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> properties, boolean rePublished)
	{
		// The base init runs first, so fields such as userName, password, srcStreamName and
		// mImplementation are read below only after it has filled them.
		super.init(appInstance, paramString, stream, params, properties, rePublished);
		
		if (pushPublishStreamDebug)
		{
			setDebugLog(true);
		}

		// The implementation string is compared ignoring case. A null mImplementation falls to the
		// else branch.
		if (mImplementation != null && mImplementation.compareToIgnoreCase(Base64.split(29 * 39, CLASSNAME)) == 0)
		{
			// Both branches fall back to the source stream name when no destination stream name
			// was configured.
			if (this.dstStreamName == null)
				this.dstStreamName = this.srcStreamName;
			
			// In this branch an empty destination application is replaced by the user name;
			// otherwise the existing name is passed back through setApplication so its end markers
			// are stripped.
			if (StringUtils.isEmpty(this.dstApplicationName)){
				setApplication(userName);
			}else{
				setApplication(dstApplicationName);
			}
			
			// This provider is installed regardless of whether a user name was supplied, unlike
			// the other branch.
			PushPublishRTMPAuthProviderLimelight rtmpAuthProvider = new PushPublishRTMPAuthProviderLimelight();
			rtmpAuthProvider.init(this);
			
			rtmpAuthProvider.setUserName(userName);
			rtmpAuthProvider.setPassword(password);
			setRTMPAuthProvider(rtmpAuthProvider);
		}
		else
		{
			if (this.dstStreamName == null)
				this.dstStreamName = this.srcStreamName;

			// Outside the special implementation, authentication is set up only when a non-empty
			// user name exists, so anonymous targets get no auth provider.
			if (userName != null && userName.length() > 0)
			{
				PushPublishRTMPAuthProviderAdobe rtmpAuthProvider = new PushPublishRTMPAuthProviderAdobe();
				rtmpAuthProvider.init(this);

				rtmpAuthProvider.setUserName(userName);
				rtmpAuthProvider.setPassword(password);
				setRTMPAuthProvider(rtmpAuthProvider);
			}
		}
	}
	
	@Override
	public void setDstStreamName(String srcDstStreamName)
	{
		// Null or empty names are ignored, which keeps load from wiping a stream name that init
		// would otherwise default from the source stream.
		if(srcDstStreamName == null || srcDstStreamName.length() < 1)
			return;
		
		super.setDstStreamName(srcDstStreamName);
	}
	
	@Override
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		// Same guard as setDstStreamName: a missing or empty value keeps whatever instance name
		// the base class already holds.
		if( dstAppInstanceName == null || dstAppInstanceName.length() < 1 )
			return;
		
		super.setDstAppInstanceName(dstAppInstanceName);
	}
}
