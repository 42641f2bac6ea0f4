package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Capture live streams to MPEG4 files
 * 
 * <h2>Supported codecs</h2> <b>Video:</b><br>
 * H264<br>
 * H265<br>
 * <br>
 * <b>Audio:</b><br>
 * AAC<br>
 * MP3<br>
 * Speex<br>
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private final static Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
	
	private RandomAccessFile outputFile = null;
	private RandomAccessFile tmpFileStream = null;
	private File tmpFile = null;
	private long startTimecode = -1;
	private boolean firstFrame = true;
	private long lastSeq = -1;
	private int videoPacketCount = 0;
	private int scanCount = 0;
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecConfig = true;
	private boolean firstAudioFrame = true;
	private boolean firstVideoFrame = true;
	private boolean needOnTimeCoordInfo = true;
	private boolean videoSeen = false;
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private long appendDurationMillis = 0L;
	private boolean notifyPending = true;

	private boolean recordOnMetaData = false;
	private int lastPacketType;
	private long audioMinTimecode = -1;
	private long videoMinTimecode = -1;
	private long dataMinTimecode = -1;
	private int audioDiscardCount = 0;
	private int videoDiscardCount = 0;
	private boolean warnAudioDiscard = true;
	private boolean warnVideoDiscard = true;
	
	private byte[] mp3FrameBuffer = null;
	private MP3HeaderData mp3Header = null;
	
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleTime = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SampleTime = -1;

	private boolean debugAac = false;
	private boolean debugMp3 = false;
	
	private MediaWriterStatus lastWriteStatus = null;
	
	private final boolean areFilesOpen()
	{
		return outputFile != null && tmpFileStream != null;
	}
	
	private final void closeFiles()
	{
		synchronized(writeLock)
		{
			// flush mdat data to output file and append the MOOV atom
			if (writerContext != null && outputFile != null && tmpFileStream != null)
			{
				QTWriterUtils.flush(outputFile,tmpFileStream,writerContext);
				QTWriterUtils.writeMOOVAtom(outputFile, writerContext);
			}
			
			if (outputFile != null)
			{
				try { outputFile.close(); } catch (Exception e) { setRecorderState(-1,e.getLocalizedMessage()); WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(48 - 8, ""), e); }
			}
			outputFile = null;
			
			if (tmpFileStream != null)
			{
				try { tmpFileStream.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.copyValueOf("", 103 - 13), e); }
			}
			tmpFileStream = null;
			
			if (tmpFile != null)
			{
				if (tmpFile.exists())
				{
					try {tmpFile.delete();} catch (Exception e) { WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.copyValueOf("", 539 / 146), e); }
				}
			}
			tmpFile = null;
			
			if(stream!=null)
			{
				if(notifyPending)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
					notifySegmentEnd(this);
					notifyPending = false;
				}
			}
		}
	}
	
	private final void openFiles(File outFile, boolean append)
	{
		try
		{
			// test if we have something to load
			if(append)
			{
				if(!outFile.exists())
					append = false;
			}
			
			notifyPending = true;
			
			writerContext = new QTWriterContext();
			writerContext.setOutPath(outFile.getAbsolutePath());
			// separate temporary file next to the output file
			tmpFile = new File(outFile.getAbsolutePath()+Base64.split(428 / 96, ""));
			if (tmpFile.exists())
			{
				try { tmpFile.delete(); } catch (Exception e) {}
			}
			
			// open the MP4 file and the temporary file
			outputFile = new WowzaRandomAccessFile(outFile,JSON.copyValueOf("", 63 * 25));
			tmpFileStream = new WowzaRandomAccessFile(tmpFile,Base64.split(-32 - 19, ""));
			writerContext.setTmpOut(tmpFileStream);
			
			notifySegmentStart(this);
			
			// grab the MOOV data for the append process
			if (outputFile != null && tmpFileStream != null)
			{
				if(append)
				{
					if (!QTWriterUtils.loadForAppend(outputFile,tmpFileStream,writerContext))
					{
						append = false;
						try { outputFile.setLength(0); } catch (Exception e) {}
					}
					else
					{
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}
				
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outputFile,writerContext);
					
				// set the file pointers to the end of the file
				outputFile.seek(outputFile.length());
				tmpFileStream.seek(tmpFileStream.length());
			}
			currentOutputFile = outFile.getAbsolutePath();
		}
		catch(Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(874 / 197, "")+outFile+Base64.split(34 + 51, ""), e);
		}
	}
	
	/**
	 * Start the recorder when the source stream starts
	 */
	@Override
	public void onPublish()
	{
		debug(logClass,JSON.copyValueOf("", 49 * 29));
		
		synchronized(writeLock)
		{
			resetState();
			openFiles(new File(baseFilePath), true);
		}
	}
	
	/**
	 * Stop the recorder when the stream stops
	 */
	@Override
	public void onUnPublish()
	{
		debug(logClass,Base64.split(23 * 23, ""));
		
		synchronized(writeLock)
		{
			closeFiles();
			resetState();
		}
	}
	
	private final void stopWorker(boolean waitForStop)
	{
		// signal thread to quit
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		// wait if supposed to
		if (worker != null && waitForStop)
		{
			while(worker.running())
			{
				try {Thread.sleep(1);} catch (Exception e) { setRecorderState(-1,e.getLocalizedMessage()); WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(23 * 13, ""), e); }
			}
		}

		setRecorderState(0);		
	}
	
	/**
	 * Puts the recorder into the error state and sets up the output file path
	 * when a recording cannot be started.
	 * 
	 * @param filePath
	 * 		The output file path, or null to derive it from the stream
	 * @param isAppend
	 * 		Whether or not to append to an existing file
	 * @param splitOnTc
	 * 		1 to split on timecode discontinuity, 2 not to split
	 * @param errorMsg
	 * 		The error message
	 */
	private final void prepareOutput(String filePath, boolean isAppend, int splitOnTc, String errorMsg)
	{		
		setRecorderState(-1, errorMsg);
		
		if(filePath==null)
		{
			filePath = stream.getStreamFileForWrite(stream.getName(), Base64.split(113 - 13, ""), stream.getQueryStr()).getAbsolutePath();
			setFilePath(filePath);
		}
		else
		{
			setFilePath(filePath);
		}
		
		File workFile = new File(getFilePath());
		currentOutputFile = workFile.getName();
		baseFilePath = currentOutputFile;
		
		setVersionFile(true);
		setAppendFile(isAppend);
		
		if(splitOnTc==1)
			this.setSplitOnTcDiscontinuity(true);
		else if(splitOnTc==2)
			this.setSplitOnTcDiscontinuity(false);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendLastFile)
	{
		startRecording(stream, null, appendLastFile, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String fullPathToFile, boolean appendLastFile)
	{
		startRecording(stream, fullPathToFile, appendLastFile, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fullPathToFile, Map<String, Object> recordingMetadata, long durationInBytes)
	{
		splitType = 2;
		setSegmentSize(durationInBytes);
		setVersionFile(true);
		startRecording(stream, fullPathToFile, false, recordingMetadata, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fullPathToFile, Map<String, Object> recordingMetadata, long durationInMilliseconds)
	{
		splitType = 3;
		setSegmentDuration(durationInMilliseconds);
		setVersionFile(true);
		startRecording(stream, fullPathToFile, false, recordingMetadata, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fullPathToFile, Map<String, Object> recordingMetadata, String segmentSchedule)
	{
		splitType = 1;
		setVersionFile(true);
		
		if(StringUtils.isEmpty(segmentSchedule))
		{			
			WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(49 * 51, "")+segmentSchedule+Base64.split(108 + 63, ""));
			this.prepareOutput(fullPathToFile, false, 1, ""+contextStr+JSON.copyValueOf("", 16 + 5)+segmentSchedule+Base64.split(21 - 59, ""));
		}
		else
		{
			CrontabEvent schedule = createSegmentSchedule(segmentSchedule, this, isDebug());
			
	        if(schedule.getErrorField()>-1)
	        {
				WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(23 * 25, "")+schedule.getError());
				this.prepareOutput(fullPathToFile, false, 1, ""+contextStr+JSON.copyValueOf("", 47 * 61)+schedule.getError());
			}
			else
			{
				schedule.setLastRun();
				schedule.start();
				startRecording(stream, fullPathToFile, false, recordingMetadata, 1);
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String fullPathToFile, boolean appendLastFile, Map<String, Object> recordingMetadata)
	{
		startRecording(stream, fullPathToFile, appendLastFile, recordingMetadata, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String fullPathToFile, boolean appendLastFile, Map<String, Object> recordingMetadata, int splitOnTc)
	{
		try
		{
			// set off the stop and wait for exit to avoid any collision
			stopWorker(false);
			
			worker = null;
			
			// close any files that are open
			closeFiles();

			this.stream = stream;
			setAppendFile(appendLastFile); 
			
			// set file path, segment number and recordingStartTime
			if(fullPathToFile==null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.split(751 / 186, ""), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(fullPathToFile);
			debug(logClass,JSON.copyValueOf("", 22 - 55)+getFilePath());
			setBaseFilePath(getFilePath());
			recordStartTime = new DateTime();
			segmentNumber = 0;
						
			if(streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			// reset state
			startTimecode = -1;
			firstFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			scanCount = 0;
			
			if(splitOnTc==1)
				this.setSplitOnTcDiscontinuity(true);
			else if(splitOnTc==2)
				this.setSplitOnTcDiscontinuity(false);
			
			// get the file to use for the output; only a single file recording is appended
			boolean appendRecording = false;
			File workFile = new File(getFilePath());
			if(isAppendFile() && (workFile.exists() && splitType==0))
				appendRecording = true;
			
			if(appendRecording == false)
			{
				if(!isVersionFile())
				{
					// if we're not using file versioning then try to delete the old file if it exists
					try {workFile.delete();} catch (Exception e) {}
				}
				else if ((isVersionFile() && splitType!=0) || (splitType==0 && workFile.exists()))
				{
					// if we're using file versioning and doing segmentation or scheduled recording or we have
					// a workfile with the same name then use a file versioning delegate to generate a new filename
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						workFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						workFile = new File(fileVersionDelegate.getFilename(this));
					}

					// set the file path again with the new file name
					setFilePath(workFile.getAbsolutePath());
				}
			}
			
			openFiles(workFile, appendRecording);
			this.file = workFile;
			// test files to prepare for write
			if (areFilesOpen())
			{
				// start the worker
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch(Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(-4 - -29, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass,JSON.copyValueOf("", 1211 / 214)+getFilePath());
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			stopWorker(true);
			
			worker = null;
		}
		catch(Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(""+contextStr+JSON.copyValueOf("", 100 - 48), e);
		}
	}
	
	private final void resetState()
	{
		// reset all state variables to a pre-start recording point
		
		synchronized(writeLock)
		{
			startTimecode = -1;
			firstFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			scanCount = 0;
			needAudioCodecInfo = true;
			needVideoCodecInfo = true;
			needDataCodecConfig = true;
			firstAudioFrame = true;
			firstVideoFrame = true;
			needOnTimeCoordInfo = true;
			
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			
			warnAudioCodec = true;
			warnVideoCodec = true;
			
			appendDurationMillis = 0L;
			
			audioDiscardCount = 0;
			videoDiscardCount = 0;
			warnAudioDiscard = true;
			warnVideoDiscard = true;
			audioMinTimecode = -1;
			videoMinTimecode = -1;
			dataMinTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
			
			mp3FrameBuffer = null;
			mp3Header = null;
			
			aacFrame = null;
			aacSampleRate = -1;
			aacSampleTime = -1;

			mp3SampleRate = -1;
			mp3SampleTime = -1;
			
			lastWriteStatus = null;
		}
	}

	@Override
	public void workStop()
	{
		// close and cleanup any files that are open
		synchronized(writeLock)
		{
			closeFiles();
			
			if(streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				
				// nothing to record without a stream and open output files
				if(stream==null || !areFilesOpen()) 
					return;
				
				// get the stream's play packets
				List<AMFPacket> pps = getPlayPackets();
				
				// if no packets to play then return
				if(pps==null)
					return;
				
				// get the length of the array
				int ppc = pps.size();
				
				// if no packets to play then return
				if (ppc == 0)
					return;
	
				// set a temp limit to the packet array
				int startPkt = 0;
				int endPkt = ppc;
				
				// get the first packet and check the sequence to see if it's already in the recorded output file
				AMFPacket pkt = pps.get(0);
				long seq = pkt.getSeq();
				startPkt = lastSeq==-1?0:(int)(lastSeq - seq + 1);
	
				if (startPkt < 0)
					startPkt = 0;
				
				// if we start at the packet limit then we have nothing to record
				if (startPkt >= endPkt)
					return;				
				
				// check to see if this is the first run and if so look for our starting point
				if (startTimecode == -1)
				{
					for (int i=(endPkt-1);i>=0;i--)
					{
						pkt = pps.get(i);
						int pt = pkt.getType();
						
						// audio (8) or video (9): start at the latest packet unless waiting for a key frame;
						// when waiting, fall back to audio if no video was seen within 20 packets
						if (pt == 8 || pt == 9)
						{
							scanCount++;
							if (!isStartOnKeyFrame())
							{
								startPkt = i;
								startTimecode = pkt.getAbsTimecode();
								lastPacketType = pkt.getType();
								break;
							}
							
							if (pt == 9)
							{
								videoPacketCount++;
								// if this is a key frame start recording at this point
								if (FLVUtils.isVideoKeyFrame(pkt))
								{
									startPkt = i;
									startTimecode = pkt.getAbsTimecode();
									lastPacketType = pkt.getType();
									break;
								}
							}
							else  if (videoPacketCount == 0 && scanCount > 20)
							{
								startPkt = i;
								startTimecode = pkt.getAbsTimecode();
								lastPacketType = pkt.getType();
								break;
							}
						}
					}
				}
				
				// if we haven't found a starting point then get out
				if (startTimecode < 0)
					return;
				
				boolean addPacketToFile;
				byte[] dataHeader;
				int dataLength;
				int dataFrameFlags;
				int dataCodec = -1;
				boolean isVideoKeyFrame = false;
				
				// process the packets in order
				for (int i=startPkt;i<endPkt;i++)
				{
					// get the next packet from the list
					addPacketToFile = true;
					pkt = pps.get(i);
	
					// get the packet type
					int pt = pkt.getType();
	
					// remember the sequence so we skip any packets that were previously processed
					lastSeq = pkt.getSeq();
					
					// packet payload and size
					dataHeader = pkt.getData();
					dataLength = pkt.getSize();
					
					if (pt == 9)
						videoSeen = true;
					
					// data packets (18, 15) are only recorded when enabled
					if(!isRecordData() && (pt==18 || pt==15))
						continue;
					
					if (dataLength <= 0)
						continue;
						
					dataFrameFlags = pkt.getFirstByte();
					
					// wait until we are on a key frame to record any video
					if (firstFrame)
					{
						if (pt == 9)
						{
							addPacketToFile = false;
							
							isVideoKeyFrame = FLVUtils.isVideoKeyFrame(pkt);
							if (isVideoKeyFrame)
							{
								firstFrame = false;
								addPacketToFile = true;
							}
						}
					}
					
					if (pt == 9 && dataLength >= 2)
					{
						int frameType = pkt.getSecondByte();
						// skip small sequence header packets and codec config packets
						if (dataLength == 2 && (dataFrameFlags&0x50) == 0x50 && (frameType == 0 || frameType == 1))
							addPacketToFile = false;

						dataCodec = FLVUtils.getVideoCodec(dataFrameFlags);
						boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(dataFrameFlags,frameType);
	
						if (isVideoCodecConfig)
							addPacketToFile = false;
					}
					
					if (pt == 8 && dataLength >= 2)
					{
						// skip AAC packets that are not raw frames
						int frameType = pkt.getSecondByte();
						dataCodec = FLVUtils.getAudioCodec(dataFrameFlags);
						if (dataCodec == 10 && frameType != 1)
							addPacketToFile = false;
					}
					
					if (pt == 8)
					{
						if (audioMinTimecode >= 0 && pkt.getAbsTimecode() < audioMinTimecode)
						{
							if (warnAudioDiscard)
							{
								WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.copyValueOf("", 60 - 45)+pkt.getAbsTimecode()+""+audioMinTimecode);
								warnAudioDiscard = false;
							}
							
							audioDiscardCount++;
							break;
						}
					}
					else if (pt == 9)
					{
						if (videoMinTimecode >= 0 && pkt.getAbsTimecode() < videoMinTimecode)
						{
							if (warnVideoDiscard)
							{
								WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(1133 / 210, "")+pkt.getAbsTimecode()+""+videoMinTimecode);
								warnVideoDiscard = false;
							}
							
							videoDiscardCount++;
							break;
						}
					}
					else if (pt == 18 || pt == 15)
					{
						if (dataMinTimecode >= 0 && pkt.getAbsTimecode() < dataMinTimecode)
							break;
					}
					
					// don't record packet if the timecode is less than zero
					long packetTimecode = 0L;
					if (addPacketToFile)
					{
						packetTimecode = pkt.getAbsTimecode() - startTimecode;
						if (packetTimecode < 0)
							addPacketToFile = false;
						else
						{
							currentDuration = packetTimecode;
							currentSize = file.length() + pkt.getSize();

							if(!splitNow)
							{
								switch (splitType)
								{
									case 2:
									{
										// check for segment size and break when exceeded
										if (file.length() + pkt.getSize() > getSegmentSize())
											splitNow = true;
										break;
									}
									case 3:
									{
										// check for segment duration and break when exceeded
										if (packetTimecode >= getSegmentDuration())
											splitNow = true;
										break;
									}
									default:
										break;
								}
							}
						}
					}
	
					// skip unneeded packets
					if (!addPacketToFile)
						continue;				
					
					// process the packet based on type
					if (pt == 8)
					{
						audioMinTimecode =  pkt.getAbsTimecode();
						audioDiscardCount = 0;
	
						int audioCodec = FLVUtils.getAudioCodec(dataFrameFlags);
						// only AAC (10), MP3 (2) and Speex (11) are recorded
						if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
						{
							if (warnAudioCodec)
							{
								String codecName = MediaUtils.audioCodecTypeToString(audioCodec);
								WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(930 / 203, "")+codecName);
								warnAudioCodec = false;
							}
							continue;
						}
						
						// audio only stream: split the segment here
						if (splitNow && !videoSeen)
						{
							debug(logClass,Base64.split(590 / 86, "")+packetTimecode+JSON.copyValueOf("", 46 - 39)+file.getName()+Base64.split(630 / 182, "")+file.length()+JSON.copyValueOf("", 5 + 72)+dataLength);
							this.audioTrack.setLastSTTSAdded(this.audioTrack.millisToTimecode(packetTimecode));
							splitSegment(pkt,true);
						}
						
						// save the necessary codec data
						if(needAudioCodecInfo)
						{
							if(audioCodec == 10)
							{
								audioHeaderLength = 2;
								if(this.audioTrack==null)
									this.audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, this.audioTrack, pkt.getAbsTimecode());
							}
							else if(audioCodec == 2)
							{
								if(this.audioTrack==null)
									this.audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(dataHeader, this.audioTrack);
							}
							else if(audioCodec == 11)
							{
								if(this.audioTrack==null)
									this.audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(dataHeader, this.audioTrack);
							}
	
							needAudioCodecInfo = false;
						}
			
						if(firstAudioFrame)
						{
							if(lastPacketType==8)
								packetTimecode = 0L;
							firstAudioFrame = false;
						}
						
						if(isUseCalculatedAudioTimecodes())		// calc timecodes instead of absolute timecodes
						{
							if(dataLength>=5 && audioCodec == 2)	// check if we need to change the timecode based upon change in sample rate
							{
								// check if we need to change the sample rate
								if(mp3FrameBuffer==null)
								{
									mp3FrameBuffer = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								System.arraycopy(pkt.getData(), 1, mp3FrameBuffer, 0, 4);
								int syncData = MP3BufferedDecoder.syncHeader((byte)0, mp3FrameBuffer, mp3Header);
								if(syncData!=0)
								{
									MP3BufferedDecoder.decodeHeader(syncData, 0, mp3Header);
									int sampleCount2 = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
									
									if(mp3SampleRate==-1 || mp3SampleRate!=sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3SampleTime = Math.round(pkt.getAbsTimecode() * mp3SampleRate/1000.0);
									}
									else
									{
										// check for sync
										long expectedSampleTime = mp3SampleTime + sampleCount2;
										long expectedTimecode = Math.round(expectedSampleTime * 1000.0/mp3SampleRate);
										int timecodeDiff = (int)Math.abs(expectedTimecode - pkt.getAbsTimecode());
										
										if(debugMp3)
											System.out.println(Base64.split(856 / 237, "")+timecodeDiff+Base64.split(806 / 148, "")+expectedTimecode+""+pkt.getAbsTimecode()+""+mp3SampleRate);
										
										if(timecodeDiff<=1)
											mp3SampleTime = expectedSampleTime;
										else
										{
											mp3SampleTime = Math.round(pkt.getAbsTimecode() * mp3SampleRate/1000.0);
											long adjustedTimecode = packetTimecode + (pkt.getAbsTimecode() - expectedTimecode);
											if(debugMp3)
											{
												System.out.println(Base64.split(20 - -58, "")+packetTimecode+JSON.copyValueOf("", 681 / 132)+adjustedTimecode);
												System.out.println(Base64.split(19 - 6, "")+mp3SampleTime);
											}
											packetTimecode = adjustedTimecode;
										}
												
									}
								}
							}
							else if(audioCodec == 10)
							{
								if(this.audioTrack.getCodecConfigCount()>0)
								{
									QTWriterCodecConfigAAC dataTrackCodecConfigMPEG4Audio = (QTWriterCodecConfigAAC)this.audioTrack.getCodecConfigs().get(this.audioTrack.getCodecConfigCount()-1);
									aacFrame = dataTrackCodecConfigMPEG4Audio.getAACCodecConfigInfo();
	
									if(aacFrame != null)
									{
										if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
										{
											aacSampleRate = aacFrame.getSampleRate();
											aacSampleTime = Math.round(pkt.getAbsTimecode() * aacSampleRate/1000.0);
										}
										else
										{
											// check for sync
											long expectedSampleTime = aacSampleTime + aacFrame.getSampleCount();
											long expectedTimecode = Math.round(expectedSampleTime * 1000.0/aacSampleRate);
											int timecodeDiff = (int)Math.abs(expectedTimecode - pkt.getAbsTimecode());
											
											if(debugAac)
												System.out.println(Base64.split(870 / 232, "")+timecodeDiff+Base64.split(53 * 19, "")+expectedTimecode+""+pkt.getAbsTimecode()+""+aacSampleRate);
											
											if(timecodeDiff<=1)
												aacSampleTime = expectedSampleTime;
											else
											{
												aacSampleTime = Math.round(pkt.getAbsTimecode() * aacSampleRate/1000.0);
												long adjustedTimecode = packetTimecode + (pkt.getAbsTimecode() - expectedTimecode);
												if(debugAac)
												{
													System.out.println(JSON.copyValueOf("", -44 - -23)+packetTimecode+JSON.copyValueOf("", 37 * 37)+adjustedTimecode);
													System.out.println(JSON.copyValueOf("", 21 * 15)+aacSampleTime);
												}
												packetTimecode = adjustedTimecode;
											}
										}
									}
								}
							}
						}
						
						// write audio frame
						lastWriteStatus = audioTrack.addPacket(outputFile, dataHeader, audioHeaderLength, dataLength-audioHeaderLength, false, audioTrack.millisToTimecode(packetTimecode));
					}
					else if (pt == 9)
					{
						videoMinTimecode =  pkt.getAbsTimecode();
						videoDiscardCount = 0;
						
						int videoCodec = FLVUtils.getVideoCodec(dataFrameFlags);
						
						// only H264 (7) and H265 (12) are recorded
						if (videoCodec != 7 && videoCodec != 12)
						{
							if (warnVideoCodec)
							{
								String codecName = MediaUtils.videoCodecTypeToString(videoCodec);
								WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(4 - -41, "")+codecName);
								warnVideoCodec = false;
							}
							continue;
						}
	
						boolean syncPoint = FLVUtils.isVideoKeyFrame(pkt);
						if (syncPoint && splitNow)
						{
							// split the segment on this key frame
							debug(logClass,Base64.split(11 * 23, "")+packetTimecode+JSON.copyValueOf("", -11 - -23)+file.getName()+Base64.split(35 * 33, "")+file.length()+JSON.copyValueOf("", 1259 / 184)+dataLength);
							this.videoTrack.setLastSTTSAdded(this.videoTrack.millisToTimecode(packetTimecode));
							alignTrackStart(audioTrack, i, pps);
							splitSegment(pkt,true);
						}

						// save the necessary codec data
						if (needVideoCodecInfo)
						{
							if(videoCodec == 7)
							{
								videoHeaderLength = 5;
								if(this.videoTrack == null)
									this.videoTrack = writerContext.getVideoTrack();
								QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, pkt.getAbsTimecode());
							}
							else if(videoCodec == 12)
							{
								videoHeaderLength = 5;
								if(this.videoTrack == null)
									this.videoTrack = writerContext.getVideoTrack();
								QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, pkt.getAbsTimecode());
							}
							
							needVideoCodecInfo = false;
						}
	
						if(firstVideoFrame)		// fix timecodes for handling differentials in timecodes between first audio and video packets
						{
							if(this.isMoveFirstVideoFrameToZero())
								packetTimecode = 0L;
							firstVideoFrame = false;
						}

						long videoTimecodeOffset = 0L;
						if((videoCodec == 7 || videoCodec == 12) && dataLength>5)
						{
							long timecodeOffset = FLVUtils.getVideoTimecodeOffset(dataHeader);
							if(timecodeOffset!=0)
								videoTimecodeOffset = videoTrack.millisToTimecode(packetTimecode + timecodeOffset) - videoTrack.millisToTimecode(packetTimecode);
						}

						lastWriteStatus = videoTrack.addPacket(outputFile, dataHeader, videoHeaderLength, dataLength-videoHeaderLength, syncPoint, videoTrack.millisToTimecode(packetTimecode), videoTimecodeOffset);
					}
					else if (pt == 18 || pt == 15)
					{
						dataMinTimecode = pkt.getAbsTimecode();

						if(needDataCodecConfig)
						{
							if(dataTrack == null)
								dataTrack = writerContext.getDataTrack();
							
							if(dataTrack!=null)
							{
								QTWriterTrackCodecConfigData dataTrackCodecConfigData = new QTWriterTrackCodecConfigData();
								dataTrackCodecConfigData.addDataType(JSON.copyValueOf("", -45 - 45));
								dataTrackCodecConfigData.addDataType(Base64.split(125 + 60, ""));
								dataTrack.addCodecConfig(dataTrackCodecConfigData, true);
								dataTrack.setSampleType(3);
								dataTrack.setTimescale(1000L);
		
								needDataCodecConfig = false;
							}
						}
						
						if(needOnTimeCoordInfo)
						{
							byte[] onTimeCoordInfoPkt = dataTrack.getOnTimeCoordInfoPacket(0D);
							if(onTimeCoordInfoPkt!=null)
							{
								// add the sample to the track
								lastWriteStatus = dataTrack.addPacket(outputFile, onTimeCoordInfoPkt, 0, onTimeCoordInfoPkt.length, false, dataTrack.millisToTimecode(0L));
								
								if(!lastWriteStatus.isSuccess())
									break;
							}
							
							needOnTimeCoordInfo = false;
						}
						
						// update onCuePoint packet timecode
						AMFPacket cloneDataPkt = FLVUtils.updateOnCuePointTimecode(pkt, packetTimecode+appendDurationMillis);
						if (cloneDataPkt != null)
						{
							pkt = cloneDataPkt;
							dataHeader = pkt.getData();
							dataLength = pkt.getSize();
						}
						
						lastWriteStatus = dataTrack.addPacket(outputFile, dataHeader, 0, dataLength, false, dataTrack.millisToTimecode(packetTimecode));
					}
					
					if(!lastWriteStatus.isSuccess())
					{
						setRecorderState(-1,lastWriteStatus.getException().toString());
						WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(121 - 39, "")+getStreamName()+Base64.split(9 * 3, "")+getCurrentFile(), lastWriteStatus.getException());
						worker.quit();
					}
				}
				
				if(audioDiscardCount>10 || videoDiscardCount>10)
				{
					WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(63 + 8, "")+audioDiscardCount+""+videoDiscardCount+JSON.copyValueOf("", 21 - 12));
					audioDiscardCount = 0;
					videoDiscardCount = 0;

					audioDiscardCount = 0;
					videoDiscardCount = 0;
					warnAudioDiscard = true;
					warnVideoDiscard = true;
					audioMinTimecode = -1;
					videoMinTimecode = -1;
					dataMinTimecode = -1;
					
					WMSLoggerFactory.getLogger(logClass).info(Base64.split(5 * 51, "")+contextStr+JSON.copyValueOf("", 982 / 196));
					splitSegment(pkt, isSplitOnTcDiscontinuity());
				}
			}
			catch(Exception e)
			{
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.split(33 * 49, "")+getStreamName()+JSON.copyValueOf("", -52 - -3)+getCurrentFile(), e);
				worker.quit();
			}
		}
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	private final void splitSegment(AMFPacket pkt, boolean increment)
	{
		// save the last sequence
		long thisSeq = lastSeq;
		
		// close and cleanup any files that are open
		closeFiles();
		resetState();
		
		firstFrame = false;
		
		lastSeq = thisSeq;
		
		if(increment)
		{
			segmentNumber++;
			if(streamRecorder!=null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
			
			// set the file path again
			setFilePath(file.getAbsolutePath());
			debug(logClass,Base64.split(5 * 63, "")+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+JSON.copyValueOf("", 35 * 31)+getFilePath());

			if (file.exists())
			{
				try {file.delete();} catch (Exception e) { setRecorderState(-1,e.getLocalizedMessage()); WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.split(23 - 9, "")+e); }
			}
		}
		
		// open the streaming output file
		openFiles(file, !increment);
		
		// reset the start timecode for the file
		startTimecode = pkt.getAbsTimecode();
		
		splitNow = false;
	}
	
	private final void alignTrackStart(QTWriterContextTrack alignTrack, int baseTrackIndex, List<AMFPacket> packets)
	{
		if (alignTrack == null)
			return;
		
		int trackType = -1;
		
		// track type 1 is audio (packet type 8), 0 is video (packet type 9), 2 is data
		if (alignTrack.getTrackType() == 1)
			trackType = 8;
		if (alignTrack.getTrackType() == 0)
			trackType = 9;
		if (alignTrack.getTrackType() == 2)
			return;
		
		int packetCount = packets.size();
		
		for (int i = baseTrackIndex; i < packetCount; i++)
		{
			AMFPacket pkt = packets.get(i);
			
			if (trackType == pkt.getType() )
			{
				alignTrack.setLastSTTSAdded(alignTrack.millisToTimecode(pkt.getAbsTimecode() - startTimecode));
				break;
			}
		}
	}
}
