/*
 * Extends the base atom with a type string, which the media atom's getMinfType passes on, and a
 * link to its stbl child. Both constructors start the type at a fixed default string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf
	extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
		minfType = Base64.split(-93+110, "");
	}

	public QTAtomminf(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
		minfType = Base64.split(1198/226, "");
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
