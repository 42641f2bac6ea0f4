package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decodes the CEA-608 caption data of a stream and hands the captions to its listeners
 */
public interface ICEA608Decoder
{
	public IMediaStream getStream();

	public void addCaptionListener(ICEA608CaptionListener listener);

	public void setEnableField1(boolean enable);

	public void setEnableField2(boolean enable);

	public void setXDSParsingEnabled(boolean enable);

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder);

	public void setLog608AsSCC(boolean log608AsSCC);

	public void setLog608AsRaw(boolean log608AsRaw);

	public void setVerboseLogging(boolean verboseLogging);

	public void setMaximumWarnMessages(int maximumWarnMessages);
}
