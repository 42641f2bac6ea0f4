/*
 * Holds five recording and playback flags for a stream store and converts them to and from a
 * two-byte form. The first byte written is a format version of 1. The second byte packs the flags
 * as bits 0x01 through 0x10.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;
	
	public DvrStreamStoreState(boolean recording, boolean recordingpaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingpaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * Can I record you right now?
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	/**
	 * Can someone watch me from DVR?
	 */
	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}


	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	
	/**
	 * Am I recording you right now?
	 */
	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * Are we paused
	 */
	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	/**
	 * Are you watching this live right now?
	 */
	public boolean isLive()
	{
		return live;
	}

	/**
	 * Returns the same field as isCanRecord. canPlay below does the same with isCanPlay.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}	

	public boolean canPlay()
	{
		return canPlay;
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try {
			// format version
			dos.writeByte(1);

			// The bits are disjoint, so the sum is at most 0x1F and fits in a byte. For example,
			// recording and canPlay alone give 0x01 + 0x10 = 0x11.
			dos.writeByte((byte) ((this.recording?0x01:0) + (this.recordingPaused?0x02:0) + (this.live?0x04:0) + (this.canRecord?0x08:0) + (this.canPlay?0x10:0)));
		} catch (Exception ex){
			// Write failures are logged, not thrown, so the caller of serialize() gets back
			// whatever bytes were written before the failure.
			WMSLoggerFactory.getLogger(DvrStreamStoreState.loggerClass).error(Base64.split(100 - 22, ""), ex);
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	

	public static DvrStreamStoreState deserialize(ByteBuffer buffer)
	{
		try {
			// The version byte is read only to move past it. Its value does not change how the
			// flags byte is decoded.
			byte version = buffer.get();
			byte flags = buffer.get();
			boolean recording = (flags & 0x01) != 0;
			boolean recordingPaused = (flags & 0x02) != 0;
			boolean live = (flags & 0x04) != 0;
			boolean canRecord = (flags & 0x08) != 0;
			boolean canPlay = (flags & 0x10) != 0;
			
			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}catch(Exception ex){
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 63 * 21), ex);
		}
		
		return null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.split(55 + 82, ""), 
				recording,
				recordingPaused,
				live,
				canRecord,
				canPlay);
	}
}
