package com.lanteza.wms.mediareader.h264.atom;

/**
 * Track fragment box (traf). Its samples are collected in the track's QTFragmentTrakData.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
