/*
 * Holds the state of one media stream kept in a MediaStreamMap: its name and play window,
 * per-media timecodes and packet size counters, the attached player, listener sets, and maps of
 * DVR recorders and transcoders. The many send* methods build AMF status messages as
 * ResponseFunction objects. With no OutputStream they queue each message on the client's response
 * list; with one they write it at once using the client's chunk size and return the bytes written.
 * Data messages from send and sendDirect are serialized as an AMFDataList whose first item is the
 * method name. send broadcasts through the parent map, while sendDirect queues bytes that
 * processSendDirectMessages later replays through handleCallback, which dispatches on that first
 * item. The name, timecodes, sizes, byte counters and record/play/append flags are read and
 * written through accessors that hold the lock object; listener sets lock on themselves, and the
 * receive flags lock on the instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream {
	/**
	 * Computed once at class load from a helper call; it is the initial value of ext and the
	 * extension passed by the one-argument setName.
	 */
	public static String BASE_STREAM_EXT = Base64.split(27 * 39, "");

	/**
	 * Selectors accepted by sendControlBytes; any other value makes that method send nothing and
	 * return zero.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";

	/**
	 * Passed as the query string by the two short setName overloads.
	 */
	public static final String STREAM_DEFAULTNAME = "";
	/**
	 * Stream id stamped on every outgoing ResponseFunction and RequestFunction built here, and
	 * part of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Expected payload size of the packet being assembled for each media type; the get*Missing
	 * methods subtract the matching byte counter from it to find how much is still due.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecode per media type; the two-argument setters either replace it or add a delta.
	 * processSendDirectMessages and sendInternal stamp data with the larger of the audio and video
	 * values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for data packets; processSendDirectMessages switches it between 15 and 18 for
	 * each queued message through setDataType.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window set by setName; the short setName overloads pass -2.0 for playStart and -1.0 for
	 * playLen.
	 */
	protected double playStart = 0;
	protected double playLen = -1.0;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	/**
	 * Kept here so the value survives without a player; setBufferTime also forwards it to the
	 * player when one is attached.
	 */
	protected int bufferTime = 0;

	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = JSON.copyValueOf("", 55 + 24);
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * callbacks maps each method name to a single handler, so registering a second handler under
	 * the same name replaces the first; callbackListeners receive every dispatched message
	 * whatever its name. Each collection is locked on itself.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	/**
	 * Counts media bytes in, out and lost; its in and out totals feed updateLoggingValues.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the packet being assembled, per media type; each counter goes back
	 * to zero when it exactly reaches the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = "";
	/**
	 * Read by updateLoggingDuration, which logs its time divided by 1000.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Packetizer and repeater names for live repeating; they can be set singly or together through
	 * initLiveStreamRepeating, which also hands them to the player.
	 */
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * One pre-serialized sendDirect payload with the encoding it was serialized with, waiting in
	 * sendDirectMessages until processSendDirectMessages drains it.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int targetEncoding = 0;
		
		public SendDirectMessage(byte[] bytes, int targetEncoding)
		{
			this.bytes = bytes;
			this.targetEncoding = targetEncoding;
		}		
	}
	/**
	 * Null means nothing is queued: the list is created by the first queueSendDirectMessage call
	 * and set back to null when drained, which is the test isSendDirectMessages relies on. Guarded
	 * by sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages=null;		
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * transcoderMap and dvrMap are created lazily on the first put and guarded by their own lock
	 * objects, so lookups before any put return null.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	
	protected long tss = 0;
	
	/**
	 * dvrRecorder and dvrRepeater are set together by initDvrRepeating, which forwards them to
	 * dvrPlayer rather than to player.
	 */
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Monitor held by the accessors for name, timecodes, sizes, byte counters and the record, play
	 * and append flags.
	 */
	protected Object lock = new Object();

	/**
	 * Empty hook called last by close; subclasses override it to drop their own state.
	 */
	protected void reset()
	{
	}

	/**
	 * Binds the stream to its map and id, then copies the passed stream properties and, when the
	 * map has an application instance, that instance's stream properties into this stream's own
	 * properties object, in that order. isAppend is then read from the merged properties with its
	 * current value as the default. Must run before methods that use parent, such as setName,
	 * shutdown, getCacheName or getContextStr.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties streamProps)
	{
		parent = streams;
		this.src = src;
		
		WMSProperties.cloneProperties(streamProps,properties);

		IApplicationInstance appInstance = streams.getAppInstance();
		
		// Skipped when the map has no application instance, leaving only the passed stream
		// properties.
		if(appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(),properties);

		isAppend = properties.getPropertyBoolean(JSON.copyValueOf("", 53 * 3),isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * @return the iD
	 */
	public int getSrc()
	{
		return src;
	}

	/**
	 * @param id
	 *            the iD to set
	 */
	public void setSrc(int id)
	{
		src = id;
	}

	/**
	 * Reads under the same monitor setName holds while it updates name together with ext, play
	 * window and query string.
	 */
	public String getName()
	{
		String ret = "";
		synchronized(lock)
		{
			ret = this.name;
		}
		return ret;	
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		// Delegates with no alias, the base extension, the default name constant as query string,
		// playStart -2.0, playLen -1.0 and transition 1.
		setName(name, null, BASE_STREAM_EXT, STREAM_DEFAULTNAME, -2.0, -1.0, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, STREAM_DEFAULTNAME, -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the name field; unlike setName it does not touch the parent map's name index,
	 * the other play fields or the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Only forwards to the player; the stream's own fields stay unchanged, and with no player the
	 * call does nothing. stopName behaves the same way.
	 */
	public void switchName(String newName, String newNameAlias, String newExt, String queryStr, double playStart, double playLen, int playTransition)
	{

		if (player != null)
		{
			player.switchName(newName, newNameAlias, newExt, queryStr, playStart, playLen, playTransition);
		}
	}
	
	public void stopName(String newName, String newNameAlias, String newExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
		{
			player.stopName(newName, newNameAlias, newExt, queryStr, playStart, playLen, playTransition);
		}
	}

	/**
	 * A stream that is not in play mode registers the new name with the parent map before any
	 * field changes; play streams skip that step. The fields are then set together under lock, and
	 * the player, if any, receives the same arguments after the lock is released.
	 */
	public void setName(String name, String nameAlias, String newExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);

		synchronized(lock)
		{
			this.name = name;
			this.ext = newExt;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
		if (player != null)
		{
			player.setName(name, nameAlias, newExt, queryStr, playStart, playLen, playTransition);
		}
	}

	/**
	 * Tear-down runs in a fixed order: the application instance's removePlayStreamByName, then
	 * player shutdown and release, and for a non-play stream finally clearStreamName on the parent
	 * map, undoing the registration that setName performs.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
			{
				appInstance.removePlayStreamByName(this);
			}
		}

		if (player != null)
			player.shutdown();

		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	/**
	 * @return the audioTC
	 */
	public long getAudioTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = audioTC;
		}
		return ret;
	}

	/**
	 * @param audioTC
	 *            the audioTC to set
	 */
	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With isAbsolute false the argument is a delta: audioTC 1000 and a call with 40 leaves 1040.
	 * The data and video variants follow the same rule.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	/**
	 * @return the audioSize
	 */
	public int getAudioSize()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = audioSize;
		}
		return ret;
	}

	/**
	 * @param audioSize
	 *            the audioSize to set
	 */
	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	/**
	 * Empty hook, like startVideoPacket and startDataPacket; processSendDirectMessages calls
	 * startDataPacket before feeding each message's bytes.
	 */
	public void startAudioPacket()
	{
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int type)
	{
		dataType = type;
	}

	/**
	 * @return the dataTC
	 */
	public long getDataTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = dataTC;
		}
		return ret;
	}

	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}

	/**
	 * @param dataTC
	 *            the dataTC to set
	 */
	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}

	/**
	 * @return the dataSize
	 */
	public int getDataSize()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = this.dataSize;
		}
		return ret;
	}

	public void startDataPacket()
	{
	}

	/**
	 * @param dataSize
	 *            the dataSize to set
	 */
	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}

	/**
	 * @return the videoTC
	 */
	public long getVideoTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = videoTC;
		}
		return ret;
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}

	/**
	 * @param videoTC
	 *            the videoTC to set
	 */
	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}

	}

	/**
	 * @return the videoSize
	 */
	public int getVideoSize()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = videoSize;
		}
		return ret;
	}

	/**
	 * @param videoSize
	 *            the videoSize to set
	 */
	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void startVideoPacket()
	{
	}

	/**
	 * @return the isRecord
	 */
	public boolean isRecord()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isRecord;
		}
		return ret;
	}

	/**
	 * @param isRecord
	 *            the isRecord to set
	 */
	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	/**
	 * @return the isPlay
	 */
	public boolean isPlay()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isPlay;
		}
		return ret;
	}

	/**
	 * @param isPlay
	 *            the isPlay to set
	 */
	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * The base version reports idle on every call; subclasses decide otherwise.
	 */
	public boolean idle()
	{
		return true;
	}

	/**
	 * @return the client
	 */
	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	/**
	 * @param client
	 *            the client to set
	 */
	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message whose body holds four entries: two fixed texts, a description
	 * formed around streamName, and the client id as a double. With no tcpStream it is queued on
	 * the client's response list and 0 is returned; otherwise it is written at once with the
	 * Client's send chunk size and the written byte count is returned. A client must be attached,
	 * and the write path casts it to Client.
	 */
	public int sendPlayReset(OutputStream tcpStream, String streamName)
	{
		int sendSize = 0;
		AMFObj amf0RespObj = null;
		AMFObj amfObj = null;
		ResponseFunctions resp;
		resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(Base64.split(100 + 34, ""), 0.0);
		finfo.setSrc(src);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.split(45 - 29, ""), new AMFDataItem(Base64.split(13 * 47, "")));
		obj.put(JSON.copyValueOf("", 35 * 51), new AMFDataItem(JSON.copyValueOf("", -5 - 44)));
		obj.put(Base64.split(-33 - 37, ""), new AMFDataItem(Base64.split(754 / 179, "")+streamName+""));
		obj.put(JSON.copyValueOf("", 1370 / 215), new AMFDataItem(clientId));

		finfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		return sendSize;
	}

	public byte[] getBurstStartStop(boolean isBurstStart)
	{
		int burstStartValue = isBurstStart ? 32 : 31;
		
		return new byte[]
		{};
	}

	/**
	 * Picks a prebuilt byte buffer for each known control; an unknown control leaves buf null, so
	 * nothing is queued or written and 0 comes back. On the queue path the message is added only
	 * when a client is attached.
	 */
	public int sendControlBytes(int control, OutputStream tcpStream)
	{
		byte[] buf = null;
		int sendSize = 0;
		switch (control)
		{
			case SEND_CONTROL0:
				buf = new byte[]
				{};
				break;
			case SEND_CONTROL1:
				buf = new byte[]
				{};
				break;
			case SEND_CONTROL3:
				buf = new byte[]
				{};
				break;
			case SEND_CONTROL4:
				buf = new byte[]
				{};
				break;
		}

		if (buf != null)
		{
			ResponseFunction finfo = new ResponseFunction(getClient());
			finfo.addBytes(buf);
			if (tcpStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(finfo);
			}
			else
			{
				sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());
			}
		}

		return sendSize;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same queue-or-write pattern as sendPlayReset, with a fifth entry carrying the bare stream
	 * name beside the description built around it.
	 */
	public int sendStreamNotFound(OutputStream tcpStream, String streamName)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(Base64.split(74 + 121, ""), 0.0);
		finfo.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.split(98 - 21, ""), new AMFDataItem(JSON.copyValueOf("", 33 * 23)));
		obj.put(Base64.split(-54 - 17, ""), new AMFDataItem(Base64.split(-47 - 21, "")));
		obj.put(Base64.split(734 / 137, ""), new AMFDataItem(Base64.split(271 / 61, "")+streamName+Base64.split(1567 / 252, "")));
		obj.put(JSON.copyValueOf("", 226 / 41), new AMFDataItem(clientId));
		obj.put(JSON.copyValueOf("", -47 - -44), new AMFDataItem(streamName));
		finfo.addBody(obj);
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());

		return sendSize;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * A CONTROL1 block goes out first and its bytes count toward the total. A negative timecode
	 * leaves the message's timecode unset, and the same condition is the flag passed to write, so
	 * the written form follows whether a timecode was stamped.
	 */
	public int sendPlayStop(OutputStream tcpStream, long timecode, String streamName)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL1, tcpStream);

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(JSON.copyValueOf("", 32 - -36), 0.0);
		finfo.setSrc(src);
		if (timecode >= 0)
			finfo.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.split(755 / 128, ""), new AMFDataItem(Base64.split(-19 - -62, "")));
		obj.put(JSON.copyValueOf("", 18 + 101), new AMFDataItem(Base64.split(63 * 45, "")));
		obj.put(Base64.split(1121 / 183, ""), new AMFDataItem(Base64.split(-66 - 22, "")+streamName+""));
		obj.put(Base64.split(23 * 47, ""), new AMFDataItem(clientId));
		obj.put(JSON.copyValueOf("", 30 - -36), new AMFDataItem(""));
		obj.put(JSON.copyValueOf("", 37 * 63), new AMFDataItem(streamName));
		finfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, timecode >= 0, ((Client) client).getSendChunkSize());

		return sendSize;
	}

	// builds the play status body, including the fast play settings when present
	private final AMFDataObj buildPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.copyValueOf("", 1006 / 251), new AMFDataItem(JSON.copyValueOf("", 972 / 178)));
		obj.put(JSON.copyValueOf("", -13 - -26), new AMFDataItem(Base64.split(3 + 7, "")));
		obj.put(JSON.copyValueOf("", 123 + 85), new AMFDataItem(Base64.split(84 + 42, "")+streamName+""));
		obj.put(JSON.copyValueOf("", 13 * 49), new AMFDataItem(clientId));

		// The fast-play flag is written in every case; multiplier, start timecode and direction
		// are added only when settings exist, so the defaults 1.0, 0 and 1 are never sent. The
		// start timecode includes the offset: start 5000 with offset 250 gives 5250.
		boolean isFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		obj.put(Base64.split(905 / 174, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			obj.put(Base64.split(35 * 25, ""), new AMFDataItem(multiplier));
			obj.put(Base64.split(1285 / 225, ""), new AMFDataItem(startTC));
			obj.put(Base64.split(49 - -50, ""), new AMFDataItem(direction));
		}

		return obj;
	}

	public int sendPlaySeek(long position, long timecode, String streamName)
	{
		return sendPlaySeek(null, position, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream tcpStream, long position, long timecode, String streamName)
	{
		return sendPlaySeek(tcpStream, position, timecode, streamName, null);
	}

	/**
	 * Sends CONTROL1, CONTROL4 and CONTROL0 blocks in that order. Next comes either one
	 * notification per entry of seekNotifyTypes, or, when the list is null, a single seek status
	 * whose description embeds position and src. Then the buildPlayObj message follows, and
	 * finally a play-status response when createPlayStatusResponse yields one. Every part obeys
	 * the same queue-or-write rule on tcpStream.
	 */
	public int sendPlaySeek(OutputStream tcpStream, long position, long timecode, String streamName, List<Integer> seekNotifyTypes)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL1, tcpStream);
		sendSize += sendControlBytes(SEND_CONTROL4, tcpStream);
		sendSize += sendControlBytes(SEND_CONTROL0, tcpStream);

		// A non-null but empty list sends no seek message, because sendSeekNotifications then has
		// no entries to emit.
		if (seekNotifyTypes != null)
		{
			sendSeekNotifications(seekNotifyTypes, tcpStream, timecode, position);
		}
		else
		{
			ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
			finfo.createDefaultMessage(Base64.split(942 / 193, ""), 0.0);
			finfo.setSrc(src);
			finfo.setTimecode(timecode);

			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.split(400 / 129, ""), new AMFDataItem(Base64.split(11 * 61, "")));
			obj.put(JSON.copyValueOf("", -4 - -39), new AMFDataItem(Base64.split(44 + 92, "")));
			obj.put(JSON.copyValueOf("", 61 * 23), new AMFDataItem(Base64.split(13 * 13, "")+position+Base64.split(397 / 105, "")+src+Base64.split(61 * 49, "")));
			obj.put(Base64.split(21 * 53, ""), new AMFDataItem(streamName));
			obj.put(Base64.split(1240 / 236, ""), new AMFDataItem(clientId));
			finfo.addBody(obj);

			if (tcpStream == null)
				resp.add(finfo);
			else
				sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(JSON.copyValueOf("", 107 - 50), 0.0);
		finfo.setSrc(src);
		AMFDataObj obj = buildPlayObj(streamName);
		finfo.addBody(obj);

		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Behaves exactly like the two-argument sendPlayStart: isStreamSwitch is passed as false here
	 * as well.
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream tcpStream, String streamName, boolean isStreamSwitch, long timecode)
	{
		return sendPlayStart(tcpStream, streamName, isStreamSwitch, timecode, null);
	}

	public int sendPlayStart(OutputStream tcpStream, String streamName, boolean isStreamSwitch, long timecode)
	{
		return sendPlayStart(tcpStream, streamName, isStreamSwitch, timecode, null);
	}

	public int sendPlayStart(OutputStream tcpStream, String streamName, boolean isStreamSwitch, long timecode, List<Integer> seekNotifyTypes)
	{
		return sendPlayStart(tcpStream, streamName, isStreamSwitch, false, timecode, seekNotifyTypes);
	}
	
	/**
	 * The control blocks depend on the flags: CONTROL1 only for a switch, CONTROL4 unless live,
	 * and CONTROL0 unless a switch. A non-live switch therefore sends CONTROL1 then CONTROL4, and
	 * a live start that is not a switch sends only CONTROL0. Requested seek notifications use
	 * timecode as both their timecode and their position.
	 */
	public int sendPlayStart(OutputStream tcpStream, String streamName, boolean isStreamSwitch, boolean isLiveStream, long timecode, List<Integer> seekNotifyTypes)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isStreamSwitch)
			sendSize += sendControlBytes(SEND_CONTROL1, tcpStream);

		if (!isLiveStream)
			sendSize += sendControlBytes(SEND_CONTROL4, tcpStream);
		
		if (!isStreamSwitch)
			sendSize += sendControlBytes(SEND_CONTROL0, tcpStream);

		if (seekNotifyTypes != null)
		{
			sendSeekNotifications(seekNotifyTypes, tcpStream, timecode, timecode);
		}

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(Base64.split(722 / 235, ""), 0.0);
		finfo.setSrc(src);
		AMFDataObj obj = buildPlayObj(streamName);
		finfo.addBody(obj);

		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	/**
	 * Built when the attached client's isFlashVersion90115 returns true, or when no client is
	 * attached; otherwise null, and every caller then skips it. Its body carries entries 2 and 3
	 * of getAccess for the current name, the audio and video sample access flags, and its message
	 * type is 18.
	 */
	private final ResponseFunction createPlayStatusResponse()
	{
		ResponseFunction playStatusFinfo = null;
		boolean isFlashVer715 = true;
		if (client != null)
			isFlashVer715 = client.isFlashVersion90115();

		if (isFlashVer715)
		{
			boolean clientAccess[] = this.getAccess(this.client, this.name);

			playStatusFinfo = new ResponseFunction(this, getRespAMFDataObj());
			playStatusFinfo.createPlayStatusMessage(JSON.copyValueOf("", -48 - 55));

			playStatusFinfo.setSrc(src);
			playStatusFinfo.setType(18);
			playStatusFinfo.addBody(new AMFDataItem(clientAccess[2]));
			playStatusFinfo.addBody(new AMFDataItem(clientAccess[3]));
		}
		
		return playStatusFinfo;
	}
	
	/**
	 * Sends CONTROL0, then a status message stamped with timecode, then the buildPlayObj body with
	 * one extra entry holding liveStartTC as a decimal string, also stamped with timecode, and
	 * finally the optional play-status response. Both stamped messages are written with the flag
	 * true.
	 */
	public int sendLivePlayStart(OutputStream tcpStream, String streamName, long timecode, long liveStartTC)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL0, tcpStream);

		ResponseFunction publishFinfo = new ResponseFunction(this, getRespAMFDataObj());
		publishFinfo.createDefaultMessage(JSON.copyValueOf("", 21 * 19), 0.0);
		publishFinfo.setSrc(src);
		publishFinfo.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.copyValueOf("", 27 * 29), new AMFDataItem(Base64.split(742 / 141, "")));
		obj.put(JSON.copyValueOf("", 7 * 7), new AMFDataItem(JSON.copyValueOf("", 37 * 11)));
		obj.put(JSON.copyValueOf("", 685 / 158), new AMFDataItem(JSON.copyValueOf("", -43 - 24)+streamName+""));
		obj.put(Base64.split(57 * 59, ""), new AMFDataItem(clientId));
		publishFinfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(publishFinfo);
		else
			sendSize += publishFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playFinfo = new ResponseFunction(this, getRespAMFDataObj());
		playFinfo.createDefaultMessage(Base64.split(25 + 33, ""), 0.0);
		playFinfo.setSrc(src);
		AMFDataObj playObj = buildPlayObj(streamName);
		playObj.put(JSON.copyValueOf("", 812 / 254), new AMFDataItem(liveStartTC+""));
		playFinfo.addBody(playObj);
		playFinfo.setTimecode(timecode);

		if (tcpStream == null)
			resp.add(playFinfo);
		else
			sendSize += playFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	/**
	 * No control blocks are sent here. The first message carries both the description around
	 * streamName and the bare streamName. The second is created as a play-status message of type
	 * 18 whose buildPlayObj body gets one extra fixed entry. sendLivePlaySwitch has the same shape
	 * with its own texts.
	 */
	public int sendVODPlaySwitch(OutputStream tcpStream, String streamName, long timecode)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction publishFinfo = new ResponseFunction(this, getRespAMFDataObj());
		publishFinfo.createDefaultMessage(Base64.split(1209 / 184, ""), 0.0);
		publishFinfo.setSrc(src);
		publishFinfo.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.split(-2 + 73, ""), new AMFDataItem(Base64.split(499 / 85, "")));
		obj.put(JSON.copyValueOf("", 1456 / 238), new AMFDataItem(JSON.copyValueOf("", 39 * 63)));
		obj.put(Base64.split(769 / 153, ""), new AMFDataItem(JSON.copyValueOf("", 339 / 90)+streamName+""));
		obj.put(JSON.copyValueOf("", 5 * 21), new AMFDataItem(streamName));
		obj.put(JSON.copyValueOf("", 750 / 212), new AMFDataItem(JSON.copyValueOf("", 729 / 154)));
		obj.put(Base64.split(55 * 61, ""), new AMFDataItem(clientId));
		publishFinfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(publishFinfo);
		else
			sendSize += publishFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playFinfo = new ResponseFunction(this, getRespAMFDataObj());
		playFinfo.createPlayStatusMessage(Base64.split(1207 / 200, ""));
		playFinfo.setSrc(src);
		AMFDataObj playObj = buildPlayObj(streamName);
		playObj.put(JSON.copyValueOf("", 59 * 13), new AMFDataItem(JSON.copyValueOf("", 679 / 109)));
		playFinfo.addBody(playObj);
		playFinfo.setTimecode(timecode);
		playFinfo.setType(18);

		if (tcpStream == null)
			resp.add(playFinfo);
		else
			sendSize += playFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	public int sendLivePlaySwitch(OutputStream tcpStream, String streamName, long timecode)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction publishFinfo = new ResponseFunction(this, getRespAMFDataObj());
		publishFinfo.createDefaultMessage(JSON.copyValueOf("", 1151 / 170), 0.0);
		publishFinfo.setSrc(src);
		publishFinfo.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.copyValueOf("", 65 + 48), new AMFDataItem(JSON.copyValueOf("", 68 + 103)));
		obj.put(Base64.split(57 - -22, ""), new AMFDataItem(Base64.split(49 * 35, "")));
		obj.put(JSON.copyValueOf("", 51 * 39), new AMFDataItem(JSON.copyValueOf("", 1151 / 195)+streamName+""));
		obj.put(Base64.split(20 - 5, ""), new AMFDataItem(streamName));
		obj.put(Base64.split(15 * 59, ""), new AMFDataItem(Base64.split(1052 / 219, "")));
		obj.put(JSON.copyValueOf("", -37 - 45), new AMFDataItem(clientId));
		publishFinfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(publishFinfo);
		else
			sendSize += publishFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playFinfo = new ResponseFunction(this, getRespAMFDataObj());
		playFinfo.createPlayStatusMessage(Base64.split(373 / 100, ""));
		playFinfo.setSrc(src);
		AMFDataObj playObj = buildPlayObj(streamName);
		playObj.put(Base64.split(-47 - -12, ""), new AMFDataItem(JSON.copyValueOf("", 109 - 20)));
		playFinfo.addBody(playObj);
		playFinfo.setTimecode(timecode);
		playFinfo.setType(18);

		if (tcpStream == null)
			resp.add(playFinfo);
		else
			sendSize += playFinfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	/**
	 * Shaped like sendLivePlayStart, but the first message's description embeds a fixed position
	 * value and src instead of a caller-supplied position, and both messages carry the given
	 * timecode.
	 */
	public int sendLivePlaySeek(OutputStream tcpStream, String streamName, long timecode)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL0, tcpStream);
		
		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(Base64.split(25 + 116, ""), 0.0);
		finfo.setSrc(src);
		finfo.setTimecode(timecode);

		int position = -1000;

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.copyValueOf("", 251 / 36), new AMFDataItem(JSON.copyValueOf("", 35 * 17)));
		obj.put(JSON.copyValueOf("", 31 * 39), new AMFDataItem(JSON.copyValueOf("", 16 - 25)));
		obj.put(Base64.split(43 * 27, ""), new AMFDataItem(JSON.copyValueOf("", 60 + 38)+position+Base64.split(37 - -54, "")+src+Base64.split(-26 - -28, "")));
		obj.put(Base64.split(33 * 59, ""), new AMFDataItem(clientId));
		finfo.addBody(obj);

		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(JSON.copyValueOf("", 1253 / 222), 0.0);
		finfo.setSrc(src);
		finfo.setTimecode(timecode);

		AMFDataObj playObj = buildPlayObj(streamName);
		finfo.addBody(playObj);

		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	public int sendPlayStatus(long timecode, int statusType, double streamPosition, double currentPosition)
	{
		return sendPlayStatus(null, timecode, statusType, streamPosition, currentPosition);
	}

	/**
	 * Status types 2 and 3 are preceded by a CONTROL1 block. statusStr starts as a default text
	 * and is replaced only for types 1, 2 and 3, so any other value, zero or negative included,
	 * sends the default. The body holds the chosen text and both positions as doubles.
	 */
	public int sendPlayStatus(OutputStream tcpStream, long timecode, int statusType, double streamPosition, double currentPosition)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();

		if (statusType == 3 || statusType == 2)
			sendSize += sendControlBytes(SEND_CONTROL1, tcpStream);

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createPlayStatusMessage(Base64.split(-35 - 18, ""));
		finfo.setType(18);
		finfo.setTimecode(timecode);
		finfo.setSrc(src);
		
		String statusStr = JSON.copyValueOf("", 17 * 53);
		switch (statusType)
		{
			case 1:
				statusStr = JSON.copyValueOf("", 1 - -58);
				break;
			case 2:
				statusStr = JSON.copyValueOf("", 53 * 41);
				break;
			case 3:
				statusStr = JSON.copyValueOf("", 1211 / 195);
				break;
			default:
				break;
		}

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.copyValueOf("", -55 - -33), new AMFDataItem(Base64.split(499 / 136, "")));
		obj.put(JSON.copyValueOf("", 17 + 1), new AMFDataItem(statusStr));
		obj.put(Base64.split(55 - -34, ""), new AMFDataItem(streamPosition));
		obj.put(Base64.split(57 * 9, ""), new AMFDataItem(currentPosition));
		finfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());

		return sendSize;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends CONTROL1 and then a single pause status; this message is not stamped with the timecode
	 * argument.
	 */
	public int sendPauseNotify(OutputStream tcpStream, long timecode, String streamName)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL1, tcpStream);

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(JSON.copyValueOf("", 387 / 60), 0.0);
		finfo.setSrc(src);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.split(93 + 19, ""), new AMFDataItem(Base64.split(45 * 41, "")));
		obj.put(Base64.split(15 - 19, ""), new AMFDataItem(Base64.split(53 * 15, "")));
		obj.put(JSON.copyValueOf("", 172 / 40), new AMFDataItem(JSON.copyValueOf("", 52 - -37)+streamName+""));
		obj.put(Base64.split(89 + 52, ""), new AMFDataItem(streamName));
		obj.put(JSON.copyValueOf("", 1302 / 205), new AMFDataItem(clientId));
		finfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());

		return sendSize;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream tcpStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(tcpStream, timecode, streamName, null);
	}
	
	/**
	 * Sends CONTROL4 and CONTROL0, then either seek notifications using timecode as both time and
	 * position, or a single unpause status stamped with timecode. The buildPlayObj message and the
	 * optional play-status response follow.
	 */
	public int sendUnpauseNotify(OutputStream tcpStream, long timecode, String streamName, List<Integer> seekNotifyTypes)
	{
		int sendSize = 0;
		ResponseFunctions resp = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendSize += sendControlBytes(SEND_CONTROL4, tcpStream);
		sendSize += sendControlBytes(SEND_CONTROL0, tcpStream);
		
		if (seekNotifyTypes != null)
		{
			sendSeekNotifications(seekNotifyTypes, tcpStream, timecode, timecode);
		}
		else
		{
			ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
			finfo.createDefaultMessage(JSON.copyValueOf("", 284 / 52), 0.0);
			finfo.setSrc(src);
			finfo.setTimecode(timecode);
	
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.split(43 * 13, ""), new AMFDataItem(Base64.split(73 - 68, "")));
			obj.put(JSON.copyValueOf("", 1593 / 253), new AMFDataItem(JSON.copyValueOf("", 1451 / 226)));
			obj.put(JSON.copyValueOf("", 114 - 13), new AMFDataItem(Base64.split(63 * 23, "")+streamName+""));
			obj.put(JSON.copyValueOf("", 41 + 25), new AMFDataItem(streamName));
			obj.put(Base64.split(11 + 108, ""), new AMFDataItem(clientId));
			finfo.addBody(obj);
			
			if (tcpStream == null)
				resp.add(finfo);
			else
				sendSize += finfo.write(tcpStream, true, ((Client) client).getSendChunkSize());			
		}

		ResponseFunction finfo = new ResponseFunction(this, getRespAMFDataObj());
		finfo.createDefaultMessage(Base64.split(7 * 7, ""), 0.0);
		finfo.setSrc(src);

		AMFDataObj obj = buildPlayObj(streamName);
		finfo.addBody(obj);
		
		if (tcpStream == null)
			resp.add(finfo);
		else
			sendSize += finfo.write(tcpStream, ((Client) client).getSendChunkSize());

		ResponseFunction playStatusFinfo = createPlayStatusResponse();
		if (playStatusFinfo != null)
		{
			if (tcpStream == null)
				resp.add(playStatusFinfo);
			else
				sendSize += playStatusFinfo.write(tcpStream, ((Client) client).getSendChunkSize());			
		}

		return sendSize;
	}

	/**
	 * Each entry of seekNotifyTypes yields one message: type 1 embeds position and src in its
	 * description, and type 2 builds its description around the stream's own name field. Other
	 * values are ignored and duplicate entries send duplicate messages. Only the tcpStream path
	 * adds to the returned count.
	 */
	private final int sendSeekNotifications(List<Integer> seekNotifyTypes, OutputStream tcpStream, long timecode, long position)
	{
		int sendSize = 0;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		for (Integer type : seekNotifyTypes)
		{
			switch (type)
			{
				case 1:
				{
					ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.copyValueOf("", 61 * 43), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);

					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.split(927 / 175, ""), new AMFDataItem(Base64.split(-4 - -27, "")));
					obj.put(JSON.copyValueOf("", 5 * 17), new AMFDataItem(JSON.copyValueOf("", 717 / 128)));
					obj.put(Base64.split(961 / 163, ""), new AMFDataItem(Base64.split(13 - -39, "")+position+Base64.split(80 - 65, "")+src+Base64.split(716 / 106, "")));
					obj.put(JSON.copyValueOf("", 38 + 2), new AMFDataItem(name));
					obj.put(JSON.copyValueOf("", 20 - -24), new AMFDataItem(clientId));
					respFunc.addBody(obj);
					
					if (tcpStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
						sendSize += respFunc.write(tcpStream, true, ((Client) client).getSendChunkSize());
					
					break;
				}
				case 2:
				{
					ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.copyValueOf("", 10 + 115), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);

					AMFDataObj obj = new AMFDataObj();
					obj.put(JSON.copyValueOf("", 782 / 170), new AMFDataItem(JSON.copyValueOf("", 12 + 61)));
					obj.put(JSON.copyValueOf("", -56 - 17), new AMFDataItem(JSON.copyValueOf("", -56 - -35)));
					obj.put(Base64.split(-4 - -54, ""), new AMFDataItem(JSON.copyValueOf("", 47 * 63)+name+""));
					obj.put(Base64.split(39 + 113, ""), new AMFDataItem(name));
					obj.put(Base64.split(1145 / 241, ""), new AMFDataItem(clientId));
					respFunc.addBody(obj);
					
					if (tcpStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
						sendSize += respFunc.write(tcpStream, true, ((Client) client).getSendChunkSize());
					
					break;
				}
			}
		}

		return sendSize;
	}

	public boolean isAppend()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isAppend;
		}
		return ret;
	}

	public void setAppend(boolean append)
	{
		synchronized(lock)
		{
			isAppend = append;
		}
	}

	/**
	 * The player receives buffer time, name changes, close, shutdown, repeating setup and logging
	 * calls, and supplies length and size; with none attached those calls act only on this object.
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still expected for the current audio packet. Calling getAudioSize while holding lock
	 * is allowed because Java monitors are reentrant. With size 100 and one 60-byte chunk received
	 * the result is 40; before any chunk it equals the size.
	 */
	public int getAudioMissing()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = getAudioSize() - audioBytes;
		}
		return ret;
	}

	public int getVideoMissing()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = getVideoSize() - videoBytes;
		}
		return ret;
	}
 
	/**
	 * processSendDirectMessages uses this together with getDataSize to tell whether a data packet
	 * is half assembled.
	 */
	public int getDataMissing()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = getDataSize() - dataBytes;
		}
		return ret;
	}

	/**
	 * Only the byte count is used; the bytes themselves are not stored here. The counter resets
	 * only on an exact match with the expected size: with size 100, chunks of 60 and 40 give 60
	 * and then 100, which resets to 0.
	 */
	public void addVideoData(byte[] rawData, int offset, int size)
	{
		synchronized(lock)
		{
			videoBytes += size;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] rawData, int offset, int size)
	{
		synchronized(lock)
		{
			audioBytes += size;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] rawData, int offset, int size)
	{
		synchronized(lock)
		{
			dataBytes += size;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Base defaults for packet access are no packets, no key frame, no last packet and -1 for the
	 * maximum timecode; subclasses that keep media override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The varargs overloads convert plain Java values to AMF data first; the AMF3 variants force
	 * encoding 3, while the others let getEncodingForData choose from the converted values.
	 */
	public void sendDirectAMF3(String debugStr,Object... params)
	{
		sendDirectInternal(debugStr, AMFUtils.convertParams(params), 3);
	}
	
	public void sendDirect(String debugStr,Object... params)
	{
		sendDirectInternal(debugStr, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String debugStr)
	{
		sendDirectInternal(debugStr, null, 3);
	}
	
	public void sendDirect(String debugStr)
	{
		sendDirectInternal(debugStr, null);
	}
	
	/**
	 * Any AMFDataByteArray among the values selects encoding 3, otherwise 0. A string plus a byte
	 * array gives 3, a string plus a number gives 0, and a null array gives 0.
	 */
	private final int getEncodingForData(AMFData[] data)
	{
		int targetEncoding = 0;
		if (data != null)
		{
			for (int x = 0; x < data.length; x++)
			{
				if (data[x] != null && data[x] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}
		
		return targetEncoding;
	}
	
	public void sendDirectInternal(String debugStr,AMFData[] data)
	{
		sendDirectInternal(debugStr, data, getEncodingForData(data));
	}
	
	/**
	 * Serializes the method name followed by the data items. A positive targetEncoding adds a
	 * single zero prefix byte and sets the context's target encoding. The bytes are queued for
	 * processSendDirectMessages, and the client's doIdle then runs at once, which needs the client
	 * to be a Client.
	 */
	public void sendDirectInternal(String debugStr,AMFData[] data,int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(debugStr));
		
		if(data != null)
		{	
			for (int x = 0; x < data.length; x++)
				list.add(data[x]);
		}
		
		byte[] encodingBytes=null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			// single zero prefix byte when serializing with a target encoding
			encodingBytes = new byte[]{0};
			ctx.setTargetEncoding(targetEncoding);
		}

		byte[] bytes = list.serialize(ctx, encodingBytes);
		queueSendDirectMessage(new SendDirectMessage(bytes,targetEncoding));
		IClient c = getClient();
		if(c != null)
			((Client)c).doIdle();
			
	}
	
	/**
	 * Creates the list on first use and appends, so messages keep the order in which they were
	 * queued.
	 */
	private final void queueSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(sendDirectLock)
		{
			if(sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();			
			sendDirectMessages.add(sdm);
		}
	}
	
	/**
	 * Reports pending messages through the list being non-null, which holds because the drain sets
	 * the list back to null.
	 */
	public boolean isSendDirectMessages()
	{
		boolean ret = false;
		synchronized(sendDirectLock)
		{
			ret = sendDirectMessages != null;
		}
		return ret;		
	}
	
	/**
	 * Runs only between data packets: dataMissing 0 means received bytes equal the expected size,
	 * and dataMissing equal to dataSize means none of the current packet has arrived. With size
	 * 100 and 30 bytes in, dataMissing is 70 and nothing is sent. The queue is swapped out under
	 * sendDirectLock, so callbacks run without that lock held and new messages can be queued
	 * meanwhile.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if(dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> list = null;
			synchronized(sendDirectLock)
			{
				if(sendDirectMessages != null)
				{
					list = new ArrayList<SendDirectMessage>();
					list.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if(list != null)
			{
				// Read once, so every message drained in this pass carries the same timecode.
				long timecode = Math.max(getAudioTC(), getVideoTC());

				for(SendDirectMessage sdm : list)
				{
					// Messages queued with a positive encoding become type 15, the rest type 18.
					// Setting the size to the message length and then adding that many bytes
					// brings dataBytes from 0 to exactly the size, which resets it to 0 for the
					// next message.
					int dataType = sdm.targetEncoding > 0 ?  15: 18;
					setDataType(dataType);
					setDataTC(timecode,true);
					setDataSize(sdm.bytes.length);
					startDataPacket();					
					addDataData(sdm.bytes, 0, sdm.bytes.length);	
					
					RequestFunction f = new RequestFunction();
					f.setSize(sdm.bytes.length);
					f.setSrc(getSrc());
					f.setType(dataType);
					f.setTimecode(timecode);
					f.setWmsNumber(0);
					f.addData(sdm.bytes, 0, sdm.bytes.length);
					
					handleCallback(f);

				}
				
				list.clear();
				list = null;
			}

		}
	}
	
	/**
	 * Wraps a raw buffer as a RequestFunction for handleCallback without touching the stream's
	 * data counters or timecodes.
	 */
	public void sendDataToCallback(int dataType,long timecode, byte[] buf, int offset, int size)
	{
		RequestFunction f = new RequestFunction();
		f.setSize(size);
		f.setSrc(getSrc());
		f.setType(dataType);
		f.setTimecode(timecode);
		f.setWmsNumber(0);
		f.addData(buf, offset, size);
		
		handleCallback(f);		
	}
	
	/**
	 * Same conversion as sendDirect, but the message goes out immediately through sendInternal
	 * instead of waiting in the queue.
	 */
	public void sendAMF3(String debugStr,Object... params)
	{
		sendInternal(debugStr, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String debugStr,Object... params)
	{
		sendInternal(debugStr, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String debugStr)
	{
		sendInternal(debugStr, null, 3);
	}

	public void send(String debugStr)
	{
		sendInternal(debugStr, null);
	}

	public void sendInternal(String debugStr,AMFData[] data)
	{
		sendInternal(debugStr,data, getEncodingForData(data));
	}
	
	/**
	 * Unlike sendDirectInternal this sends at once: the serialized bytes go to the parent map's
	 * broadcasePlayMessage with timecode 0. The same bytes are then passed to handleCallback
	 * stamped with the larger of the audio and video timecodes, with the request type set to the
	 * targetEncoding value itself.
	 */
	public void sendInternal(String debugStr,AMFData[] data,int targetEncoding)
	{
		MediaStreamMap msm = parent;
		
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(debugStr));
		
		if(data != null)
		{	
			for (int x = 0; x < data.length; x++)
				list.add(data[x]);
		}
		
		byte[] encodingBytes=null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			// single zero prefix byte when serializing with a target encoding
			encodingBytes = new byte[]{0};
			ctx.setTargetEncoding(targetEncoding);
		}

		byte[] bytes = list.serialize(ctx, encodingBytes);
		msm.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(bytes), targetEncoding);
		
		long timecode = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction f = new RequestFunction();
		f.setSize(bytes.length);
		f.setSrc(getSrc());
		f.setType(targetEncoding);
		f.setTimecode(timecode);
		f.setWmsNumber(0);
		f.addData(bytes, 0, bytes.length);
		handleCallback(f);
	}

	/**
	 * Marks the stream closed, closes the player if any, and then calls the reset hook; unlike
	 * shutdown, the player reference is kept.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * The receive settings lock on the instance itself rather than on lock, so they never wait on
	 * name or timecode access.
	 */
	public boolean isReceiveAudio()
	{
		boolean ret = false;
		synchronized(this)
		{
			ret = receiveAudio;
		}
		return ret;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		boolean ret = false;
		synchronized(this)
		{
			ret = receiveVideo;
		}
		return ret;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		int ret = 0;
		synchronized(this)
		{
			ret = receiveVideoFPS;
		}
		return ret;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConn)
	{
		netConnection = netConn;
	}

	/**
	 * Only messages whose first item has type 2 are dispatched, with that item's value cast to
	 * String as the method name. The handler registered under that name runs first, then each
	 * listener from a copy of callbackListeners taken under its lock, so listeners may add or
	 * remove themselves during dispatch. Each handler's exception is logged and the remaining
	 * handlers still run. Messages whose first item has another type are ignored.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList message = request.getMessage();
		AMFData inputCallback = message.get(0);
		int inputType = inputCallback.getType();
		if (inputType == 2)
		{
			String methodName = (String) inputCallback.getValue();

			IMediaStreamCallback callback = null;
	
			synchronized(callbacks)
			{
				callback = callbacks.get(methodName);
			}
			
			if (callback != null)
			{
				try
				{
					callback.onCallback(this, request, message);
				} catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 119 - 69), ex);
				}
			}
			
			List<IMediaStreamCallback> callbackList = null;
			synchronized(callbackListeners)
			{
				if(callbackListeners.size() > 0)
				{
					callbackList = new ArrayList<IMediaStreamCallback>();
					callbackList.addAll(callbackListeners);
				}
			}
			
			if(callbackList != null)
			{
				for(IMediaStreamCallback cb : callbackList)
				{
					try
					{
						cb.onCallback(this, request, message);
					} catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 116 - 110), ex);
					}			
				}
			}
		}

	}
	
	/**
	 * Backed by a set, so adding the same listener twice keeps a single entry.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}
	
	public void unregisterCallback(String methodName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(methodName);
		}
	}

	public void registerCallback(String methodName, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(methodName, callback);
		}
	}
	
	/**
	 * Removal goes by the fixed method name, so the callback argument is not compared and
	 * whichever handler holds that name is removed; unregisterOnPlayStatus works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.copyValueOf("", 3 * 37));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.split(102 + 49, ""), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.split(51 - 18, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.copyValueOf("", 275 / 65), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		boolean isEmpty = false;
		synchronized(h264SEIListeners)
		{
			isEmpty = h264SEIListeners.size() <= 0;
		}
		return isEmpty;
	}

	/**
	 * Dispatches over a snapshot of the listener set. There is no try/catch here, unlike the other
	 * notify methods, so an exception from one listener reaches the caller and the remaining
	 * listeners are skipped.
	 */
	public void notifyVideoH264Packet(AMFPacket amfPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}
		
		// dispatch to listeners
		for(IMediaStreamH264SEINotify listener : listeners)
			listener.onVideoH264Packet(this, amfPacket, seiMessages);				
	}
	
	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.add(listener);		
		}
	}
	
	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.remove(listener);		
		}		
	}

	/**
	 * Returns null rather than an empty list when there are no listeners; notifyLivePacket checks
	 * for null.
	 */
	private final List<IMediaStreamLivePacketNotify> getLivePacketListenerCopy()
	{
		List<IMediaStreamLivePacketNotify> ret = null;
		
		synchronized (livePacketListeners)
		{
			if(livePacketListeners.size() > 0)
				ret = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}
		return ret;
	}
	
	/**
	 * Each listener runs in its own try/catch; a failure is logged with the stream's context
	 * string and the loop moves on.
	 */
	public void notifyLivePacket(AMFPacket amfPacket)
	{
		List<IMediaStreamLivePacketNotify> listeners = getLivePacketListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamLivePacketNotify listener : listeners)
			{
				try
				{
					listener.onLivePacket(this, amfPacket);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 39 * 11)+getContextStr()+JSON.copyValueOf("", 40 - 38), e);
				}					
			}
		}		
	}
	
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * The three overloads add to the same set; the notify methods later test each entry with
	 * instanceof to decide which extra callbacks it receives.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * Snapshot taken under lock, null when empty, so listeners added or removed during a
	 * notification take effect from the next one.
	 */
	private final ArrayList<IMediaStreamActionNotify> getActionListenerCopy()
	{
		ArrayList<IMediaStreamActionNotify> ret = null;
		
		synchronized (actionListeners)
		{
			if(actionListeners.size() > 0)
				ret = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		return ret;		
	}

	public void notifyActionPlay(String streamName, double streamStart, double streamEnd, int switchType)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onPlay(this, streamName, streamStart, streamEnd, switchType);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 401 / 120)+getContextStr()+JSON.copyValueOf("", 69 + 42), e);						
				}
			}
		}
	}

	public void notifyActionPause(boolean pause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onPause(this, pause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.split(63 * 27, "")+getContextStr()+JSON.copyValueOf("", 15 * 57), e);
				}
			}
		}
	}
	
	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive onPauseRaw, and the others are
	 * skipped; notifyActionOnMetaData follows the same rule, while the codec-info notifications
	 * need IMediaStreamActionNotify3.
	 */
	public void notifyActionPauseRaw(boolean pause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					if(n instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)n).onPauseRaw(this, pause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 66 - 65)+getContextStr()+Base64.split(14 + 76, ""), e);
				}
			}
		}		
	}

	public void notifyActionSeek(double timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onSeek(this, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 116 + 3)+getContextStr()+Base64.split(32 - -37, ""), e);
				}
			}
		}		
	}

	public void notifyActionPublish(String streamName, boolean isLive, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onPublish(this, streamName, isLive, append);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 15 + 79)+getContextStr()+JSON.copyValueOf("", 99 - 45), e);
				}
			}
		}		
	}

	public void notifyActionUnPublish(String streamName, boolean isLive, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onUnPublish(this, streamName, isLive, append);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.split(61 * 25, "")+getContextStr()+JSON.copyValueOf("", -4 - -48), e);					
				}
			}
		}		
	}

	public void notifyActionOnMetaData(AMFPacket packet)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					if(n instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)n).onMetaData(this, packet);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", -46 - -3)+getContextStr()+JSON.copyValueOf("", 132 / 32), e);
				}
			}
		}				
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					if(n instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)n).onCodecInfoVideo(this, videoCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.split(61 * 35, "")+getContextStr()+Base64.split(64 + 106, ""), e);
				}
			}
		}		
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					if(n instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)n).onCodecInfoAudio(this, audioCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 1154 / 209)+getContextStr()+JSON.copyValueOf("", -55 - -22), e);
				}
			}
		}		
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = getActionListenerCopy();
		if(listeners != null)
		{
			for(IMediaStreamActionNotify n : listeners)
			{
				try
				{
					n.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.split(27 - 5, "")+getContextStr()+Base64.split(23 * 7, ""), e);
				}
			}
		}		
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Pass-throughs to mediaIOPerformance that return whatever its increment methods return.
	 */
	public long incrementMediaOutBytes(long bytes,long bytesWireLevel)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes,bytesWireLevel);
	}

	public long incrementMediaLossBytes(long bytes,long bytesWireLevel)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes,bytesWireLevel);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);		
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Concatenates the vhost name, application name, a fixed marker that differs between play and
	 * non-play streams, the application instance name and the stream name; needs parent and its
	 * vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay?JSON.copyValueOf("", 26 - -5):Base64.split(45 * 59, ""))+""+parent.getAppInstanceName()+""+name;
	}

	public abstract void publish();
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	public abstract void trim();
	
	/**
	 * All four file lookups delegate to the application instance's stream file mapper and pass the
	 * stream itself.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String streamName, String baseDir, String pathSep)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this,streamName,baseDir,pathSep);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamName, String baseDir, String pathSep)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this,streamName,baseDir,pathSep);
	}
	
	/*
	 * returns read, write, audio sample and video sample access for the stream name,
	 * each granted when its access list is empty or one of its entries prefixes the name
	 */

	public boolean[] getAccess(IClient rc, String streamName)
	{
		// Each access string is split on its own fixed separator, entries are trimmed and empty
		// ones skipped, and the first entry that is a prefix of streamName grants access. With
		// entries "live" and "vod", the name "vod/clip" passes through the second entry and
		// "other" is denied. Matching is case sensitive, as startsWith is.
		boolean access[] = new boolean[4];
		String readAccess = rc.getStreamReadAccess();
		String writeAccess = rc.getStreamWriteAccess();
		String audioSampleAccess = rc.getStreamAudioSampleAccess();
		String videoSampleAccess = rc.getStreamVideoSampleAccess();

		if (readAccess.equals(""))
			access[0] = true; // no restriction
		else if (!readAccess.equals(""))
		{
			access[0] = false;
			String[] tokens = readAccess.split(JSON.copyValueOf("", -61 - 1));
			int i = 0;
			for (; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0 && streamName.startsWith(token))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
			access[0] = false;

		if (writeAccess.equals(""))
			access[1] = true; // no restriction
		else if (!writeAccess.equals(""))
		{
			access[1] = false;
			String[] tokens = writeAccess.split(JSON.copyValueOf("", 392 / 81));
			int i = 0;
			for (; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0 && streamName.startsWith(token))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
			access[1] = false;

		if (audioSampleAccess.equals(""))
			access[2] = true; // no restriction
		else if (!audioSampleAccess.equals(""))
		{
			access[2] = false;
			String[] tokens = audioSampleAccess.split(Base64.split(416 / 103, ""));
			int i = 0;
			for (; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0 && streamName.startsWith(token))
				{
					access[2] = true;
					break;
				}
			}
		}
		else
			access[2] = false;

		if (videoSampleAccess.equals(""))
			access[3] = true; // no restriction
		else if (!videoSampleAccess.equals(""))
		{
			access[3] = false;
			String[] tokens = videoSampleAccess.split(Base64.split(3 * 21, ""));
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0 && streamName.startsWith(token))
				{
					access[3] = true;
					break;
				}
			}
		}
		else
			access[3] = false;

		return access;
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Falls back to the client's generic response object for 3 when no stream-specific one exists;
	 * with no client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
			{
				amfObj = client.getResponseAMFObj(3);
			}
		}

		return amfObj;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes the elapsed time divided by 1000 as a Double global log value.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.split(96 + 53, ""), new Double(elapsedTime.getTime() / 1000.0));
		
	}
	
	/**
	 * Removes thirteen global log keys, each listed once below.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 46 - -27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(14 - -23, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 119 + 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(3 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 765 / 159));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 304 / 59));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 911 / 173));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(43 - 40, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(-39 + 65, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(55 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 33 * 51));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 37 - 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(51 * 35, ""));								
	}
	
	/**
	 * Publishes the output and input byte totals, src and name as global log values. The full name
	 * starts as the client URI, followed by the name when the name is non-empty. A non-empty query
	 * string is published under two keys and appended to the full name; otherwise those keys are
	 * removed, so a query from an earlier call is not logged again. Play streams also let their
	 * player publish its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.split(19 - 5, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 37 * 55), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.split(-25 - 21, ""), getSrc());			

		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 31 * 37), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 63 - -10), getName());
		IClient c = getClient();
		String fullName = getName();
		if(fullName == null)
			fullName = "";
		fullName = (c == null ? "" : c.getUri()) + (fullName.length() > 0 ? ""+getName() : "");
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 750 / 189), fullName);
		if(queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.split(-12 - 43, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.split(19 - -44, ""), queryStr);
			fullName += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(25 * 17, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(53 - -21, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 97 - 33), fullName);
	
		if(isPlay())
		{
			if(player != null)
				player.updateLoggingValues();			
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Length and size come from the player only for play streams that have one; otherwise both
	 * report 0.
	 */
	public double length()
	{
		double ret = 0;
		if(isPlay && player != null)
			ret = player.length();
		return ret;
	}
	
	public long size()
	{
		long ret = 0;
		if(isPlay && player != null)
			ret = player.size();
		return ret;
	}
	
	/**
	 * Deletes the read-side file when it exists; an exception from delete is logged rather than
	 * thrown.
	 */
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if(streamFile != null && streamFile.exists())
		{
			try
			{
				streamFile.delete();					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 32 - 34), e);
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider mdp)
	{
		metaDataProvider = mdp;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Codec configuration storage is left to subclasses; the base keeps nothing and returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession session)
	{
		this.httpStreamerSession = session;
	}

	public void flush()
	{
		
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer)
	{
		return null;
	}
	
	/**
	 * Combines the client id and src when a client is attached, otherwise src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
		if(player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);		
	}
	
	/**
	 * -1 means no codec id is known; the matching setters do nothing in the base.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		
	}
	
	/**
	 * The base version reports ready whatever the arguments are.
	 */
	public boolean isPublishStreamReady(boolean allowZeroLength, boolean allowKeyFrameLimit)
	{
		return true;
	}
	
	/**
	 * Prefixes the application instance's context string when one exists; needs parent.
	 */
	public String getContextStr()
	{
		String ctxStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			ctxStr = appInstance.getContextStr()+""+ctxStr;
		
		return ctxStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}
	
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		
		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);		
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Looks in the same map as getLiveStreamDvr; both return null until putDvrRecorder has created
	 * the map.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String packetizerId)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvr = dvrMap.get(packetizerId);
		}
		return dvr;
	}

	
	private final void initDvrMap()
	{
		if(dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();		
	}

	/**
	 * Returns a fresh copy taken under dvrLock, so callers can iterate or change it without
	 * affecting the stream's map; empty when no recorders exist.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{		
		Map<String, ILiveStreamDvrRecorder> dvrRet = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvrRet.putAll(dvrMap);
		}
		
		return dvrRet;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String packetizerId)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvr = dvrMap.get(packetizerId);
		}
		return dvr;
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String packetizerId)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvr = dvrMap.remove(packetizerId);
		}
		return dvr;
	}

	/**
	 * Creates the map on first use; an existing entry for the same id is replaced.
	 */
	public void putDvrRecorder(String packetizerId, ILiveStreamDvrRecorder dvr)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(packetizerId, dvr);
		}
	}
	
	/**
	 * Called only with transcoderLock held, as initDvrMap is only called with dvrLock held.
	 */
	private final void initTranscoderMap()
	{
		if(transcoderMap == null)
		{
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Same copy semantics as getLiveStreamDvrs, taken under transcoderLock.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderRet = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				transcoderRet.putAll(transcoderMap);
		}
		
		return transcoderRet;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				transcoder = transcoderMap.get(transcoderId);
		}
		return transcoder;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				transcoder = transcoderMap.remove(transcoderId);
		}
		return transcoder;
	}
	
	public void putLiveStreamTranscoder(String transcoderId, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(transcoderId, transcoder);
		}		
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}

	/**
	 * Empty hooks for extra packet data; subclasses override them to keep it.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
	}

	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
}
