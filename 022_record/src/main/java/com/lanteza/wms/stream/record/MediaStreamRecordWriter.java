/*
 * Queues batches of packets and writes them to an IMediaWriter on whichever thread runs this
 * object. add wraps one batch's lists and flags in a map and appends it. run takes the oldest map
 * under this object's monitor, removes it, and writes it outside the lock. When the queue is
 * empty, run clears running, notifies a waiter and returns, so any later batches need a new run.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * This flag is cleared by run when the queue drains, and otherwise it is set only through
	 * setRunning.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List packets = null;

	private long duration = 0;

	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.packets = new ArrayList();
		this.writer = writer;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				List buffers = null;
				List offsets = null;
				List lengths = null;
				List times = null;
				List sizes = null;
				List keys = null;
				List types = null;
				boolean isKey = false;
				boolean audioOnly = false;

				synchronized (this)
				{
					int size = packets.size();
					if (size <= 0)
					{
						// Because the flag is cleared and notify is called under the same monitor,
						// a thread waiting on this object sees that the queue has drained.
						running = false;
						this.notify();
						break;
					}

					// Batches are taken from index 0, so writes keep the order in which add queued
					// them.
					Map packet = (Map) packets.get(0);
					buffers = (List) packet.get(JSON.copyValueOf("", -18 - -8));
					offsets = (List) packet.get(JSON.copyValueOf("", 49 * 41));
					lengths = (List) packet.get(JSON.copyValueOf("", -41 - 33));
					times = (List) packet.get(JSON.copyValueOf("", 278 / 82));
					sizes = (List) packet.get(JSON.copyValueOf("", 13 * 11));
					keys = (List) packet.get(Base64.split(9 - -5, ""));
					types = (List) packet.get(JSON.copyValueOf("", 885 / 153));
					isKey = ((Boolean) (packet.get(Base64.split(42 - 53, "")))).booleanValue();
					audioOnly = ((Boolean) (packet.get(Base64.split(-12 - -45, "")))).booleanValue();

					packets.remove(0);
				}
				writer.writePackets(buffers, offsets, lengths, times, sizes, keys, types, isKey, audioOnly);

				// The duration is refreshed only after audio-only batches, and other batches leave
				// the last value in place.
				if (audioOnly)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop and is logged, which leaves running unchanged and any
			// remaining batches still in the list.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.copyValueOf("", 516 / 81), e);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List bufferList, List offsetList, List lengthList, List timeList,
		List ptsList, List keyList, List trackIdList, boolean isKey, boolean checkAudioOnly)
	{
		Map packet = new HashMap();
		packet.put(Base64.split(87 - 41, ""), bufferList);
		packet.put(JSON.copyValueOf("", 43 * 29), offsetList);
		packet.put(JSON.copyValueOf("", 14 + 94), lengthList);
		packet.put(Base64.split(21 - 54, ""), timeList);
		packet.put(JSON.copyValueOf("", 51 * 23), ptsList);
		packet.put(Base64.split(123 - 56, ""), keyList);
		packet.put(Base64.split(117 - 114, ""), trackIdList);
		packet.put(JSON.copyValueOf("", -14 - -2), new Boolean(isKey));
		packet.put(Base64.split(9 * 53, ""), new Boolean(checkAudioOnly));
		packets.add(packet);
	}
}
