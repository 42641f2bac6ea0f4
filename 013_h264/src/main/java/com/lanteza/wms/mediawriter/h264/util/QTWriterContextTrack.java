package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written. Samples are written to the media data atom as they come; the
 * track keeps their sample tables (stts, ctts, stsc, stsz, stco, stss) and sample descriptions. Samples
 * written one after the other in the file form a chunk. Values named append come from the file being
 * appended to.
 */
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = -1;		// 0 video, 1 audio, 2 data, -1 unknown
	private int sampleType = -1;
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	private int sampleDescriptionIndex = 1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterTmpItem trakAtomTmpItem = null;

	private long sampleCount = 0;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long lastSTTSAdded = -1;
	private long durationWritten = 0;

	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private long chunkEndPos = -1;
	private int chunkDescriptionIndex = 1;
	private long lastSamplesPerChunk = -1;
	private long lastChunkDescriptionIndex = -1;

	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		stts = new QTWriterContextTrackSTTS(this);
		ctts = new QTWriterContextTrackCTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == QTWriterContext.TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long millisToTimecode(long millis)
	{
		return Math.round(millis*timescale/1000.0);
	}

	/**
	 * Adds a sample description. A new one (isNew) is used for the samples that follow: when an equal
	 * description is held already that one is used again. A description loaded from the file being
	 * appended to is only added.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean isNew)
	{
		int index = isNew ? codecConfigs.indexOf(codecConfig) : -1;
		if (index < 0)
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size()-1;
		}
		if (isNew)
			sampleDescriptionIndex = index+1;

		if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo videoConfig = (QTWriterTrackCodecConfigVideo)codecConfig;
			if (videoConfig.getVideoWidth() > 0 && videoConfig.getVideoHeight() > 0)
			{
				width = videoConfig.getVideoWidth();
				height = videoConfig.getVideoHeight();
			}
		}
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public MediaWriterStatus addPacket(RandomAccessFile outMP4, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(outMP4, data, offset, len, isKeyFrame, timecode, 0);
	}

	/**
	 * Writes a sample at the end of the file and adds it to the sample tables.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile outMP4, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long ctsOffset)
	{
		try
		{
			long pos = outMP4.length();
			if (pos != chunkEndPos || chunkSampleCount <= 0 || chunkDescriptionIndex != sampleDescriptionIndex)
			{
				endChunk();
				stco.addOffset(pos);
				chunkDescriptionIndex = sampleDescriptionIndex;
			}
			outMP4.seek(pos);
			outMP4.write(data, offset, len);
			chunkEndPos = pos+len;
			chunkSampleCount++;

			if (lastTimecode >= 0)
			{
				lastDuration = Math.max(0, timecode-lastTimecode);
				stts.addDuration(lastDuration);
				durationWritten += lastDuration;
			}
			lastTimecode = timecode;

			ctts.addOffset(ctsOffset);
			stsz.addSize(len);
			sampleCount++;
			if (isKeyFrame && isVideo())
				stss.addSyncSample(appendSampleCount+sampleCount);
		}
		catch (Exception e)
		{
			return new MediaWriterStatus(e);
		}
		return new MediaWriterStatus();
	}

	private void endChunk()
	{
		if (chunkSampleCount <= 0)
			return;
		chunkCount++;
		if (chunkSampleCount != lastSamplesPerChunk || chunkDescriptionIndex != lastChunkDescriptionIndex)
		{
			stsc.addChunk(appendChunkCount+chunkCount, chunkSampleCount, chunkDescriptionIndex);
			lastSamplesPerChunk = chunkSampleCount;
			lastChunkDescriptionIndex = chunkDescriptionIndex;
		}
		chunkSampleCount = 0;
	}

	/**
	 * Ends the open chunk and the time to sample table: the last sample lasts until the timecode set by
	 * setLastSTTSAdded, else as long as the sample before it.
	 */
	public void flush()
	{
		endChunk();
		chunkEndPos = -1;
		if (lastTimecode >= 0)
		{
			long duration = lastSTTSAdded > lastTimecode ? lastSTTSAdded-lastTimecode : lastDuration;
			stts.addDuration(duration);
			durationWritten += duration;
			lastTimecode = -1;
			stts.flush();
			ctts.flush();
		}
	}

	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		this.lastSTTSAdded = lastSTTSAdded;
	}

	// duration in the track timescale
	public long getDuration()
	{
		return appendDuration+durationWritten;
	}

	public long getDuration(long timescale)
	{
		return this.timescale > 0 ? getDuration()*timescale/this.timescale : 0;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount+sampleCount;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Data packet that starts a data track: none, as the names of its handler and fields are hidden strings
	 * (callers skip a null packet).
	 */
	public byte[] getOnTimeCoordInfoPacket(double startTime)
	{
		return null;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
