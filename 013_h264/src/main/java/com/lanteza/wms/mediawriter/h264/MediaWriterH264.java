package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	// mediawriter properties
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	public static final boolean DEFAULT_RECORDDATA = true;
	
	private IMediaStream mediaStream = null;
	private MediaWriterItem writerItem = null;

	private Map extraMetadata = new HashMap<>();
	
	private boolean versionFile = false;
	
	private boolean audioConfigPending = true;    	// is the audio codec config data pending?
	private boolean videoConfigPending = true;		// is the video codec config data pending?
	private boolean dataConfigPending = true;		// is the data codec config data pending?

	private boolean firstAudioPacket = true;		// is this the first audio packet being written?
	private boolean firstVideoPacket = true;		// is this the first video packet being written?
	private boolean firstDataPacket = true;			// is this the first data packet being written?
	
	private int audioCodecType = -1;				// current audio codec type
	private int videoCodecType = -1;				// current video codec type
	private int videoHeaderSize = 1;				// 1 or 5 depending on video codec
	private int audioHeaderSize = 1;				// 1 or 2 depending on codec; AAC uses 2 bytes
	private int unusedInt = 1;
	
	private QTWriterContext context = new QTWriterContext();		// writer context
	private QTWriterContextTrack audioTrack = null;					// audio context
	private QTWriterContextTrack videoTrack = null;					// video context
	private QTWriterContextTrack dataTrack = null;					// data context
	private long[] interleaveState = new long[3];					// interleave state for audio, video, and data
	
	private boolean warnUnsupportedAudio = true;		// show warning for audio if not supported
	private boolean warnUnsupportedVideo = true;		// show warning for video if not supported
	private boolean waitForVideoKeyFrame = false;		// wait for video key frame before writing A/V packets
	
	private boolean skipPackets = false;		// skip writing packets
	private boolean keyFrameFound = false;			// first video keyframe found for this writer
	private long baseTimecode = 0;					// base timecode for the writer
	private boolean baseSet = false;				// has the base timecode been set?
	private double unusedDouble = 0.0;
	private long durationMillis = 0;				// duration in ms that has been written to the file
	private boolean debug = false;					// enables debugging
	
	private long appendDurationMillis = 0;
	
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	protected boolean notifyWriteComplete = true;
	
	public MediaWriterH264()
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.split(25 * 51, ""));
	}
	
	//
	// IMediaWriter
	// 
	
	/**
	 * Sets the current media writer item.
	 * <p>
	 * 
	 * @param writerItem current media writer item
	 */
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.split(-23 - 37, "") + getClientLogId() + JSON.copyValueOf("", -41 - -52) + writerItem);
		
		this.writerItem = writerItem;
	}
	
	/**
	 * Sets the parent media stream.
	 * <p>
	 * 
	 * @param mediaStream media stream
	 */
	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.split(94 - 47, "") + getClientLogId() + JSON.copyValueOf("", 4 - -58) + mediaStream);
	}
	
	@SuppressWarnings("rawtypes")
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean writeInitAppHeader, boolean writeCloseAppHeader)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.split(13 * 47, "") + getClientLogId() + Base64.split(106 - 2, "") + writeInitAppHeader + JSON.copyValueOf("", 840 / 207) + writeInitAppHeader);
		
		// do the real work....
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, writeInitAppHeader, writeCloseAppHeader);
				
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(extraPackets != null)
			extraPackets.clear();
	}
	
	private final String getClientLogId()
	{
		String id = Base64.split(-16 - 31, "");

		if (mediaStream != null)
		{
			IClient client = mediaStream.getClient();
			if (client != null)
				id = client.getClientId() + "";
		}

		return id;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean writeInitAppHeader, boolean writeCloseAppHeader)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 5 * 47) + getClientLogId() + JSON.copyValueOf("", -63 - 48) + writeInitAppHeader + JSON.copyValueOf("", 787 / 246) + writeInitAppHeader + JSON.copyValueOf("", 58 - 36) + this.mediaStream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.copyValueOf("", 48 + 120) + writeInitAppHeader + Base64.split(14 + 33, "") + writeCloseAppHeader + JSON.copyValueOf("", 703 / 113) + audioPackets.size() + Base64.split(59 + 14, "") + videoPackets.size() + JSON.copyValueOf("", 59 + 1) + dataPackets.size());
		
		int i;
		long timecode;
		ByteBuffer data;
		
		// get the stream file to write to
		File sf = mediaStream.getStreamFileForWrite();
		File tmpSF = new File(sf.getAbsolutePath()+JSON.copyValueOf("", -35 - -12));
		
    	// get variables from IMediaStream properties
		if (propertiesLoaded)
		{
			IMediaStream stream = mediaStream;
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
		    	recordData = props.getPropertyBoolean(JSON.copyValueOf("", 19 + 121), recordData);
		    	recordOnMetaData = props.getPropertyBoolean(Base64.split(-3 - -55, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}
		
		boolean appending = false;
		// initialize header prefix for this stream
		if (writeInitAppHeader)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.split(-10 - 6, "") + sf.getAbsolutePath() + Base64.split(4 + 31, "") + tmpSF.getAbsolutePath());
			
			boolean versionFile = this.versionFile;
			appending = mediaStream.isAppend(); // get the real value we want from the stream to see if we found a file to append to
			notifyWriteComplete = true;
			
			context.setOutPath(sf.getAbsolutePath());
			
			if(tmpSF.exists())
			{
				if(debug)
					WMSLoggerFactory.getLogger(null).info(Base64.split(18 - -58, "") + getClientLogId() + Base64.split(37 * 29, ""));
				try { tmpSF.delete(); } catch(Exception e) {}
			}
			
			// if the stream file exists then check if we should add it to the queue to remove old files
			if (sf.exists())
			{
				// if append is set to TRUE then load the movie atom and start appending
				if(appending)
				{
					RandomAccessFile f1 = null;
					RandomAccessFile tmpF1 = null;
					try{ f1 = new WowzaRandomAccessFile(sf, JSON.copyValueOf("", 27 - -45)); } catch(Exception e) {}
					if(f1!=null)
					{
						try{ tmpF1 = new WowzaRandomAccessFile(tmpSF, JSON.copyValueOf("", 27 * 33)); } catch(Exception e) {}
						
						if(tmpF1!=null)
						{
							if(QTWriterUtils.loadForAppend(f1, tmpF1, context) == false)
							{
								appending = false;
								versionFile = true;
							}
							
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}
					
					if(tmpF1 != null)
					{
						try{ tmpF1.close(); } catch(Exception e){}
						tmpF1 = null;
					}
					
					if(f1 != null)
					{
						try{ f1.close(); } catch(Exception e){}
						f1 = null;
					} 
					
				}
				
				// if we aren't appending (or a new file is being started)... then delete or version the file
				if(appending==false)
				{
					// delete or version the file (depending on the flag)
					if(versionFile)
					{
						FileUtils.versionFile(sf);
					}
					else
					{
						try { sf.delete(); } catch(Exception e) {}
					}
				}
			}
			else
			{
				appending = false;
			}
			
			
		}

		// create audioTrack and extract audio codec info from packets
		if (audioConfigPending && audioPackets.size() > 0)
		{
			AMFPacket amfPacket = null;
			
			// look for a config packet to parse AAC info from...
			if(1==1)
			{
				for(i=0,timecode=0;i<audioPackets.size();i++)
				{
					// get AAC config packet
					data = audioPackets.get(i);
					if(data.limit()<2)
						continue;
					
					int byte0 = data.get(0);
					int byte1 = data.get(1);
	
					// 10 = AAC
					if(FLVUtils.getAudioCodec(byte0)==10 && byte1==0)
					{
						amfPacket = new AMFPacket();
						amfPacket.setType(8);
						amfPacket.setTimecode(0);
						amfPacket.setAbsTimecode(0);
						amfPacket.setDataBuffer(data);
						break;
					}
				}
			}
			
			// read the codec info from the first audio packet
			if(1==1)
			{
				timecode = audioTimecodes.get(0).longValue();
				data = audioPackets.get(0);
				if(data.limit()>0)
				{
					audioCodecType = (data.get(0)>>4) & 0xf;
					
	                String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);
	
	                WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.copyValueOf("", 986 / 220) + timecode + Base64.split(1203 / 241, "") + Integer.toHexString(audioCodecType) + Base64.split(69 - 12, "") + audioCodecName + JSON.copyValueOf("", -25 - 8) + audioHeaderSize);
	
	                // 10 = AAC, 2 = MP3, 11 = Speex
	                if(audioCodecType==10)
					{
						audioHeaderSize = 2;		// AAC packets carry a two byte header
						
						if(audioTrack == null)
						{
							audioTrack = context.getAudioTrack();
						}
						
						QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(mediaStream, audioTrack, timecode, amfPacket);
					}
					else if(audioCodecType==2)
					{
						byte buff[] = audioPackets.get(0).array();
						if(audioTrack == null)
						{
							audioTrack = context.getAudioTrack();
						}
						
						//add to audioTrack from parsed mp3 data
						QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(buff, audioTrack);
						
					}
					else if(audioCodecType==11)
					{
						byte buff[] = audioPackets.get(0).array();
						if(audioTrack == null)
						{
							audioTrack = context.getAudioTrack();
						}
						
						//add to audioTrack from parsed speex data
						QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(buff, audioTrack);
						
					}
					else if(warnUnsupportedAudio)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.copyValueOf("", 54 + 51)+audioCodecName);
						warnUnsupportedAudio = false;
					}
					
					// don't get config again
					audioConfigPending = false;
				}
			}
		}

		// create videoTrack and extract video codec info from packet
		if (videoConfigPending && videoPackets.size() > 0)
		{
			
			AMFPacket amfPacket = null;
			
			// look for a config packet to parse H264 info from...
			if(1==1)
			{
				for(i=0,timecode=0;i<videoPackets.size();i++)
				{
					// get video config packet
					data = videoPackets.get(i);
					if(data.limit()<2)
						continue;
					
					
					int byte0 = data.get(0);
					int byte1 = data.get(1);
					int videoCodec = FLVUtils.getVideoCodec(byte0);

					// 7 = H.264, 12 = H.265
					if((videoCodec == 7 || videoCodec == 12) && byte1==0)
					{
						amfPacket = new AMFPacket();
						amfPacket.setType(9);
						amfPacket.setTimecode(0);
						amfPacket.setAbsTimecode(0);
						amfPacket.setDataBuffer(data);
						break;
					}
				}
			}
			
			// read the codec info from the first video packet
			if(1==1)
			{
				timecode = videoTimecodes.get(0).longValue();
				data = videoPackets.get(0);
				if(data.limit()>0)
				{
					videoCodecType = data.get(0) & 0x0f;
	                String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);
	                WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.split(61 * 37, "") + timecode + Base64.split(39 - 49, "") + Integer.toHexString(videoCodecType) + JSON.copyValueOf("", 7 * 45) + videoCodecName + JSON.copyValueOf("", 13 - -53) + videoHeaderSize);
					
					if(videoCodecType == 7)
					{
						videoHeaderSize = 5;
						if(videoTrack == null)
						{
							videoTrack = context.getVideoTrack();
						}

						QTWriterCodecConfigH264.extractH264CodecInfoFromStream(mediaStream, videoTrack, (long)timecode, amfPacket);
					}
					else if(videoCodecType == 12)
					{
						videoHeaderSize = 5;
						if(videoTrack == null)
						{
							videoTrack = context.getVideoTrack();
						}

						QTWriterCodecConfigH264.extractH265CodecInfoFromStream(mediaStream, videoTrack, (long)timecode, amfPacket);
					}
					else if(warnUnsupportedVideo)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.copyValueOf("", 3 + 60)+videoCodecName);
						warnUnsupportedVideo = false;
					}
					
					videoConfigPending = false;
				}
			}
		}

		// create dataTrack if data packets are found
		if (dataConfigPending && dataPackets.size() > 0)
		{
			if(dataTrack==null)
				dataTrack=context.getDataTrack();
			
			// configure the data track codec
			if(dataTrack!=null)
			{
				QTWriterTrackCodecConfigData codecData = new QTWriterTrackCodecConfigData();
				codecData.addDataType(JSON.copyValueOf("", 115 + 6));
				codecData.addDataType(Base64.split(28 + 52, ""));
				dataTrack.addCodecConfig(codecData, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				
				
				dataConfigPending = false;
			}
		}
		
		// skip packets until a video keyframe is found if required
		if (writeInitAppHeader && waitForVideoKeyFrame)
		{
			skipPackets = (videoPackets.size() > 2);
		} 
		
		// do the actual writing
		RandomAccessFile movFile = null;
		RandomAccessFile tmpFile = null;
		try
		{
			
			movFile = new WowzaRandomAccessFile(sf, JSON.copyValueOf("", 922 / 132));
			movFile.seek(movFile.length());
			
			tmpFile = new WowzaRandomAccessFile(tmpSF, JSON.copyValueOf("", 47 * 57));
			tmpFile.seek(tmpFile.length());
			
			context.setTmpOut(tmpFile);
			
			if(writeInitAppHeader && appending==false)  // only write the new header if we are not appending to an existing file
			{
				QTWriterUtils.writeNewFileHeader(movFile, context);
			}
				
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveState);
			
			for(i=0;i<packets.size();i++)
			{
				AMFPacket packet = packets.get(i);
				
				long packetTimecode = packet.getAbsTimecode()-baseTimecode;
				if (packetTimecode < 0)
					packetTimecode = 0;
				
				int type=packet.getType();
				
				// not writing metadata and this is metadata packet then skip (18 and 15 are data packet types)
				if((type==18 || type==15)
						&& (recordData == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(packet)))
						)
				{
					continue;
				}
				
				byte data2[] = packet.getData();
				int size = packet.getSize();
				if(size>0)
				{
					
					int byte0 = packet.getFirstByte();
					
					if(type==18 || type==15)
					{
						if(baseSet==false)
						{
							baseTimecode = packetTimecode;
							packetTimecode = 0;
							baseSet = true;
						}
						
						if(firstDataPacket)
						{
							byte timeCoordPacket[] = dataTrack.getOnTimeCoordInfoPacket(0.0);
							if(timeCoordPacket!=null)
								dataTrack.addPacket(movFile, timeCoordPacket, 0,timeCoordPacket.length, false, dataTrack.millisToTimecode(0));
							firstDataPacket = false;
						}
						
						AMFPacket updatedOnCuePacket = FLVUtils.updateOnCuePointTimecode(packet, packetTimecode+appendDurationMillis);
						if(updatedOnCuePacket != null)
						{
							packet = updatedOnCuePacket;
							data2 = packet.getData();
							size = packet.getSize();
						}
						

						dataTrack.addPacket(movFile, data2, 0,size, false, dataTrack.millisToTimecode(packetTimecode));
						
						if(packetTimecode>durationMillis)
							durationMillis = packetTimecode;
					}
					else if(type==8)
					{
						int audioCodec = FLVUtils.getAudioCodec(byte0);
						
						// save AAC packet... skip AAC codec config packets
						if(audioCodec==10 || audioCodec==2 || audioCodec==11)
						{
							if(size>=2)
							{
								int byte1 = packet.getSecondByte();
								if(audioCodec==10 && byte1!=1)
									continue;
							}
							if(skipPackets)
								continue;

							if(baseSet==false)
							{
								baseTimecode = packetTimecode;
								packetTimecode = 0;
								baseSet = true;
							}

							if(firstAudioPacket)
							{
								packetTimecode = 0;
								firstAudioPacket = false;
							}

							audioTrack.addPacket(movFile, data2, audioHeaderSize, size-audioHeaderSize, false, audioTrack.millisToTimecode(packetTimecode));
							
							if(packetTimecode>durationMillis)
								durationMillis = packetTimecode;
							
						}
						else if(warnUnsupportedAudio)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.split(1530 / 233, "")+audioCodecName);
							warnUnsupportedAudio = false;
						}
					}
					else if(type==9)
					{
						int videoCodec = FLVUtils.getVideoCodec(byte0);
						
						//  save H.264 packet... skip video codec config packets
						if(videoCodec == 7 || videoCodec == 12)
						{
							
							if(size>=2)
							{
								int byte1 = packet.getSecondByte();

								// skip Config packets...
								if(size == 2
										&& (byte0 & 0x50) == 0x50
										&& (byte1==0 || byte1==1))
									continue;

								// skip Config packets...
								if(FLVUtils.isVideoCodecConfig(byte0, byte1))
									continue;
							}
							
							int frameType = FLVUtils.getFrameType(byte0);
							boolean isKeyFrame = frameType==1;

							

							if(waitForVideoKeyFrame)
							{
								if(keyFrameFound==false)
								{
									if(isKeyFrame)
									{
										keyFrameFound = true;
										skipPackets = false;
									}
									else
										continue;
								}
							}
							
							if(baseSet==false)
							{
								baseTimecode = packetTimecode;
								packetTimecode = 0;
								baseSet = true;
							}
							
							if(firstVideoPacket)
							{
								packetTimecode = 0;
								firstVideoPacket = false;
							}

							// calculate for video CTSOffset
							long videoCTSOffset = 0;
							
							if((videoCodec == 7 || videoCodec == 12) && size > 5)
							{
								long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data2);
								if(videoTimecodeOffset != 0)
									videoCTSOffset = videoTrack.millisToTimecode(packetTimecode+videoTimecodeOffset) - videoTrack.millisToTimecode(packetTimecode);
							}
							
							videoTrack.addPacket(movFile, data2, videoHeaderSize, size-videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(packetTimecode), videoCTSOffset);
							
							if(packetTimecode>durationMillis)
								durationMillis = packetTimecode;

							
						}
						else if(warnUnsupportedVideo)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.split(3 * 27, "")+videoCodecName);
							warnUnsupportedVideo = false;
						}
					}
				}
			}
			
			// finish the file: flush pending data and write the moov atom
			if(writeCloseAppHeader)
			{
				QTWriterUtils.flush(movFile, tmpFile, context);
				QTWriterUtils.writeMOOVAtom(movFile, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.split(41 * 9, "") + sf.getPath() + "", e);
		} 

		if (movFile != null)
		{
			try{ movFile.close(); } catch(Exception e) {}
			movFile = null;
		}

		if (tmpFile != null)
		{
			try{ tmpFile.close(); } catch(Exception e) {}
			tmpFile = null;
		}
		
		if(writeCloseAppHeader)
		{
			// cleanup the TMP version of the media
			try
			{
				if(tmpSF.exists())
					tmpSF.delete();
			}
			catch(Exception e) {}
			
			if(mediaStream != null && notifyWriteComplete)
			{
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, sf);
				notifyWriteComplete = false;
			}
		}
		
	}
	
	//
	// Extra options
	//

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}
	
	/**
	 * Sets a map of extra metadata to be added to the file.
	 * <p>
	 * @param extraMetadata metadata
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 7 * 41) + getClientLogId() + "");
		
		return versionFile;
	}

	
	public void setVersionFile(boolean versionFile)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.split(746 / 137, "") + getClientLogId() + Base64.split(30 + 33, "") + versionFile);
		
		this.versionFile = versionFile;
	}

	/**
	 * Adds a single metadata entry to be added to the file when opened.
	 * <p>
	 * @param name name of metadata
	 * @param value property value
	 */
	@SuppressWarnings("unchecked")
	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
	}
    
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	public long getDuration()
	{
		return durationMillis;
	}
	
	private boolean propertiesLoaded = true;
	
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

}
