/*
 * Runs a seek on a separate thread. seek() records the target time and type and marks the cursor
 * as seeking. run() asks the reader to seek, then writes the result into the shared cursor under
 * the stream's lock, so playback resumes from the new position with absolute timecodes and a
 * buffer refill.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean ready = false;
	/**
	 * Written by seek under this object's lock; run reads it under the same lock before seeking.
	 */
	private long seekLocation;
	private boolean restartRequested = false;

	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	@Override
	public void run()
	{
		long seekReqLocation = 0;
		
		synchronized (this)
		{
			running = true;
			seekReqLocation = seekLocation;
			restartRequested = false;
		}
		
		do
		{
			long seekResLocation = 0;
			// A seekType of 2 maps to reader mode 1; any other value maps to 3.
			PlaylistSeekResult sr = reader.seek(seekReqLocation, seekType == 2?1:3);
			// When the reader returns no result, it is rewound and the result location is reported
			// as 0.
			if (sr == null)
			{
				seekResLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.split(9 * 51, ""));
			}
			else
			{
				seekResLocation = sr.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.split(-5 - 43, "") + sr.getResultTimecode());
			}
			
			synchronized (this)
			{
				// a newer request arrived while seeking: repeat with the latest location
				if (restartRequested)
				{
					seekReqLocation = seekLocation;
					restartRequested = false;
					continue;
				}

				running = false;
				ready = false;

				// The stream's lock is taken while this object's lock is held; other code that
				// takes both must keep this order.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekReqLocation);
					cursor.setSeekResLocation(seekResLocation);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				break;
			}			
		} while(true);
	}

	/**
	 * Call before run, so run picks up this location and type. run clears the seeking flag set
	 * here.
	 */
	public synchronized void seek(long seekTime, int seekType)
	{
		this.cursor.setSeeking(true);
		this.seekLocation = seekTime;
		this.seekType = seekType;
	}

}
