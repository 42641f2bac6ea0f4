/*
 * Declares a file writer tied to a parent stream; it takes packet data as parallel lists of audio,
 * video, metadata, timecodes, flags, packet types and key frames, plus flags for a new file and
 * for finishing.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List audioBuffers, List videoBuffers, List metaDataBuffers, List timecodes, List flags, List ptypes, List iFrames, boolean newFile, boolean finished);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData data);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
