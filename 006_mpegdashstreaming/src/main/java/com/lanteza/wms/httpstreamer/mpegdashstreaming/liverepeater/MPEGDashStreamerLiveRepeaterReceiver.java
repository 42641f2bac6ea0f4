/*
 * Receives a repeated live stream and feeds an MPEG-DASH live packetizer with it. Video pieces are
 * gathered into packets of a fixed size, and each whole packet is decoded as an
 * MPEGDashRepeaterHolder. Its repeater type then picks the packetizer call: chunk start, data or
 * end, stream reset, codec info, or a repeater message. Close and timecode resets only set a
 * pending flag under the shared lock, and the next addVideoData call then drops any partial packet
 * and rebuilds the packetizer. Audio and data bytes are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> thisClass = MPEGDashStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkDataCount = 0;
	/**
	 * Starts true so that the first video packet rebuilds the packetizer before anything is handed
	 * to it.
	 */
	private boolean resetPending = true;
	boolean flag = false;
	int index = -1;
	
	
	/**
	 * Guards resetPending, videoBuffer, videoLevel and chunkDataCount between the reset paths and
	 * the thread adding video data.
	 */
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		
		// The name parsed from the id is used as is, unless it contains the marker string, in
		// which case it is decoded as a live stream URL.
		String testStreamName = MediaCasterItem.parseIdString(this.streamName).getName();
		if (testStreamName.indexOf(Base64.split(76-37, "")) >= 0)
		{
			String name = LiveMediaStreamURL.decodeURLToStreamName(testStreamName);
			// If decoding gives null, the stream's own name is kept.
			if (name != null)
				this.streamName = name;
		}
		else
			this.streamName = testStreamName;

		// Together with streamName, this is the key used to look up, create and remove the
		// packetizer.
		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()				
	{
		return this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamName;
	}
	
	/**
	 * Only sets the flag, so the rebuild itself happens in addVideoData on the data path.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(thisClass).info(Base64.split(104+79, "")+this.getContextStr()+""+this.packetizerName+"");
		synchronized(this.lock)
		{
			this.resetPending = true;
		}
	}
	
	@Override
	public void close() 
	{
		super.close();
		WMSLoggerFactory.getLogger(thisClass).info(Base64.split(320/58, "")+this.getContextStr()+""+this.streamName+""+this.packetizerName+"");
		// Removes the packetizer at once, and the pending flag makes any later packet build a
		// fresh one.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		this.internalResetStream();
	}
	
	@Override
	public void resetTimecodes() 
	{
		super.resetTimecodes();
		this.internalResetStream();
	}
	
	private final void resetPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
				
		WMSLoggerFactory.getLogger(thisClass).info(Base64.split(295, "")+this.getContextStr()+""+this.streamName+""+this.packetizerName+"");
		
		// Holding the map's packetizer lock keeps the remove and the re-create together, so no
		// other lookup sees the gap between them; the new packetizer is marked as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns how many bytes are still missing, for example readPos 100 with level 40 gives 60.
	 */
	public int getAudioMissing(int readPos)
	{
		return readPos - audioLevel;
	}

	public int getDataMissing(int readPos)
	{
		return readPos - dataLevel;
	}
	
	public int getVideoMissing(int readPos)
	{
		// Locked because addVideoData changes videoLevel under the same lock.
		synchronized(this.lock)
		{
			return readPos - videoLevel;
		}
	}
	
	public void addAudioData(byte[] audioBuffer, int offset, int length, int packetSize, long timecode)
	{
		audioLevel += length;
		// The counter wraps to zero once a packet is full: with packetSize 1000, adding 600 and
		// then 400 reaches 1000 and resets it.
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] dataBuffer, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addVideoData(byte[] videoBuffer, int offset, int length, int packetSize, long timecode)
	{
		boolean resetPacketizer = false;
		
		byte[] newData = null;
		
		synchronized(this.lock)
		{
			// Takes the reset flag and drops any partial packet, so bytes from before a reset
			// never mix with bytes from after it.
			if (this.resetPending)
			{
				resetPacketizer = true;
				this.videoBuffer = null;
				this.chunkDataCount = 0;
				this.resetPending = false;
			}
			
			//Create write buffer if needed
			if (this.videoBuffer == null)
			{
				// The buffer holds exactly one packet, and each piece is copied in at videoLevel.
				this.videoBuffer = new byte[packetSize];
				this.videoLevel = 0;
			}
				
			//Copy received data to write buffer
			try
			{
				System.arraycopy(videoBuffer, offset, this.videoBuffer, this.videoLevel, length);
			}
			catch(Exception e) 
			{ 
				WMSLoggerFactory.getLogger(thisClass).error(Base64.split(-22-2, "")+this.getContextStr()+""+this.packetizerName+JSON.copyValueOf("", 62 - -46)+e.toString()); 
			}
			this.videoLevel += length;
	
			//Wait until we have an entire data packet
			if (this.videoLevel >= packetSize)
			{
				newData = this.videoBuffer;
				this.videoLevel = 0;
				this.videoBuffer = null;
			}
		}
		
		// The rebuild runs after this.lock is released, so this method never holds that lock and
		// the map lock at once.
		if (resetPacketizer)
			this.resetPacketizer();
		
		//Handle packets
		int testRepeaterType = -1;
		try
		{
			if (newData != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				// Packets are handled only when the packetizer found is a
				// LiveStreamPacketizerMPEGDash, and are dropped otherwise.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash)
				{
					LiveStreamPacketizerMPEGDash dashPacketizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
					dashPacketizer.touch(System.currentTimeMillis());
					// The whole packet is decoded, and a null result means the packet is skipped.
					MPEGDashRepeaterHolder repeaterHolder = MPEGDashRepeaterHolder.deserialize(newData, 0 , newData.length);
					if (repeaterHolder != null)
					{
						testRepeaterType = repeaterHolder.getRepeaterType();
						switch(testRepeaterType)
						{
							// chunk start
							case 1:
								dashPacketizer.startChunk(repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getOriginRepeaterContext(), repeaterHolder.getEncInfo());
							break;
							
							// chunk end
							case 2:
								// chunkDataCount counts the data packets since the last chunk end
								// and goes back to zero at each end.
								this.chunkDataCount = 0;
								dashPacketizer.endChunk(repeaterHolder.getTimecode());
							break;
							
							// chunk data
							case 3:
								this.chunkDataCount++;
								dashPacketizer.addToChunk(repeaterHolder.getHolder());
							break;
							
							// stream reset
							case 4:
								dashPacketizer.resetStream();
							break;

							// video codec info
							case 5:
								dashPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
							break;
								
							// audio codec info
							case 6:
								dashPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
							break;
							
							// repeater message
							case 100:
								String message = repeaterHolder.getRepeaterMessage();
								// This one message rebuilds the packetizer under the map lock, the
								// same way resetPacketizer does.
								if (message.equals(JSON.copyValueOf("", 61*53)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										LiveStreamPacketizerMPEGDash newDashPacketizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
									}
								}
							break;

							default:	
								// Types with no case are logged together with the stream context.
								WMSLoggerFactory.getLogger(thisClass).error(Base64.split(51*55, "")+testRepeaterType+""+this.getContextStr()+""+this.packetizerName+"");
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Logs the last type read, where -1 means the failure came before the holder's type
			// was known.
			WMSLoggerFactory.getLogger(thisClass).error(JSON.copyValueOf("", 684/227)+testRepeaterType+""+this.getContextStr()+""+this.packetizerName+JSON.copyValueOf("", -62-47),e);
		}
	}
}
