/*
 * Reassembles audio, video and data packets that arrive in fragments and queues each complete
 * packet per kind. Each queued packet keeps its absolute timestamp, a delta from the previous
 * packet of its kind, and its arrival wall-clock time. After every completed packet, commitPending
 * moves packets that have waited long enough into a CommitData batch. commitData turns the batch
 * into parallel buffer and time lists for a MediaStreamRecordWriter, which runs on a single-thread
 * executor. publish does a final commit of everything, waits on the writer, shuts the executor
 * down, keeps the duration and resets state; packetLock guards the queues and codecLock guards the
 * codec ids.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * One reassembled packet; relativeTime holds the absolute timestamp for the first packet of
	 * its kind and the delta from the previous one after that, arrivalTime drives the wait checks
	 * in commitPending, and type stays -1 except for data packets.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1;
		long relativeTime = -1;
		long arrivalTime = -1;

		public RecordPacket(ByteBuffer srcBuffer, long ts, long relts, int Type)
		{
			buffer = srcBuffer;
			timestamp = ts;
			relativeTime = relts;
			type = Type;
			arrivalTime = System.currentTimeMillis();
		}

		/**
		 * Used for audio and video packets, which carry no data type.
		 */
		public RecordPacket(ByteBuffer srcBuffer, long ts, long relts)
		{
			this(srcBuffer, ts, relts, -1);
		}
	}

	/**
	 * One batch of packets taken from the queues in a single commit; firstTime is the timestamp of
	 * the first packet added of any kind, and the lists exist only after the first add, so
	 * isInited reports whether the batch holds anything.
	 */
	class CommitData
	{
		List<RecordPacket> audioList = null;
		List<RecordPacket> videoList = null;
		List<RecordPacket> dataList = null;
		boolean initialized = false;
		long firstTime = -1;

		/**
		 * Creates all three lists together and only once, so after any add none of them is null.
		 */
		public void init()
		{
			if (!initialized)
			{
				audioList = new ArrayList<RecordPacket>();
				videoList = new ArrayList<RecordPacket>();
				dataList = new ArrayList<RecordPacket>();

				initialized = true;
			}
		}

		public void addAudio(RecordPacket packet)
		{
			init();
			audioList.add(packet);
			if (firstTime < 0)
				firstTime = packet.timestamp;
		}

		public void addVideo(RecordPacket packet)
		{
			init();
			videoList.add(packet);
			if (firstTime < 0)
				firstTime = packet.timestamp;
		}

		public void addData(RecordPacket packet)
		{
			init();
			dataList.add(packet);
			if (firstTime < 0)
				firstTime = packet.timestamp;
		}

		public boolean isInited()
		{
			return initialized;
		}
	}

	/**
	 * Both are milliseconds and packet counts respectively: the wait is compared with differences
	 * of currentTimeMillis, and the cap applies to each queue separately.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	public static final int MAX_WAITING_PACKETS = 100000;
	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Per-queue limit; once a queue holds this many packets further packets of that kind are
	 * dropped, and zero or less removes the limit.
	 */
	private int maxPackets = MAX_WAITING_PACKETS;
	/**
	 * Minimum wait before a queued packet may be committed; commitPending uses the larger of this
	 * and the stream's buffer time.
	 */
	private int chunkTime = RECORD_CHUNKTIME;
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object packetLock = new Object();
	/**
	 * -1 means no packet of that kind has been finished since the last reset, which makes the next
	 * packet's relativeTime its absolute timestamp.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * True until the first batch is sent; passed to the writer as its first-commit flag.
	 */
	private boolean firstCommit = true;
	/**
	 * Set once the first packet of that kind has had startTime subtracted in commitData; every
	 * later packet keeps its raw delta.
	 */
	private boolean audioTimeSet = false;
	private boolean videoTimeSet = false;
	private boolean dataTimeSet = false;
	/**
	 * Timestamp of the first packet of the first committed batch, -1 until then.
	 */
	private long startTime = -1;
	/**
	 * Taken from the writer at the end of publish and not cleared by resetRecord, so it stays
	 * readable after recording stops.
	 */
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * Cleared at the end of publish; while false, finished packets are not queued and
	 * startPublishing resets state before turning it back on.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;

	private boolean waitForVideoKeyFrame = false;
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logEnabled = false;
	/**
	 * One flag for all three queues, so only the first overflow of any kind is logged until
	 * resetRecord sets it again.
	 */
	private boolean queueFullWarningPending = true;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Turns recording back on and overrides logging, the packet cap and the chunk time from the
	 * stream properties; a missing property keeps the current value.
	 */
	public void init()
	{
		recording = true;
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			logEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 976 / 177), logEnabled);
			maxPackets = props.getPropertyInt(JSON.copyValueOf("", 109 + 27), maxPackets);
			chunkTime = props.getPropertyInt(Base64.split(114 + 125, ""), chunkTime);
		}
	}

	/**
	 * Created lazily with one worker, so submitted writers run one after another in submission
	 * order.
	 */
	private final ThreadPoolExecutor executor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

		return executor;
	}

	/**
	 * shutdown lets already queued tasks finish; clearing the field makes the next executor() call
	 * build a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(528 / 79, "") + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer by the lower-cased stream extension from the virtual host's writers;
	 * versionFile and waitForVideoKeyFrame are copied here, so changing them later affects only
	 * writers created afterwards.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter ret = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		ret.setVersionFile(versionFile);
		ret.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return ret;
	}

	/**
	 * If a previous publish ended, the old queues, timing state and writers are discarded before
	 * new data is accepted.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Queues are replaced under packetLock; dropping both writer references makes the next
	 * openWriter build new ones.
	 */
	public void resetRecord()
	{
		synchronized (packetLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		queueFullWarningPending = true;
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		firstCommit = true;
		audioTimeSet = false;
		videoTimeSet = false;
		dataTimeSet = false;
		startTime = -1;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing once a media writer exists; if creation throws, the error is logged and the
	 * commit paths skip work while recordWriter is null.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 43 - 5), e);
		}
	}

	/**
	 * Drops a partly filled buffer left by an incomplete packet so the next fragment starts a new
	 * one.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", -5 - 50));
			videoBuffer = null;
		}
	}

	/**
	 * The first fragment allocates a buffer of exactly total bytes and each fragment is appended;
	 * for total 1000 sent as 400 then 600, the position reaches 1000 on the second call and the
	 * packet is finished. A fragment that overflows the buffer throws inside the try and is only
	 * logged.
	 */
	public void addVideoData(byte[] buf, int offset, int size, int total, long ts)
	{
		openWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(total);

			videoBuffer.put(buf, offset, size);

			if (videoBuffer.position() == total)
			{
				// A zero-length packet is still finished, but it leaves the codec id unchanged.
				if (total > 0)
				{
					// video codec id is the low nibble of the first byte
					int codecId = videoBuffer.get(0) & 0xf;
					synchronized (codecLock)
					{
						videoCodecId = codecId;
					}
				}
				finishVideoPacket(ts);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 111 - 64), e);
		}
	}

	/**
	 * Drops a partly filled data buffer left by an incomplete packet.
	 */
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 49 * 63));
			dataBuffer = null;
		}
	}

	/**
	 * Reassembles like addVideoData, then decodes the complete payload as an AMF list; a
	 * command/action pair of two strings matching fixed values is turned into writer metadata and
	 * not queued, and every other payload is queued with the stream's data type.
	 */
	public void addDataData(byte[] buf, int offset, int size, int total, long ts)
	{
		openWriter();
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(total);

			dataBuffer.put(buf, offset, size);
			if (dataBuffer.position() == total)
			{
				boolean bFinishPacket = true;
				try
				{
					// flip resets the position to 0, but array() returns the whole backing array,
					// which here is exactly total bytes because the buffer was allocated at that
					// size.
					dataBuffer.flip();
					byte[] bufData = dataBuffer.array();
					if (bufData != null && bufData.length > 0)
					{
						int index = 0;
						// A leading zero byte is skipped before decoding.
						if (bufData[0] == (byte) 0x00)
							index++;
						AMFDataList decodedData = new AMFDataList(bufData, index, bufData.length - index);

						// AMF0 type markers: 2 = string, 3 = object, 8 = mixed array
						if (decodedData.size() >= 3)
						{
							if (decodedData.get(0).getType() == 2)
							{
								if (decodedData.get(1).getType() == 2)
								{
									String cmd = decodedData.getString(0);
									String action = decodedData.getString(1);
									if (cmd.equals(JSON.copyValueOf("", 1128 / 188)))
									{
										if (action.equals(JSON.copyValueOf("", 15 + 79)))
										{
											// Cleared before the third value is examined, so a
											// matching command is consumed even when its third
											// value is neither an object nor a mixed array.
											bFinishPacket = false;
											if (decodedData.get(2).getType() == 3)
											{
												AMFDataObj amfData = (AMFDataObj) decodedData.get(2);
												List<String> keys = amfData.getKeys();
												for (int i = 0; i < keys.size(); i++)
												{
													String key = keys.get(i);
													AMFData data = amfData.get(key);
													// Without a media writer the metadata entries are
													// dropped.
													if (mediaWriter != null)
														mediaWriter.putMetaData(key, data);
												}
											}
											else if (decodedData.get(2).getType() == 8)
											{
												AMFDataMixedArray amfData = (AMFDataMixedArray) decodedData.get(2);
												List<String> keys = amfData.getKeys();
												for (int i = 0; i < keys.size(); i++)
												{
													String key = keys.get(i);
													AMFData data = amfData.get(key);
													if (mediaWriter != null)
														mediaWriter.putMetaData(key, data);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", 786 / 187), e);
				}

				// finishDataPacket clears the buffer itself, so the buffer is cleared here only
				// when the packet is consumed as metadata.
				if (bFinishPacket)
					finishDataPacket(ts, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 99 - 67), e);
		}
	}

	/**
	 * Drops a partly filled audio buffer left by an incomplete packet.
	 */
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.split(94 + 107, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Same reassembly as video, except that an empty fragment is not appended.
	 */
	public void addAudioData(byte[] buf, int offset, int size, int total, long ts)
	{
		openWriter();
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(total);

			if (size > 0)
				audioBuffer.put(buf, offset, size);

			if (audioBuffer.position() == total)
			{
				if (total > 0)
				{
					// audio codec id is the high nibble of the first byte
					int rawCodecId = audioBuffer.get(0);
					int codecId = (rawCodecId >> 4) & 0x0f;
					synchronized (codecLock)
					{
						audioCodecId = codecId;
					}
				}
				finishAudioPacket(ts);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(101 + 66, ""), e);
		}
	}

	/**
	 * For video timestamps 1000, 1040 and 1080, relativeTime becomes 1000, 40 and 40.
	 * lastVideoTime advances even when a full queue drops the packet, so the next delta spans the
	 * dropped one, and commitPending runs either way.
	 */
	private final void finishVideoPacket(long ts)
	{
		boolean isFirst = lastVideoTime == -1;
		long tsDiff = lastVideoTime == -1 ? 0l : ts - lastVideoTime;
		long relts = isFirst ? ts : tsDiff;
		lastVideoTime = ts;

		if (recording)
		{
			// Rewound so the writer reads the payload from the start.
			videoBuffer.rewind();
			if (maxPackets <= 0 || videoPackets.size() < maxPackets)
			{
				RecordPacket videoPacket = new RecordPacket(videoBuffer, ts, relts);
				videoPackets.add(videoPacket);
			}
			else
			{
				if (maxPackets > 0 && queueFullWarningPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", 33 * 7) + stream.getContextStr() + JSON.copyValueOf("", -58 - -16) + maxPackets + "" + videoPackets.size());
					queueFullWarningPending = false;
				}
			}
			commitPending(-1, relts, -1);
		}

		// Only the field is cleared; the queued packet still holds the buffer.
		videoBuffer = null;
	}

	/**
	 * Same timing and queueing as finishVideoPacket, but it also stores the data type with the
	 * packet.
	 */
	private final void finishDataPacket(long ts, int type)
	{
		boolean isFirst = lastDataTime == -1;
		long tsDiff = lastDataTime == -1 ? 0l : ts - lastDataTime;
		long relts = isFirst ? ts : tsDiff;
		lastDataTime = ts;

		if (recording)
		{
			dataBuffer.rewind();
			if (maxPackets <= 0 || dataPackets.size() < maxPackets)
			{
				RecordPacket dataPacket = new RecordPacket(dataBuffer, ts, relts, type);
				dataPackets.add(dataPacket);
			}
			else
			{
				if (maxPackets > 0 && queueFullWarningPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", 3 * 53) + stream.getContextStr() + Base64.split(49 * 13, "") + maxPackets + "" + dataPackets.size());
					queueFullWarningPending = false;
				}
			}
			commitPending(-1, -1, relts);
		}

		dataBuffer = null;
	}

	/**
	 * Same as finishVideoPacket, but the size check and the append happen under packetLock.
	 */
	private final void finishAudioPacket(long ts)
	{
		boolean isFirst = lastAudioTime == -1;
		long tsDiff = lastAudioTime == -1 ? 0l : ts - lastAudioTime;
		long relts = isFirst ? ts : tsDiff;
		lastAudioTime = ts;

		if (recording)
		{
			audioBuffer.rewind();
			synchronized (packetLock)
			{
				if (maxPackets <= 0 || audioPackets.size() < maxPackets)
				{
					RecordPacket audioPacket = new RecordPacket(audioBuffer, ts, relts);
					audioPackets.add(audioPacket);
				}
				else
				{
					if (maxPackets > 0 && queueFullWarningPending)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", -1 - 17) + stream.getContextStr() + JSON.copyValueOf("", 21 * 5) + maxPackets + "" + audioPackets.size());
						queueFullWarningPending = false;
					}
				}
			}
			commitPending(relts, -1, -1);
		}

		audioBuffer = null;
	}

	/**
	 * Final flush used by publish: every queued packet is taken regardless of age, heads are
	 * merged by smallest timestamp, and the batch is sent with forceCommit set.
	 */
	private final void commit()
	{
		openWriter();
		MediaStreamRecordWriter recordWriter = this.recordWriter;

		boolean bNeedCommit = true;

		synchronized (packetLock)
		{
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			// Nothing is done when not publishing, when there is no writer, or when all queues are
			// empty.
			if (!publishing || recordWriter == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				bNeedCommit = false;
		}

		if (!bNeedCommit)
			return;

		CommitData data = new CommitData();

		synchronized (packetLock)
		{
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				// On equal head timestamps data is taken first, then audio, then video; for heads
				// data 90, video 90 and audio 100 the order is data, video, audio.
				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTS = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long videoTS = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long dataTS = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					if (dataCount > 0 && dataTS <= videoTS && dataTS <= audioTS)
					{
						RecordPacket dataPacket = dataPackets.remove(0);
						dataCount--;
						data.addData(dataPacket);
					}
					else if (audioCount > 0 && audioTS <= videoTS && audioTS <= dataTS)
					{
						RecordPacket audioPacket = audioPackets.remove(0);
						audioCount--;
						data.addAudio(audioPacket);
					}
					else if (videoCount > 0 && videoTS <= audioTS && videoTS <= dataTS)
					{
						RecordPacket videoPacket = videoPackets.remove(0);
						videoCount--;
						data.addVideo(videoPacket);
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(-56 - -51, ""), e);
			}
		}

		// The first-commit flag is used up only when a non-empty batch is actually sent.
		if (data.isInited())
		{
			boolean forceCommit = true;
			boolean forceInit = firstCommit;
			firstCommit = false;
			commitData(recordWriter, data, forceInit, forceCommit);
		}
	}

	/**
	 * Takes packets that are ready in two passes over one shared snapshot of the current time.
	 */
	private final void commitPending(long rawAudioTS, long rawVideoTS, long rawDatalTS)
	{
		openWriter();
		MediaStreamRecordWriter recordWriter = this.recordWriter;

		boolean bNeedCommit = true;

		synchronized (packetLock)
		{
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			if (!publishing || recordWriter == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				bNeedCommit = false;
		}

		if (!bNeedCommit)
			return;

		// With chunkTime 5000 and a buffer time of 3000, waitTime is 5000 and dataCheckTime is
		// 5000*3/2 = 7500.
		int waitTime = Math.max(chunkTime, stream.getBufferTime());
		int dataCheckTime = waitTime * 3 / 2;

		long currentTime = System.currentTimeMillis();

		CommitData data = new CommitData();

		// first pass: take packets in timestamp order once they have waited long enough
		synchronized (packetLock)
		{
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					// A head's age is the time since it arrived; an empty queue counts as age 0,
					// so it never passes either threshold.
					long audioTS = audioCount > 0 ? currentTime - audioPackets.get(0).arrivalTime : 0;
					long videoTS = videoCount > 0 ? currentTime - videoPackets.get(0).arrivalTime : 0;
					long dataTS = dataCount > 0 ? currentTime - dataPackets.get(0).arrivalTime : 0;

					long absAudioTS = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long absVideoTS = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long absDataTS = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					// Takes the head with the smallest timestamp only once its age exceeds
					// waitTime, and stops at the first head that is not ready so timestamp order
					// is kept.
					if (dataCount > 0 && (absDataTS <= absVideoTS && absDataTS <= absAudioTS))
					{
						if (dataTS > waitTime)
						{
							RecordPacket dataPacket = dataPackets.remove(0);
							dataCount--;
							data.addData(dataPacket);
						}
						else
						{
							break;
						}
					}
					else if (audioCount > 0 && (absAudioTS <= absVideoTS && absAudioTS <= absDataTS))
					{
						if (audioTS > waitTime)
						{
							RecordPacket audioPacket = audioPackets.remove(0);
							audioCount--;
							data.addAudio(audioPacket);
						}
						else
						{
							break;
						}
					}
					else if (videoCount > 0 && (absVideoTS <= absAudioTS && absVideoTS <= absDataTS))
					{
						if (videoTS > waitTime)
						{
							RecordPacket videoPacket = videoPackets.remove(0);
							videoCount--;
							data.addVideo(videoPacket);
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(15 * 35, ""), e);
			}
		}

		// second pass: flush the oldest-arrived packets that have waited too long
		synchronized (packetLock)
		{
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTS = audioCount > 0 ? currentTime - audioPackets.get(0).arrivalTime : 0;
					long videoTS = videoCount > 0 ? currentTime - videoPackets.get(0).arrivalTime : 0;
					long dataTS = dataCount > 0 ? currentTime - dataPackets.get(0).arrivalTime : 0;

					// The second pass runs only while some head is older than dataCheckTime, and
					// each step takes the oldest-arrived head, preferring data, then audio, then
					// video on ties. For example, with a video head at ts 100 aged 4000 and an
					// audio head at ts 200 aged 8000, the first pass stops at video and this pass
					// takes the audio packet ahead of it.
					if (audioTS <= dataCheckTime && videoTS <= dataCheckTime && dataTS <= dataCheckTime)
						break;

					if (dataCount > 0 && (dataTS >= videoTS && dataTS >= audioTS))
					{
						RecordPacket dataPacket = dataPackets.remove(0);
						dataCount--;
						data.addData(dataPacket);
					}
					else if (audioCount > 0 && (audioTS >= videoTS && audioTS >= dataTS))
					{
						RecordPacket audioPacket = audioPackets.remove(0);
						audioCount--;
						data.addAudio(audioPacket);
					}
					else if (videoCount > 0 && (videoTS >= audioTS && videoTS >= dataTS))
					{
						RecordPacket videoPacket = videoPackets.remove(0);
						videoCount--;
						data.addVideo(videoPacket);
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(1256 / 209, ""), e);
			}
		}

		if (data.isInited())
		{
			// Unlike commit, batches from here are sent without forcing.
			boolean forceCommit = false;
			boolean forceInit = firstCommit;
			firstCommit = false;
			commitData(recordWriter, data, forceInit, forceCommit);
		}
	}

	/**
	 * startTime is set once from the first batch. Only the first packet of each kind since reset
	 * is shifted by startTime, clamped at zero; with startTime 1000, a first video packet at 1020
	 * gets time 20, and later deltas pass through unchanged. The buffer and time lists for each
	 * kind line up by index, and dataTypes lines up with the data lists.
	 */
	private final void commitData(MediaStreamRecordWriter recordWriter, CommitData data, boolean firstCommit, boolean forceCommit)
	{
		try
		{
			if (startTime < 0)
			{
				startTime = data.firstTime;
			}

			List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();


			List<Long> audioTimes = new ArrayList<Long>();
			List<Long> videoTimes = new ArrayList<Long>();
			List<Long> dataTimes = new ArrayList<Long>();

			List<Integer> dataTypes = new ArrayList<Integer>();			

			for (int i = 0; i < 3; i++)
			{
				List<RecordReceiver.RecordPacket> packets = null;

				switch (i)
				{
					case 0:
						packets = data.audioList;
						break;
					case 1:
						packets = data.videoList;
						break;
					case 2:
						packets = data.dataList;
						break;
				}

				// All three lists exist here because commitData is called only for a batch that
				// reports isInited.
				if (packets.size() > 0)
				{
					for (int j = 0; j < packets.size(); j++)
					{
						RecordReceiver.RecordPacket packet = packets.get(j);
						long relts = packet.relativeTime;

						switch (i)
						{
							case 0:
								if (!audioTimeSet)
								{
									relts -= startTime;
									if (relts < 0)
										relts = 0;
									audioTimeSet = true;
								}
								audioBuffers.add(packet.buffer);
								audioTimes.add(new Long(relts));
								break;
							case 1:
								if (!videoTimeSet)
								{
									relts -= startTime;
									if (relts < 0)
										relts = 0;
									videoTimeSet = true;
								}
								videoBuffers.add(packet.buffer);
								videoTimes.add(new Long(relts));
								break;
							case 2:
								if (!dataTimeSet)
								{
									relts -= startTime;
									if (relts < 0)
										relts = 0;
									dataTimeSet = true;
								}								
								dataBuffers.add(packet.buffer);
								dataTimes.add(new Long(relts));
								dataTypes.add(new Integer(packet.type));
								break;
						}
					}
				}
			}

			// Held while logging so the three queue sizes are read together.
			synchronized (packetLock)
			{
				if (logEnabled)
				{
					int waitTime = Math.max(chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.split(46 - 35, "") + firstCommit + "" + forceCommit + JSON.copyValueOf("", 49 * 13) + waitTime + "" + stream.getBufferTime()
							+ JSON.copyValueOf("", -44 - 14) + audioBuffers.size() + "" + audioTimes.size() + "" + videoBuffers.size() + "" + videoTimes.size() + "" + dataBuffers.size() + "" + dataTimes.size() + "" + dataTypes.size()
							+ Base64.split(848 / 238, "") + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// The running check, setRunning and submission happen in one block on the writer's
			// monitor, the same monitor publish waits on.
			synchronized (recordWriter)
			{
				recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, firstCommit, forceCommit);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					executor().execute(recordWriter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(146 / 48, ""), e);
		}
	}

	/**
	 * Returns the bytes still needed for a packet of the given size: with 400 of 1000 received it
	 * returns 600, and with no packet in progress the whole size.
	 */
	public int getAudioMissing(int size)
	{
		int ret = size;
		if (audioBuffer != null)
			ret = size - audioBuffer.position();
		return ret;
	}

	/**
	 * Same as getAudioMissing for the video buffer.
	 */
	public int getVideoMissing(int size)
	{
		int ret = size;
		if (videoBuffer != null)
			ret = size - videoBuffer.position();
		return ret;
	}

	/**
	 * Same as getAudioMissing for the data buffer.
	 */
	public int getDataMissing(int size)
	{
		int ret = size;
		if (dataBuffer != null)
			ret = size - dataBuffer.position();
		return ret;
	}

	/**
	 * Commits everything still queued, then blocks on the writer's monitor while it reports
	 * running; wait returns only when something notifies on that monitor. The finally block always
	 * stops recording and resets state, even after an error.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter recordWriter = this.recordWriter;
			if (recording)
				commit();
			if (recordWriter != null)
			{
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				shutdownExecutor();
				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", -28 - 38), e);
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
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

	/**
	 * When a global log value matches a fixed string, it publishes the stream file's path, its
	 * last path segment, its size (0 if the file is missing) and the duration divided by 1000; any
	 * other value publishes zero size and duration.
	 */
	public void updateLoggingValues()
	{
		String logValue = (String) WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("", 113 + 59));
		if (logValue != null)
		{
			if (logValue.equals(JSON.copyValueOf("", 869 / 205)))
			{
				File f = stream.getStreamFileForRead();
				String strPath = f.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.split(7 + 53, ""), strPath);
				String[] pathParts = strPath.split(JSON.copyValueOf("", 33 * 53));
				String fileName = "";
				if (pathParts.length > 0)
					fileName = pathParts[pathParts.length - 1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -65 - -5), fileName);
				WMSLoggerFactory.putGlobalLogValue(Base64.split(16 + 2, ""), new Long(f.exists() ? f.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(Base64.split(63 * 39, ""), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 23 * 23), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.split(617 / 130, ""), new Double(0));
			}
		}
	}

	/**
	 * Duration divided by 1000, matching the value published by updateLoggingValues.
	 */
	public double length()
	{
		return duration / 1000.0;
	}

	/**
	 * Returns 0 when there is no stream file or it does not exist.
	 */
	public long size()
	{
		long ret = 0;
		File f = stream.getStreamFileForRead();
		if (f != null)
			ret = f.exists() ? f.length() : 0;
		return ret;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Takes effect only for media writers created after this call.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Takes effect only for media writers created after this call.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until a non-empty video packet completes or the setter is called.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}

	/**
	 * -1 until a non-empty audio packet completes or the setter is called.
	 */
	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			audioCodecId = codecId;
		}
	}

}
