package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the payload of a data track sample into a serialized AMF data packet (null when it yields none).
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long currSample, QTAtomtrak dataTrack, byte[] buff, int boffset, int blen);
}
