/*
 * Describes a caption file reader. init names the application instance, the stream, and the file
 * by base path, media name and extension. exists, isOpen and hasValidContents let a caller check
 * the file and what was read from it. getTimedText returns the representation, and close ends the
 * read.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * Reads a caption file (SRT, SCC, WebVTT, ...) into a timed text representation
 */
public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties properties);

	public boolean exists();

	public void open();

	public boolean isOpen();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();

	public void close();
}
