/*
 * Describes one live MPEG-DASH stream rendition: its picture size, bitrates, timescales, codec
 * details, encryption info and a list of chunk index entries. It forwards every init-segment and
 * chunk request to an attached live packetizer. The packetizer set with setLivePacketizer is the
 * one indexStream hands this object to, and the one every fetch method reads from. Until one is
 * set, indexStream does nothing and each fetch returns null. Each fetch catches any exception from
 * the packetizer, logs it and returns null, so callers see a failure only as a null chunk.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem {
	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = "";
	
	protected String metaData = null;
	/**
	 * Picture size and display size start at -1, so a value below zero means it has not been set
	 * yet.
	 */
	protected int width = -1;
	protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    /**
     * Duration starts at -1 until setDuration is called, while the bitrates, timescales and rates
     * below start at 0 instead.
     */
    protected long duration = -1;
    protected long bitrate = 0;
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    protected double frameRate = 0.0;
    protected int sampleRate = 0;
    protected long calculatedBitrate = 0;
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = JSON.copyValueOf("", 47 * 45);

    /**
     * Chunk index entries in the order they were added; addIndexItem returns each entry's position
     * in this list, and getIndexItem takes that position back.
     */
    protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	
	/**
	 * Owning live index, set once by the constructor.
	 */
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	
	/**
	 * Created along with the object, so getCodecInfoVideo and getCodecInfoAudio hand back an
	 * instance that callers fill in place.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    
    protected String audioLang = null;

    protected CencInfo encInfo = null;

	/**
	 * Source of all init segments and media chunks; it stays null until setLivePacketizer is
	 * called.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = null; 
    
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

    /**
     * Appends the entry and returns its zero-based position, so the first entry added returns 0
     * and the third returns 2.
     */
    public int addIndexItem(IHTTPStreamerMPEGDashIndexItem streamItem)
    {
    	items.add(streamItem);
    	return items.size()-1;
    }

    public int getItemCount()
    {
    	return items.size();
    }

    public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
    {
    	// An index at or past the current count yields null rather than an exception, so with 3
    	// entries a request for index 3 returns null.
    	if (index < items.size())
    	{
    		return items.get(index);
    	}
    	
    	return null;
    }
    
    public void setEncInfo(CencInfo encInfo)
    {
    	this.encInfo = encInfo;
    }
    
    public CencInfo getEncInfo()
    {
    	return this.encInfo;
    }
    
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() 
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() 
	{
		return codecInfoAudio;
	}
	
	public int getSampleRate() 
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) 
	{
		this.sampleRate = sampleRate;
	}
	
    public long getTimescaleAudio() {
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio) {
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo() {
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo) {
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang() 
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang) 
	{
		this.audioLang = audioLang;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer() 
	{
		return this.livePacketizerMPEGDash;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash)
	{
		this.livePacketizerMPEGDash = livePacketizerMPEGDash;
	}
	
    /**
     * Lets the packetizer fill in this item, and does nothing when no packetizer is attached.
     */
    public void indexStream(IHTTPStreamerSession httpSession, String baseUrl)
    {
    	if (livePacketizerMPEGDash != null)
    		livePacketizerMPEGDash.indexStream(this);
    }
    
	protected int nextVideoTimecodeIndex = 0;	
	protected int nextAudioTimecodeIndex = 0;

    /**
     * Asks the packetizer for the initialization chunk of the given type. If no packetizer is set
     * or the call throws, the exception is logged and null is returned.
     */
    public MPEGDashDashChunk getMediaInit(int type)
    {
    	MPEGDashDashChunk mp4Init = null;
    	try
    	{
    		mp4Init = livePacketizerMPEGDash.getMediaInit(type);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.split(35 * 51, ""), e);
        }
		
		return mp4Init;
    }

    /**
     * Fetches a media chunk from the packetizer using the given type and index, and returns null
     * after logging if the call fails.
     */
    public MPEGDashDashChunk getMediaChunk(int type, long index)
    { 
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getMediaChunk(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.split(21 - -47, ""), e);
        }
		
		return fragBuffer;
    }
     
    /**
     * Works like getMediaChunk, except the second argument goes to the packetizer's
     * getMediaChunkByTime method instead.
     */
    public MPEGDashDashChunk getMediaChunkByTime(int type, long index)
    { 
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getMediaChunkByTime(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -55 - -19), e);
        }
		
		return fragBuffer;
    }
  
    /**
     * Video-only counterparts of the media fetches follow. Each passes its arguments unchanged to
     * the matching packetizer method and turns any exception into a logged null.
     */
    public MPEGDashDashChunk getVideoInit(int type)
    {
    	MPEGDashDashChunk mp4Init = null;
    	try
    	{
    		mp4Init = livePacketizerMPEGDash.getVideoInit(type);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 720 / 229), e);
        }
		
		return mp4Init;
    }
     
    public MPEGDashDashChunk getVideoChunk(int type, long index)
    { 
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getVideoChunk(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.split(21 * 35, ""), e);
        }
		
		return fragBuffer;
    }
     
    public MPEGDashDashChunk getVideoChunkByTime(int type, long index)
    { 
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getVideoChunkByTime(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 76 - 42), e);
        }
		
		return fragBuffer;
    }
     
    /**
     * Audio-only counterparts, with the same delegation and the same null-on-failure behavior as
     * the video methods.
     */
    public MPEGDashDashChunk getAudioInit(int type)
    {
    	MPEGDashDashChunk mp4Init = null;
    	try
    	{
    		mp4Init = livePacketizerMPEGDash.getAudioInit(type);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.split(63 * 7, ""), e);
        }
		
		return mp4Init;
    }
     
    public MPEGDashDashChunk getAudioChunk(int type, long index)
    {
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getAudioChunk(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.split(122 + 66, ""), e);
        }
		
		return fragBuffer;
    }
     
    /**
     * Last of the delegating fetches; its arguments go unchanged to the packetizer's
     * getAudioChunkByTime.
     */
    public MPEGDashDashChunk getAudioChunkByTime(int type, long index)
    {
    	MPEGDashDashChunk fragBuffer = null;
    	try
    	{
    		fragBuffer = livePacketizerMPEGDash.getAudioChunkByTime(type, index);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 61 * 3), e);
        }
		
		return fragBuffer;
    }
}
