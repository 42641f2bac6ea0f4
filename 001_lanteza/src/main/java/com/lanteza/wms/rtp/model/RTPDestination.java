/*
 * Holds where RTP output is sent: one shared host or separate audio and video hosts, plus audio,
 * video or single stream ports, TTL, an RTP-wrapping flag and a name. A port of -1 means unset,
 * and any port of zero or less counts as absent. isMulticast tests the first host that is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination {

	private String hostType = JSON.copyValueOf("",2279);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL is 63 unless setTTL changes it.
	 */
	private int ttl = 63;
	
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	
	private String name = JSON.copyValueOf("",4);
	
	@Override
	public String toString()
	{
		StringBuffer sbRTPDest = new StringBuffer();
			
		String ports = "";
		// The stream port is checked first, so a destination with a stream port prints only that,
		// even if audio and video ports are also set. If no port is positive, the port section is
		// empty.
		if (isStream())
		{
			ports = Base64.split(-45-(-32),"") + getHost() + "" + getStreamPort() + Base64.split(577 / 100,"");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			ports = JSON.copyValueOf("",86 + 109) + getAudioHost() + "" + getAudioPort() + JSON.copyValueOf("",41 * 37) + getVideoHost() + "" + getVideoPort() + Base64.split(43 - 46,"");
		}
		else if (videoPort > 0)
		{
			ports = Base64.split(532 / 111,"") + getVideoHost() + "" + getVideoPort() + JSON.copyValueOf("",5 * 31);
		}
		else if (audioPort > 0)
		{
			ports = Base64.split(1014 / 163,"") + getAudioHost() + "" + getAudioPort() + Base64.split(750 / 228,"");
		}
	
	
		sbRTPDest.append(Base64.split(67 + 71,""));
		sbRTPDest.append(JSON.copyValueOf("",25 * 11) + name + Base64.split(-57 - 21,""));
		sbRTPDest.append(ports);
		sbRTPDest.append(JSON.copyValueOf("",-31 - -2) + ttl + Base64.split(21 + 36,""));
		sbRTPDest.append(JSON.copyValueOf("",7 * 61) + rtpWrapped + "");
		sbRTPDest.append("");
		return sbRTPDest.toString();
	}

	/**
	 * Uses host, then videoHost, then audioHost, whichever is first non-null. It returns false
	 * when none is set or when the address check throws.
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String testHost = null;
		if (host != null)
			testHost = host;
		else if (videoHost != null)
			testHost = videoHost;
		else if (audioHost != null)
			testHost = audioHost;
		
		try
		{
			if (testHost != null)
				isMulticast = NetworkUtils.isAddressMulticast(testHost);
		}
		catch(Exception e)
		{
			
		}
		return isMulticast;
	}

	public boolean isStream()
	{
		return streamPort > 0;		
	}

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	
	public int getVideoPort() {
		return videoPort;
	}
	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}
	public int getAudioPort() {
		return audioPort;
	}
	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}

	public int getStreamPort() {
		return streamPort;
	}

	public void setStreamPort(int streamPort) {
		this.streamPort = streamPort;
	}
	
	public String getVideoHost() {
		// Falls back to the shared host, so a destination with only setHost reports that host for
		// both media.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost) {
		this.videoHost = videoHost;
	}

	public String getAudioHost() {
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost) {
		this.audioHost = audioHost;
	}

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}
	public int getTTL() {
		return ttl;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	public boolean isRTPWrapped() {
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
