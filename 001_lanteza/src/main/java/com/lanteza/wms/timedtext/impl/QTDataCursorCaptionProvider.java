/*
 * Presents one caption rendition from a timed-text provider as a media cursor, so its captions can
 * be stepped through like the samples of a track. The constructor loads the rendition, takes its
 * caption count as the sample count, and then positions itself at sample 0. moveToSample,
 * moveNextSample and movePrevSample refresh the single Cursor instance through updateCursor, which
 * reads the timecode and size from the rendition. The time getters convert cursor.timecode using a
 * fixed timescale of 1000. Key-frame, composition-offset and file-location queries return fixed
 * values.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	/**
	 * updateCursor refreshes only timecode and sampleSize from the rendition; it resets the other
	 * fields to fixed values.
	 */
	class Cursor 
	{
		public long sample = 0;			// current sample index
		public long timecode = 0;		// timecode of the current sample
		public long fileLoc = 0;
		public boolean isKeyFrame = false; 
		public int ctts; 
		public long sampleSize;
		public long sampleDesc = 0; 	
		
		@Override
		public String toString() 
		{
			return Base64.split(5*51,"\u001cusqlv?&t2")+sample+JSON.copyValueOf("!v`>", 161)+timecode+Base64.split(33-(-33),"b%(\u007f")+fileLoc+Base64.split(-37 - 23,
					"d.#>r")+isKeyFrame;
		}
	}

	private ITimedTextProviderAMF provider = null;
	private String renditionName ="";
	private TimedTextLanguageRenditionAMF rendition =null;
	/**
	 * Timecodes are treated as milliseconds. getTimeMillis therefore returns the timecode
	 * unchanged, and getTimeSL multiplies it by 10000, so 2500 becomes 25,000,000.
	 */
	private long timescale = 1000;	// millisecond timescale
	/**
	 * Set only in loadRendition. It stays 0 when the provider or the rendition is missing; every
	 * move then fails and the cursor keeps sample 0 with timecode 0.
	 */
	private long sampleCount = 0;
	Cursor cursor = new Cursor();
	
	
	
	public QTDataCursorCaptionProvider(String renditionName, ITimedTextProviderAMF provider) 
	{
		super();
		this.provider = provider;
		this.renditionName  = renditionName;
		// loadRendition must run first, because moveToSample checks the index against sampleCount.
		loadRendition();
		moveToSample(0);
	}

	
	
	private final void loadRendition()
	{
		if(provider != null)
		{
			rendition=  provider.getLanguageRenditionAMF(renditionName);
			if(rendition != null)
			{
				sampleCount = rendition.getNumberCaptions();
			}
		}
	}
	
	@Override
	public long getTotalTrackSize() 
	{
		long sz=0;
		if(rendition != null)
		{
			// Adds up the size of every caption; the total is 0 when there is no rendition.
			int cnt = rendition.getNumberCaptions();
			for(int i=0; i< cnt; i++)
			{
				sz += rendition.sampleToSize(i);
			}
		}
		return sz;
	}

	@Override
	public int getCTTS() 
	{
		return (int) cursor.ctts;
	}

	/**
	 * getCTTSMillis
	 * 
	 * returns the current sample's composition offset in milliseconds.
	 * 
	 */
	public int getCTTSMillis()
	{
		// Rounds both times to milliseconds separately before subtracting, so the offset matches
		// getTimeMillis. Because updateCursor sets ctts to 0, the result is 0 here.
		long pt = Math.round((cursor.timecode*1000.0)/timescale);
		long dt = Math.round((cursor.timecode+cursor.ctts)*1000.0/timescale);
		long ctts = (int)(dt-pt);
		return (int) ctts;
	}

	@Override
	public long getTimeMillis()
	{
		return  Math.round((cursor.timecode*1000.0)/timescale); 
	}

	@Override
	public long getTimeSL() 
	{
		return  cursor.timecode*10000000/(long)timescale; 
	}

	@Override
	public long getTimeScaled(int scale) 
	{
		// Example: timecode 1500 at scale 90000 gives 1500*90000/1000 = 135000.
		return Math.round((double)(cursor.timecode*(long)scale)/timescale);
	}

	@Override
	public long timeMillisToTimecode(long time)
	{
		// The inverse of timecodeToTimeMillis; with a timescale of 1000 it returns its input, so
		// 1234 gives 1234.
		return  Math.round((double)time * timescale / 1000.0); 
	}
	
	@Override
	public long timecodeToTimeMillis(long timecode) 
	{
		return  Math.round((timecode*1000.0)/timescale); 
	}
	
	@Override
	public long timecodeToTimeSL(long timecode)
	{
		return  timecode*10000000/(long)timescale; 
	}

	@Override
	public long timecodeToTimeSL() 
	{
		// Takes no argument: it scales the current cursor timecode to 10,000,000 units per second,
		// rounded, unlike the truncating getTimeSL.
		return this.getTimeScaled(10000000);
	}

	@Override
	public int getKeyFrameCount() 
	{
		return 0;
	}

	@Override
	public long getKeyFrameSample(int i) 
	{
		return -1;
	}

	@Override
	public long findKeySample(long sample, int dir) 
	{
		return sample;
	}

	@Override
	public int sampleToCTTS(long sample) 
	{
		return 0;
	}
	
	/*
	 * The caption rendition supplies its own timecodes.
	 */
	@Override
	public long sampleToTimecode(long sample)
	{
		long tc = 0;
		if (sample >= 0 && rendition != null) 
		{
			tc = rendition.sampleToTimecode(sample);
		}
		return tc;
	}

	@Override
	public long sampleToSize(int sample) 
	{
		long size = 0;
		if (sample >= 0 && rendition != null) 
		{
			size = rendition.sampleToSize(sample);
		}
		return size;
		
	}

	@Override
	public long timecodeToSample(long timecode) 
	{
		long sample = 0;
		// A timecode of 0 or less maps to sample 0 without asking the rendition.
		if(timecode > 0 && rendition != null)
		{
			sample = rendition.timecodeToSample(timecode);
		}
		return sample;
	}

	@Override
	public long getAudioTime() 
	{
		// Scales to 32000 units per second (8000*4), so timecode 500 gives 16000.
		return cursor.timecode*8000L*4L/timescale;  
	}
	
	@Override
	public long get90HzTime() 
	{
		// Example: timecode 1000 gives 90000 ticks of the 90 kHz clock.
		return Math.round(cursor.timecode*90000.0/timescale);
	}

	@Override
	public double getSeekPoint() 
	{
		return (cursor.timecode/ (double)timescale);
	}

	@Override
	public long getFileLoc() 
	{
		return (long) -1;
	}

	@Override
	public long getSample() 
	{
		return cursor.sample;
	}

	@Override
	public long getSampleDesc() 
	{
		// sampleDesc is stored one-based; updateCursor sets it to -1, so this returns 0.
		if(cursor.sampleDesc >= 1)
			return cursor.sampleDesc-1;
		else
			return 0;	// no valid index
	}
	@Override
	public boolean isKeyFrame() 
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize() 
	{
		return cursor.sampleSize;
	}

	private final void updateCursor(Cursor cursor) 
	{
		// Every caller passes this.cursor, so the parameter and the field are the same object;
		// only its sample index is read, and the remaining fields are overwritten.
		this.cursor.timecode = sampleToTimecode(cursor.sample);
		this.cursor.fileLoc = 0;
		this.cursor.sampleSize = sampleToSize((int)cursor.sample);
		this.cursor.sampleDesc = -1;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}

	@Override
	public void setCursorType(int type) 
	{
	}

	@Override
	public boolean isSampleValid(long sampleIndex) 
	{
		return ((sampleIndex >= 0) && (sampleIndex < sampleCount));
	}

	@Override
	public boolean moveToSample(long sampleIndex) 
	{
		boolean ret = false;
		if((sampleIndex >= 0) && (sampleIndex < sampleCount))
		{
			cursor.sample = sampleIndex;
			updateCursor(cursor);
			ret=true;
		}
		return ret;
	}

	@Override
	public boolean movePrevSample() 
	{
		boolean atEnd = false;
		// At sample 0 the position is left unchanged and false is returned.
		if ((long)(cursor.sample) <= 0) 
		{
			atEnd = true;
		} 
		else 
		{
			cursor.sample--;
			updateCursor(cursor);
		}
		return !atEnd;
	}

	@Override
	public boolean moveNextSample() 
	{
		boolean atEnd = false;
		// Stops at the last sample. With sampleCount 0 the test is sample >= -1, which is always
		// true, so the cursor never moves.
		if ((cursor.sample) >= sampleCount-1) 
		{
			atEnd = true;
		} 
		else 
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		return !atEnd;
	}

	@Override
	public long getSampleCount() 
	{
		return sampleCount;
	}

	@Override
	public long[] getKeyFrameTimecodes() 
	{
		return null;
	}

	@Override
	public long[] getKeyFrameTimesMillis() 
	{
		return null;
	}

	@Override
	public long getTimescale() 
	{
		return timescale;
	}

	@Override
	public void close() 
	{
		// With sampleCount reset to 0, every later move and isSampleValid call fails.
		timescale = 0;
		sampleCount = 0;
	}

	@Override
	public int getTrackBiterate(long time100ns) 
	{
		return 0;
	}
}
