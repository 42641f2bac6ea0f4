/*
 * Plays a server-side playlist into one published stream, with a single worker thread that
 * switches between recorded and live sources. Factory methods create a Publisher and start
 * publishing under a name. The first call that adds an item starts the worker, whose run loop
 * picks the current item, asks its provider to play, and moves on when the item ends. Callers
 * change the playlist or queue a jump in nextItem from other threads. One lock guards the
 * playlist, the item pointers, the provider, the publisher and the closed/running flags. The
 * listeners list has its own monitor.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each Stream owns at most one worker thread, created lazily and never replaced, because the
 * thread field is never reset. When run ends, it releases the provider and the publisher.
 */
public class Stream implements Runnable {
	
	/**
	 * When true, startItem writes an info log line for every item switch.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	/**
	 * The source currently feeding the publisher. startItem swaps it, closing the old one, and run
	 * closes it at teardown.
	 */
	private IPublishingProvider provider = null;

	private String publishName = null;

	/**
	 * Once set, play and the jump methods refuse work and the worker exits at its next check. It
	 * is never cleared.
	 */
	private boolean closed = false;

	private Thread thread = null;
	/**
	 * Set when the worker thread is created and cleared at the end of run; closeAndWait polls it.
	 */
	private boolean running = false;

	/**
	 * Each item's index must equal its list position, so every insert or removal reindexes from
	 * the change point. Set to null when run ends.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

	private PlaylistItem currentItem = null;
	/**
	 * A jump queued by play(int), next or previous. run takes it ahead of normal advancing.
	 */
	private PlaylistItem nextItem = null;

	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between polls, and the minimum gap enforced between playlist
	 * wraps.
	 */
	private int pollingInterval = 75;

	private Object lock = new Object();
	
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets item 0 start once even when repeat is false. It is set again by a clearing play call.
	 */
	private boolean pendingStart = true;
	
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	
	private long startLiveOnPreviousBufferTime = 4100;
	private boolean startLiveOnPreviousKeyFrame = false;
	
	/**
	 * Added to the publisher's last timecode when the next item starts, which leaves a gap between
	 * items.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	
	private boolean unpublishOnEnd = false;
	
	private double vodSpeed = 1.0;

	/**
	 * Time of the last wrap back to item 0, or -1 before any wrap.
	 */
	private long lastItemTime = -1;

	public static Stream createInstance(IVHost vhost, String appName, String publishName)
	{
		// Delegates with an instance name taken from a lookup.
		return createInstance(vhost, appName, JSON.copyValueOf("",842/221), publishName);
	}

	/**
	 * Returns null when no Publisher can be made. Otherwise the name is already published, but
	 * nothing plays until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String sInstanceName, String publishName)
	{
		Stream stream = null;
		
		Publisher publisher = Publisher.createInstance(vhost, appName, sInstanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, publishName);
		}
		
		return stream;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String publishName)
	{
		Stream stream = null;
		
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, publishName);
		}
		
		return stream;
	}

	private void startPublishing(Publisher publisher, String publishName)
	{
		// Reads an integer stream property whose key comes from a lookup, keeping the current
		// value (75 by default) when it is absent.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.split(877/191,""), pollingInterval);
		this.publishName = publishName;
		this.publisher = publisher;
		this.publisher.publish(this.publishName);
	}

	/**
	 * Each pass does three things: pick an item (a queued jump first, else item 0 when nothing is
	 * current), let the provider send data, and advance once the provider reports the item
	 * finished.
	 */
	public void run()
	{
		try
		{
			while(true)
			{
				PlaylistItem item = null;
				PlaylistItem stopItem = null;
				boolean canPlay = true;
				
				// move to next item
				synchronized(lock)
				{
					// A queued jump replaces the current item even while it is still playing.
					if (nextItem!=null)
					{
						item = nextItem;
						stopItem = currentItem;
						currentItem = item;
						nextItem = null;
					}
					else if (currentItem==null)
					{
						if (playlist.size()>0)
						{
							// With no current item, playback restarts from item 0 only on first
							// start or with repeat. Otherwise the worker idles until play(int),
							// next or previous queues something.
							if (pendingStart || repeat)
							{
								item = playlist.get(0);
								stopItem = currentItem;
								currentItem = item;
							}
							else
								canPlay = false;
						}
						else
							canPlay = false;
					}
				}
				
				// Listeners are called outside the lock, so a callback can call back into this
				// Stream.
				if (stopItem!=null)
					notifyItemStop(stopItem);
				
				if (!closed)
				{
					// nothing to play yet, wait for the next poll
					if (!canPlay)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					if (item!=null)
						startItem(item);
					
					// no longer pending start
					pendingStart = false;
				}

				// play the current item
				IPublishingProvider provider = null;
				Publisher publisher = null;
				synchronized(lock)
				{
					if (closed)
						break;
					provider = this.provider;
					publisher = this.publisher;
				}
				
				// The provider is null when startItem ran without a publisher, so the worker just
				// waits.
				if (publisher==null || provider==null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// A true result keeps the current item for another poll. False means the item is
				// done and the loop advances.
				boolean wouldBlock = provider.play(publisher);
				
				((MediaStream)publisher.getStream()).processSendDirectMessages();
				
				// still playing, wait for the next poll
				if (wouldBlock)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// move to the next playlist item if we are done playing
				item = null;
				stopItem = null;
				synchronized(lock)
				{
					if (currentItem!=null)
					{
						long sleepTime = 0;
						long t = System.currentTimeMillis();
						
						// Example: with 3 items and the current index at 2, the index becomes 3,
						// which is at least the size, so the playlist wraps to item 0 if repeat is
						// on.
						int index = currentItem.getIndex()+1;
						if (index>=playlist.size())
						{
							if (playlist.size()>0 && repeat)
							{
								// Example: pollingInterval 75 and the last wrap 40 ms ago gives a
								// 75 ms pause, so a playlist of items that end at once doesn't
								// loop without pause.
								if (lastItemTime>=0 && t-lastItemTime<pollingInterval)
									sleepTime = pollingInterval;
								lastItemTime = t;
								item = playlist.get(0);
								stopItem = currentItem;
								currentItem = item;
							}
							else
							{
								// The playlist ended without repeat: no item is current, and with
								// unpublishOnEnd the loop exits at its next closed check.
								stopItem = currentItem;
								currentItem = null;
								if (this.unpublishOnEnd)
									closed = true;
							}
							
						}
						else
						{
							item = playlist.get(index);
							stopItem = currentItem;
							currentItem = item;
						}
						
						if (sleepTime>0)
							Thread.sleep(sleepTime);
					}
				}
				
				if (stopItem!=null)
					notifyItemStop(stopItem);
				
				if (item!=null)
					startItem(item);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt is treated as a close, and teardown below still runs.
			closed = true;
		}
		
		IPublishingProvider provider = null;
		Publisher publisher = null;
		
		// Fields are detached under the lock, while the provider and publisher are closed outside
		// it. After this the playlist is null.
		synchronized(lock)
		{
			provider = this.provider;
			publisher = this.publisher;
			playlist.clear();
			this.provider = null;
			this.publisher = null;
			playlist = null;
			running = false;
		}
		
		// The provider is closed before the publisher is unpublished and closed.
		if (provider!=null)
			provider.close();
		
		if (publisher!=null)
		{
			publisher.unpublish();
			publisher.close();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate it while the worker changes the real list.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			playlist.addAll(this.playlist);
		}
		return playlist;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized(lock)
		{
			item = this.currentItem;
		}
		return item;
	}
	
	/**
	 * Appends one item, or with clear replaces the whole playlist. It returns false only once the
	 * Stream is closed.
	 */
	public boolean play(String streamName, int start, int length, boolean clear)
	{
		PlaylistItem stopItem = null;
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			// Clearing notifies the stop of the old current item here, and run starts the new item
			// 0 on its next pass.
			if (clear)
			{
				playlist.clear();
				stopItem = currentItem;
				currentItem = null;
				pendingStart = true;
			}
			
			int index = playlist.size();
			playlist.add(new PlaylistItem(streamName, start, length, index));
			
			if (thread==null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}
		}
		
		if (stopItem!=null)
			notifyItemStop(stopItem);

		if (startThread)
		{
			// Started outside the lock so the new thread can take the lock at once.
			thread.start();
		}
		
		return true;
	}

	/**
	 * Inserts at a clamped position. Example: with 3 items, position 7 becomes 3 (append) and -2
	 * becomes 0.
	 */
	public boolean addToPlaylist(int position, String streamName, int start, int length)
	{
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;

			if (position<0)
				position = 0;
			else if (position>playlist.size())
				position = playlist.size();
			
			playlist.add(position, new PlaylistItem(streamName, start, length, position));
			
			// reindex the playlist items
			int lastIndex = playlist.size();
			// Items after the insert point shift up by one, including the current item if it sits
			// there.
			for(int i=position;i<lastIndex;i++)
				playlist.get(i).setIndex(i);
			
			if (thread==null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}
		}
		
		
		if (startThread)
		{
			thread.start();
		}
		
		return true;
	}

	/**
	 * Inserts right after the first item whose name matches, and returns false when none does.
	 * Example: in [a,b,c], inserting after "b" puts the new item at position 2.
	 */
	public boolean addToPlaylist(String afterStreamName, String streamName, int start, int length)
	{
		boolean startThread = false;
		boolean found = false;
		
		synchronized(lock)
		{
			int size = playlist.size();
			// find position to add after
			int position = 0;
			while(position<size)
			{
				if (playlist.get(position).getName().equals(afterStreamName))
					break;
				position++;
			}
			
			if (position<size)
			{
				position = position + 1;
				playlist.add(position, new PlaylistItem(streamName, start, length, position));
				found = true;
				
				// reindex the playlist items
				for(int i=position;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
				
				if (thread==null)
				{
					thread = new Thread(this);
					running = true;
					startThread = true;
				}
			}
		}
		
		
		if (startThread)
		{
			thread.start();
		}
		
		return found;
	}

	/**
	 * Refuses to remove the current or queued item and logs a warning instead. An index at or
	 * beyond the size also only logs and returns false.
	 */
	public boolean removeFromPlaylist(int position)
	{
		boolean found = false;
		
		synchronized(lock)
		{
			int index = currentItem==null?-1:currentItem.getIndex();
			int nindex = nextItem==null?-1:nextItem.getIndex();
			if (position<playlist.size())
			{
				PlaylistItem item = playlist.get(position);
				if (position==index || position==nindex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.split(11+116,"")+position+JSON.copyValueOf("",861/190)+item.getName());
				}
				else
				{
					found = true;
					playlist.remove(position);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.split(21+122,"")+position+JSON.copyValueOf("",7*35)+playlist.size());

			if (found)
			{
				// reindex the playlist items
				for(int i=position;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
		}
		return found;
	}
	
	/**
	 * Removes every item with this name except a current or queued one, then reindexes the whole
	 * list. It logs when nothing was removed.
	 */
	public boolean removeFromPlaylist(String streamName)
	{
		boolean found = false;
		
		synchronized(lock)
		{
			int index = currentItem==null?-1:currentItem.getIndex();
			int nindex = nextItem==null?-1:nextItem.getIndex();
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(streamName))
				{
					int i = item.getIndex();
					if (i==index || i==nindex)
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.copyValueOf("",53*3)+i+JSON.copyValueOf("",108+26)+item.getName());
					else
					{
						found = true;
						removeList.add(item);
					}
				}
			}
			if (found)
			{
				playlist.removeAll(removeList);
				
				// reindex the playlist items
				for(int i=0;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.split(61-52,"")+streamName);
		}
			
		return found;
	}
	
	/**
	 * Loads a playlist from an XML file. Each matching element gives a source, a start (0 when
	 * missing) and a length (-1 when missing). The first element clears the old playlist.
	 */
	public boolean play(String playlistStreamFile)
	{
		try
		{
			File file = new File(playlistStreamFile);

			DocumentBuilderFactory docbuilder = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docbuilder.setExpandEntityReferences(false);
			DocumentBuilder builder = docbuilder.newDocumentBuilder();
			
			Document doc = builder.parse(file);
			doc.getDocumentElement().normalize();

			// A root attribute sets repeat when it matches one of two recognized values; any other
			// value leaves repeat as it was.
			String loop = doc.getDocumentElement().getAttribute(Base64.split(-50-(-55),""));
			if (loop.length()>0)
			{
				synchronized(lock)
				{
					if (loop.equalsIgnoreCase(Base64.split(861/240,"")))
						repeat = true;
					else if (loop.equalsIgnoreCase(JSON.copyValueOf("",43-34)))
						repeat = false;
				}
			}
			
			NodeList streams = doc.getElementsByTagName(JSON.copyValueOf("",1266/253));
			if (streams.getLength()==0)
				return false;

			for(int i=0;i<streams.getLength();i++)
			{
				Node streamnode = streams.item(i);
				
				if (streamnode.getNodeType()!=Node.ELEMENT_NODE)
					continue;

				Element streamel = (Element)streamnode;
				String streamSrc = streamel.getAttribute(JSON.copyValueOf("",125+66));
				String streamStart = streamel.getAttribute(JSON.copyValueOf("",44-(-5)));
				String streamLength = streamel.getAttribute(JSON.copyValueOf("",16+15));

				// Any exception, including an unparsable number, ends in the catch and returns
				// false. Items added before the failure stay in the playlist.
				if (!play(streamSrc, streamStart.length()>0?Integer.parseInt(streamStart):0, streamLength.length()>0?Integer.parseInt(streamLength):-1, i==0))
					return false;
			}
			
			return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Only raises the flag and returns at once; the worker tears down on its next check.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}

	/**
	 * Closes, then polls running every millisecond for up to 3000 ms. It returns at once if the
	 * worker was never started.
	 */
	public void closeAndWait()
	{
		long startTime = 0;
		boolean didClose = false;
		
		synchronized(lock)
		{
			closed = true;
			didClose = running;
		}
		
		startTime = System.currentTimeMillis();
		
		if (didClose)
		{
			long timeout = 3000;
			while(true)
			{
				boolean isClosed = false;
				
				synchronized(lock)
				{
					isClosed = running;
				}

				if ((System.currentTimeMillis()-startTime)>timeout || !isClosed)
					break;
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e) {}
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return publishName;
		}
	}

	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Queues the item at position modulo the size. Example: 4 items and position 6 gives 2. A
	 * negative result such as -1 fails the range check, and nothing is queued.
	 */
	public void play(int position)
	{
		synchronized(lock)
		{
			if (!closed)
			{
				position = position%playlist.size();
				if (position>=0 && position<playlist.size())
					nextItem = playlist.get(position);
			}
		}
	}
	
	/**
	 * Example: current index 3, 4 items and offset 2 gives (3+2)%4 = 1. With nothing current, item
	 * 0 is queued.
	 */
	public void next(int offset)
	{
		synchronized(lock)
		{
			if (!closed)
			{
				int index = 0;
				if (currentItem!=null)
					index = (currentItem.getIndex()+offset)%playlist.size();
				if (index>=0 && index<playlist.size())
					nextItem = playlist.get(index);
			}
		}
	}
	
	public void next()
	{
		synchronized(lock)
		{
			if (!closed)
			{
				int index = 0;
				if (currentItem!=null)
					index = (currentItem.getIndex()+1)%playlist.size();
				if (index>=0 && index<playlist.size())
					nextItem = playlist.get(index);
			}
		}
	}
	
	/**
	 * Steps back one, wrapping from item 0 to the last item. With nothing current, the last item
	 * is queued.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if (!closed)
			{
				int index = playlist.size()-1;
				if (currentItem!=null)
				{
					index = currentItem.getIndex()-1;
					if (index<0)
						index = playlist.size()-1;
				}
				if (index>=0 && index<playlist.size())
					nextItem = playlist.get(index);
			}
		}
	}
	
	/**
	 * Any negative result jumps to the last item rather than wrapping by the offset. Example:
	 * index 1 with offset 3 gives -2, and the last item is queued.
	 */
	public void previous(int offset)
	{
		synchronized(lock)
		{
			if (!closed)
			{
				int index = playlist.size()-1;
				if (currentItem!=null)
				{
					index = currentItem.getIndex()-offset;
					if (index<0)
						index = playlist.size()-1;
				}
				if (index>=0 && index<playlist.size())
					nextItem = playlist.get(index);
			}
		}
	}
	
	/**
	 * Chooses a provider by start value: -2 or less plays live, -1 plays a recording from its
	 * beginning, and 0 or more plays a recording seeked to start. Times are seconds scaled by 1000
	 * unless timesInMilliseconds is set. Example: start 30 seeks to 30000.
	 */
	private void startItem(PlaylistItem item)
	{
		long realTimeStart = System.currentTimeMillis();
		IPublishingProvider newProvider = null;
		Publisher publisher = null;
		
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher!=null && item!=null)
		{
			String streamPath = publisher.getAppInstance().getContextStr()+""+publishName;
			String streamName = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
			
			// Continues timestamps from the last one sent. The gap is added only when something
			// was already sent.
			long timeCodeOffset = publisher.getMaxTimecode();
			if (timeCodeOffset>0)
				timeCodeOffset += timeOffsetBetweenItems;
			
			if (start<=-2)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.split(84-19,"")+streamPath+JSON.copyValueOf("",-48-52)+index+Base64.split(33-25,"")+streamName+JSON.copyValueOf("",25+91)+start+JSON.copyValueOf("",35*27)+length);
				}
				
				PublishingProviderLive live = new PublishingProviderLive(publisher, timeCodeOffset, item.getName());
				live.setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				live.setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				live.setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				live.setSendOnMetadata(sendOnMetadata);
				live.setRealTimeStartTime(realTimeStart);
				newProvider = live;

				// A length of 0 or less sets no duration, so the item plays until its source ends.
				if (length>0)
					live.setDuration(length*(timesInMilliseconds ? 1 : 1000));
			}
			else if (start==-1)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.split(34-15,"")+streamPath+JSON.copyValueOf("",41-(-30))+index+Base64.split(668/101,"")+streamName+Base64.split(11*43,"")+start+Base64.split(63*3,"")+length);
				}
				PublishingProviderMediaReader vod = new PublishingProviderMediaReader(publisher, timeCodeOffset, item.getName());
				vod.setSpeed(vodSpeed);
				vod.setSendOnMetadata(sendOnMetadata);
				vod.setRealTimeStartTime(realTimeStart);
				newProvider = vod;
				
				if (length>0)
					vod.setDuration(length*(timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.split(1269/216,"")+streamPath+Base64.split(49-47,"")+index+Base64.split(110-30,"")+streamName+Base64.split(19+123,"")+start+JSON.copyValueOf("",37-23)+length);
				}
				PublishingProviderMediaReader vod = new PublishingProviderMediaReader(publisher, timeCodeOffset, item.getName());
				vod.setSpeed(vodSpeed);
				vod.setSendOnMetadata(sendOnMetadata);
				vod.setRealTimeStartTime(realTimeStart);
				newProvider = vod;
				
				if (start>0)
					vod.seek(start*(timesInMilliseconds ? 1 : 1000));
				
				if (length>0)
					vod.setDuration(length*(timesInMilliseconds ? 1 : 1000));
			}
		}

		IPublishingProvider oldProvider = null;
		// The provider is swapped under the lock and the old one is closed outside it. A null
		// publisher leaves newProvider null, so run only waits.
		synchronized(lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider!=null)
			oldProvider.close();
		
		// Listeners hear of the start even when no provider was built.
		notifyItemStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}
	
	/**
	 * Not guarded by the lock. The worker sees the new value on a later sleep.
	 */
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Callbacks run on a snapshot, so listeners can add or remove themselves while being notified.
	 */
	private void notifyItemStart(PlaylistItem item)
	{
		List<IStreamActionNotify> activeListeners = new ArrayList<IStreamActionNotify>();
		
		synchronized(listeners)
		{
			activeListeners.addAll(listeners);
		}

		for(IStreamActionNotify listener : activeListeners)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}
	
	private void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> activeListeners = new ArrayList<IStreamActionNotify>();
		
		synchronized(listeners)
		{
			activeListeners.addAll(listeners);
		}
		
		for(IStreamActionNotify listener : activeListeners)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}
	
	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}
	
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame() {
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame) {
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime() {
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime) {
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	/**
	 * Read only by startItem, so a change applies from the next item on.
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing() {
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing) {
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}
	

	public boolean isUnpublishOnEnd() {
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd) {
		this.unpublishOnEnd = unpublishOnEnd;
	}
	
	public double getVODSpeed()
	{
		return vodSpeed;
	}
	
	/**
	 * Passed to recorded-media providers when an item starts; an item already playing keeps its
	 * old speed.
	 */
	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
	
}
