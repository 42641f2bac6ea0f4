/*
 * Queues sorted packet holders and publishes them, in the order received, to the publisher of one
 * destination. Producers call addSorterPacket, which appends under the session-wide lock and calls
 * runIfNeeded. run then drains the list from the front and releases that lock before each publish,
 * so producers can keep adding while output is written. Each holder is routed by packetType to
 * addAudio, addVideo or addData, which write under the destination's own lock. init must run
 * before any packet is added, since it resolves the destination and both locks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO of holders waiting to be published. It is guarded by lock; entries are appended at the
	 * tail and removed at index 0.
	 */
	List<TranscoderPacketSorterHolder> pendingPackets = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(liveStreamTranscoder);
		destinationName = transcoderStreamDestination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// The lock comes from the session data rather than being created here, so any other code
		// that synchronizes on the same session lock is also excluded from pendingPackets.
		lock = sessionData.getLock();
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even when packets are queued; they stay in the
			// list untouched.
			if (!active)
				return false;
			
			if(pendingPackets.size() > 0)
				return true;
		}

		return false;
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder pendingHolder)
	{
		synchronized (lock)
		{
			pendingPackets.add(pendingHolder);
			runIfNeeded();
		}
	}

	/**
	 * Starts a video packet declared with fragmentList.size() fragments, the holder's timecode and
	 * its extra data, then appends each fragment's buffer slice in list order. Returns true also
	 * when the destination has no publisher and nothing is written; it returns false only when an
	 * exception was caught and logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder pendingHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(pendingHolder.fragmentList.size(), pendingHolder.packetTimecode, pendingHolder.extraData);
					for (IPacketFragment packetFragment : pendingHolder.fragmentList.getFragments())
					{
						publisher.addVideoDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.copyValueOf("", 46 - 24) + destinationName + Base64.split(49 * 31, ""), e);
		}
		return didAdd;
	}

	/**
	 * Same sequence as addVideo, using the publisher's audio start and append calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder pendingHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(pendingHolder.fragmentList.size(), pendingHolder.packetTimecode, pendingHolder.extraData);
					for (IPacketFragment packetFragment : pendingHolder.fragmentList.getFragments())
					{
						publisher.addAudioDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.copyValueOf("", 31 * 17) + destinationName + Base64.split(31 - -62, ""), e);
		}
		return didAdd;
	}
	
	/**
	 * Same sequence as addVideo, using the publisher's data start and append calls.
	 */
	public boolean addData(TranscoderPacketSorterHolder pendingHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(pendingHolder.fragmentList.size(), pendingHolder.packetTimecode, pendingHolder.extraData);
					for (IPacketFragment packetFragment : pendingHolder.fragmentList.getFragments())
					{
						publisher.addDataDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.split(24 + 72, "") + destinationName + JSON.copyValueOf("", 61 * 15), e);
		}
		return didAdd;
	}
	
	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder pendingHolder = null;

			synchronized (lock)
			{
				// isRunning is cleared inside the same lock that addSorterPacket takes, so a
				// concurrent add happens either before this check, and is drained, or after the
				// flag is already false.
				if(pendingPackets.size() <= 0)
				{
					isRunning = false;
					break;
				}
				pendingHolder = pendingPackets.remove(0);
			}


			// Type 8 is published as audio, 9 as video and 18 as data; any other type is dropped
			// without logging. The boolean results of the add methods are ignored.
			switch (pendingHolder.packetType)
			{
				case 8:
					
					this.addAudio(pendingHolder);
					
					break;

				case 9:

					this.addVideo(pendingHolder);
					
					break;

				case 18:
					
					this.addData(pendingHolder);
					
					break;

			}
		}
	}

}
