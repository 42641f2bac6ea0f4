/*
 * Measures how the bytes of one response pass through a MINA session and records them in a
 * ClientResponseTracker. While a tracker is pending (created by getPendingTracker and cleared by
 * onResponseWriteStop), each queued write is sized and mapped by its write id to that tracker. As
 * the session writes, onWriteWriteRequest lowers the tracker's remaining size.
 * onCompleteWriteRequest removes the mapping and, after the tracker's last packet, clears what
 * remains and stamps the completion time. Requests tagged with another client's id are skipped.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersById = new HashMap<Long, ClientResponseTracker>();
	private boolean foreignClientWarned = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	@Override
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// With no pending tracker the request is not mapped, so the later callbacks find no
		// tracker for its write id.
		if(pendingTracker != null)
		{
			boolean writeThisClient = true;
			int bytesWritten = 0;
			Object sourceMessage = request.getMessage();
			if(sourceMessage instanceof ByteBuffer)
			{
				ByteBuffer buffer = (ByteBuffer)sourceMessage;
	
				bytesWritten = buffer.limit();
				// A plain buffer counts its limit, unless a FastMinaMessage is attached to it, in
				// which case that message's size is used instead.
				Object fastMessage = IoSessionWriteTracker.getExtra(buffer);
				if(fastMessage != null && fastMessage instanceof FastMinaMessage)
					bytesWritten = ((FastMinaMessage)fastMessage).getSize();
			}
			else if(sourceMessage instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage message = (RtmpResponseMessage)sourceMessage;
				// Only the returned header size is used; it is added to the body length to give
				// the bytes on the wire.
				int headerSize = RtmpResponseEncoder.outputHeader(message, null);
				bytesWritten = headerSize + message.getBodyLength();
				// Tagging the request with this client's id lets the other two callbacks skip
				// requests for other clients. A message addressed to another client is not
				// counted, and it is logged only once per listener.
				if(message.getClientId() == client.getClientId())
					IoSessionWriteTracker.setClientId(request, client.getClientId());
				else
				{
					writeThisClient = false;
					if(!foreignClientWarned)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.copyValueOf("", 448/113) + message.getClientId() + JSON.copyValueOf("", 120-93) + client.getClientId() + JSON.copyValueOf("", -52-45) + client.getProtocol());
						foreignClientWarned = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(JSON.copyValueOf("", 15*21));	
			}
			
			if(writeThisClient)
			{
				long packetrem = pendingTracker.incTotalSize(bytesWritten);
				pendingTracker.incPacketCount();
				if(packetrem == bytesWritten)
					pendingTracker.setSendTime(System.currentTimeMillis());
	
				// The write id is the key that connects the later write and complete callbacks
				// back to this tracker.
				trackersById.put(new Long(IoSessionWriteTracker.getWriteId(request)), pendingTracker);
			}
		}
		
	}
	
	/**
	 * Runs without the listener's lock, unlike the other callbacks. A negative write id marks an
	 * untracked request; a negative client id marks an untagged one, which is still processed.
	 */
	@Override
	public void onWriteWriteRequest(IoFilter.WriteRequest request, long remaining)
	{
		long writeId = IoSessionWriteTracker.getWriteId(request);
		if(writeId < 0)
			return;

		int requestClientId = IoSessionWriteTracker.getClientId(request);

		if(requestClientId >= 0 && requestClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersById.get(new Long(writeId));
		if(tracker != null)
		{
			tracker.decRemaingSize(remaining);
			lastTracker = tracker;
		}
	}

	/**
	 * Each completed request decrements the tracker's packet count. When the count reaches zero,
	 * any leftover remaining count is subtracted so that remaining ends at zero before the
	 * completion time is set.
	 */
	@Override
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request) 
	{
		long writeId = IoSessionWriteTracker.getWriteId(request);
		if(writeId < 0)
			return;

		int requestClientId = IoSessionWriteTracker.getClientId(request);
		if(requestClientId >= 0 && requestClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersById.remove(new Long(writeId));
		if(tracker != null)
		{
			tracker.decPacketCount();
			if(tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if(remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	/**
	 * After this, queued writes go untracked until getPendingTracker creates a new tracker.
	 */
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

		
	/**
	 * The tracker most recently advanced by onWriteWriteRequest.
	 */
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if(pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
