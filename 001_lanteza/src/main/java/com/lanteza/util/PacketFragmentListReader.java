/*
 * Reads a packet that is spread over a list of IPacketFragment buffer slices as one continuous
 * byte stream. A cursor holds the fragment index, the position within that fragment, and the
 * fragment's buffer, offset and length. getByte advances the cursor, and skip and get are built on
 * it, while bytesRead counts consumed bytes against the caller-supplied total. The static trim
 * method shortens a fragment list to a given byte length in place.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> 			fragments = null;
	/**
	 * -1 means no fragment has been loaded yet, so the first getByte call moves to fragment 0.
	 */
	private int									fragmentIndex = -1;
	private int									fragmentPos = 0;
	private int									bytesRead = 0;
	private byte[]								buffer = null;
	private int									bufferOffset = 0;
	private int									fragmentLen = 0;
	private int									totalLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Sums fragment lengths in order and shortens the fragment that crosses trimLen. Every later
	 * fragment is collected and removed after the loop, so the list is not changed while it is
	 * being iterated. Example: lengths 4, 4, 4 with trimLen 6 leave lengths 4 and 2.
	 */
	public static void trim(List<IPacketFragment> fragments, int trimLen)
	{
		int tlen=0;
		List<IPacketFragment> removeFragments = null;
		for(IPacketFragment fragment: fragments)
		{
			if (tlen>=trimLen)
			{
				if (removeFragments == null)
					removeFragments = new ArrayList<IPacketFragment>();
				removeFragments.add(fragment);
			}
			else
			{
				int flen=fragment.getLen();
				if (tlen+flen>trimLen)
				{
					flen=trimLen-tlen;
					fragment.setLen(flen);
					tlen += flen;
				}
				else
				{
					tlen += flen;
				}
			}
		}

		if (removeFragments != null)
		{
			fragments.removeAll(removeFragments);
		}
	}

	/**
	 * Based on the totalLength given to the constructor, not on the fragments' actual lengths.
	 */
	public int remaining()
	{
		return (totalLength - bytesRead);
	}

	public int count()
	{
		return bytesRead;
	}

	public int getByte()
	{
		int b = 0;
		
		// Moves to the next fragment, passing over any that have a buffer but a length of zero or
		// less. Once past the last fragment, buffer stays null and fragmentPos is reset.
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			do {
				fragmentIndex++;
				
				buffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					
					// skip empty fragments
					if(buffer != null && fragmentLen <= 0)
						continue;
				}
					
					
				fragmentPos = 0;
				break;
				
			} while(true);
		}
		
		// With no buffer (the list is exhausted or the fragment's buffer is null), the method
		// returns 0 and bytesRead does not advance.
		if (buffer != null)
		{
			// bufferOffset maps the fragment-relative position into the backing array, and the
			// mask below yields a value from 0 to 255.
			b = (int) buffer[fragmentPos + bufferOffset];
			b = (int) (b & 0xFF);
			fragmentPos++;
			bytesRead++;
		}
		
		return b;
	}

	public void skip()
	{
		getByte();
	}

	public void skip(int len)
	{
		// A negative length is logged and ignored; zero does nothing.
		if (len <= 0)
		{
			if (len < 0)
			{
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(JSON.copyValueOf("", 55 * 23)+len);
			}
			return;
		}
		
		int skipCount = 0;
		// Reading one byte first makes sure a fragment is loaded before its remaining length is
		// measured.
		getByte();
		skipCount++;

		int lenLeft = 0;
		do {
			lenLeft = len - skipCount;
			if (lenLeft == 0)
				break;
			
			// If the rest does not fit in the current fragment, the cursor jumps to its end and
			// getByte crosses into the next fragment, counting that byte too. Example: with
			// fragments of 3 and 5 bytes, skip(5) from the start reads 1 byte, jumps 2, reads the
			// second fragment's first byte, then advances 1 and stops at position 2.
			if (lenLeft > fragmentLen - fragmentPos)
			{
				int plen = fragmentLen - fragmentPos;
				skipCount += plen;
				fragmentPos += plen;
				bytesRead += plen;
				// move on to the next fragment, consuming its first byte
				getByte();
				skipCount++;
			}
			else
			{
				skipCount += lenLeft;
				fragmentPos += lenLeft;
				bytesRead += lenLeft;
			}
		} while (skipCount != len);
	}

	public void get(byte[] buffer)
	{
		get(buffer, 0, buffer.length);
	}

	/**
	 * Every byte comes from getByte, so reading past the end fills the array with zeros.
	 */
	public void get(byte[] fbuffer, int offset, int len)
	{
		for (int i=0; i<len; i++)
		{
			fbuffer[offset+i] = (byte) getByte();
		}
	}

}
