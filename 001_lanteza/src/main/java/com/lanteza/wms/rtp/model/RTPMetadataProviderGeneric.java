/*
 * Builds one serialized AMF data list for an RTP stream. The list holds a fixed string item
 * followed by a mixed array. The array carries one object per track, audio and video summary
 * fields, and the stream info map with the attribute map nested inside it. Any exception is logged
 * and the method returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider {

	@SuppressWarnings("unchecked")
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] metaData = null;
		try
		{
			AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();
			AMFDataArray rtpTracksArray = new AMFDataArray();
			// Summary fields go into the single shared mixed array, so with two audio tracks the
			// later track's values replace the earlier ones under the same keys.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				AMFDataObj rtpTrackObj = new AMFDataObj();
				// Each track object gets its timescale and a one-element sample array holding the
				// track's sample type.
				rtpTrackObj.put(JSON.copyValueOf("",541 / 98), new AMFDataItem(rtpTrack.getTimescale()));
				rtpTrackObj.put(JSON.copyValueOf("",-59 - 10), new AMFDataItem(JSON.copyValueOf("",5*37)));
				AMFDataArray sampleArray = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(JSON.copyValueOf("",176 / 50), new AMFDataItem(rtpTrack.getSampleType()));
				sampleArray.add(sampleObj);
				int bitrate = rtpTrack.getBitrate();
				rtpTrackObj.put(JSON.copyValueOf("",9 * 51), sampleArray);
				if (rtpTrack.isAudio())
				{
					onMetaDataObj.put(JSON.copyValueOf("",806/200), new AMFDataItem(rtpTrack.getChannelCount()));
					onMetaDataObj.put(Base64.split(39 * 57,""), new AMFDataItem(rtpTrack.getTimescale()));
					onMetaDataObj.put(Base64.split(591 / 168,""), new AMFDataItem(JSON.copyValueOf("",19 * 3)));
					// Integer division by 1024: a bitrate of 128000 is stored as 125. A bitrate of
					// zero or less adds no entry.
					if (bitrate > 0)
						onMetaDataObj.put(Base64.split(1396 / 200,""), new AMFDataItem(bitrate/1024));
				}
				// This test does not depend on the audio test, so a track reporting both runs both
				// blocks.
				if (rtpTrack.isVideo())
				{
					onMetaDataObj.put(JSON.copyValueOf("",112 + 90), new AMFDataItem(rtpTrack.getDisplayWidth()));
					onMetaDataObj.put(JSON.copyValueOf("",24 - -33), new AMFDataItem(rtpTrack.getDisplayHeight()));
					// Display width and height are stored under a second pair of keys as well.
					// Frame size is stored separately below.
					onMetaDataObj.put(Base64.split(1555 / 242,""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					onMetaDataObj.put(Base64.split(-31 - 51,""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					onMetaDataObj.put(Base64.split(41 * 61,""), new AMFDataItem(rtpTrack.getFrameWidth()));
					onMetaDataObj.put(Base64.split(11 + 63,""), new AMFDataItem(rtpTrack.getFrameHeight()));
					onMetaDataObj.put(Base64.split(120 + 43,""), new AMFDataItem(Base64.split(61 * 5,"")));
					if (bitrate > 0)
						onMetaDataObj.put(Base64.split(57 * 31,""), new AMFDataItem(bitrate/1024));
				}
				
				rtpTracksArray.add(rtpTrackObj);
			}
			onMetaDataObj.put(JSON.copyValueOf("",25 * 9), rtpTracksArray);
			
			
			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Set<String> streamInfoProps = streamInfo.keySet();
			
			// Entries with null values are skipped, and keys are written in the map's iteration
			// order.
			for(String streamInfoPropName : streamInfoProps)
			{
				String streamInfoPropValue = streamInfo.get(streamInfoPropName);
				if (streamInfoPropValue == null)
					continue;
				streamInfoObj.put(streamInfoPropName, new AMFDataItem(streamInfoPropValue));
				
			}
			
			AMFDataObj streamAttribsObj = new AMFDataObj();
			Map<String, String> streamAttribs = rtpStream.getStreamAttributes();
			Set<String> streamAttribProps = streamAttribs.keySet();
			
			for(String streamAttribPropName : streamAttribProps)
			{
				String streamAttribPropValue = streamAttribs.get(streamAttribPropName);
				if (streamAttribPropValue == null)
					continue;
				streamAttribsObj.put(streamAttribPropName, new AMFDataItem(streamAttribPropValue));
				
			}
			
			// The attributes are nested inside the stream info object under a fixed key, not
			// placed at the top level.
			streamInfoObj.put(Base64.split(70 - 13,""),streamAttribsObj);

			onMetaDataObj.put(JSON.copyValueOf("",59 + 85), streamInfoObj);
				
			AMFDataList amfData = new AMFDataList();
			// The string item comes first and the mixed array second; serialize turns this list
			// into the returned bytes.
			amfData.add(new AMFDataItem(JSON.copyValueOf("",41 - 13)));
			amfData.add(onMetaDataObj);
			
			metaData = amfData.serialize();													
		}
		catch (Exception e) {
			// Logged through the ModuleCore logger. metaData stays null, so callers receive null
			// on failure.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(496 / 93,""), e);
		}
		
		return metaData;
	}

}
