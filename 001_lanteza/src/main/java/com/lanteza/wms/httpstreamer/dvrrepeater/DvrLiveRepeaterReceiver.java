/*
 * Collects the byte pieces of each video packet on a live stream into one buffer, then turns each
 * completed buffer into a DvrRepeaterHolder and applies it to the stream's DVR stream manager. The
 * lock guards the shared reassembly state: videoBuffer, the inherited videoLevel and resetPending.
 * Closing the receiver or calling internalResetStream only sets resetPending. The next
 * addVideoData call then drops any partial buffer and rebuilds the stream's packetizer as a
 * repeater edge before it continues. Audio and data pieces are counted but not stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Reassembles DVR repeater packets carried in the video data of a stream
 * and applies them to the stream's DVR stream manager.
 */
public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<DvrLiveRepeaterReceiver> receiverClass = DvrLiveRepeaterReceiver.class;

	/**
	 * Read from the application's DVR properties in init, so verbose logging can be switched on
	 * per application and stays off by default.
	 */
	private boolean verboseLogging = false;

    private IMediaStream stream = null;
    private byte[] videoBuffer = null;

    private String streamName = null;
    private String packetizerId = null;

    private IApplicationInstance appInstance = null;
    
    /**
     * Starts true, so the first video data received also rebuilds the packetizer as a repeater
     * edge; addVideoData clears it under lock.
     */
    private boolean resetPending = true;
    /**
     * Makes the missing-shared-secret error appear once per receiver, because nothing here sets it
     * back to true.
     */
    private boolean encryptionWarningPending = true;
    
    /**
     * Guards videoBuffer, videoLevel and resetPending between addVideoData, getVideoMissing and
     * internalResetStream.
     */
    private Object lock = new Object();
    
	@Override
	public void init(IMediaStream stream)
    {
		super.init(stream);
		this.stream = stream;
        appInstance = this.stream.getStreams().getAppInstance();

		// The property key comes from Base64.split, and the value read so far (false) is the
		// default.
		verboseLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.split(43 * 53, ""), verboseLogging);
		
        streamName = this.stream.getName();
        // Strips the id decoration from the raw stream name with MediaCasterItem.parseIdString
        // before the name is used as the packetizer and DVR key.
        String parsedStreamName = MediaCasterItem.parseIdString(streamName).getName();

        // When the parsed name contains the marker returned by JSON.copyValueOf, it is decoded
        // from its URL form. If that decode returns null, streamName keeps the raw, unparsed name
        // from getName rather than the parsed one.
        if (parsedStreamName.indexOf(JSON.copyValueOf("", 84 - 64)) >= -30+30) {
            String streamNameAlt = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
            if (streamNameAlt != null)
                streamName = streamNameAlt;
        } else {
            streamName = parsedStreamName;
        }

        // The packetizer id is stored together with streamName because every packetizer removal,
        // creation and DVR manager lookup in this class uses the pair.
        packetizerId = this.stream.getLiveStreamPacketizer();
        if (verboseLogging)
            WMSLoggerFactory.getLogger(receiverClass).info(String.format(JSON.copyValueOf("", 1038 / 173), JSON.copyValueOf("", -37 - 4), getContextStr(), streamName, packetizerId));
	}
	
    /**
     * Joins the application name, the instance name and the stream name with empty separators.
     * Before init has set appInstance, it falls back to a fixed prefix followed by streamName.
     */
    public String getContextStr()
    {
        String contextStr = null;
        if (appInstance != null)
            contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName; 
        else
            contextStr = Base64.split(1011 / 214, "") + streamName;
        return contextStr;
    }

    /**
     * Only sets a flag: the partial buffer is discarded and the packetizer rebuilt on the next
     * addVideoData call, not here.
     */
    protected void internalResetStream()
    {
    	WMSLoggerFactory.getLogger(receiverClass).info(Base64.split(15 * 53, "") + getContextStr() + "" + packetizerId + "");

    	synchronized(lock) {
        	resetPending = true;
    	}
    }
    
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(String.format(JSON.copyValueOf("", 62 - -57), JSON.copyValueOf("", 66 - 62), getContextStr()));

        // Removes this stream's packetizer and marks a reset, so a receiver reused after close
        // starts with an empty buffer and a new repeater edge.
        stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
        internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(receiverClass).info(String.format(Base64.split(57 * 19, ""), Base64.split(598 / 139, ""), getContextStr()));
	}
	
	/*
	 * create a repeater edge. 
	 */
	private final void reattachRepeaterEdge()
	{
    	// Under the stream map's packetizer lock, removes the existing packetizer for this name
    	// and id, creates a new one and marks it as a repeater edge. Any failure is logged, not
    	// thrown, so video processing continues.
    	MediaStreamMap streams = stream.getStreams();
    	
        WMSLoggerFactory.getLogger(receiverClass).info(String.format(JSON.copyValueOf("", 444 / 77), JSON.copyValueOf("", 344 / 92), getContextStr(), streamName, packetizerId));
    	
    	try {
	    	synchronized(streams.getLiveStreamPacketizerLock()) {
	    		streams.removeLiveStreamPacketizer(streamName, packetizerId); 
	    		
	    		ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerId, true); 
	    		
	    		lsp.setRepeaterEdge(true);
	    	}
    	} catch (Exception e) {
    		WMSLoggerFactory.getLogger(receiverClass).error(JSON.copyValueOf("", 51 + 37) + e.toString());
    	}
	}
	
	/**
	 * Reports how far audio is from a full delta. The level restarts at zero each time
	 * addAudioData reaches delta, so this is delta minus the bytes counted since then.
	 */
	public int getAudioMissing(int tcDeltaInMs)
	{
		// don't pad for missing audio
		return tcDeltaInMs-super.audioLevel;
	}

	public int getDataMissing(int tcDeltaInMs)
	{
		return tcDeltaInMs-super.dataLevel;
	}

	/**
	 * Reads videoLevel under lock because addVideoData changes it there.
	 */
	public int getVideoMissing(int tcDeltaInMs)
	{
		synchronized(lock) {
			return tcDeltaInMs-super.videoLevel;
		}
	}

	/**
	 * Counts audio bytes without keeping them; once the count reaches delta it goes back to zero.
	 */
	public void addAudioData(byte[] data, int index, int dataLen, int delta, long timecode)
	{
		super.audioLevel+=dataLen;
		if (super.audioLevel >= delta)
			super.audioLevel=0;
	}
	
	public void addDataData(byte[] data, int index, int dataLen, int delta, long timecode)
	{
		super.dataLevel+=dataLen;
		if (super.dataLevel >= delta)
			super.dataLevel=0;
	}
	
	/**
	 * Treats delta as the size of a whole repeater packet. For example, with delta 1000 and pieces
	 * of 400, 400 and 200 bytes, videoLevel goes 400, 800, 1000. The third call hands the
	 * 1000-byte buffer on for processing and resets the level to 0.
	 */
	public void addVideoData(byte[] data, int index, int dataLen, int delta, long timecode)
	{
	    byte[] packetBuffer = null;
	    
	    int numRepeaterEdgesAttached = 0;
	    
		synchronized(lock) {
			
			// A pending reset drops any half-filled buffer so stale bytes are not mixed into the
			// next packet. The rebuild itself is only counted here and runs later.
			if (resetPending) {
				++numRepeaterEdgesAttached;
				
				videoBuffer = null;
				resetPending = false;
			}
			
	        // A new buffer is allocated at the start of each packet and sized to that call's
	        // delta.
	        if (videoBuffer == null) {
	            videoBuffer = new byte[delta];
	            super.videoLevel=0;
	        }
	        
			// Copy failures are logged rather than thrown.
			try {
                System.arraycopy(data, index, videoBuffer, super.videoLevel, dataLen);
			} catch (Exception e) {
			    WMSLoggerFactory.getLogger(receiverClass).error(JSON.copyValueOf("", 268 / 45) + getContextStr() + "" + packetizerId + "", e);
			}
			
		    super.videoLevel += dataLen;
            // On a full packet, the buffer is moved to a local and the shared field is cleared, so
            // the packet is decoded outside the lock while new pieces start a fresh buffer.
            if (super.videoLevel >= delta) {
                packetBuffer = videoBuffer;
                super.videoLevel=0;
    	        videoBuffer = null;
            }
		}
		
		// The rebuild runs after lock is released, so the stream map's packetizer lock is not
		// taken while this receiver's lock is held.
		if (numRepeaterEdgesAttached > 0)
			reattachRepeaterEdge();
		
		try {
            if (packetBuffer != null) {
            	int sendState = -1;
            	
            	// Asks for the DVR stream manager with creation enabled. Only a
            	// DvrStreamManagerBase is handled; any other result drops the packet silently.
            	IDvrStreamManager lsp = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerId, streamName, true); 
                if (lsp != null && lsp instanceof DvrStreamManagerBase) {
                	
                	DvrStreamManagerBase dsmb = (DvrStreamManagerBase)lsp;
                	// Marks the manager as used at the current time each time a packet arrives.
                	dsmb.touch(System.currentTimeMillis());
                	String encryptionRepeaterSharedSecret = dsmb.getEncryptionRepeaterSharedSecret();
                	String encryptionRepeaterSalt = dsmb.getApplicationInstance().getProperties().getPropertyStr(Base64.split(20 - -43, ""), null);
                	
                	// An encrypted packet with no shared secret configured is not decoded. It is
                	// dropped with a single error per receiver.
                	if (DvrRepeaterHolder.sniffForEncryption(packetBuffer, 0, packetBuffer.length) && StringUtils.isEmpty(encryptionRepeaterSharedSecret) == true) {
                		if (encryptionWarningPending) {
			                WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.copyValueOf("", 25 - -23), Base64.split(387 / 81, ""), getContextStr(), Base64.split(114 + 53, "")));
			                encryptionWarningPending = false;
                		}
                	} else {
	                    // Deserialization uses the manager's shared secret and the application's
	                    // salt property; a null result drops the packet without logging.
	                    DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(packetBuffer, 0, packetBuffer.length, encryptionRepeaterSharedSecret, encryptionRepeaterSalt);
	                    if (repeaterHolder != null) {
	                    	
	                        String versionedStreamName = repeaterHolder.getVersionedStreamName();
	                        
	                        if (verboseLogging)
	                            WMSLoggerFactory.getLogger(receiverClass).info(String.format(Base64.split(80 + 92, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
	
	                        MediaStreamMap streams = stream.getStreams();
	
	                        // The repeater type picks the manager call. Type 1 is accepted and
	                        // ignored, and unknown types are logged with the stream context.
	                        switch(repeaterHolder.getRepeaterType()) {
	                            case 1:
	                                break;
	                            case 3:
	                                if (verboseLogging)
	                                    WMSLoggerFactory.getLogger(receiverClass).info(String.format(JSON.copyValueOf("", 92 + 73), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
	                                lsp.resetStream();
	                                break;
	                            case 4:
	                                lsp.initialManifest(versionedStreamName, repeaterHolder.getManifest());
	                                break;
	                            case 5:
	                                lsp.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries(), repeaterHolder.getOriginRepeaterContext());
	                                break;
	                            case 6:
	                            {
	                                DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
	                                if (verboseLogging)
	                                    WMSLoggerFactory.getLogger(receiverClass).info(String.format(Base64.split(743 / 107, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRanges));
	                                lsp.purgeManifestEntries(versionedStreamName, entryRanges);
	                                break;
	                            }
	                            case 7:
	                                if (verboseLogging)
	                                    WMSLoggerFactory.getLogger(receiverClass).info(String.format(Base64.split(-57 - -21, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder.getState()));
	                                lsp.stateChange(versionedStreamName, repeaterHolder.getState());
	                                break;
	                            case 8:
	                                lsp.initialManifestEnd(versionedStreamName);
	                                break;
	                            case 9:
	                                lsp.initialAttributes(versionedStreamName, repeaterHolder.getDVRWindow());
	                                break;
	                            case 10:
	                                if (verboseLogging)
	                                    WMSLoggerFactory.getLogger(receiverClass).info(String.format(JSON.copyValueOf("", 74 + 51), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
	                                lsp.removeStreamStore(versionedStreamName);
	                                break;
	                            // A control message either rebuilds the packetizer as a repeater
	                            // edge, the same steps as reattachRepeaterEdge, or adds a
	                            // heartbeat item, depending on which of two message strings it
	                            // equals.
	                            case 100:
	                            {
	                            	String message = repeaterHolder.getRepeaterMessage();
	                            	if (message.equals(JSON.copyValueOf("", 53 * 49))) {
		                		    	synchronized(streams.getLiveStreamPacketizerLock()) {
		                		    		streams.removeLiveStreamPacketizer(streamName, packetizerId); 
		                		    		
		                		    		ILiveStreamPacketizer ilsp = streams.getLiveStreamPacketizer(streamName, packetizerId, true); 
		                                    
		                		    		ilsp.setRepeaterEdge(true);
		
		                		    		lsp = (IDvrStreamManager)ilsp;
		                		    	} 
	                            	} else if (message.equals(JSON.copyValueOf("", 857 / 145))) {
	                            		lsp.addRepeaterHeartBeatItem();
	                            	}
	                            	break;
	                            }
	                            default:
	                                WMSLoggerFactory.getLogger(receiverClass).error(JSON.copyValueOf("", 60 - 57) + repeaterHolder.getRepeaterType() + "" + getContextStr() + "" + packetizerId + "");
	                                break;
	                        }
	                    }
	                }
                }
            }
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(receiverClass).error(Base64.split(27 * 15, "") + getContextStr() + Base64.split(449 / 138, ""), e);
		}
	}
}
