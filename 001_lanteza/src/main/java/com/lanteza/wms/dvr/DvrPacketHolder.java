/*
 * Wraps one AMF packet with its timecodes, codec and flags, or acts as a group that collects child
 * holders added in order. The data length, packet count and duration are updated as packets are
 * added, and encryption info is gathered in a DvrEncryptionInfoHolder. The static getters walk
 * nested groups to reach a plain packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;

	/**
	 * The timecodes stay at -1 until they are set through a constructor, a setter or the first
	 * added child.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only non-config children added through addHolder; the constructor never increments
	 * it, so a single holder reports 0.
	 */
	private int packetCount = 0;
	/**
	 * Running total of adjusted sizes from getAdjustedSize, with codec-config packets left out.
	 */
	private int dataLen = 0;
	

	private IMediaCodecInfo codecInfo = null;
	
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	// AAC audio packets carry 5 extra bytes beyond the packet size
	final private int getAdjustedSize(AMFPacket packet)
	{
		int size = packet.getSize();
		
		if(packet.getType() == 8)
		{
			if(FLVUtils.getAudioCodec(packet)==10)
				size += 5;
		}
		return size;
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		if(packet != null)
		{
			// Codec-config packets add nothing to dataLen or duration; for other packets, duration
			// starts at the packet's own timecode.
			if(!codecConfig)
			{
				dataLen += getAdjustedSize(packet); 
				this.duration = (int)packet.getTimecode();
			}
		}
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	/**
	 * The children list is created on the first call, which is also the moment the holder becomes
	 * a group. A non-config child must have a non-null packet, because getAdjustedSize reads its
	 * size.
	 */
	public void addHolder(DvrPacketHolder packetHolder)
	{
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(packetHolder);
		
		if(!packetHolder.isCodecConfig())
		{
			packetCount++;
			dataLen += getAdjustedSize(packetHolder.getPacket());
		}
		
		// The first child supplies the group's packet, timecodes and metadata packet, and the
		// duration is left unchanged. Each later child sets the duration to the span from the
		// first timecode through its own end: first at 1000, new child at 1066 with duration 33
		// gives 99.
		if(holders.size() == 1)
		{
			packet = packetHolder.packet;
			packetTimecode = packetHolder.packetTimecode;
			packetTimecode90 = packetHolder.packetTimecode90;
			metaDataPacket = packetHolder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			this.duration = (int) ((packetHolder.packetTimecode - packetTimecode)+packetHolder.duration);
		}
	}
	
	/**
	 * True once addHolder has been called, because holders is only created there.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses through the last child of each level until it reaches a holder that is not a group;
	 * a group always has at least one child, so the index is at least 0.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(0));
		}
		
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo dvrEncInfo)
	{
		// The field is set when the holder is created; this check recreates it only if it has
		// become null.
		if(encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryption(dvrEncInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> dvrEncInfoList)
	{
		if(encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryptions(dvrEncInfoList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		// The marker text depends on key and codecConfig, and the type marker on whether the type
		// is 8 or 9.
		String keyMarker = key?Base64.split(97 - 50, ""):"";
		String metaMarker = codecConfig?Base64.split(-39 - -37, ""):"";
		String typeMarker = type==8?"":(type==9?"":"");
		
		String markers = String.format(JSON.copyValueOf("", 17 - -34), keyMarker, metaMarker);
		return String.format(JSON.copyValueOf("", 20 - -3)
			, typeMarker
			, packetTimecode
			, utcTimecode
			, duration
			, markers
			, codec
			, packetCount
			, dataLen
			, encryptions.size()
			, packet
		);
	}
}
