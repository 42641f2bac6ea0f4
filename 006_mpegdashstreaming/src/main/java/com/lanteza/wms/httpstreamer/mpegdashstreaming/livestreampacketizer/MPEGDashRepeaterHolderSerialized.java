package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * An MPEG-DASH repeater message ready to send: the same header and data parts as a DVR repeater message.
 */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
