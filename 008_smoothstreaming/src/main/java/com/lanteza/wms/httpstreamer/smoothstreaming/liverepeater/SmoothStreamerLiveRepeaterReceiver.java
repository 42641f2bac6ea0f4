/*
 * Receives repeated live stream data on an edge server and feeds it into a local Smooth Streaming
 * packetizer. Video chunks are joined until they reach the size the caller gives. Each full chunk
 * is decoded as a SmoothStreamingRepeaterHolder and sent to the packetizer as fragment start,
 * packet, header, end or clear calls, or as key info or a control message. Audio and data bytes
 * are only counted, never stored. close and resetTimecodes set a flag under syncRoot, and the next
 * video chunk then drops any partial buffer and rebuilds the packetizer before anything else
 * happens.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> CLASS = SmoothStreamerLiveRepeaterReceiver.class;
		
    private IMediaStream mediaStream = null;
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String smoothPacketizerName = null;
    private IApplicationInstance appInstance = null;
    private int videoBufferIndex = 0;
    /**
     * Starts true, so the very first video chunk also rebuilds the packetizer before its message
     * is used.
     */
    private boolean bReconf = true;
    /**
     * Guards videoBuffer, videoBufferIndex, bReconf and the inherited videoLevel, which
     * addVideoData and getVideoMissing share.
     */
    private Object syncRoot = new Object();

	public void init(IMediaStream stream)
	{
		super.init(stream);
        mediaStream = stream;
        appInstance = stream.getStreams().getAppInstance();
        streamName = mediaStream.getName();
        // The stream name is the name part of the media caster id string, unless a marker is found
        // and a URL-style name needs decoding.
        String parsedName = MediaCasterItem.parseIdString(streamName).getName();
        if (parsedName.indexOf(JSON.copyValueOf("", 32 + 119)) >= 0)
        {
    		String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
        	// If decoding gives null, the full unparsed stream name is kept rather than the parsed
        	// name.
        	if (tmpStreamName != null)
        		streamName = tmpStreamName; 
        }
        else
        	streamName = parsedName;
        // Must be read after init of the superclass, since later lookups by streamName and this
        // packetizer name depend on both values.
        smoothPacketizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins application, instance and stream names to build the prefix used in every log line
		// here.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
        WMSLoggerFactory.getLogger(CLASS).info(Base64.split(51 - -43, "")+getContextStr()+""+smoothPacketizerName+"");
        
		synchronized(syncRoot)
		{
			// The work is deferred: only the flag is set, and addVideoData acts on it at its next
			// call.
			bReconf = true;	
		}
	}
	
    public void close()
	{
    	super.close();
    	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 171 / 33)+getContextStr()+""+smoothPacketizerName+"");

    	// Removes the packetizer before raising the reset flag, so a late chunk rebuilds it
    	// instead of reusing the old one.
    	mediaStream.getStreams().removeLiveStreamPacketizer(streamName, smoothPacketizerName);                		
    	
    	internalResetStream();
	}

    public void resetTimecodes()
    {
    	super.resetTimecodes();

    	internalResetStream();
    }
    
    private final void resetPacketizer()
    {
    	MediaStreamMap streams = mediaStream.getStreams();
    	
    	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 51 - -26)+getContextStr()+""+smoothPacketizerName+"");

    	// Removal and re-creation happen under the map's packetizer lock, so anyone using that
    	// same lock never sees the name without a packetizer. The true argument asks for creation
    	// when none exists.
    	synchronized(streams.getLiveStreamPacketizerLock())
    	{
        	streams.removeLiveStreamPacketizer(streamName, smoothPacketizerName);
        	ILiveStreamPacketizer smoothPacketizer = streams.getLiveStreamPacketizer(streamName, smoothPacketizerName, true);                		
        	smoothPacketizer.setRepeaterEdge(true);
    	}           	
    }

	public int getAudioMissing(int bytes)
	{
		// Returns how many bytes remain before the current chunk is complete. For example, bytes
		// 100 and audioLevel 40 gives 60.
		return bytes-super.audioLevel;
	}

	public int getDataMissing(int bytes)
	{
		return bytes-super.dataLevel;
	}

	public int getVideoMissing(int bytes)
	{
		// Locked because addVideoData changes videoLevel under syncRoot, while the audio and data
		// versions read their levels without a lock.
		synchronized(syncRoot)
		{
			return bytes-super.videoLevel;
		}
	}

	public void addAudioData(byte[] audio, int ofs, int len, int bytes, long tcuTime)
	{
		// Audio payload is discarded and only the fill level is kept. For example, bytes 100,
		// level 60, len 40 gives 100, which wraps to 0.
		super.audioLevel += len;
		if (super.audioLevel >= bytes)
			super.audioLevel=0;
	}

	public void addDataData(byte[] data, int ofs, int len, int bytes, long tcuTime)
	{
		super.dataLevel += len;
		if (super.dataLevel >= bytes)
			super.dataLevel=0;		
	}

	public void addVideoData(byte[] mediaData, int ofs, int len, int bytes, long tcuTime)
	{
		boolean bSendPreData = false;
    	byte[] videoBuf = null;
    	synchronized(syncRoot)
    	{
        	// On the first chunk after a reset, any partial buffer is dropped and the packetizer
        	// rebuild is noted, to run after syncRoot is released.
        	if (bReconf)
        	{
        		bSendPreData = true;
        		videoBuffer = null;
        		videoBufferIndex = 0;
        		bReconf = false;
        	}
        	
        	if (videoBuffer == null)
        	{
        		// A fresh buffer sized to the full chunk length. Resetting videoLevel makes the
        		// copy start at offset 0.
        		videoBuffer = new byte[bytes];
        		super.videoLevel=0;
        	}
        	
        	try
        	{
        		System.arraycopy(mediaData, ofs, videoBuffer, super.videoLevel, len);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 54 - 10)+getContextStr()+""+smoothPacketizerName+Base64.split(-61 + 104, "")+e.toString());
        	}
        	super.videoLevel += len;
        	
        	// When the fill reaches bytes, the whole buffer is handed out and the next chunk
        	// starts a new one. For example, bytes 200 with pieces of 120 and 80 gives levels 120,
        	// then 200, which is handed out.
        	if (super.videoLevel >= bytes)
        	{
        		videoBuf = videoBuffer;
        		super.videoLevel=0;
        		videoBuffer = null;
        	}
    	}
    	
        if (bSendPreData)
        {
        	// Runs outside syncRoot, so the packetizer lock is never taken while syncRoot is held.
        	resetPacketizer();
        }

        // Stays -1 in the error log if a failure happens before a holder is decoded.
        int repeaterType = -1;
		try
		{
	        if (videoBuf != null)
	        {
	        	
	        	MediaStreamMap streams = mediaStream.getStreams();
	        	
	        	// Fetches the packetizer, creating it if needed. Messages are applied only when it
	        	// is the Smooth Streaming type.
	        	ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, smoothPacketizerName, true);
	        	
	        	if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
	        	{
	        		LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
	        		smoothPacketizer.touch(System.currentTimeMillis());
	        		// The message is decoded from the full buffer. A null result is skipped
	        		// silently.
	        		SmoothStreamingRepeaterHolder repHolder = SmoothStreamingRepeaterHolder.deserialize(videoBuf, 0, videoBuf.length);
	        		if (repHolder != null)
	        		{
	        			repeaterType = repHolder.getRepeaterType();
	        			// 100: repeater control message
	        			if (repeaterType == 100)
	        			{
		        			// Only a control message with exactly this text rebuilds the
		        			// packetizer. Other type 100 messages are ignored.
		        			if (repHolder.getRepeaterMessage().equals(Base64.split(45 * 35, "")))
		        			{
		                    	synchronized(streams.getLiveStreamPacketizerLock())
		                    	{    
				                	streams.removeLiveStreamPacketizer(streamName, smoothPacketizerName);                		
				                	ILiveStreamPacketizer streamPacketizer1 = streams.getLiveStreamPacketizer(streamName, smoothPacketizerName, true);                		
				                	// The rebuilt packetizer is marked as a repeater edge, the
				                	// same way resetPacketizer marks it.
				                	streamPacketizer1.setRepeaterEdge(true);
				                	LiveStreamPacketizerSmoothStreaming smoothPacketizer1 = (LiveStreamPacketizerSmoothStreaming)streamPacketizer1;
		                    	}            	
		        			}
	        			}
	        			// 6: PlayReady key info
	        			else if (repeaterType == 6)
	        			{
	        				smoothPacketizer.setPlayReadKeyInfo(repHolder.getPlayReadyKeyInfo());
	        			}
	        			// 9: video data
	        			else if (repHolder.getType() == 9)
	        			{
	        		    	// Repeater types 1 to 5 map in order to start, add packet, set header,
	        		    	// end and clear for the video fragment.
	        		    	switch (repeaterType)
	        		    	{
		        		    	case 1:
		        		    		smoothPacketizer.startFragmentVideo(repHolder.getStartTime());
		        		    		break;
		        		    	case 2:
		        		    		smoothPacketizer.addFragmentVideoMediaPacket(repHolder.getStartTime(),repHolder.getMediaPacket());
		        		    		break;
		        		    	case 3:
		        		    		smoothPacketizer.setFragmentVideoHeader(repHolder.getStartTime(),repHolder.getFragmentHeader(),repHolder.getMediaInfoVideo());
		        		    		break;
		        		    	case 4:
		        		    		smoothPacketizer.endFragmentVideo(repHolder.getStartTime(),repHolder.getEndTime());
		        		    		break;
		        		    	case 5:
		        		    		smoothPacketizer.clearFragmentVideo();
		        		    		break;
		       					default:
		       						// An unknown repeater type is logged and the message is
		       						// dropped.
		       						WMSLoggerFactory.getLogger(CLASS).error(Base64.split(40 - -25, "")+repeaterType+""+getContextStr()+""+smoothPacketizerName+"");
	        		    	}
	        			}
	        			// 8: audio data
	        			else if (repHolder.getType() == 8)
	        			{
	        		    	// Same mapping as for video, applied to the audio fragment.
	        		    	switch (repeaterType)
	        		    	{
		        		    	case 1:
		        		    		smoothPacketizer.startFragmentAudio(repHolder.getStartTime());
		        		    		break;
		        		    	case 2:
		        		    		smoothPacketizer.addFragmentAudioMediaPacket(repHolder.getStartTime(),repHolder.getMediaPacket());
		        		    		break;
		        		    	case 3:
		        		    		smoothPacketizer.setFragmentAudioHeader(repHolder.getStartTime(),repHolder.getFragmentHeader(),repHolder.getMediaInfoAudio());
		        		    		break;
		        		    	case 4:
		        		    		smoothPacketizer.endFragmentAudio(repHolder.getStartTime(),repHolder.getEndTime());
		        		    		break;
		        		    	case 5:
		        		    		smoothPacketizer.clearFragmentAudio();
		        		    		break;
		       					default:
		       						WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -60 - 60)+repeaterType+""+getContextStr()+""+smoothPacketizerName+"");
	        		    	}
	        			}
	        		}
	        	}
	        }
		}
		catch(Exception e)
		{
   			// Any failure while decoding or applying a message is logged together with its
   			// repeater type and context, and the chunk is lost.
   			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -57 - 53)+repeaterType+""+getContextStr()+""+smoothPacketizerName+Base64.split(41 * 25, ""), e);
		}
	}
}
