package com.lanteza.wms.mediareader.h264.atom;

/**
 * Movie fragment header box (mfhd).
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
