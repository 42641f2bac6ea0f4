/*
 * Buffers incoming RTP payloads that carry MPEG-TS and forwards them to the wrapped de-packetizer
 * as whole 188-byte TS packets. Output is delayed behind a queue so that payloads can be picked in
 * transport-stream continuity order. Each handleRTPPacket call queues one payload; once more than
 * queueThreshold are held, one is removed: the queued payload that continues the expected counter
 * chain if one is found, otherwise the oldest, which is kept only if isStart accepts it. A partial
 * TS packet at the end of a forwarded payload is held in pendingChunk and completed from the front
 * of the next forwarded payload. Every other method passes straight through to dePacketizer, so
 * setDePacketizer must be called first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;

	/**
	 * Each holder keeps the caller's array, not a copy, so those bytes must stay unchanged until
	 * the payload is forwarded.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private NextContinuity continuity = null;
	/**
	 * Output begins on the 41st payload; after that each call removes one, so 40 stay queued.
	 */
	private int queueThreshold = 40;
	/**
	 * Partial TS packet kept from the last forwarded payload; pendingRemaining counts the bytes it
	 * still lacks.
	 */
	private byte pendingChunk[] = null;
	private int pendingRemaining = 0;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}	
	
	public void handleRTCPPacket(SocketAddress from, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(from, track, data, offset, length);
	}
	
	public void init(RTPContext context, RTPDePacketizerItem stream)
	{
		dePacketizer.init(context, stream);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}
	
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}
	
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	class PacketHolder
	{
		public byte[] bytes=null;
		public int offset=0;
		public int len=0;
		
		public PacketHolder(byte[] bytes, int offset, int len) {
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	class NextContinuity
	{
		public int soffset=0;
		public int continuity=0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			return soffset==nc.soffset && continuity==nc.continuity;
		}
	}
	
	public boolean isStart(byte[] bytes, int offset, int length)
	{
		if(length < 188)
			return false;
		
		// Multiples of 188 pass without a sync-byte check; other lengths need 0x47 at every
		// 188-byte boundary.
		if(length%188 == 0)
			return true;
		
		if(bytes[offset] != 71)
			return false;

		int pktCount = length/188;

		if(pktCount == 0)
			return false;
		
		for(int i=0;i<pktCount;i++)
		{
			if(bytes[offset+i*188] != 71)
				return false;
		}

		return true;
	}

	public boolean isNext(byte[] bytes, int offset, int length, int soffset, int continuity)
	{
		// soffset is how many leading bytes finish the pending partial packet, so a payload of
		// exactly that size matches; otherwise a full TS packet with sync byte 0x47 must follow at
		// soffset, and its counter, the low 4 bits of header byte 3, is compared with continuity.
		if(length == soffset)
			return true;
		
		if(length < 188+soffset)
			return false;
		
		if(bytes[offset+soffset] != 71)
			return false;
		
		int endOffset = 188-soffset;

		if(endOffset>3) {
			if((bytes[offset+soffset+3]&15) != continuity)
				return false;
		}
		else
		{
			if((bytes[offset-endOffset+3]&15) != continuity)
				return false;
		}

		return true;
	}
		
	public NextContinuity getNextContinuity(byte[] bytes, int offset, int length, int soffset, int continuity)
	{
		NextContinuity nc = null;

		if(length == soffset)
		{
			int scontinuity = (continuity+1)%16;
			nc = new NextContinuity(0,scontinuity);
		}
		else if(length >= 188+soffset)
		{
			// E.g. length 1000 and soffset 0 give 5 whole packets and 60 trailing bytes, so the
			// next payload owes 128; the counter is read at byte 943 of the partial packet, which
			// is long enough to hold it, and the expected counter is that plus 1, with 15 wrapping
			// to 0.
			int pktCount = (length-soffset)/188;
			int endOffset = (length-soffset)%188;
			int rsoffset = 188-endOffset;
			
			int icontinuity = 0;
			if(endOffset>3)
				icontinuity = bytes[offset+soffset+(pktCount-0)*188+3]&15;
			else
				icontinuity = bytes[offset+soffset+(pktCount-1)*188+3]&15;
			
			int scontinuity = (icontinuity+1)%16;
			nc = new NextContinuity(rsoffset,scontinuity);
		}
		
		return nc;
	}

	public boolean isLookingForSame(byte[] bytes, int offset, int length, int soffset, int continuity)
	{
		int rsoffset = 188-soffset;
		if(length<rsoffset)
			return false;

		// True when the trailing partial packet carries the counter just before the expected one,
		// i.e. the counter already forwarded; 0 wraps to 15.
		int lookingFor = --continuity;
		if(lookingFor<0)
			lookingFor = 15;
		
		if(rsoffset>3)
		{
			if(bytes[offset+length-rsoffset] != 71)
				return false;
			
			if((bytes[offset+length-rsoffset+3]&15) == lookingFor)
				return true;
		}
		else
		{
			if(length<rsoffset+188)
				return false;
			if(bytes[offset+length-188-rsoffset] != 71)
				return false;
			
			if((bytes[offset+length-188-rsoffset+3]&15) == lookingFor)
				return true;
		}
		
		return false;
	}
	
	public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] data, int soffset, int slength)
	{
		packetHolders.add(new PacketHolder(data,soffset,slength));	

		if(packetHolders.size() > queueThreshold)
		{
			PacketHolder pktHolder = null;
			
			boolean gotoContinuity=true;
			// The first payload that continues the chain is taken; one that repeats the last
			// counter ends the scan and drops the chain, falling back to the oldest payload.
			if(continuity != null)
			{
				int matchIndex = -1;
				int i=0;
				System.out.println(JSON.copyValueOf("", 7*25));
				for (PacketHolder ph : packetHolders)
				{
					boolean isnext = isNext(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity);
					System.out.println(Base64.split(830/161,"")+i+ (""+isnext));
					if(isnext)
					{
						matchIndex = i;
						break;
					}
					else if(isLookingForSame(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity))
					{
						matchIndex = -1;
						break;
					}
					i++;
				}

				if(matchIndex>=0)
				{
					pktHolder = packetHolders.remove(matchIndex);
					continuity = getNextContinuity(pktHolder.bytes, pktHolder.offset, pktHolder.len, continuity.soffset, continuity.continuity);
					gotoContinuity = false;
				}
				else
					continuity = null;
			}
			
			if(gotoContinuity)
			{
				// A head that fails isStart is dropped together with any pending partial packet,
				// leaving no chain.
				pktHolder = packetHolders.remove(0);
				if(isStart(pktHolder.bytes, pktHolder.offset, pktHolder.len))
				{	
					continuity = getNextContinuity(pktHolder.bytes, pktHolder.offset, pktHolder.len, 0, 0);
				}
				else
				{
					System.out.println(Base64.split(23*17,""));
					pktHolder = null;
				
					pendingChunk = null;
					pendingRemaining = 0;
				}
			}
			
			if(pktHolder != null)
			{
				if(pendingChunk != null)
				{
					// E.g. 60 held bytes plus this payload's first 128 make one 188-byte packet,
					// then those 128 bytes are skipped here.
					System.arraycopy(pktHolder.bytes, pktHolder.offset, pendingChunk, pendingChunk.length-pendingRemaining, pendingRemaining);
					dePacketizer.handleRTPPacket(from, track, pendingChunk, 0, pendingChunk.length);
					pktHolder.offset += pendingRemaining;
					pktHolder.len -= pendingRemaining;
					pendingChunk = null;
					pendingRemaining = 0;
				}
				
				if(pktHolder.len>0)
				{
					// Tail bytes short of a full TS packet are held back so that only multiples of
					// 188 are forwarded.
					int rem = pktHolder.len%188;
					if(rem>0)
					{
						pendingChunk = new byte[188];
						pendingRemaining = 188-rem;
						System.arraycopy(pktHolder.bytes, pktHolder.offset+pktHolder.len-rem, pendingChunk, 0, rem);
						pktHolder.len -= rem;
					}
				
					if(pktHolder.len>0)
						dePacketizer.handleRTPPacket(from, track, pktHolder.bytes, pktHolder.offset, pktHolder.len);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
