package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The key resource a stream is mapped to. A position count or key rotate interval below zero takes the module's
 * default; the chunks per key are worked out by the module. Positions and key ids are listed for MPEG-DASH.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public int positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public List<Long> positions = new ArrayList<Long>();
	public List<String> keyIds = new ArrayList<String>();
}
