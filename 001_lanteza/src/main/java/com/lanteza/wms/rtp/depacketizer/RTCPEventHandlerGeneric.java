/*
 * Turns the SDES items that arrive in RTCP into a data packet on the track's media stream. The
 * items go into an AMF mixed array, which is serialized after a leading string item. The result is
 * written as data type 18, stamped with the larger of the stream's current audio and video
 * timecodes. Writing happens under the RTP stream's lock, and failures are logged rather than
 * thrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{
		try
		{
			// When the RTP stream has SDES events turned off, the items are ignored.
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray metaData = new AMFDataMixedArray();
				
				for(String key : items.keySet())
					metaData.put(key, new AMFDataItem(items.get(key)));

				AMFDataList rtcpDataPacket = new AMFDataList();
				rtcpDataPacket.add(new AMFDataItem(JSON.copyValueOf("", 39 * 55)));
				rtcpDataPacket.add(metaData);
				byte rtcpDataBytes[] = rtcpDataPacket.serialize();
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null && rtcpDataBytes != null)
				{
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						// Stamps the data at whichever of the audio and video positions is later.
						// While both are 0 or negative, the SDES data is dropped rather than
						// queued.
						long dataTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (dataTC > 0)
						{
							// Type, timecode and size must be set before startDataPacket. The
							// whole serialized buffer is then added in one call.
							stream.setDataType(18);
							stream.setDataTC(dataTC, true);
							stream.setDataSize(rtcpDataBytes.length);
							stream.startDataPacket();
							stream.addDataData(rtcpDataBytes, 0, rtcpDataBytes.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.split(-48 - -2, ""), e);
		}
	}
}
