package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered fragments that make up one packet; size() is their total byte count.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		addPacketFragments(fragmentList.getFragments());
	}

	public void addPacketFragments(List<? extends IPacketFragment> fragmentList)
	{
		for (IPacketFragment fragment : fragmentList)
			addPacketFragment(fragment);
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	/**
	 * The fragments' bytes in one array; with mayShare a single fragment that fills its whole buffer gives that buffer itself.
	 */
	public byte[] toByteArray(boolean mayShare)
	{
		if (mayShare && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}
