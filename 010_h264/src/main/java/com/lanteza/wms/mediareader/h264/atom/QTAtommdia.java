/*
 * Extends the base atom with media-level details: a linked minf child, timescale, language, a
 * sub-type string, and two durations, one set directly and one summed from fragments. Both
 * constructors start the sub-type at a fixed default string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia
	extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
		subType = Base64.split(-43-(-62), "");
	}

	
	public QTAtommdia(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
		subType = Base64.split(29*39, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	public String getMinfType()
	{
		if (minfAtom != null)
		{
			return minfAtom.getMinfType();
		}
		// Without a minf child, a fixed fallback string is returned instead of the child's type.
		return Base64.split(-29-1, "");
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// A positive stored duration wins; otherwise the fragment total is used, e.g. duration 0
		// with fragments of 1000 and 2000 added gives 3000.
		return duration > 0 ? duration : fragDuration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}


	public int getLanguage()
	{
		return language;
	}


	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.split(947/211, "")+type + JSON.copyValueOf("", 15*31)+offset + JSON.copyValueOf("", -30-(-40))+size + JSON.copyValueOf("", 117+126)+timescale + Base64.split(575/176, "")+getDuration() + JSON.copyValueOf("", 19*5)+subType + "";
	}
	
	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}

	/**
	 * Adds one fragment's length to the total that getDuration falls back on when no direct
	 * duration is set.
	 */
	public void incFragDuration(long duration)
	{
		this.fragDuration += duration;
	}

}
