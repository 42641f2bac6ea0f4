/*
 * Holds values set from a user data box: the payload type number and string, a name, and hint data
 * keyed by type. All of them are written only through setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data box (udta): hint information (hinf, hnti payload type) and the name.
 */
public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addHinfData(String type, byte[] data)
	{
		// Adding data for a type already present replaces the earlier array.
		hinfData.put(type, data);
	}
}
