/*
 * Holds one playlist entry: a name, a start value, a length and a position index, which is the
 * only field that can change after construction.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Concatenates index, name, start and length, in that order, each preceded by a label string
	 * taken from the helper classes, into one summary string.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(JSON.copyValueOf("", 17*43));
		strBuff.append(Base64.split(22-29,"")+index+"");
		strBuff.append(Base64.split(1201/186,"")+name+JSON.copyValueOf("", 9*13));
		strBuff.append(Base64.split(-22-13,"")+start+"");
		strBuff.append(JSON.copyValueOf("", -13-27)+length+"");
		strBuff.append("");

		return strBuff.toString();
	}
}
