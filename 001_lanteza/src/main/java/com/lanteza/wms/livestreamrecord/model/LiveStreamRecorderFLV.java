/*
 * Records a live stream's audio, video and data packets into FLV files, optionally splitting the
 * recording into numbered segments by size, duration, schedule or timecode discontinuity.
 * startRecording resets all counters, chooses or versions the output path, opens the file, writes
 * an FLV header with the metadata and starts a daemon worker thread. work() reads the stream's
 * current play-packet list, picks a start timecode, filters packets and writes them as FLV chunks
 * with timecodes rebased onto timecodeBase, calling splitSegment to rotate files. onPublish and
 * onUnPublish reopen the file in append mode or close it. closeFile patches the final duration and
 * header flags into the file it closes. File, timecode and counter state is shared between the
 * worker and these callbacks and is changed under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	/**
	 * Class passed to the logger factory by every log call in this recorder.
	 */
	private static final Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;

	/**
	 * Stream of the file being written; null while no file is open, and work() writes nothing
	 * while it is null.
	 */
	private FileOutputStream outputStream = null;
	/**
	 * Offset added to each packet's relative timecode. For example, if an appended file ends at
	 * 60000 ms, a packet 500 ms after startTimecode is written at 60500.
	 */
	private long timecodeBase = 0;
	/**
	 * Absolute timecode of the first recorded packet; -1 until work() finds a start point.
	 */
	private long startTimecode = -1;
	/**
	 * While true, video packets are skipped until a keyframe arrives.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Sequence number of the last packet examined; used to skip packets already handled when the
	 * same play list is read again.
	 */
	private long lastSeq = -1;
	/**
	 * Output timecode of the last packet (relative timecode plus timecodeBase); -1 means nothing
	 * has been written since the last reset.
	 */
	private long lastDuration = -1;
	/**
	 * Counters for the start search; they accumulate across passes until a start timecode is
	 * chosen.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	/**
	 * Cleared when the first audio or video packet is written; closeFile uses the cleared flags to
	 * mark tracks present in the header.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Once any video packet has been seen, audio packets no longer trigger segment splits;
	 * resetState does not clear it.
	 */
	private boolean videoSeen = false;
	private boolean segmentStarted = true;
	/**
	 * Kept so each new segment gets the same header metadata.
	 */
	private Map<String, Object> metaData = null;
	
	/**
	 * Last written timecode per packet kind, used to detect timecodes that go backwards; -1
	 * disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Count of backwards packets since the last accepted one; the warn flags are true while a
	 * warning may still be logged.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * Header flags read from an existing file when appending, merged into the flags written on
	 * close.
	 */
	private byte headerFlags = 0x00;

	private MediaWriterStatus writeStatus = null;

	/**
	 * Closes the current file under writeLock. If the close succeeded, it then writes the duration
	 * and track flags into the file and reports the end of the segment.
	 */
	private final void closeFile()
	{
		// Set only after a successful close, so the file patching and notifications run only for a
		// file that was actually open.
		boolean closedOnDisconnect = false;
		synchronized(writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					closedOnDisconnect = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 8 - 15), e);
				}
			}

			// Cleared even when close throws, so later writes see no open stream.
			outputStream = null;
		}

		if (closedOnDisconnect)
		{
			File file = new File(getFilePath());

			if (lastDuration != -1)
			{
				// lastDuration is in milliseconds; for example, 125500 becomes a duration of 125.5
				// seconds.
				double duration = (double) lastDuration / 1000.0;
				if (file.exists())
				{
					FLVUtils.writeDuration(file, duration);
					
					byte newHeaderFlags = 0x00;
					// FLV header flag: audio present
					if (!audioConfigPending)
						newHeaderFlags |= 0x04;
					// FLV header flag: video present
					if (!videoConfigPending)
						newHeaderFlags |= 0x01;
					// Keeps track flags from the file that was appended to, so existing tracks
					// stay marked.
					newHeaderFlags |= headerFlags;
					FLVUtils.writeHeaderFlags(file,newHeaderFlags);
				}
			}

			// segmentStarted guards against reporting the end of the same segment twice.
			if (stream != null && this.segmentStarted)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				this.notifySegmentEnd(this);
				this.segmentStarted = false;
			}
		}
	}

	/**
	 * Opens the file for writing and reports a segment start. On failure, it sets the error state
	 * and logs the exception, and outputStream is not assigned by this call.
	 */
	private final void openFile(File file, boolean append)
	{
		try
		{
			// When appending, output timecodes continue from the file's last tag timecode instead
			// of from zero.
			if (append)
				timecodeBase = FLVUtils.getLastTC(file);

			outputStream = new FileOutputStream(file, append);
			currentOutputFile = file.getAbsolutePath();
			this.notifySegmentStart(this);
			this.segmentStarted = true;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 5 * 31) + file + Base64.split(-3 - -29, ""), e);
		}
	}

	/**
	 * Asks the worker to quit under writeLock. When wait is true, it polls every millisecond until
	 * the worker stops running. Either way it sets the recorder state to 0.
	 */
	private final void stopWorker(boolean wait)
	{		
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 730 / 203), e);
				}
			}
		}
		setRecorderState(0);
	}

	/**
	 * Sets an error state with the given message and fills in the path fields without opening a
	 * file or starting a worker. Unlike startRecording, it stores only the file name as
	 * baseFilePath.
	 */
	private final void prepareRecording(String filePath, boolean append, int splitType, String errMessage)
	{
		setRecorderState(-1, errMessage);
		if (filePath == null)
		{
			setFilePath(		stream
						.getStreamFileForWrite(stream.getName(), JSON.copyValueOf("", 107 + 19), stream.getQueryStr())
						.getAbsolutePath());
		}
		else
			setFilePath(filePath);
		
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath=currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);
		// splitType 1 turns on splitting at timecode discontinuities and 2 turns it off; any other
		// value leaves the setting unchanged.
		if (splitType == 1)
		{
			setSplitOnTcDiscontinuity(true);
		}
		else if (splitType == 2)
		{
			setSplitOnTcDiscontinuity(false);
		}
		return;
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append)
	{
		startRecording(stream, filePath, append, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> flvMetadata, long segmentSize)
	{
		// The splitType field selects size-based splitting in work(). The argument 1 passed below
		// separately turns on splitting at timecode discontinuities.
		setSegmentSize(segmentSize);
		// split by size
		splitType = 2;
	    setVersionFile(true);
		startRecording(stream, filePath, false, flvMetadata,  1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> flvMetadata, long segmentDuration)
	{
		// Field value 3 makes work() start a new segment once a packet's relative duration reaches
		// the segment duration.
		setSegmentDuration(segmentDuration);
		// split by duration
		splitType = 3;
	    setVersionFile(true);
		startRecording(stream, filePath, false, flvMetadata, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> flvMetadata, String segmentSchedule)
	{
		// split by schedule
		splitType = 1;
	    setVersionFile(true);
	
		// An empty schedule, or one the crontab parser rejects (an error field above -1), leaves
		// the recorder in an error state with no file open.
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.split(577 / 160, "") + segmentSchedule + JSON.copyValueOf("", -39 - 29));
			this.prepareRecording(filePath, false, 1, contextStr + "" + JSON.copyValueOf("", 572 / 115) + segmentSchedule + JSON.copyValueOf("", -7 - 27));
		}
		else
		{
			CrontabEvent cronEvent = this.createSegmentSchedule(segmentSchedule, this,
					isDebug());
			if (cronEvent.getErrorField() > -1)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 7 * 19) + cronEvent.getError());

				this.prepareRecording(filePath, false, 1, contextStr + "" + JSON.copyValueOf("", -39 - 40) + cronEvent.getError());

			}
			else
			{
				// The schedule is started before recording begins.
				cronEvent.setLastRun();
				cronEvent.start();
				startRecording(stream, filePath, false, flvMetadata, 1);
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> flvMetadata)
	{
		startRecording(stream, filePath, append, flvMetadata, 0);
	}

	/**
	 * The main entry point: the other start methods delegate here. The splitType argument only
	 * sets discontinuity splitting, while the splitType field chooses size, duration or schedule
	 * segmentation.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> flvMetadata, int splitType)
	{
		try
		{
			// The old worker is stopped without waiting. The previous file is then closed so its
			// duration and flags are written before the counters below are reset.
			stopWorker(false);
			worker = null;

			closeFile();

			this.stream = stream;

			setAppendFile(append);

			if (filePath == null)
			{
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.split(13 - 51, ""),
						stream.getQueryStr()).getAbsolutePath());
			}
			else
				setFilePath(filePath);

			baseFilePath= getFilePath();
			this.recordStartTime = DateTime.now();
			segmentNumber = 0;
			// A client listener is registered only when no stream recorder is attached.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			lastDuration = -1;
			timecodeBase = 0;
			videoFrameCount = 0;
			packetCount = 0;

			if (splitType == 1)
			{
				setSplitOnTcDiscontinuity(true);
			}
			else if (splitType == 2)
			{
				setSplitOnTcDiscontinuity(false);
			}

			boolean appendToFile = false;
			File file = new File(getFilePath());
			// Appending happens only for unsegmented recording (field 0) into an existing file.
			// The new data continues that file's timecodes and keeps its header flags.
			if (isAppendFile() && file.exists() && this.splitType == 0)
			{
				timecodeBase = FLVUtils.getLastTC(file);
				headerFlags = FLVUtils.getHeaderFlags(file);
				appendToFile = true;
			}

			// If versioning is off, any existing file is deleted and reused. If it is on, a
			// versioned name is used when segmenting or when the file already exists; for example,
			// with versioning on, field 0 and no existing file, the path is kept.
			if (!appendToFile)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch(Exception e)
					{}
					
				}
				else if (isVersionFile() && this.splitType != 0 || this.splitType == 0 && file.exists())
				{
					// The attached stream recorder's naming delegate is used unless simple naming
					// is requested; otherwise a default delegate is created once and reused.
					if (this.streamRecorder != null && !this.useSimpleFileVersionNaming)
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						file = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(file.getAbsolutePath());
				}
			}

			openFile(file, appendToFile);
			this.file = file;

			// The header and worker are set up only if the file opened. The header duration starts
			// at 0.0 and is patched by closeFile.
			if (outputStream != null)
			{
				if (!appendToFile)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream,
								flvMetadata);
					this.metaData = flvMetadata;
					FLVUtils.writeHeader(outputStream, 0.0, flvMetadata);
				}

				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}

		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 92 + 73), e);
		}
	}

	/**
	 * Stops the segment schedule first so it cannot ask for a split during shutdown, then waits
	 * until the worker thread has stopped.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
			{
				getSegmentSchedule().stop();
			}

			stopWorker(true);
			
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 55 * 9), e);
		}
	}

	/**
	 * Resets per-file counters under writeLock. The last written timecode is carried into
	 * timecodeBase, so a continued recording keeps its timeline; for example, if lastDuration was
	 * 30000, the next packets start at 30000.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (lastDuration != -1)
				timecodeBase = lastDuration;
	
			startTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			lastDuration = -1;
			videoFrameCount = 0;
			packetCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	/**
	 * Resets the counters and reopens the current path in append mode. openFile then replaces
	 * timecodeBase with the file's last tag timecode.
	 */
	@Override
	public void onPublish()
	{
		debug(loggerClass, JSON.copyValueOf("", 7 * 57));
		synchronized(writeLock)
		{
			resetState();
			openFile(new File(getFilePath()), true);
		}
	}

	/**
	 * The file is closed before the reset because closeFile needs lastDuration to write the
	 * duration.
	 */
	@Override
	public void onUnPublish()
	{
		debug(loggerClass, JSON.copyValueOf("", 401 / 100));
		synchronized(writeLock)
		{
			closeFile();
			resetState();
		}
	}

	/**
	 * Closes the file and detaches the client listener added by startRecording.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();
		}
		
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	/**
	 * Handles one pass over the stream's play-packet list under writeLock. It skips packets seen
	 * before, finds a start point on the first passes, then filters, rebases and writes each new
	 * packet. It can split segments during the pass.
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);

				if (stream != null && outputStream != null)
				{
					List<AMFPacket> playPackets = getPlayPackets();

					if (playPackets != null)
					{
						// This local count is the list size; this.packetCount is the field
						// counting packets scanned by the start search.
						int packetCount = playPackets.size();
						if (packetCount == 0)
							return;
	
						AMFPacket packet = null;
						packet = playPackets.get(0);
						long firstSeq = packet.getSeq();
	
						int seqStart = 0;
						if (lastSeq == -1)
						{
							seqStart = 0;
						}
						else
						{
							// Index of the first unseen packet. For example, with lastSeq 105 and
							// a list starting at seq 100, seqStart is 6. If the list has moved
							// past lastSeq, the negative result is clamped to 0.
							seqStart = (int) (lastSeq - firstSeq + 1);
						}
	
						if (seqStart < 0)
							seqStart = 0;
	
						if (seqStart < packetCount)
						{
							// The search runs from the newest packet backwards, so recording
							// begins at the latest keyframe near the live edge. If neither a
							// keyframe nor the audio-only condition is found, startTimecode stays
							// -1 and the search repeats on the next pass.
							if (startTimecode == -1)
							{
								// search for start timecode from end of packet list
								for (int j = packetCount - 1; j >= 0; j--)
								{
	
									packet = playPackets.get(j);
									int packetType = packet.getType();
	
									// 9 = video, 8 = audio
									if (packetType == 9 || packetType == 8)
									{
										this.packetCount++;
										if (!isStartOnKeyFrame())
										{
											// set timecode and break
											seqStart = j;
											startTimecode = packet.getAbsTimecode();
											break;
	
										}
										// check for keyframe
										if (packetType == 9)
										{
											videoFrameCount++;
	
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												// keyframe found, set timecode and break
												seqStart = j;
												startTimecode = packet.getAbsTimecode();
												break;
											}
										}
										else if (videoFrameCount == 0 && this.packetCount > 20)
										{
											// no video so far, start on audio
											seqStart = j;
											startTimecode = packet.getAbsTimecode();
											break;
										}
									}
								}
							}
	
							if (startTimecode >= 0)
							{
								for (int i = seqStart; i < packetCount; i++)
								{
	
									packet = playPackets.get(i);
									int packetType = packet.getType();
									// lastSeq advances for every packet examined, including
									// skipped ones, so the next pass does not revisit them.
									lastSeq = packet.getSeq();
									int packetSize = packet.getSize();

									// data packets are only recorded when enabled
									if (!isRecordData() && packetType != 9 && packetType != 8)
										continue;

									if (packetType == 9)
										videoSeen = true;
	
									boolean write = true;
	
									if (waitingForKeyFrame && packetType == 9)
									{
										write = false;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											waitingForKeyFrame = false;
											write = true;
										}
									}
	
									switch (packetType)
									{
										case 9:
											if (packetSize >= 2)
											{
												int b0 = packet.getFirstByte();
												int b1 = packet.getSecondByte();
	
												// Two-byte video packets whose first byte has the
												// 0x50 bits set and whose second byte is 0 or 1 are
												// not written.
												if (packetSize == 2 && (b0 & 0x50) == 0x50)
												{
													if (b1 == 0)
													{
														write = false;
													}
													else if (b1 == 1)
													{
														write = false;
													}
												}
												FLVUtils.getVideoCodec(b0);
												
												// codec configuration packets are not written here
												if (FLVUtils.isVideoCodecConfig(b0, b1))
												{
													write = false;
												}
											}
											break;
	
										case 8:
											if (packetSize >= 2)
											{
												int b0 = packet.getFirstByte();
												int b1 = packet.getSecondByte();
	
												// AAC (codec 10): only raw packets (type 1) are written here
												if(FLVUtils.getAudioCodec(b0) == 10)
												{
													if (b1 != 1)
													{
														write = false;
													}
												}
											}
											break;
									}
	
									switch (packetType)
									{
										case 8:
											// A backwards timecode drops the packet and ends the
											// pass. Packets after it are read again on the next
											// pass because lastSeq points at the dropped one.
											if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
											{
												if (this.audioDropWarned)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 50 + 7) + packet.getAbsTimecode() + "" + lastAudioTimecode);
													this.audioDropWarned = false;
												}
												
												droppedAudioCount++;
												
												write = false;
												i = packetCount; // force the packet loop to finish
											}
											break;
											
										case 9:
											if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
											{
												if (this.videoDropWarned)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.split(243 / 36, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
													this.videoDropWarned = false;
												}
												
												droppedVideoCount++;
												
												write = false;
												i = packetCount; // force the packet loop to finish
											}
											break;
											
										case 18:
										case 15:
											if (lastCuePointTimecode >= 0 && packet.getAbsTimecode() < lastCuePointTimecode)
											{
												write = false;
												i = packetCount; // force the packet loop to finish
											}
											break;
									}
	
									if (!write)
										continue;
	
									// Packets timed before the start point are skipped.
									long duration = packet.getAbsTimecode() - startTimecode;
	
									if (duration < 0)
										continue;
	
									currentDuration = duration;
									currentSize = file.length() + packet.getSize();

									this.lastDuration = duration + timecodeBase;
	
									boolean newFile = false;
	
									// Uses the splitType field. For example, with a 10485760-byte
									// segment size, a file of 10485000 bytes plus a 1000-byte
									// packet triggers a split.
									switch (splitType)
									{
										case 2:
											if(file.length() + packet.getSize() > this.getSegmentSize())
												newFile = true;
											break;
										case 3:
											if(duration >= this.getSegmentDuration())
												newFile = true;
											break;
										default:
											break;
									}
	
									if (splitNow)
										newFile = true;
	
	
									// Audio splits only audio-only streams, and video splits only
									// on keyframes, so each video segment begins with a keyframe.
									// After a split, lastDuration is 0, so the triggering packet
									// is written at timecode 0 in the new file.
									if (packetType == 8)
									{
										this.lastAudioTimecode = packet.getAbsTimecode();
										this.droppedAudioCount = 0;
	
										// audio only splits the file while no video has been seen
										if (newFile && !videoSeen)
										{
											debug(loggerClass, Base64.split(7 * 45, "") + duration + JSON.copyValueOf("", 889 / 137) + file.getName() + Base64.split(28 + 40, "") + file.length() + Base64.split(113 - 70, "") + packetSize);
											splitSegment(packet, true);
										}
	
										// Before the first audio packet, the stream's stored AAC
										// (codec 10) config packet is written at the same output
										// timecode. The flag is cleared even when no config is
										// available.
										if (audioConfigPending)
										{
											int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
											
											if(audioCodec == 10)
											{
											    try
											    {
													AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
													if (audioPacket != null)
													{
														writeStatus =  FLVUtils.writeChunk(outputStream, audioPacket.getDataBuffer(), audioPacket.getSize(), lastDuration, (byte) audioPacket.getType());
													}
											    }
											    catch (Exception e)
											    {
													setRecorderState(-1, e.getLocalizedMessage ());
													WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.split(621 / 117, ""), e);
											    }
											}
											
											audioConfigPending = false;
										}
									}
									else if (packetType == 9)
									{
										this.lastVideoTimecode = packet.getAbsTimecode();
										this.droppedVideoCount = 0;
										
										if (FLVUtils.isVideoKeyFrame(packet) && newFile)
										{
											debug(loggerClass, JSON.copyValueOf("", 1122 / 252) + duration + Base64.split(162 / 36, "") + file.getName() + JSON.copyValueOf("", 19 + 67) + file.length() + JSON.copyValueOf("", 729 / 154) + packetSize);
											splitSegment(packet, true);
										}
	
										// The stored config for codecs 7 or 12 is written once
										// before the first video packet.
										if (videoConfigPending)
										{
											int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
											// codecs 7 and 12 carry a separate codec configuration packet
											if (videoCodec == 7 || videoCodec == 12)
											{
											    try
											    {
													AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
	
													if (videoPacket != null)
													{
														writeStatus =  FLVUtils.writeChunk(outputStream, videoPacket.getDataBuffer(), videoPacket.getSize(), lastDuration, (byte) videoPacket.getType());
													}
											    }
											    catch (Exception e)
											    {
													setRecorderState(-1, e.getLocalizedMessage());
													WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 31 * 23), e);
											    }
											}
											videoConfigPending = false;
										}
									}
	
									// Cue-point and data packets get their embedded timecode
									// rewritten to the output timeline before being written.
									if (packetType == 18 || packetType == 15)
									{
										lastCuePointTimecode = packet.getAbsTimecode();
										AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(packet,
												lastDuration);
										if (onCuePointPacket != null)
											packet = onCuePointPacket;
									}
	
									writeStatus = FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(),	lastDuration, (byte) packet.getType());
									
									if(!writeStatus.isSuccess())
									{
										setRecorderState(-1, writeStatus.getException().toString());
										WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 35 * 57) + this.getStreamName() + JSON.copyValueOf("", 50 + 50) + getCurrentFile(), writeStatus.getException());
										worker.quit();
									}
								}
							}

							// Each backwards packet ends a pass, so these counters grow by one per
							// pass and reset whenever a packet of that kind is accepted. After
							// more than 10 drops, timecode tracking restarts and the segment is
							// split. It goes to a new file only if discontinuity splitting is on;
							// otherwise the same file is reopened for appending.
							if (droppedAudioCount > 10 || droppedVideoCount > 10)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 510 / 89) + droppedAudioCount + "" + droppedVideoCount + Base64.split(70 + 89, ""));
			
								// reset counters
								droppedAudioCount = 0;
								droppedVideoCount = 0;
								
								droppedAudioCount = 0;
								droppedVideoCount = 0;
								
								this.audioDropWarned = true;
								this.videoDropWarned = true;
								
								lastAudioTimecode = -1;
								lastVideoTimecode = -1;
								lastCuePointTimecode = -1;
								
								WMSLoggerFactory.getLogger(loggerClass).info(contextStr + JSON.copyValueOf("", 549 / 145));
			
								splitSegment(packet, this.isSplitOnTcDiscontinuity());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.split(125 + 19, "") + this.getStreamName() + Base64.split(281 / 52, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	/**
	 * Closes the current file and starts the next segment at the given packet. When newFile is
	 * false, the same path is reopened in append mode and openFile reloads timecodeBase from the
	 * file's last tag.
	 */
	private final void splitSegment(AMFPacket packet, boolean newFile)
	{
		// lastSeq is saved around resetState so packets already written are not processed again.
		long lSeq = lastSeq;
		closeFile();
		resetState();

		timecodeBase = 0;
		lastDuration = 0;
		// No keyframe wait is needed because splits happen on a keyframe, on audio without video,
		// or after a discontinuity.
		waitingForKeyFrame = false;
		lastSeq = lSeq;

		if (newFile)
		{
			// Each new segment increments segmentNumber and gets a new name from the naming
			// delegate. An existing file with that name is deleted before opening.
			this.segmentNumber++;
			if (this.streamRecorder != null)
				file = new File(this.streamRecorder.getFileVersionDelegate().getFilename(this.streamRecorder));
			else
			{
				if(this.fileVersionDelegate == null)
					this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(this.fileVersionDelegate.getFilename(this));
			}
			
			this.setFilePath(file.getAbsolutePath());

			debug(loggerClass, Base64.split(-12 - -63, "") + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.copyValueOf("", 25 - 56) + getFilePath());
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 126 + 63) + e);
				}
			}
		}

		openFile(file, !newFile);

		// A new segment gets its own header carrying the metadata saved when recording started.
		if ((outputStream != null) && newFile)
		{
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
			FLVUtils.writeHeader(outputStream, 0.0, metaData);
		}

		// The triggering packet becomes relative time zero for the new segment.
		startTimecode = packet.getAbsTimecode();

		splitNow = false;
	}
}
