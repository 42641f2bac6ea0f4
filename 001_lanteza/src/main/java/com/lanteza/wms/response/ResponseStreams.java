/*
 * Collects streams that have media ready, each at most once, and output() drains that set, so a
 * stream added during output waits for the next call. Each stream's player writes to the client's
 * output on the audio, video and data chunk streams the client keeps for that stream.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams that have media ready for a client: output() has each stream's player write it, on the
 * client's chunk streams of that stream.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> pending;
		synchronized (this)
		{
			// The list is swapped under the lock, so the players write outside it and later adds
			// go into the new list.
			pending = streams;
			streams = new ArrayList<IMediaStream>();
		}
		int count = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream with no player is dropped from this round and not added back.
			if (player == null)
				continue;
			long[] stats = new long[8];
			count += player.play((OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), stats);
		}
		return count;
	}
}
