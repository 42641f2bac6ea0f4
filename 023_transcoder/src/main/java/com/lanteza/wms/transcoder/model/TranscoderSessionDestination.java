/*
 * Keeps one transcoder output stream: it owns the Publisher that carries the encoded output and
 * builds the metadata that goes with it. The session calls init to create and publish the
 * Publisher, reset or close between runs, and shutdown to unpublish it. Encoders report codec
 * details through updateEncodeCodecInfoVideo and updateEncodeCodecInfoAudio, and incoming metadata
 * arrives through updateOnMetadata. All three call updateWaitingOnMetadata, which rebuilds the
 * metadata object and stages it only if its bytes changed. sendOnMetadataUpdate later turns the
 * staged list into an AMF packet for this destination's data encoder worker. Every field is read
 * and written under the single lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	/*
	 * This object wraps a Publisher that publishes a transcoded stream. Its state is shared
	 * between the TranscoderStreamDestination and TranscoderSession classes, so a single lock
	 * held by this class guards all of it.
	 */
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	private Object lock = new Object();

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Raw bytes of the most recent incoming metadata packet. They are parsed again on every
	 * rebuild, so codec updates are always merged into the latest source metadata.
	 */
	private byte[] metadataBytes = null;
	/**
	 * Serialized form of the last list handed to sendOnMetadataUpdate, taken before the extra
	 * leading item is added; updateWaitingOnMetadata compares new bytes against it to skip
	 * unchanged metadata.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * List staged by updateWaitingOnMetadata and consumed once by sendOnMetadataUpdate, which sets
	 * it back to null.
	 */
	private AMFDataList pendingMetadata = null;
	private long metadataTimecode=-1;
	/**
	 * Once set by a forced rebuild it stays true until sendOnMetadataUpdate sends and clears it.
	 * Later unforced rebuilds therefore cannot downgrade a pending forced send.
	 */
	private boolean forceMetadataUpdate = false;

	/**
	 * True until the publisher has been given codec config for that track; reset and close set
	 * both back to true so the config is sent again on the next run.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags read through the getAndClear methods, so each encoder start is logged once
	 * until a setter arms the flag again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	/**
	 * Takes the initial name from the destination and splits the destination's stream name into a
	 * base name and an extension; init still has to run before anything is published.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();

		String[] streamParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(),Base64.split(-4-(-28),""));
		this.dstStreamName = streamParts[0];
		this.dstStreamExt = streamParts[1];
	}
	
	public Object getLock()
	{
		// return the lock object for synchronization around this instance
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Creates and publishes a new Publisher for the source stream, then swaps it in for any
	 * previous one. The slow creation runs outside the lock, and the lock is taken only to read
	 * the names and again to swap, so getters are not blocked during publish.
	 */
	public void init(IMediaStream stream)
	{
		// Create a new Publisher instance that publishes the destination stream
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			
	        Map dict = new HashMap();
	        dict.put(JSON.copyValueOf("",55*29), srcStreamName);
	        // Expands placeholders in the destination name with a map that holds the source stream
	        // name, so one destination template gives a distinct output name per source.
	        dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, dict);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.split(64+6,"")+appInstance.getContextStr()+""+stream.getName()+Base64.split(1361/238,"")+dstStreamName);

		Publisher newPublisher = null;

		try
		{
			// If createInstance itself throws, newPublisher stays null and the old publisher is
			// kept. A failure after creation still leaves a non-null newPublisher, and that object
			// is installed below.
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);	
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();
		
			IMediaStream localStream = newPublisher.getStream();
			localStream.setTranscodeResult(true);
	        
			byte[] myBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			// factor in destination
		    byte[] b = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(myBytes)+JSON.copyValueOf("",45+106)).getBytes();

		    // Hashes the extension, the name and a hex string into a positive 31-bit value. Each
		    // byte multiplies the running value by 1 + 2 + 16 + 128 + 256 + 2^24 = 16777619
		    // through the shifts and XORs the byte in, and the final mask clears the sign bit.
		    int tss = 0x7FFFFFFF;
		    int i=0;
			for (i = 0; i < b.length; i++) 
			{
	            tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24); 
	            tss ^= b[i]; 
	        }
			tss &= 0x7FFFFFFF;
			((MediaStream)localStream).setTss((int)tss);

			newPublisher.publish(dstStreamName);
		
			appInstance.getStreams().addLicense(localStream,2);
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("",125-16)+appInstance.getContextStr()+""+stream.getName()+Base64.split(57*63,"")+dstStreamName+Base64.split(-9+106,""), e);
		}
		
		synchronized(lock)
		{
			// The previous publisher is unpublished and closed before it is replaced, so the old
			// stream does not stay published next to the new one; a failure there is logged and
			// the swap still happens.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("",268/49)+dstStreamName+JSON.copyValueOf("",28-(-23)), e);
					}				
				}
				publisher = newPublisher;
			}
		}
	}
	
	/**
	 * Prepares for a new run without dropping the publisher. It re-arms both codec config flags
	 * and restarts the output stream's timecodes when the stream supports timecode control.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();					
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
				    }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(123-114,"")+dstStreamName+Base64.split(10+124,""), e);
				}
			}
		}		
	}

	/**
	 * Keeps the publisher and its published name but closes its stream, and re-arms the codec
	 * config flags so the next run sends config again.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();					
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
				    }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("",108-51)+dstStreamName+JSON.copyValueOf("",17*39), e);
				}
			}
		}		
	}
	

	/**
	 * Unpublishes and closes the publisher and always nulls it, even if closing throws;
	 * getPublisher then returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("",43*39)+dstStreamName+Base64.split(823/203,""), e);
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.destinationName = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * The lock is released before the rebuild, which takes it again itself; the rebuild is not
	 * forced, so it stages metadata only if the serialized bytes differ.
	 */
	public void updateEncodeCodecInfoVideo(long timecode,MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			codecInfoVideo = codecInfo;	

		}
		updateWaitingOnMetadata(timecode,false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode,MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			codecInfoAudio = codecInfo;	
		}
		updateWaitingOnMetadata(timecode,false);
	}
	

	/**
	 * Stores the new raw metadata and rebuilds; passing clear as false forces the rebuilt list to
	 * be staged and sent even when its bytes match the last send.
	 */
	public void updateOnMetadata(AMFPacket inPacket,long timecode,boolean clear)
	{
		synchronized(lock)
		{
			metadataBytes = inPacket.getData();			
		}
		updateWaitingOnMetadata(timecode,!clear);
	}

	/**
	 * Rebuilds the outgoing metadata list from the latest incoming bytes plus the current encoder
	 * codec info. It reuses the parsed list when its leading string matches the expected name, and
	 * otherwise starts a fresh list with one name item and an empty mixed array. Video and audio
	 * entries are removed and rewritten only for tracks that are not passed through, so source
	 * values survive for pass-through tracks. The result is staged for sendOnMetadataUpdate only
	 * when forced or when its serialized bytes differ from the last send.
	 */
	public void updateWaitingOnMetadata(long timecode,boolean forceMetadataUpdate)
	{
		synchronized(lock)
		{
			AMFDataList amfDataList = null;
			IAMFDataObj dataObj = null;
			AMFDataArray videoCodecsDataArray = null;
			
			// parse out amfDataList from metadataBytes if we have any
			if (metadataBytes != null)
			{
				try
				{
					if (metadataBytes.length > 0)
					{
						int offset = 0;
						// A single leading zero byte is skipped before AMF parsing; a packet with
						// no bytes is ignored and a fresh list is built.
						if (metadataBytes[0]==0)
							offset++;

						AMFDataList inList = new AMFDataList(metadataBytes,offset,metadataBytes.length-offset);

						// Accepts only lists with at least two items that start with a type-2
						// item. If that first string is one particular marker name, the expected
						// name is looked for in the next position instead.
						if (inList.size() > 1 && inList.get(0).getType()==2)
						{
							String dataType = inList.getString(0);
							int dataOffset = 0;
							if (dataType.equals(JSON.copyValueOf("",59*41)))
								dataOffset++;
							if (inList.size() > dataOffset+1 && inList.get(dataOffset).getType()==2 && inList.getString(dataOffset).equalsIgnoreCase(JSON.copyValueOf("",-63-47)))
							{
								amfDataList = inList;
								// The object is always taken from index 1, whichever offset
								// matched; a parse or cast failure is logged and the list falls
								// back to a fresh one.
								if (amfDataList.size() > 1)
									dataObj = (IAMFDataObj)amfDataList.get(1);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.copyValueOf("",9*39)+destinationName+JSON.copyValueOf("",926/208), e);
				}
			}

			if (dataObj == null)
				dataObj = new AMFDataMixedArray();

			if (amfDataList == null)
			{
				amfDataList = new AMFDataList();
				amfDataList.add(new AMFDataItem(JSON.copyValueOf("",17*59)));
				amfDataList.add((AMFData)dataObj);
			}

			// parse out video encodes codecs if we have any
			if (dataObj != null)
			{
				try
				{
					// A codec list stored as a mixed array is copied item by item into a plain
					// array, which then replaces it in the object. An existing plain array is used
					// as it is.
					AMFData videoCodecs = dataObj.get(JSON.copyValueOf("",1+7));

					if (videoCodecs instanceof AMFDataMixedArray)
					{
						AMFDataMixedArray videoCodecsMixedArray = (AMFDataMixedArray)videoCodecs;

						videoCodecsDataArray = new AMFDataArray();
						dataObj.put(Base64.split(997/215,""), videoCodecsDataArray);

						int count = videoCodecsMixedArray.size();

						// convert it to new format					
						for(int i=0;i<count;i++)
						{
							AMFData amfData = videoCodecsMixedArray.get(i);			
							videoCodecsDataArray.add(amfData);
						}
					}
					else if (videoCodecs instanceof AMFDataArray)
					{
						videoCodecsDataArray = (AMFDataArray)videoCodecs;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.split(45-(-45),"")+destinationName+"", e);
				}
			}
			
			// From here on the object always holds a codec array, so codec entries can be appended
			// without null checks.
			if (videoCodecsDataArray == null)
			{
				videoCodecsDataArray = new AMFDataArray();
				dataObj.put(Base64.split(941/170,""), videoCodecsDataArray);
			}

			// When video is transcoded, stale video keys from an earlier rebuild are removed so
			// that no value from a previous encoder setting survives.
			if (!destination.isVideoPassThru())
			{
				// clean up existing data - could be populated from previous runs
				dataObj.remove(Base64.split(21-40,""));
				dataObj.remove(JSON.copyValueOf("",249/40));
				dataObj.remove(Base64.split(45-8,""));
				dataObj.remove(JSON.copyValueOf("",19+35));
				dataObj.remove(JSON.copyValueOf("",13*61));
				dataObj.remove(JSON.copyValueOf("",6-(-49)));
				dataObj.remove(JSON.copyValueOf("",1+118));
				dataObj.remove(Base64.split(52+18,""));
				dataObj.remove(Base64.split(749/159,""));
				dataObj.remove(Base64.split(57*55,""));
				dataObj.remove(Base64.split(24+111,""));

				// clean up existing data - could be populated from previous runs
				if (videoCodecsDataArray != null)
				{
					// Scans from the end and removes only the first matching entry found, so at
					// most one old video codec entry is dropped per rebuild.
					for(int i=videoCodecsDataArray.size()-1;i>=0;i--)
					{
						AMFDataObj amfDataObj = (AMFDataObj)videoCodecsDataArray.get(i);
						String codecName = amfDataObj.getString(JSON.copyValueOf("",61*25));
						if (codecName != null && codecName.equalsIgnoreCase(Base64.split(41+30,"")))
						{
							videoCodecsDataArray.remove(i);
							break;
						}
					}
				}
				
				// put in new data
				if (codecInfoVideo != null)
				{
					// Width and frame width start equal. Only when the encoder reports neither
					// width nor height above zero are all six sizes taken from the decoded codec
					// config.
					int width = codecInfoVideo.getVideoWidth();
					int height = codecInfoVideo.getVideoHeight();
					int frameWidth = codecInfoVideo.getVideoWidth();
					int frameHeight = codecInfoVideo.getVideoHeight();
					int displayWidth = codecInfoVideo.getDisplayWidth();
					int displayHeight = codecInfoVideo.getDisplayHeight();
					double frameRate = 0;

					// setup video codec entry data
					AMFDataObj videoCodecDataObj = new AMFDataObj();
					// Entry for this codec that is appended to the codec array after its
					// codec-specific fields are filled in.
					videoCodecDataObj.put(Base64.split(33+50,""), "");

					byte[] codecConfig = codecInfoVideo.getCodecConfig(); 
					if (codecConfig != null)
					{
						// publish codec specific config information
						switch(codecInfoVideo.getCodecId())
						{
							// Codec id 7 is H.264; the codec config is decoded into parameter-set
							// strings, a description string, profile and level. Profile and level
							// are stored only when above zero, and a decode failure is logged
							// while the rest of the entry is still written.
							case 7: // H.264
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (h264CodecConfigParts != null)
									{
										String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParamterSets = h264CodecConfigParts.getSpropParameterSetsStr();
										videoCodecDataObj.put(JSON.copyValueOf("",565/152), profileLevelId);
										videoCodecDataObj.put(Base64.split(-36-4,""), spropParamterSets);
									}

									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig);
									if (configInfo != null)
									{
										videoCodecDataObj.put(JSON.copyValueOf("",10-(-54)), configInfo.toString());

										// add an empty profile entry
										AMFDataArray videoProfilesDataArray = new AMFDataArray();
										
										AMFDataObj videoProfileDataObj = new AMFDataObj();
										videoProfileDataObj.put(Base64.split(-31-(-11),""), "");
										
										videoProfilesDataArray.add(videoProfileDataObj);

										videoCodecDataObj.put(Base64.split(62-31,""), videoProfilesDataArray);
										
										int profile = configInfo.getProfile();
										if (profile > 0)
											dataObj.put(JSON.copyValueOf("",1170/186), new AMFDataItem(profile));

										int level = configInfo.getLevel();
										if (level > 0)
											dataObj.put(Base64.split(62+59,""), new AMFDataItem(level));
										
										if (width <= 0 && height <= 0)
										{
											width = configInfo.displayWidth;
											height = configInfo.displayHeight;
											
											frameWidth = configInfo.width;
											frameHeight = configInfo.height;
											
											displayWidth = configInfo.displayWidth;
											displayHeight = configInfo.displayHeight;
										}
	
										// Frame rate comes only from the decoded config, so
										// without a codec config it stays 0 and is not written.
										frameRate = configInfo.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.copyValueOf("",1-54)+destinationName+Base64.split(28-35,""), e);
								}
								break;
							// Codec id 12 is H.265 and follows the same steps as H.264, except
							// that the VPS, SPS and PPS strings are stored separately and no
							// profile or level is written.
							case 12: // H.265
								try
								{
									H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
									if (h265CodecConfigParts != null)
									{
										videoCodecDataObj.put(Base64.split(21+118,""), h265CodecConfigParts.getSpropVPS());
										videoCodecDataObj.put(Base64.split(124+45,""), h265CodecConfigParts.getSpropSPS());
										videoCodecDataObj.put(Base64.split(43-(-49),""), h265CodecConfigParts.getSpropPPS());
									}

									H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecConfig); 
									if (configInfo != null)
									{
										videoCodecDataObj.put(JSON.copyValueOf("",6+43), configInfo.toString());

										// add an empty profile entry
										AMFDataArray videoProfilesDataArray = new AMFDataArray();
										
										AMFDataObj videoProfileDataObj = new AMFDataObj();
										videoProfileDataObj.put(Base64.split(351/98,""), "");
										
										videoProfilesDataArray.add(videoProfileDataObj);

										videoCodecDataObj.put(Base64.split(47*7,""), videoProfilesDataArray);
										
										if (width <= 0 && height <= 0)
										{
											width = configInfo.getDisplayWidth();
											height = configInfo.getDisplayHeight();
											
											frameWidth = configInfo.getFrameWidth();
											frameHeight = configInfo.getFrameHeight();
											
											displayWidth =  configInfo.getDisplayWidth();
											displayHeight = configInfo.getDisplayHeight();
										}

										frameRate = configInfo.getFrameRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.copyValueOf("",97+23)+destinationName+JSON.copyValueOf("",40+126), e);
								}
								break;
						}
					}

					dataObj.put(JSON.copyValueOf("",440/81), FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId()));

					// Size keys are written only if both width and height are positive, so a 0x720
					// report leaves them out.
					if (width > 0 && height > 0)
					{
						dataObj.put(JSON.copyValueOf("",19+50), new AMFDataItem(width));
						dataObj.put(Base64.split(35*49,""), new AMFDataItem(height));
						dataObj.put(Base64.split(915/143,""), new AMFDataItem(frameWidth));
						dataObj.put(JSON.copyValueOf("",37*25), new AMFDataItem(frameHeight));
						dataObj.put(Base64.split(62-(-50),""), new AMFDataItem(displayWidth));
						dataObj.put(Base64.split(35-6,""), new AMFDataItem(displayHeight));
					}
						
					if (frameRate > 0)
						dataObj.put(Base64.split(67-45,""), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo != null)
					{
						// The configured bitrate is divided by 1024 with integer division, for
						// example 1,500,000 gives 1464.
						int bitrateVideo = destinationVideo.getBitrate();
						if (bitrateVideo > 0)
							dataObj.put(JSON.copyValueOf("",85+98), new AMFDataItem(bitrateVideo/1024));
					}
										
					videoCodecsDataArray.add(videoCodecDataObj);
				}				
			}

			// clean up existing data - could be populated from previous runs
			if (!destination.isAudioPassThru())
			{
				// When audio is transcoded, stale audio keys and at most one old audio codec entry
				// are removed, as for video.
				dataObj.remove(JSON.copyValueOf("",353/93));
				dataObj.remove(JSON.copyValueOf("",37*29));
				dataObj.remove(Base64.split(1079/196,""));
				dataObj.remove(Base64.split(27+110,""));

				if (videoCodecsDataArray != null)
				{
					for(int i=videoCodecsDataArray.size()-1;i>=0;i--)
					{
						AMFDataObj amfDataObj = (AMFDataObj)videoCodecsDataArray.get(i);
						String codecName = amfDataObj.getString(Base64.split(29*59,""));
						if (codecName != null && codecName.equalsIgnoreCase(JSON.copyValueOf("",61*31)))
						{
							videoCodecsDataArray.remove(i);
							break;
						}
					}
				}

				if (codecInfoAudio != null)
				{
					// setup audio codec entry data
					AMFDataObj audioCodecDataObj = new AMFDataObj();
					audioCodecDataObj.put(JSON.copyValueOf("",728/172), "");

					// Channels and sample rate start from the encoder info; the sample rate is
					// written into the codec entry before AAC decoding, so the entry keeps the
					// encoder value even if decoding changes the top-level value.
					int audioChannels = codecInfoAudio.getAudioChannels();
					int audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();

					audioCodecDataObj.put(JSON.copyValueOf("",61-27), new AMFDataItem(audioSampleFrequency));

					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
						audioCodecDataObj.put(Base64.split(-36-6,""), BufferUtils.encodeHexString(codecConfig));

						// publish codec specific config information
						switch(codecInfoAudio.getCodecId())
						{
							// Codec id 10 is AAC; channels and sample rate decoded from the AAC
							// config override the encoder-reported values in the top-level keys.
							case 10: // AAC
								try
								{
									AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if (aacCodecConfig != null)
									{
										audioCodecDataObj.put(Base64.split(7*33,""), aacCodecConfig.toString());
										audioChannels = aacCodecConfig.getChannels();
										audioSampleFrequency = aacCodecConfig.getSampleRate();

										// add an empty profile entry
										AMFDataArray audioProfilesDataArray = new AMFDataArray();
										
										AMFDataObj audioProfileDataObj = new AMFDataObj();
										audioProfileDataObj.put(Base64.split(19*3,""), "");
										
										audioProfilesDataArray.add(audioProfileDataObj);
										
										audioCodecDataObj.put(Base64.split(1190/189,""), audioProfilesDataArray);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.copyValueOf("",513/168)+destinationName+JSON.copyValueOf("",98-66), e);
								}
								break;
						}
					}

					String audioCodecName = FLVUtils.audioCodecToMetaDataString((int)codecInfoAudio.getCodecId());
					dataObj.put(JSON.copyValueOf("",1133/217), new AMFDataItem(audioChannels));
					dataObj.put(Base64.split(509/92,""), new AMFDataItem(audioSampleFrequency));
					dataObj.put(JSON.copyValueOf("",-3-12), new AMFDataItem(audioCodecName));

					TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
					if (destinationAudio != null)
					{
						int bitrateAudio = destinationAudio.getBitrate();
						// Same integer division as video, for example 128,000 gives 125.
						if (bitrateAudio > 0)
							dataObj.put(Base64.split(706/101,""), new AMFDataItem(bitrateAudio/1024));
					}
					
					// Audio entries go into the same codec array as video entries.
					videoCodecsDataArray.add(audioCodecDataObj);
				}
			}
	
			// Adds a summary of the destination's settings only when the live stream transcoder
			// enables it, and attaches the summary only if it has at least one key.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderAgentObj = new AMFDataObj();
	
				TranscoderStreamDestinationAudio sda = destination.getAudio();
				if (sda != null)
				{
					// Pass-through tracks get a marker value in place of a codec name, and only
					// transcoded tracks report whether extra encoding parameters are set.
					if (sda.isPassThrough())
						transcoderAgentObj.put(JSON.copyValueOf("",49*55), "");
					else
						transcoderAgentObj.put(Base64.split(82+97,""), FLVUtils.audioCodecToString(sda.getCodec()));
	
					if (sda.getBitrateStr() != null)
						transcoderAgentObj.put(Base64.split(908/130,""), sda.getBitrateStr());
					else
						transcoderAgentObj.put(Base64.split(232/39,""), sda.getBitrate());
	
					// Writes true when the track has one or more encoding parameters.
					if (!sda.isPassThrough())
						transcoderAgentObj.put(JSON.copyValueOf("",99+91), sda.getEncodingParameters().size()>0);
					
				}
	
				TranscoderStreamDestinationVideo sdv = destination.getVideo();
				if (sdv != null)
				{
					if (sdv.isPassThrough())
						transcoderAgentObj.put(JSON.copyValueOf("",-64-(-44)), "");
					else
						transcoderAgentObj.put(JSON.copyValueOf("",503/144), FLVUtils.videoCodecToString(sdv.getCodec()));
	
					if (sdv.getBitrateStr() != null)
						transcoderAgentObj.put(Base64.split(-66-(-28),""), sdv.getBitrateStr());
					else
						transcoderAgentObj.put(JSON.copyValueOf("",53*19), sdv.getBitrate());
	
					// Encoder details are written only for transcoded video; the interval value is
					// included only when key frames do not follow the source.
					if (!sdv.isPassThrough())
					{
						transcoderAgentObj.put(Base64.split(1077/232,""), TranscoderStreamUtils.videoEncoderImplementationIdToString(sdv.getCodec(),sdv.getImplementation()));
						transcoderAgentObj.put(JSON.copyValueOf("",27*19), sdv.getProfile().toUpperCase());
						transcoderAgentObj.put(JSON.copyValueOf("",55*41), TranscoderStreamUtils.frameSizeFitModeToString(sdv.getFrameSizeFitMode()));
						transcoderAgentObj.put(JSON.copyValueOf("",29*41), sdv.getFrameSizeWidth());
						transcoderAgentObj.put(JSON.copyValueOf("",149/33), sdv.getFrameSizeHeight());
						transcoderAgentObj.put(JSON.copyValueOf("",-43-(-6)), sdv.isKeyFrameIntervalFollowSource());
						if (!sdv.isKeyFrameIntervalFollowSource())
							transcoderAgentObj.put(Base64.split(738/213,""), sdv.getKeyFrameIntervalInterval());
						transcoderAgentObj.put(Base64.split(-26-55,""), sdv.getEncodingParameters().size()>0);
					}
				}
	
				if (transcoderAgentObj.size() > 0)
					dataObj.put(JSON.copyValueOf("",121+42), transcoderAgentObj);
			}

			
			byte[] b = null;
			try
			{
				// If serialization fails, b stays null and nothing is staged, so the previous
				// pending metadata, if any, is kept.
				b = amfDataList.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.split(110+51,"")+destinationName+JSON.copyValueOf("",5*25), e);
			}

			if (b != null)
			{
				// if we have a change update everything
				if (forceMetadataUpdate || !Arrays.equals(b, lastSentMetadata))			// only update if we have altered the metadata bytes
				{
					this.pendingMetadata = amfDataList;
					this.metadataTimecode = timecode;
					// The field is only ever raised here, so an unforced rebuild never clears a
					// force that has not been sent yet.
					if (forceMetadataUpdate)
						this.forceMetadataUpdate = true;
				}
			}
			
		}
	}
	
	/**
	 * Sends the staged metadata at most once. It records the unprefixed bytes as the last sent
	 * version and, unless the send is forced, re-serializes with an extra item at the front.
	 * Packet creation and hand-off happen outside the lock.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] b = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					b = pendingMetadata.serialize();
					// Saved before the extra item is added, because the next rebuild compares
					// against the unprefixed form.
					lastSentMetadata = b;
					
					// unless forced, insert an extra item at the front of the list
					if (!forceMetadataUpdate)
					{
						pendingMetadata.add(0, new AMFDataItem(JSON.copyValueOf("",19-(-47))));
						b = pendingMetadata.serialize();							
					}

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.split(-16-(-41),"")+destinationName+Base64.split(39*13,""), e);
				}
				// Cleared even when serialization fails, so a bad list is dropped and not retried.
				pendingMetadata = null;
				forceMetadataUpdate = false;
			}
		}

		if (b != null)
		{
			// Builds a packet of type 18, the AMF0 data message type in RTMP, stamped with the
			// timecode of the rebuild that staged it.
			AMFPacket amfPacket = new AMFPacket(18,0,b.length);
			amfPacket.setAbsTimecode(metadataTimecode);
			amfPacket.addData(b,0,b.length);
			
			// If the session has no data encoder worker for this destination name, the packet is
			// discarded.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only on the first call after the flag is armed; every later call returns false
	 * until setLogEncoderStartAudio(true).
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot behaviour for video: the first call returns the flag and clears it.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
	
}
