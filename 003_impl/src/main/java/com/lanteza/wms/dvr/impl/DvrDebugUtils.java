package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs the video, audio and data packet holders that make up one chunk, each with its duration.
	 */
	public static void logChunk(WMSLogger logger, Level level, String message, int vPktDur, DvrPacketHolder vPktHdr,
			int aPktDur, DvrPacketHolder aPktHdr, int dPktDur, DvrPacketHolder dPktHdr)
	{
		if (logger == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, message);
		logPacketHolder(logger, level, message + " video[" + vPktDur + "] ", vPktHdr);
		logPacketHolder(logger, level, message + " audio[" + aPktDur + "] ", aPktHdr);
		logPacketHolder(logger, level, message + " data[" + dPktDur + "] ", dPktHdr);
	}

	/**
	 * Logs a packet holder and, for a group, each holder inside it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (logger == null || holder == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, prefix + holder);
		if (holder.isGroup() && holder.getHolders() != null)
		{
			for (DvrPacketHolder child : holder.getHolders())
				logger.log(level, prefix + "  " + child);
		}
	}
}
