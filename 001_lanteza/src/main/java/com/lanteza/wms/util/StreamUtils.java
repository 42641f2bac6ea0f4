/*
 * Provides static helpers for media streams: measuring length and bitrate through the media reader
 * chosen for a stream's extension, writing one media message to an output stream, and filling a
 * StreamList from an XML file. Each measuring helper gets a reader from MediaReaderFactory, inits
 * it, queries it and closes it, and returns 0 when no reader exists or a step throws. The two
 * writers use either WOWZ framing or a chunked header-plus-payload layout. They share per-channel
 * state with the caller through the AMFObj, which records the last size, type, timecode and src
 * sent and decides whether the next header carries an absolute time and the src bytes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares only static methods and no fields, so nothing here is shared between calls; per-channel
 * state lives in the AMFObj the caller passes in.
 */
public class StreamUtils
{
	/**
	 * @param stream IMediaStream
	 * @return Return the stream length in seconds
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		// Stays 0 when no reader is configured for the extension or when a step throws, so a zero
		// result does not tell a failure apart from an empty file.
		double availableTime = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String name = stream.getName();

		try
		{
			// get the configured media reader
			IMediaReader baseStream = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			// if there is a media reader
			if (baseStream != null)
			{
				// The reader's getDuration is in milliseconds and is divided by 1000 below, so
				// 90500 becomes 90.5 seconds.
				String streamStoragePath = appInstance.getStreamStoragePath();
				// initialize the media reader
				baseStream.init(appInstance, stream, stream.getExt(), streamStoragePath,stream.getName());
				// get the duration from media reader
				availableTime = (double) baseStream.getDuration() / 1000;
				// close the media reader
				baseStream.close();
			}
		}
		catch (Exception e)
		{
			// The message includes the application instance and stream name, and the exception is
			// passed along; the method then returns whatever availableTime held.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", -22 - -57) + appInstance + "" + name + Base64.split(9 + 33, ""),
					e);
		}

		return availableTime;
	}

	/**
	 * @param stream IMediaStream
	 * @return Return the stream bitrate in bits per second
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		// Bitrate is total bytes times 8 over seconds: a 1,000,000-byte file lasting 8000 ms gives
		// 8.0 s and 1,000,000 bits per second.
		double bitrate = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String name = stream.getName();

		try
		{
			// get the configured media reader
			IMediaReader baseStream = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			// if there is a media reader
			if (baseStream != null)
			{
				// A zero duration leaves bitrate at 0 rather than dividing by zero.
				String streamStoragePath = appInstance.getStreamStoragePath();
				// initialize the media reader
				baseStream.init(appInstance, stream, stream.getExt(), streamStoragePath,stream.getName());
				// get the duration from media reader
				double availableTime = (double) baseStream.getDuration() / 1000;
				// get the file size from media reader
				long totalBytes = baseStream.getLength();
				// calculate the bitrate
				if (availableTime != 0)
					bitrate = (totalBytes * 8) / availableTime;
				// close the media reader
				baseStream.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 61 * 31) + appInstance + "" + name + Base64.split(11 * 9, ""), e);
		}

		return bitrate;
	}
	
	/**
	 * @param appInstance IApplicationInstance
	 * @param streamAndExt String
	 * @return Return the stream length in seconds using the configured media reader
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamAndExt)
	{
		// Unlike the IMediaStream overload, only a name string is given, so the name and extension
		// must be decoded and a stream object built before a reader can be initialized.
		double availableTime = 0;

		// decode the stream and ext		
		String streamAlias = MediaStream.BASE_STREAM_EXT;
		String fileNameWithArguments = "";
		String fileName = null;
		String fileExt = null;
		
		// parts[0] becomes the file name and parts[1] the extension that picks the reader and is
		// passed to its init.
		String[] parts = ModuleUtils.decodeStreamExtension(streamAndExt, streamAlias); 
		fileName = parts[0];
		fileExt = parts[1];
					
		// When the name contains the searched text, the split below is skipped and fileName is
		// kept whole with empty arguments.
		boolean containsToken = fileName.indexOf(JSON.copyValueOf("", -15 - 4))>=0; 
		
		int stpos = fileName.indexOf("");
		if(!containsToken && stpos>=0)
		{
			fileNameWithArguments = fileName.substring(stpos+1);
			fileName = fileName.substring(0, stpos);
		}
		
		try
		{
			// get the configured media reader
			IMediaReader baseStream = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
			// if there is a media reader
			if (baseStream != null)
			{
				// create media stream
				MediaStreamMap streams = appInstance.getStreams();
 				// A MediaStreamDisconnected is initialized and named so that the reader's init
 				// receives a stream object carrying the file name, extension and argument text.
 				IMediaStream baseMediaStream = new MediaStreamDisconnected();
				baseMediaStream.init(streams, 0, new WMSProperties());
				baseMediaStream.setName(fileName, null, fileExt, fileNameWithArguments, 0, -1, 1);
				
 				// initialize the media reader						
				baseStream.init(appInstance, baseMediaStream, fileExt, appInstance.getStreamStoragePath(), fileName);
				// get the duration from media reader
				availableTime = (double) baseStream.getDuration() / 1000;
				// close the media reader
				baseStream.close();
			}
		}
		catch (Exception e)
		{
			// Logs the application instance and file name with the exception; availableTime keeps
			// the value it had.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(82 - 25, "") + appInstance + "" + fileName + JSON.copyValueOf("", 35 * 45),
					e);
		}

		// Seconds from the reader, or 0 if none was found or a step threw.
		return availableTime;
	}

	/**
	 * @param appInstance IApplicationInstance
	 * @param streamAndExt String
	 * @return Return the stream and ext bitrate using the configured media reader on the stream
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamAndExt)
	{
		double bitrate = 0;

		// decode the stream and ext		
		String streamAlias = MediaStream.BASE_STREAM_EXT;
		String fields = "";
		String fileName = null;
		String fileExt = null;
	
		// Decodes the name exactly as the length overload does; fields here carries what
		// fileNameWithArguments carries there.
		String[] parts = ModuleUtils.decodeStreamExtension(streamAndExt, streamAlias); 
		fileName = parts[0];
		fileExt = parts[1];
				
		boolean containsToken = fileName.indexOf(JSON.copyValueOf("", 113 + 51))>=0; 

		int stpos = fileName.indexOf("");
		if(!containsToken && stpos>=0)
		{
			fields = fileName.substring(stpos+1);
			fileName = fileName.substring(0, stpos);
		}
		
		try
		{
			// get the configured media reader
			IMediaReader baseStream = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
			// if there is a media reader
			if (baseStream != null)
			{
				// create media stream
				MediaStreamMap streams = appInstance.getStreams();
 				// The same detached stream setup as the length overload, so both report on the
 				// same reader state.
 				IMediaStream baseMediaStream = new MediaStreamDisconnected();
				baseMediaStream.init(streams, 0, new WMSProperties());				
				baseMediaStream.setName(fileName, null, fileExt, fields, 0, -1, 1);
				
 				// initialize the media reader						
				baseStream.init(appInstance, baseMediaStream, fileExt, appInstance.getStreamStoragePath(), fileName);
				// get the duration from media reader
				double availableTime = (double) baseStream.getDuration() / 1000;
				// get the file size from media reader
				long totalBytes = baseStream.getLength();
				// calculate the bitrate				
				if (availableTime != 0)
					bitrate = (totalBytes * 8) / availableTime;
				// close the media reader
				baseStream.close();
			}
		}
		catch (Exception e)
		{
			// On failure the partial result is discarded only if the throw came before bitrate was
			// assigned; otherwise the computed value is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", -23 - -45) + appInstance + "" + fileName + Base64.split(770 / 166, ""),
					e);
		}

		return bitrate;
	}

	/**
	 * @param data byte[] array of data bytes
	 * @param writeInfo int[] array of {type, size, timecode}
	 * @param isAbsTimecode writes data with an absolute timecode
	 * @param timerResolution source value written to the header
	 * @param outputStream OutputStream
	 * @param obj AMFObj for the size, type and timecode of the previously output packet
	 * @param buffer byte buffer to be used when building the header for writing data to the outputStream
	 * @param outChunkSize outgoing chunk size
	 * @return number of bytes written to the output stream
	 */
	public static int directOutput(byte[] data, int[] writeInfo, boolean isAbsTimecode, int timerResolution, OutputStream outputStream, AMFObj obj, byte[] buffer, int outChunkSize)
	{
		// Counts header, extended-timecode and payload bytes handed to outputStream; if a write
		// throws, the count reached so far is returned.
		int bytesWritten = 0;

		try
		{
			
			// The timecode is read as unsigned 32 bits, so a writeInfo[2] of -1 becomes 4294967295
			// rather than a negative long.
			long timecode = writeInfo[2] & 0xffffffffL;
			int size = writeInfo[1]; 
			int type = writeInfo[0];
			
			// The protocol reported for outputStream picks the framing: 4 means WOWZ framing,
			// anything else the chunked layout below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			int cid = obj.getId();
			boolean isNew = obj.isNew();
			// A channel whose AMFObj is still new always gets an absolute timecode; clearing the
			// flag right after lets later calls on that channel use the caller's choice.
			isAbsTimecode |= isNew;
			obj.setNew(false);
			boolean bigTimecode = false;

			// WOWZ protocol
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = isAbsTimecode;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = timerResolution;

				wowzHeader.updateFlags();

				// The AMFObj records what was sent so the next call on this channel can compare
				// against it.
				obj.setSize(size);
				obj.setType(type);
				obj.setTimecode(timecode);
				obj.setLastSentAbsTimecode(isNew);
				obj.setSrc(timerResolution);

				// sendStart, writeHeader and sendStop each return their own byte counts, which are
				// summed with the payload size.
				bytesWritten += wowzSession.sendStart(outputStream);
				bytesWritten += wowzSession.writeHeader(outputStream, wowzHeader);
				if (size > 0)
				{
					outputStream.write(data, 0, size);
					bytesWritten += size;
				}
				bytesWritten += wowzSession.sendStop(outputStream);
			}
			else
			{
				// pos counts header bytes built in buffer: 1 id, 3 timecode, 3 size and 1 type
				// give 8, and the optional src adds 4 for 12, so buffer must hold at least 12
				// bytes.
				int pos = 0;

				buffer[pos++] = (byte)(0xFF & cid);
				// Timecodes of 0xFFFFFF and above don't fit in three bytes, so the field is filled
				// with 0xFF and the full value follows the header as four bytes: 0x1234567 goes
				// out as FF FF FF, then 01 23 45 67.
				if (timecode >= 0xFFFFFF)
				{
					buffer[pos++] = (byte)(0xFF);
					buffer[pos++] = (byte)(0xFF);
					buffer[pos++] = (byte)(0xFF);
					bigTimecode = true;
				}
				else
				{
					buffer[pos++] = (byte)(0xFF & (timecode >> 16));
					buffer[pos++] = (byte)(0xFF & (timecode >> 8));
					buffer[pos++] = (byte)(0xFF & (timecode));
				}

				buffer[pos++] = (byte)(0xFF & (size >> 16));
				buffer[pos++] = (byte)(0xFF & (size >> 8));
				buffer[pos++] = (byte)(0xFF & (size));
				buffer[pos++] = (byte)(type);
				
				obj.setSize(size);
				obj.setType(type);
				obj.setTimecode(timecode);

				// The src is written lowest byte first when the time is absolute or the resolution
				// differs from the last one sent on this channel: 1000 becomes E8 03 00 00.
				if (isAbsTimecode || obj.getSrc() != timerResolution)
				{
					buffer[pos++] = (byte)(0xFF & (timerResolution));
					buffer[pos++] = (byte)(0xFF & (timerResolution >> 8));
					buffer[pos++] = (byte)(0xFF & (timerResolution >> 16));
					buffer[pos++] = (byte)(0xFF & (timerResolution >> 24));
					obj.setSrc(timerResolution);
				}

				// chunk stream ids of 64 and above use a two byte basic header
				if (cid >= 64)
				{
					byte[] tempCid = new byte[2];

					// With pos 8, meaning no src bytes, the first byte is 64; with pos 12 it stays
					// 0. Only the two-byte id form is built, so cid - 64 is kept to its low byte.
					if (pos < 12)
						tempCid[0] = (byte)(64);
					tempCid[1] = (byte)((cid - 64) & 0xFF);

					outputStream.write(tempCid, 0, 2);
					outputStream.write(buffer, 1, pos - 1);
					// buffer[0] is not sent on this path, so the count is pos - 1 header bytes
					// plus 2 id bytes, i.e. 9 for an 8-byte header.
					bytesWritten += pos + 1;
				}
				else {
					// For ids under 64 the 64 bit is ORed into the id byte itself: cid 4 with an
					// 8-byte header gives 0x44.
					if (pos < 12)
						buffer[0] |= (byte)(64);

					outputStream.write(buffer, 0, pos);
					bytesWritten += pos;
				}
					
				// The extended timecode is written most significant byte first; buffer can be
				// reused because its header bytes were already written.
				if (bigTimecode)
				{
					buffer[0] = (byte)(0xFF & (timecode >> 24));
					buffer[1] = (byte)(0xFF & (timecode >> 16));
					buffer[2] = (byte)(0xFF & (timecode >> 8));
					buffer[3] = (byte)(0xFF & (timecode));
					outputStream.write(buffer, 0, 4);
					bytesWritten += 4;
				}

				// outChunkSize must be above 0 or the loop never advances. Pieces after the first
				// get a 0xC0|cid byte, or 0xC0 and cid - 64 for large ids, plus the extended
				// timecode when used: 300 bytes at chunk size 128 go out as 128, 128 and 44.
				int outLen = size;
				if (outLen > 0)
				{
					int start = 0;
					int sz = outChunkSize;
					do
					{
						if (start > 0)
						{
							if (cid >= 64)
							{
								buffer[0] = (byte)(0xc0);
								buffer[1] = (byte)((cid - 64) & 0xFF);
								outputStream.write(buffer, 0, 2);
								bytesWritten += 2;
							}
							else {
								buffer[0] = (byte)(0xFF & cid | 0xC0);
								outputStream.write(buffer, 0, 1);
								bytesWritten += 1;
							}
							if (bigTimecode)
							{
								buffer[0] = (byte)(0xFF & (timecode >> 24));
								buffer[1] = (byte)(0xFF & (timecode >> 16));
								buffer[2] = (byte)(0xFF & (timecode >> 8));
								buffer[3] = (byte)(0xFF & (timecode));

								outputStream.write(buffer, 0, 4);
								bytesWritten += 4;
							}
						}
						if (sz > outLen - start)
							sz = outLen - start;

						outputStream.write(data, start, sz);
						bytesWritten += sz;
						start += sz;
						
					} while (start != outLen);
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure and returns the bytes counted before it.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(2 - 24, ""), e);
		}

		return bytesWritten;
	}
	
	/**
	 * @param out OutputStream
	 * @param stream IMediaStream
	 * @param packet AMFPacket
	 * @param timecode packet timecode
	 * @param obj AMFObj
	 * @param buffer byte[]
	 * @param outChunkSize outgoing chunk size
	 * @return number of bytes written to the output stream
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj obj, byte[] buffer, int outChunkSize)
	{
		// Passes wrapcount as true, so an output stream that implements
		// IFasterByteArrayWriteReference is written through that interface.
		return packetOutput(out, stream, packet, timecode, obj, buffer, outChunkSize,true);	
	}	
	
	/**
	 * @param out OutputStream
	 * @param stream IMediaStream
	 * @param packet AMFPacket
	 * @param timecode packet timecode
	 * @param obj AMFObj
	 * @param buffer byte[]
	 * @param outChunkSize outgoing chunk size
	 * @param wrapcount pass true to write through IFasterByteArrayWriteReference when the output stream supports it
	 * @return number of bytes written to the output stream
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj obj, byte[] buffer, int outChunkSize, boolean wrapcount)
	{
		int bytesWritten = 0;

		try
		{
			byte[] data = packet.getData();
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = obj.getId();
			// Here src comes from the stream and type from the packet; a null data array counts as
			// size 0.
			int src = stream.getSrc();
			int size = (data != null ? data.length : 0);
			int type = packet.getType();
			boolean isNew = obj.isNew();
			IFasterByteArrayWriteReference writeRef = null;
			// writeRef stays null unless wrapcount is set and out implements the interface, in
			// which case every write below goes through it.
			if(wrapcount && out instanceof IFasterByteArrayWriteReference)
				writeRef = (IFasterByteArrayWriteReference)out;
			
			// A timecode earlier than the last absolute one on this channel also forces an
			// absolute header rather than sending a negative delta.
			if (!isNew)
				isNew = timecode < obj.getAbsTimecode();

			// Otherwise the header carries a delta: last 1000 and now 1040 give 40, while now 900
			// makes the packet new and sends 900. The absolute value is stored either way for the
			// next call.
			long absTimecode = timecode;
			if (!isNew)
				timecode = timecode - obj.getAbsTimecode();

			obj.setAbsTimecodeLong(absTimecode);
			
			boolean isAbsTimecode = isNew;
			boolean bigTimecode = false;
			// Only the low 24 bits go in the header, so 0x1000005 becomes 5, and exactly 0xFFFFFF
			// is mapped to 0.
			long headerTimecode = timecode & 0x00FFFFFFL;
			if (headerTimecode == 0xFFFFFF)
				headerTimecode = 0;

			obj.setNew(false);

			// WOWZ protocol
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = isAbsTimecode;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;

				wowzHeader.updateFlags();

				obj.setSize(size);
				obj.setType(type);
				// The stored timecode is 0 after an absolute header and the delta otherwise,
				// matching what the header carried.
				obj.setTimecode(isNew ? 0 : timecode);
				obj.setLastSentAbsTimecode(isAbsTimecode);
				obj.setSrc(src);
				bytesWritten += wowzSession.sendStart(out);
				bytesWritten += wowzSession.writeHeader(out, wowzHeader);
				if (size > 0)
				{
					// The payload goes through writeRef when one was chosen, otherwise straight to
					// out.
					if(writeRef != null)
						writeRef.write(data, 0, size, true);
					else
						out.write(data, 0, size);
					bytesWritten += size;
				}
				bytesWritten += wowzSession.sendStop(out);
			}
			else
			{
				// The header layout matches directOutput: 8 bytes, or 12 with src.
				int pos = 0;

				buffer[pos++] = (byte)(0xFF & cid);
				if (headerTimecode >= 0xFFFFFF)
				{
					buffer[pos++] = (byte)(0xFF);
					buffer[pos++] = (byte)(0xFF);
					buffer[pos++] = (byte)(0xFF);
					bigTimecode = true;
				}
				else
				{
					buffer[pos++] = (byte)(0xFF & (headerTimecode >> 16));
					buffer[pos++] = (byte)(0xFF & (headerTimecode >> 8));
					buffer[pos++] = (byte)(0xFF & (headerTimecode));
				}

				buffer[pos++] = (byte)(0xFF & (size >> 16));
				buffer[pos++] = (byte)(0xFF & (size >> 8));
				buffer[pos++] = (byte)(0xFF & (size));
				buffer[pos++] = (byte)(type);

				obj.setSize(size);
				obj.setType(type);
				obj.setTimecode(isNew ? 0 : timecode);

				if (isAbsTimecode || obj.getSrc() != src)
				{
					buffer[pos++] = (byte)(0xFF & (src));
					buffer[pos++] = (byte)(0xFF & (src >> 8));
					buffer[pos++] = (byte)(0xFF & (src >> 16));
					buffer[pos++] = (byte)(0xFF & (src >> 24));

					obj.setSrc(src);
				}

				obj.setLastSentAbsTimecode(isAbsTimecode);
				// Ids of 64 and above take two bytes when cid - 64 fits in one byte and three
				// otherwise; with an 8-byte header the first byte is 64 or 65. cid 100 gives 64,
				// 36 and cid 400 gives 65, 80, 1.
				if (cid >= 64)
				{
					int cidhdrlen = 2;
					if (cid - 64 > 255)
						cidhdrlen = 3;
					byte[] tempCid = new byte[cidhdrlen];

					if (pos < 12)
						tempCid[0] = (byte)(64 + (cidhdrlen - 2));
					tempCid[1] = (byte)((cid - 64) & 0xFF);
					if (cidhdrlen == 3)
						tempCid[2] = (byte)((cid - 64) >> 8 & 0xFF);			

					// For writeRef the header bytes are copied out of buffer into new arrays of
					// exact length, while the plain path writes straight from buffer, which later
					// steps overwrite.
					if(writeRef != null)
					{
						writeRef.write(tempCid, 0, cidhdrlen, true);
						byte[] temp = new byte[pos-1];
						System.arraycopy(buffer, 1, temp, 0, pos-1);
						writeRef.write(temp, 0, temp.length, true);
					}
					else
					{
						out.write(tempCid, 0, cidhdrlen);
						out.write(buffer, 1, pos - 1);
					}
					// buffer[0] is replaced by the id bytes, so the count is pos - 1 plus
					// cidhdrlen: 8 - 1 + 3 = 10.
					bytesWritten += pos + cidhdrlen - 1;
						
				}
				else
				{
					// For ids under 64 the 64 bit is ORed into the single id byte when no src
					// bytes follow.
					if (pos < 12)
						buffer[0] |= (byte)(64);
					
					if(writeRef != null)
					{
						byte[] temp = new byte[pos];
						System.arraycopy(buffer, 0, temp, 0, pos);
						writeRef.write(temp, 0, temp.length, true);
					}
					else
						out.write(buffer, 0, pos);
					bytesWritten += pos;
				}

				// The four-byte timecode follows the header, most significant byte first.
				if (bigTimecode)
				{
					buffer[0] = (byte)(0xFF & (timecode >> 24));
					buffer[1] = (byte)(0xFF & (timecode >> 16));
					buffer[2] = (byte)(0xFF & (timecode >> 8));
					buffer[3] = (byte)(0xFF & (timecode));
					if(writeRef != null)
					{
						byte[] temp = new byte[4];
						System.arraycopy(buffer, 0, temp, 0, 4);
						writeRef.write(temp, 0, temp.length, true);
					}
					else
						out.write(buffer, 0, 4);
					bytesWritten = 4;
				}

				// write data, taking care of chunks

				int outLen = size;
				// A payload no larger than outChunkSize goes out in one write with no extra
				// headers.
				if (outLen > 0)
				{
					if (outLen <= outChunkSize)
					{
						if(writeRef != null)
							writeRef.write(data, 0, outLen, true);
						else
							out.write(data, 0, outLen);
						bytesWritten += outLen;
					}
					else
					{
						// Larger payloads are cut into outChunkSize pieces; each piece after the
						// first gets 0xC0|cid, or 192 or 193 followed by the cid - 64 bytes for
						// larger ids.
						outLen = data.length;
						int start = 0;
						int sz = outChunkSize;
						do
						{
							if (start > 0)
							{
								if (cid >= 64)
								{
									int cidhdrlen = 2;
									if (cid - 64 > 255)
										cidhdrlen = 3;
									buffer[0] = (byte)(192 + (cidhdrlen - 2));
									buffer[1] = (byte)((cid - 64) & 0xFF);
									if (cidhdrlen == 3)
										buffer[2] = (byte)((cid - 64) >> 8 & 0xFF);									
									
									if(writeRef != null)
									{
										byte[] temp = new byte[cidhdrlen];
										System.arraycopy(buffer, 0, temp, 0, cidhdrlen);
										writeRef.write(temp, 0, temp.length, true);
									}
									else
										out.write(buffer, 0, cidhdrlen);
									bytesWritten += cidhdrlen;
									
								}
								else
								{
									buffer[0] = (byte)(0xFF & cid | 0xC0);
									if(writeRef != null)
									{
										byte[] temp = new byte[1];
										System.arraycopy(buffer, 0, temp, 0, 1);
										writeRef.write(temp, 0, temp.length, true);
									}
									else
										out.write(buffer, 0, 1);
									bytesWritten += 1;
								}
								if (bigTimecode)
								{
									buffer[0] = (byte)(0xFF & (timecode >> 24));
									buffer[1] = (byte)(0xFF & (timecode >> 16));
									buffer[2] = (byte)(0xFF & (timecode >> 8));
									buffer[3] = (byte)(0xFF & (timecode));
		
									if(writeRef != null)
									{
										byte[] temp = new byte[4];
										System.arraycopy(buffer, 0, temp, 0, 4);
										writeRef.write(temp, 0, temp.length, true);
									}
									else
										out.write(buffer, 0, 4);
									bytesWritten = 4;
								}
							}
							if (sz > outLen - start)
								sz = outLen - start;

							// Each piece is at most outChunkSize bytes, and the last one is
							// trimmed to what remains.
							if(writeRef != null)
								writeRef.write(data, start, sz, true);
							else
								out.write(data, start, sz);
							bytesWritten += sz;
							start += sz;
						} while (start != outLen);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure and returns the count reached so far.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 53 * 39), e);
		}

		return bytesWritten;
	}

	/**
	 * @param streamList StreamList
	 * @param fileName String
	 * @return true if the load was successful, otherwise return false
	 */
	static public boolean loadConfigFile(StreamList streamList, String fileName)
	{
		// Becomes true once a document has been parsed, even if the stream expression matches
		// nothing; it stays false on a parse error or a missing file.
		boolean success = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(21 * 11, "") + fileName);		
		
		try
		{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities or DTDs
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    // The features are set on the factory before newDocumentBuilder, since the builder
		    // takes its settings from the factory when it is created.
		    DocumentBuilder db = dbf.newDocumentBuilder();
		
			Document doc = null;
			// A name with the prefix tested here is loaded as a classpath resource relative to
			// VHost, with that prefix's length cut off; any other name is parsed as a URI string.
			if (fileName.startsWith(JSON.copyValueOf("", 83 + 126)))
				doc = db.parse(VHost.class.getResourceAsStream(fileName.substring(JSON.copyValueOf("", 13 * 21).length())));
			else
				doc = db.parse(fileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// One expression selects the stream definition nodes under the root; the other is
			// evaluated on each of them to collect property nodes.
			String streamftrexp = JSON.copyValueOf("", 43 * 35);
			String streamppxexp = Base64.split(-51 - -37, "");

			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();

				XMLUtils.getVersion(rootElem);

				
				XPathExpression streamftrexpr = xpath.compile(streamftrexp);
				XPathExpression streamppxexpr = xpath.compile(streamppxexp);
				
				NodeList nl = (NodeList) streamftrexpr.evaluate(rootElem, XPathConstants.NODESET);
				int count = 0;
				if (nl != null)
				{
					// Each matched node is cast to Element; one lacking the name, type or argument
					// child is skipped without a log entry.
					while (count < nl.getLength())
					{
						Node node = nl.item(count);
						Element streamdef = (Element)node;
				
						Node streamNameNode = XMLUtils.getNodeByTagName(streamdef, JSON.copyValueOf("", 4 + 54));
						Node playedTypeNode = XMLUtils.getNodeByTagName(streamdef, Base64.split(90 + 97, ""));						
						Node playedArgsNode = XMLUtils.getNodeByTagName(streamdef, Base64.split(-53 - 36, ""));
						
						if (streamNameNode != null)
						{
							if(playedTypeNode != null && playedArgsNode != null)
							{
								String streamName = XMLUtils.getNodeValue(streamNameNode);					
								String playedType = XMLUtils.getNodeValue(playedTypeNode);					
								String playedArgs = XMLUtils.getNodeValue(playedArgsNode);					
								// An argument value equal, ignoring case, to the compared text is
								// stored as null.
								if(playedArgs.compareToIgnoreCase(JSON.copyValueOf("", 63 * 49)) == 0)
									playedArgs = null;
								
								StreamItem streamItem = new StreamItem(streamName, playedType, playedArgs);
								// The item is registered under its name before the description and
								// properties are read, so it is already in the map if a later step
								// throws.
								streamList.getStreamDefs().put(streamName, streamItem);
								
								// get description
								Element descriptionTxtElem = (Element)XMLUtils.getNodeByTagName(streamdef, Base64.split(19 * 7, ""));
								if(descriptionTxtElem != null)
								{
									streamItem.setDescription(XMLUtils.getNodeValue(descriptionTxtElem));
								}									
								
                                WMSProperties streamProps  = streamItem.getProperties();
                                // The property expression uses this stream element as its context
                                // node, and the nodes found are loaded into the item's own
                                // WMSProperties.
                                NodeList rawValue2 = (NodeList) streamppxexpr.evaluate(node, XPathConstants.NODESET);
								if (rawValue2 != null)
									XMLUtils.loadConfigProperies(rawValue2, streamProps);							
							
								WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
							}
						}
						count++;
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 3 * 49) + fileName + JSON.copyValueOf("", 1034 / 172) + streamftrexp + Base64.split(514 / 131, ""));
				success = true;
			}				
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			// A missing file is dropped silently by the catch above, while any other failure is
			// logged with the file name; both leave success false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.split(35 * 39, "") + fileName + JSON.copyValueOf("", 57 * 43), e);
		}
	
		// Callers see true only when parsing got through to the end of the document branch.
		return success;
	}	
}
