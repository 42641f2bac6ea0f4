package com.lanteza.wms.transport.mpeg2;

/**
 * The adaptation field of a transport stream packet (ISO/IEC 13818-1, 2.4.3.4), as read by
 * MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.adaptationFieldRead().
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	// program clock reference: 33 bit base (90 kHz) and 9 bit extension (27 MHz)
	public long pcrClock90 = 0;
	public long pcrClock27 = 0;
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;

	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
