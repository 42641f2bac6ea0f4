/*
 * Shares one stream, one CEA608ToTimedTextConverter parser and one listener list among CEA-608
 * decoders. Some setters pass their value straight to the parser (field enables, XDS parsing,
 * verbose parsing). Others only store it in protected fields, which this class never reads. Parsed
 * captions and XDS commands go out through the two notify methods, which call every listener in
 * the order it was added.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings, parser and listeners shared by the CEA-608 decoders of a stream
 */
public abstract class CEA608DecoderBase implements ICEA608Decoder
{
	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * Iteration in the notify loops works on a snapshot of this list, so a listener added during a
	 * notify call gets batches only from the next one. Nothing checks for duplicates, so a
	 * listener added twice is called twice per batch.
	 */
	protected List<ICEA608CaptionListener> captionListeners = new CopyOnWriteArrayList<ICEA608CaptionListener>();

	protected long lastCaptionDTS = 0;
	protected int idleTimeToFlushDecoder = 250;
	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;
	protected boolean verboseLogging = false;
	protected int maximumWarnMessages = 0;
	protected int numLogMessages = 0;

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// With a stream, the parser's messages are prefixed with the stream's context string and
		// ": ". With a null stream there is no prefix.
		parser.contextStr = stream == null ? "" : stream.getContextStr() + ": ";
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		captionListeners.add(listener);
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		for (ICEA608CaptionListener listener : captionListeners)
			listener.onCaptionsAdded(this, captions);
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		for (ICEA608CaptionListener listener : captionListeners)
			listener.onXDSAdded(this, xdsCommands);
	}

	@Override
	public void setEnableField1(boolean enable)
	{
		// The parser numbers fields from zero, so field 1 is index 0 and field 2 (in
		// setEnableField2) is index 1.
		parser.setFieldEnabled((short)0, enable);
	}

	@Override
	public void setEnableField2(boolean enable)
	{
		parser.setFieldEnabled((short)1, enable);
	}

	@Override
	public void setXDSParsingEnabled(boolean enable)
	{
		parser.setXDSParsingEnabled(enable);
	}

	@Override
	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	@Override
	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	@Override
	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	@Override
	public void setVerboseLogging(boolean verboseLogging)
	{
		// Verbose logging is kept here and also switches on the parser's own verbose parsing.
		this.verboseLogging = verboseLogging;
		parser.setDebugVerboseParsing(verboseLogging);
	}

	@Override
	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
}
