package com.lanteza.wms.mediareader.h264.atom;

/**
 * Edit box (edts). Its edit list entries are kept on the track atom.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
