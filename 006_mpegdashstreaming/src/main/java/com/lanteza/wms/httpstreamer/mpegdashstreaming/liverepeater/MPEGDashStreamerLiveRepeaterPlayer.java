/*
 * Pulls buffered MPEG-DASH repeater items from a stream's live packetizer and writes them to an
 * output stream, either framed by a WOWZ session or as chunked messages with a compact binary
 * header. init records the stream, the packetizer and repeater names, and the app instance. The
 * first play call locks the repeater streams when the app instance holds a packetizer under the
 * repeater name, and close unlocks them. Each play call sizes the work buffer, fetches the items
 * after lastSequence, sends them through sendRepeaterItems and packetOutput, then advances
 * lastSequence. Errors are logged with a context string built once in init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<MPEGDashStreamerLiveRepeaterPlayer> clazz = MPEGDashStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * This is the sequence passed to the packetizer on the next fetch. It is reset to -1 whenever
	 * the packetizer id changes.
	 */
	private long lastSequence = -1L;
	/**
	 * This is a scratch buffer for the message headers that packetOutput writes into it, up to 12
	 * bytes. It grows but never shrinks.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * This is the id of the packetizer that was read last, and it stays -1 until the first one is
	 * found.
	 */
	private int packetizerId = -1;
	private boolean packetizerAvailable = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean containsPacketizer = false;
	
	private IApplicationInstance appInstance = null;
	
	private boolean firstPlay = true;

	private String contextStr = "";
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap subscriber)
	{
		super.init(stream, subscriber);
		
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = subscriber.getAppInstance();
		containsPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}
	
	/**
	 * The buffer is reallocated only when it is missing or too small. For example, a 4096-byte
	 * buffer is kept when the chunk size drops to 1024.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean newBuffer = false;

		if (workBuffer == null)
	    	newBuffer = true;
	   	else if (workBuffer.length < sendChunkSize)
	   		newBuffer = true;
	   
	    if (newBuffer)
	    	workBuffer = new byte[sendChunkSize];
	}

	public int play(IMediaStream streamToPlay, OutputStream outputStream, AMFObj audioCodecObj, AMFObj videoCodecObj, AMFObj FLVHeader, long[] timecode)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj audioCodecObj, AMFObj videoCodecObj, AMFObj FLVHeader, long[] timecode)
	{
		int len = 0;
		
		// The repeater-stream lock is taken once, on the first play call rather than in init, and
		// is released in close.
		if (firstPlay)
		{
			if (containsPacketizer)
			{
				String streamName = mediaStream.getName();
				String streamNameExt = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String password = JSON.copyValueOf("", 16 - 14);
				streamLock.lockRepeaterStreams(streamNameExt, appInstance, packetizerName, repeaterName, password);
			}
			
			firstPlay = false;
		}
		
		// allocate sending buffer
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer repeaterPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// With no packetizer, nothing is sent and 0 is returned, while lastSequence and
			// packetizerId are kept so that later calls can try again.
			if (repeaterPacketizer == null)
			{
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
				}
			}
			else if (repeaterPacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerAvailable = true;
				
				List<MPEGDashRepeaterHolder> packetizerRepeaterItems = new ArrayList<MPEGDashRepeaterHolder>();

				int packetizerId = repeaterPacketizer.getLiveStreamPacketizerId();
				// When a packetizer with a different id appears, reading starts again from -1. A
				// control message is queued ahead of its items; its text depends on whether a
				// previous id above 0 was seen.
				if (this.packetizerId != packetizerId)
				{
					this.lastSequence = -1L;
					packetizerRepeaterItems.add(MPEGDashRepeaterHolder.createRepeaterMessage(this.packetizerId > 0 ? Base64.split(95 + 93, "") : Base64.split(581 / 87, "")));
				}
				this.packetizerId = packetizerId;

				LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)repeaterPacketizer;
				packetizer.getRepeaterItemsMPEGDash(packetizerRepeaterItems, lastSequence);
				
				int n = packetizerRepeaterItems.size();
				if (n > 0)
				{
					len += sendRepeaterItems(packetizerRepeaterItems, outputStream, audioCodecObj, videoCodecObj, FLVHeader, timecode);
					
					// For example, if the items end at sequence 41, the next fetch asks from 42
					// onward.
					this.lastSequence = packetizerRepeaterItems.get(n - 1).getSequence() + 1;
					packetizer.repeaterItemsMPEGDashflushed();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.split(-42 - -6, "") + getContextStr() + JSON.copyValueOf("", 37 - 30), e);
		}
		
		return len;
	}

	public boolean play(IMediaStream streamToPlay)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Items whose serialize returns null are skipped. The video codec AMFObj carries the header
	 * state for every item. An exception stops the remaining items, but the byte count sent so far
	 * is still returned.
	 */
	private final int sendRepeaterItems(List<MPEGDashRepeaterHolder> packetizerRepeaterItems, OutputStream outpuStream, AMFObj audioCodecObj, AMFObj videoCodecObj, AMFObj flvHeader, long[] timecode)
	{
		int len = 0;

		try
		{
			for (MPEGDashRepeaterHolder item : packetizerRepeaterItems)
			{
				MPEGDashRepeaterHolderSerialized serializedObj = item.serialize();
				if (serializedObj == null)
					continue;

				len += packetOutput(outpuStream, serializedObj.getHeader(), serializedObj.getHoffset(), serializedObj.getHlen(), serializedObj.getData(), serializedObj.getDoffset(), serializedObj.getDlen(),
						serializedObj.getTimecode(), serializedObj.getType(), videoCodecObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.split(55 * 21, "") + getContextStr() + JSON.copyValueOf("", 43 - 35), e);
		}

		return len;
	}

	public int packetOutput(OutputStream out, byte[] headerBuf, int hoffset, int hlen, byte[] dataBuf, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] workBuf, int chunkSizeMax)
	{
		int len = 0;

		try
		{
			// A protocol value of 4 selects WOWZ session framing. Any other value builds the
			// chunked header by hand in workBuf.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int chunkStreamId = amfObj.getId();
			int src = 1;
			int packetSize = hlen + dlen;

			boolean newPacket = false;
			IFasterByteArrayWriteReference writeReference = null;

			if (out instanceof IFasterByteArrayWriteReference)
				writeReference = (IFasterByteArrayWriteReference)out;

			// A new packet carries an absolute timecode and all others carry a delta. For example,
			// with a previous absolute time of 1000, a timecode of 1040 sends 40, while 900 goes
			// backwards, so it starts a new packet and sends 900.
			if (amfObj.isNew())
				newPacket = true;
			else if (timecode < amfObj.getAbsTimecode())
				newPacket = true;
			long relTimecodeLong = newPacket ? timecode : (timecode - amfObj.getAbsTimecode());

			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setNew(false);

			// timecode truncated to 24 bits, all bits set is mapped to zero
			long timecode24 = relTimecodeLong & 0xFFFFFFL;
			if (timecode24 == 16777215L)
				timecode24 = 0L;

			// The header goes through the WOWZ session, then the header and data bytes are written
			// whole, without chunking. len counts the session's bytes plus packetSize.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = chunkStreamId;
				header.timecode = relTimecodeLong;
				header.isTimecodeAbs = newPacket;
				header.size = packetSize;
				header.type = type;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(newPacket ? 0L : relTimecodeLong);
				amfObj.setLastSentAbsTimecode(newPacket);
				amfObj.setSrc(src);

				len += wowzSession.sendStart(out);
				len += wowzSession.writeHeader(out, header);

				if (packetSize > 0)
				{
					if (writeReference != null)
					{
						if (hlen > 0)
							writeReference.write(headerBuf, hoffset, hlen, true);
						if (dlen > 0)
							writeReference.write(dataBuf, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(headerBuf, hoffset, hlen);
						if (dlen > 0)
							out.write(dataBuf, doffset, dlen);
					}

					len += packetSize;
				}

				len += wowzSession.sendStop(out);

			}
			else
			{
				// workBuf is laid out as follows: byte 0 holds the chunk stream id, bytes 1 to 3
				// the timecode, bytes 4 to 6 the big-endian size and byte 7 the type. The header
				// is 8 bytes long, or 12 when the source id follows.
				int amfHeaderLen = 0;
				boolean allBitsSet = false;

				// chunk stream id
				workBuf[0] = (byte)(0xFF & chunkStreamId);

				// 24-bit timecode
				if (timecode24 >= 16777215L)
				{
					workBuf[1] = (byte)(0xFF);
					workBuf[2] = (byte)(0xFF);
					workBuf[3] = (byte)(0xFF);
					allBitsSet = true;
				}
				else
				{
					workBuf[1] = (byte)(0xFFL & timecode24 >> 16);
					workBuf[2] = (byte)(0xFFL & timecode24 >> 8);
					workBuf[3] = (byte)(0xFFL & timecode24);
				}

				// packet size
				workBuf[4] = (byte)(0xFF & packetSize >> 16);
				workBuf[5] = (byte)(0xFF & packetSize >> 8);
				workBuf[6] = (byte)(0xFF & packetSize);

				// message type
				workBuf[7] = (byte)type;

				amfHeaderLen += 8;

				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(newPacket ? 0L : relTimecodeLong);

				// source id, little-endian
				if (newPacket || amfObj.getSrc() != src)
				{
					workBuf[8] = (byte)(0xFF & src);
					workBuf[9] = (byte)(0xFF & src >> 8);
					workBuf[10] = (byte)(0xFF & src >> 16);
					workBuf[11] = (byte)(0xFF & src >> 24);
					amfHeaderLen += 4;

					amfObj.setSrc(src);
				}

				amfObj.setLastSentAbsTimecode(newPacket);

				// Chunk stream ids of 64 and above replace byte 0 with a 2- or 3-byte prefix, and
				// workBuf is then written from index 1. For example, id 400 gives tmp 336, which
				// needs 3 bytes, 80 and then 1, so len adds amfHeaderLen plus 2.
				if (chunkStreamId >= 64)
				{
					int tmp = chunkStreamId - 64;
					if (tmp > 255)
					{
						byte[] buf = new byte[3];
						if (amfHeaderLen < 12)
							buf[0] = (byte)(64 + (3 - 2));

						buf[1] = (byte)(0xFF & tmp);
						buf[2] = (byte)(0xFF & tmp >> 8);

						if (writeReference != null)
						{
							writeReference.write(buf, 0, 3, true);
	
							byte[] workBufCopy = new byte[amfHeaderLen - 1];
							System.arraycopy(workBuf, 1, workBufCopy, 0, amfHeaderLen - 1);

							writeReference.write(workBufCopy, 0, workBufCopy.length, true);
						}
						else
						{
							out.write(buf, 0, 3);
							out.write(workBuf, 1, amfHeaderLen - 1);
						}

						len += amfHeaderLen + 3 - 1;
					}
					else
					{
						byte[] buf = new byte[2];
						if (amfHeaderLen < 12)
							buf[0] = (byte)(64 + (2 - 2));

						buf[1] = (byte)(0xFF & tmp);

						if (writeReference != null)
						{
							writeReference.write(buf, 0, 2, true);
							
							byte[] workBufCopy = new byte[amfHeaderLen - 1];
							System.arraycopy(workBuf, 1, workBufCopy, 0, amfHeaderLen - 1);
							
							writeReference.write(workBufCopy, 0, workBufCopy.length, true);
						}
						else
						{
							out.write(buf, 0, 2);
							out.write(workBuf, 1, amfHeaderLen - 1);
						}

						len += amfHeaderLen + 2 - 1;
					}
				}
				else
				{
					// For ids below 64 with an 8-byte header, 0x40 is ORed into byte 0, so id 3
					// becomes 0x43. A 12-byte header leaves byte 0 unchanged.
					if (amfHeaderLen < 12)
						workBuf[0] |= 0x40;

					if (writeReference != null)
					{
						byte[] buf = new byte[amfHeaderLen];
						System.arraycopy(workBuf, 0, buf, 0, amfHeaderLen);

						writeReference.write(buf, 0, buf.length, true);
					}
					else
					{
						out.write(workBuf, 0, amfHeaderLen);
					}

					len += amfHeaderLen;
				}

				// When the 24-bit field is all ones, the full relative timecode follows as 4
				// big-endian bytes.
				if (allBitsSet)
				{
					workBuf[0] = (byte)(0xFFL & relTimecodeLong >> 24);
					workBuf[1] = (byte)(0xFFL & relTimecodeLong >> 16);
					workBuf[2] = (byte)(0xFFL & relTimecodeLong >> 8);
					workBuf[3] = (byte)(0xFFL & relTimecodeLong);

					if (writeReference != null)
					{
						byte[] buf = new byte[4];
						System.arraycopy(workBuf, 0, buf, 0, 4);

						writeReference.write(buf, 0, buf.length, true);
					}
					else
					{
						out.write(workBuf, 0, 4);
					}

					len = 4;
				}

				// The payload is sent in chunks of at most chunkSizeMax bytes, header bytes first
				// and then data. For example, hlen 10, dlen 300 and a chunk size of 128 give
				// 10+118, then 128, then 54. A continuation marker comes before each chunk after
				// the first.
				if (packetSize > 0)
				{
					int end = hlen + dlen;
					int hptr = 0;
					int dptr = 0;
					int skip = 0;

					while (true)
					{
						if (hptr + dptr > 0)
						{
							if (chunkStreamId >= 64)
							{
								int tmp = chunkStreamId - 64;

								if (tmp > 255)
								{
									// The continuation marker is 64*3+1, which is 0xC1, for the
									// 3-byte id form, and 0xC0 for the 2-byte form. Ids below 64
									// OR 0xC0 into a single byte.
									workBuf[0] = (byte)(64 * 3 + (3 - 2));
									workBuf[1] = (byte)(0xFF & tmp);
									workBuf[2] = (byte)(0xFF & tmp >> 8);

									if (writeReference != null)
									{
										byte[] buf = new byte[3];
										System.arraycopy(workBuf, 0, buf, 0, 3);
			
										writeReference.write(buf, 0, buf.length, true);
									}
									else
									{
										out.write(workBuf, 0, 3);
									}
									
									len += 3;
								}
								else
								{
									workBuf[0] = (byte)(64 * 3 + (2 - 2));
									workBuf[1] = (byte)(0xFF & tmp);

									if (writeReference != null)
									{
										byte[] buf = new byte[2];
										System.arraycopy(workBuf, 0, buf, 0, 2);

										writeReference.write(buf, 0, buf.length, true);
									}
									else
									{
										out.write(workBuf, 0, 2);
									}

									len += 2;
								}
							}
							else
							{
								workBuf[0] = (byte)(0xFF & chunkStreamId | 0xC0);

								if (writeReference != null)
								{
									byte[] buf = new byte[1];
									System.arraycopy(workBuf, 0, buf, 0, 1);

									writeReference.write(buf, 0, buf.length, true);
								}
								else
								{
									out.write(workBuf, 0, 1);
								}

								len += 1;
							}

							// extended timecode
							if (allBitsSet)
							{
								workBuf[0] = (byte)(0xFFL & relTimecodeLong >> 24);
								workBuf[1] = (byte)(0xFFL & relTimecodeLong >> 16);
								workBuf[2] = (byte)(0xFFL & relTimecodeLong >> 8);
								workBuf[3] = (byte)(0xFFL & relTimecodeLong);

								if (writeReference != null)
								{
									byte[] buf = new byte[4];
									System.arraycopy(workBuf, 0, buf, 0, 4);
									writeReference.write(buf, 0, buf.length, true);
								}
								else
								{
									out.write(workBuf, 0, 4);
								}

								len = 4;
							}

						}

						// Each chunk takes the smaller of chunkSizeMax and the bytes still unsent.
						// chunkSizeMax must be positive, or the loop never advances.
						skip = chunkSizeMax;

						if (skip > (hlen + dlen) - (hptr + dptr))
							skip = (hlen + dlen) - (hptr + dptr);

						if (skip > 0)
						{
							// A chunk may straddle the boundary: it first finishes the remaining
							// header bytes, and whatever room is left is filled from the data.
							if (hptr < hlen)
							{
								int hghlen = skip;
								if (hghlen > hlen - hptr)
									hghlen = hlen - hptr;

								if (writeReference != null)
									writeReference.write(headerBuf, hoffset + hptr, hghlen, true);
								else
									out.write(headerBuf, hoffset + hptr, hghlen);

								hptr += hghlen;

								len += hghlen;

								skip -= hghlen;
							}

							if (skip > 0)
							{
								if (dptr < dlen)
								{
									int dghlen = skip;

									if (dghlen > dlen - dptr)
										dghlen = dlen - dptr;

									if (writeReference != null)
										writeReference.write(dataBuf, doffset + dptr, dghlen, true);
									else
										out.write(dataBuf, doffset + dptr, dghlen);

									dptr += dghlen;

									len += dghlen;

									skip -= dghlen;
								}
							}
						}

						// The loop ends once the header and data pointers together cover hlen plus
						// dlen.
						if (hptr + dptr >= end)
							break;
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(JSON.copyValueOf("", 2 + 16) + getContextStr() + JSON.copyValueOf("", 25 * 9), e);
		}

		return len;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
		
	/**
	 * Joins the application name, the instance name and the stream name. Each part sits in its own
	 * try block, so a failure or a null in one leaves the others in place.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e) {}
		
		try
		{
			if (mediaStream != null)
				ret += "" + mediaStream.getName();
		}
		catch (Exception e) {}
		
		return ret;
	}
}
