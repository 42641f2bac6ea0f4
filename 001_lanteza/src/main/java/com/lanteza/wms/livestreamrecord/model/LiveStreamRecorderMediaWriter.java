/*
 * Records a live stream to a file by polling the stream's buffered play packets from a worker
 * thread and passing audio, video and data payloads, with rebased timecodes, to a media writer
 * built by MediaWriterFactory. startRecording stops any previous worker, closes the old writer,
 * resets the position state, opens a new writer and starts a daemon LiveStreamRecorderWorker that
 * drives work(). WriterContext collects the packets of one work() pass and hands them to the
 * writer in a single writePackets call. Publish and unpublish events close or reopen the writer
 * and reset state under writeLock, keeping the last timecode as the new base so appended output
 * continues in time.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase {
	private static final Class<LiveStreamRecorderMediaWriter> CLASS = LiveStreamRecorderMediaWriter.class;
	
	/**
	 * Per-pass batch of packets for the writer; each add call appends to a buffer list and its
	 * timecode list together, so both lists stay index-aligned, and pendingCount totals all three
	 * kinds.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		int pendingCount;
		
		public void addAudio(ByteBuffer buffer,long timecode)
		{
			audioBuffers.add(buffer);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		
		public void addVideo(ByteBuffer buffer,long timecode)
		{
			videoBuffers.add(buffer);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		
		public void addData(ByteBuffer buffer,long timecode)
		{
			dataBuffers.add(buffer);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		
		/**
		 * Writes only when a writer exists and something is pending or force is set; sendHeaders
		 * is passed once and then cleared, so only the first write after a reset carries headers.
		 * The lists are cleared even when no writer exists, so packets queued without a writer are
		 * dropped.
		 */
		final void flush(boolean force)
		{
			if (owner.mediaWriter != null && (pendingCount > 0 || force))
			{
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.sendHeaders, force);
				owner.sendHeaders = false;
			}
			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}
	
	/**
	 * Offset added to every rebased timecode; resetState sets it to the last written timecode so a
	 * new publish session continues after the previous one.
	 */
	private long baseTimecode = 0;
	/**
	 * -1 means no start packet has been chosen yet; work() then searches for one before writing
	 * anything.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, used to resume after it on the next pass; -1
	 * means resume from the list start.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;
	private int frameCount = 0;
	private int packetCount = 0;
	/**
	 * Cleared after the first audio or video packet past a reset, so codec config is looked up at
	 * most once per reset for each kind.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	
	boolean sendHeaders = true;
	private WriterContext writerContext = new WriterContext();

	
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;
	
	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}
	
	/**
	 * The forced flush calls the writer even with nothing pending; dropping the reference
	 * afterwards makes work() skip writing until openWriter runs again.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}
	
	private final void openWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}
	
	/**
	 * quit() is called under writeLock so it cannot interleave with a work() pass; with join set,
	 * the caller polls every millisecond until the worker stops running.
	 */
	private final void stopWorker(boolean join)
	{
		synchronized (writeLock) {
			if (worker != null)
				worker.quit();
		}

		if (worker != null && join)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.split(39 * 3, ""), e);
				}
			}
		}
		setRecorderState(0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append) {
		startRecording(stream, null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append) {
		startRecording(stream, fileName, append, null);
	}
	
	/**
	 * This overload and the other segmenting and aligned-interval variants below only log a
	 * warning and record nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream,String fileName,Map<String,Object> params,long segmentSize) 
	{
		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.copyValueOf("", 1019 / 188));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream,String fileName,Map<String,Object> params,long segmentDuration) 
	{
		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.split(41 * 15, ""));
	}	
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream,String fileName,Map<String,Object> params,String segmentScheduleStr) 
	{
		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.split(51 + 29, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String,Object> params, int timeOfNextAlignedInterval)
	{
		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.copyValueOf("", 13 * 35));
	}
	
	/**
	 * Order matters: the old worker is told to quit and the old writer is flushed and closed
	 * before the stream, file path and state are replaced and a fresh writer and worker are
	 * created.
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String,Object> param) {
		try
		{
			stopWorker(false);
			worker = null;
			closeWriter();
			
			this.stream = stream;
			setAppendFile(append);
			if (fileName == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(fileName);
			currentOutputFile = getFilePath();
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			// Unlike resetState, this sets baseTimecode to 0, so a new recording starts its
			// timecodes from zero.
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			baseTimecode = 0;
			frameCount = 0;
			packetCount = 0;
			sendHeaders = true;
			openWriter(isAppendFile());
			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();

		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.copyValueOf("", 97 + 107), e);
		}
	}

	/**
	 * Stops any segment schedule first, then waits for the worker thread to finish before dropping
	 * it.
	 */
	@Override
	public void stopRecording() 
	{
		try
		{
			if (getSegmentSchedule() != null) {
				getSegmentSchedule().stop();
			}
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.copyValueOf("", 50 - 5), e);
		}
	}
	
	/**
	 * Splitting is not supported by this writer; the call only logs a warning.
	 */
	@Override
	public void splitRecordingNow() {
		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.split(614 / 132, ""));
	}
	
	/**
	 * Example: if the previous session last wrote timecode 5000, the next session's first packet
	 * is written at 5000 plus its offset from the new start.
	 */
	private final void resetState()
	{
		synchronized (writeLock) {
			if (lastTimecode != -1)
				baseTimecode = lastTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			frameCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			sendHeaders = true;
		}
	}

	/**
	 * The writer is reopened in append mode so a republished stream goes on writing to the same
	 * output after the earlier data.
	 */
	@Override
	public void onPublish() {
		debug(CLASS, JSON.copyValueOf("", 57 * 21));
		synchronized (writeLock) {
			resetState();
			openWriter(true);
		}
	}

	/**
	 * Closing first flushes pending packets with the old state; resetState then picks up
	 * lastTimecode as the new base.
	 */
	@Override
	public void onUnPublish() {
		debug(CLASS, JSON.copyValueOf("", 29 + 20));
		synchronized (writeLock) {
			closeWriter();
			resetState();
		}
	}
	
	/**
	 * Called when the worker ends; closes the writer and detaches the client listener registered
	 * in startRecording.
	 */
	@Override
	public void workStop() {
		synchronized (writeLock) {
			closeWriter();
		}
		if (streamNotifier != null) {
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets() {
		return stream.getPlayPackets();
	}

	/**
	 * Each pass reads the stream's packet list, resumes after lastSeq, picks a start packet if
	 * none is set, queues rebased packets and flushes them once, all under writeLock.
	 */
	@Override
	public void work() {
		synchronized (writeLock) {
			try
			{
				setRecorderState(1);
				if (stream != null)
				{
					if (mediaWriter != null)
					{
						AMFPacket packet = null;
						List<AMFPacket> list = getPlayPackets();
						if (list != null)
						{
							AMFPacket firstPacket = null;
							int size = list.size();
							if (size == 0)
								return;

							firstPacket = list.get(0);
							
							long seq = firstPacket.getSeq();
							
							// Example: lastSeq 104 and a first packet with seq 100 give i0 = 5,
							// the index after packet 104 when sequence numbers are consecutive; a
							// list that has moved past lastSeq gives a negative value, clamped to
							// 0.
							int i0 = lastSeq == -1 ? 0 : (int) (lastSeq - seq + 1);
							if (i0 < 0)
								i0 = 0;
							if (i0 < size)
							{
								// search back from end of list for the starting packet
								int i = size - 1;
								
								// Scans backward from the newest packet: with start-on-key-frame
								// set it stops at the most recent video key frame, or, if no video
								// frame has been counted and more than 20 audio/video packets have
								// been, at the current audio packet; otherwise it starts at the
								// newest audio or video packet.
								if (startTimecode == -1)
								{
									for (; i >= 0; i--)
									{
										packet = list.get(i);
										int packetType = packet.getType();
										if (packetType == 9 || packetType == 8)
										{
											packetCount++;
											
											if (isStartOnKeyFrame())
											{
												if (packetType == 9)
												{
													frameCount++;
													if (FLVUtils.isVideoKeyFrame(packet))
													{
														i0 = i;
														startTimecode = packet.getAbsTimecode();
														break;
													}
												}
												else if (frameCount == 0 && packetCount > 20)
												{
													i0 = i;
													startTimecode = packet.getAbsTimecode();
													break;
												}
											}
											else
											{
												i0 = i;
												startTimecode = packet.getAbsTimecode();
												break;
											}
										}
									}
								}
								
								if (startTimecode >= 0)
								{
									for (i = i0; i < size; i++)
									{
										packet = list.get(i);
										
										int packetType = packet.getType();
										lastSeq = packet.getSeq();
										int packetDataSize = packet.getSize();
										
										// lastSeq still advances for skipped data packets, so they
										// are not revisited on the next pass.
										if (!isRecordData() && (packetType != 9 && packetType != 8))
											continue;
		
										boolean sendPacket = true;
										// Two-byte video packets whose first byte has both 0x50
										// bits set and whose second byte is 0 or 1 are not
										// written.
										if (packetType == 9 && packetDataSize >= 2)
										{
											int videoFrameTypeAndCodec = packet.getFirstByte();
											int videoPacketType = packet.getSecondByte();
											if (packetDataSize == 2 && (videoFrameTypeAndCodec & 0x50) == 0x50 && (videoPacketType == 0 || videoPacketType == 1))
												sendPacket = false;	
										}
										
										if (sendPacket)
										{
											// Example: startTimecode 10000, packet absolute
											// timecode 10040 and baseTimecode 5000 give
											// lastTimecode 5040; packets older than the start give
											// negative values and are skipped.
											long thisTimecode = packet.getAbsTimecode()-startTimecode;
											if (thisTimecode >= 0)
											{
												lastTimecode = baseTimecode+thisTimecode;
												
												if (packetType == 8)
												{
													if (needAudioConfig)
													{
														int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
														// For audio codec 10 the stream's config packet for
														// this time is queued ahead of the first audio
														// packet with the same timecode; the flag is cleared
														// for any codec, even after a failure.
														if (audioCodec == 10)
														{
															try
															{
																AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
																if (aacConfigPacket != null)
																	writerContext.addAudio(aacConfigPacket.getDataBuffer(), lastTimecode);
															}
															catch (Exception e)
															{
																setRecorderState(-1,e.getLocalizedMessage());
																WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.split(38 - 35, ""), e);
															}
															
														}
														needAudioConfig = false;
													}
												}
												else
												{
													if (packetType == 9 && needVideoConfig)
													{
														int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
														// Same one-time config injection for video codecs 7
														// and 12, queued before the first written video
														// packet.
														if (videoCodec == 7 || videoCodec == 12)
														{
															try
															{
																AMFPacket avcConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
																if (avcConfigPacket != null)
																	writerContext.addVideo(avcConfigPacket.getDataBuffer(), lastTimecode);
															}
															catch (Exception e)
															{
																setRecorderState(-1,e.getLocalizedMessage());
																WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.split(-25 - -40, ""), e);
															}
															
														}
														needVideoConfig = false;
													}
												}
												
												// update the timecode carried inside data packets
												if (packetType == 18 || packetType == 15)
												{
													AMFPacket lastPacket = FLVUtils.updateOnCuePointTimecode(packet, lastTimecode);
													if (lastPacket != null)
														packet = lastPacket;
												}
												
												// send FLV packet to media writer
												switch(packetType)
												{
													case 8:
														writerContext.addAudio(packet.getDataBuffer(), lastTimecode);
														break;
													case 9:
														writerContext.addVideo(packet.getDataBuffer(), lastTimecode);
														break;
													default:
														writerContext.addData(packet.getDataBuffer(), lastTimecode);
														break;
												}
											}
										}
									}
								}
								
								// Runs once per pass even when no start packet was found; not
								// forced, so the writer is called only if something was queued.
								writerContext.flush(false);
							}
						}
	
					}
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.copyValueOf("", 15 * 43) + getStreamName() + Base64.split(112 + 94, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

}
