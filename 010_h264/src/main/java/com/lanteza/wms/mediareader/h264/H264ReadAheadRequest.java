/*
 * Collects sample packets for one read-ahead pass, keyed by type and sample number. On run it
 * merges them in file-offset order, reads contiguous file ranges into one buffer, and points each
 * packet at its slice. Callers add packets, set the file stream and trigger, then run it, possibly
 * on another thread. Before calling getReadAheadPacket they block in waitForComplete. Type 8 and
 * type 9 packets each get their own array, and every other type shares a third array whose packets
 * can be rewritten by the data handler when read back.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest 
	implements Runnable
{
	/**
	 * Each per-type array starts with this many slots and grows by this many when a sample's index
	 * reaches its end.
	 */
	public static final int BLOCKSIZE = 100; 
	H264ReadAheadPacket videoPackets[] = null;
	/**
	 * Each base is the sample number added while its count was zero, and a packet is stored at
	 * index sample minus base.
	 */
	long videoBase = 0;
	int videoCount = 0;
	H264ReadAheadPacket audioPackets[] = null;
	long audioBase = 0;
	int audioCount = 0;
	H264ReadAheadPacket otherPackets[] = null;
	long otherBase = 0;
	int otherCount = 0;

	/**
	 * clear() keeps this array, so a later run reuses it when it is already large enough.
	 */
	private byte buffer[] = null;
	
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	
	/**
	 * Packets whose buffer offset is at or beyond this value are marked isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	
	private H264CursorPosition cursorPosition = null;

	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
		
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	public void clear()
	{
		videoBase = 0;
		videoCount = 0;
		audioBase = 0;
		audioCount = 0;
		otherBase = 0;
		otherCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type,sample,foffset,size,desc);
		int offset = 0;

		if (type == 8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoBase = sample;
			// The index is relative to the first sample, e.g. base 500 and sample 503 give slot 3;
			// offset 100 in a 100-slot array grows it to 200.
			offset = (int)(sample-videoBase);
			if (offset >= videoPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, temp, 0, videoPackets.length);
				videoPackets = temp;
			}
			videoPackets[offset] = packet;
			// Lookups and run treat the count as the number of filled leading slots, so samples
			// are expected to arrive consecutively from the base.
			videoCount++;
		}
		else if (type == 9)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioBase = sample;
			offset = (int)(sample-audioBase);
			if (offset >= audioPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, temp, 0, audioPackets.length);
				audioPackets = temp;
			}
			audioPackets[offset] = packet;
			audioCount++;
		}
		else
		{
			if (otherPackets == null)
				otherPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (otherCount == 0)
				otherBase = sample;
			offset = (int)(sample-otherBase);
			if (offset >= otherPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[otherPackets.length+BLOCKSIZE];
				System.arraycopy(otherPackets, 0, temp, 0, otherPackets.length);
				otherPackets = temp;
			}
			otherPackets[offset] = packet;
			otherCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int type,long sample)
	{
		if (type == 8)
		{
			// Uses the same sample-minus-base index as addPacket; an out-of-range sample falls
			// through to return null.
			int offset = (int)(sample-videoBase);
			if (offset >=0 && offset < videoCount)
			{
				return videoPackets[offset];
			}
		}
		else if (type == 9)
		{
			int offset = (int)(sample-audioBase);
			if (offset >=0 && offset < audioCount)
			{
				return audioPackets[offset];
			}
		}
		else
		{
			int offset = (int)(sample-otherBase);
			if (offset >=0 && offset < otherCount)
			{
				H264ReadAheadPacket readAheadPacket = otherPackets[offset];
				
				// For packets outside types 8 and 9, the handler may return replacement bytes.
				// They go into a clone so the stored packet keeps pointing at the shared read
				// buffer.
				if(dataDataToAMFHandler!=null)
				{
					byte amf[] = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, otherPackets[offset].getBuffer(), otherPackets[offset].getBufferOffet(), (int)otherPackets[offset].getSize());
					if(amf!=null)
					{
						readAheadPacket = readAheadPacket.clone();
						readAheadPacket.buffer = amf;
						readAheadPacket.boffset = 0;
						readAheadPacket.size = amf.length;
					}
				}
				
				return readAheadPacket;
			}
		}
		return null;
	}

	public void waitForComplete()
	{
		// Checked again under the lock, because run sets complete and notifies while holding it; a
		// notify sent before the wait therefore cannot be missed.
		if (complete)
			return;
		synchronized(this)
		{
			if (!complete)
			{
				try{this.wait();}catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.copyValueOf("", 592/85),e);
				}
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
			// In each round the merge takes the pending packet with the lowest file offset across
			// the three per-type lists, with ties going to video, then audio. totalSize sums every
			// packet's size.
			H264ReadAheadPacket packets[] = new H264ReadAheadPacket[videoCount+audioCount+otherCount];
			
			
			int vcc = 0;
			int acc = 0;
			int occ = 0;
			long totalSize = 0;
			int i = 0;
			do
			{
				long aoffset = Long.MAX_VALUE;
				long voffset = Long.MAX_VALUE;
				long ooffset = Long.MAX_VALUE;
				
				if (acc < audioCount)
					aoffset = audioPackets[acc].foffset;
				if (vcc < videoCount)
					voffset = videoPackets[vcc].foffset;
				if (occ < otherCount)
					ooffset = otherPackets[occ].foffset;

				if (voffset <= aoffset && voffset <= ooffset )
				{
					packets[i] = videoPackets[vcc++];
				}
				else if (aoffset <= voffset && aoffset <= ooffset )
				{
					packets[i] = audioPackets[acc++];
				}
				else // ooffset...
				{
					packets[i] = otherPackets[occ++];
				}
				totalSize += packets[i].size;
			}while (++i < packets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			// temp buffer
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			// The buffer is replaced only when it is too small, so it may be larger than this pass
			// needs.
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];

			int boffset = 0;

			// Tracks one contiguous file range still to be read, and where in the buffer it lands.
			class LastBlock
			{
				long fileOffset = -1;
				long size = 0;
				int bufferOffset = 0;
				int type = 0;
				long sample = -1;
				public String toString()
				{
					return String.format(JSON.copyValueOf("", 637/144)
							,sample
							,type
							,size
							,fileOffset
							,bufferOffset);
				}
			}
			
			LastBlock lastBlock = null;
			
			for(i = 0 ; i < packets.length ; i++)
			{
				H264ReadAheadPacket packet = packets[i];
				// A packet with a negative file offset gets no buffer slice and adds no bytes.
				if (packet.foffset >= 0)
				{
					if (lastBlock == null)
					{
						lastBlock = new LastBlock();
						lastBlock.fileOffset = packet.foffset;
						lastBlock.size = packet.size;
						lastBlock.bufferOffset = 0;
						lastBlock.type = packet.type;
						lastBlock.sample = packet.sample;
					}
					else if (packet.foffset == (lastBlock.fileOffset + lastBlock.size))
					{
						lastBlock.size += packet.size;
					}
					else
					{
						// A gap in the file ends the block: it is read, and the next block starts
						// right after it in the buffer, so the buffer stays packed even when the
						// file ranges are not.
						try
						{
							synchronized(fileStream)
							{
								fileStream.seek(lastBlock.fileOffset);
								fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
							}
						}
						catch(Exception e)
						{
							logger.error(JSON.copyValueOf("", 1333/195),e);
						}
						lastBlock.fileOffset = packet.foffset;
						lastBlock.bufferOffset += lastBlock.size;
						lastBlock.size = packet.size;
					}

					try
					{
						// boffset advances by each packet's size in the same merged order as the
						// blocks' buffer offsets, so each packet's slice lines up with the bytes
						// read for it.
						packet.boffset = boffset;
						packet.isAfterTrigger = (boffset >= readAheadTrigger);
						packet.buffer = buffer;
						boffset += packet.size;
					}
					catch(Exception e)
					{
						logger.error(Base64.split(78+33, ""),e);
					}
				}
			}
			
			// The loop only reads a block when a gap follows it, so the last open block is read
			// here.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.fileOffset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
				}
				catch(Exception e)
				{
					logger.error(Base64.split(119/35, ""),e);
				}
			}
			
			// Set while holding the lock, so a thread in waitForComplete either sees it or is
			// woken by this notify.
			complete = true;
			try{this.notify();}catch(Exception e)
			{
				logger.error(JSON.copyValueOf("", 1+88),e);
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
