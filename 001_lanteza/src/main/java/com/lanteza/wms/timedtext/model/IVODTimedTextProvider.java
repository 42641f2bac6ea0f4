/*
 * Declares a source of timed text for one VOD asset. init hands it its name, its configuration
 * item, the media reader and the reader context. The other methods report what it can supply
 * (languages, file extensions, interfaces) and return one language's rendition or the whole
 * representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

/**
 * A source of the timed text of a VOD asset (a caption file or a track)
 */
public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public void indexTimedText();

	public boolean canProvideTimedText();

	public String getName();

	public String getSourceType();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageID);

	public boolean supportsInterface(Class<?> interfaceClass);

	public boolean supportsFileExtension(String fileExtension);

	public TimedTextLanguageRendition getLanguageRendition(String language);

	public TimedTextRepresentation getTimedTextRepresentation();
}
