/*
 * Streams a playlist of media clips to one client, one clip at a time, as paced packets. The
 * surrounding player calls play() repeatedly. Each call opens a reader for the current node if
 * needed and applies any queued stream switch. On a start, seek or unpause it sends the matching
 * notice and an initial buffer fill; otherwise it writes a throttled batch sized from elapsed wall
 * time and the client's estimated backlog. seekTo, pause, reset, playStart and startPlay only set
 * cursor flags under the media stream's monitor, and the next play() call acts on them. A chain of
 * trackers attached to the client's write listener records each batch's timecode range, so later
 * calls can measure how far the client lags.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Control calls (seekTo, pause, reset, shutdown, interruptPlay) change the cursor and reader
 * inside synchronized(mediaStream). play() takes the same monitor only around its decision points
 * and writes packets outside it, so a control call takes effect at play's next checkpoint.
 * bufferTime alone is guarded by bufferLock.
 */
public class PlaylistPlayer
{
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	/**
	 * play() switches on these values through cursor.getSeekType(). seekTo stores its pauseState
	 * directly as the seek type, so pause state 1 selects SEEKTYPE_SEEK and 2 selects
	 * SEEKTYPE_UNPAUSE.
	 */
	public static final int SEEKTYPE_NONE=0;				// just first starting out	
	public static final int SEEKTYPE_SEEK=1;
	public static final int SEEKTYPE_UNPAUSE=2;
	
	/**
	 * Describes one batch that play() wrote. Trackers are linked newest to oldest through
	 * previous, with the newest in trackerHead. Each is also attached to the write listener's
	 * pending tracker, so the client's acknowledgement can later be mapped back to a timecode
	 * range.
	 */
	class PlaylistTracker
	{
		/**
		 * Set to the byte count play() returned for the batch, not to a number of packets.
		 */
		long packets = 0;
		/**
		 * firstTC and lastTC are copied from the batch's write results and stay -1 until then; the
		 * backlog estimate interpolates between them.
		 */
		long firstTC = -1;
		long lastTC = -1;
		
		/**
		 * Strictly increasing per player; comparisons against currentTrackerId and the
		 * acknowledged tracker's id rely on this order.
		 */
		long id = 0;
		/**
		 * True only for the tracker created on the start path of play(); countActiveTrackers and
		 * the backlog walk count only these trackers.
		 */
		boolean counted = false;
		
		/**
		 * Buffer time in force when the batch was sent; the backlog estimate subtracts the largest
		 * of these across the live chain.
		 */
		int sendBufferTime = 0;
		
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Pre-increment makes the first id 1, so the initial -1 in currentTrackerId and in
			// countActiveTrackers' minId sorts below every real id.
			id = ++trackerSequence;
		}
	}
	
	/**
	 * A request to swap the current node's media in mid-play. switchName stores it, and play()
	 * consumes it once through pendingSwitch.getAndSet(null), reading name and streamExt.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String sourceName = null;
		String streamExt = null;
		String extra = null;
		
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String sourceName, String streamExt, String extra, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.sourceName = sourceName;
			this.streamExt = streamExt;
			this.extra = extra;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// Used only for display.
			return JSON.copyValueOf("", 19*33)+name+Base64.split(-11-47, "");
		}
	}
	
	/**
	 * Nodes are played in list order; playlistIndex selects the node that play(), seekTo and the
	 * size queries use.
	 */
	private Playlist playlist = null;
	/**
	 * Created lazily for the node at playlistIndex. It is closed and nulled whenever the index
	 * moves, and on reset(true) and shutdown(), so the next user builds a reader for the new node.
	 */
	private IMediaReader playReader = null;
	/**
	 * Per-play state shared by the control calls and play(): seek requests, start and fill flags,
	 * last timecodes, end timecode and the node's offset within the playlist.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream mediaStream = null;
	/**
	 * After the last node ends, endNode pins this to size()-1 rather than size(), so later
	 * playlist.get calls stay in range.
	 */
	private int playlistIndex = 0;
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer for StreamUtils.directOutput. ensureBuffer grows it to the current chunk size
	 * and never shrinks it.
	 */
	private byte[] buffer = null;
	/**
	 * Allocated with five slots in the constructor. Slots 0 to 2 carry packet type, body length
	 * and timecode for StreamUtils.directOutput; type 8 is written with the audio AMF object and
	 * 18 with metadata.
	 */
	private int[] header = null;
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown(); play(), length(), size() and updateLoggingValues stop at their
	 * next check once it is false.
	 */
	private boolean running = true;
	/**
	 * Refreshed by startPlay() from the stream's player. When false, each throttled batch reaches
	 * a fixed bufferX milliseconds past the last written timecode.
	 */
	private boolean throttled = true;
	/**
	 * Set when a start, seek or unpause notice is sent and cleared when the matching stop is sent
	 * or dropped, so each notice gets at most one stop.
	 */
	private boolean playStopPending = false;
	/**
	 * When true, the backlog-based filters are overridden and every batch is written with video
	 * filter 7 and no audio filter.
	 */
	private boolean ignoreSendSeq = false;
	/**
	 * Backlog thresholds in milliseconds: above low, mid and high the video filter steps from 7 to
	 * 3, 1 and 0. Above audioThreshold the audio filter turns on. All can be overridden by stream
	 * properties.
	 */
	private int lowThreshold = 1000;
	private int midThreshold = 2000;
	private int highThreshold = 3000;
	private int audioThreshold = 3000;
	/**
	 * Number of batches since a start that must be sent before the backlog filters may apply.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured margins: W is the minimum lead of the first fill, X is the backlog allowance and
	 * minimum throttled lead, and Y is how far behind pacing may fall before a call writes
	 * nothing.
	 */
	private int defaultBufferW = 2000;
	private int defaultBufferX = 2000;
	private int defaultBufferY = 1000;
	/**
	 * Working copies of the margins, reset from the defaults on each start and lowered to
	 * 1000/1000/500 when buffer time is zero or less.
	 */
	private int bufferW = 0;
	private int bufferX = 0;
	private int bufferY = 0;
	/**
	 * Caps the maxTC of the initial fill and the per-call lead in throttled mode.
	 */
	private int maxTimecode = 8000;	
	private long trackerSequence = 0;
	/**
	 * Id of the tracker created at the most recent start; trackers with smaller ids belong to an
	 * earlier start or seek.
	 */
	private long currentTrackerId = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Last video filter applied; a change from it is logged at debug level.
	 */
	private int lastVideoFilter = 7;
	private long pendingDelay = 0;
	/**
	 * seekTo refuses seeks and unpauses while more counted trackers than this are unacknowledged;
	 * zero or less turns the check off.
	 */
	private int maxActiveTrackers = 4;
	/**
	 * Atomic so switchName can be called without the mediaStream monitor; a newer request replaces
	 * an unconsumed older one.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean checkBurst = true;
	/**
	 * While true, the next play() call probes the client's capabilities and then clears it, so the
	 * probe runs once per player.
	 */
	private boolean capabilitiesChecked = true;
	
	/**
	 * True only when the stream has a client and that client's version test against an empty
	 * requirement array returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		boolean result = false;
		IClient client = mediaStream.getClient();
		if (client != null)
		{
			result = (client.testFlashVersion(new int[]{}) >= 0);
		}
		return result;
	}

	/**
	 * Uses the same test as isBurstCapable. When the result is true, seekTo skips the reader seek
	 * on unpause and resumes from the reader's current position.
	 */
	protected boolean isSmartPauseCapable(IMediaStream mediaStream)
	{
		boolean result = false;
		IClient client = mediaStream.getClient();
		if (client != null)
		{
			result = (client.testFlashVersion(new int[]{}) >= 0);
		}
		return result;
	}
	
	/**
	 * Writes the stream's burst-start marker ahead of a batch when bursts are enabled. Protocol 4
	 * outputs go through the session's wrapWrite, others get raw bytes. Write errors are caught
	 * and ignored, so a failed marker does not stop the batch.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (burstCapable)
		{
			byte[] data = mediaStream.getBurstStartStop(true);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, data, 0, data.length);
				else
					out.write(data);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Counterpart of sendBurstStart; play() sends it after a batch once a start marker has gone
	 * out.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		if (burstCapable)
		{
			byte[] data = mediaStream.getBurstStartStop(false);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, data, 0, data.length);
				else
					out.write(data);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Only queues the request; play() applies it on its next call, and only once the current
	 * reader is open.
	 */
	public void switchName(String name, String sourceName, String streamExt, String extra, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, sourceName, streamExt, extra, playStart, playLen, playReset));
	}
	
	// stores the node for the following log call
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 43*19), node);
	}

	/**
	 * A node stored by setLogNode takes precedence over the node at playlistIndex. While a stop
	 * event for an ended node is being logged, logging values therefore describe that node.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("", 508/144));
		if (node == null)
			node = playlist.get(playlistIndex);
		return node;
	}
	
	/**
	 * Each setLogNode in this class is followed by one info call and then this, so the stored node
	 * covers a single log event.
	 */
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 749/230));
	}
	
	/**
	 * Allocates a new array only when the current one is missing or smaller than size; the old
	 * contents are not kept.
	 */
	private final void ensureBuffer(int size)
	{
		boolean create = false;
		if (buffer == null)
			create = true;
		else if (buffer.length < size)
			create = true;
      
		if (create)
			buffer = new byte[size];
	}
	
	/**
	 * Interrupts the cursor and clears running before closing the reader. play() then returns at
	 * its next check instead of reopening a reader.
	 */
	public void shutdown() {
		synchronized (mediaStream)
		{
			cursor.setInterruptPlay();
			running = false;

			if (playReader != null)
				playReader.close();
			playReader = null;
		}
	}

	/**
	 * With playlistReset true, this rewinds to the first node, closes the reader and drops the
	 * tracker chain. It marks the cursor so the next start sends sendPlayReset and counts as a
	 * first stream. With false it only clears the ended flag, so play() resumes on the current
	 * node.
	 */
	public void reset(boolean playlistReset)
	{
		synchronized (mediaStream)
		{
			if (playlistReset)
			{
				this.playlistIndex = 0;
				
				if (playReader != null)
					playReader.close();
				playReader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				currentTrackerId = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			this.playlistEnded = false;
		}
	}
	
	/**
	 * Arms the start path and buffer fill for the next play() call, using whatever seek type the
	 * cursor already holds.
	 */
	public void playStart()
	{
		synchronized (mediaStream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns bytes written, or 0 when there is no reader. When the reader has metadata, a
	 * seek-style message goes first and then each buffer as a type 18 packet at the given
	 * timecode. Each buffer adds its bytes to stats[4] and one to stats[5].
	 */
	public int sendMetadata(OutputStream out, long[] stats, AMFObj AMFobj, long timecode)
	{
		int result = 0;
		if (playReader == null)
			return result;
		
		List<ByteBuffer> metaList = playReader.getMetadata();
		if (metaList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);
			
			Object _lock = null;
			Object _waiter	= null;
			
			// send a seek message ahead of the metadata packets
			ResponseFunction respMsg = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
			respMsg.createSeekMessage(JSON.copyValueOf("", 1301/226));
			respMsg.setSrc(mediaStream.getSrc());
			respMsg.setType(18);	//aka metadata
			respMsg.setTimecode(timecode);
			AMFDataObj seekObj = new AMFDataObj();
			seekObj.put(Base64.split(-54 - -6, ""), new AMFDataItem(JSON.copyValueOf("", 13+75)));
			respMsg.addBody(seekObj);
			result += respMsg.write(out, true, chunkSize);

			for (ByteBuffer byteBuffer : metaList)
			{
				// array() returns the whole backing array, so the full array is sent regardless of
				// the buffer's position or limit.
				byte[] bytes = byteBuffer.array();
				header[0] = 18;
				header[1] = bytes.length;
				// The int cast keeps the low 32 bits of the absolute timecode.
				header[2] = (int)(timecode & 0xFFFFFFFF);

				int numWritten = StreamUtils.directOutput(bytes, header, true, mediaStream.getSrc(), out, AMFobj, buffer, chunkSize);
				result += numWritten;
				stats[4] += numWritten;
				stats[5]++;
			}
		}
		return result;
	}

	/**
	 * Treats the node as actually finished, which advances the playlist.
	 */
	private final int endNode(OutputStream out, PlaylistNode node)
	{
		return endNode(out, node, true);
	}
	
	/**
	 * Does nothing once the playlist has ended. A real end logs a pending stop event and advances
	 * the index. At the last node it sends an empty audio packet at the absolute timecode, plus
	 * status 2 and a stop if a start notice is outstanding, then pins the index and marks the
	 * playlist ended. Otherwise it sends an empty audio packet and status 1, then rearms the
	 * cursor for the next node. A non-real end sends only a pending stop and resets the cursor.
	 */
	private final int endNode(OutputStream out, PlaylistNode node, boolean realEnd)
	{
		int result = 0;
		String nodeName = node.getName();
		
		if (this.playlistEnded)
			return result;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (realEnd)
		{
			if (mediaStream.isSendPlayStopLogEvent())
			{
				setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.copyValueOf("", -61-(-60)), "", 200, nodeName);
				this.clearLogNode();
				mediaStream.notifyActionStop();
				mediaStream.setSendPlayStopLogEvent(false);
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);

			//advance to next clip
			this.playlistIndex++;
						
			//end of playlist
			if (this.playlistIndex >= playlist.size())
			{
				// Playlist-wide timecode: for example, lastTC 9500 in a node with start offset
				// 20000 gives 29500.
				long tc = cursor.getLastTC() + cursor.getStartTCOffset();
				
				boolean stopPending = this.playStopPending;
				this.playStopPending = false;
	
				if (logger != null)
					logger.debug(Base64.split(47*9, "")+cursor.getLastTC()+JSON.copyValueOf("", 170/33)+tc);
	
				this.header[0] = 8;
				this.header[1] = 0;
				this.header[2] = (int)(tc & 0xFFFFFFFF);
				result += StreamUtils.directOutput((byte[])null, this.header, true, mediaStream.getSrc(), out, mediaStream.getRespAMFAudioObj(), this.buffer, chunkSize);
	
				if (stopPending)
				{
					result += mediaStream.sendPlayStatus(out, tc, 2, 0, 0);
	
					if (logger != null)
						logger.debug(Base64.split(11*39, "")+cursor.getLastTC()+JSON.copyValueOf("", 55-62)+tc);
					
					result += mediaStream.sendPlayStop(out, tc, nodeName);
				}
	
				// Keeps the index on the last node so the position queries still read a valid node
				// after the end.
				this.playlistIndex = playlist.size() - 1;			
				this.playlistEnded = true;
			}
			else //end of cur clip and there are more in Playlist
			{
				long tc = cursor.getLastTC() + cursor.getStartTCOffset();

				this.playStopPending = false;
				
				if (logger != null)
					logger.debug(JSON.copyValueOf("", 2-(-64))+cursor.getLastTC()+JSON.copyValueOf("", 39*41)+tc);

				this.header[0] = 8;
				this.header[1] = 0;
				this.header[2] = (int)(tc & 0xFFFFFFFF);
				result += StreamUtils.directOutput((byte[])null, this.header, true, mediaStream.getSrc(), out, mediaStream.getRespAMFAudioObj(), this.buffer, chunkSize);
				result += mediaStream.sendPlayStatus(out, tc, 1, 0, 0);
				
				// Closing and nulling the reader makes the next play() call create one for the new
				// index; the absolute-timecode flags make the next start restate its timecodes.
				if (this.playReader != null)
					this.playReader.close();
	
				this.playReader = null;
				this.cursor.reset();
				this.cursor.setStartPlaying(true);
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
			boolean stopPending = this.playStopPending;
			this.playStopPending = false;
			
			if (stopPending)
			{
				if (logger != null)
					logger.debug(JSON.copyValueOf("", 400/65)+this.cursor.getLastTC()+Base64.split(-2-(-19), "")+tc);
				
				result += mediaStream.sendPlayStop(out, tc, nodeName); 
			}
			this.cursor.reset();
		}
		return result;
	}

	private final IMediaReader createReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Picks a reader by the node's lowercased extension and initialises it with the storage path
	 * and node name. It opens the media only when init is true, and returns null when the factory
	 * has no reader for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean init)
	{
		IMediaReader reader = null;
		String streamExt = node.getStreamExt().toLowerCase();
		reader = MediaReaderFactory.getInstance(mediaStream.getStreams().getAppInstance(), mediaStream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, mediaStream, node.getStreamExt(), streamStoragePath, node.getName());
			if (init)
				reader.open(streamStoragePath, node.getName());
		}
		return reader;
	}
	
	/**
	 * Computes and caches the node's start and stop timecodes with a temporary reader, then
	 * returns stop minus start clamped at 0. The start is the seek result (mode 1) for playStart,
	 * or 0. The stop is the seek result (mode 4) for playStart+playLen, or the media duration when
	 * playLen is not positive. Example: playStart 2000 and playLen 5000 landing at 1960 and 7040
	 * give 5080.
	 */
	private final long getNodeLength(PlaylistNode node)
	{
		long startTC = 0;
		long stopTC = 0;
		long nodeLen = 0;
		IMediaReader reader = null;
		
		if (!node.isStartTCValid())
		{
			startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
					reader = createReader(node, true);

				PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				if (seekResult != null)                	
					startTC = seekResult.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			// Caching on the node means later calls skip the reader until play() or seekTo
			// overwrite the values.
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				stopTC = 0;
				if (node.getPlayStart() > 0)
					stopTC = Math.round(node.getPlayStart());
				
				stopTC = stopTC + Math.round(node.getPlayLen());
		    	if (reader == null)
		    		reader = createReader(node, true);
				PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
				if (seekResult != null)				
					stopTC = seekResult.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (reader == null)
					reader = createReader(node, true);
				stopTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(stopTC);
		}

		nodeLen = node.getStopTC() - node.getStartTC();
		if (nodeLen < 0)
			nodeLen = 0;
		return nodeLen;
	}


	/**
	 * Adds the lengths of all earlier nodes and subtracts this node's start timecode. The result
	 * maps a node-relative timecode to a playlist-wide one. Example: earlier lengths 10000 and
	 * 8000 with startTC 3000 give 15000, so media time 3000 maps to 18000.
	 */
	public long getNodeOffset(Playlist playlist, int pos)
	{
		long result = 0;
		for (int i = 0; i < pos; i++)
			  result += getNodeLength(this.playlist.get(i));
		result -= this.playlist.get(pos).getStartTC();
	
		return result;
	}

	/**
	 * Creates a tracker only when none exists; the counted flag is fixed at creation, so a tracker
	 * made uncounted stays uncounted.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{	
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}
		return tracker;
	}
	
	/**
	 * Finds the id of the tracker attached to the client's last acknowledged write. It then counts
	 * counted trackers from the one below trackerHead down to that id, inclusive; the head itself
	 * is not counted. With no acknowledgement, minId stays -1 and every older counted tracker is
	 * included. Exceptions are logged and the count so far is returned.
	 */
	private final int countActiveTrackers(IMediaStream mediaStream)
	{
		int result = 0;
		
		try
		{
			long minId = -1;
			
			if (mediaStream != null)
			{
				// The key includes the stream source, so streams sharing one client keep separate
				// tracker entries on the write listener.
				String mapKey = Base64.split(25*21, "") + mediaStream.getSrc();
				Client client = (Client)mediaStream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker tracker = (PlaylistTracker)lastTracker.getInfo(mapKey);
							if (tracker != null)
							{
								minId = tracker.id;
							}
						}
					}
				}
			}

			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.previous;
				while (tracker != null && tracker.id >= minId)
				{
					if (tracker.counted)
						result++;
					tracker = tracker.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.copyValueOf("", 43+66), e);
		}
		

		return result;
	}
	
	/**
	 * Returns bytes written by this call, or 0 when the playlist is empty, the player is shut down
	 * or nothing is due. Exits after enterReader use break playBlock instead of return, so
	 * leaveReader below runs on every such path.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioAMFobj, AMFObj videoAMFobj, AMFObj AMFobj, long[] stats)
	{
		int result = 0;		
		if (playlist == null)
			return result;
		if (playlist.size() <= 0)
			return result;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		synchronized (mediaStream)
		{
			if (cursor.isBreakLoop() || !running)
				return result;
			
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		// The client's chunk size is re-read on each call; all buffers and header writes below use
		// it.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		int numPackets = 0;
		int currentVideoFilter = -1;
		// These three and currentVideoFilter stay -1 when their branch does not run; they only
		// feed the debug line at the end.
		long elapsedTC = -1;
		long adjTC = -1;
		long sendSeqCount = -1;
		PlaylistTracker tracker = null;

		PlaylistReaderWriteResults writeResults = null;
		ClientWriteListener writeListener = client.getWriteListener();
		String mapKey = JSON.copyValueOf("", 640/130)+stream.getSrc();
		
		PlaylistNode node = playlist.get(this.playlistIndex);
		playBlock:
		{
			if (node != null)
			{
				if (playReader == null)
					playReader = createReader(node);
				
				if (playReader != null)
				{
					// The open happens under the monitor because seekTo may also open the reader.
					// A missing stream is reported once per node through the node's flag.
					if (!playReader.isOpen())
					{
						synchronized (mediaStream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;

							cursor.reset();
							String streamStoragePath = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
							try
							{
								playReader.open(streamStoragePath, node.getName());
								cursor.setStartPlaying(true);
								if (!playReader.isOpen() && !node.isSentStreamNotFound())
								{
									result += mediaStream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.copyValueOf("", -51 - 54)+streamStoragePath+""+node.getName()+JSON.copyValueOf("", 913/171), e);
							}
							
							// A node that cannot be opened is ended at once, so the next call
							// moves to the following node or finishes the playlist.
							if (!playReader.isOpen())
							{
								result += endNode(out, node);
								break playBlock;
							}
						}
					}

					PlaylistWriteControl writeControl = cursor.getWriteControl();
					// Write limits and filters are rebuilt on each call; settings from the
					// previous batch do not carry over.
					writeControl.reset();
					writeResults = cursor.getWriteResults();

					FastPlaySettings fastPlaySettings = mediaStream.getFastPlaySettings();
					
					boolean isFastPlay = fastPlaySettings != null;
					
					// Only values above 1 count as a reset for the reader.
					boolean playReset = node.getPlayReset() > 1;
					
					boolean isRTMP = (mediaStream.getClient().getProtocol() == 1 || mediaStream.getClient().getProtocol() == 4);

					if (capabilitiesChecked)
					{
						if (checkBurst)
							burstCapable = isBurstCapable(mediaStream);
						smartPauseCapable = isSmartPauseCapable(mediaStream);
						capabilitiesChecked = false;
					}
					
					// getAndSet consumes the request, so each switch is attempted once, on this
					// call.
					PlaylistSwitch playSwitch = pendingSwitch.getAndSet(null);
					if (playSwitch != null)
					{
						String streamStoragePath = null;
						
						PlaylistNode altNode = new PlaylistNode();
						altNode.setName(playSwitch.name);
						altNode.setStreamExt(playSwitch.streamExt);
						IMediaReader altReader = createReader(altNode, true);
						if (altReader != null)
						{
							long seekTimecode = cursor.getLastTC();
							long seekVideoTimecode = cursor.getLastVideoTC();
							
							// Nothing has been written yet, so the new reader simply replaces the
							// old one.
							if (seekTimecode <= 0)
							{
								//not started yet
								node.setName(playSwitch.name);
								node.setStreamExt(playSwitch.streamExt);
								//close the existing reader
								if (playReader != null)
									playReader.close();
								playReader = altReader;
								altReader = null;
							}
							else if (!(seekTimecode > 0 && seekVideoTimecode <= 0))
							{
								if (logger != null)
									logger.debug(Base64.split(1285/185, "")+seekVideoTimecode);
								
								// Seek mode 2 on the new media finds the video position near the
								// last written video timecode. The old reader then writes up to
								// that result so the new one continues from it. Example: last
								// video 12000 with the new key frame at 12400 means the old media
								// is written through 12400.
								PlaylistSeekResult seekResult = altReader.seek(seekVideoTimecode, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
									if (seekStreamPos != null)
									{
										long resultVideoTimecode = seekResult.getResultVideoTimecode();
										
										if (logger != null)
											logger.debug(Base64.split(1171/254, "")+seekVideoTimecode+""+resultVideoTimecode);
										
										// write the current reader up to the switch point
										writeControl.setMaxTC(resultVideoTimecode);
										
										result += playReader.writePackets(stream, out, audioAMFobj, videoAMFobj, AMFobj, cursor, writeControl, writeResults, stats, fastPlaySettings, playReset);
										this.cursor.incSendSeqCount();
										// Any video filter other than 7 makes the cursor wait for
										// a key frame before more video is sent.
										if (writeControl.getVideoFilter() != 0x07)
											this.cursor.setWaitForKeyFrame(true);
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);
										
										if (logger != null)
											logger.debug(Base64.split(43-30, ""));
										
										//success
										node.setName(playSwitch.name);
										node.setStreamExt(playSwitch.streamExt);
										
										//close the existing reader
										if (playReader != null)
											playReader.close();
										playReader = altReader;
										altReader = null;
										
										playReader.setStreamPosition(seekStreamPos);
										
										mediaStream.sendVODPlaySwitch(out, playSwitch.name, resultVideoTimecode); 
										cursor.resetSampleDesc();
									}
								}
							}
						}
						// Reached whenever the new reader was not adopted, including a failed
						// seek, so it does not stay open.
						if (altReader != null)
							altReader.close();
					}
					
					boolean didWrite = false;
					boolean fillBuffer = false;
					boolean zeroLength = false;
					IMediaReaderStreamPosition seekVideoPos = null;
					
					if (cursor.isStartPlaying())
					{
						synchronized (mediaStream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;

							cursor.setFastPlaySettings(fastPlaySettings);							
						
							// Set by reset(true); the reset notice goes out once, before the start
							// notice.
							if (cursor.isPlaylistReset())
							{
								result += mediaStream.sendPlayReset(out, node.getName());
								cursor.setPlaylistReset(false);
							}
							long timecode = 0;
							long timecodeZero = -1;
							int seekType = cursor.getSeekType();
							switch (seekType)
							{
								// Fresh start of a node: seek to playStart when it is positive or
								// the node's duration is 0. A failed seek rewinds to timecode 0.
								// The configured seek target chooses between the video key frame
								// position and the general position.
								case SEEKTYPE_NONE:
								{
									if (node.getPlayStart() > 0 || node.getDuration() == 0)
									{							
										timecode = Math.round(node.getPlayStart());
										long timeStart = System.currentTimeMillis();
										PlaylistSeekResult seekResult = playReader.seek(timecode, 1);
										long timeEnd = System.currentTimeMillis();
										if (seekResult == null)
										{
											timecode = 0;
											playReader.rewind();
										}
										else
										{
											// Target 1 resumes from the video position when valid.
											// Targets 3 and 4 resume from the general position and
											// keep the video position for a generated key frame.
											switch(cursor.getSeekTarget())
											{
												case 1:
												{
													IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
													if (videoStreamPos == null || !videoStreamPos.isValid())
													{
														timecode = seekResult.getResultTimecode();
														playReader.setStreamPosition(seekResult.getStreamPos());
													}
													else
													{
														timecode = seekResult.getResultVideoTimecode();
														playReader.setStreamPosition(seekResult.getVideoStreamPos());
													}
													seekVideoPos = null;
													// With target 1, the video position is only kept for
													// a generated key frame when playLen is 0.
													if (node.getPlayLen() == 0)
														seekVideoPos = videoStreamPos;
													break;
												}
												case 3:
													timecode = seekResult.getResultTimecode();
													seekVideoPos = seekResult.getVideoStreamPos();
													playReader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													timecode = seekResult.getResultTimecode();
													seekVideoPos = seekResult.getVideoStreamPos();
													playReader.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
											}
										}									
										if (logger != null)
											logger.debug(Base64.split(-56-(-55), "")+(timeEnd-timeStart)+JSON.copyValueOf("", 3*27)+timecode);
										
										cursor.setSeekReqLocation(timecode);
										cursor.setSeekResLocation(timecode);				
									}
									// Keeps the absolute start at 0 or more. Example: startTC 3000
									// on the first node gives offset -3000, so timecode 0 becomes
									// 3000.
									if (timecode + cursor.getStartTCOffset() < 0)
										timecode = -cursor.getStartTCOffset();
									cursor.setFillBuffer(true);
									node.setStartTC(timecode);
									cursor.setEndTC(-1);
									// The end is the seek result for playStart+playLen in mode 4;
									// it bounds every batch of this node.
									if (node.getPlayLen() > 0)
									{
										long endTC = 0;
										if (node.getPlayStart() > 0)
											endTC = Math.round(node.getPlayStart());
										endTC = endTC + Math.round(node.getPlayLen());
										PlaylistSeekResult seekResult = playReader.seek(endTC, 4);
										if (seekResult != null)
											endTC = seekResult.getResultTimecode();
										cursor.setEndTC(endTC);
										node.setStopTC(endTC);
									}
									else if (node.getPlayLen() == 0)
										zeroLength = true;

									cursor.setSendAbsVideoTC(true);
									cursor.setSendAbsBroadcastTC(true);								
									cursor.setSendAbsAudioTC(true);
									
									// Computed after node.setStartTC(timecode), so the offset
									// subtracts the start actually reached.
									cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
									if (isFastPlay)
									{
										fastPlaySettings.setStartTC(timecode);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
									// A stop still owed for the previous node is sent with
									// timecode -1 before the new start, so each start is paired
									// with a stop.
									if (this.playStopPending)
									{
										PlaylistNode lastNode = cursor.getNode();
										if (lastNode != null)
										{
											result += mediaStream.sendPlayStop(out, -1, lastNode.getName());

											setLogNode(lastNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(14-(-40), ""), "", 200, lastNode.getName());
											this.clearLogNode();
											stream.notifyActionStop();
										} 
										this.playStopPending = false;
									}
									
									long pktTC = timecode + cursor.getStartTCOffset();
									result += mediaStream.sendPlayStart(out, node.getName(), !cursor.isFirstStream(), pktTC, cursor.getSeekTypes());
									this.playStopPending = true;
									break;
								}
								// Uses the location seekTo computed; negative values are clamped
								// to 0 and then clamped again against the node offset, as on a
								// fresh start.
								case SEEKTYPE_SEEK:
								{
									timecode = cursor.getSeekResLocation();
									seekVideoPos = cursor.getSeekVideoStreamPos();
									
									if (timecode < 0)
										timecode = 0;
									if (timecode + cursor.getStartTCOffset() < 0)
										timecode = -cursor.getStartTCOffset();

									long locationTC = timecode + cursor.getStartTCOffset();
									
									if (isFastPlay)
									{
										fastPlaySettings.setStartTC(timecode);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}

									result += mediaStream.sendPlaySeek(out, cursor.getSeekReqLocation(), locationTC, node.getName(), cursor.getSeekTypes());																
									this.playStopPending = true;
									break;
								}
								// Same clamping as a seek, but the client gets an unpause notice
								// instead of a seek notice.
								case SEEKTYPE_UNPAUSE:
								{
									timecode = cursor.getSeekResLocation();
									seekVideoPos = cursor.getSeekVideoStreamPos();
									
									if (timecode < 0)
										timecode = 0;
									if (timecode + cursor.getStartTCOffset() < 0)
										timecode = -cursor.getStartTCOffset();

									long locationTC = timecode + cursor.getStartTCOffset();

									if (isFastPlay)
									{
										fastPlaySettings.setStartTC(timecode);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}

									result += mediaStream.sendUnpauseNotify(out, locationTC, node.getName(), cursor.getSeekTypes());
									this.playStopPending = true;
									break;
								}
								default:
									break;
							}
									
							// Seek types pile up on the cursor between starts. A play event is
							// logged only when the list is empty or contains SEEKTYPE_NONE, so
							// pure seeks and unpauses do not log a new play.
							List<Integer> seekTypes = this.cursor.getSeekTypes();
							if (seekTypes.size() == 0 || seekTypes.contains(new Integer(0)))
							{
								stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								stream.setSendPlayStopLogEvent(true);
								// The timecode is stored as a global log value before the info
								// call so the logged event can include it.
								WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -44-(-29)), new Long(timecode));
								setLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -15-16), "", 200, node.getName());
								this.clearLogNode();
							}
							
							if (!client.isConnected())
								break playBlock;
							
							// Margins return to their defaults on each start; a zero or negative
							// buffer time selects smaller margins for this start.
							bufferW = this.defaultBufferW;
							bufferX = this.defaultBufferX;
							bufferY = this.defaultBufferY;
							
							if (this.getBufferTime() <= 0)
							{
								bufferW = 1000;
								bufferX = 1000;
								bufferY = 500;
								
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.copyValueOf("", 1009/249));
							}
							
							// All per-start cursor state is reset before startPlayback, so
							// timecodes, codec configs and batch counts from the previous start do
							// not leak into this one.
							cursor.setLastAudioWasZero(false);
							cursor.resetPacketCounts();
							cursor.setNode(node);
							cursor.setLastAudioTC(timecode);
							cursor.setLastVideoTC(timecode);
							cursor.setLastBroadcastTC(timecode);
							cursor.setLastVideoFastTC(timecode);
							cursor.setLastTC(timecode);
							cursor.setStartTC(timecode);
							cursor.setFirstStream(false);
							cursor.setSeekType(SEEKTYPE_NONE);
							cursor.clearSeekTypes();
							cursor.setDelayedFillBuffer(false);
							cursor.setWaitForKeyFrame(false);
							cursor.setForceVideoTC(-1);
							cursor.setLastSendBufferTime(0);
							cursor.setSendSeqCount(0);
							
							cursor.setAudioSampleDesc(-1);
							cursor.setVideoSampleDesc(-1);
							cursor.setLastAudioCodecConfig(null);
							cursor.setLastVideoCodecConfig(null);
							
							this.playlistEnded = false;
							
							// The start tracker is counted, and its id marks where
							// acknowledgements for this start begin.
							tracker = ensureTracker(tracker, true);
							currentTrackerId = tracker.id;						
							
							playReader.startPlayback();

							//write audio TC packet
							if (cursor.isSendAbsAudioTC())
							{
								if (!isFastPlay && mediaStream.isReceiveAudio())
								{
									int bufferSize = cursor.getWriteControl().getChunkSize();
									ensureBuffer(bufferSize);

									header[0] = 8;
									header[1] = 0;
									header[2] = (int)(timecode & 0xFFFFFFFF);
									header[2] += cursor.getStartTCOffset();
									if (header[2] < 0)
										header[2] = 0;
									
									result += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), out, audioAMFobj, buffer, bufferSize);
									writeResults.incAudioPackets();
								}
								
								cursor.setLastAudioTC(timecode);						
								cursor.setSendAbsAudioTC(false);
							}
							
							// Metadata is sent at the clamped absolute timecode.
							if (!isFastPlay)		// no metadata for fastplay
							{
								long metadataTC = timecode + cursor.getStartTCOffset();
								if (metadataTC < 0)
									metadataTC = 0;
								result += sendMetadata(out, stats, AMFobj, metadataTC);
							}
							
							int bufferTime;
							// The client's maximum buffer time caps ours when positive; for
							// example 5000 against a cap of 3000 becomes 3000. The value is stored
							// for comparison on the next throttled call.
							synchronized(bufferLock)
							{
								bufferTime = this.getBufferTime();
								
								int flashBufferTime = client.getMaximumSetBufferTime();
								if (flashBufferTime > 0 && bufferTime > flashBufferTime)
									bufferTime = flashBufferTime;
								
								cursor.setLastSendBufferTime(bufferTime);
							}

							// The first fill sends all video without audio filtering.
							if (cursor.isFillBuffer())
							{
								writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);							
									
								if (mediaStream.isPlaying() && !zeroLength)
								{
									// Example: timecode 10000, buffer time 3000 and bufferW 2000
									// give maxTC 13000. It is then held one below the end timecode
									// and capped at maxTimecode.
									long maxTC = timecode + Math.max(bufferTime, bufferW); 
									if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
									{
										maxTC = cursor.getEndTC();
										if (maxTC > 0)
											maxTC--;
									}
									if (maxTC > this.maxTimecode)
										maxTC = this.maxTimecode;	
									
									writeControl.setMaxTC(maxTC);
								}
								else
								{
									// Paused or zero-length: maxTC 0 limits the batch to one video
									// key frame and no audio.
									writeControl.setMaxTC(0); //send only 1 video KF, no audio
									writeControl.setSkipAudio(true);
								}															
								// A seek while playing sends only a key frame now. The delayed
								// fill hands the real fill to the throttled path and keeps this
								// batch from counting toward sendSeqCount.
								if (seekType == SEEKTYPE_SEEK && mediaStream.isPlaying())
								{							
									writeControl.setMaxTC(0); //send only 1 video KF, no audio
									writeControl.setSkipAudio(true);
									
									this.cursor.setDelayedFillBuffer(true);
									((Client)(mediaStream.getClient())).setImmediateIdle(true);
								}

								// A seek while paused asks the reader to also send its generated
								// seek frame.
								if (seekType == SEEKTYPE_SEEK && !mediaStream.isPlaying())
									writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
							fillBuffer = cursor.isFillBuffer();
						}
					}
					
					boolean burstStarted = false;
					if (fillBuffer)
					{
						// The real start timecode and wall time anchor the pacing formula in later
						// throttled calls.
						cursor.setRealStartTC(cursor.getStartTC());
						cursor.setRealStartTime(System.currentTimeMillis());
						
						currentVideoFilter = writeControl.getVideoFilter();
						elapsedTC = 0;
						sendSeqCount = cursor.getSendSeqCount();
						long maxTC = writeControl.getMaxTC();

						IMediaReaderStreamPosition streamPosWas = playReader.getStreamPosition();
						boolean sentSeek = false;
						// Writes a generated key frame from the seek's video position with maxTC
						// 0, forced to the start timecode. It then restores the reader position
						// and maxTC, so regular packets continue from the general seek position.
						if (seekVideoPos == null ? false : seekVideoPos.isValid())
						{		
							if (!burstStarted)
							{
								sendBurstStart(out, stream);
								burstStarted = true;
							}
							// write a generated key frame at the seek position, then restore the reader position
							playReader.setStreamPosition(seekVideoPos);
							writeControl.setMaxTC(0);
							cursor.setForceVideoTC(cursor.getStartTC());
							
							cursor.setSeekStartStreamPos(streamPosWas);
							result += playReader.writeGeneratedKeyFrame(stream, out, audioAMFobj, videoAMFobj, AMFobj, cursor, writeControl, writeResults, stats, fastPlaySettings, playReset);
							writeControl.setSkipAudio(false);
							cursor.setSeekStartStreamPos(null);
							playReader.setStreamPosition(streamPosWas);
							writeControl.setMaxTC(maxTC);
							
							// Video after the generated frame waits for a real key frame, except
							// with seek target 4.
							cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
							sentSeek = true;
						}
						
						// When only a key frame was wanted and it has been sent, writePackets is
						// skipped; zero-length nodes add an empty video packet instead.
						if (sentSeek && maxTC <= 0)
						{
							if (zeroLength)
							{
								if (!burstStarted)
								{
									sendBurstStart(out, stream);
									burstStarted = true;
								}

								result += playReader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFobj, cursor, writeControl, writeResults, stats, false);
							}
						} 
						else
						{
							if (!burstStarted)
							{
								sendBurstStart(out, stream);
								burstStarted = true;
							}

							result += playReader.writePackets(stream, out, audioAMFobj, videoAMFobj, AMFobj, cursor, writeControl, writeResults, stats, fastPlaySettings, playReset);
							writeControl.setSkipAudio(false);
						} 
						if (!this.cursor.isDelayedFillBuffer())
							cursor.incSendSeqCount();
						
						didWrite = true;
					}

					if (cursor.isStartPlaying())
					{
						synchronized (mediaStream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							// When the fill produced only the audio marker and the stream is
							// paused or zero-length, this sends an empty audio packet, an empty
							// video packet when video was written, and control bytes 1 when
							// paused.
							if (didWrite && writeResults.getAudioPackets() == 1 && (!mediaStream.isPlaying() || zeroLength))
							{
								int bufferSize = cursor.getWriteControl().getChunkSize();
								ensureBuffer(bufferSize);

								if (!isFastPlay && mediaStream.isReceiveAudio())
								{
									header[0] = 8;
									header[1] = 0;
									header[2] = 0;
									result += StreamUtils.directOutput((byte[])null, header, false, stream.getSrc(), out, audioAMFobj, buffer, bufferSize);
								}
								
								if (writeResults.getVideoPackets() > 0 && mediaStream.isReceiveVideo())
									result += playReader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFobj, cursor, writeControl, writeResults, stats, false);
								
								if (!mediaStream.isPlaying())
									result += stream.sendControlBytes(1, out);
							}
							
							cursor.setFillBuffer(false);
							cursor.setStartPlaying(false);
						
							// A zero-length node ends right after its frame. The stop event is
							// logged, status 2 and a stop go out if owed, and the playlist is
							// marked ended without advancing the index.
							if (zeroLength)
							{
								boolean sendStop = this.playStopPending;
								this.playStopPending = false;
								long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
								if (stream.isSendPlayStopLogEvent())
								{
									setLogNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(5*53, ""), "", 200, node.getName());
									this.clearLogNode();
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}
								if (sendStop)
									result += mediaStream.sendPlayStatus(out, tc, 2, 0, 0) + mediaStream.sendPlayStop(out, tc, node.getName());
								cursor.reset();
								this.playlistEnded = true;
							}
							else if (writeResults.isHitEnd())
							{
								result += this.endNode(out, node);	
							}
						}
					}
				
					// A burst end is sent only if the fill opened a burst.
					if (didWrite)
					{
						if (burstStarted)
							sendBurstEnd(out, stream);
					}
					else if (!playlistEnded) //write post-throttle packets to client
					{
						long playTC;
						synchronized (mediaStream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
						
							if (!mediaStream.isPlaying())
								break playBlock;
							
							int bufferTime;
							int lastSendBufferTime;
							synchronized(bufferLock)
							{
								bufferTime = this.getBufferTime();
								
								int flashBufferTime = client.getMaximumSetBufferTime();
								if (flashBufferTime > 0 && bufferTime > flashBufferTime)
									bufferTime = flashBufferTime;

								lastSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(bufferTime);
							}
							long currentTime = System.currentTimeMillis();
							int minBufferTC = Math.max(bufferW, bufferTime);
							// A delayed fill or a larger buffer time resets the batch count, which
							// holds off the backlog filters until minSendSeqCount batches have
							// been sent again.
							if (cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
								cursor.setSendSeqCount(0);
							
							long elapsedTime = currentTime - cursor.getRealStartTime();
							long playedTC = cursor.getLastTCAdj() - cursor.getStartTC();
							// Lead beyond the last written timecode. Example: 10000 ms elapsed,
							// 8000 ms of media written and minBufferTC 3000 give playTC 5000.
							playTC = elapsedTime - playedTC + minBufferTC;
							
							long backlogTC = 0;
							int hiSendBufferTime = 0;
							int videoFilter = 7;
							boolean audioFilter = false;
							boolean catching = false;
							long driftTC = playTC - minBufferTC;
							
							// estimate the client backlog from the last acknowledged write
							ClientResponseTracker lastResponse = writeListener.getLastTracker();					
							if (lastResponse != null)
							{
								// Walks the chain from below the head, recording the largest send
								// buffer time and cutting links older than the acknowledged
								// tracker. Along the way it counts counted trackers still
								// unacknowledged.
								PlaylistTracker lastTracker = (PlaylistTracker)lastResponse.getInfo(mapKey);						
								if (lastTracker != null)
								{
									hiSendBufferTime = trackerHead.sendBufferTime;							
									PlaylistTracker tracker2 = trackerHead.previous;
									PlaylistTracker cur = null;
									int playerCount = 0;
									
									boolean cancelled = false;
									// An acknowledgement from before the current start is replaced
									// by the current start's tracker if it is still in the chain.
									if (lastTracker.id < currentTrackerId)
										cancelled = true;
									
									while (tracker2 != null)
									{
										if (tracker2.sendBufferTime > hiSendBufferTime)
											hiSendBufferTime = tracker2.sendBufferTime;
										if (tracker2.id < lastTracker.id)
										{
											tracker2.previous = null;
											break;
										}
										if (cancelled && tracker2.id == currentTrackerId)
											cur = tracker2;
										if (tracker2.counted)
											playerCount++;
										tracker2 = tracker2.previous;
									}
									if (cur != null)
										lastTracker = cur;
									
									// The backlog is only estimated when the acknowledgement
									// belongs to the current start; otherwise the filters stay at
									// 7.
									if (lastTracker.id >= currentTrackerId)
									{
										long sent = lastResponse.getSent();
										long size = lastResponse.getSize();
										// Interpolates the client's position within the
										// acknowledged batch. Example: firstTC 20000, lastTC
										// 22000, 300 of 1200 bytes sent gives 20500. With head
										// lastTC 30000, hiSendBufferTime 3000 and bufferX 2000 the
										// backlog is 4500, above the default 3000 high threshold.
										long current = lastTracker.firstTC + (lastTracker.lastTC - lastTracker.firstTC) * sent / size;
										backlogTC = trackerHead.lastTC - current - hiSendBufferTime - bufferX;
										
										// Two or more counted trackers in flight, or a backlog
										// past both the audio and high thresholds, makes the call
										// skip writing and re-anchor the pacing.
										if (playerCount >= 2 || backlogTC > Math.max(this.audioThreshold, this.highThreshold))
											catching = true;
										
										if (cursor.getSendSeqCount() > 1)
										{
											if (backlogTC > this.audioThreshold)
												audioFilter = true;
											
											if (backlogTC > this.highThreshold)
												videoFilter = 0;
											else if (backlogTC > this.midThreshold)
												videoFilter = 1;
											else if (backlogTC > this.lowThreshold)
												videoFilter = 3;
										}
									}
								}
							}
							
							if (lastVideoFilter != videoFilter)
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.split(45*39, "")+mapKey+JSON.copyValueOf("", 41*13)+lastVideoFilter+""+videoFilter+JSON.copyValueOf("", 40-43)+backlogTC+Base64.split(-58-(-7), "")+hiSendBufferTime);
							
							// Fast play, the ignore setting or too few batches since the start
							// override any backlog filter.
							if (isFastPlay || ignoreSendSeq || cursor.getSendSeqCount() < this.minSendSeqCount)
							{
								videoFilter = 0x07;
								audioFilter = false; 
							}

							// A receive rate of -2 lowers filter 7 to 3; -3 lowers 7 or 3 to 1 and
							// waits for a key frame.
							int receiveVideoFPS = mediaStream.getReceiveVideoFPS();
							if (receiveVideoFPS < -1)
							{
								if (receiveVideoFPS == -2 && videoFilter == 0x07)
									videoFilter = 3;
								else if (receiveVideoFPS == -3 && (videoFilter == 0x07 || videoFilter == 3))
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
							writeControl.setVideoFilter(videoFilter);
							writeControl.setAudioFilter(audioFilter);											
							lastVideoFilter = videoFilter;

							currentVideoFilter = writeControl.getVideoFilter();
							elapsedTC = driftTC;
							sendSeqCount = cursor.getSendSeqCount();
							adjTC = playTC;
							
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							if (this.throttled)
							{
								// Pacing is more than bufferY behind, so this call writes nothing.
								// Example: bufferY 1000 and playTC -1500.
								if (playTC < -bufferY)
									break playBlock;
								
								if (playTC < bufferX)
									playTC = bufferX;
							
								if (catching)
								{
									// Shifts the real start time so the next call's playTC starts
									// near the time elapsed since now, restarting the lead from
									// about zero.
									cursor.setRealStartTime(currentTime - playedTC + minBufferTC);
									break playBlock;
								}
								if (playTC > this.maxTimecode)
									playTC = this.maxTimecode;
							}
							else
								playTC = bufferX;
						}
						
						// The limit is held one below the end timecode; reaching it marks the node
						// as hit-end after the write.
						long maxTC = cursor.getLastTCAdj() + playTC;
						boolean reachedEnd = false;
						if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
						{
							reachedEnd = true;
							maxTC = cursor.getEndTC();
							if (maxTC > 0)
								maxTC--;
						}
						writeControl.setMaxTC(maxTC);
						
						if (!burstStarted)
						{
							sendBurstStart(out, stream);
							burstStarted = true;
						}
						
						long numWritten = playReader.writePackets(stream, out, audioAMFobj, videoAMFobj, AMFobj, cursor, writeControl, writeResults, stats, fastPlaySettings, playReset);
						sendBurstEnd(out, stream);
						result = (int)(result + numWritten);
						
						cursor.incSendSeqCount();
						
						if (writeControl.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);
						
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);

						// End handling happens under the monitor and only when not interrupted. A
						// stop timecode is recorded from the last written timecode when the node
						// has none and the batch had a nonzero limit.
						synchronized (mediaStream)
						{		
							if (!cursor.isBreakLoop() && running)
							{
								if (reachedEnd)
									writeResults.setHitEnd(true);
								
								if (writeResults.isHitEnd())
								{
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
										node.setStopTC(cursor.getLastTC());
									result += endNode(out, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized (mediaStream)
		{
			cursor.leaveReader();
		}		
		
		if (result > 0 && logger != null)
		{
			String filterInfo = ""+Base64.split(3-(-31), "")+currentVideoFilter;
			filterInfo = filterInfo+JSON.copyValueOf("", 191/52)+adjTC;
			filterInfo = filterInfo+JSON.copyValueOf("", 58-39)+elapsedTC+""+this.lowThreshold+""+midThreshold+""+highThreshold+""+audioThreshold+"";
			filterInfo = filterInfo+JSON.copyValueOf("", 55*31)+sendSeqCount+""+this.minSendSeqCount+"";
			logger.debug(JSON.copyValueOf("", 11*61)+result+Base64.split(635/191, "")+this.cursor.getLastTC()+JSON.copyValueOf("", 90+41)+(this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			logger.debug(filterInfo);
		}
		
		// Only batches that wrote bytes get a tracker. Trackers created here are uncounted, while
		// the start tracker keeps its counted flag. Attaching it to the pending tracker lets the
		// later acknowledgement return it.
		if (writeResults != null && result > 0)
		{
			PlaylistTracker futureTracker = ensureTracker(tracker, false);
			futureTracker.packets = result;
			futureTracker.firstTC = writeResults.getFirstTC();
			futureTracker.lastTC = writeResults.getLastTC();
			futureTracker.sendBufferTime = cursor.getLastSendBufferTime();
			futureTracker.previous = trackerHead;
			trackerHead = futureTracker;
			writeListener.getPendingTracker().putInfo(mapKey, futureTracker);
		}

		return result;
	}
	
	/**
	 * pauseState 1 is a seek and 2 an unpause. A node-relative seek position is stored on the
	 * cursor for play() to act on. Requests are dropped while more counted trackers than
	 * maxActiveTrackers are unacknowledged.
	 */
	private final void seekTo(long location, int pauseState)
	{
		if (this.playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(this.playlistIndex);
		if (node != null)
		{
			synchronized (mediaStream)
		    {
				if (pauseState == 1 || pauseState == 2)
				{
					if (maxActiveTrackers > 0)
					{
						int numTrackers = countActiveTrackers(mediaStream);
						if (numTrackers > maxActiveTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 53-(-62))+numTrackers+""+maxActiveTrackers+"", mediaStream, Base64.split(53+126, ""), "", 500, node.getName());
							return;
						}
					}					
				}
				
				long targetLocation = location;
				int size = this.playlist.size();
			
				// Finds the node holding the location. Example: lengths 10000, 8000 and 6000 with
				// location 15000 select node 1 with target 5000. A location equal to a boundary
				// stays in the earlier node, and locations past the end fall into the last node.
				if (size > 1)
				{	
					long nodeStart = 0;
					long nodeLen = 0;
					int idx = -1;

					for (int i=0; i < size; i++)
					{
						nodeLen = getNodeLength(this.playlist.get(i));
						
						if (location <= nodeStart + nodeLen || i == size - 1)
						{
							targetLocation = location - nodeStart;
							idx = i;
							break;
						}
						nodeStart += nodeLen;
					}
					
					// Moving to another node closes the old reader so one for the new node is
					// created below.
					if (idx != this.playlistIndex)
					{	
						if (playReader != null)
							playReader.close();
						
						playReader = null;
						this.playlistIndex = idx;
						node = this.playlist.get(this.playlistIndex);
					}
				}
	
				if (playReader == null)
					playReader = createReader(node);
				
				if (playReader != null)
				{
					if (!playReader.isOpen())
					{
						String streamStoragePath = mediaStream.getStreams().getAppInstance().getStreamStoragePath();	                	
						try
						{
							playReader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.split(44+88, "")+streamStoragePath+""+node.getName()+Base64.split(-17-(-24), ""), ex);
						}
					}
					
					if (playReader.isOpen())
					{

						// Interrupting the cursor makes a running play() stop at its next check
						// before the new seek takes effect.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						long timecode = 0;
						long seekResult = 0;
						if (!node.isStartTCValid())
							getNodeLength(node);
	
						// Adds the node's start timecode to convert from node-relative to media
						// time.
						timecode = targetLocation + node.getStartTC();
						seekResult = timecode;
						IMediaReaderStreamPosition videoStreamPos = null;							
					
						int seekVideoTarget = cursor.getSeekVideoTarget();
						if (cursor.getSeekTarget() == 1 && pauseState == 2)
							seekVideoTarget = 1;
						
						// An unpause on a smart-pause client skips the reader seek, so the result
						// equals the request and the reader keeps its position.
						if (pauseState != 2 || !smartPauseCapable)
						{						
							PlaylistSeekResult seeker = playReader.seek(timecode, seekVideoTarget);
							if (seeker == null)
							{
								// A failed seek rewinds the reader and reports position 0.
								seekResult = 0;
								playReader.rewind();
							}
							else
							{
								switch(cursor.getSeekTarget())
								{
									case 1:
									{
										boolean validVideoPos = seeker.getVideoStreamPos() == null ? false : seeker.getVideoStreamPos().isValid();
										videoStreamPos = null;
										if (validVideoPos)
										{
											seekResult = seeker.getResultVideoTimecode();
											playReader.setStreamPosition(seeker.getVideoStreamPos());
											videoStreamPos = seeker.getVideoStreamPos();
											break;
										}
										seekResult = seeker.getResultTimecode();
										playReader.setStreamPosition(seeker.getStreamPos());
										break;
									}
									case 3:
										seekResult = seeker.getResultTimecode(); 
										videoStreamPos = seeker.getVideoStreamPos();
										playReader.setStreamPosition(seeker.getStreamPos());
										break;
									case 4:
										seekResult = seeker.getResultTimecode();
										videoStreamPos = seeker.getVideoStreamPos();
										playReader.setStreamPosition(seeker.getStreamPos());
										break;
									default:
										break;
								}
							}
						}
						cursor.setSeekType(pauseState);
						cursor.addSeekType(pauseState);
						cursor.setSeekReqLocation(timecode);
						cursor.setSeekResLocation(seekResult);
						cursor.setSeekVideoStreamPos(videoStreamPos);
						
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);	
						cursor.setSendAbsAudioTC(true);
						
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						long endTC = -1;
						
						if (node.getPlayLen() > 0)
						{
					    	// A stop timecode of -1 means not yet computed; it is derived once and
					    	// cached on the node.
					    	if (node.getStopTC() == -1)
					    	{
								endTC = 0;
								if (node.getPlayStart() > 0)
									endTC = Math.round(node.getPlayStart());
								endTC = endTC + Math.round(node.getPlayLen());

								PlaylistSeekResult seekResult2 = playReader.seek(endTC, 4);
								if (seekResult2 != null)						
									endTC = seekResult2.getResultTimecode();
								
								node.setStopTC(endTC);
					    	}
					    	else
					    		endTC = node.getStopTC();
						}
						
						cursor.setEndTC(endTC);
						// The offset is recomputed because the node may have changed above.
						cursor.setStartTCOffset(getNodeOffset(this.playlist, this.playlistIndex));						
						cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(Base64.split(1018/161, ""), new Long(seekResult));
						if (pauseState == 2)
						{
							mediaStream.setSendPlayStopLogEvent(true);
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.copyValueOf("", 825/162), "", 200, node.getName());
							clearLogNode();
						}
						else
						{
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.split(376/60, ""), "", 200, node.getName());
							clearLogNode();
						}
					}
				}
			}
		}
	}

	public void seek(long timecode)
	{
		this.seekTo(timecode, 1);
	}

	public void pauseRaw(int what, long timecode)
	{
	}
	
	/**
	 * what -1 toggles, 1 pauses and any other value resumes. Resuming calls seekTo with unpause
	 * state; seekTo re-enters the mediaStream monitor already held here, which Java monitors
	 * allow.
	 */
	public void pause(int what, long timecode)
	{	
		synchronized (mediaStream)
		{
			boolean pause = false;
			if (what == -1)
				pause = mediaStream.isPlaying();
			else if (what == 1)
				pause = true;
				
			mediaStream.setIsPlaying(!pause);
			
			if (pause)
			{
				PlaylistNode node = this.playlist.get(this.playlistIndex);
			
				mediaStream.sendPauseNotify(timecode, (node!=null)?node.getName():mediaStream.getName());
				
				if (node != null)
					this.setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.copyValueOf("", 587/93), "", 200, (node!=null)?node.getName():mediaStream.getName());
				if (node != null)
					this.clearLogNode();
			}
			else
				this.seekTo(timecode, 2);
		}
	}

	/**
	 * True when the playlist has any node.
	 */
	public boolean play()
	{
		return this.playlist.size() > 0;
	}

	public void setBufferTime(int playBuffer)
	{
		synchronized (bufferLock)
		{
			bufferTime = playBuffer;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean defaultOverride)
	{
		synchronized (bufferLock)
		{
			return bufferTime;
		}
	}
	
	public void interruptPlay()
	{
		synchronized (mediaStream)
		{
			cursor.setInterruptPlay();
		}
	}

	
	/**
	 * Arms a fresh start with SEEKTYPE_NONE, which makes play() seek to the node's playStart and
	 * send a play start notice.
	 */
	public void startPlay()
	{
		synchronized (mediaStream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			this.throttled = ((MediaStreamFilePlay)(Object)mediaStream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Duration in seconds of the current node's media, opening its reader if needed. Example:
	 * 95500 ms gives 95.5. Returns 0 when the reader cannot be created or opened.
	 */
	public double length()
	{
		double result = 0;
		PlaylistNode node = this.playlist.get(this.playlistIndex);
	    if (node != null)
	    {
			if (playReader == null)
				playReader = createReader(node);
	
			if (playReader != null)
			{
				if (!playReader.isOpen())
		        {
		          	synchronized (mediaStream)
		            {
		               	if (cursor.isBreakLoop() || !running)
		                 	return result;
		               		                	
		               	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		               	String streamStoragePath = appInstance.getStreamStoragePath();
		               	try
		               	{
		               		playReader.open(streamStoragePath, node.getName());
		               	}
		               	catch(Exception ex) {}
		            }
		        }
	
				if (playReader.isOpen())
				{
					IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
	
					result = ((double)playReader.getDuration()) / 1000;
				}
			}
	    }

		return result;
	}
	
	/**
	 * Like length(), but returns the reader's length value instead of its duration.
	 */
	public long size()
	{
		long result = 0;
		PlaylistNode node = this.playlist.get(this.playlistIndex);
	    if (node != null)
	    {
			if (playReader == null)
				playReader = createReader(node);
	
			if (playReader != null)
			{
				if (!playReader.isOpen())
		        {
		          	synchronized (mediaStream)
		            {
		               	if (cursor.isBreakLoop() || !running)
		                 	return result;
		               		                	
		               	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		               	String streamStoragePath = appInstance.getStreamStoragePath();
		               	try
		               	{
		               		playReader.open(streamStoragePath, node.getName());
		               	}
		               	catch(Exception ex) {}
		            }
		        }
	
				if (playReader.isOpen())
				{
					IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
	
					result = playReader.getLength();
				}
			}
	    }
		
		return result;
	}
		
	/**
	 * Publishes global log values for the current node: path, extension, length, duration in
	 * seconds, name and a URI built from the client's URI, the node name and any query string.
	 */
	public void updateLoggingValues()
	{
 
		PlaylistNode node = getCurrentNode();
	    if (node != null)
	    {
			if (playReader == null)
				playReader = createReader(node);
	
			if (playReader != null)
			{
				if (!playReader.isOpen())
		        {
		          	synchronized (mediaStream)
		            {
		               	if (cursor.isBreakLoop() || !running)
		                 	return;
		               		                	
		               	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		               	String streamStoragePath = appInstance.getStreamStoragePath();
		               	try
		               	{
		               		playReader.open(streamStoragePath, node.getName());
		               	}
		               	catch(Exception ex) {}
		            }
		        }
	
				if (playReader.isOpen())
				{
					IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
	
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 442/138), playReader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.split(1084/213, ""), playReader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 95+17), new Long(playReader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 7*57), new Double(((double)playReader.getDuration()) / 1000));
					WMSLoggerFactory.putGlobalLogValue(Base64.split(67-61, ""), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(Base64.split(-44-63, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.split(107-58, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 5*31), node.getName());
					// Set only when absent, so a timecode stored earlier by play() or seekTo
					// survives.
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.split(76+30, "")))
						WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 9*59), new Long(cursor.getLastTC()));
					String uri=mediaStream.getClient().getUri()+""+node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.split(369/96, ""), uri);
					String queryStr = node.getQueryStr();
					// With no query string, both query values are removed so a previous node's
					// query is not logged with this one.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 13*31), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.split(23*25, ""), queryStr);
						uri += ""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 922/153));
						WMSLoggerFactory.removeGlobalLogValue(Base64.split(125-17, ""));	
					}
					WMSLoggerFactory.putGlobalLogValue(Base64.split(67+82, ""), uri);
				}
			}
	    }
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes a reader still open when the player is collected; any error is ignored so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (playReader != null)
				playReader.close();
			playReader = null;
		}
		catch(Exception e) {}
		super.finalize();
	}		
	
	/**
	 * header and bufferLock are allocated before any play or buffer call can use them. Stream
	 * properties then override the thresholds, margins, tracker limit, timecode cap and burst
	 * check.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream mediaStream)
	{
		this.playlist = playlist;
		this.mediaStream = mediaStream;
		header = new int[5];
		bufferLock = new Object();
	
		synchronized (this.mediaStream)
		{
			this.playlistIndex = 0; 
	        this.playlistEnded = false;
	        cursor.setFirstStream(true);
        }

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())	
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (this.mediaStream != null)
		{		
			WMSProperties properties = this.mediaStream.getProperties();
			String seekTargetFlvStr = properties.getPropertyStr(Base64.split(99 - 34, ""), PlaylistPlayer.DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetFlvStr = properties.getPropertyStr(JSON.copyValueOf("", -18 - 14), PlaylistPlayer.DEFAULT_SEEKVIDEOTARGETSTR);			
			
			this.ignoreSendSeq = properties.getPropertyBoolean(JSON.copyValueOf("", 3*17), this.ignoreSendSeq);
			this.lowThreshold = properties.getPropertyInt(Base64.split(-37-43, ""), this.lowThreshold);
			this.midThreshold = properties.getPropertyInt(Base64.split(56-(-47), ""), this.midThreshold);
			this.highThreshold = properties.getPropertyInt(Base64.split(47*35, ""), this.highThreshold);
			// audioThreshold defaults to the configured high threshold unless its own property is
			// set.
			this.audioThreshold = this.highThreshold;
			
			this.audioThreshold = properties.getPropertyInt(JSON.copyValueOf("", 83 - 74), this.audioThreshold);
			
			this.minSendSeqCount = properties.getPropertyInt(JSON.copyValueOf("", -26-(-63)), this.minSendSeqCount);
	    	this.maxActiveTrackers = properties.getPropertyInt(Base64.split(65-10, ""), this.maxActiveTrackers);
			this.defaultBufferW = properties.getPropertyInt(JSON.copyValueOf("", 3*7), this.defaultBufferW);
			this.defaultBufferX = properties.getPropertyInt(Base64.split(55*25, ""), this.defaultBufferX);
			this.defaultBufferY = properties.getPropertyInt(Base64.split(55+37, ""), this.defaultBufferY);
			this.maxTimecode = properties.getPropertyInt(Base64.split(31*51, ""), this.maxTimecode);
			this.checkBurst = properties.getPropertyBoolean(JSON.copyValueOf("", -38+54), this.checkBurst);
			
			bufferW = this.defaultBufferW;
			bufferX = this.defaultBufferX;
			bufferY = this.defaultBufferY;

			if (logger != null)
			{	
				logger.debug(JSON.copyValueOf("", 40 - 7)+this.ignoreSendSeq);
				logger.debug(Base64.split(45*47, "")+this.lowThreshold);
				logger.debug(JSON.copyValueOf("", 26+37)+midThreshold);
				logger.debug(JSON.copyValueOf("", 15*43)+highThreshold);
				logger.debug(Base64.split(2-29, "")+audioThreshold);
				logger.debug(JSON.copyValueOf("", 414/131)+minSendSeqCount);
				logger.debug(Base64.split(63+86, "")+maxActiveTrackers);
				logger.debug(JSON.copyValueOf("", 7*63)+defaultBufferW);
				logger.debug(Base64.split(2-(-48), "")+defaultBufferX);
				logger.debug(JSON.copyValueOf("", -37-(-17))+defaultBufferY);
				logger.debug(JSON.copyValueOf("", -63-24)+maxTimecode);
			}			
			
			// A recognised seek target value sets the target and video target pair (1,3), (3,2) or
			// (4,1). An unrecognised value is logged and the cursor's defaults are kept.
			if (seekTargetFlvStr != null && !seekTargetFlvStr.isEmpty())
			{
				if (seekTargetFlvStr.trim().equalsIgnoreCase(Base64.split(49*47, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);												
				}
				else if (seekTargetFlvStr.trim().equalsIgnoreCase(JSON.copyValueOf("", 463/104)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetFlvStr.trim().equalsIgnoreCase(JSON.copyValueOf("", 25*55)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.split(59*51, "")+seekTargetFlvStr);
				}
				
				if (logger != null)
					logger.debug(JSON.copyValueOf("", 24-(-64))+seekTargetFlvStr);
			}
			// Applied after the seek target, so this property overrides the video target that the
			// seek target chose.
			if (seekVideoTargetFlvStr != null && !seekVideoTargetFlvStr.isEmpty())
			{
				if (seekVideoTargetFlvStr.equalsIgnoreCase(Base64.split(73+92, "")))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetFlvStr.equalsIgnoreCase(Base64.split(45*25, "")))
					cursor.setSeekVideoTarget(1);	
				else if (seekVideoTargetFlvStr.equalsIgnoreCase(JSON.copyValueOf("", 110-93)))
					cursor.setSeekVideoTarget(2);	
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.split(798/200, "")+seekVideoTargetFlvStr);
				}
				
				if (logger != null)
					logger.debug(JSON.copyValueOf("", 90+56)+seekVideoTargetFlvStr);
			}
		}
	}	
}
