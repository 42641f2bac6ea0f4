/*
 * Reads H.264 media stored in an atom-structured container (moov, trak, mdia, minf and stbl atoms)
 * and turns its samples into chunked media messages for one stream. init creates the random-access
 * readers. open parses the container into a QTMediaContainer, builds an H264Cursor over the chosen
 * video, audio and data tracks, and has readMetadata serialize one AMF metadata message. seek,
 * setStreamPosition and rewind then move or describe that cursor. The writePackets variants,
 * writeGeneratedKeyFrame and writePacketsFastPlay walk the cursor under lock and fetch each
 * sample's bytes through getReadAheadPacket, which batches file reads into H264ReadAheadRequest
 * jobs run on the virtual host's IO scheduler; output goes through directOutput or into AMFPacket
 * objects, with codec configuration messages inserted whenever a sample's description index
 * changes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Implements IQTDataDataToAMF itself, so data-track samples in read-ahead batches are converted by
 * dataDataToAMF below until a caption cursor replaces that handler.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Passed as the first format argument of the warning logged when no captions delegate can be
	 * created.
	 */
	private static final Object formatLabel = JSON.copyValueOf("", 96 + 74);
    private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;
	public static final String H264_DATATYPE_3GPP = "";
	
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it without a null check.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	protected Object lock = new Object();	// inner lock in read packet routines.  lock used by application is on stream object. 
		
	protected String mediaReaderType = JSON.copyValueOf("", 194 / 57);
	protected String mediaReaderExt = Base64.split(18 + 118,"");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.copyValueOf("", 54 - 32);
    /**
     * Non-null only after open parsed the media successfully; isOpen tests this field, and seek,
     * rewind and the writers return early while it is null.
     */
    protected QTMediaContainer container = null;
	/**
	 * Playback position over the video, audio and data samples, shared by every writer and by
	 * seek. open replaces it with an H264CursorCaptionProvider when a caption provider was found.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructors in open; debugPackets builds its own cursor with type
	 * 1 instead, so the two never share a position.
	 */
	protected int cursorType = 2;
	
	protected H264Cursor cursorReadAhead = null;	// read ahead cursor.  
	protected H264ReadAheadRequest currReadAhead = null;	// current read ahead request.  
	protected H264ReadAheadRequest nextReadAhead = null;	// next read ahead read
	protected boolean cacheReadAhead = false;				// if true completed read ahead requests are kept for reuse
	protected Object readAheadLock = new Object();
	/**
	 * Completed requests are parked here only when cacheReadAhead is true. tiggerNextReadAhead
	 * takes the first entry, clears it and reuses it instead of allocating a new request.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget for one read-ahead batch. Samples are added until the running total exceeds it,
	 * so a batch can overshoot by up to one sample.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Starts at half of readAheadSize, 32768 bytes, and is passed to every request; setProperties
	 * recomputes it whenever the size changes.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Passed to QTParseContext. With bufferSeekIO it is also the buffered reader's size, with half
	 * of it as the wrapper's second argument.
	 */
	protected int indexBufferSize = 65536;
	/**
	 * readMetadata puts either the display size or the frame size under the same width and height
	 * keys depending on this flag.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Reader for sample payloads, used by read-ahead batches and by the metadata probe; it stays
	 * open until close.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader used for parsing and index access. open closes and nulls it when the parse context
	 * reports no index references.
	 */
	protected IRandomAccessReader metaFileStream = null;
	
	/**
	 * Holds one ByteBuffer wrapping the serialized metadata message built by readMetadata; null
	 * before open and after close.
	 */
	protected List metaData = null;
	
	/**
	 * Milliseconds. It stays -1 until readMetadata computes it; while it is negative, getDuration
	 * parses the media again on its own.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor in open and reset to -1 by close. writePackets uses
	 * videoSampleCount to recognise the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * Scratch buffer that holds chunk headers and payload prefixes. checkWorkBuffer only ever
	 * grows it, and both directOutput variants write into it, so every write on this reader shares
	 * it.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-packet values reused by the write loops: index 0 holds the message type, 1 the payload
	 * size filled in by directOutput, 2 the timecode (absolute or delta) and 3 the first payload
	 * byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * Set together by startPlayback. writeGeneratedKeyFrame reads doSendEnhanceSeek once and
	 * clears it, so the enhanced seek commands go out for only one generated key-frame call per
	 * startPlayback.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Makes open log only the first failure for this reader; nothing shown here resets it.
	 */
	protected boolean errorReported = false;
	
	/**
	 * Leading byte of every audio payload, as returned by getFirstByte. The default 175 is 0xAF,
	 * the same byte sendAudioTrakData and getAudioCodecConfigPacket write before codec config.
	 * readMetadata may replace it together with audioExtraSize and audioCodec.
	 */
	protected int audioType = 175;
	/**
	 * Number of prefix bytes written before each audio sample's data. The default 2 is the first
	 * byte plus a packet-kind byte of 1; readMetadata switches to 1 for the alternative audio
	 * kinds it detects.
	 */
	protected int audioExtraSize = 2;
	
	protected String randomAccessReaderClass = Base64.split(56 + 29,"");
	protected String randomAccessReadOptimizerClass = Base64.split(55 * 43,"");
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Low nibble of every video first byte and of the config and command messages. readMetadata
	 * raises it from 7 to 12 when the video sample types match either of two names.
	 */
	protected int videoCodec = 7;
	/**
	 * Exposed by getAudioCodec. The AMFPacket writer sends audio codec config packets only while
	 * this is 10.
	 */
	protected int audioCodec = 10;
	
	protected boolean openAudioTrack = true;		// true - audio track is added if it exists.  false - no audio track added
	protected boolean openVideoTrack = true;		// true - video track is added if it exists.  false - no video track added
	protected int trackIndexVideo = 0;				// index of video track.  Always a value of 0 when there is only one video track in the media file. 
	protected int trackIndexAudio = 0;				// index of audio track.  Always a value of 0 when there is only one audio track in the media file.
	protected int trackIndexData = -1;				// index of data track.  Always a value of 0 when there is only one data track in the media file.  -1 means no data track specified.
	protected String trackDataCharSet = Base64.split(723 / 176,"");	// character set for data track
	
	/**
	 * Sample number of the data sample whose fields readMetadata merged into the metadata message,
	 * or -1. Every writer skips that sample so its content is not sent a second time.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses through a separate buffered reader instead of reading the index
	 * directly through metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Given to each newly allocated read-ahead request for converting data samples.
	 * tiggerNextReadAhead replaces it with the caption cursor when a caption provider exists.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	/**
	 * On by default. init lets four property lookups override it in turn, so a timed-text setting
	 * beats the matching application setting.
	 */
	protected boolean captionsEnabled = true;
	/**
	 * Created at most once per reader by initTimedTextDelegates. It stays null when creation
	 * fails, which leaves captionProvider null as well.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.split(25 * 9,"");
	/**
	 * Language key and AMF provider chosen from the delegate's language map. While captionProvider
	 * is set, open and tiggerNextReadAhead use caption-provider cursors and readMetadata lists
	 * caption tracks.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;

	/**
	 * Names of the query parameters that createTimedTextRequest reads from the stream's query
	 * string; init may replace both from properties.
	 */
	protected String captionLanguageQueryParameter = Base64.split(8 + 114,"");
	protected String captionFilenameQueryParameter = Base64.split(46 - 21,"");
	
	/**
	 * Read by internalSeek. When true the reported start time is the video sample's time; when
	 * false it is the earlier of the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * When true, readMetadata adds audio and video datarate entries computed from total track
	 * sizes and durations.
	 */
	protected boolean calculateDatarate = false;

	/**
	 * Time in milliseconds of the last logged write error, or -1 before any; the write methods
	 * consult it before logging.
	 */
	protected long reportDirectOutputError = -1L;
	
    public MediaReaderH264()
    {
    	// Five slots are allocated, while the write loops here use indices 0 to 3.
    	this.chunkHeaderValues = new int[5];
    }
    
	/**
	 * Reads tuning values from properties, each falling back to its current value when the key is
	 * absent. Call it before open for the sizes to affect parsing and read-ahead.
	 */
	public void setProperties(WMSProperties props)
	{
		this.readAheadSize = props.getPropertyInt(Base64.split(599 / 107,""),this.readAheadSize);
		// Resetting the trigger to half the new size before reading its own key lets an explicit
		// trigger win while a size alone still moves the trigger; for example a size of 131072
		// gives a trigger of 65536.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = props.getPropertyInt(JSON.copyValueOf("", 59 - 63),this.readAheadTrigger);
		this.indexBufferSize = props.getPropertyInt(JSON.copyValueOf("", 527 / 85),this.indexBufferSize);
		this.cacheReadAhead = props.getPropertyBoolean(Base64.split(27 * 55,""),this.cacheReadAhead);
		this.randomAccessReaderClass = props.getPropertyStr(Base64.split(14 + 71,""),this.randomAccessReaderClass);
		this.randomAccessReadOptimizerClass = props.getPropertyStr(JSON.copyValueOf("", 4 - -19),this.randomAccessReadOptimizerClass);
		this.useDisplaySize = props.getPropertyBoolean(JSON.copyValueOf("", 52 - 5),this.useDisplaySize);
		// bufferSeekIO is read from two keys, and the second lookup overrides the first when both
		// are present.
		this.bufferSeekIO = props.getPropertyBoolean(Base64.split(59 * 37,""),this.bufferSeekIO);
		this.bufferSeekIO = props.getPropertyBoolean(JSON.copyValueOf("", -27 - -33),this.bufferSeekIO);
		this.onSeekUseVideoTimecode = props.getPropertyBoolean(JSON.copyValueOf("", -100 + 125),this.onSeekUseVideoTimecode);
		this.calculateDatarate = props.getPropertyBoolean(JSON.copyValueOf("", -53 - -55),this.calculateDatarate);
		
	    // The debug strings are concatenated only when debug logging is enabled.
	    if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
	    {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", 833 / 199) + this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", -7 - -25) + this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", 3 + 107) + this.indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.split(-56 - 45,"") + this.randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", -39 - -6) + this.randomAccessReadOptimizerClass);
	    }
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Binds the reader to its application and stream and creates the two random-access readers
	 * without opening them. Caption settings are read from application properties and then from
	 * timed-text properties, with later lookups overriding earlier ones. It ends by notifying the
	 * application instance, so appInstance must not be null.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as the lock makes the write loops synchronize on the same monitor the
		// application holds on the stream; with a null stream the private lock object stays in
		// use.
		this.lock = this.stream != null?this.stream:this.lock;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// Two separate readers over the same media keep independent positions, one for index reads
		// and one for sample payload reads.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);

		WMSProperties wmsTimedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties wmsProperties = appInstance.getProperties();
		
		// Each getPropertyBoolean call returns the current value when its key is missing, so the
		// last key present wins.
		this.captionsEnabled = wmsProperties.getPropertyBoolean(Base64.split(1269 / 223,""), this.captionsEnabled);
		this.captionsEnabled = wmsTimedTextProperties.getPropertyBoolean(Base64.split(47 - 29,""), this.captionsEnabled);
		this.captionsEnabled = wmsProperties.getPropertyBoolean(Base64.split(623 / 187,""), this.captionsEnabled);
		this.captionsEnabled = wmsTimedTextProperties.getPropertyBoolean(JSON.copyValueOf("", 41 * 41), this.captionsEnabled);

		// The delegate class and both query-parameter names follow the same precedence: the
		// timed-text property, when present, replaces the application property.
		this.captionsDelegateClass = wmsProperties.getPropertyStr(Base64.split(-13 - -23,""), this.captionsDelegateClass);
		this.captionsDelegateClass = wmsTimedTextProperties.getPropertyStr(Base64.split(27 - -31,""), this.captionsDelegateClass);

		this.captionLanguageQueryParameter = wmsProperties.getPropertyStr(JSON.copyValueOf("", 218 / 33), this.captionLanguageQueryParameter);
		this.captionLanguageQueryParameter = wmsTimedTextProperties.getPropertyStr(JSON.copyValueOf("", 51 * 45), this.captionLanguageQueryParameter);
		
		this.captionFilenameQueryParameter = wmsProperties.getPropertyStr(Base64.split(2 + 45,""), this.captionFilenameQueryParameter);
		this.captionFilenameQueryParameter = wmsTimedTextProperties.getPropertyStr(JSON.copyValueOf("", 23 * 35), this.captionFilenameQueryParameter);
		
		this.appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Used as the context prefix in error logs; its first part is empty when there is no
	 * application instance.
	 */
	public String getContextStr()
	{
		return (this.appInstance!=null?this.appInstance.getContextStr():"")+""+this.mediaExtension+""+this.mediaName;
	}
	
	/**
	 * Builds a caption request from the stream's query string and creates the captions delegate.
	 * readMetadata calls this during open, before the track list is built.
	 */
	protected void initTimedTextOnOpen()
	{
		if (this.captionsEnabled)
		{
			String queryStr = null;
			if (this.stream!=null)
				queryStr = this.stream.getQueryStr();
			
			// With a null stream the query string stays null and is handed to
			// HTTPUtils.splitQueryStr as is.
			this.captionRequest = createTimedTextRequest(HTTPUtils.splitQueryStr(queryStr));
			initTimedTextDelegates(this.captionRequest);
		}
	}
	
	/**
	 * Creates the captions delegate only once; a later call finds the delegate present and does
	 * nothing. After indexing timed text it asks for caption languages and keeps the first
	 * provider, in the map's iteration order, that implements ITimedTextProviderAMF, with its key
	 * as captionLanguage.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (this.captionsEnabled)
		{
			if (this.captionsDelegate == null)
			{
				// The delegate receives a media reader context carrying the same reader class,
				// paths, stream and request, so it can locate caption sources next to the media.
				this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, captionRequest), this.captionsDelegateClass);
				if (this.captionsDelegate == null)
				{
					// When no delegate can be built, the reader continues without captions and
					// captionProvider stays null.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(48 + 97,""),formatLabel, this.captionsDelegateClass));
					return;
				}
				this.captionsDelegate.indexTimedText();
				
				// Providers that are not AMF-capable are passed over; when none qualifies,
				// captionProvider remains null.
				Map map = this.captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
				if (map!=null && !map.isEmpty())
				{
					Iterator it = map.keySet().iterator();
					while (it.hasNext())
					{
						String key = (String)it.next();
						IVODTimedTextProvider provider = (IVODTimedTextProvider)map.get(key);
						if (provider instanceof ITimedTextProviderAMF)
						{
							this.captionProvider = (ITimedTextProviderAMF)provider;
							this.captionLanguage = key;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Opens both readers, parses the container and prepares the cursor and metadata, all under
	 * lock so writers never see a half-built cursor. The mediaName argument is not used; the field
	 * set by init is. Failures are logged once and leave container null, so callers test isOpen
	 * rather than catching exceptions.
	 */
	public void open(String basePath, String mediaName)
	{
		synchronized(lock)
		{
			// Reopening goes through close first, which resets state and sends the close
			// notification before the new open.
			if (this.metaFileStream.isOpen())
				this.close();
	
			try
			{
				// A failure here is only logged; the isOpen test below then decides whether
				// parsing takes place.
				this.metaFileStream.open();
				this.videoFileStream.open();
			}
			catch (Exception e)
			{
				if (!this.errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.split(-75 + 111,""),(this.appInstance!=null?this.appInstance.getContextStr():""), basePath, this.mediaName),e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,JSON.copyValueOf("", 59 - -51)+e.toString(), null, JSON.copyValueOf("", -48 - -20), "", 404, this.mediaName,e);
					this.errorReported = true;
				}
			}
			
			QTParseContext parseContext = null;
			
			IRandomAccessReader metaFileStreamRAO = null;
			IRandomAccessReader metaFileStreamR = null;
			
			if (this.metaFileStream != null && this.metaFileStream.isOpen())
			{
				try
				{
					// Cached file length; close resets it to 0.
					this.length = this.metaFileStream.length();
					
					parseContext = new QTParseContext();
					// The stream must be non-null at this point, because its client id is stored
					// in the parse context.
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(this.openAudioTrack);
					parseContext.setParseVideoTrack(this.openVideoTrack);
					parseContext.setIndexFilePtr(this.metaFileStream);

					metaFileStreamR = this.metaFileStream;
					metaFileStreamRAO = null;
					// With bufferSeekIO a fresh reader is wrapped in
					// ScheduledRandomAccessReaderWrapper, for example with 65536 and 32768 as size
					// arguments. If the extra reader or the wrapper fails to open, parsing falls
					// back to metaFileStream.
					if (this.bufferSeekIO)
					{
						metaFileStreamR = null;
						try
						{
							metaFileStreamRAO = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, this.mediaName, this.mediaExtension, this.stream);
							metaFileStreamRAO.open();
						}
						catch(Exception e)
						{
							metaFileStreamRAO = null;
						}
						
						try
						{
							if (metaFileStreamRAO!=null)
							{
								metaFileStreamR = new ScheduledRandomAccessReaderWrapper(this.stream, metaFileStreamRAO, this.indexBufferSize, this.indexBufferSize/2);
								metaFileStreamR.open();
							}
						}
						catch (Exception e)
						{
							metaFileStreamR = null;
						}
							
						if (metaFileStreamR==null)
							metaFileStreamR = this.metaFileStream;
					}

					// Parses atoms over the chosen reader's full length. The parse context still
					// names metaFileStream as its index reader, so index references point at
					// metaFileStream whichever reader did the parsing.
					this.container = QTUtils.parseQTMediaContainer(metaFileStreamR, metaFileStreamR.length(), parseContext);
					
					// The temporary readers are closed right after parsing; nulling them keeps the
					// cleanup after the outer try from closing them a second time.
					if (bufferSeekIO)
					{
						try
						{
	    	    			if (metaFileStreamR!=null)
	    	    				metaFileStreamR.close();
	    	    			metaFileStreamR = null;
						}
						catch (Exception e)
						{
						}

						try
						{
							if (metaFileStreamRAO!=null)
								metaFileStreamRAO.close();
	        	    		metaFileStreamRAO = null;
						}
						catch (Exception e)
						{
						}
												
					}
					
					if (this.container != null)
					{
						// The open notification is sent before the cursor and metadata exist.
						this.appInstance.notifyMediaReaderOpen(this, this.stream);
						// A trackIndexData of -1 is passed through unchanged here; readMetadata
						// later turns -1 into 0.
						QTAtomtrak videoTrak = this.container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = this.container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = this.container.getMoovAtom().getDataTrack(trackIndexData);
						
						this.cursor = new H264Cursor(videoTrak,audioTrak,dataTrak,this.cursorType);
						if (this.cursor!=null)
						{
							this.videoSampleCount = this.cursor.getVideoSampleCount();
							this.audioSampleCount = this.cursor.getAudioSampleCount();
							this.dataSampleCount = this.cursor.getDataSampleCount();
						}
						
						// readMetadata runs against the plain cursor and is where the caption
						// provider gets chosen, so the cursor can only be swapped after it
						// returns.
						readMetadata();
						if (this.captionProvider!=null)
						{
							// The caption cursor takes the provider and language in place of the
							// data track, and the sample counts are refreshed from it.
							this.cursor = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, videoTrak,audioTrak, this.cursorType);
							if (this.cursor!=null)
							{
								this.videoSampleCount = this.cursor.getVideoSampleCount();
								this.audioSampleCount = this.cursor.getAudioSampleCount();
								this.dataSampleCount = this.cursor.getDataSampleCount();
							}

						}
						
						this.appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
						
						// metaFileStream stays open only while the parsed index still references
						// it; otherwise it is closed and nulled here.
						if (parseContext.getIndexRefCount()<=0)
						{
							this.metaFileStream.close();
							this.metaFileStream = null;
						}
					}
					else
					{
						// NO VALID CONTAINER WAS FOUND           
						if (!this.errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,Base64.split(17 * 15,""), null, JSON.copyValueOf("", -3 - 29), "", 500, this.mediaName);
						this.errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (!this.errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,Base64.split(43 * 41,"")+e.toString(),null,JSON.copyValueOf("", 52 + 115),"",404,this.mediaName,e);
					this.errorReported = true;
										
					// A null container makes isOpen false and makes seek, rewind and the writers
					// return early.
					this.container = null;
				}
			}
		
			
			// Repeats the cleanup for the path where parsing threw before the readers could be
			// closed; on the normal path both variables are already null and nothing happens.
			if (bufferSeekIO)
			{
				try
				{
					if (metaFileStreamR!=null)
						metaFileStreamR.close();
					metaFileStreamR = null;
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (metaFileStreamRAO!=null)
						metaFileStreamRAO.close();
					metaFileStreamRAO = null;
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Openness depends only on a parsed container, not on the state of the readers.
	 */
	public boolean isOpen()
	{
		return this.container != null?true:false;
	}
	
	/**
	 * Releases the readers and the cursor and resets the derived state so that open can run again.
	 * metaFileStream may already be null after open dropped it. The final notification needs a
	 * non-null appInstance.
	 */
	public void close()
	{
		this.container = null;
		try
		{
			if (this.videoFileStream != null)
				this.videoFileStream.close();
			if (this.metaFileStream != null)
				this.metaFileStream.close();
			if (this.cursor != null)
				this.cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(-7 + 61,"")+this.getContextStr()+Base64.split(126 + 30,""),e);
		}
		// Clearing metaData, duration and the sample counts makes getDuration reparse and
		// getMetadata return null until the next open.
		this.metaData = null;
		this.duration = -1;
		this.videoSampleCount = -1;
		this.dataSampleCount = -1;
		this.audioSampleCount = -1;
		this.cursor = null;
		this.length = 0;
		this.onMetadataSample = -1;
		// notifyMediaReaderClose is also reached when open reopens the reader.
		this.appInstance.notifyMediaReaderClose(this, this.stream);
	}
	
	/**
	 * Builds the metadata message: a two-item AMF list made of a name and a mixed array. It first
	 * probes leading data samples for embedded metadata, then adds track descriptions, audio and
	 * video properties and the duration, and finally chooses the audio prefix settings. Besides
	 * metaData it sets duration, videoCodec, audioType, audioExtraSize, audioCodec and
	 * onMetadataSample, and it may mark the data track as ended.
	 */
	protected void readMetadata()
	{
		// With no container metaData becomes null and getMetadata returns null.
		if (container == null)
		{
			this.metaData = null;
			return;
		}

		initTimedTextOnOpen();
		
		boolean hasUserDataTrack = false;
		long userDataTrackId = -1;
		
		// A data track chosen through setTrackIndexData is treated as a user data track and its
		// track id is kept for matching below. Otherwise trackIndexData is set to 0 for good,
		// which the later data-track checks and read-ahead batches then use.
		if (this.trackIndexData!=-1)
		{
			hasUserDataTrack = true;
			userDataTrackId = getTrackDataTrackId(this.trackIndexData);
		}
		else
			this.trackIndexData = 0;
		
		// A fresh list on each call, so readMetadata never appends to older metadata.
		this.metaData = new ArrayList<Object>();

    	AMFDataMixedArray mixedArray = new AMFDataMixedArray();
    	
    	QTAtommoov moov = container.getMoovAtom();

    	QTAtomtrak videoTrak = moov.getVideoTrack(this.trackIndexVideo);
    	QTAtomstbl videoStbl = videoTrak==null?null:videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

    	QTAtomtrak audioTrak = moov.getAudioTrack(this.trackIndexAudio);
    	QTAtomstbl audioStbl = audioTrak==null?null:audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();

    	// The probe runs only when the cursor has data samples and the data track's type names
    	// contain either of two markers, as tested by hasDataSampleType.
    	if (this.cursor != null && this.cursor.getDataSampleCount()>0)
    	{
    		boolean hasDataSamples = hasDataSampleType(moov,this.trackIndexData);
    		if (hasDataSamples)
    		{
		    	// The position is saved before the probe and restored after it, so probing does
		    	// not move playback.
		    	IMediaReaderStreamPosition streamPos = this.getStreamPosition();
		    	// Looks at no more than ten samples and stops at the first one stamped after 0 ms,
		    	// so only data at the very start of the media is considered.
		    	for(int ii=0;ii<10;ii++)
		    	{
		        	int type = this.cursor.getCurrentType();
		        	long ts = this.cursor.getTimeMillis();
		        	if (ts > 0)
		        		break;
		        	// 18 and 15 are the two data message types the writers handle; other sample
		        	// types are stepped over.
		        	if (type == 18 || type == 15)
		        	{
		        		try
		        		{
			    			long offset = this.cursor.getFileLoc();
			    			long size = this.cursor.getSize();
			    			if (size>0)
			    			{
				    			// The payload reader is locked so that the seek and the read act
				    			// as one step.
				    			byte[] buff = new byte[(int)size];
				    			int read = 0;
				    			// LOCK AROUND ACCESS TO VIDEO FILE 
				    			synchronized(videoFileStream)
				    			{
					    			this.videoFileStream.seek(offset);
					    			read = this.videoFileStream.read(buff, 0, (int)size);
				    			}
				    			if (read == size)
				    			{
				    				AMFDataList amflst = new AMFDataList(buff);
				    				// AMF type 2 is a string. The list must begin with a name
				    				// string followed by a value; one particular leading name is
				    				// dropped first, and the next name is then compared
				    				// case-insensitively.
				    				if (amflst.size()>1 && amflst.get(0).getType() == 2)
				    				{
				    					if (amflst.getString(0).equals(Base64.split(83 + 3,"")))
				    						amflst.remove(0);
				    					if (amflst.size()>1 && amflst.get(0).getType() == 2 && amflst.getString(0).equalsIgnoreCase(JSON.copyValueOf("", 23 - 33)))
				    					{
				    						int subType = amflst.get(1).getType();
				    						// Type 3 is an AMF object and type 8 an ECMA (mixed)
				    						// array; in both cases each key and value is copied
				    						// into the metadata mixed array.
				    						if (subType == 3 || subType == 8)
				    						{
				    							if (subType == 3)
				    							{
				    								AMFDataObj obj = (AMFDataObj)amflst.get(1);
				    								List<String> keys = obj.getKeys();
				    								for(String k:keys)
				    								{
				    									mixedArray.put(k, obj.get(k));
				    								}
				    							}
				    							else
				    							if (subType == 8)
				    							{
				    								AMFDataMixedArray obj = (AMFDataMixedArray)amflst.get(1);
				    								List<String> keys = obj.getKeys();
				    								for(String k:keys)
				    								{
				    									mixedArray.put(k, obj.get(k));
				    								}
				    								
				    							}
				    							// Recording the sample makes the loop stop and lets
				    							// every writer skip this sample later.
				    							this.onMetadataSample = this.cursor.getSample();
				    						}
				    					}
				    				}
				    			}
			    			}
		        		}
		        		catch (Exception e) {}
		        	}
		        	
		        	// At most one embedded metadata sample is merged; the first match ends the
		        	// probe.
		        	if (this.onMetadataSample >=0)
		        		break;
		        	
		        	this.cursor.moveNextSample();
		        	if (this.cursor.isAtEnd())
		        		break;
		    	}
		    	// Restores audio, video and data positions; a data position of -1 becomes "data at
		    	// end".
		    	this.setStreamPosition(streamPos);
    		}
    	}
    	
    	boolean hasTimedTextTrack = false;
    	

    	// Builds one entry per track that has sample type names, holding language, timescale,
    	// duration and one object per type name. idx ends as the index of the last track that had
    	// type names, and the synthetic caption track below uses idx+1.
    	int trakCount = moov.getTrakCount();
    	AMFDataArray trakLst = new AMFDataArray();
    	int idx = 0;
    	
    	for(int ii=0; ii<trakCount; ii++)
    	{
    		QTAtomtrak currTrak = moov.getTrak(ii);
    		if (currTrak != null)
    		{
    			// Tracks without a language get a fixed default name, so languageStr is never
    			// empty further on.
    			String languageStr = currTrak.getLanguageStr();
    			if (languageStr.length() <= 0)
    				languageStr = Base64.split(127 + 61,"");
    			
    			AMFDataObj trakObj = new AMFDataObj();
    			trakObj.put(JSON.copyValueOf("", -43 - 10), new AMFDataItem(languageStr));
    			trakObj.put(JSON.copyValueOf("", 45 * 41), new AMFDataItem(currTrak.getMdiaAtom().getTimescale()));
    			trakObj.put(Base64.split(1108 / 169,""), new AMFDataItem(currTrak.getMdiaAtom().getDuration()));
    			
    			AMFDataArray dataTypeLst = new AMFDataArray();
    			boolean hasDataTypes = false;
    			
    			List<String> dataTypes;
    			dataTypes = currTrak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
    			for(String dataType:dataTypes)
    			{
    				// idx is updated before the timed-text check, so even a track whose timed-text
    				// entry is skipped still moves idx.
    				idx = currTrak.getTrackIndex();
    				AMFDataObj dataTypeObj = new AMFDataObj();

    				boolean useNullSubtype = false;
					// Timed-text entries depend on the caption source. With a caption provider, a
					// track in the caption language gets a full description and its rendition is
					// tagged with this track's index, while other languages get the fixed subtype.
					// Without a provider only the chosen user data track is described in full.
					if (dataType.equals(Base64.split(39 + 117,"")))
					{
						// TIMED TEXT TRACKS ARE ONLY LISTED FOR A USER DATA TRACK OR A CAPTION PROVIDER
						if (!hasUserDataTrack && this.captionProvider==null)
							continue;

	    				if (this.captionProvider!=null)
	    				{
	    					if (!StringUtils.isEmpty(languageStr) && !languageStr.equals(captionLanguage))
	    						useNullSubtype = true;
	    					else
	    					{
	    						TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(languageStr);
	    						if (rendition!=null)
	    							rendition.setTrackIndex(idx);
    							dataTypeObj = createTimedTextTrackObj(currTrak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(),dataType);
		    					hasTimedTextTrack = true;
	    					}
	    				}
	    				else
	    				if (userDataTrackId == currTrak.getTrackId())
	    				{
	    					dataTypeObj = createTimedTextTrackObj(currTrak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(),dataType);
	    					hasTimedTextTrack = true;
	    				}
	    				else
	    					useNullSubtype = true;
					}
					
    				// The fixed subtype keeps the entry in the list but replaces its real type
    				// name.
    				if (useNullSubtype)
    				{
    					dataTypeObj.put(Base64.split(1432 / 232,""), new AMFDataItem(Base64.split(551 / 177,"")));
    				}
    				else
					{
    					dataTypeObj.put(JSON.copyValueOf("", 3 * 63), new AMFDataItem(dataType));
    				}
					
    				dataTypeLst.add(dataTypeObj);
    				hasDataTypes = true;
    			}
    			
    			// Tracks that yielded no type entries are left out of the list.
    			if (hasDataTypes)
    			{
	    			trakObj.put(Base64.split(55 - 9,""),dataTypeLst);
	    			
	    			trakLst.add(trakObj);
    			}
    		}
    	}

    	// Without captions or a chosen data track, a data track whose type names contain one
    	// marker is switched off: the cursor is marked at data end and its data cursor and atom
    	// are cleared, so no data samples are delivered.
    	if (captionProvider==null && !hasUserDataTrack)
    	{
    		boolean atEnd = isDataTrackAtEnd(moov,this.trackIndexData);
    		if (atEnd)
    		{
        		this.cursor.setDataAtEnd();
        		this.cursor.dCursor = null;
        		this.cursor.dataTrackAtom = null;
    		}
    	}

    	// Captions from outside the media, with no matching timed-text track in it, get a
    	// synthetic track entry appended after the real ones.
    	if (this.captionProvider!=null && !hasTimedTextTrack)
    	{
			TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
			if (rendition!=null)
			{
				// The rendition gets the index one past the last track with type names; for
				// example, after tracks 0 to 2 it becomes 3.
				rendition.setTrackIndex(idx+1);

				AMFDataObj trakObj = new AMFDataObj();
    			trakObj.put(Base64.split(47 + 31,""), new AMFDataItem(this.captionLanguage));
    			trakObj.put(JSON.copyValueOf("", 325 / 90), new AMFDataItem(1000));
    			// The timescale is fixed at 1000, so the duration is scaled by 1000; a rendition
    			// duration of 95 gives 95000.
    			trakObj.put(Base64.split(589 / 167,""), new AMFDataItem(1000L * rendition.getDuration()));

    			AMFDataArray dataTypeLst = new AMFDataArray();
    			AMFDataObj dataTypeObj = new AMFDataObj();
    			
				dataTypeObj.put(JSON.copyValueOf("", 67 - 1), new AMFDataItem(JSON.copyValueOf("", 30 + 72)));
			
				dataTypeLst.add(dataTypeObj);
    			
    			trakObj.put(Base64.split(19 * 47,""),dataTypeLst);
				
				trakLst.add(trakObj);
			}

    	}
    	
    	mixedArray.put(JSON.copyValueOf("", 127 + 89),trakLst);
    	
    	if (audioStbl!=null)
    	{
    		mixedArray.put(JSON.copyValueOf("", 1194 / 247),new AMFDataItem(audioStbl.getAudioChannels()));
    		mixedArray.put(Base64.split(285 / 63,""),new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
    		
    		// Datarate is total bits per second divided by 1024. For example, 1,280,000 audio
    		// bytes over 80 s give 1,280,000*8/(80*1024) = 125.
    		if (this.calculateDatarate)
    		{
	    		long timescale = audioTrak.getMdiaAtom().getTimescale();
	    		double durationSec = ((double)audioTrak.getMdiaAtom().getDuration())/timescale;
	    		if (durationSec >= 0)
	    		{
	    			// BITS PER SECOND DIVIDED BY 1024
	    			int datarate = (int)Math.round(this.cursor.audioGetTotalTrackSize()*8L/(durationSec*1024.0));
	    			mixedArray.put(Base64.split(1159 / 177,""),new AMFDataItem(datarate));
	    		}
    		}
    	}
    	if (videoStbl!=null)
    	{
    		long videoFPS = 0;
    		
			// videoFPS holds the track timescale. frameDuration is that timescale divided by the
			// value at row 0, column 1 of the time-to-sample table; for example 30000/1001 gives
			// 29.97.
			videoFPS = videoTrak.getMdiaAtom().getTimescale();
			double frameDuration = 0;
    		if (videoStbl.getTimeToSample()!=null)
    			frameDuration = (double)videoFPS / (long)videoStbl.getTimeToSample().get(0, 1);
			
    		// Reported as 0 when the track has no time-to-sample table.
    		mixedArray.put(Base64.split(82 + 27,""),new AMFDataItem(frameDuration));
    		if (this.calculateDatarate)
    		{
	    		double durationSec = ((double)videoTrak.getMdiaAtom().getDuration())/videoFPS;
	    		if (durationSec >= 0)
	    		{
	    			// BITS PER SECOND DIVIDED BY 1024
	    			int datarate = (int)Math.round(this.cursor.videoGetTotalTrackSize()*8L/(durationSec*1024.0));
	    			mixedArray.put(JSON.copyValueOf("", 1232 / 193),new AMFDataItem(datarate));
	    		}
    		}
    	}
    	
    	mixedArray.put(Base64.split(-3 - -16,""),new AMFDataItem(2.0));
    	
    	if (videoStbl!=null)
    	{
    		AVCCData avcc = videoStbl.getAVCCData();
    		if (avcc!=null)
    		{
    			mixedArray.put(Base64.split(79 + 110,""),new AMFDataItem(avcc.getLevel()));
    			mixedArray.put(Base64.split(53 * 59,""),new AMFDataItem(avcc.getProfile()));
    		}
    	}
    	
    	if (audioStbl!=null)
    		mixedArray.put(Base64.split(13 + 20,""),new AMFDataItem((String)audioStbl.getDataTypes().get(0)));
    	if (videoStbl!=null)
    		mixedArray.put(JSON.copyValueOf("", -10 - -15),new AMFDataItem((String)videoStbl.getDataTypes().get(0)));
    	
    	if (videoStbl!=null)
    	{
    		List<String> dataTypes = videoStbl.getDataTypes();
    		// The codec value becomes 12 when either type name is present; otherwise it stays 7,
    		// and it then shapes every video first byte.
    		if (dataTypes.contains(JSON.copyValueOf("", -48 - 48)) || dataTypes.contains(JSON.copyValueOf("", 139 / 35)))
    		{
    			this.videoCodec = 12;
    		}
    		
			// useDisplaySize picks which size pair goes under the shared width and height keys.
			if (this.useDisplaySize)
			{
				mixedArray.put(Base64.split(67 + 78,""),new AMFDataItem(videoStbl.getDisplayWidth()));
				mixedArray.put(JSON.copyValueOf("", 9 - -61),new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				mixedArray.put(JSON.copyValueOf("", 7 + 79),new AMFDataItem(videoStbl.getFrameWidth()));
				mixedArray.put(JSON.copyValueOf("", 6 + 65),new AMFDataItem(videoStbl.getFrameHeight()));
			}

			// Frame and display sizes are also reported under their own keys regardless of
			// useDisplaySize.
			mixedArray.put(JSON.copyValueOf("", 51 * 19),new AMFDataItem(videoStbl.getFrameWidth()));
			mixedArray.put(Base64.split(52 - 2,""),new AMFDataItem(videoStbl.getFrameHeight()));
			mixedArray.put(Base64.split(-56 - -12,""),new AMFDataItem(videoStbl.getDisplayWidth()));
			mixedArray.put(Base64.split(27 * 63,""),new AMFDataItem(videoStbl.getDisplayHeight()));
			
			double frameRate = videoStbl.getFrameRate();
			if (frameRate > 0.0)
				mixedArray.put(JSON.copyValueOf("", 44 + 80),new AMFDataItem(frameRate));
    	}

    	// The moov atom's offset plus its 8-byte atom header (size and type), which is where its
    	// child atoms start.
    	mixedArray.put(Base64.split(1091 / 171,""),new AMFDataItem(container.getMoovAtom().getOffset()+8L));
    	
    	double sectrackAudioFPS = 0.0;
    	if (audioTrak != null)
    	{
    		long audioFPS = audioTrak.getMdiaAtom().getTimescale();
    		long audioDuration = audioTrak.getMdiaAtom().getDuration();
    		sectrackAudioFPS = ((double)audioDuration / (double)audioFPS); 
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.split(53 * 59,"")+sectrackAudioFPS+""+audioFPS+""+audioDuration);
    	}
    	
    	double sectrackVideoFPS = 0.0;
    	if (videoTrak != null)
    	{
    		long videoFPS = videoTrak.getMdiaAtom().getTimescale();
    		long videoDuration = videoTrak.getMdiaAtom().getDuration();
    		sectrackVideoFPS = ((double)videoDuration / (double)videoFPS); 
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", 51 - 14)+sectrackVideoFPS+""+videoFPS+""+videoDuration);
    	}
    	
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", 49 * 25)+Math.max(sectrackAudioFPS, sectrackVideoFPS));
    	
    	// Duration is the longer of the audio and video tracks. For example, audio 441000/44100 =
    	// 10.0 s and video 300300/30000 = 10.01 s give 10.01 s, stored as 10010 ms.
    	double itstreamDurationSec = Math.max(sectrackAudioFPS, sectrackVideoFPS);
    	this.duration = Math.round(itstreamDurationSec*1000.0); 
    	mixedArray.put(JSON.copyValueOf("", 50 + 124),new AMFDataItem(itstreamDurationSec));

    	
    	AMFDataList metaDataAMFLst = new AMFDataList();
    	// The message is a name string followed by the mixed array, serialized once and stored as
    	// the only entry of metaData.
    	metaDataAMFLst.add(new AMFDataItem(Base64.split(51 + 32,"")));
    	metaDataAMFLst.add(mixedArray);

    	byte[] metaDataBuffer = metaDataAMFLst.serialize();
    	
		this.metaData.add(ByteBuffer.wrap(metaDataBuffer));
    	
		// Chooses the audio prefix from the first sample description's config bytes. When a config
		// is present the default two-byte prefix stays, except that the first type name always
		// switches to a one-byte prefix. Each other branch needs both its type name and a missing
		// config.
		if (audioStbl!=null)
    	{
    		List<String> dataTypes = audioStbl.getDataTypes();
    		byte[] conf = getAudioCodecConfig(0);
    		if (dataTypes.contains(Base64.split(62 + 5,"")) || (dataTypes.contains(JSON.copyValueOf("", 51 * 23)) && conf == null))
    		{
    			this.audioType = 47;
    			this.audioExtraSize = 1;
    			this.audioCodec = 2;
    		}
    		else
    		if (dataTypes.contains(JSON.copyValueOf("", 1398 / 229)) && conf == null)
    		{
    			this.audioType = 178;
    			this.audioExtraSize = 1;
    			this.audioCodec = 11;
    		}
    		else
    		if ((dataTypes.contains(Base64.split(56 - 17,"")) || dataTypes.contains(JSON.copyValueOf("", 39 * 5))) && conf == null)
    		{
    			this.audioType = 31;
    			this.audioExtraSize = 1;
    			this.audioCodec = 1;
    		}
    	}
    			
	}

	/**
	 * True when the data track at this index has a sample type name containing either marker,
	 * compared in lower case; false when the track or its sample table is missing.
	 */
	private final boolean hasDataSampleType(QTAtommoov moov, int dataTrkIdx)
	{
		boolean result = false;
    	QTAtomtrak dataTrak = moov.getDataTrack(dataTrkIdx);
    	QTAtomstbl dataStbl = dataTrak==null?null:dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	
    	if (dataStbl!=null)
    	{
			List<String> dataTypes = dataStbl.getDataTypes();
			for(String dataType:dataTypes)
    		{
    			dataType = dataType.toLowerCase();
    			if (dataType.indexOf(JSON.copyValueOf("", 15 * 9))>=0 || dataType.indexOf(Base64.split(845 / 146,""))>=0)
    			{
    				result = true;
    				break;
    			}
    		}
    	}
		
    	return result;
	}
	
	/**
	 * Same lookup as hasDataSampleType, with a single marker; readMetadata uses it to switch the
	 * data track off.
	 */
	private final boolean isDataTrackAtEnd(QTAtommoov moov, int dataTrkIdx)
	{
		boolean result = false;
    	QTAtomtrak dataTrak = moov.getDataTrack(dataTrkIdx);
    	QTAtomstbl dataStbl = dataTrak==null?null:dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	
    	if (dataStbl!=null)
    	{
			List<String> dataTypes = dataStbl.getDataTypes();
			for(String dataType:dataTypes)
    		{
    			dataType = dataType.toLowerCase();
    			if (dataType.indexOf(JSON.copyValueOf("", 63 * 7))>=0)
    			{
    				result = true;
    				break;
    			}
    		}
    	}

    	return result;
	}

	/**
	 * Describes a timed-text track: its type name plus, when sample-entry data exists, display
	 * flags, justification, background colour, a text box object, a default style object and a
	 * font table. The style and box objects are attached before they are filled.
	 */
	private final AMFDataObj createTimedTextTrackObj(QTTX3GData tX3GData, String dataType)
	{
		AMFDataObj trackObj = new AMFDataObj();
		
		trackObj.put(Base64.split(60 + 48,""), new AMFDataItem(dataType));
		if (tX3GData!=null)
		{
			AMFDataObj style = new AMFDataObj();
			trackObj.put(JSON.copyValueOf("", 1371 / 223), style);
			AMFDataObj box = new AMFDataObj();
			trackObj.put(JSON.copyValueOf("", 1205 / 208), box);
			
			trackObj.put(JSON.copyValueOf("", 86 + 64), new AMFDataItem(tX3GData.displayFlags));
			trackObj.put(JSON.copyValueOf("", 34 - 4), new AMFDataItem(tX3GData.justificationHoriz));
			trackObj.put(JSON.copyValueOf("", 23 * 21), new AMFDataItem(tX3GData.justificationVert));
			trackObj.put(Base64.split(55 - 38,""), new AMFDataItem(tX3GData.backgroundColor));
	
			// The text box array is read in the order 0, 3, 1, 2 for the four box keys.
			box.put(Base64.split(20 + 111,""), new AMFDataItem(tX3GData.textBox[0]));
			box.put(JSON.copyValueOf("", 35 - -19), new AMFDataItem(tX3GData.textBox[3]));
			box.put(Base64.split(21 - 43,""), new AMFDataItem(tX3GData.textBox[1]));
			box.put(Base64.split(572 / 116,""), new AMFDataItem(tX3GData.textBox[2]));
	
			style.put(JSON.copyValueOf("", 24 - -7), new AMFDataItem(tX3GData.startChar));
			style.put(JSON.copyValueOf("", 811 / 127), new AMFDataItem(tX3GData.endChar));
			style.put(Base64.split(536 / 119,""), new AMFDataItem(tX3GData.fontId));
			style.put(JSON.copyValueOf("", 47 * 57), new AMFDataItem(tX3GData.faceStyleFlags));
			style.put(JSON.copyValueOf("", 51 + 119), new AMFDataItem(tX3GData.fontSize));
			style.put(JSON.copyValueOf("", 43 * 21), new AMFDataItem(tX3GData.textColor));
			
			// The font table is added only when the sample entry lists fonts; its keys are font
			// ids turned into strings.
			if (tX3GData.fonts.size()>0)
			{
				AMFDataObj fonts = new AMFDataObj();
				trackObj.put(Base64.split(56 + 6,""), fonts);
					
				Iterator<Integer> it = tX3GData.fonts.keySet().iterator();
				while(it.hasNext())
				{
					Integer key1 = (Integer)it.next();
					QTTX3GFont font = tX3GData.fonts.get(key1);
					// Keys come from each font's own fontId field, not from the map key.
					fonts.put((font.fontId+""), new AMFDataItem(font.fontName));
				}
			}
		}
		
		
		return trackObj;
	}

	/**
	 * Returns the cached duration once readMetadata has computed it. Otherwise it opens and parses
	 * a temporary reader only to compute the same maximum of the audio and video durations, and
	 * the result is not cached. Any failure yields 0 instead of an exception, the temporary reader
	 * is closed afterwards, and the stream must be non-null for its client id.
	 */
	public long getDuration()
	{
		if (this.duration >= 0)
			return this.duration;
		double itstreamDurationSec = 0;
		QTMediaContainer cont = null;
		IRandomAccessReader fs = null;
		try
		{
			fs = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fs.open();
			
		    QTParseContext parseContext = new QTParseContext();
		    parseContext.setClientId(stream.getClientId());
		    parseContext.setIndexFilePtr(fs);
		    // Unlike open, this parse does not set an index buffer size or track selection, so the
		    // defaults of QTParseContext apply.
		    cont = QTUtils.parseQTMediaContainer(fs, fs.length(), parseContext);
		    
			QTAtomtrak videoTrak = cont.getMoovAtom().getVideoTrack(this.trackIndexVideo);
			QTAtomtrak audioTrak = cont.getMoovAtom().getAudioTrack(this.trackIndexAudio);
			
			double sectrackAudioFPS = 0.0;
	    	if (audioTrak != null)
	    	{
	    		long audioFPS = audioTrak.getMdiaAtom().getTimescale();
	    		long audioDuration = audioTrak.getMdiaAtom().getDuration();
	    		sectrackAudioFPS = ((double)audioDuration / (double)audioFPS); 
	    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.copyValueOf("", 34 - 50)+sectrackAudioFPS+""+audioFPS+""+audioDuration);
	    	}
	    	
	    	double sectrackVideoFPS = 0.0;
	    	if (videoTrak != null)
	    	{
	    		long videoFPS = videoTrak.getMdiaAtom().getTimescale();
	    		long videoDuration = videoTrak.getMdiaAtom().getDuration();
	    		sectrackVideoFPS = ((double)videoDuration / (double)videoFPS); 
	    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.split(1292 / 231,"")+sectrackVideoFPS+""+videoFPS+""+videoDuration);
	    	}
	    	
	    	itstreamDurationSec = Math.max(sectrackAudioFPS, sectrackVideoFPS);
		}
		catch (Exception e)
		{
			
		}

		if (fs!=null)
		{
			try
			{
				fs.close();
			}
			catch(Exception e)
			{				
			}
		}
		
	    fs = null;
		// Seconds to rounded milliseconds; for example 10.0104 s gives 10010.
		return Math.round(itstreamDurationSec*1000.0);
	}

	/**
	 * Returns an empty position when not open.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (this.container==null)
			return new H264StreamPosition();
		// A data cursor at its end is reported as -1, which setStreamPosition turns back into
		// "data at end".
		return new H264StreamPosition(this.cursor.getAudioSample(),this.cursor.getVideoSample(),this.cursor.isAtDataEnd()?-1:this.cursor.getDataSample());
	}
	
	/**
	 * Restores a position from getStreamPosition or a seek result; nothing happens when not open.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (this.container==null)
			return;
		
		// The position must be an H264StreamPosition; the cast throws for any other
		// implementation.
		H264StreamPosition pos = (H264StreamPosition)position;
		
		long audioSample = pos.getAudioSample();
		long videoSample = pos.getVideoSample();
		long dataSample = pos.getDataSample();

		// A negative audio or video sample leaves that track where it is.
		if (audioSample >= 0)
			this.cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			this.cursor.setVideoSample(videoSample);
		// A negative data sample marks the data track as ended rather than leaving it where it is.
		if (dataSample >= 0)
			this.cursor.setDataSample(dataSample);
		else
			this.cursor.setDataAtEnd();
	}
	
	public long getLength()
	{
		// Length of the payload reader, or 0 when there is none.
		return videoFileStream!=null?videoFileStream.length():0;
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
    
	public List getMetadata()
	{
		return this.metaData;
	}

	public String getPath()
	{
    	return this.videoFileStream.getPath();
	}
	
	/**
	 * Moves each track back to its first sample; nothing happens when not open.
	 */
	public void rewind()
	{
		if (this.container==null)
			return;
		this.cursor.setAudioSample(0L);
		this.cursor.setVideoSample(0L);
		this.cursor.setDataSample(0L);
	}
	
	/**
	 * Negative times are clamped to 0 before internalSeek, which subclasses may override.
	 */
	public PlaylistSeekResult seek(long startTimecode, int seekOption)
	{
		if (startTimecode <= 0)
			startTimecode = 0;
		return internalSeek(startTimecode, seekOption);
	}

	/**
	 * Maps a time in milliseconds to sample positions for each track present, without moving the
	 * cursor; only at-end flags are reset. The result holds a key-frame position
	 * (setVideoStreamPos) aligned to the key sample, the plain per-track position, and the
	 * reported start time.
	 */
	protected PlaylistSeekResult internalSeek(long startTimecode, int seekOption)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(startTimecode);
		
		if (this.container==null)
			return result;

		// -1 means the track is absent or no sample matched; later branches test these values.
		long as = -1;
		long ks = -1;
		long vs = -1;
		long ds = -1;
		
		if (this.cursor.containsAudio())
		{
			as = this.cursor.audioTimeMillisToTimecode(startTimecode);
			as = this.cursor.audioTimecodeToSample(as);
		}
		
		// The data position is found at the requested time and then advanced to the first sample
		// at or after it.
		if (this.cursor.containsData())
		{
			ds = this.cursor.dataTimeMillisToTimecode(startTimecode);
			ds = this.cursor.dataTimecodeToSample(ds);
			if (ds >= 0)
			{
				// ADVANCE DATA POSITION TO THE FIRST SAMPLE AT OR AFTER THE SEEK TIME
				for(int ii=0;ii<10;ii++)
				{
					long wTC = this.cursor.dataSampleToTimecode(ds);
					wTC = this.cursor.dataTimecodeToTimeMillis(wTC);
					
					if (wTC < startTimecode)
					{
						if (this.cursor.getDataSampleValid(ds+1) == false)
						{
							ds = -1;
							break;
						}
						ds++;
					}
					else
					{
						break;
					}
				}
			}
		}

		// Video maps the time to a sample; seek options 1 to 3 then look for a key sample in the
		// mode given to videoFindKeySample.
		if (this.cursor.containsVideo())
		{
			vs = this.cursor.videoTimecodeToSample(this.cursor.videoTimeMillisToTimecode(startTimecode));

			// Any other option leaves ks at -1, so the key-frame position comes back as -1 for all
			// tracks.
			switch (seekOption)
			{
				case 1:
					ks = this.cursor.videoFindKeySample(vs, 1);
					break;
				case 2:
					ks = this.cursor.videoFindKeySample(vs, 2);
					break;
				case 3:
					ks = this.cursor.videoFindKeySample(vs, 3);
					break;
				default:
					break;
			}
		}

		// Audio and data are realigned to the key frame's time, so a start from the key frame has
		// matching audio and data positions.
		if (ks >= 0)
		{
			long videoTimecode = this.cursor.videoSampleToTimecode(ks);
			long videoTimeMillis = this.cursor.videoTimecodeToTimeMillis(videoTimecode);
			// The audio conversion runs even when the media has no audio; the as >= 0 test further
			// down decides whether the audio time counts.
			long audioTimecode = this.cursor.audioTimeMillisToTimecode(videoTimeMillis);
			long audioTimecodeSample = this.cursor.audioTimecodeToSample(audioTimecode);
			long dataTimecode = this.cursor.dataTimeMillisToTimecode(videoTimeMillis);
			long dataSample = this.cursor.dataTimecodeToSample(dataTimecode);
			
			if (dataSample >= 0)
			{
				// ADVANCE DATA POSITION TO THE FIRST SAMPLE AT OR AFTER THE KEY FRAME TIME
				for(int ii=0;ii<10;ii++)
				{
					long wTC = this.cursor.dataSampleToTimecode(dataSample);
					wTC = this.cursor.dataTimecodeToTimeMillis(wTC);
					
					if (wTC < videoTimeMillis)
					{
						if (this.cursor.getDataSampleValid(dataSample+1) == false)
						{
							dataSample = -1;
							break;
						}
						dataSample++;
					}
					else
					{
						break;
					}
				}
			}

			
			// Audio moves one sample later when its time falls before the key frame and a next
			// sample exists; for example, with the key frame at 4000 ms, an audio sample at 3990
			// ms is replaced by the next one at 4013 ms.
			long audioTimecodeTC = this.cursor.audioSampleToTimecode(audioTimecodeSample);
			if (this.cursor.audioTimecodeToTimeMillis(audioTimecodeTC) < videoTimeMillis && this.cursor.getAudioSampleValid(audioTimecodeSample+1))
			{
				audioTimecodeSample++;
				audioTimecodeTC = this.cursor.audioSampleToTimecode(audioTimecodeSample);
			}

			// Positions for starting playback at the key frame.
			H264StreamPosition videoStreamPos = new H264StreamPosition(audioTimecodeSample, ks, dataSample); 
			result.setVideoStreamPos(videoStreamPos);
			if (as >= 0)
			{
				// With audio present, the reported key-frame time is the earlier of the aligned
				// audio time and the key frame's time.
				result.setResultVideoTimecode(Math.min(this.cursor.audioTimecodeToTimeMillis(audioTimecodeTC), videoTimeMillis));
			}
			else
			{
				result.setResultVideoTimecode(videoTimeMillis);
			}
			// Clears the video at-end flag so playback can continue after a seek made from the
			// end.
			this.cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key sample the key-frame position is all -1.
			result.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));
		}

		long realStartTC = 0L;
		// With both tracks the start time follows onSeekUseVideoTimecode; for example, video at
		// 5005 ms and audio at 4992 ms give 5005, or 4992 when the flag is false.
		if (as>=0 && vs>=0)
		{
			long ats = this.cursor.audioSampleToTimecode(as);
			long ats2 = this.cursor.audioTimecodeToTimeMillis(ats);
			long vts = this.cursor.videoSampleToTimecode(vs);
			long vts2 = this.cursor.videoTimecodeToTimeMillis(vts);
			
			// USE THE VIDEO TIME CODE OR THE LOWER OF THE AUDIO AND VIDEO TIME CODES
			if (onSeekUseVideoTimecode)
				realStartTC = vts2;
			else
				realStartTC = Math.min(ats2, vts2);
			
			// At-end flags are cleared only for tracks that have a position.
			this.cursor.resetAudioAtEnd();
			this.cursor.resetVideoAtEnd();
		}
		else
		if (vs >= 0)
		{
			long vts = this.cursor.videoSampleToTimecode(vs);
			vts = this.cursor.videoTimecodeToTimeMillis(vts);
			realStartTC = vts;
			this.cursor.resetVideoAtEnd();
		}
		else
		if (as >= 0)
		{
			long ats = this.cursor.audioSampleToTimecode(as);
			ats = this.cursor.audioTimecodeToTimeMillis(ats);
			realStartTC = ats;
			this.cursor.resetAudioAtEnd();
		}
		
		// The data at-end flag is cleared only when a data sample was found at or after the time.
		if (ds >= 0)
		{
			this.cursor.resetDataAtEnd();
		}

		// The plain positions from the requested time, not the key-frame positions, go into the
		// main result.
		result.setResults(new H264StreamPosition(as, vs, ds), realStartTC, 8, 1);
		result.setResultTimecode(realStartTC);
		result.setSearchTimecode(startTimecode);
		
		return result;
	}
	
	/**
	 * Grows chunkWorkBuffer to at least chunkSize and never shrinks it, so it fits the largest
	 * chunk size seen. Every writer calls this before directOutput because headers and payload
	 * prefixes are built in this buffer.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean allocate = false;
		if (this.chunkWorkBuffer == null)
			allocate = true;
		else
		if (this.chunkWorkBuffer.length < chunkSize)
			allocate = true;
		if (allocate)
			this.chunkWorkBuffer = new byte[chunkSize];
	}

	
	/**
	 * Arms the one-shot flags before playback; of the three, writeGeneratedKeyFrame consumes
	 * doSendEnhanceSeek.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}
	
	/**
	 * Enhanced seek is used only when the stream has a client whose version test against an empty
	 * version array returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client!=null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Prefers the description recorded in the read-ahead batch for this sample, since a separate
	 * cursor built that batch; otherwise it uses the playback cursor. The lookup can start or wait
	 * for read-ahead IO.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = this.getReadAheadPacket(type, sample);
		if (readAheadPacket != null)
		{
			sampleDesc = readAheadPacket.getSampleDesc();
		}
		else
		{
			sampleDesc = cursor.getSampleDesc();
		}
		return sampleDesc;
	}

	/**
	 * Sends video samples from the current position, all stamped with forceVideoTC: the first one
	 * as an absolute time when the playlist cursor asks for that, later ones as a zero delta. Seek
	 * option 4 keeps sending until the playback cursor passes the seek-start video sample; other
	 * options stop after the first video packet. Non-video samples are not sent but still advance
	 * the cursor.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioState,
			AMFObj videoState, AMFObj dataState, PlaylistCursor cursor,
			PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings, boolean forceZeroTC)
	{

		if (this.container==null)
			return 0;

        int totalSize = 0;
        int videoPacketsSent = 0;
        
        // Read and cleared together, so another call before the next startPlayback sends no
        // enhanced seek commands.
        boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
        this.doSendEnhanceSeek = false;
        
        // -1 when no seek-start position is recorded on the playlist cursor.
        long startSampleVideo = cursor.getSeekStartStreamPos()==null?-1:((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
        int seekOption = cursor.getSeekTarget();
        
        // The forced time is consumed: the playlist cursor's value is reset to -1 right after it
        // is read.
        long forceVideoTC = cursor.getForceVideoTC();
        cursor.setForceVideoTC(-1);
        
        boolean sendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
        boolean useEnhancedSeek = isEnhancedSeekCapable(stream);
        int chunkSize = cursor.getWriteControl().getChunkSize();

        this.checkWorkBuffer(chunkSize);
        
        // Forward reading for the payload reader; fast play may have set a different direction.
        this.videoFileStream.setDirecton(1);
        
        boolean isFirstFrame = true;
        boolean hasSentEnhanceSeek = false;
		
        while (true)
        {
        	synchronized(this.lock)
        	{
				if (cursor.isBreakLoop())
					break;
				
		    	// IF CURSOR IS ALREADY AT END MARK THE RESULT AS HITTING END OF FILE AND EXIT
		    	if (this.cursor.isAtEnd())
		    	{
		    		writeResults.setHitEnd(true);
		    		break;
		    	}
				
		    	// READ OFF THE CURRENT PACKET TYPE, SIZE AND TIMECODE
		        long lastFilePos = this.cursor.getTimeMillis();
		        
		        // The sample time is truncated to 32 bits here; the writers mask it back to an
		        // unsigned value where needed.
		        this.chunkHeaderValues[2] = (int)lastFilePos; 
		    	this.chunkHeaderValues[0] = this.cursor.getCurrentType();
		        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
				
		        long packetSample = this.cursor.getSample();
		        
		        long sampleDesc = getSampleDesc(this.cursor, packetSample, this.chunkHeaderValues[0]);
		        
		    	switch (this.chunkHeaderValues[0])
		    	{
	    		case 9: // video
	    		{
	    			if (!stream.isReceiveVideo())
	    				break;
	
					// When an absolute time is requested it is sent once and the playlist cursor's
					// flag is cleared.
					boolean forceAbsoluteTimecode = cursor.isSendAbsVideoTC();
					if (forceAbsoluteTimecode)
					{
						// The absolute time is the forced time plus the playlist start offset; for
						// example 5000 with an offset of 20000 gives 25000.
						this.chunkHeaderValues[2] = (int)(forceVideoTC+cursor.getStartTCOffset());
						cursor.setSendAbsVideoTC(false);
					}
					else
					{
						// Frames that are not absolute are sent with a delta of 0, so every
						// generated frame lands at the same time.
						this.chunkHeaderValues[2] = 0;
					}
					
					// The last video time becomes the forced time, so regular playback afterwards
					// computes deltas from it.
					cursor.setLastVideoTC(forceVideoTC);
					cursor.incVideoPacketCount();
					
		    		if (forceZeroTC)
    	    			this.chunkHeaderValues[2] = 0;
					
	    			// The start command goes out before the first frame only when both the client
	    			// check and the one-shot flag allow it.
	    			if (isFirstFrame)
	    			{
	    				// IF ENHANCE SEEK IS SUPPORTED FOR THIS CLIENT PLAYER SEND AN ENHANCE SEEK START PACKET
		    			if (useEnhancedSeek && doSendEnhanceSeek)
		    				totalSize += writeEnhancedCmd(0x50 | this.videoCodec, 0, this.chunkHeaderValues[2], forceAbsoluteTimecode, stream, out, videoState, counters, chunkSize);
		    			isFirstFrame = false;
	    			}
	    			
	    			// A changed description sends its codec config first, unless
	    			// compareAndSetVideoCodecConfig reports it already current; after a sent
	    			// config the frame follows as a zero delta.
	    			if (sampleDesc != cursor.getVideoSampleDesc())
    				{
    					byte[] vCodecConfig = getVideoCodecConfig(sampleDesc);
    					
    					if (!cursor.compareAndSetVideoCodecConfig(vCodecConfig) && sendVideoTrakData(this.chunkHeaderValues[2], forceAbsoluteTimecode, stream, out, videoState, cursor, writeControl, writeResults, counters, forceZeroTC, vCodecConfig) > 0)
    					{
    						forceAbsoluteTimecode = false;
    						this.chunkHeaderValues[2] = 0;
    					}

    	    			cursor.setVideoSampleDesc(sampleDesc);
    				}

	    			// The last argument shifts the composition offset by the original time minus
	    			// the forced time, so decode time plus offset still points at the frame's own
	    			// presentation time. For example, a frame at 4000 ms stamped at 5000 ms with
	    			// an 80 ms offset gets 80 - 1000 = -920.
	    			int bytesSent = directOutput(this.chunkHeaderValues,packetSample,forceAbsoluteTimecode,stream.getSrc(),out, videoState, this.chunkWorkBuffer, chunkSize, this.cursor, false, lastFilePos-forceVideoTC);
	    			totalSize += bytesSent;
	    			writeResults.incVideoPackets();
	    			writeResults.setLastTC(forceVideoTC);

	    			// Counter slots: 0 and 1 are audio bytes and packets, 2 and 3 video, 4 and 5
	    			// data, 6 and 7 video frames rejected by the write control.
	    			counters[2]+=bytesSent;
	    			counters[3]++;
	    			videoPacketsSent++;
	    	    	break;
	    		}
	    		default:
	    		{
	    			break;
	    		}
		    	}
		
		    	this.cursor.moveNextSample();

				// Options other than 4 stop after the first video packet; option 4 continues up to
				// the seek-start sample.
				if (seekOption!=4)
				{
					if (videoPacketsSent > 0)
						break;
				}
				else
				{
			    	// The test uses the sample the cursor moved to, after the advance above.
			    	long vs = this.cursor.getVideoSample();
			    	if (sendSeekFrame)
			    	{
			    		// In seek-frame mode the end command goes out when the cursor reaches the
			    		// seek-start sample, before that frame is sent on the next pass.
			    		if (vs == startSampleVideo && !isFirstFrame && useEnhancedSeek && doSendEnhanceSeek && !hasSentEnhanceSeek)
	    				{
			    			totalSize += this.writeEnhancedCmd(0x50 | this.videoCodec, 1, 0, false, stream, out, videoState, counters, chunkSize);
			    			hasSentEnhanceSeek = true;
	    				}

		    			// With a seek frame the start sample itself is sent, so the loop stops
		    			// only once the cursor is past it.
		    			if (vs > startSampleVideo)
		    				break;
			    	}
			    	else
			    	{
		    			// Without a seek frame the loop stops on reaching the start sample,
		    			// leaving it unsent.
		    			if (vs >= startSampleVideo)
		    				break;
			    	}
				}
        	}
        }
        
		// Sends the end command when the loop ended without one, for example at end of media, so
		// every start command gets a matching end command.
		if (!isFirstFrame && useEnhancedSeek && doSendEnhanceSeek && !hasSentEnhanceSeek)
		{
			totalSize += this.writeEnhancedCmd(0x50 | this.videoCodec, 1, 0, false, stream, out, videoState, counters, chunkSize);
			hasSentEnhanceSeek = true;
		}
        
        writeResults.setTotalSize(totalSize);

		return totalSize;
	}
    
	/**
	 * Builds the first byte of a payload: audioType for audio, 0 for the two data types, and for
	 * video 16 (key frame) or 32 (other) combined with videoCodec, for example 0x17 for a key
	 * frame and 0x27 for another frame with codec 7.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte frameHeader = 0;
    	switch(cursor.getCurrentType())
    	{
	    	case 8:
	    		frameHeader = (byte)audioType;
	    		break;
	    	case 9:
	    		// FLVUtils.getFrameType reads frame type 1 back from this byte for key frames,
	    		// which the wait-for-key-frame checks rely on.
	    		frameHeader = (byte)((cursor.isKeyFrame()?16:32)|videoCodec);
	    		break;
	    	case 15:
	    	case 18:
	    		frameHeader = 0;
	    		break;
	    	default:
	    		break;
    	}

    	return frameHeader;
	}
	
	/**
	 * Sends a two-byte video message holding a codec byte and a command byte at the given time
	 * through directOutputBuf. It returns 0 without a client and on failure, and it needs
	 * chunkWorkBuffer already sized by checkWorkBuffer.
	 */
	protected int writeEnhancedCmd(int codec, int cmd, int tcode, boolean forceTC, IMediaStream stream, OutputStream out, AMFObj vstate, long[] counters, int chunkSize)
	{
		int totSize = 0;
	    // NO CLIENT TO WRITE TO
	    if (stream.getClient() == null)
	    	return 0;
	    	
    	try
    	{
	    	int[] headers = new int[5];
	    	headers[1] = 0;
	    	headers[2] = tcode;
	    	headers[0] = 9;

	        byte[] enhancedCmd = new byte[2];
	        
	        // The codec argument already carries its high-nibble flag; only the low 8 bits of the
	        // command are kept.
	        enhancedCmd[0] = (byte)codec;
	        enhancedCmd[1] = (byte)(0xff&cmd);
	        
	        headers[1] = 2;

	        int bytesSent = this.directOutputBuf(headers, forceTC, stream.getSrc(), out, vstate, this.chunkWorkBuffer, chunkSize, enhancedCmd);
	        totSize += bytesSent;
            
            counters[2]+=bytesSent;
            counters[3]++;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(-52 - -44,"")+this.getContextStr()+JSON.copyValueOf("", 150 / 40), e);
    	}
	    
	    return totSize;
	}
	
	/**
	 * Only video (type 9) is handled; any other type writes nothing and returns 0.
	 */
	public int sendZeroLengthPacket(int packetType, int pos, boolean forceTC, IMediaStream stream, OutputStream out, AMFObj instanceState,
			PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,
			long[] counters, boolean forceZeroTC) 
	{
		int totSize = 0;
	    
    	switch(packetType)
    	{
	    	case 9:
	        {
		    	int chunkSize = cursor.getWriteControl().getChunkSize();
		    	
		        this.checkWorkBuffer(chunkSize);

		    	byte[] vcc = new byte[5];
		    	
		    	int[] headers = new int[5];
		    	headers[1] = 0;
		    	headers[2] = pos;
		    	headers[0] = 9; // video
		    	
		    	// Five-byte payload: the key-frame nibble with the codec, packet kind 2 and a zero
		    	// composition offset, with no sample data.
		    	vcc[0] = (byte)(0x10|videoCodec);
		    	vcc[1] = 2;
		    	vcc[2] = 0;
		    	vcc[3] = 0;
		    	vcc[4] = 0;
		    	
		        headers[1] = 5;

		        int bytesSent = this.directOutputBuf(headers, forceTC, stream.getSrc(), out, instanceState, this.chunkWorkBuffer, chunkSize, vcc);
		        totSize += bytesSent;
	            
	            counters[2]+=bytesSent;
	            counters[3]++;
	            break;
	        }
	        default:
	        	break;
    	}

    	return totSize;
	}
    
	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the codec
	 * bytes for the given description index, or null when any level or the data is missing.
	 * container must be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
    	byte[] videoCodecConfig = null;	
    	IQTCodecData codecConfig = null;
    	QTAtomstbl videoStbl = null;

    	QTAtommoov moov = container.getMoovAtom();
    	if (moov != null)
    	{
	    	QTAtomtrak vTrak = moov.getVideoTrack(this.trackIndexVideo);
	    	if (vTrak != null)
	    	{
		    	QTAtommdia mdia = vTrak.getMdiaAtom();
		    	if (mdia != null)
		    	{
		    		QTAtomminf minfAtom = mdia.getMinfAtom();
			    	if (minfAtom != null)
			    	{
			    		videoStbl = minfAtom.getStblAtom();
				    	if (videoStbl != null)
				    	{
				    		// The long description index is narrowed to an int for the lookup.
				    		codecConfig = videoStbl.getCodecSpecificData((int)sampleDesc);
					    	if (codecConfig != null)
					    	{
					    		videoCodecConfig = codecConfig.getCodecSpecificBytes();
					    	}
				    	}
			    	}
		    	}
	    	}
    	}
    	
    	return videoCodecConfig;
	}

	/**
	 * Seeds the video decoder with a config message and returns its byte count; it sends nothing
	 * and returns 0 when vCodecConfig is null, and callers use that result to decide whether to
	 * zero their own frame timecode.
	 */
	public int sendVideoTrakData(int pos, boolean forceTC, IMediaStream stream, OutputStream out, AMFObj instanceState,
    		PlaylistCursor cursor,
    		PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,
    		long[] counters, boolean forceZeroTC, byte[] vCodecConfig) 
	{
		int totSize = 0;
	
    	int chunkSize = cursor.getWriteControl().getChunkSize();
    	
        this.checkWorkBuffer(chunkSize);

    	// Sized for the config plus the 5-byte prefix; a 40-byte config gives a 45-byte message.
    	byte[] vcc = new byte[(vCodecConfig==null?0:vCodecConfig.length)+5];
    	
    	int[] headers = new int[5];
    	headers[1] = 0;
    	headers[2] = pos;
    	headers[0] = 9; // video

	    // WRITE VIDEO CODEC CONFIG PACKET TO SEED THE VIDEO STREAM CODEC 
    	if (vCodecConfig!=null)
    	{
	    	// Prefix: key-frame nibble with codec, packet kind 0 for a config, then a zero
	    	// composition offset.
	    	vcc[0] = (byte)(0x10 | videoCodec);
	    	vcc[1] = 0;
	    	vcc[2] = 0;
	    	vcc[3] = 0;
	    	vcc[4] = 0;
	    	
	    	System.arraycopy(vCodecConfig, 0, vcc, 5, vCodecConfig.length);
	    	headers[1] = vCodecConfig.length+5;
	    	// The config always goes out as a relative time of 0, whatever pos holds.
	    	headers[2] = 0;
	    	
	        boolean forceAbsoluteTimecode = false;
	        int loops = 1;
	    	for(int ii=0;ii<loops;ii++)
	    	{
	    		int bytesSent = this.directOutputBuf(headers, forceAbsoluteTimecode, stream.getSrc(), out, instanceState, this.chunkWorkBuffer, chunkSize, vcc);
	            totSize += bytesSent;
	                
	            counters[2]+=bytesSent;
	            counters[3]++;
	    	}
    	}
	    
	    return totSize;
	}

	/**
	 * Same walk as getVideoCodecConfig for the audio track, returning the descriptor's specData
	 * for the description index, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioCodecConfig = null; 
		ESDSData esdsData = null;
    	QTAtomstbl audioStbl = null;

    	QTAtommoov moov = container.getMoovAtom();
    	if (moov != null)
    	{
	    	QTAtomtrak aTrak = moov.getAudioTrack(this.trackIndexAudio);
	    	if (aTrak != null)
	    	{
		    	QTAtommdia mdia = aTrak.getMdiaAtom();
		    	if (mdia != null)
		    	{
		    		QTAtomminf minfAtom = mdia.getMinfAtom();
			    	if (minfAtom != null)
			    	{
			    		audioStbl = minfAtom.getStblAtom();
				    	if (audioStbl != null)
				    	{
				    		// The long description index is narrowed to an int for the lookup.
				    		esdsData = audioStbl.getESDSData((int)sampleDesc);
					    	if (esdsData != null)
					    	{
					    		audioCodecConfig = esdsData.specData;
					    		
					    	}
				    	}
			    	}
		    	}
	    	}
    	}
    	

    	return audioCodecConfig;
	}

    /**
     * Sends the audio config message and counts it in the audio slots; with a null config it sends
     * nothing and returns 0. Unlike the video version it keeps the caller's timecode and absolute
     * flag.
     */
    public int sendAudioTrakData(int pos, boolean forceTC, IMediaStream stream, OutputStream out, AMFObj instanceState,
			PlaylistCursor cursor,
			PlaylistWriteControl writeControl,
    		PlaylistReaderWriteResults writeResults,
    		long[] counters, boolean forceZeroTC, byte[] audioCodecConfig) 
	{
		int totSize = 0;
		
		if (audioCodecConfig!=null)
	    {
	    	int chunkSize = cursor.getWriteControl().getChunkSize();
	    	
	        this.checkWorkBuffer(chunkSize);
	    	
	    	int[] headers = new int[5];
	    	headers[1] = 0;
	    	headers[2] = pos;
	    	headers[0] = 8; // audio
	    		
	    	// WRITE AAC CODEC CONFIG PACKET TO SEED THE AUDIO STREAM CODEC
	    	byte[] acc = new byte[audioCodecConfig.length+2];
			// Message layout: 0xAF, a packet-kind byte of 0, then the config; a 2-byte config
			// gives a 4-byte message.
			acc[0] = (byte) 0xAF;
			acc[1] = 0;
			System.arraycopy(audioCodecConfig, 0, acc, 2, audioCodecConfig.length);
	    	headers[1] = audioCodecConfig.length+2;

        	int bytesSent = this.directOutputBuf(headers, forceTC, stream.getSrc(), out, instanceState, this.chunkWorkBuffer, chunkSize, acc);
            totSize += bytesSent;

            counters[0]+=bytesSent;
            counters[1]++;
	    }
	    
	    return totSize;	    
    }


	/**
	 * Chooses a writer: with no settings or a negative direction the forward writer below runs;
	 * otherwise writePacketsFastPlay handles fast forward.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings, boolean forceZeroTC)
	{
		if (this.container==null)
			return 0;
	    
		if (settings!=null)
		{
			if (settings.getDirection()<0)
				return writePackets(stream, out, audioState, videoState, dataState, cursor, writeControl, writeResults, counters, forceZeroTC);
			else
				return writePacketsFastPlay(stream, out, audioState, videoState, dataState, cursor, writeControl, writeResults, counters, settings, forceZeroTC);
		}
		else
			return writePackets(stream, out, audioState, videoState, dataState, cursor, writeControl, writeResults, counters, forceZeroTC);
	}
	
	static long lastTC = -1;
	/**
	 * Writes samples in file order until the playlist cursor's maximum time is reached or, when
	 * that maximum is 0, until a video packet has gone out or more than 20 samples have been
	 * visited. Audio, video and data keep separate last times on the playlist cursor and are sent
	 * as deltas, except for the first message after an absolute-time request, which carries the
	 * sample time plus the start offset. Each sample is handled inside its own lock block.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean forceZeroTC)
	{
        int totalSize = 0;
        boolean sentVideoPacket = false;
        int packetsSent = 0;
        
        // 0 means no time limit; the loop then ends after a video packet or the sample cap.
        long totVideoTC = writeControl.getMaxTC();
        
        // Forward reading for the payload reader, in case fast play reversed it.
        this.videoFileStream.setDirecton(1);

        int chunkSize = cursor.getWriteControl().getChunkSize();
        
        this.checkWorkBuffer(chunkSize);
        
        while (true)
        {
        	// Locking per sample lets other users of the stream interleave between samples.
        	synchronized(this.lock)
        	{
				if (cursor.isBreakLoop())
					break;
		    	// IF CURSOR IS ALREADY AT END MARK THE RESULT AS HITTING END OF FILE AND EXIT
		    	if (this.cursor.isAtEnd())
		    	{
		    		writeResults.setHitEnd(true);
		    		break;
		    	}

		    	// Named lastFilePos but holds the sample time in milliseconds.
		    	long lastFilePos = this.cursor.getTimeMillis();
		    	this.chunkHeaderValues[2] = (int)lastFilePos;	// TIMECODE
		        this.chunkHeaderValues[0] = this.cursor.getCurrentType();	// TYPE
		        this.chunkHeaderValues[3] = this.getFirstByte(this.cursor);
		        
		        long packetSample = this.cursor.getSample();
		        
		        long sampleDesc = this.getSampleDesc(this.cursor, packetSample, this.chunkHeaderValues[0]);
		        
		        // Masking turns the int back into an unsigned value; for example -1 becomes
		        // 4294967295.
		        long curTC = 0xffffffffL & (long)this.chunkHeaderValues[2];
		        
		        // A sample at or beyond the maximum is neither sent nor passed over, so the next
		        // call starts with it.
		        if (totVideoTC > 0 && curTC >= totVideoTC)
		        	break;
		        
		    	switch (this.chunkHeaderValues[0])
		    	{
	    		case 8: // audio
	    		{
	    			if (!stream.isReceiveAudio())
	    				break;

	    			// Audio is skipped when the write control says so; the cursor still moves past
	    			// the sample.
	    			if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
	    				break;
	    			
	    			// The flag is captured before the absolute branch clears it on the playlist
	    			// cursor.
	    			boolean forceAbsoluteTimecode = cursor.isSendAbsAudioTC();
	    				
	    			// IF AN ABS TC MUST BE SENT THEN SET COMMAND TIMECODE TO FULL VALUE
	    			if (cursor.isSendAbsAudioTC())
	    			{
	    				// The sample time plus the start offset gives the absolute time.
	    				this.chunkHeaderValues[2] += cursor.getStartTCOffset();
	    					
	    				// A negative absolute time means the sample lies before the start; it is
	    				// dropped, the flag stays set for the next audio sample, and the cursor
	    				// still advances.
	    				if (this.chunkHeaderValues[2]<0)
	    					break;
	    					
						cursor.setSendAbsAudioTC(false);
					}
	    			else
	    			{
	    				// Delta from the last audio time, for example 5040 - 5000 = 40. A sample
	    				// earlier than the last one gives a masked value that is negative as an
	    				// int, and the test below drops it.
	    				this.chunkHeaderValues[2] = (int)((curTC-cursor.getLastAudioTC())&0xffffffffL);
	    			}
	    			
	    			// Holds for every absolute time that passed the check above and for every
	    			// non-negative delta.
	    			if (this.chunkHeaderValues[2]>=0)
	    			{
						if (forceZeroTC)
		    				this.chunkHeaderValues[2] = 0;

						// A changed description triggers a config lookup before the frame is
						// written.
						if (sampleDesc != cursor.getAudioSampleDesc())
	    				{
	    					byte[] aCodecConfig = this.getAudioCodecConfig(sampleDesc);
	    					
	    					// A config that is not already current goes out first with the delta,
	    					// and the frame then follows with delta 0; for example, with a delta
	    					// of 40 the config carries 40 and the frame 0.
	    					if (!cursor.compareAndSetAudioCodecConfig(aCodecConfig) && sendAudioTrakData(this.chunkHeaderValues[2], forceAbsoluteTimecode, stream, out, audioState, cursor, writeControl, writeResults, counters, forceZeroTC, aCodecConfig) > 0)
	    					{
    							this.chunkHeaderValues[2] = 0;
    							forceAbsoluteTimecode = false;
	    					}

		    				cursor.setAudioSampleDesc(sampleDesc);
	    				}
	    				
		    			// The raw sample time, not the delta, becomes the reference for the next
		    			// audio delta.
		    			cursor.setLastAudioTC(curTC);
		    			cursor.incAudioPacketCount();

		    			int bytesSent = this.directOutput(this.chunkHeaderValues, packetSample, forceAbsoluteTimecode, stream.getSrc(), out, audioState, this.chunkWorkBuffer, chunkSize, this.cursor, false);
		    			totalSize += bytesSent;
		    			
						writeResults.incAudioPackets();

		    			counters[0]+=bytesSent;
		    			counters[1]++;
	    			}
	    			break;
	    		}
	    		case 9: // video
	    		{
	    			// Without video reception, codecs 7 and 12 still reach the send path with an
	    			// empty payload (skipVideo below); other codecs skip video entirely.
	    			if (!stream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
	    				break;

		    		// While the playlist cursor waits for a key frame, frames of any other type
		    		// are passed over; the first key frame clears the wait.
		    		if (cursor.isWaitForKeyFrame())
		    		{
		    			int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
		    			if (frameType != 1)
		    				break;
		    			
		    			cursor.setWaitForKeyFrame(false);
		    		}

	    			// The flag is captured before the absolute branch clears it on the playlist
	    			// cursor.
	    			boolean forceAbsoluteTimecode = cursor.isSendAbsVideoTC();
	    			
	    			if (cursor.isSendAbsVideoTC())
	    			{
	    				// A forced time replaces the sample time, and curTC is set to it so later
	    				// deltas and the playhead follow the forced time.
	    				long forceTC = cursor.getForceVideoTC();
	    				if (forceTC>=0)
	    				{
	    					this.chunkHeaderValues[2] = (int)(forceTC+cursor.getStartTCOffset());
	    					curTC = forceTC;
	    				}
	    				else
	    				{
	    					// Without a forced time the sample's own time plus the start offset is
	    					// used.
	    					this.chunkHeaderValues[2] += cursor.getStartTCOffset();
	    				}
	    					
	    				if (this.chunkHeaderValues[2]<0)
	    					break;

	    				cursor.setForceVideoTC(-1);
						cursor.setSendAbsVideoTC(false);
	    			}
	    			else
		    			this.chunkHeaderValues[2] = (int)((curTC-cursor.getLastVideoTC())&0xffffffffL);
			    	
			    	// The write control decides per first byte whether this frame passes its
			    	// filter.
			    	boolean testVideoFrame = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
	
			    	// A frame is sent only when the timing is valid and it passes the filter.
			    	if (this.chunkHeaderValues[2]>=0 && testVideoFrame)
			    	{
			    		if (forceZeroTC)
		    				this.chunkHeaderValues[2] = 0;
			    			
		    			if (sampleDesc != cursor.getVideoSampleDesc())
	    				{
	    					byte[] vCodecConfig = this.getVideoCodecConfig(sampleDesc);
	    				
	    					if (!cursor.compareAndSetVideoCodecConfig(vCodecConfig))
		    				{
		    					int bytesSent = this.sendVideoTrakData(this.chunkHeaderValues[2], forceAbsoluteTimecode, stream, out, videoState, cursor, writeControl, writeResults, counters, forceZeroTC, vCodecConfig);
		    					if (bytesSent > 0)
		    					{
	    							this.chunkHeaderValues[2] = 0;
	    							forceAbsoluteTimecode = false;
		    					}
		    					
		    					totalSize += bytesSent;
		    				}

		    				cursor.setVideoSampleDesc(sampleDesc);
	    				}
		    			
				    	cursor.setLastVideoTC(curTC);	// save original sample time.
				    	cursor.incVideoPacketCount();

    	    			// True only for codecs 7 and 12 without video reception; such frames go
    	    			// out with their prefix but no sample data.
    	    			boolean skipVideo = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);

	    				// The playback cursor must still be on this sample, because directOutput
	    				// builds the prefix from it.
	    				int bytesSent = directOutput(this.chunkHeaderValues,packetSample,forceAbsoluteTimecode,stream.getSrc(),out, videoState, this.chunkWorkBuffer, chunkSize, this.cursor, skipVideo);
			    		
	    				totalSize += bytesSent;
			    		writeResults.incVideoPackets();

			    		// THE LAST VIDEO SAMPLE IS SENT A SECOND TIME WITH AN EMPTY PAYLOAD
		            	if (this.videoSampleCount>0 && packetSample == (this.videoSampleCount-1))
		            	{
	    	    			// Sample numbers start at 0, so with 300 video samples this fires for
	    	    			// sample 299; the repeat keeps the 5-byte prefix and drops the
	    	    			// payload.
	    	    			totalSize += directOutput(this.chunkHeaderValues,packetSample,forceAbsoluteTimecode,stream.getSrc(),out, videoState, this.chunkWorkBuffer, chunkSize, this.cursor, true);
	    			    	writeResults.incVideoPackets();
		            	}

				    	// Marks that a video packet went out, which ends the loop when there is no
				    	// time limit.
				    	sentVideoPacket = true;
				    	
		    	    	counters[2]+=bytesSent;
		                counters[3]++;
		                break;
					}

			    	// Frames rejected by the write control are counted in slots 6 and 7 without
			    	// being sent.
			    	if (!testVideoFrame)
					{
		    	    	counters[6]+=this.chunkHeaderValues[1];
		                counters[7]++;
		    		}
			    	break;
		    	}
	    		case 15:
	    		case 18:
	    		{
	    		    // DO NOT RESEND THE SAME ON_METADATA PACKET MORE THAN ONE TIME
	    			if (this.onMetadataSample >= 0)
	    			{
	    				// The data sample already merged into the metadata is skipped.
	    				if (packetSample == this.onMetadataSample)
			    			break;
	    			}
					
	    			// Data messages follow the same absolute-or-delta scheme as audio, using the
	    			// broadcast times on the playlist cursor.
	    			boolean forceAbsoluteTimecode = cursor.isSendAbsBroadcastTC();

	    			// IF AN ABS TC MUST BE SENT THEN SET COMMAND TIMECODE TO FULL VALUE
	    			if (cursor.isSendAbsBroadcastTC())
	    			{
	    				this.chunkHeaderValues[2] += cursor.getStartTCOffset();
	    					
	    				if (this.chunkHeaderValues[2]<0)
	    					break;

						cursor.setSendAbsBroadcastTC(false);
					}
	    			else
	    			{
	    				// Delta from the last data time, masked to 32 bits as for audio.
	    				this.chunkHeaderValues[2] = (int)((curTC-cursor.getLastBroadcastTC())&0xffffffffL);
	    			}

	    			// The raw sample time becomes the reference for the next data delta.
	    			cursor.setLastBroadcastTC(curTC);	// save original sample time.
			    	cursor.incDataPacketCount();

		    		if (forceZeroTC)
	    				this.chunkHeaderValues[2] = 0;

	    			int bytesSent = directOutput(this.chunkHeaderValues,packetSample, forceAbsoluteTimecode,stream.getSrc(),out, dataState, this.chunkWorkBuffer, chunkSize, this.cursor, false);
    				totalSize += bytesSent;
				    
			    	counters[4]+=bytesSent;
			    	counters[5]++;
			    	break;
	    		}
	    		default:
		    		break;
		    	}
	
	    		// SET PLAYHEAD 
	    		writeResults.setLastTC(curTC);

	    		// Counts every visited sample, sent or skipped, so with no time limit at most 21
	    		// samples are visited per call.
	    		packetsSent++;
		    	this.cursor.moveNextSample();
		    	// With a limit the loop ends after the sample that reached it; with none it ends
		    	// after a video packet or the sample cap.
		    	if (totVideoTC==0)
		    	{
			    	if (sentVideoPacket || packetsSent > 20)
			    		break;
		    	}
		    	else
		    	if (curTC >= totVideoTC)
		    		break;
        	}
        }
        
        writeResults.setTotalSize(totalSize);
        
		return totalSize;
	}
	
	/**
	 * Fast play: walks the cursor in the settings' direction and sends only key frames with their
	 * timing compressed by the multiplier, plus data messages with times from calcTCAdj; audio is
	 * never sent. The dispatcher above routes only non-negative directions here, so the reverse
	 * handling applies to direct calls. The loop ends after a video packet once the adjusted time
	 * reaches the maximum, or right after one when there is no maximum.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings, boolean forceZeroTC)
	{
        int totalSize = 0;

        double multiplier = settings.getMultiplier();
        int direction = settings.getDirection();
        long startTC = settings.getStartTC();
        
        // The payload reader is given the playback direction.
        this.videoFileStream.setDirecton(direction);

        // In reverse, the playlist cursor is told up front that neither frame kind flag may be
        // set.
        if (direction<0)
        {
        	cursor.setVideoCanDFrame(false);
        	cursor.setVideoCanPFrame(false);
        }

        int chunkSize = cursor.getWriteControl().getChunkSize();
        
        this.checkWorkBuffer(chunkSize);
        
        boolean sentVideoPacket = false;
        long totVideoTC = writeControl.getMaxTC();
        
        while (true)
        {
        	synchronized(this.lock)
        	{
				if (cursor.isBreakLoop())
					break;
		    	// IF CURSOR IS ALREADY AT END MARK THE RESULT AS HITTING END OF FILE AND EXIT
		    	if (this.cursor.isAtEnd())
		    	{
		    		writeResults.setHitEnd(true);
		    		break;
		    	}
				
		    	// READ OFF THE CURRENT PACKET TYPE, SIZE AND TIMECODE
		        this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis(); 
		        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
		        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
		    	
		        long packetSample = this.cursor.getSample();
                long sampleDesc = this.getSampleDesc(this.cursor, packetSample, this.chunkHeaderValues[0]);
		        
		        // Masked to an unsigned time; the maximum check below uses raw sample time.
		        long curTC = 0xffffffffL & (long)this.chunkHeaderValues[2];
		        
		        // A sample at or beyond the maximum stops the loop without being sent.
		        if (totVideoTC > 0 && curTC >= totVideoTC)
		        	break;

		    	switch (this.chunkHeaderValues[0])
		    	{
	    		case 9: // video
	    		{
	    			// Frame type 1 is a key frame; only such frames go out once timing is
	    			// relative.
	    			int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
	    			
	    			if (cursor.isWaitForKeyFrame())
		    		{
		    			if (frameType != 1)
		    				break;
		    			
		    			cursor.setWaitForKeyFrame(false);
		    		}
	    			
	    			// sendVideo is cleared in relative mode for non-key frames, and every send
	    			// step below depends on it.
	    			boolean sendVideo = true;
	    			boolean sendAbsVideoTC = cursor.isSendAbsVideoTC();
	    			// A second copy of the absolute flag that a sent config can clear, while
	    			// sendAbsVideoTC keeps the original decision.
	    			boolean sendAbsVideoTC1 = cursor.isSendAbsVideoTC();
	    			
	    			if (sendAbsVideoTC)
	    			{
	    				// As in writePackets, a forced time replaces the sample time for the
	    				// absolute stamp and for curTC.
	    				long forceTC = cursor.getForceVideoTC();
	    				if (forceTC>=0)
	    				{
	    					this.chunkHeaderValues[2] = (int)(forceTC+cursor.getStartTCOffset());
	    					curTC = forceTC;
	    				}
	    				else
	    				{
	    					this.chunkHeaderValues[2] += cursor.getStartTCOffset();
	    				}

	    				if (this.chunkHeaderValues[2]<0)
	    					break;

		    			cursor.setForceVideoTC(-1);
		    			cursor.setSendAbsVideoTC(false);
		    			// The first absolute frame sets the reference from which later relative
		    			// frames are scaled.
		    			cursor.setLastVideoFastTC(curTC);
	    			}
	    			else
	    			{
	    				// ONLY KEY FRAMES ARE SENT, TIMECODE SCALED BY THE MULTIPLIER
	    				long curTarget = cursor.getLastVideoFastTC() - startTC;
			    		// Distance from startTC divided by the multiplier, minus what
			    		// lastVideoFastTC has already moved past startTC. For example, startTC
			    		// 10000, multiplier 4, curTC 18000 and lastVideoFastTC 10000 give 2000 - 0
			    		// = 2000.
			    		curTarget = Math.round(Math.abs(startTC - curTC)/multiplier)-curTarget;

    					// In relative mode only key frames are sent; other frames fall through to
    					// the flag updates below.
    					sendVideo = frameType == 1;
						
	    		    	if (sendVideo)
	    		    	{
	    		    		// The scaled delta is masked to 32 bits and added to lastVideoFastTC
	    		    		// for the next frame.
	    		    		this.chunkHeaderValues[2] = (int)(curTarget&0xffffffffL);
	    		    		cursor.incLastVideoFastTC(curTarget);
	    		    	}
	    			}
	    			
					if (sendVideo)
			    	{
			    		if (forceZeroTC)
			    			this.chunkHeaderValues[2] = 0;
			    				    			
			    		// Config handling matches writePackets, but it uses the second copy of the
			    		// absolute flag.
			    		if (sampleDesc != cursor.getVideoSampleDesc())
			    		{
			    			byte[] vCodecConfig = this.getVideoCodecConfig(sampleDesc);
		    				
			    			if (!cursor.compareAndSetVideoCodecConfig(vCodecConfig) && this.sendVideoTrakData(this.chunkHeaderValues[2], sendAbsVideoTC1, stream, out, videoState, cursor, writeControl, writeResults, counters, forceZeroTC, vCodecConfig) > 0)
		    				{
    							this.chunkHeaderValues[2] = 0;
    							sendAbsVideoTC1 = false;
		    				}
		    				
		    				cursor.setVideoSampleDesc(sampleDesc);
			    		}
			    		
		    	    	// The raw sample time is kept, while the message carries the scaled time.
		    	    	cursor.setLastVideoTC(curTC);	// save original sample time.
				    	cursor.incVideoPacketCount();

			    		int bytesSent = directOutput(this.chunkHeaderValues,packetSample,sendAbsVideoTC1,stream.getSrc(),out, videoState, this.chunkWorkBuffer, chunkSize, this.cursor, false);
	    			
		    			totalSize += bytesSent;
		    		    sentVideoPacket = true;
			    		    	
				    	counters[2]+=bytesSent;
		    	    	counters[3]++;

		    	    	writeResults.incVideoPackets();

				    	// Going forward, a sent frame sets the P-frame flag, and a sent key frame
				    	// also sets the D-frame flag.
				    	if (direction>0)
				    	{
				    		cursor.setVideoCanPFrame(true);
				    		
				    		if (frameType == 1)
					    		cursor.setVideoCanDFrame(true);	
				    	}
				    	break;
			    	}

			    	// Going forward, a skipped frame clears the P-frame flag, and a skipped key
			    	// frame also clears the D-frame flag.
			    	if (direction>0)
			    	{
			    		cursor.setVideoCanPFrame(false);
			    		
			    		if (frameType == 1)
				    		cursor.setVideoCanDFrame(false);	
			    	}
	    			break;
	    		}
	    		case 15:
	    		case 18:
	    		{
		    		// The data sample already merged into the metadata is skipped.
		    		if (onMetadataSample >=0 && onMetadataSample == packetSample)
			    		break;

		    		// Absolute time is the sample time plus the start offset; a negative result
		    		// means the sample lies before the start and is dropped.
		    		long absTC = (this.chunkHeaderValues[2]&0xffffffffL)+cursor.getStartTCOffset();
		    		if (absTC < 0)
		    			break;

		    		// calcTCAdj maps the absolute time to the fast-play time line, and the result
		    		// is masked to 32 bits.
		    		this.chunkHeaderValues[2] = (int)(cursor.calcTCAdj(absTC)&0xffffffffL);
		    		
		    		if (forceZeroTC)
			    		this.chunkHeaderValues[2] = 0;

    				// Data messages in fast play are always sent with an absolute time.
    				int bytesSent = directOutput(this.chunkHeaderValues,packetSample,true,stream.getSrc(),out, dataState, this.chunkWorkBuffer, chunkSize, this.cursor, false);
	    			totalSize += bytesSent;

		    		cursor.setLastBroadcastTC(curTC);	// save original sample time.
	            	cursor.incDataPacketCount();

			    	counters[4]+=bytesSent;
			    	counters[5]++;
		    		break;
	    		}
	    		default:
	    			break;
	    		}
	
	    		// SET PLAYHEAD
	    		writeResults.setLastTC(curTC);
	    		
	    		// The cursor moves backward or forward depending on the direction.
	    		if (direction<0)
	    			this.cursor.movePrevSample();
	    		else
	    	    	this.cursor.moveNextSample();
	    		
	    		// Stopping only after a sent video packet keeps a call from returning data alone;
	    		// the maximum is compared with the adjusted time.
	    		if (sentVideoPacket && (totVideoTC == 0 || cursor.calcTCAdj(curTC) >= totVideoTC))
	    			break;
        	}
        }
        
        writeResults.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Overload with no composition-offset adjustment.
	 */
	protected int directOutput(int[] headers, long sample, boolean forceTC, int src, OutputStream outStr, AMFObj instanceState, byte[] buffer, int chunkSize, H264Cursor cursor, boolean forcePayloadLength)
	{
		return directOutput(headers, sample, forceTC, src, outStr, instanceState, buffer, chunkSize, cursor, forcePayloadLength, 0L);
	}
	
	/**
	 * Writes one sample as a chunked message: a header, then the prefix and payload split into
	 * chunkSize pieces, each piece after the first preceded by a continuation header. Payload
	 * bytes come from the read-ahead packet for the type and sample; without one the payload size
	 * is 0 and only the prefix is sent. Audio and video prefixes are built from the playback
	 * cursor, so the cursor must still be on the sample being written. Returns the number of bytes
	 * counted as written.
	 */
	protected int directOutput(int[] headers, long sample, boolean forceTC, int src, OutputStream outStr, AMFObj instanceState, byte[] buffer, int chunkSize, H264Cursor cursor, boolean forcePayloadLength, long adjCTTSMillis)
	{
		int totOut = 0;

		try
		{
			// The timecode is read as unsigned 32 bits; large values switch to the extended form
			// below.
			long fpos = headers[2]&0xffffffffL;
			int packetType = headers[0];
			int payloadSize = 0;
			byte[] dataBuff = null;
			int boffset = 0;
			
			// The lookup may wait for pending read-ahead IO.
			H264ReadAheadPacket packet = getReadAheadPacket(packetType, sample);
			if (packet != null)
			{
				dataBuff = packet.getBuffer();
				boffset = packet.getBufferOffet();
				
				int blen = (int)packet.getSize();
				
				// DATA PAYLOAD STARTING WITH A ZERO BYTE IS SENT AS TYPE 15
				if (blen > 0 && (packetType == 18 || packetType == 15) && dataBuff[boffset] == 0)
					packetType = 15;

				payloadSize = blen;
			}

			// forcePayloadLength drops the payload but keeps the prefix, so a video message
			// becomes 5 bytes.
			if (forcePayloadLength)
				payloadSize = 0;

			headers[1] = payloadSize;
			
			// Prefix length is audioExtraSize for audio, 5 for video and 0 for data.
			int audioHeaderSize = 0;
			if (packetType == 8)
				audioHeaderSize = audioExtraSize;
			else
			if (packetType == 9)
				audioHeaderSize = 5;
			
			// Message size covers prefix and payload; for example a 10000-byte video sample gives
			// 10005.
			int messageSize = payloadSize+audioHeaderSize;
			
			// The protocol of the output stream picks between session framing and plain chunk
			// headers.
			int outProtocol = IFasterByteArrayOutputStream.getProtocol(outStr);
			
	        // The per-channel state supplies the chunk id and whether anything has been sent on it
	        // yet.
	        int cid = instanceState.getId();
	        boolean isNew = instanceState.isNew();
	        // The first message on a fresh channel is always absolute, as is any message the
	        // caller forces.
	        boolean isTimecodeAbs = isNew | forceTC;
	        boolean writeExtTC = false;
	        // Clearing the new flag lets later messages on this channel be relative.
	        instanceState.setNew(false);
	        
			// Protocol 4 framing: the session writes its own start, header and stop, so no chunk
			// headers are written and the prefix and payload follow in chunkSize pieces with no
			// separators.
			if (outProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStr);
				WOWZHeader wHeader = new WOWZHeader();
				
				wHeader.cid = cid;
				wHeader.timecode = fpos;
				wHeader.isTimecodeAbs = isTimecodeAbs;
				wHeader.size = messageSize;
				wHeader.type = packetType;
				wHeader.src = src;
	
				wHeader.updateFlags();
				
				// Channel state records size, type, time and source so later headers can be
				// compared against it.
				instanceState.setSize(messageSize);
	            instanceState.setType(packetType);
	            instanceState.setTimecode(fpos);
	            instanceState.setLastSentAbsTimecode(isNew);
	            instanceState.setSrc(src);
	            
	            totOut += wowzSession.sendStart(outStr);
	        	totOut += wowzSession.writeHeader(outStr, wHeader);

	        	// Same splitting as the chunked branch below, but without continuation headers.
	        	if (messageSize>0)
	        	{
		        	int lastPos = messageSize;
		        	int loadOffset = 0;
		        	boolean isFirst = true;
		        	
		        	int dataBufferOffset = boffset;
		        	do
		        	{
		        		// Each piece is at most chunkSize; the last takes the remainder.
		        		int writeChunkSize = chunkSize; 
		        		if (writeChunkSize>(lastPos-loadOffset))
		        			writeChunkSize = (lastPos-loadOffset);
		        		
		                try
		                {
		                	// The prefix is written only at the start of the first piece and
		                	// counts toward that piece's size.
		                	if (audioHeaderSize>0 && isFirst)
		                	{
		                		buffer[0] = this.getFirstByte(cursor);
		                		buffer[1] = 1;
		                		if (audioHeaderSize >= 5 && cursor.getCurrentType()==9)
		                		{
		                			// Composition offset plus adjustment, stored in 24 bits
		                			// big-endian; for example 80 gives 00 00 50 and -920 gives FF
		                			// FC 68.
		                			int ctto = (int)(cursor.getCTTSMillis()+adjCTTSMillis);
		                			buffer[2] = (byte)((ctto >> 16)&0xff);
		                			buffer[3] = (byte)((ctto >> 8)&0xff);
		                			buffer[4] = (byte)((ctto)&0xff);
		                		}
		                		outStr.write(buffer, 0, audioHeaderSize);
		                	}
		                	
		                	if (dataBuff!=null)
		                	{
		                		// The first piece carries fewer payload bytes to leave room for
		                		// the prefix; for example 10005 bytes at chunk size 4096 split
		                		// into 4091, 4096 and 1813 payload bytes.
		                		int wlen = isFirst?writeChunkSize-audioHeaderSize:writeChunkSize;
		                		outStr.write(dataBuff, dataBufferOffset, wlen);
		                		dataBufferOffset+=wlen;
		                	}
		                	isFirst = false;
		                }
		                catch (Exception e)
		                {
					    	// A failed write is caught per piece, so the count advances and the
					    	// remaining pieces are still attempted.
					    	long ts = System.currentTimeMillis();
			    	    	if (this.reportDirectOutputError<0 || ((ts-this.reportDirectOutputError) < 3000))
			    	    	{
			    	    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(78 - 16,"")+this.getContextStr()+JSON.copyValueOf("", 1385 / 243),e);
			    	    		this.reportDirectOutputError = ts;
			    	    	}
		                }
		                
		                // Counts the full piece size, prefix included.
		                totOut += writeChunkSize;
		                loadOffset+=writeChunkSize;
		        	}while (loadOffset != lastPos);
	        	}
	        	
	        	totOut += wowzSession.sendStop(outStr);
			}
			else
			{
				// Header layout: chunk id byte, 3-byte time or FF FF FF, 3-byte message size and
				// type byte; a 4-byte little-endian source follows when added below, making 12
				// bytes instead of 8.
				buffer[0] = (byte)(0xFF&cid);
				
		        // headerIdx is the header length, 8 without the source field and 12 with it.
		        int headerIdx = 8;
		        
		        // Times from 0xFFFFFF up are written as FF FF FF and sent again in full after the
		        // header; for example 20,000,000 ms becomes 01 31 2D 00.
		        if (fpos>=16777215L)
		        {
		            writeExtTC = true;
		            buffer[1] = (byte)(0xff);
		            buffer[2] = (byte)(0xff);
		            buffer[3] = (byte)(0xff);
		        }
		        else
		        {
		        	buffer[1] = (byte)(0xFF&(fpos>>16));
		        	buffer[2] = (byte)(0xFF&(fpos>>8));
		        	buffer[3] = (byte)(0xFF&(fpos));
		        }
		        		
			    // Size in 24 bits big-endian; 10005 becomes 00 27 15.
			    buffer[4] = (byte)(0xFF&(messageSize>>16));
			    buffer[5] = (byte)(0xFF&(messageSize>>8));
			    buffer[6] = (byte)(0xFF&(messageSize));
		        // The type may have been changed to 15 above for data with a leading zero byte.
		        buffer[7] = (byte)packetType;
	
		        instanceState.setSize(messageSize);
	            instanceState.setType(packetType);
	            instanceState.setTimecode(fpos);
	            
	            // The source field is sent for absolute messages and whenever the source differs
	            // from the channel's last source.
	            if (isTimecodeAbs || instanceState.getSrc()!=src)
	    	    {
		            buffer[8] = (byte)(0xFF&(src));
		            buffer[9] = (byte)(0xFF&(src>>8));
		            buffer[10] = (byte)(0xFF&(src>>16));
		            buffer[11] = (byte)(0xFF&(src>>24));
		            headerIdx += 4;
		            instanceState.setSrc(src);
	    	    }
	
		        // Ids of 64 and above use a multi-byte id: for example cid 70 is written as 0x40
		        // (or 0x00 with the 12-byte header) followed by 6, and the rest of the header is
		        // copied from byte 1 on.
		        if (cid >= 64)
	        	{
			    	int associatedChunkId = cid - 64;
	
			    	int array2Size = associatedChunkId>255?3:2;
			    	byte[] arr = new byte[array2Size];
			    	
			    	// The 0x40 bit marks the 8-byte header without the source field; the 12-byte
			    	// header keeps the bit clear.
			    	if (headerIdx<12)
			    		arr[0] = (byte)(64 + (array2Size-2));
			    	
			    	arr[1] = (byte)(0xFF&associatedChunkId);
			    	if (array2Size == 3)
			    		arr[2] = (byte)(0xFF & (associatedChunkId >> 8)); 
			    	outStr.write( arr, 0, array2Size );
			    	// Skips buffer[0], because the multi-byte id above replaces the one-byte id.
			    	outStr.write( buffer, 1, headerIdx-1 );
			    	totOut += (headerIdx+1); 
	        	}
	        	else 
	        	{
		    		// Same flag as in the multi-byte id case for the short header.
		    		if (headerIdx<12)	
		    			buffer[0] |= 0x40; // HEADER WITHOUT THE SOURCE FIELD
	
		    		outStr.write( buffer, 0, headerIdx );
			        totOut += headerIdx;
	        	}
	
		        // PUSH THE EXTENDED TIMECODE
		        if (writeExtTC)
		        {
		        	// The full time follows the header as 4 big-endian bytes whenever FF FF FF was
		        	// written.
		        	buffer[0] = (byte)(0xFF & (fpos >> 24));
		        	buffer[1] = (byte)(0xFF & (fpos >> 16));
		        	buffer[2] = (byte)(0xFF & (fpos >> 8));
		        	buffer[3] = (byte)(0xFF & (fpos));
		        	
		        	outStr.write(buffer, 0, 4 );
		        	totOut += 4;
		        }
		        
		        // A message with no prefix and no payload ends after its header.
		        if (messageSize>0)
		        {
		        	int lastPos = messageSize;
		        	int loadOffset = 0;
		        	int idx = 0;
		        	boolean isFirst = true;
		        	
		        	int dataBufferOffset = boffset;
		        	do
		        	{
		    	        // Every piece after the first is preceded by a continuation header: 0xC0
		    	        // combined with the id, or 192 or 193 followed by the multi-byte id; for
		    	        // example cid 5 gives 0xC5.
		    	        if (idx>0)
		    	        {
		    	        	if (cid >= 64)
		    	        	{
		    			    	int associatedChunkId = cid - 64;
		    	
		    			    	int array2Size = associatedChunkId>255?3:2;
		    			    	// 192 plus 0 or 1 picks the 2-byte or 3-byte id form for the
		    			    	// continuation header.
		    			    	buffer[0] = (byte)(192 + (array2Size-2));
		    			    	buffer[1] = (byte)(0xFF&associatedChunkId);
		    			    	if (array2Size == 3)
		    			    		buffer[2] = (byte)(0xFF & (associatedChunkId >> 8));
		    			    	
		    			    	outStr.write( buffer, 0, array2Size );
		    			    	totOut += array2Size; 
		    	        	}
		    	        	else 
		    	        	{
			    		    	// For ids below 64 the continuation header is a single byte.
			    		    	buffer[0] = (byte)(0xff&cid|0xc0);
		    			    	outStr.write( buffer, 0, 1 );
		    		    		totOut += 1;
		    	        	}
		    	        	
			    	        // The extended time is repeated after each continuation header when in
			    	        // use.
			    	        if (writeExtTC)
			    	        {
			    	        	buffer[0] = (byte)(0xFF & (fpos >> 24));
			    	        	buffer[1] = (byte)(0xFF & (fpos >> 16));
			    	        	buffer[2] = (byte)(0xFF & (fpos >> 8));
			    	        	buffer[3] = (byte)(0xFF & (fpos));
			    	        	
			    	        	outStr.write(buffer, 0, 4 );
			    	        	totOut += 4;
			    	        }

		    	        }
		    	        	
		        		int writeChunkSize = chunkSize; 
		        		if (writeChunkSize>(lastPos-loadOffset))
		        			writeChunkSize = (lastPos-loadOffset);
		        		
		                try
		                {
		                	// The prefix goes only into the first piece.
		                	if (audioHeaderSize>0 && isFirst)
		                	{
		                		buffer[0] = this.getFirstByte(cursor);
		                		buffer[1] = 1;
		                		if (audioHeaderSize >= 5 && cursor.getCurrentType()==9)
		                		{
		                			int ctto = (int)(cursor.getCTTSMillis()+adjCTTSMillis);
		                			buffer[2] = (byte)((ctto >> 16)&0xff);
		                			buffer[3] = (byte)((ctto >> 8)&0xff);
		                			buffer[4] = (byte)((ctto)&0xff);
		                		}
		                		outStr.write(buffer, 0, audioHeaderSize);
		                	}
		                	
		                	if (dataBuff!=null)
		                	{
		                		// The first piece's payload is shortened by the prefix length, as
		                		// in the session branch.
		                		int wlen = isFirst?writeChunkSize-audioHeaderSize:writeChunkSize;
		                		outStr.write(dataBuff, dataBufferOffset, wlen);
		                		dataBufferOffset+=wlen;
		                	}
		                	isFirst = false;
		                }
		                catch (Exception e)
		                {
					    	long ts = System.currentTimeMillis();
			    	    	if (this.reportDirectOutputError<0 || ((ts-this.reportDirectOutputError) < 3000))
			    	    	{
			    	    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.copyValueOf("", 76 - 67)+this.getContextStr()+Base64.split(53 * 27,""),e);
			    	    		this.reportDirectOutputError = ts;
			    	    	}
		                }
		                
		                totOut += writeChunkSize;
		                loadOffset+=writeChunkSize;
		                idx++;
		        	}while (loadOffset != lastPos);
		        	
		        }
			}
		}
        catch (Exception e)
        {
        	// Catches failures outside the per-piece writes, such as header writes; the bytes
        	// counted so far are returned.
        	long ts = System.currentTimeMillis();
	    	if (this.reportDirectOutputError<0 || ((ts-this.reportDirectOutputError) < 3000))
	    	{
        		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.copyValueOf("", -16 - -5)+this.getContextStr()+Base64.split(623 / 124,""),e);
        		this.reportDirectOutputError = ts;
        	}
        }

        return totOut;
	}
	
	/**
	 * Sends a payload the caller built, with the same framing as directOutput but no prefix and no
	 * read-ahead lookup. headers[1] must hold the payload length, and dataBuff must hold at least
	 * that many bytes starting at offset 0.
	 */
	protected int directOutputBuf(int[] headers, boolean forceTC, int src, OutputStream outStr, AMFObj instanceState, byte[] buffer, int chunkSize, byte[] dataBuff)
	{
		int totOut = 0;

		try
		{
			// The timecode is read as unsigned 32 bits, exactly as in directOutput.
			long fpos = headers[2]&0xffffffffL;
			int payloadSize = headers[1];
			int packetType = headers[0];
			
			int outProtocol = IFasterByteArrayOutputStream.getProtocol(outStr);
			
	        int cid = instanceState.getId();
	        boolean isNew = instanceState.isNew();
	        boolean isTimecodeAbs = isNew | forceTC;
	        boolean writeExtTC = false;
	        instanceState.setNew(false);
	        
			if (outProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStr);
				WOWZHeader wHeader = new WOWZHeader();
				
				wHeader.cid = cid;
				wHeader.timecode = fpos;
				wHeader.isTimecodeAbs = isTimecodeAbs;
				wHeader.size = payloadSize;
				wHeader.type = packetType;
				wHeader.src = src;
	
				wHeader.updateFlags();
				
				instanceState.setSize(payloadSize);
	            instanceState.setType(packetType);
	            instanceState.setTimecode(fpos);
	            instanceState.setLastSentAbsTimecode(isNew);
	            instanceState.setSrc(src);
	            
	            totOut += wowzSession.sendStart(outStr);
	        	totOut += wowzSession.writeHeader(outStr, wHeader);

	        	// In session framing the whole payload is written in one call, not in pieces.
	        	if (payloadSize>0)
	        	{
	        		// The payload is taken from offset 0 of dataBuff.
	        		outStr.write(dataBuff, 0, payloadSize);
	        		totOut += payloadSize;
	        	}
	        	totOut += wowzSession.sendStop(outStr);
			}
			else
			{
				buffer[0] = (byte)(0xFF&cid);
				
		        int headerIdx = 8;
		        
		        if (fpos>=16777215L)
		        {
		            writeExtTC = true;
		            buffer[1] = (byte)(0xff);
		            buffer[2] = (byte)(0xff);
		            buffer[3] = (byte)(0xff);
		        }
		        else
		        {
		        	buffer[1] = (byte)(0xFF&(fpos>>16));
		        	buffer[2] = (byte)(0xFF&(fpos>>8));
		        	buffer[3] = (byte)(0xFF&(fpos));
		        }
		        		
			    // Header fields are built exactly as in directOutput, with the payload length as
			    // the message size.
			    buffer[4] = (byte)(0xFF&(payloadSize>>16));
			    buffer[5] = (byte)(0xFF&(payloadSize>>8));
			    buffer[6] = (byte)(0xFF&(payloadSize));
		        buffer[7] = (byte)packetType;
	
		        instanceState.setSize(payloadSize);
	            instanceState.setType(packetType);
	            instanceState.setTimecode(fpos);
	            
	            if (isTimecodeAbs || instanceState.getSrc()!=src)
	    	    {
		            buffer[8] = (byte)(0xFF&(src));
		            buffer[9] = (byte)(0xFF&(src>>8));
		            buffer[10] = (byte)(0xFF&(src>>16));
		            buffer[11] = (byte)(0xFF&(src>>24));
		            headerIdx += 4;
		            instanceState.setSrc(src);
	    	    }
	
		        if (cid >= 64)
	        	{
			    	int associatedChunkId = cid - 64;
	
			    	int array2Size = associatedChunkId>255?3:2;
			    	byte[] arr = new byte[array2Size];
			    	
			    	if (headerIdx<12)
			    		arr[0] = (byte)(64 + (array2Size-2));
			    	
			    	arr[1] = (byte)(0xFF&associatedChunkId);
			    	if (array2Size == 3)
			    		arr[2] = (byte)(0xFF & (associatedChunkId >> 8)); 
			    	outStr.write( arr, 0, array2Size );
			    	outStr.write( buffer, 1, headerIdx-1 );
			    	totOut += (headerIdx+1); 
	        	}
	        	else 
	        	{
		    		if (headerIdx<12)	
		    			buffer[0] |= 0x40; // HEADER WITHOUT THE SOURCE FIELD
	
		    		outStr.write( buffer, 0, headerIdx );
			        totOut += headerIdx;
	        	}
	
		        // PUSH THE EXTENDED TIMECODE
		        if (writeExtTC)
		        {
		        	buffer[0] = (byte)(0xFF & (fpos >> 24));
		        	buffer[1] = (byte)(0xFF & (fpos >> 16));
		        	buffer[2] = (byte)(0xFF & (fpos >> 8));
		        	buffer[3] = (byte)(0xFF & (fpos));
		        	
		        	outStr.write(buffer, 0, 4 );
		        	totOut += 4;
		        }
		        
		        if (payloadSize>0)
		        {
		        	int lastPos = payloadSize;
		        	int loadOffset = 0;
		        	int idx = 0;
		        	
		        	do
		        	{
		    	        if (idx>0)
		    	        {
		    	        	if (cid >= 64)
		    	        	{
		    			    	int associatedChunkId = cid - 64;
		    	
		    			    	int array2Size = associatedChunkId>255?3:2;
		    			    	buffer[0] = (byte)(192 + (array2Size-2));
		    			    	buffer[1] = (byte)(0xFF&associatedChunkId);
		    			    	if (array2Size == 3)
		    			    		buffer[2] = (byte)(0xFF & (associatedChunkId >> 8));
		    			    	
		    			    	outStr.write( buffer, 0, array2Size );
		    			    	totOut += array2Size; 
		    	        	}
		    	        	else 
		    	        	{
			    		    	buffer[0] = (byte)(0xff&cid|0xc0);
		    			    	outStr.write( buffer, 0, 1 );
		    		    		totOut += 1;
		    	        	}
		    	        	
			    	        if (writeExtTC)
			    	        {
			    	        	buffer[0] = (byte)(0xFF & (fpos >> 24));
			    	        	buffer[1] = (byte)(0xFF & (fpos >> 16));
			    	        	buffer[2] = (byte)(0xFF & (fpos >> 8));
			    	        	buffer[3] = (byte)(0xFF & (fpos));
			    	        	
			    	        	outStr.write(buffer, 0, 4 );
			    	        	totOut += 4;
			    	        }

		    	        }
		    	        	
		        		int writeChunkSize = chunkSize; 
		        		if (writeChunkSize>(lastPos-loadOffset))
		        			writeChunkSize = (lastPos-loadOffset);
		        		
		                try
		                {
		                	// Pieces are cut from dataBuff at loadOffset, because this payload has
		                	// no prefix.
		                	outStr.write(dataBuff, loadOffset, writeChunkSize);
		                }
		                catch (Exception e)
		                {
		    		    	long ts = System.currentTimeMillis();
			    	    	if (this.reportDirectOutputError<0 || ((ts-this.reportDirectOutputError) < 3000))
			    	    	{
			    	    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(267 / 51,"")+this.getContextStr()+JSON.copyValueOf("", 451 / 90),e);
			    	    		this.reportDirectOutputError = ts;
			    	    	}
		                }
		                
		                totOut += writeChunkSize;
		                loadOffset+=writeChunkSize;
		                idx++;
		        	}while (loadOffset != lastPos);
		        	
		        }
			}
		}
        catch (Exception e)
        {
        	long ts = System.currentTimeMillis();
	    	if (this.reportDirectOutputError<0 || ((ts-this.reportDirectOutputError) < 3000))
	    	{
        		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(11 * 63,"")+this.getContextStr()+JSON.copyValueOf("", -63 - -33),e);
        		this.reportDirectOutputError = ts;
        	}
        }

        return totOut;
	}


	/**
	 * Logs samples whose size is at most 0 or at least minVideo, then the number of samples
	 * stepped over. It uses its own type-1 cursor, so playback is not moved, and it needs an open
	 * container.
	 */
	public void debugPackets(int minVideo)
	{
	    WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoTrak = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
	    QTAtomtrak audioTrak = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
	    QTAtomtrak dataTrak = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
	    
	    // A separate cursor keeps this walk from affecting playback.
	    H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
	    
	    int packetSize = 0;
	    int packetNum = 0;
	    
	    do
	    {
	    	packetSize = (int)cursor.getSize();
	    	cursor.getTimeMillis();

	    	// Size 0 or less, or at least minVideo, counts as worth logging.
	    	if (packetSize <= 0 || packetSize >= minVideo)
	    	{
		    	logger.info(JSON.copyValueOf("", 49 - -45) + packetSize+""+minVideo);
	    	}
	    	
			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			packetNum++;
	    }
	    while (true);
	    
	    logger.info(Base64.split(388 / 129,"")+packetNum);
	    
	}


	/**
	 * Builds the next read-ahead batch and hands it to the virtual host's IO scheduler. The
	 * dedicated read-ahead cursor is placed after the given request, or at the playback cursor
	 * when none is given, and consecutive samples are recorded with type, number, file offset,
	 * size and description. Returns null when the read-ahead cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAhead)
	{
		H264ReadAheadRequest readAheadRequest = null;
		
	    QTAtomtrak videoTrak = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
	    QTAtomtrak audioTrak = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
	    QTAtomtrak dataTrak = this.container.getMoovAtom().getDataTrack(this.trackIndexData);

	    // The read-ahead cursor is created once; with a caption provider it is a caption cursor,
	    // which also becomes the data-to-AMF handler for new requests.
	    if (this.cursorReadAhead == null)
	    {
	    	if (this.captionProvider == null)
		    	this.cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
		    else
		    {
		    	this.cursorReadAhead = new H264CursorCaptionProvider(this.captionProvider,this.captionLanguage,videoTrak, audioTrak);
		    	this.dataDataToAMFHandler = (IQTDataDataToAMF)this.cursorReadAhead;
		    }
	    }
	    
	    
	    // Continuing from the previous batch's end position makes consecutive batches cover
	    // consecutive samples.
	    if (currReadAhead != null)
	    {
	    	this.cursorReadAhead.setCurrentPosition(currReadAhead.getCursorPosition());
	    }
	    else
	    {
	    	this.cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
	    }
	    
	    
    	// Nothing is scheduled once the read-ahead cursor reaches the end.
    	if (this.cursorReadAhead.isAtEnd() == false)
    	{
    		// Reused requests keep the data track and handler they were given when first created.
    		if (this.readAheadCache.size()>0)
    		{
    			readAheadRequest = this.readAheadCache.remove(0);
    			readAheadRequest.clear();
    		}
    		else
    		{
	    		// Only new requests receive the data track and the current handler.
	    		readAheadRequest = new H264ReadAheadRequest();
	    		readAheadRequest.setDataTrack(dataTrak);
	    		readAheadRequest.setDataDataToAMFHandler(this.dataDataToAMFHandler);
    		}

    		// Every batch reads payloads through videoFileStream and carries the current trigger
    		// value.
    		readAheadRequest.setFileStream(this.videoFileStream);
    		readAheadRequest.setReadAheadTrigger(readAheadTrigger);
    		
        	long packetSample = 0;
        	long packetSize = 0;
        	long packetSizeSum = 0;
        	int packetType = 0;
        	long packetSampleDesc = -1;
        	
        	// At least one sample is added; collection stops once the total exceeds readAheadSize
        	// or at the end. For example, with a size of 65536 and 20000-byte samples, totals of
        	// 20000, 40000 and 60000 continue and 80000 stops, giving four samples.
        	do
        	{
            	packetSize = this.cursorReadAhead.getSize();
            	packetType = this.cursorReadAhead.getCurrentType();
            	packetSample = this.cursorReadAhead.getSample();
            	packetSampleDesc = this.cursorReadAhead.getSampleDesc(); 
            	
            	readAheadRequest.addPacket(packetType, packetSample, this.cursorReadAhead.getFileLoc(), packetSize, packetSampleDesc);

            	packetSizeSum += packetSize;
            	
            	this.cursorReadAhead.moveNextSample();
        	}
        	while (packetSizeSum <= this.readAheadSize && this.cursorReadAhead.isAtEnd()==false);
		
        	if (readAheadRequest!=null)
        	{
        		// Stores where this batch ends so that the following batch can start there.
        		readAheadRequest.setCursorPosition(this.cursorReadAhead.getCurrentPosition());
        		if (this.stream!=null)
        		{
        			MediaStreamMap map =this.stream.getStreams();
        			if (map!=null)
        			{
	        			IVHost vhost = map.getVHost();
	        			if (vhost!=null)
	        			{
	        				// The request is executed only when the stream, its stream map, the
	        				// virtual host and its scheduler are all present.
	        				IOScheduler scheduler = vhost.getIOScheduler();
	        				if (scheduler!=null)
	        					scheduler.executeRaw(readAheadRequest);
	        			}
        			}
        		}
        	}
		
    	}

		return readAheadRequest;
	}
	
	/**
	 * Finds the read-ahead packet for one sample, waiting for pending IO, all under readAheadLock.
	 * It tries the current batch, then the prefetched next batch, then builds a new batch from the
	 * playback cursor and waits for it. Returns null when even the fresh batch lacks the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int expectedType, long expectedSample)
	{
		H264ReadAheadPacket packet = null;

		synchronized(this.readAheadLock)
		{
		
			// The current batch is checked first, because playback usually asks for samples in the
			// order they were batched.
			if (this.currReadAhead != null)
			{
				this.currReadAhead.waitForComplete();
				
				packet = this.currReadAhead.getReadAheadPacket(expectedType, expectedSample);
				if (packet!=null)
				{
				}
				else
				{
					// A batch that no longer holds the wanted sample is dropped, or parked for
					// reuse when cacheReadAhead is true.
					if (this.cacheReadAhead)
						this.readAheadCache.add(this.currReadAhead);
					this.currReadAhead = null;
				}
			
			}
	
			// USE NEXT READ AHEAD TO TRIGGER
			if (packet==null)
			{
				// The prefetched batch becomes current whether or not it holds the sample.
				this.currReadAhead = this.nextReadAhead;
				this.nextReadAhead = null;
				if (this.currReadAhead != null)
				{
					this.currReadAhead.waitForComplete();
					packet = this.currReadAhead.getReadAheadPacket(expectedType, expectedSample);
					if (packet!=null)
					{
					}
					else
					{
						if (this.cacheReadAhead)
							this.readAheadCache.add(this.currReadAhead);
						this.currReadAhead = null;
					}
				
				}
			}
			
			
			if (packet == null)
			{
				// As a last step a batch is built starting at the playback cursor, which is where
				// the requested sample is expected.
				this.currReadAhead = this.tiggerNextReadAhead(null);
				if (this.currReadAhead != null)
				{
					this.currReadAhead.waitForComplete();
					packet = this.currReadAhead.getReadAheadPacket(expectedType, expectedSample);
					if (packet!=null)
					{
					}
					else
					{
						if (this.cacheReadAhead)
							this.readAheadCache.add(this.currReadAhead);
						this.currReadAhead = null;
					}
				
				}
			}
			
			// A hit on a packet flagged isAfterTrigger schedules the following batch early,
			// continuing from the current batch's end, so reading overlaps sending; at most one
			// next batch is pending at a time.
			if (packet != null)
			{
				if (this.nextReadAhead == null)
				{
					if (packet.isAfterTrigger)
					{
						this.nextReadAhead = this.tiggerNextReadAhead(this.currReadAhead);
					}
				}
			}
		}
		
		return packet;
	}

	/**
	 * Collects messages as AMFPacket objects in buffers instead of writing bytes, each with its
	 * absolute time set. It uses this reader's own stream for the receive checks. Config packets
	 * come before frames when the description changes, for audio only while audioCodec is 10. Stop
	 * rules match the stream writer, except that packetsSent here counts only packets actually
	 * added.
	 */
	public int writePackets(List<AMFPacket> buffers, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings)
	{
        int totalSize = 0;
        boolean lastIsVideo = false;
        int packetsSent = 0;

        long totVideoTC = writeControl.getMaxTC();

        this.videoFileStream.setDirecton(1);

        while (true)
        {
        	synchronized(this.lock)
        	{
				// A closed reader with a null cursor ends the loop at once.
				if (cursor.isBreakLoop() || this.cursor == null)
					break;
				
		    	// IF CURSOR IS ALREADY AT END MARK THE RESULT AS HITTING END OF FILE AND EXIT
		    	if (this.cursor.isAtEnd())
		    	{
		    		writeResults.setHitEnd(true);
		    		break;
		    	}
				
		    	// READ OFF THE CURRENT PACKET TYPE, SIZE AND TIMECODE
		        this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis(); 
		        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
		        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
		        
		        long packetSample = this.cursor.getSample();
                long sampleDesc = getSampleDesc(this.cursor, packetSample, this.chunkHeaderValues[0]);
		        
		        // Masked to an unsigned time, used for the limit check and as each packet's
		        // absolute time.
		        long curTC = 0xffffffffL & (long)this.chunkHeaderValues[2];
		        
		        if (totVideoTC > 0 && curTC >= totVideoTC)
		        	break;
		        
		    	switch (this.chunkHeaderValues[0])
		    	{
	    		case 8: // audio
	    		{
	    			if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
	    				break;

    				cursor.setLastAudioTC(curTC);	// save original sample time.
	    			cursor.incAudioPacketCount();

	    			// Only the default audio codec value gets config packets in this writer.
	    			if (audioCodec == 10 && sampleDesc != cursor.getAudioSampleDesc())
    				{
    					byte[] aCodecConfig = this.getAudioCodecConfig(sampleDesc);
    					if (!cursor.compareAndSetAudioCodecConfig(aCodecConfig))
    					{
	    					AMFPacket packet = getAudioCodecConfigPacket(this.chunkHeaderValues[2], aCodecConfig);
	    					if (packet!=null)
						    {
								packet.setAbsTimecode(curTC);
								buffers.add(packet);
								packetsSent++;
								totalSize+= packet.getSize();
	
								counters[0]+=packet.getSize();
								counters[1]++;
						    	// The recorded description changes only when a config packet was
						    	// produced.
						    	cursor.setAudioSampleDesc(sampleDesc);
						    }
    					}
    				}

    				// getFramePacket returns null when no read-ahead packet holds the sample or
    				// its size is 0, and then nothing is added.
    				AMFPacket framePacket = getFramePacket(this.chunkHeaderValues, packetSample);
    				if (framePacket!=null)
				    {
						framePacket.setAbsTimecode(curTC);
						buffers.add(framePacket);
						packetsSent++;
						totalSize+= framePacket.getSize();

						writeResults.incAudioPackets();
						lastIsVideo = false;
						counters[0]+=framePacket.getSize();
						counters[1]++;
				    }
	    			break;
	    		}
	    		case 9: // video
	    		{
	    			if (!stream.isReceiveVideo())
	    				break;
	    			
	    			// Non-key frames are skipped while a key frame is awaited.
	    			if (cursor.isWaitForKeyFrame())
		    		{
		    			if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) != 1)
		    				break;
		    			
		    			cursor.setWaitForKeyFrame(false);
		    		}
	    			
	    			boolean testVideoFrame = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
		    		if (testVideoFrame)
			    	{
		    			// A changed video description adds a config packet before the frame unless
		    			// the config is already current.
		    			if (sampleDesc != cursor.getVideoSampleDesc())
	    				{
	    					byte[] vCodecConfig = this.getVideoCodecConfig(sampleDesc);
	    					if (!cursor.compareAndSetVideoCodecConfig(vCodecConfig))
	    					{
		    					AMFPacket packet = getVideoCodecConfigPacket(this.chunkHeaderValues[2], vCodecConfig);
		    					if (packet!=null)
		    					{
			    					packet.setAbsTimecode(curTC);
									buffers.add(packet);
									packetsSent++;
									totalSize+= packet.getSize();
	
	    							writeResults.incVideoPackets();
			    					counters[2]+=packet.getSize();
			    					counters[3]++;
			    			    	cursor.setVideoSampleDesc(sampleDesc);
		    					}
	    					}
		    			}

		    			// The last video time and packet count are updated for every frame that
		    			// passes the filter, whether or not a packet is built.
		    			cursor.setLastVideoTC(curTC);	// save original sample time.
		    			cursor.incVideoPacketCount();

				    	AMFPacket framePacket = this.getFramePacket(this.chunkHeaderValues, packetSample);
				        if (framePacket!=null)
						{
				        	framePacket.setAbsTimecode(curTC);
							buffers.add(framePacket);
							packetsSent++;
							totalSize+= framePacket.getSize();
	    					writeResults.incVideoPackets();
	    					counters[2]+=framePacket.getSize();
	    					counters[3]++;
	    					lastIsVideo = true;
						}
				        break;
					}

		    		if (!testVideoFrame)
			    	{
    	    	    	counters[6]+=this.chunkHeaderValues[1];
    	                counters[7]++;
			    	}
		    		break;
	    		}
	    		case 15:
	    		case 18:
	    		{
	    		    // DO NOT RESEND THE SAME ON_METADATA PACKET MORE THAN ONE TIME
	    			if (this.onMetadataSample >= 0 && packetSample == this.onMetadataSample)
	    				break;

		    		// The data packet count is increased before checking whether a packet can be
		    		// built.
		    		cursor.incDataPacketCount();
		    		
    				AMFPacket framePacket = getFramePacket(this.chunkHeaderValues, packetSample);
	    			if (framePacket!=null)
	    			{
	    				framePacket.setAbsTimecode(curTC);
	    				buffers.add(framePacket);
	    				packetsSent++;
		    			totalSize+= framePacket.getSize();
		    			writeResults.incDataPackets();
		    			lastIsVideo = false;
		    			counters[4]+=framePacket.getSize();
		    			counters[5]++;
	    			}
	    			break;
	    		}
	    		default:
	    			break;
		    	}
	
	    		// SET PLAYHEAD 
	    		writeResults.setLastTC(curTC);

		    	this.cursor.moveNextSample();
		    	// With no limit the loop ends after a video packet or more than 20 added packets;
		    	// otherwise at the limit.
		    	if (totVideoTC==0)
		    	{
		    		if (lastIsVideo || packetsSent > 20)
		    			break;
		    	}
		    	else
		    	if (curTC >= totVideoTC)
		    		break;
	    	}
        }
        
        writeResults.setTotalSize(totalSize);
        
		return totalSize;
	}

    /**
     * Builds a video config packet of the config length plus 5: key-frame nibble with codec,
     * packet kind 0 and a zero offset, followed by the config. Returns null for a null config.
     */
    private final AMFPacket getVideoCodecConfigPacket(int pos, byte[] videoCodecConfig)
    {
    	AMFPacket packet = null;
		if (videoCodecConfig!=null)
	    {
			// The packet's data array is filled with the prefix and the config is copied in after
			// 5 bytes.
			packet = new AMFPacket(9, 0, videoCodecConfig.length+5);
			byte[] data = packet.getData();
			data[0] = (byte)(0x10 | videoCodec);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			packet.addDataEx(videoCodecConfig, 0, 5, videoCodecConfig.length);
	    }
		return packet;
    }

    /**
     * Builds an audio config packet with the same 0xAF, 0 prefix as sendAudioTrakData; returns
     * null for a null config.
     */
    private final AMFPacket getAudioCodecConfigPacket(int pos, byte[] audioCodecConfig)
    {
    	AMFPacket packet = null;
		if (audioCodecConfig!=null)
	    {
			// AAC CODEC CONFIG PACKET TO SEED THE AUDIO STREAM CODEC
			packet = new AMFPacket(8, 0, audioCodecConfig.length+2);
			byte[] data = packet.getData();
			// The two prefix bytes are written first and the config is copied in after them.
			data[0] = (byte)0xAF;
			data[1] = 0;
			packet.addDataEx(audioCodecConfig, 0, 2, audioCodecConfig.length);
	    }
		return packet;
    }

	/**
	 * Builds one sample as an AMFPacket with the right prefix. Payload bytes come from the
	 * read-ahead packet; without one, or with an empty payload, it returns null. The prefix is
	 * taken from chunkHeaderValues and the playback cursor, so the cursor must still be on this
	 * sample.
	 */
	protected AMFPacket getFramePacket(int[] headers, long sample)
	{
		AMFPacket packet = null;
		try
		{
			int packetType = headers[0];
			int payloadSize = 0;
			
			// The lookup may wait for read-ahead IO.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
			if (readAheadPacket != null)
			{
				payloadSize = (int)readAheadPacket.getSize();
			}
			
	    	if (payloadSize > 0)
	    	{
				// Prefix length is 5 for video, audioExtraSize for audio and 0 for the two data
				// types.
				int audioHeaderSize = 5;
				
				if (packetType == 8)
					audioHeaderSize = audioExtraSize;
				else
				if (packetType == 18 || packetType == 15)
					audioHeaderSize = 0;
	    		
				packet = new AMFPacket(headers[0],0,(payloadSize+audioHeaderSize));
	    		byte[] data = packet.getData();
	    		
	    		// The first byte comes from the shared chunkHeaderValues array, filled by the
	    		// caller for the current sample.
	    		data[0] = (byte)chunkHeaderValues[3];
	    		if (audioHeaderSize > 1)
	        		data[1] = 1;
	    		if (audioHeaderSize == 5)
	    		{
	    			// The composition offset is stored in 24 bits big-endian, as in directOutput
	    			// but without any adjustment.
	    			int cttsTime = cursor.getCTTSMillis();
		    		data[2] = (byte)((cttsTime >> 16) & 0xff);
		    		data[3] = (byte)((cttsTime >> 8) & 0xff);
		    		data[4] = (byte)((cttsTime) & 0xff);
	    		}
	    		
	    		byte[] buff = null;
	    		int off = 0;
	    		if (readAheadPacket!=null)
	    		{
    				buff = readAheadPacket.getBuffer();
    				off = readAheadPacket.boffset;
    			}
					
	    		// The payload is copied from the read-ahead buffer at its offset, placed right
	    		// after the prefix.
	    		packet.addDataEx(buff, off, audioHeaderSize, payloadSize);
	    	}
		}
		catch (Exception e)           	
        {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.split(51 * 19,"")+this.getContextStr()+JSON.copyValueOf("", 37 * 9),e);
        }
		
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}

	/**
	 * Track indices are read when open builds the cursor and when readMetadata and read-ahead pick
	 * tracks, so set them before open.
	 */
	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex)
	{
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}

	/**
	 * -1 means no data track was chosen; readMetadata then uses 0 and treats no track as user
	 * data.
	 */
	public void setTrackIndexData(int trackIndex)
	{
		this.trackIndexData = trackIndex;
	}
	
	/**
	 * The track count getters return 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int r = 0;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getVideoTrackCount();
		}
		
		return r;
	}
	
	public int getTrackCountAudio()
	{
		int r = 0;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getAudioTrackCount();
		}
		
		return r;
	}
	
	public int getTrackCountData()
	{
		int r = 0;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getDataTrackCount();
		}
		
		return r;
	}
		
	/**
	 * The language getters return an empty string when no container is open.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String r = "";
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		
		return r;
	}
		
	public String getTrackLanguageData(int trackIndex)
	{
		String r = "";
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}
		
		return r;
	}
	
	/**
	 * Looks up the track by its minf type and reads the id from its tkhd atom; returns -1 when not
	 * open or when the track is absent.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long r = -1;
		if (this.container!=null)
		{
			// readMetadata compares this id with each track's id to find the chosen user data
			// track.
			QTAtomtrak dataTrack = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (dataTrack!=null)
			{
				r = dataTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return r;
	}
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long r = -1;
		if (this.container!=null)
		{
			QTAtomtrak audioTrack = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (audioTrack!=null)
			{
				r = audioTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return r;
	}
	
	/**
	 * The atom getters return null when not open or when the index is out of range for that track
	 * kind.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak r = null;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		
		return r;
	}
	
	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak r = null;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		
		return r;
	}
	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak r = null;
		if (this.container!=null)
		{
			r = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		
		return r;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long r = -1;
		if (this.container!=null)
		{
			QTAtomtrak videoTrack = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (videoTrack!=null)
			{
				r = videoTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return r;
	}
	
	/**
	 * Width and height come from the track header and are -1 when not open or when the track is
	 * absent.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long r = -1;
		if (this.container!=null)
		{
			QTAtomtrak videoTrack = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (videoTrack!=null)
			{
				r = videoTrack.getTkhdAtom().getTrackWidth();
			}
		}
		
		return r;
	}
	
	public long getTrackVideoHeight(int trackIndex)
	{
		long r = -1;
		if (this.container!=null)
		{
			QTAtomtrak videoTrack = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (videoTrack!=null)
			{
				r = videoTrack.getTkhdAtom().getTrackHeight();
			}
		}
		
		return r;
	}
	
	/**
	 * Character set used by dataDataToAMF to decode timed text.
	 */
	public String getTrackDataCharSet()
	{
		return this.trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts one data-track sample into a serialized AMF list made of a name and an object with
	 * text, track index and language fields, but only for tracks whose data type is 2. Any other
	 * track yields null.
	 */
	@Override
	public byte[] dataDataToAMF(long currSample, QTAtomtrak dataTrack, byte[] buff, int boffset, int blen)
	{
		byte[] r = null;
		
		AMFDataList amfDataList = null;
		QTAtomstbl dataStbl = dataTrack==null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom(); 
		// Track type 2 is the only kind converted; for it the text field starts empty.
		if (dataStbl!=null && dataStbl.getDataTrackType() == 2)
		{
			amfDataList = new AMFDataList();
		
			AMFDataObj timedText = new AMFDataObj();
			amfDataList.add(new AMFDataItem(Base64.split(44 + 39,"")));
			amfDataList.add(timedText);
			
			String language = dataTrack.getLanguageStr();
			timedText.put(Base64.split(45 * 49,""), new AMFDataItem(""));
			timedText.put(JSON.copyValueOf("", 1038 / 149), new AMFDataItem(dataTrack.getTrackIndex()));
			timedText.put(JSON.copyValueOf("", 33 + 121), new AMFDataItem(language));
			
			// A sample of fewer than 2 bytes leaves the text empty.
			if (blen >= 2)
			{
				int coffset = 0;
				// TWO BYTE TEXT LENGTH FOLLOWED BY THE TEXT
				int slen = BufferUtils.byteArrayToInt(buff, boffset, 2);
				// The length is followed by the text; for example bytes 00 05 and then five text
				// bytes give slen 5, which fits a 7-byte sample.
				coffset+=2;
				if (slen > 0)
				{
					// A length larger than the bytes that remain leaves the text empty, for
					// example slen 6 with only 5 bytes left.
					if (slen <= (blen-coffset))
					{
						int soffset = boffset+coffset;
						
						String timedTextStr = "";
						try
						{
							// A decoding failure, such as an unknown character set, leaves the
							// text empty.
							timedTextStr = new String(buff, soffset, slen, this.trackDataCharSet);
						}
						catch (Exception e) {}
						
						timedText.put(JSON.copyValueOf("", 30 + 77), new AMFDataItem(timedTextStr));
					}
				}
			}
		}
		
		// null for unsupported tracks.
		if (amfDataList!=null)
			r = amfDataList.serialize(0);
		
		return r;
	}

	public int getCursorType()
	{
		return this.cursorType;
	}

	/**
	 * Takes effect when open builds the next cursor.
	 */
	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * The DRM sample info getters read through metaFileStream, which open keeps only while the
	 * index still references it, and they need a non-null container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov!=null)
		{
	    	QTAtomtrak audioTrak = moov.getAudioTrack(trackIndex);
	    	if (audioTrak!=null)
	    		playReadySampleInfo = audioTrak.getPlayReadySampleInfo(this.metaFileStream, 0L);
		}
		
		return playReadySampleInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov!=null)
		{
	    	QTAtomtrak videoTrak = moov.getVideoTrack(trackIndex);
	    	if (videoTrak!=null)
	    		playReadySampleInfo = videoTrak.getPlayReadySampleInfo(this.metaFileStream, 0L);
		}
		
		return playReadySampleInfo;
	}

	/**
	 * Returns null when the container has no moov atom; the container itself must be non-null.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo playReadyMediaInfo = null;
		if (this.container.getMoovAtom()!=null)
			playReadyMediaInfo = this.container.getMoovAtom().getPlayReadyInfo();
		
		return playReadyMediaInfo;
	}
	
	/**
	 * Builds a caption request from the query map: a language list from one parameter, lowercased,
	 * and a caption filename from the other. A language string that fails to parse leaves the
	 * request without languages, and empty values are ignored.
	 */
	private final TimedTextRequest createTimedTextRequest(Map<String,String> queryMap)
	{
		TimedTextRequest captionRequest = new TimedTextRequest();

		// SET LANGUAGE REQUEST 
		String languageRequestStr = queryMap.get(captionLanguageQueryParameter);
		// An absent or empty language parameter leaves the language fields unset.
		if (StringUtils.isNotEmpty(languageRequestStr))
		{
			languageRequestStr = languageRequestStr.toLowerCase();
			try
			{
				// Parsing may throw; the request fields are then left unset by the catch below.
				List languageCodes = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				
				captionRequest.setLanguageURLRequestName(this.captionLanguageQueryParameter);
				captionRequest.setLanguageRequestStr(languageRequestStr);
				captionRequest.setLanguageIDs(languageCodes);
			}
			catch (Exception e) {}
		}
		
		// The filename parameter is applied independently of the language.
		String filename = queryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			captionRequest.setFilenameQueryParam(this.captionFilenameQueryParameter);
			captionRequest.setFilename(filename);
		}
			
		return captionRequest;
	}

	/**
	 * Returns the same encoding-info object on every call.
	 */
	public MediaReaderEncInfo getEncInfo()
	{
		return this.encInfo;
	}


	/**
	 * 7 by default, or 12 after readMetadata matched one of the video type names.
	 */
	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

    
}
