/*
 * Takes frame-grab requests, optionally with a size, and returns and clears the pending ones.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);

	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
