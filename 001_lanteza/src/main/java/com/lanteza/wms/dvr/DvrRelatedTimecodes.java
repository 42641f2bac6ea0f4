/*
 * Holds three long values, each -1 until set through the three-argument constructor or the public
 * fields, and formats all three in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a = -1L;
	public long v = -1L;
	public long d = -1L;
	
	public DvrRelatedTimecodes()
	{
		
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	

	@Override
	public String toString()
	{
		return String.format(Base64.split(19 - -58, ""), a, v, d);
	}
}
