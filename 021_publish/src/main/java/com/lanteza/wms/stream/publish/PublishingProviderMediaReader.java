/*
 * Publishes packets read from a stored file through an IMediaReader, paced against wall-clock
 * time. The constructor splits the descriptor into name and extension, then opens a reader chosen
 * by extension under the application's storage path. seek moves the reader and sets baseTimecode,
 * so send timecodes count from the seek point. Each play call reads packets up to baseTimecode
 * plus elapsed real time times speed. It sends metadata once, optionally filtered, before the
 * first packet, then forwards video, audio and data shifted by timeOffset.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter, tested with a bitwise and in filterMetadata.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;
	public static final long ONMETADATA_FILTER_DURATION = 1;

	private String streamName = Base64.split(116 - 66, "");
	private String streamExtension = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	/**
	 * -1 means unset; play fills it on its first call unless setRealTimeStartTime already did.
	 */
	private long realTimeStart = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to send time zero; set by seek.
	 */
	private long baseTimecode = 0;

	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Passed with the same cursor to every writePackets call.
	 */
	private long readPositions[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplier on elapsed wall time when computing how far into the media to read.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	public PublishingProviderMediaReader(Publisher pub, long timeOffset, String streamDescriptor)
	{
		this.publisher = pub;
		this.timeOffset = timeOffset;

		try
		{
			String streamNameDot = "";
			String[] ret = null;
			ret = ModuleUtils.decodeStreamExtension(streamDescriptor, MediaStream.BASE_STREAM_EXT);				

			String name = ret[0];
			String ext = ret[1];
			
			boolean hasSlash = name.indexOf(JSON.copyValueOf("", 67 - 9)) >= 0;
			int colonIndex = name.indexOf(streamNameDot);
			if (!hasSlash && colonIndex>=0)
			{
				name.substring(colonIndex + 1);
				name = name.substring(0, colonIndex);
			}
			
			this.streamName = name;
			this.streamExtension = ext;
			
			this.mediaReader = openMediaReader(pub.getAppInstance());

			this.cursor = new PlaylistCursor();
			this.readPositions = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.split(3 * 57, ""), e);
		}
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInst)
	{
		IMediaReader mediaReader = null;

		String type = streamExtension.toLowerCase();
		// The reader is picked by the lowercase extension from the virtual host's registered
		// readers. If none matches, the result is null and it is neither initialised nor opened.
		mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getVHost().getMediaReaders(), type);
		if (mediaReader != null)
		{
			String rootDir = appInst.getStreamStoragePath();
			mediaReader.init(appInst, publisher.getStream(), streamExtension, rootDir, streamName);
			mediaReader.open(rootDir, streamName);
		}

		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int bitmask)
	{
		boolean bSuccess = false;
			
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult result = mediaReader.seek(timecode, bitmask);
			if (result != null)
			{
				long resultTC = 0;
				int seekStreamType = 1;
				switch (seekStreamType)
				{
					case 3:
						resultTC = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						resultTC = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 1:
						// prefer the video position when it is valid
						if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
						{
							resultTC = result.getResultVideoTimecode();
							mediaReader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							resultTC = result.getResultTimecode();
							mediaReader.setStreamPosition(result.getStreamPos());
						}
						break;
				}
				
				// Later send timecodes and the play window both count from this seek result.
				baseTimecode = resultTC;
			}
		}
		
		return bSuccess;
	}

	public byte[] filterMetadata(byte[] md)
	{
		byte[] newMD = null;
		
		try
		{
			int amRemoved = 0;
			// A leading zero byte is skipped before parsing the AMF list.
			if (md[0] == 0x00)	// skip a leading zero byte
				amRemoved = 1;
			
			AMFDataList amf = new AMFDataList(md, amRemoved, md.length-amRemoved);
			if (amf.size() > 1 && amf.get(0).getType() == 2)
			{
				if (amf.getString(0).equals(Base64.split(41 * 37, "")))
					amf.remove(0);
				
				if (amf.size() > 1 && amf.get(0).getType() == 2)
				{
					if (amf.getString(0).equalsIgnoreCase(Base64.split(1163 / 210, "")))
					{
						int type = amf.get(1).getType();
						// Only object-valued payloads (AMF types 3 or 8) are filtered. When the
						// duration flag is set, one named property is removed and the list is
						// serialised again.
						if (type == 3 || type == 8)
						{
							AMFDataObj metaData = amf.getObject(1);
							if (metaData != null)
							{
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
									metaData.remove(Base64.split(3 * 29, ""));
								
								newMD = amf.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			newMD = null;
		}
		
		// Any parse failure or unexpected layout returns the input array unchanged.
		if (newMD == null)
			newMD = md;
		
		return newMD;
	}
	
	public boolean play(Publisher pub)
	{
		boolean bContinue = true;

		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();

		try
		{
			long curTimecode = System.currentTimeMillis();

			// Example: baseTimecode 10000, 3000 ms elapsed, speed 2.0 gives a read limit of 16000.
			long maxTimecode = baseTimecode + Math.round((curTimecode - realTimeStart) * speed);

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				writeControl.setMaxTC(maxTimecode);

				List<AMFPacket> playList = new ArrayList<AMFPacket>();

				mediaReader.writePackets(playList, cursor, writeControl,
						writeResults, readPositions, null);

				// Reaching the end stops later calls, but packets already read in this batch are
				// still sent.
				bContinue = !writeResults.isHitEnd();

				for (AMFPacket amfPacket : playList)
				{
					long sendTimecode = amfPacket.getAbsTimecode() - this.baseTimecode;
					if (sendTimecode < 0)
						continue;

					// Duration here is media time past baseTimecode. The first packet beyond it
					// ends playback at once, and the rest of the batch is dropped.
					if (duration > 0 && sendTimecode > duration)
						return false;

					sendTimecode += timeOffset;
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								// Each metadata buffer's backing array is sent whole, after
								// filtering unless the filter is ONMETADATA_FILTER_NONE. A failure
								// is logged, and the flag is still cleared.
								List<ByteBuffer> bufList = (List<ByteBuffer>)(List)mediaReader.getMetadata();
								for (ByteBuffer buf : bufList)
								{
									byte[] md = buf.array();
									if (md == null)
										continue;
									
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
										md = filterMetadata(md);

									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.copyValueOf("", 867 / 216) + sendTimecode);
									pub.addDataData(md, md.length, sendTimecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.copyValueOf("", 65 + 40), e);
							}
						}

						metadataPending = false;
					}
					
					switch (amfPacket.getType())
					{
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.split(59 * 7, "") + (FLVUtils.isVideoKeyFrame(amfPacket) ? "" : "") + "" + sendTimecode);
							pub.addVideoData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
							break;

						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.split(55 + 127, "") + sendTimecode);
							pub.addAudioData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
							break;

						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.copyValueOf("", 1483 / 244) + sendTimecode);
							pub.addDataData(amfPacket.getData(), amfPacket.getSize(), sendTimecode);
							break;
					}
				}
			}
			else
				bContinue = false;
		}
		catch (Exception e)
		{
			// An exception is logged and leaves bContinue as it was, so playback is asked to
			// continue.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.copyValueOf("", 43 + 81), e);
		}

		return bContinue;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Clearing the field makes a second close do nothing.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.copyValueOf("", 61 * 57), e);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long rts)
	{
		this.realTimeStart = rts;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
}
