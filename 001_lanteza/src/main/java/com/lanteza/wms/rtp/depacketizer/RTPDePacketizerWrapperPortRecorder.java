/*
 * Passes every RTP and RTCP packet straight to a wrapped depacketizer and, while a record file is
 * open, also appends a copy of each packet to that file. startup asks the application's stream
 * file mapper for a file named from the stream name and the track's RTP input port, versions any
 * existing file, and opens it. Each handler then writes a record with its own prefix, the packet
 * length, milliseconds since the first recorded packet, and the packet bytes. shutdown closes the
 * file. One lock guards the file handle and the shared start time, so RTP and RTCP records from
 * different threads do not interleave within a record.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer		dePacketizer = null;
	/**
	 * Set by startup and kept after shutdown, so later log messages can still name the file.
	 */
	private File					recordFile = null;
	private RandomAccessFile 		recordStream = null;
	private Object					lock = new Object();
	/**
	 * Shared by RTP and RTCP records, so their times share one zero point.
	 */
	private long					startTime = -1;

	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * @wmsDocIgnore
	 */
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, len);
		// Recording is skipped entirely when startup found no file or failed to open it.
		if(recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					// The first recorded packet of either kind sets the zero time; for example, a
					// packet 250 ms later is stored with time 250.
					if(startTime==-1)
						startTime=currentTime;
					currentTime -= startTime;
					// record layout: prefix, packet length, time since first packet, packet data
					String packetPrefix = Base64.split(1623/247,"");
					recordStream.write(packetPrefix.getBytes());
					// Both the length and the time are written using BufferUtils' long encoding,
					// so a reader must decode them the same way.
					byte [] packetLen = BufferUtils.longToByteArray(len);
					recordStream .write(packetLen);
					byte [] timestamp = BufferUtils.longToByteArray(currentTime);
					recordStream.write(timestamp);
					recordStream .write(data,offset,len);
				}
				catch(Exception e)
				{
					// A failed write is logged and the packet is still delivered, since the
					// depacketizer was called first.
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",13*29)+recordFile+Base64.split(3*35,""),e);
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Delivery comes before recording, so a recording failure never holds back the stream.
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if(recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if(startTime==-1)
						startTime=currentTime;
					currentTime -= startTime;
					// This record layout matches the RTCP handler's, differing only in the prefix.
					String packetPrefix = JSON.copyValueOf("",769/135);
					recordStream.write(packetPrefix.getBytes());
					byte [] packetLen = BufferUtils.longToByteArray(len);
					recordStream .write(packetLen);
					byte [] timestamp = BufferUtils.longToByteArray(currentTime);
					recordStream.write(timestamp);
					recordStream .write(bytes,offset,len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",61-44)+recordFile+Base64.split(47-19,""),e);
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDepacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if(recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					// The handle is nulled even when close fails, so no later packet tries to
					// write to it.
					recordStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",63*49)+recordFile+Base64.split((14-10),""),e);
				}
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",-36 - -64)+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream stream = rtpTrack.getStream();
		if(stream != null)
		{
			IApplicationInstance appInstance = stream.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream mediaStream = stream.getStream();				
				// The input port number is part of the name, so separate tracks of one stream get
				// separate files.
				String fileName = stream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, fileName, JSON.copyValueOf("",63*5), null);

				if(recordFile != null)
				{
					try	
					{
						// An existing file is versioned first, so a restart does not overwrite an
						// earlier recording.
						if(recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized(lock)
						{	
							// Opened under the lock so packet handlers see either no handle or a
							// fully built one.
							recordStream = new WowzaRandomAccessFile(recordFile, JSON.copyValueOf("",118+23));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",53*63)+recordFile+Base64.split(-40-19,""),e);
					}
					// Logged whenever the mapper returned a file, even if opening it failed above.
					WMSLoggerFactory.getLogger(null).info(Base64.split(45-10,"")+recordFile);
				}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
