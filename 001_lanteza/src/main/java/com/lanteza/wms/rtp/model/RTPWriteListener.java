/*
 * Tracks the bytes and packets of one response as its write requests pass through a MINA session's
 * write pipeline. A caller obtains the pending tracker through getPendingTracker before the
 * response is written. Each queued write is then recorded against that tracker under its write id,
 * each partial write lowers the remaining size, and each completed write lowers the packet count,
 * stamping completion when the count reaches zero. onResponseWriteStop clears the pending tracker
 * so later writes are not counted. Every method synchronizes on the listener, and unhook drops the
 * session and all trackers.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> writeTrackers = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		writeTrackers.clear();
	}

	/**
	 * Writes queued while no tracker is pending are ignored. A message that is not a ByteBuffer is
	 * logged and counted as zero bytes, but it still adds a packet.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker != null)
		{
			boolean active = true;
			int writeSize = 0;
			Object message = writeRequest.getMessage();
			if (message instanceof ByteBuffer)
				writeSize = ((ByteBuffer) message).limit();
			else
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 94+88));

			if (active)
			{
				long currentTotalWriteSize = pendingTracker.incTotalSize(writeSize);
				pendingTracker.incPacketCount();
				// The new total equals this write's size only when no bytes were counted before.
				// For example, going from 0 to 500 with writeSize 500 sets sendTime, and the next
				// write does not.
				if (currentTotalWriteSize == writeSize)
					pendingTracker.setSendTime(System.currentTimeMillis());
				writeTrackers.put(new Long(IoSessionWriteTracker.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = IoSessionWriteTracker.getWriteId(writeRequest);
		// A write id below zero is skipped, so it never touches a tracker.
		if (writeId < 0)
			return;

		RTPResponseTracker rtpTracker = writeTrackers.get(new Long(writeId));
		if (rtpTracker != null)
		{
			rtpTracker.decRemaingSize(writeSize);
			lastTracker = rtpTracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = IoSessionWriteTracker.getWriteId(writeRequest);
		if (writeId < 0)
			return;

		// The mapping is removed here, so each write id completes at most once.
		RTPResponseTracker rtpTracker = writeTrackers.remove(new Long(writeId));
		if (rtpTracker != null)
		{
			rtpTracker.decPacketCount();
			if (rtpTracker.getPacketCount() == 0)
			{
				// When the last packet completes, any leftover size is subtracted, so getRemaining
				// reads zero once completeTime is set.
				long remaingSize = rtpTracker.getRemaining();
				if (remaingSize != 0)
					rtpTracker.decRemaingSize(remaingSize);
				rtpTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage respMessage)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage respMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
