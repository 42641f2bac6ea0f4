/*
 * Holds overlay frames keyed by an integer index, adding one at a time.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlay);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
