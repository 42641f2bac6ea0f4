/*
 * Plays stored media files for a stream by turning each requested name into a playlist entry and
 * handing playback control to a PlaylistPlayer. init must run first, because it creates the
 * Playlist and the player that shares it. Before init, or after shutdown, both are null, so most
 * calls do nothing or return zero or false. setName checks that the name resolves inside the
 * application instance's storage folder, builds a file URL for it and appends the entry. Seek,
 * pause, play, buffering and reporting calls are passed on to the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	
	/**
	 * Shared with playlistPlayer; created in init and set to null in shutdown.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; starts as true.
	 */
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		playlist = new Playlist();
		// The player gets the same Playlist instance, so entries that setName appends are visible
		// to it.
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}
	
	

	public void switchName(	String streamName, String action, String streamExt,
							String queryStr, double playStart, double playLen, int reset)
	{
		if(playlistPlayer != null)
			playlistPlayer.switchName(streamName, action, streamExt, queryStr, playStart, playLen, reset);		
	}

	public void stopName(	String streamName, String action, String streamExt,
							String queryStr, double playStart, double playLen, int reset)
	{
	}
	
	public void setName(String streamName, String action,
			String streamExt, String queryStr, double playStart,
			double playLen, int reset)
	{
		if (playlist == null)
			return;
		
		try
		{
			// Reset values 1 and 3 reset the player and empty the playlist before the new entry is
			// added; any other value appends to the current list.
			if (reset == 1 || reset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode newItem = new PlaylistNode();
			newItem.setName(streamName);
			newItem.setPlayStart(playStart);
			newItem.setPlayLen(playLen);
			newItem.setPlayReset(reset);
			newItem.setStreamExt(streamExt);
			newItem.setQueryStr(queryStr);
			
			String storageDir = parent.getStreams().getAppInstance().getStreamStoragePath();
			
			// Uses the extension as the node returns it, not the raw streamExt argument.
			String relativeName = streamName + "" + newItem.getStreamExt();
			// A name that escapes the storage folder, such as "../x", is thrown as
			// FileNotFoundException and only logged in the catch below, so the playlist stays
			// unchanged.
			if (!isWithinFolder(storageDir, relativeName))
				throw new FileNotFoundException(relativeName);
			
			String fileStr = URLUtils.pathToFileURL(storageDir) + "" + relativeName; 
			URL fileURL = new URL(fileStr);
			
			newItem.setURL(fileURL);

			// playStart is called before the add, and only when the list is empty: the first entry
			// after init or after a reset.
			if (playlist.size() == 0)
			{
				playlistPlayer.playStart();
			}
			playlist.add(newItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(JSON.copyValueOf("", 82 + 124), e);
		}
	}

	/**
	 * Canonicalises the base (null becomes the empty path, the working directory) and checks the
	 * joined path. It then repeats the check on the URL-decoded name, so "%2e%2e/x", which decodes
	 * to "../x", is also rejected.
	 */
	private static boolean isWithinFolder(String baseDir, String relativeName) throws IOException
	{
		File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
		if (!new File(base, relativeName).getCanonicalFile().toPath().startsWith(base.toPath()))
			return false;
		String decodedName;
		try
		{
			decodedName = URLDecoder.decode(relativeName, "UTF-8");
		}
		catch (IllegalArgumentException e)
		{
			// A malformed percent escape cannot be decoded, so only the raw-name check above
			// applies.
			return true;
		}
		return new File(base, decodedName).getCanonicalFile().toPath().startsWith(base.toPath());
	}

	public void seek(int seekTime)
	{
		if(playlistPlayer != null)
			playlistPlayer.seek(seekTime);
	}
	
	public void pause(int pausePlay, long pauseTime)
	{
		if(playlistPlayer != null)
			playlistPlayer.pause(pausePlay, pauseTime);
	}

	public void pauseRaw(int pausePlay, long pauseTime)
	{
		if(playlistPlayer != null)
			playlistPlayer.pauseRaw(pausePlay, pauseTime);
	}
	
	/**
	 * Returns 0 when the parent stream is closed or there is no player; otherwise returns the
	 * player's result.
	 */
	public int play(OutputStream out, AMFObj amfObj, AMFObj decoder, AMFObj encoder, long[] sendResetTS)
	{
		if (!parent.isOpen())
			return 0;
		if(playlistPlayer != null)
			return playlistPlayer.play(parent, out, amfObj, decoder, encoder, sendResetTS);
		return 0;
	}
	
	/**
	 * Only reports whether the stream is open and a player exists; it starts nothing.
	 */
	public boolean play()
	{
		if (!parent.isOpen())
			return false;
		
		if(playlistPlayer != null)
			return true;
		return false;
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if(playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}
	
	public void resetNoLookup()
	{
		this.reset(true);
	}
	
	public void reset(boolean noLookup)
	{
		if(playlistPlayer != null)
			playlistPlayer.reset(noLookup);
	}
	
	/**
	 * After this, the forwarding methods do nothing and setName returns early until init runs
	 * again.
	 */
	public void shutdown()
	{
		if(playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
	}
	
	public void interruptPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}
	
	public void startPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.startPlay();
	}
	
	public void switchPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void updateLoggingValues()
	{
		if(playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double duration = 0.0;
		if(playlistPlayer != null)
			duration = playlistPlayer.length();
		return duration;
	}
	
	public long size()
	{
		long totalSize = 0;
		if(playlistPlayer != null)
			totalSize = playlistPlayer.size();
		return totalSize;
	}
	
}
