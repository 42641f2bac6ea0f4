/*
 * Covers a live stream's timed text source, which init sets up with a name, its configured item
 * and the live context. After that it is fed every ingested audio, video and data packet. It
 * answers with a rendition per language, the whole representation and the languages expected.
 * Captions are dropped by a time through purgeCaptions, and supportsInterface answers whether it
 * also serves another interface.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * A source of the timed text of a live stream, fed with the stream's packets
 */
public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);

	public String getName();

	public String getSourceType();

	public boolean supportsInterface(Class<?> interfaceClass);

	public TimedTextLanguageRendition getLanguageRendition(String language);

	public TimedTextRepresentation getTimedTextRepresentation();

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> languages);

	public void onIngestAVPacket(AMFPacket packet);

	public void onIngestDataPacket(AMFPacket packet);

	public void purgeCaptions(long time);
}
