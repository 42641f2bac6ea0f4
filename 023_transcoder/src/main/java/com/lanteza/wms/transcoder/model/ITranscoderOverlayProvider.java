/*
 * Adds or clears overlay frames by index, reports whether any exist, and returns and clears the
 * pending ones.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay);

	public void clearOverlay(int index);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
