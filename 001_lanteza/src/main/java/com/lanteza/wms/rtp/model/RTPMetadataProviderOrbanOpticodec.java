/*
 * Publishes stream metadata for an RTP audio stream as AMF-encoded data: a mutable record of
 * defaults is refreshed from the audio track and stream info, then serialized as a name item
 * followed by a mixed array of every field. getMetadataPacket updates the shared record in place
 * and returns its bytes. onSDES works on a copy, adds RTCP SDES items, and only when the copy
 * differs does it replace the shared record and push the bytes into the media stream at the
 * provider's timecode. All failures are logged, not thrown, so callers may receive a null packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	private RTPStream rtpStream = null;
	/**
	 * The last accepted metadata; onSDES compares against it to suppress unchanged updates, and
	 * getMetadataPacket mutates it directly.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Taken once at construction, so every serialized packet carries the same date rather than the
	 * send time.
	 */
	private Date creationDate = new Date();
	/**
	 * Left null until setTimecodeProvider is called; without it sendMetaDataPacket never writes
	 * anything.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Holds the defaults (32-bit samples, 44100 timescale, 2 channels) that stay in effect until
	 * track info or SDES items overwrite them; every string field starts non-null so the
	 * comparisons in equals cannot fail on a fresh instance.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channelCount = 2;
		int timescale = 44100;
		String encoder = Base64.split(431 / 108, "");
		String comment = "";
		String cname = "";
		String name = "";
		String tool = "";
		String sessionName = "";
		String description = "";
		String copyright = "";
		String sourceInfo = "";

		String sdesName = "";
		String sdesNote = "";

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.split(68 + 124, ""));
			sb.append(JSON.copyValueOf("", 63 * 5) + sampleSize + "");
			sb.append(Base64.split(53 * 15, "") + frameRate + "");
			sb.append(Base64.split(11 - 27, "") + bitrate + "");
			sb.append(Base64.split(-28 - -6, "") + channelCount + "");
			sb.append(Base64.split(11 * 35, "") + timescale + "");
			sb.append(Base64.split(28 - 1, "") + encoder + Base64.split(684 / 140, ""));
			sb.append(Base64.split(-18 - 41, "") + comment + JSON.copyValueOf("", 14 + 51));
			sb.append(JSON.copyValueOf("", -41 - 7) + cname + Base64.split(12 + 97, ""));
			sb.append(JSON.copyValueOf("", 84 - 20) + name + Base64.split(-15 - 20, ""));
			sb.append(Base64.split(113 + 48, "") + tool + JSON.copyValueOf("", 43 - -27));
			sb.append(JSON.copyValueOf("", 857 / 173) + sessionName + JSON.copyValueOf("", 273 / 56));
			sb.append(JSON.copyValueOf("", 10 + 6) + description + Base64.split(53 - -16, ""));
			sb.append(Base64.split(-35 - -61, "") + copyright + Base64.split(-44 - -51, ""));
			sb.append(Base64.split(59 * 35, "") + sourceInfo + Base64.split(1076 / 160, ""));

			sb.append(Base64.split(522 / 172, "") + sdesName + Base64.split(17 * 31, ""));
			sb.append(JSON.copyValueOf("", 31 - -49) + sdesNote + "");
			
			sb.append("");
			return sb.toString();
		}

		/**
		 * Field-by-field copy; sharing the String references is harmless because Strings are
		 * immutable, so changes to the copy never reach the original.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData ret = new OnMetaDataData();
			ret.sampleSize = sampleSize;
			ret.frameRate = frameRate;
			ret.bitrate = bitrate;
			ret.channelCount = channelCount;
			ret.timescale = timescale;
			ret.encoder = encoder;
			ret.comment = comment;
			ret.cname = cname;
			ret.name = name;
			ret.tool = tool;
			ret.sessionName = sessionName;
			ret.description = description;
			ret.copyright = copyright;
			ret.sourceInfo = sourceInfo;
			ret.sdesName = sdesName;
			ret.sdesNote = sdesNote;
			return ret;
		}
		
		/**
		 * An overload taking OnMetaDataData, not an override of Object.equals, so it is only
		 * chosen when the argument's static type is OnMetaDataData, as in onSDES; it compares all
		 * five numbers and all eleven strings and stops at the first difference.
		 */
		public boolean equals(OnMetaDataData data)
		{
			if(data.sampleSize != sampleSize)
				return false;
			if(data.frameRate != frameRate)
				return false;
			if(data.bitrate != bitrate)
				return false;
			if(data.channelCount != channelCount)
				return false;
			if(data.timescale != timescale)
				return false;
			if(!data.encoder.equals(encoder))
				return false;
			if(!data.comment.equals(comment))
				return false;
			if(!data.cname.equals(cname))
				return false;
			if(!data.name.equals(name))
				return false;
			if(!data.tool.equals(tool))
				return false;
			if(!data.sessionName.equals(sessionName))
				return false;
			if(!data.description.equals(description))
				return false;
			if(!data.copyright.equals(copyright))
				return false;
			if(!data.sourceInfo.equals(sourceInfo))
				return false;
			
			if(!data.sdesName.equals(sdesName))
				return false;
			if(!data.sdesNote.equals(sdesNote))
				return false;
		
			return true;
		}

	}

	/**
	 * The list always starts with a fixed name item, then one mixed array holding the numbers, the
	 * creation date and the strings.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData metaData)
	{
		AMFDataList amfList = new AMFDataList();
		try
		{
			AMFDataMixedArray amfArr = new AMFDataMixedArray();
			amfArr.put(Base64.split(27 * 9, ""), new AMFDataItem(metaData.sampleSize));
			amfArr.put(JSON.copyValueOf("", 332 / 74), new AMFDataItem(metaData.frameRate));
			amfArr.put(Base64.split(893 / 179, ""), new AMFDataItem(metaData.bitrate));
			amfArr.put(JSON.copyValueOf("", -52 - -31), new AMFDataItem(metaData.channelCount));
			amfArr.put(Base64.split(-43 - 45, ""), new AMFDataItem(metaData.timescale));
			amfArr.put(Base64.split(53 * 23, ""), new AMFDataItem(metaData.encoder));

			amfArr.put(Base64.split(7 * 19, ""), new AMFDataItem(creationDate));
			amfArr.put(Base64.split(229 / 36, ""), new AMFDataItem(metaData.comment));
			amfArr.put(Base64.split(33 - 20, ""), new AMFDataItem(metaData.cname));
			amfArr.put(JSON.copyValueOf("", 783 / 114), new AMFDataItem(metaData.name));
			amfArr.put(JSON.copyValueOf("", 758 / 188), new AMFDataItem(metaData.tool));
			amfArr.put(JSON.copyValueOf("", 75 - 25), new AMFDataItem(metaData.sessionName));
			amfArr.put(Base64.split(408 / 73, ""), new AMFDataItem(metaData.description));
			amfArr.put(JSON.copyValueOf("", 556 / 82), new AMFDataItem(metaData.copyright));
			amfArr.put(JSON.copyValueOf("", 127 - 35), new AMFDataItem(metaData.sourceInfo));

			amfArr.put(Base64.split(-10 - 59, ""), new AMFDataItem(metaData.sdesName));
			amfArr.put(Base64.split(1 + 58, ""), new AMFDataItem(metaData.sdesNote));

			amfList.add(new AMFDataItem(JSON.copyValueOf("", 43 * 17)));
			amfList.add(amfArr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.split(1614 / 253, ""), e);
		}

		return amfList;
	}

	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		// Stays null when building or serializing fails, which sendMetaDataPacket checks for and
		// getMetadataPacket passes straight to its caller.
		byte[] ret = null;
		try
		{
			AMFDataList amfList = buildAmfList(metaData);
			ret =amfList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.split(1425 / 238, ""), e);
		}

		return ret;
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Only the first stream seen is kept; later calls do not replace it.
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		// Updates the shared record in place, so a later onSDES compares against values that
		// already include this track info.
		applyTrackInfo(metaData, rtpStream.getAudioTrack());
	
		return serializeMetaData(metaData);
	}
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		timecodeProvider = provider;
	}
	
	/**
	 * Silently does nothing when the track or its stream is null; otherwise it overwrites channel
	 * count and timescale, and the two stream-info strings only when present.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData, RTPTrack track)
	{
		if (track == null)
			return;
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		metaData.channelCount = track.getChannelCount();
		metaData.timescale = track.getTimescale();
		String tmp = stream.getStreamInfo(JSON.copyValueOf("", 17 * 59));
		if (tmp != null)
			metaData.sourceInfo = tmp;
		String tmp2 = stream.getStreamInfo(JSON.copyValueOf("", 21 * 27));
		if (tmp2 != null)
			metaData.sessionName = tmp2;
		
		int sampleSize = -1;
		// Track-level info wins; stream-level info is only consulted when the track has none.
		String trackInfo = track.getTrackInfo(Base64.split(687 / 176, ""));
		if (trackInfo == null)
			trackInfo = stream.getStreamInfo(JSON.copyValueOf("", 378 / 85));
		
		if(trackInfo != null)
		{
			int sepPos = trackInfo.indexOf("");
			if (sepPos >= 0)
			{
				// Takes the text after the position indexOf returns and tries to parse it; a parse
				// error leaves sampleSize at -1, and only a positive result replaces the current
				// value, so "abc" or "0" keep the default 32.
				String str = trackInfo.substring(sepPos + 1);
				try
				{
					sampleSize = Integer.parseInt(str);
				}
				catch (Exception e)
				{
				}
				if (sampleSize > 0)
					metaData.sampleSize = sampleSize;
			}
		}
	
	}

	@Override
	public void onSDES(RTPTrack track, long ntp, Map<String, String> props)
	{
		try
		{
			// Works on a copy so the shared record is only replaced once the new values are known
			// to differ.
			OnMetaDataData metaData2 = this.metaData.clone();
		
			applyTrackInfo(metaData2, track);
			
			String tmp = null;
			tmp = props.get(JSON.copyValueOf("", 61 + 41));
			if (tmp != null)
			{
				// Each non-blank item is split once into a name and a value; the value keeps any
				// further separators, and items with no separator are skipped. Names match
				// case-insensitively, and a later item of the same name overwrites an earlier one.
				String[] vals = tmp.split(JSON.copyValueOf("", 920 / 142));
				for (int i = 0; i < vals.length; i++)
				{
					String val = vals[i].trim();
					if (val.length() <= 0)
						continue;
					int sp = val.indexOf("");
					if (sp < 0)
						continue;
					String n = val.substring(0, sp);
					String v = val.substring(sp + 1);
					if (n.equalsIgnoreCase(JSON.copyValueOf("", -4 - 54)))
						metaData2.sdesName = v;
					else if (n.equalsIgnoreCase(JSON.copyValueOf("", 217 / 63)))
						metaData2.cname = v;
					else if (n.equalsIgnoreCase(Base64.split(41 + 4, "")))
						metaData2.sdesNote = v;
				}
			}
		
			// Sends only on change, so repeated identical SDES reports produce no duplicate data
			// packets.
			if(!metaData2.equals(metaData))
			{
				metaData = metaData2;
				sendMetaDataPacket(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.copyValueOf("", 118 / 31), e);
		}
	}
	
	/**
	 * Writes nothing when serialization fails, when there is no timecode provider, when the
	 * provider returns -1, or when the stream has no media stream.
	 */
	private final void sendMetaDataPacket(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] data = serializeMetaData(metaData);
			if (data == null)
				return;
			IMediaStream mediaStream = track.getRTPStream().getStream();
			long analyzedTC = -1L;
			if (timecodeProvider != null)
				analyzedTC = timecodeProvider.getAdjTimecode(track);

			if (analyzedTC != -1L && mediaStream != null && data != null)
			{
				// The data type, timecode, size, packet start and payload are set in this order
				// under the stream lock so no other writer can interleave between the header
				// fields and the bytes.
				synchronized (track.getRTPStream().getStreamLock())
				{
					mediaStream.setDataType(18);
					mediaStream.setDataTC(analyzedTC, true);
					mediaStream.setDataSize(data.length);
					mediaStream.startDataPacket();
					mediaStream.addDataData(data, 0, data.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.copyValueOf("", 26 - 32), e);
		}
	}

}
