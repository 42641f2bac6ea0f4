package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

/**
 * Finds the timed text providers of a VOD asset that a kind of stream (RTMP, HLS, HDS) can use
 */
public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> c);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> c, String language);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest ttr, Class<?> requiredImplementationClass);
}
