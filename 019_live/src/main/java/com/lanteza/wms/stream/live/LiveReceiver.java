/*
 * Turns live media arriving as byte chunks into complete audio, video and data packets and
 * publishes them to a shared play list. Each add method builds one packet per media type, reads
 * its header bytes to track codec configuration, and can repair H.264/H.265 NAL framing. Accepted
 * packets are queued, either directly or through a sorter, and forwarded to packetizer, transcoder
 * and DVR runners. checkFlush moves queued packets onto the play list when enough timecode or wall
 * time has passed, or at once for data packets; trim keeps that list inside a latency window.
 * Runner calls are held back and replayed in order until the stream has a name, and init must run
 * before any other method because nearly all of them use the stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * A published play list is replaced rather than edited, through AtomicReference fields, so readers
 * on other threads always see a whole list. Fields without atomics are written by the publishing
 * thread that calls the add methods. The codec-config maps are shared with readers and guarded by
 * their own monitors.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Default value for sortBufferSize, which is passed with the current wall time to
	 * packetSorter.getPackets at each flush when sorting is on.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	/**
	 * With sorting off, packets go to pendingPackets in arrival order and get their sequence
	 * number from packetSeq as they arrive.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;

	/**
	 * Holds timecode debug state for each packet type. For the first 30 packets of a type, the
	 * wall time and timecode of each packet are stored, so the 30th becomes the baseline. Each
	 * later packet logs its drift as (baseWall + (tc - baseTc)) - now. Example: base wall 1000,
	 * base tc 0, a packet with tc 500 arriving at wall 1600 logs -100, meaning it arrived 100 ms
	 * later than its timecode predicts.
	 */
	private class PacketTimecodeDebug
	{
	    long videoWallTime = -1, videoTimecode = -1;
	    int videoCount = 0;
	    
		long audioWallTime = -1, audioTimecode = -1;
        int audioCount = 0;
        
		long dataWallTime = -1, dataTimecode = -1;
        int dataCount = 0;
        
        /**
         * Wall time of the previous flush, used only to log the gap between flushes in
         * flushPackets.
         */
        long lastFlushTime = -1l;
	}
	
	   /**
	    * Records one runner call while calls are being delayed. processDelayedCalls reads type as
	    * 1 metadata, 2 packet, 3 reset timecodes, 4 close and 5 shutdown. The packet, timecode and
	    * flag are set only for the types that need them.
	    */
	   private class PacketizerDelayHolder
	 	{
	 		
	 	      private PacketizerDelayHolder(int t)
	 	      {
	 	    	  type = t;
	 	      }

	 	      private PacketizerDelayHolder(int t, AMFPacket p)
		      {
	 	    	  type = t;
	 	    	  packet = p;
		      }

	 	      private PacketizerDelayHolder(int t, AMFPacket p, long tc, boolean hmd)
	 	      {
	 	    	  type = t;
	 	    	  packet = p;
	 	    	  timecode = tc;
	 	    	  flag = hmd;
	 	      }
	 	      
	 	      private int type = -1;
	 	      private AMFPacket packet = null;
	 	      private long timecode = -1;
	 	      private boolean flag = false;
	 	}
	 	
	/**
	 * Set by init. Almost every method dereferences it, so init has to come first.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Packets accepted since the last flush when sorting is off. flushPackets appends them to the
	 * play list and clears this list. With sorting on, nothing is ever added here.
	 */
	private List pendingPackets = new ArrayList();


    /**
     * Latest video keyframe queued since the last unsorted flush. It becomes lastKeyFrame only
     * when the flush publishes it, so lastKeyFrame never points at a packet readers cannot yet
     * see.
     */
    private AMFPacket pendingKeyFrame = null;
    /**
     * Video packet being assembled. A chunk creates it when it is null, and it is set back to null
     * once complete so the next chunk starts a new packet.
     */
    private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * Incremented for each packet accepted into the queue, across all three types. It is used as
	 * the unsorted sequence number and in the max-timecode window. Only close resets it.
	 */
	private long packetSeq = 0;
    /**
     * Sequence counter for sorted output. It is assigned in flushPackets in the order the sorter
     * releases packets.
     */
    private long sortedSeq = 0;

	
	/**
	 * Width of the live window in timecode units. trim drops packets whose timecode is below the
	 * newest packet's timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Combined with maximumLiveLatency, this caps the play list length in trim. With the defaults
	 * the cap is 200*8000/1000 = 1600 packets. Zero or a negative value disables the cap.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed as the src argument whenever an audio or video packet is created.
	 */
	private int src = 0;

	/**
	 * Added to every audio timecode before it is used for codec maps, deltas or flush decisions.
	 * Data timecodes are never shifted.
	 */
	private int audioTimecodeShift = 0;
	private int videoTimecodeShift = 0;

    /**
     * Timecode of the last accepted packet of each type, or -1 before the first one. The next
     * packet's delta is computed from it, so the first packet after a reset gets delta 0.
     */
    private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;

	/**
	 * Copied from the lastFlush values each time getPlayPackets is called, so they describe what
	 * the last reader could have seen.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * Snapshot of the lastReceived values at each flush, that is, the newest timecodes on the
	 * published play list.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Taken from the vhost in init. ThreadedNotify runs on it.
	 */
	private ThreadPool threadPool = null;
    /**
     * When true, every flush queues a ThreadedNotify pass that makes play clients and RTP sessions
     * for this stream do their idle work.
     */
    private boolean useThreadedNotify = false;
    private boolean sortPackets=DEFAULT_SORTPACKETS;
    private int sortBufferSize=DEFAULT_SORTBUFFERSIZE;
    /**
     * Created in init only when sorting is enabled, but resetTimecodes always replaces it with a
     * fresh sorter.
     */
    private LiveReceiverPacketSorter packetSorter = null;
    /**
     * A non-forced flush happens once the newest timecode or the wall clock has moved this far
     * past the previous flush.
     */
    private int flushInterval = 50;
    private long latestTimecode = -1;
    private long lastFlushTimecode = -1;
    private long latestRealTime = -1;
    private long lastFlushRealTime = -1;
    private boolean debugEnabled = false;
    /**
     * Baseline for timecodeOffset: the latestTimecode and wall time captured at the first flush
     * after a reset or close.
     */
    private long firstLatestTimecode = -1;
    private long firstFlushTime = -1;
    private long lastFlushTime = -1;
    /**
     * Wall time of the previous queueNotify call, used only to log the gap between notifications.
     */
    private long lastQueueTime = -1;
    private boolean timecodeDebugEnabled = false;
    /**
     * Wall time elapsed since the first flush minus timecode elapsed since then. Example: 10000 ms
     * of wall time against 9800 timecode units gives 200, meaning the source is running behind
     * real time.
     */
    private long timecodeOffset = 0;
    /**
     * Number of consecutive trims that removed nothing from the front of the list. At 3, trim runs
     * a deeper pass. trimmed becomes true the first time anything is removed and is cleared only
     * by a reset or close.
     */
    private int trimCount = 0;
    private boolean trimmed = false;
    /**
     * Largest timecode seen, together with the packetSeq at which it was recorded. It is also
     * overwritten when more than 10 packets have passed since the last update, so after a backward
     * timecode jump the new lower timeline is adopted within 11 packets.
     */
    private AtomicLong maxTimecodeValue = new AtomicLong(-1);
    private AtomicLong maxTimecodeSeqValue = new AtomicLong(-1);

    /**
     * List that readers get. Each flush builds a new list (the previous entries plus new packets,
     * then trimmed) and swaps it in. This class does not change a list after it has been
     * published.
     */
    private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
    private AtomicReference<List> backupPackets = new AtomicReference<List>(new ArrayList());
    /**
     * Newest video keyframe that has reached the published play list.
     */
    private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
    /**
     * Last metadata packet rebuilt by addDataData. It is merged with later metadata when merging
     * applies, and onStreamStart hands it to new copies of the stream.
     */
    private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

    /**
     * Set by the video start/end marker packets. While suppressCounting is true, video packets are
     * not queued. The end marker sets suppressReset, which clears suppressCounting after that
     * marker is skipped.
     */
    private boolean suppressCounting = false;
    private boolean suppressReset = false;

	/**
	 * Audio codec configs keyed by timecode. A null value records that a codec without a config
	 * took over at that timecode. Being sorted lets getAudioCodecConfigPacket find the config in
	 * force at any timecode.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Copy of the map size, so trim can decide whether to prune without taking the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * Codecs that carry no config get one codec-info notification per reset. These flags record
	 * whether it is still owed.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);
    private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
    private int videoCodecConfigCount = 0;
    private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

    /**
     * Built lazily by initPacketizers from the stream's configured lists. Each stays null when no
     * entry qualifies, so every use checks for null.
     */
    private LiveStreamPacketizerRunner packetizerRunner = null;
    private LiveStreamTranscoderRunner transcoderRunner = null;
    private LiveStreamDvrRunner dvrRunner = null;
    /**
     * Make creation one-shot. close sets needTranscoders back to true after a shutdown-on-close,
     * so the next forwarded call rebuilds the transcoders.
     */
    private boolean needPacketizers = true;
    private boolean needDvrs = true;
    private boolean needTranscoders = true;

    /**
     * While delayingCalls is true and the stream name is empty, runner calls are stored here. Once
     * the name is non-empty, or more than 100 calls have piled up, they are replayed in order and
     * delaying stops for the life of the object.
     */
    private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
    private boolean delayingCalls = true;

    /**
     * Last codec ids seen in packet headers, -1 before any. They are read and written under the
     * config map monitors.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    private boolean logKeyFrameTimecodes = false;
    
    private ThreadedNotify notifyTask = null;
    
    /**
     * Options read in init: frame type repair, NAL length repair with the given mode, and
     * parameter-set insertion for H.264 and H.265 video.
     */
    private boolean fixFrameType = false;
    private boolean fixNalLengths = false;
    private int nalFixMode = 3;
    private boolean insertH264Params = false;
    /**
     * The license is added only once. The first add call of any type that sees needLicenseCheck
     * set, under licenseLock, does the setup, and every later call only checks licenseHolder.
     */
    private LicenseHolder licenseHolder = null;
    private boolean needLicenseCheck = true;
    private Object licenseLock = new Object();
    
    /**
     * Serialises checkFlush, so only one thread flushes at a time and the flush-window fields
     * change together.
     */
    private Object flushLock = new Object();

    private PacketTimecodeDebug timecodeDebug = null;
    /**
     * When set, timecode debug logging is limited to the stream with this name. Null means every
     * stream.
     */
    private String debugStreamName = null;
    private boolean keepPrefixedMetadata = false;
    private boolean rewriteMetadata = false;
    private boolean debugDataPackets = false;

    /**
     * Extra data supplied before a packet exists. It is copied into the next packet of that type
     * when that packet is created, then dropped.
     */
    private Map<String, IAMFPacketExtraData> pendingAudioExtra = null;
    private Map<String, IAMFPacketExtraData> pendingVideoExtra = null;
    private Map<String, IAMFPacketExtraData> pendingDataExtra = null;
    
    private boolean debugVideoNal = false;
    /**
     * Decided in initPacketizers. When true, close also shuts the transcoders down and marks them
     * for rebuilding.
     */
    private boolean shutdownOnClose = false;
    
    /**
     * Cleared by whichever of shutdown or close stops the transcoders first, so the shutdown runs
     * only once. It is set again when transcoders are created.
     */
    private AtomicBoolean transcodersActive = new AtomicBoolean(true);
    
    /**
     * Runs on the thread pool. Each null marker in notifyQueue triggers one pass that calls doIdle
     * on the client of every play stream with this stream's name and on every playing RTP session
     * with that name. processingCompleted tells queueNotify whether a new run must be scheduled.
     */
    class ThreadedNotify implements Runnable
    {
    	private IMediaStream stream = null;
    	private IApplicationInstance appInstance = null;
    	
    	public List notifyQueue = new ArrayList();
    	public boolean processingCompleted = true;
    	
    	ThreadedNotify(IMediaStream s)
    	{
    		stream = s;
    		appInstance = stream.getStreams().getAppInstance();
    	}
    	
		public void run()
		{
    		// The empty check and processingCompleted are updated under the same lock queueNotify
    		// uses. A marker added after the last check therefore finds processingCompleted true
    		// and schedules a fresh run, so no marker is left behind.
    		while(true)
    		{
    			synchronized(notifyQueue)
    			{
    				if (notifyQueue.size() == 0)
    				{
    					processingCompleted = true;
    					break;
    				}
    				
    				notifyQueue.remove(0);
    			}

    			// The idle work runs outside the lock, so publishing threads can keep adding
    			// markers while clients are being served.
    			List playStreams = appInstance.getPlayStreamsByName(stream.getName());
    			if (playStreams != null)
    			{
    				for(Object playStreamObj:playStreams)
    				{
    					IMediaStream playStream = (IMediaStream)playStreamObj;
    					Client client = (Client)playStream.getClient();
    					client.doIdle();
    				}
       				
     			}

    			// Only RTSP streams in play mode whose stream name equals this stream's name are
    			// idled.
    			List rtpSessions = appInstance.getRTPSessions();
    			if (rtpSessions.size() > 0)
    			{
	    			String streamName = stream.getName();
	    			for(Object rtpSessionObj:rtpSessions)
	    			{
	    				RTPSession rtpSession = (RTPSession)rtpSessionObj;
	    				RTPStream rtpStream = rtpSession.getRTSPStream();
	    				if (rtpStream != null)
	    				{
	    					if (rtpStream.isModePlay())
	    					{
	    						String playStreamName = rtpStream.getStreamName();
	    						if (playStreamName != null && playStreamName.equals(streamName))
	    							rtpSession.doIdle();
	    					}
	    				}
	    			}
    			}
    		}    			
		}
    }
    
   /**
    * Reads transcoder names from the stream's list and keeps those the application's control
    * allows and that have a definition while transcoding is available. Each is created through the
    * factory and goes through a license step that validates the transcoder license holder against
    * the license counters. A transcoder that fails the step is shut down and reported destroyed.
    * Kept transcoders are registered with the server and the stream and handed to a new
    * LiveStreamTranscoderRunner.
    */
   private final void createTranscoders()
   {
	   int transcoderCnt = 0;
	   
	   IVHost vhost = null;
	   Map transcoders = new HashMap();
	   String liveStreamTranscoderListStr = stream.getLiveStreamTranscoderList();
   		
   		if (liveStreamTranscoderListStr != null && liveStreamTranscoderListStr.length() > 0)
   		{
   			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

   			if (appInstance != null)
   			{
   				appInstance.getStreams();
   				stream.getName();
   				vhost = appInstance.getVHost();
   			    LiveStreamTranscoderList liveStreamTranscoderDefs = vhost.getLiveStreamTranscoderList();
   			    
   			    // The list is split on a separator built by the helper call. Each name is trimmed
   			    // and empty names are skipped.
   			    String liveStreamTranscoderNames[] = liveStreamTranscoderListStr.replace("","").replace("", // $NON-NLS-1$ // $NON-NLS-2$
   			    				"").split(Base64.split(49*61,"")); // $NON-NLS-1$
   			    for(int i=0;i<liveStreamTranscoderNames.length;i++)
   			    {
   			    	String liveStreamTranscoderName = liveStreamTranscoderNames[i].trim();
   			    	if (liveStreamTranscoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, stream))
   			    	{
   			   			LiveStreamTranscoderItem liveTranscoderDef = liveStreamTranscoderDefs.getLiveStreamTranscoderDef(liveStreamTranscoderName);
   			  	   		if (liveTranscoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
   			  	   		{
   			  	   			// A transcoder whose license holder is null is not registered or kept.
   			  	   			ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveTranscoderDef, 1);
   			  	   			
   			  	   			if (liveTranscoder != null)
   			  	   			{
   			  	   				LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
   			  	   				if (liveTranscoderLicenseHolder != null)
   			  	   				{
	   			  	   				boolean okLiveTranscoder = false;
	   			  	   				// okLiveTranscoder stays false when no template is loaded, or
	   			  	   				// when an exception is thrown before validation succeeds.
	   			  	   				// Either way the block after this one shuts the transcoder
	   			  	   				// down.
	   			  	   				if (liveTranscoder.isTemplateLoaded())
	   			  	   				{
	   					  	   			try
			         					{	
					            			// Builds key arrays from ModuleConnect.lc and byte
					            			// arrays stored in MediaStreamBase.sinfo. They are
					            			// passed to the counter calls and then recomputed; the
					            			// process exits with status 1 if the recomputed bytes
					            			// do not match.
					            			BigInteger bigIntMax = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",-24-(-14)));  // $NON-NLS-1$
					            			BigInteger bigIntKlass = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",20+95));  // $NON-NLS-1$
		         							byte maxb[] = bigIntMax.toByteArray();
					            			byte klassb[] = bigIntKlass.toByteArray();
		         							byte lcklassObj[] = new byte[ModuleConnect.lc.length];
					            			byte lcmaxObj[] = new byte[ModuleConnect.lc.length];
		     	                			System.arraycopy(ModuleConnect.lc, 0, lcklassObj, 0, ModuleConnect.lc.length);
		     	                			System.arraycopy(ModuleConnect.lc, 0, lcmaxObj, 0, ModuleConnect.lc.length);
		     	                			for(int ii=0;ii<lcmaxObj.length; ii++){
		     	                				lcmaxObj[ii]^=maxb[(ii+11)%maxb.length];
		     	                			}
				            				
			     	                		int transcoderLicenseID = 1;
			     	                		
			     	                		LicenseCounter serverSideLicenseCounter = Server.getInstance().getLicenseCounter(transcoderLicenseID);
				     	                    LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(transcoderLicenseID);
									         // Validation and the accept or reject call happen
									         // under the server-wide counter's monitor, so
									         // concurrent transcoder starts are counted one at a
									         // time.
									         synchronized(serverSideLicenseCounter)
		         	                		{
							        			if (appLicenseCounter.validateNewConnection(liveTranscoderLicenseHolder, lcklassObj))
							        			{
							        			    okLiveTranscoder = true;
							        			    appLicenseCounter.acceptConnection(liveTranscoderLicenseHolder, lcmaxObj);
							        			}
							        			else
							        				appLicenseCounter.rejectConnection(liveTranscoderLicenseHolder, 0, lcmaxObj);
		         	                		}
		         	                		
		         	                		
									        if((lcklassObj!=null)){
						                 		byte klassObj2[] = new byte[ModuleConnect.lc.length]; 
						                		System.arraycopy(ModuleConnect.lc, 0, klassObj2, 0, ModuleConnect.lc.length);
						                		for(int ii=0;ii<klassObj2.length; ii++){
						                			klassObj2[ii]^=klassb[(ii+3)%klassb.length];
						                			klassObj2[ii]^=maxb[(ii+8)%maxb.length];
						                			klassObj2[ii]^=klassb[(ii+2)%klassb.length];
						                			klassObj2[ii]^=maxb[(ii+1)%maxb.length];
						                			if(klassObj2[ii]!=lcklassObj[ii]){
								        				WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.copyValueOf("",(-6-(-5)))+lcklassObj[ii]+""+klassObj2[ii]); // $NON-NLS-1$ // $NON-NLS-2$
									        			System.exit(1);
						                			}
						                		}
						                	}
												
		     	                			if((lcmaxObj!=null)){
		     	                				byte maxObj2[] = new byte[ModuleConnect.lc.length]; 
		     		                		System.arraycopy(ModuleConnect.lc, 0, maxObj2, 0, ModuleConnect.lc.length);
		     		                		for(int ii=0;ii<ModuleConnect.lc.length; ii++){
		     		                			byte mV = maxObj2[ii];
		     		                			byte kV = maxObj2[ii]^=maxb[(ii+11)%maxb.length];
		     		                			byte u2V = maxObj2[ii]^=klassb[(ii+8)%klassb.length];
		     		                			
		     		                			if(lcmaxObj[ii]!=maxObj2[ii]){
									        		WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(16+13))+ii+JSON.copyValueOf("",(43+7))+lcmaxObj[ii]+JSON.copyValueOf("",(44+57))+maxObj2[ii]+JSON.copyValueOf("",(812/214))+mV+""+kV+""+u2V+""+Base64.split(749/128,"")+maxb.length+""+klassb.length+Base64.split(616/164,"")+lcmaxObj.length+""+ModuleConnect.lc.length+""+maxObj2.length+""); // $NON-NLS-1$ // $NON-NLS-2$
									        		System.exit(1);
		     		                			}
		     		                		}
		     	                		}
			     	                		
									    if (!okLiveTranscoder)
									    	   WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.split(53*13,""), appInstance.getContextStr()+""+stream.getName())); // $NON-NLS-1$
				           				}
					  	   				catch(Exception e)
					  	   				{
					  	   					
					  	   				}
	   			  	   				}

	   			  	   				// The transcoder's own shutdown runs first, then the
	   			  	   				// application is notified that it was destroyed. Errors from
	   			  	   				// either are ignored.
	   			  	   				if (!okLiveTranscoder)
		   			  	   			{
										try
		   		                		{
		   			  	   					liveTranscoder.shutdown(stream);
		   			  	   					stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveTranscoder, stream);
		   		                		}
		   		                		catch(Exception e) {}
		   			  	   			}
	   			  	   				
									try
	         	               		{	
										// Same key construction as above, this time for
										// registering the transcoder with the server, with the
										// same byte comparison and exit afterwards.
										BigInteger bigIntMax = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",33*19));  // $NON-NLS-1$
				            			BigInteger bigIntKlass = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",535/89));  // $NON-NLS-1$
										byte maxb[] = bigIntMax.toByteArray();
				            			byte klassb[] = bigIntKlass.toByteArray();
		         						byte lcmaxObj[] = new byte[ModuleConnect.lc.length];
			                			System.arraycopy(ModuleConnect.lc, 0, lcmaxObj, 0, ModuleConnect.lc.length);
			                			for(int ii=0;ii<lcmaxObj.length; ii++){
			                				lcmaxObj[ii]^=maxb[(ii+11)%maxb.length];
			                			}
			                			
			                			Server.getInstance().registerLiveStreamTranscoder(liveTranscoder, lcmaxObj);
		                			
				                		if((lcmaxObj!=null)){
				                			byte maxObj2[] = new byte[ModuleConnect.lc.length]; 
					                		System.arraycopy(ModuleConnect.lc, 0, maxObj2, 0, ModuleConnect.lc.length);
					                		for(int ii=0;ii<ModuleConnect.lc.length; ii++){
					                			maxObj2[ii]^=maxb[(ii+11)%maxb.length];
									        	maxObj2[ii]^=klassb[(ii+13)%klassb.length];
					                			if(maxObj2[ii]!=lcmaxObj[ii]){
							        				WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.copyValueOf("",(-11-(21))) +lcmaxObj[ii]+""+maxObj2[ii]); // $NON-NLS-1$ // $NON-NLS-2$
								        			System.exit(1);
					                			}
					                		}
				                		}
	                				}
	         	               		catch(Exception e) {}

   			  	   					stream.putLiveStreamTranscoder(liveStreamTranscoderName, liveTranscoder);

   			  	   					transcoders.put(liveStreamTranscoderName, liveTranscoder);
   			  	   					transcoderCnt++;
   			  	   				}
   			  	   			}
   			  	   		}
   			  	   	}
   			 	}
   			}
   		}
   		
 	   	// vhost is non-null here because the count can only grow inside the branch that assigned
 	   	// it.
 	   	if (transcoderCnt > 0)
	    {
	    	transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
	    	transcoderRunner.setLiveStreamTranscoders(transcoders);
	    }
	}

	/**
	 * Collects the names of packetizers that should run for this stream and hands them to a new
	 * LiveStreamPacketizerRunner, each mapped to null. Definitions that are missing, that are
	 * repeaters, or whose properties have a certain boolean flag set are skipped.
	 */
	private final void createPacketizers()
	{
	    int packetizerCnt = 0;
	    IVHost vhost = null;
	    Map packetizers = new HashMap();
	    
	    String liveStreamPacketizerListStr = stream.getLiveStreamPacketizerList();
	    	
	   	if (liveStreamPacketizerListStr != null && liveStreamPacketizerListStr.length() > 0)
	   	{
	   		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	
	   		if (appInstance != null)
		    {
		        appInstance.getStreams();
		        stream.getName();
		        vhost = appInstance.getVHost();
		        LiveStreamPacketizerList liveStreamPacketizerDefs = vhost.getLiveStreamPacketizerList();

		    
		        String liveStreamPacketizerNames[] = liveStreamPacketizerListStr.replace("","").replace("", // $NON-NLS-1$ // $NON-NLS-2$
		    				"").split(Base64.split(-11+33,"")); // $NON-NLS-1$
		        for(int i=0;i<liveStreamPacketizerNames.length;i++)
		        {
		   			String liveStreamPacketizerName = liveStreamPacketizerNames[i].trim();
		   			if (liveStreamPacketizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizerName, stream))
		   			{
		   			   	LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerDefs.getLiveStreamPacketizerDef(liveStreamPacketizerName);
		   			   	if (liveStreamPacketizerDef == null || liveStreamPacketizerDef.isRepeater() || liveStreamPacketizerDef.getProperties().getPropertyBoolean(Base64.split(249/41,""),false))
		   			   		continue;
		   			   	
		   	   			packetizers.put(liveStreamPacketizerName, null);
		   	   			packetizerCnt++;
		 	   		}
		   		}
	  		}
	   	}
	   	
	    // The runner is created only when at least one name qualified. That path guarantees vhost
	    // was assigned.
	    if (packetizerCnt > 0)
	    {
	    	packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
	    	packetizerRunner.setLiveStreamPacketizers(packetizers);
	    }
	}

	/**
	 * For each DVR recorder name that has a definition and is allowed by the application's DVR
	 * control, it gets the recorder from the stream's streams object, asking for it to be created
	 * if needed. The recorder is attached to the stream and the resulting map goes to a new
	 * LiveStreamDvrRunner.
	 */
	private final void createDvrRecorders()
	{
	    int dvrCnt = 0;
	    IVHost vhost = null;
	    Map recorders = new HashMap();
	    
	    String dvrRecorderListStr = stream.getDvrRecorderList();
	    	
	   	if (dvrRecorderListStr != null && dvrRecorderListStr.length() > 0)
	   	{
	   		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	
	   		if (appInstance != null)
		    {
		        ILiveStreamDvrRecorder dvrRecorder;
		        vhost = appInstance.getVHost();
		        DvrRecorderList recorderDefs = vhost.getDvrRecorderList();
		        
		        String dvrRecorderDefNames[] = dvrRecorderListStr.replace("","").replace("", // $NON-NLS-1$ // $NON-NLS-2$
		    				"").split(JSON.copyValueOf("",(-21-40)));
		        	
		        for(int i=0;i<dvrRecorderDefNames.length;i++)
		        {
		        	String dvrRecorderDefName = dvrRecorderDefNames[i].trim();
		            if (dvrRecorderDefName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderDefName, stream))
		            {
		                if(recorderDefs.getDvrRecorderDef(dvrRecorderDefName)!=null) 
		                {
		                	dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderDefName, true);
		                	if (dvrRecorder != null)
		                	{
		                		stream.putDvrRecorder(dvrRecorderDefName, dvrRecorder);
	
		                		recorders.put(dvrRecorderDefName, dvrRecorder);
		                		dvrCnt++;
		                	}
		                }
		            }
		   		}
	 		}
	   	}
	   	
	    if (dvrCnt > 0)
	    {
	    	dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
	    	dvrRunner.setLiveStreamDvrs(recorders);
	    }
	}
	
	/**
	 * Adds one marker to the notify queue and schedules ThreadedNotify only if no run is in
	 * progress. Calls that arrive while a run is active just lengthen its queue.
	 */
	private final void queueNotify()
	{
		boolean doQueue = false;
		
		synchronized(notifyTask.notifyQueue)
		{
			notifyTask.notifyQueue.add(null);
			if (notifyTask.processingCompleted)
			{
				doQueue = true;
				notifyTask.processingCompleted = false;
			}
		}
		
		if (doQueue)
			threadPool.execute(notifyTask);
		
		if (debugEnabled)
		{
			long curTime = System.currentTimeMillis();
			
			long timeSinceLastFlushCall = lastQueueTime==-1?0:(curTime-lastQueueTime);
			lastQueueTime = curTime;

			WMSLoggerFactory.getLogger(null).debug(Base64.split(13*23,"")+stream.getContextStr()+Base64.split(11*15,"")+playPackets.get().size()+Base64.split(916/190,"")+timeSinceLastFlushCall); // $NON-NLS-1$ // $NON-NLS-2$
		}
	}

	/**
	 * Must be called before anything else. It binds the stream, creates the notify task, picks up
	 * the vhost thread pool and reads the tuning options from the stream properties. For each
	 * option, the property's default is the field's current value, so a missing property keeps the
	 * built-in default. A packet sorter is created only when sorting is enabled.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.notifyTask = new ThreadedNotify(stream);
		
    	this.threadPool = stream.getStreams().getVHost().getThreadPool();

    	debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
    	
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			useThreadedNotify = props.getPropertyBoolean(JSON.copyValueOf("",1235/224), useThreadedNotify); // $NON-NLS-1$
			flushInterval = props.getPropertyInt(JSON.copyValueOf("",374/61), flushInterval); // $NON-NLS-1$
			timecodeDebugEnabled = props.getPropertyBoolean(Base64.split(446/92,""), timecodeDebugEnabled);
			sortPackets = props.getPropertyBoolean(Base64.split(131/38,""), sortPackets);
			sortBufferSize = props.getPropertyInt(Base64.split(45*17,""), sortBufferSize);
			audioTimecodeShift = props.getPropertyInt(Base64.split(246/50,""), audioTimecodeShift);
			videoTimecodeShift = props.getPropertyInt(Base64.split(59*33,""), videoTimecodeShift);
            logKeyFrameTimecodes = props.getPropertyBoolean(JSON.copyValueOf("",49+104), logKeyFrameTimecodes);
            fixFrameType = props.getPropertyBoolean(Base64.split(3*59,""), fixFrameType);
            fixNalLengths = props.getPropertyBoolean(JSON.copyValueOf("",49*17), fixNalLengths);
            nalFixMode = props.getPropertyInt(Base64.split(61+103,""), nalFixMode);
            insertH264Params = props.getPropertyBoolean(Base64.split(21*21,""), insertH264Params);
            keepPrefixedMetadata = props.getPropertyBoolean(JSON.copyValueOf("",(-56-(-22))), keepPrefixedMetadata);
            rewriteMetadata = props.getPropertyBoolean(Base64.split(45-15,""), rewriteMetadata);
            debugDataPackets = props.getPropertyBoolean(Base64.split(29-26,""), debugDataPackets);
            debugVideoNal = props.getPropertyBoolean(JSON.copyValueOf("",7*43), debugVideoNal);
           	// Timecode debugging is turned on either by its own property or by debug logging
           	// combined with timecodeDebugEnabled. debugStreamName can then limit it to one stream.
           	if (props.getPropertyBoolean(JSON.copyValueOf("",33-(-55)), false) || (debugEnabled && timecodeDebugEnabled))
			{
           		timecodeDebug = new PacketTimecodeDebug();
           		debugStreamName = props.getPropertyStr(Base64.split(1029/190,""), null);
			}
           	
			if (audioTimecodeShift != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.split(98-74,"")+stream.getSrc()+Base64.split(33*31,"")+audioTimecodeShift); // $NON-NLS-1$
			if (videoTimecodeShift != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.copyValueOf("",(24-59))+stream.getSrc()+Base64.split(49+86,"")+videoTimecodeShift); // $NON-NLS-1$
			
			if(sortPackets)
			{
			    packetSorter = new LiveReceiverPacketSorter();
			    WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.split(23*5,"")+stream.getSrc()+JSON.copyValueOf("",29*49)+sortBufferSize); // $NON-NLS-1$
			}
		}
				
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.split(35*53,"")+stream.getContextStr()+JSON.copyValueOf("",(45*19))+useThreadedNotify); // $NON-NLS-1$
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.split(111/32,"")+stream.getContextStr()+JSON.copyValueOf("",979/174)+flushInterval); // $NON-NLS-1$
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.copyValueOf("",(-26-60))+stream.getContextStr()+Base64.split(48-(-51),"")+timecodeDebugEnabled); // $NON-NLS-1$
		}
	}
	
	/**
	 * Builds the packetizer, DVR and transcoder runners the first time it is called after their
	 * need flags were set. Before building transcoders, shutdownOnClose is set when the client's
	 * referrer equals a fixed string, and a stream property can then override that value.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			createPacketizers();
			needPacketizers = false;
		}

		if (needDvrs)
		{
			createDvrRecorders();
			needDvrs = false;
		}
		
		if (needTranscoders)
		{
			IMediaStream s = this.stream;
			if (s != null)
			{
				IClient c = s.getClient();
				if (c != null)
				{
					String refferer = c.getReferrer();
					if (refferer != null) 
					{
						if (Base64.split(-52-(0-1),"").equals(refferer)) // $NON-NLS-1$
							shutdownOnClose = true;
					}
				}
			}
			if (s != null) 
			{
				WMSProperties properties = s.getProperties();
				if (properties != null)
					shutdownOnClose = properties.getPropertyBoolean(Base64.split(-3-(-48),""), shutdownOnClose); // $NON-NLS-1$
				WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",(619/98))+s.getContextStr()+JSON.copyValueOf("",(94-41))+shutdownOnClose); // $NON-NLS-1$ // $NON-NLS-2$
			}
			
			createTranscoders();
			transcodersActive.set(true);
			needTranscoders = false;
		}

	}
	
	private final void addDelayedCall(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays the stored calls in the order they were recorded. Each call is wrapped on its own,
	 * so one failure is logged with its type and the rest still run. The list is cleared
	 * afterwards. Runners are null-checked because creation may have produced none.
	 */
	private final void processDelayedCalls()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder:delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						case 1:
							if (transcoderRunner!= null)
							{
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							}
					    	break;
						case 2:
							if (packetizerRunner!= null)
								packetizerRunner.handlePacket(holder.packet);
					    	if (transcoderRunner!= null)
					    		transcoderRunner.handlePacket(holder.packet);
					    	if (dvrRunner!= null)
					    		dvrRunner.handlePacket(holder.packet);
							break;
						case 3:
							if (packetizerRunner!= null)
								packetizerRunner.resetTimecodes();
					    	if (transcoderRunner!= null)
					    		transcoderRunner.resetTimecodes();
					    	if (dvrRunner!= null)
					    		dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner!= null)
								transcoderRunner.close();
					    	break;
						case 5:
							if (transcoderRunner!= null)
								transcoderRunner.shutdown();
					    	break;
						default:
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(-46-(-63)))+stream.getContextStr()+""+holder.type+JSON.copyValueOf("",240/80), e); // $NON-NLS-1$
				}
			}
			
			delayedHolders.clear();
		}
	}

	/**
	 * Forwards rebuilt metadata to the transcoders. While calls are delayed and the stream has no
	 * name, the call is stored as type 1 instead. When the name appears, or more than 100 calls
	 * are queued, the runners are built, the backlog is replayed, and then this call runs, so the
	 * runners still see calls in their original order. newPacket, resetTimecodePacketizer,
	 * shutdown and close follow the same pattern.
	 */
	protected void newOnMetadata(AMFPacket dataPacket, long timecode, boolean hasModifiedOnMetaData)
	{
		boolean packetProcessed = true;
		
		if (delayingCalls)
		{
			// The limit of 100 forces a replay even without a name, which bounds how many packets
			// are held here.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.split(34+113,"")+stream.getContextStr()+JSON.copyValueOf("",(-3-18))); // $NON-NLS-1$ // $NON-NLS-2$

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				
				delayingCalls = false;	
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(1, dataPacket, timecode, hasModifiedOnMetaData));
				packetProcessed = false;
			}
		}
		
		if (packetProcessed)
		{
			initPacketizers();

			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(dataPacket, timecode, hasModifiedOnMetaData);
		}
	}

	/**
	 * Stream packet listeners are told about every packet at once, even while forwarding to the
	 * runners is still being delayed.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean packetProcessed = true;

		stream.notifyLivePacket(packet);
		
		if (delayingCalls)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",(18+77))+stream.getContextStr()+JSON.copyValueOf("",27*33)); // $NON-NLS-1$ // $NON-NLS-2$

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				
				delayingCalls = false;	
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(2, packet));
				packetProcessed = false;
			}
		}
		
		if (packetProcessed)
		{
			initPacketizers();
			
			if (packetizerRunner!= null)
				packetizerRunner.handlePacket(packet);
	    	if (transcoderRunner!= null)
	    		transcoderRunner.handlePacket(packet);
	    	if (dvrRunner!= null)
	    		dvrRunner.handlePacket(packet);
		}

	}

	/**
	 * Sends resetTimecodes to every runner, using the same delay-and-replay rule as newPacket.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean packetProcessed = true;
		
		if (delayingCalls)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",(-48-60))+stream.getContextStr()+Base64.split(15*3,"")); // $NON-NLS-1$

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				
				delayingCalls = false;	
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(3));
				packetProcessed = false;
			}
		}
		
		if (packetProcessed)
		{
			initPacketizers();
			
			if (packetizerRunner!= null)
				packetizerRunner.resetTimecodes();
	    	if (transcoderRunner!= null)
	    		transcoderRunner.resetTimecodes();
	    	if (dvrRunner!= null)
	    		dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Starts a new timeline. A forced flush first moves queued packets onto the play list, and
	 * then that list is replaced with an empty one and every window, counter, codec map and flag
	 * is cleared. packetSeq and sortedSeq are kept. The runners are told last.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.split(390/104,"")+stream.getContextStr()+JSON.copyValueOf("",13*57)); // $NON-NLS-1$

		checkFlush(0, true);
		pendingPackets.clear();

		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		latestRealTime = -1;
		lastFlushRealTime = -1;
		lastFlushTime = -1;
		lastQueueTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
        timecodeOffset = 0;
		maxTimecodeValue.set(-1);
		maxTimecodeSeqValue.set(-1);
		trimCount = 0;
		trimmed = false;
		suppressCounting = false;
		suppressReset = false;
		videoCodecId = -1;
		audioCodecId = -1;
		firstLatestTimecode = -1;
		firstFlushTime = -1;
		playPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		needAudioCodecInfo = true;
		needVideoCodecInfo = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
			
		resetTimecodePacketizer();
	}
	
	/**
	 * Returns the missing count of the video packet being assembled, or the caller's argument when
	 * no packet is in progress. The data and audio versions follow the same rule.
	 */
	public int getVideoMissing(int videoframes)
	{
		if (null != videoPacket)
			return videoPacket.getMissing(); 
		
		return videoframes;
	}   
	
	public int getDataMissing(int videoframes)
	{
		if (null != dataPacket)
			return dataPacket.getMissing(); 
		
		return videoframes;
	}   

	public int getAudioMissing(int videoframes)
	{
		if (null != this.audioPacket)
			return audioPacket.getMissing(); 
		
		return videoframes;
	}   

	/**
	 * Creates the audio packet, type 8, only if none is in progress. size is the full byte count
	 * expected for the packet. Any pending audio extra data is attached once and then released.
	 */
	private final void createAudioPacket(int size)
	{
		if(null == audioPacket)
		{
			audioPacket = new AMFPacket(8, src, size);	
			if (pendingAudioExtra != null)
			{
				audioPacket.putAllExtraData(pendingAudioExtra);
				pendingAudioExtra = null;
			}
		}
	}   

	/**
	 * Video uses packet type 9. Pending video extra data is consumed the same way.
	 */
	private final void createVideoPacket(int size)
	{
		if(null == videoPacket)		
		{
			videoPacket = new AMFPacket(9, src, size);
			if (pendingVideoExtra != null)
			{
				videoPacket.putAllExtraData(pendingVideoExtra);
				pendingVideoExtra = null;
			}			
		}
	}   

	/**
	 * Data packets take their type from the stream, so a stream can choose which data type it
	 * publishes.
	 */
	private final void createDataPacket(int size)
	{ 
		if(null == dataPacket)		
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);	
			if (pendingDataExtra != null)
			{
				dataPacket.putAllExtraData(pendingDataExtra);
				pendingDataExtra = null;
			}			
		}	
	}
	
	/**
	 * Begins a new video packet. This will clear out any
	 * prior packet data.
	 */	
	public void startVideoPacket()
	{
		// A leftover packet means the previous one never received all its bytes. It is logged and
		// discarded so the next chunk starts clean.
		if(null != videoPacket)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",(119-35))+stream.getContextStr()+Base64.split(647/162,"")); // $NON-NLS-1$
			videoPacket = null;
		}
	}   

	/**
	 * Appends one chunk to the current video packet. Once the packet is complete, it shifts the
	 * timecode, reads the FLV video header, records codec configs, and can repair H.264/H.265
	 * payloads. It then queues the packet, forwards it to the runners and checks for a flush. The
	 * packet slot is cleared whether or not processing threw.
	 */
	public void addVideoData(byte [] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		// Whichever of the three add methods first sees needLicenseCheck does the one-time license
		// setup for the whole stream.
		boolean goodLicense = false;
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				goodLicense = true;
				needLicenseCheck = false;
			}
		}
		if (goodLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int transcodeLicenseType = 0;
			
			// For transcoder output, a 32-bit hash is computed over the stream's extension, name,
			// the hex of a stored byte array and a fixed suffix. Each step multiplies by
			// 1+2+16+128+256+2^24 = 16777619 with int wraparound, then XORs in the next byte. If
			// the low 31 bits equal getTss, license type 8 is requested instead of 0.
			if (stream.isTranscodeResult())
			{
				byte mac[];
				BigInteger bigIntMac = (BigInteger)MediaStreamBase.sinfo.get(""); // $NON-NLS-1$
				mac = bigIntMac.toByteArray();
				byte licKey[] = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(mac)+Base64.split(117+83,"")).getBytes(); // $NON-NLS-1$ // $NON-NLS-2$	
	        	int temp = Integer.MAX_VALUE;
				for (int i = 0; i < licKey.length; i++)
					temp = (temp + (temp << 1) + (temp << 4) + (temp << 7) + (temp << 8) + (temp << 24)) ^ licKey[i];
				if ((temp & 0x7fffffff)==((MediaStream)stream).getTss())
					transcodeLicenseType=8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, transcodeLicenseType);
			if (licenseHolder != null)
				if (!licenseHolder.isValid())
	     	       WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.copyValueOf("",(-38-50)), appInstance.getContextStr()+""+stream.getName())); // $NON-NLS-1$
		}
		
		// While the license is invalid, every chunk is dropped before a packet is even created.
		if (licenseHolder != null)
			if (!licenseHolder.isValid())
				return;
		
		createVideoPacket(numBytesInPacket);
		
		
		// A return value of 0 is treated as a complete packet. Only then are the header parsing
		// and queuing done and the slot cleared.
		if (videoPacket.addData(bytes, off, len) == 0)
		{	
			try 
			{ 
				timecode+=videoTimecodeShift;
				
				int codecId = -1;
				boolean addPacket = true;
				boolean skipHeader = false;
				int firstByte = 0;
				int secondByte = 0;
				
				if (numBytesInPacket >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The low nibble of the first FLV video byte is the codec id. Example: 0x17
					// gives 7, which the decoders below treat as H.264 (AVC). Id 12 goes to the
					// H.265 decoder.
					codecId = firstByte & 0x0F;
				}
				
				if (numBytesInPacket >= 2) 
					secondByte = videoPacket.getSecondByte();
				
				// sequence start/end marker packets
				if (numBytesInPacket == 2 && (firstByte & 0x50) == 0x50)
				{
	        		// Trace: start marker (second byte 0): suppression is on and this marker is
	        		// not queued. End marker (second byte 1): suppressReset is set, the marker
	        		// itself is still suppressed, and then suppressCounting is cleared so packets
	        		// flow again.
	        		if (secondByte == 0)
	        		{
	        			skipHeader = true;
	        			suppressCounting = true;
	        			suppressReset = false;
	        		}
	        		else if (secondByte == 1)
	        		{
	        			skipHeader = true;
	        			suppressReset = true;
	        		}
	        	}
	        	
	        	if (suppressCounting)
	        		addPacket = false;
	        	
	        	if (suppressReset)
	        		suppressCounting = false;
	        	
	        	if (codecId != -1)
	        	{
	        		synchronized(videoCodecConfigs)
	        		{
		        		videoCodecId = codecId;
	        		}
	        	}
	        	
	        	// For the codecs that carry a config, a second byte of 0 marks a sequence header.
	        	// It is stored under the current timecode and a codec-info notification is sent.
	        	if (numBytesInPacket >= 2 && codecId != -1)
	        	{
	        		if (codecId == 11)
	        		{
	        			if (!skipHeader && secondByte == 0)
		        		{
	        				addVideoCodecConfigPacket(timecode, videoPacket);
	        				notifyCodecInfoVideo(codecId, videoPacket);
		        		}
	        		}
	        		else if (codecId == 8)
	        		{
	        			if (!skipHeader && secondByte == 0)
		        		{
	        				addVideoCodecConfigPacket(timecode, videoPacket);
	        				notifyCodecInfoVideo(codecId, videoPacket);
		        		}
	        		}
	        		else if (codecId == 10)
	        		{
	        			if (!skipHeader && secondByte == 0)
		        		{
	        				addVideoCodecConfigPacket(timecode, videoPacket);
	        				notifyCodecInfoVideo(codecId, videoPacket);
		        		}
	        		}		            		
	        		else if (codecId == 7 || codecId == 12)
	        		{
	        			// get the NAL unit length from the codec config
	        			int videoNals = getNALUnitSizeLength(timecode, codecId);
	        				
	        			// if this is a NAL packet we will determine if the packet is corrupted and fix it
	        			if (!skipHeader && secondByte == 1 && numBytesInPacket > 13)
	        			{
	        				// a first NAL length covering the rest of the packet followed by a start code
	        				// indicates start codes were used in place of NAL lengths
	        				byte dest[] = videoPacket.getData();
	        				
	        				// The first length field sits after the 5-byte header (frame/codec
	        				// byte, packet type, 3-byte composition time). Example: a 23-byte
	        				// packet holding a 4-byte length of 14, then 00 00 00 01 and a 10-byte
	        				// NAL, matches because 14 == 23 - (5 + 4).
	        				int lenTotal = BufferUtils.byteArrayToInt(dest, 5, videoNals);
	        				if (lenTotal == (numBytesInPacket - (5 + videoNals)) && dest[5+videoNals+0] == 0 && dest[5+videoNals+1] == 0 && dest[5+videoNals+2] == 0 && dest[5+videoNals+3] == 1)
	        				{
	        					// The bogus length field is removed, giving 19 bytes in the
	        					// example. Each start code is then overwritten with the 4-byte
	        					// length of the unit that follows the previous one. In the example
	        					// no further start code is found, so the final write stores 19 - 5
	        					// - 4 = 10 at offset 5.
	        					byte fixedBytes[] = new byte[numBytesInPacket - videoNals];
	        					System.arraycopy(dest, 0, fixedBytes, 0, (5));
	        					System.arraycopy(dest, (5) + videoNals, fixedBytes, 5, (numBytesInPacket - ((5) + videoNals)));
	        					videoPacket.setDataBuffer(fixedBytes);
	        					
	        					int offset = 5;
	        					for(int i=9; i<(fixedBytes.length - 4);i++)
	        					{
	        						if (fixedBytes[i+0] == 0 && fixedBytes[i+1] == 0 && fixedBytes[i+2] == 0 && fixedBytes[i+3] == 1)
	        						{
	        							int type = (fixedBytes[i+4] & 0x1F);
	        							BufferUtils.intToByteArray((i - offset - 4), fixedBytes, offset, 4);
	        							offset = i;
	        							// The scan stops at the first slice NAL (type 1 or 5).
	        							// Everything from the last start code to the end becomes
	        							// one unit, so byte patterns inside slice data are never
	        							// read as start codes.
	        							if (type == 1)
	        								break;
	        							if (type == 5)
	        								break;
	        						}
	        					}
	        					
	        					BufferUtils.intToByteArray((fixedBytes.length - offset - 4), fixedBytes, offset, 4);
	        				}
	        				
	        				// The library repair for mixed lengths and start codes runs only for
	        				// 4-byte lengths when the option is on. A failure is logged and the
	        				// packet keeps its current bytes.
	        				if (videoNals == 4 && fixNalLengths && videoPacket.getSize() > 5)
	        				{
	        					try
	        					{
	        						byte fixedBytes[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixMode);
	        						videoPacket.setDataBuffer(fixedBytes);
	        					}
	        					catch(Exception e)
	        					{
	        						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(43*51)), e); // $NON-NLS-1$
	        					}
	        				}
	        				
	        				if (fixFrameType && videoPacket.getSize() > 5)
	        				{
	        					int fixedFrameTypeInt = -1;
	        					try
	        					{
	        						fixedFrameTypeInt = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, videoNals);	        						
	        					}
	        					catch(Exception e)
	        					{
	        						WMSLoggerFactory.getLogger(null).error(Base64.split(37*31,""), e); // $NON-NLS-1$
	        					}
	        					
	        					// FLV frame types 1 to 3 are key, inter and disposable. The header
	        					// is rewritten only when both the header value and the value found
	        					// in the NAL data are in that range and they differ.
	        					int frameTypeInt = FLVUtils.getFrameType(firstByte);
	        					if (frameTypeInt != fixedFrameTypeInt && frameTypeInt >= 1 && frameTypeInt <= 3 && fixedFrameTypeInt >= 1 && fixedFrameTypeInt <= 3)
	        					{
	        						// rewrite the frame type in the first byte
		        					byte firstByteSet[] = videoPacket.getData();
		        					// Keeps the codec nibble and replaces the frame-type nibble.
		        					// Example: 0x27 with a detected key frame becomes 0x17.
		        					byte firstByteFixed = (byte)((firstByteSet[0] & 0x0F) | (fixedFrameTypeInt << 4));
		        					firstByteSet[0] = firstByteFixed;
		        					firstByte = firstByteFixed;
	        					}		        						        				
	        				}
	        				
	        				// Splits the payload into NAL units and records where the access unit
	        				// delimiter (type 9), SPS (7) and PPS (8) are. It adds a delimiter
	        				// when none exists and, on key frames, an SPS or PPS missing from the
	        				// stored config. The packet body is rebuilt only if something was
	        				// added and every length was valid.
	        				if (insertH264Params && videoPacket.getSize() > 5)
	        				{
	        					int frameTypeInt = FLVUtils.getFrameType(firstByte);
	        					
	        					boolean modifiedPacket = false;
            					byte destBytes[] = dest;
            					int destSize = videoPacket.getSize();
	        					
	        					// look for AUD, SPS and PPS NAL units 
	        					int audInsertPos = -1;
	        					int spsPos = -1;
	        					int ppsPos = -1;
	        					
	        					List packetBuffers = new ArrayList();
	        					
	        					class TmpNalPtr
	        					{
	        						byte data[] = null;
	        						int off = 0;
	        						int len;
	        						
	        						public TmpNalPtr(byte d[], int o, int l)
	        						{
	        							data = d;
	        							off = o;
	        							len = l;
	        						}
	        					}
	        					
	        					int offset = 5;
	        					boolean nalLengthsValid = true;
	        					while(true)
	        					{
	        						// Stops when the rest of the buffer cannot hold a length field
	        						// plus one header byte.
	        						if (offset + videoNals + 1> destSize)
	        							break;
	        						
	        						int nalUnitLen = BufferUtils.byteArrayToInt(destBytes, offset, videoNals);
	        						// A length that is negative or runs past the buffer ends the
	        						// scan and blocks the rebuild, so a corrupt packet is never
	        						// rewritten.
	        						if (nalUnitLen < 0 || nalUnitLen > destSize - (offset + videoNals))
	        						{
	        							nalLengthsValid = false;
	        							break;
	        						}
	        						
	        						byte nalType = (byte)(destBytes[offset + videoNals] & 0x1F);
	        						
	        						if (nalType == 9)
	        							audInsertPos = offset;
	        						else if (nalType == 7)
	        							spsPos = offset;
	        						else if (nalType == 8)
	        							ppsPos = offset;
	        						
	        						packetBuffers.add(new TmpNalPtr(destBytes, offset, nalUnitLen+videoNals));
	        						
	        						offset += videoNals + nalUnitLen;
	        						
	        						if (offset >= destSize)
	        							break;
	        					}

	        					if (audInsertPos < 0)
	        					{	
	        						// The delimiter is a 2-byte NAL. Only the last length byte is
	        						// set, which encodes 2 in big-endian. The second byte carries
	        						// primary_pic_type in its top three bits plus the stop bit: 0
	        						// for key frames, 2 for disposable frames, 1 otherwise.
	        						byte audBytes[] = new byte[videoNals + 2];
	        						audBytes[videoNals-1] = 2;
	        						audBytes[videoNals+0] = (byte)9;
	        						audBytes[videoNals+1] = (byte)0x30;
	        						if (frameTypeInt == 1)
	        							audBytes[videoNals+1] = (byte)0x10;
	        						else if (frameTypeInt == 3)
	        							audBytes[videoNals+1] = (byte)0x50;
	        						
		        					packetBuffers.add(0, new TmpNalPtr(audBytes, 0, audBytes.length));
		        					modifiedPacket = true;		        					
	        					}           					
	        					
	        					// this is a key frame insert SPS and PPS
	        					if (frameTypeInt == 1)
	        					{
	        						if (spsPos < 0 || ppsPos < 0)
	        						{
	        							// Parameter sets come from the config in force at this
	        							// timecode. Without one, or if the AVCC cannot be split,
	        							// nothing is added.
	        							AMFPacket codecConfig = getVideoCodecConfigPacket(timecode);
	        							if (codecConfig != null)
	        							{
	        								byte codedBytes[] = codecConfig.getData();
	        								if (codedBytes != null)
	        								{
	        									int spsLen = codecConfig.getSize();
	        									if (spsLen > 5)
	        									{
				        						
				        						// decode the AVCC header									
				        						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codedBytes, 5, spsLen - 5);
				        						
				        						if (parts.sps != null && parts.ppss != null)
				        						{
				        							if (spsPos < 0)
				        							{
						        						byte spsBytes[] = new byte[parts.sps.length + videoNals];
						        						BufferUtils.intToByteArray(parts.sps.length, spsBytes, 0, videoNals);
						        						spsBytes[videoNals] = (byte)7;
						        						System.arraycopy(parts.sps, 0, spsBytes, videoNals, parts.sps.length);

			        									// The SPS and PPS are inserted at positions 1 and 2
			        									// of the unit list, after its first entry, with the
			        									// PPS taken from the first entry of the config's PPS
			        									// list.
			        									packetBuffers.add(1, new TmpNalPtr(spsBytes, 0, spsBytes.length));
			        									modifiedPacket = true;	
				        							}
					        						
				        							if (ppsPos < 0)
				        							{
					        							byte pps[] = (byte[])parts.ppss.get(0);
					        							byte ppsBytes[] = new byte[pps.length + videoNals];
					        							BufferUtils.intToByteArray(pps.length, ppsBytes, 0, videoNals);
					        							ppsBytes[videoNals] = (byte)8;
					        							System.arraycopy(pps, 0, ppsBytes, videoNals, pps.length);
					        									
				        								packetBuffers.add(2, new TmpNalPtr(ppsBytes, 0, ppsBytes.length));
				        								modifiedPacket = true;	
				        							}
				        						}		        							
	        									}
	        								}
	        							}
	        						}
	        					}
	        					
	        					if (modifiedPacket && nalLengthsValid)
	        					{
	        						// New size is the 5-byte header plus every unit length
	        						// including its length field. The header is copied from the
	        						// original bytes before the units are laid out in list order.
	        						int newBufferSize = 5;
	        						Iterator i = packetBuffers.iterator();
	        						while(i.hasNext())
	        						{
	        							TmpNalPtr nalPtr = (TmpNalPtr)i.next();
	        							newBufferSize += nalPtr.len;
	        						}
	        						
	        						byte newVideoBuffer[] = new byte[newBufferSize];
	        						
	        						videoPacket.setDataBuffer(newVideoBuffer);
	        						videoPacket.getSize();
	        						
	        						offset = 0;
	        						System.arraycopy(destBytes, 0, newVideoBuffer, offset, 5);
	        						offset += 5;
	        						
	        						i = packetBuffers.iterator();
	        						while(i.hasNext())
	        						{
	        							TmpNalPtr nalPtr = (TmpNalPtr)i.next();
	        							System.arraycopy(nalPtr.data, nalPtr.off, newVideoBuffer, offset, nalPtr.len);
	        							offset += nalPtr.len;
	        						}
	        					}	        					
	        				}
	        				
		            		// When SEI listeners exist, timecodes are set early so they see the
		            		// right values. If a listener changes the messages, they are written
		            		// back into the packet before it is queued.
		            		if (!stream.isVideoH264SEIListenerEmpty())
		            		{
		            			videoPacket.setTimecodes(lastReceivedVideoTC==-1?0:(timecode-lastReceivedVideoTC), timecode);
		            			
		            			H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket, videoNals);
		            			if (sei != null)
		            			{
		            				stream.notifyVideoH264Packet(videoPacket, sei);
		            				if (sei.isModified())
		            					sei.injectSEIMessages(videoPacket, videoNals);
		            			}
		            		}
	        			}         	        			
		            	
		            	if (!skipHeader && secondByte == 0)
		        		{
		            		addVideoCodecConfigPacket(timecode, videoPacket);
		            		notifyCodecInfoVideo(codecId, videoPacket);
		        		}
	        		}
	        		else
	        		{
	        			// Codecs without a config: if a config was in force, a null entry marks
	        			// that it no longer applies from this timecode. Codec info is sent once.
	        			if (lastVideoCodecConfig.get() != null)
	        				addVideoCodecConfigPacket(timecode, null);

	        			if (needVideoCodecInfo)
	        			{
	        				notifyCodecInfoVideo(codecId, videoPacket);
	        				needVideoCodecInfo = false;
	        			}
	        		}
	        	}
	        	
	        	// Delta from the last accepted video packet. The first packet after a reset gets
	        	// 0.
	        	long videoDeltaTimecode = lastReceivedVideoTC==-1?0:(timecode - lastReceivedVideoTC); 
	        	
	        	if (addPacket)
	        	{
	        		packetSeq++;
	        		lastReceivedVideoTC = timecode;

	        		// Example: max 5000 recorded at seq 40. A packet with tc 3000 at seq 51 resets
	        		// the max to 3000, because 51 - 40 > 10.
	        		if (packetSeq - maxTimecodeSeqValue.get() > 10 || timecode > maxTimecodeValue.get())
	        		{
	        			maxTimecodeValue.set(timecode);
	        			maxTimecodeSeqValue.set(packetSeq);
	        		}
	        		
		        	videoPacket.setTimecodes(videoDeltaTimecode, timecode);

		        	if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		        	{
		        		long curTime = System.currentTimeMillis();
		        		
		        		if (timecodeDebug.videoCount < 30)
		        		{
		        			timecodeDebug.videoWallTime = curTime;
		        			timecodeDebug.videoTimecode = timecode;
		        			timecodeDebug.videoCount++;
		        		}
		        		else
		        		{
		        			String frameType = StringUtils.intToHexStr((videoPacket.getFirstByte() & 0xFF), 2);
				        	String pktLen = StringUtils.intToStr(numBytesInPacket, 5);
				        	// See PacketTimecodeDebug: a positive difference means the packet
				        	// arrived early relative to the baseline, and gets a leading space in
				        	// the log.
				        	long timecodeDiff = (timecodeDebug.videoWallTime + (timecode - timecodeDebug.videoTimecode)) - curTime;
		        			String timecodeDiffStr = timecodeDiff+""; // $NON-NLS-1$
		        			if (timecodeDiff > 0)
		        				timecodeDiffStr = " "+timecodeDiff; // $NON-NLS-1$
		        			
		        			int compositionOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
		        			
		        			String videoDebugStr = Base64.split(93+74,"")+stream.getContextStr()+JSON.copyValueOf("",184/45)+frameType+JSON.copyValueOf("",99+30)+pktLen+JSON.copyValueOf("",43*15)+timecode+""+compositionOffset+JSON.copyValueOf("",201/66)+videoDeltaTimecode+Base64.split(612/99,"")+curTime+""+timecodeDiffStr; // $NON-NLS-1$ // $NON-NLS-2$ 
		        			
		        			if (debugEnabled)
		        				WMSLoggerFactory.getLogger(null).debug(videoDebugStr);
		        			else
		        				WMSLoggerFactory.getLogger(null).info(videoDebugStr);
		        		}
		        	}
					        	
		        	// With sorting on, the sorter assigns order later and receives the arrival
		        	// wall time. Otherwise the packet is numbered now and queued as is.
		        	if (sortPackets)
		        	    packetSorter.addVideo(videoPacket, System.currentTimeMillis());
		        	else
		        	{
		    			videoPacket.setSeq(packetSeq);
		    			pendingPackets.add(videoPacket);
		        	}
		        	
		    		if (debugVideoNal && codecId == 7)
		    		{
		    			WMSLoggerFactory.getLogger(null).info(Base64.split(54+27,"")+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+JSON.copyValueOf("",13-(-46))+timecode+""+videoDeltaTimecode); // $NON-NLS-1$
		    			byte d[] = videoPacket.getData();
		    			H264Utils.debugNALUntits(d, 5, d.length - 5);
		    		}
	            	
	        		if (FLVUtils.isVideoKeyFrame(videoPacket))
	        		{
	        			// Held until the next flush publishes it as lastKeyFrame.
	        			pendingKeyFrame = videoPacket;
	        		
	        			if (logKeyFrameTimecodes)
	        			{
		        			long absTC = videoPacket.getAbsTimecode();
		        			long origTC = absTC;
		        			
		        			if ((codecId == 7 || codecId == 12) && numBytesInPacket >= 5)
		        			{
		        				// add the composition time offset
		        				absTC += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
		        			}
		        			
		        			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",(612/184))+stream.getContextStr()+JSON.copyValueOf("",13*59)+origTC+Base64.split(22+117,"")+absTC); // $NON-NLS-1$
	        			}
	        		}
		        	
		        	// Forwarded after queuing. The flush check is not forced, so video is
		        	// published on the interval.
		        	newPacket(videoPacket);
		        	checkFlush(timecode, false);
	        	}	        

	        	
	        } 
			catch(Exception ex)
			{
		    	WMSLoggerFactory.getLogger(null).debug(Base64.split(-49-(-37),"")+stream.getContextStr()+JSON.copyValueOf("",(857/134))+ex.toString()); // $NON-NLS-1$
			}

			// Cleared even after an exception, which drops a packet that failed processing.
			videoPacket = null;
		}
	}
	
    /**
     * Tests the top nibble for codec 10. Example: 0xAF gives true, 0x2F gives false.
     */
    public boolean isAAC(int firstByte)
    {
		int codecHint = firstByte & 0xF0;
		
		if (codecHint == 0xA0)
    		return true;
    	
    	return false;
    }
    
    /**
     * Tests the low nibble for codec 7. Example: 0x17 gives true, 0x1C gives false.
     */
    public boolean isH264(int firstByte)
    {
		int codecHint = firstByte & 0xF;
		if (codecHint == 7)
			return true;
    	
		return false;
    	
    }
    
    /**
     * Builds audio codec info from a packet and gives it to the stream's listeners. MP3 (2) is
     * read from the first frame header, WebM (9) from the track data after 2 bytes, and AAC (10)
     * from the config after 2 bytes. Any other id gets an info object holding only the id. A
     * failed decode leaves the info null and nothing is sent.
     */
    public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodec = null;
		
		switch(codecId)
		{
			case 2:
			{  
		        try 
		        {
		        	byte data[] = packet.getData();
		        	
		        	// Needs more than 5 bytes so the 4-byte MP3 header after the FLV audio byte
		        	// can be copied. A zero sync result means no header was found and nothing is
		        	// reported.
		        	if (data.length > (1+4))
		        	{
		        		byte mp3Data[] = new byte[4];
		        		MP3HeaderData header = new MP3HeaderData();
		        		System.arraycopy(data, 1, mp3Data, 0, 4);

		        		int head = MP3BufferedDecoder.syncHeader((byte)0, mp3Data, header);
		        		if (head != 0)
		        		{
		                	MP3BufferedDecoder.decodeHeader(head, 0, header);

		                	int channels = 2;
		        			// Channel mode 3 is single channel. Every other mode is reported as 2
		        			// channels.
		        			switch (header.h_mode) 
		        			{
		        	            case 0:
		        	            	channels = 2;
		        	            	break;
		        	            case 1:
		        	            	channels = 2;
		        	            	break;
		        	            case 2:
		        	            	channels = 2;
		        	            	break;
		        	            case 3:
		        	            	channels = 1;
		        	            	break;
		        			}
		        			
		        			audioCodec = new MediaCodecInfoAudio();
		        			audioCodec.setCodecId(2);
		        			audioCodec.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
		        			audioCodec.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
		        			audioCodec.setAudioChannels(channels);
		        			audioCodec.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
		        		}    	
		        	}
		        }
		        catch(Exception ex)
		        {
		        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(12+114))+stream.getContextStr()+(Base64.split(29-63,"")), ex); // $NON-NLS-1$
		        }
				break;
			}
			case 9:
			{  
		        try 
		        {
		        	byte data[] = packet.getData();		        	
		        	audioCodec = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length-2);
		        }
		        catch(Exception ex)
		        {
		        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(922/178))+stream.getContextStr()+Base64.split(113+118,""), ex); // $NON-NLS-1$
		        }
				break;
			}
			case 10:
			{  
		        try 
		        {
		        	byte data[] = packet.getData();
		        	
		        	AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
		        	if (frame != null)
		        	{
		        		// The stored config is everything after the flags byte and the AAC
		        		// packet-type byte.
		        		byte config[] = new byte[data.length-2];
		        		System.arraycopy(data, 2, config, 0, config.length);
	        			
	        			audioCodec = new MediaCodecInfoAudio();
	        			audioCodec.setCodecId(10);
		        		audioCodec.setAudioObjectType(frame.getProfileObjectType());
		        		audioCodec.setAudioSamplesPerFrame(frame.getSampleCount());
		        		audioCodec.setAudioChannels(frame.getChannels());
		        		audioCodec.setAudioSampleFrequency(frame.getSampleRate());
		        		audioCodec.setCodecConfig(config);
		    		}
		        }
		        catch(Exception ex)
		        {
		        	WMSLoggerFactory.getLogger(null).error(Base64.split(-5-61,"")+stream.getContextStr()+Base64.split(51*29,""), ex); // $NON-NLS-1$
		        }
				break;
			}
			default:
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.setCodecId(codecId);
				break;
		}
		
		
		if (audioCodec != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(audioCodec);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",35*5)+stream.getContextStr()+Base64.split(493/152,""), e); // $NON-NLS-1$
			}
		}
	}
	
	/**
	 * Builds video codec info from a config packet whose payload starts after the 5-byte header.
	 * H.264 (7) uses AVCC decoding, WebM (8) track data, 10 and 11 the MPEG-4 and MPEG-2 decoders,
	 * and 12 HEVC. Other ids get only the id. Decode failures log and send nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo videoCodec = null;
		
		switch(codecId)
		{
			case 7:
			{
				try
				{
		        	byte data[] = packet.getData();
		        	H264CodecConfigInfo config = H264Utils.decodeAVCC(data, 5);
		        	
		        	if (config != null)
		        	{
		        		videoCodec = new MediaCodecInfoVideo();
		        		byte avcCData[] = new byte[data.length-5];
		        		System.arraycopy(data, 5, avcCData, 0, avcCData.length);
		        		
		        		videoCodec.setCodecId(codecId);
		        		videoCodec.setVideoLevel(config.levelIDC);
		        		videoCodec.setVideoProfile(config.profileIDC);
		        		videoCodec.setVideoWidth(config.width);
		        		videoCodec.setVideoHeight(config.height);
		        		videoCodec.setDisplayWidth(config.displayWidth);
		        		videoCodec.setDisplayHeight(config.displayHeight);
		        		videoCodec.setFrameRate(config.frameRate);
		        		videoCodec.setCodecConfig(avcCData);
		        	}
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(null).error(Base64.split(111-49,"")+stream.getContextStr()+Base64.split(822/165,""), e); // $NON-NLS-1$
				}
				break;
			}
			case 8:
			{
				try
				{
					byte data[] = packet.getData();		        	
		        	videoCodec = WebMUtils.webmTrackToVideoCodecConfig(data, 5 , data.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(51*39,"")+stream.getContextStr()+JSON.copyValueOf("",33*9), e); // $NON-NLS-1$
				}
				break;
			}
			case 10:
			{
				try
				{
		        	byte data[] = packet.getData();
		        	
		        	MPEG4CodecConfigInfo esds = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
		        	if (esds != null)
		        	{
		        		videoCodec = new MediaCodecInfoVideo();
		        		byte esdsData[] = new byte[data.length-5];
		        		System.arraycopy(data, 5, esdsData, 0, esdsData.length);
		        		
		        		videoCodec.setCodecId(codecId);
		        		videoCodec.setVideoLevel(esds.level);
		        		videoCodec.setVideoProfile(esds.profile);
		        		videoCodec.setVideoWidth(esds.frameWidth);
		        		videoCodec.setVideoHeight(esds.frameHeight);
		        		videoCodec.setDisplayWidth(esds.displayWidth);
		        		videoCodec.setDisplayHeight(esds.displayHeight);
		        		videoCodec.setFrameRate(esds.frameRate);
		        		videoCodec.setCodecConfig(esdsData);
		        	}
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(247/49))+stream.getContextStr()+JSON.copyValueOf("",(-18-(-13))), e); // $NON-NLS-1$
				}
				break;
			}
			case 11:
			{
				try
				{
		        	byte data[] = packet.getData();
		        	
		        	MPEG2CodecConfigInfo mpeg2 = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
		        	if (mpeg2 != null)
		        	{
		        		videoCodec = new MediaCodecInfoVideo();
		        		byte mpeg2Data[] = new byte[data.length-5];
		        		System.arraycopy(data, 5, mpeg2Data, 0, mpeg2Data.length);
		        		
		        		videoCodec.setCodecId(codecId);
		        		videoCodec.setVideoLevel(mpeg2.level);
		        		videoCodec.setVideoProfile(mpeg2.profile);
		        		videoCodec.setVideoWidth(mpeg2.frameWidth);
		        		videoCodec.setVideoHeight(mpeg2.frameHeight);
		        		videoCodec.setDisplayWidth(mpeg2.displayWidth);
		        		videoCodec.setDisplayHeight(mpeg2.displayHeight);
		        		videoCodec.setFrameRate(mpeg2.frameRate);
		        		videoCodec.setCodecConfig(mpeg2Data);
		        	}
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",(468/112))+stream.getContextStr()+JSON.copyValueOf("",-7+106), e); // $NON-NLS-1$
				}
				break;
			}
			case 12:
				try
				{
					byte data[] = packet.getData();

					// The HEVC decode result serves only as a validity check here. The bytes after
					// the 5-byte header are stored as the config.
					if (H265Utils.decodeHVCC(data, 5) != null)
	        		{
						videoCodec = new MediaCodecInfoVideo();

						byte hevcData[] = new byte[data.length-5];
						System.arraycopy(data, 5, hevcData, 0, hevcData.length);

		        		videoCodec.setCodecId(codecId);
		        		videoCodec.setVideoLevel(videoCodec.getLevel());
		        		videoCodec.setVideoProfile(videoCodec.getProfile());
		        		videoCodec.setVideoWidth(videoCodec.getFrameWidth());
		        		videoCodec.setVideoHeight(videoCodec.getFrameHeight());
		        		videoCodec.setDisplayWidth(videoCodec.getDisplayWidth());
		        		videoCodec.setDisplayHeight(videoCodec.getDisplayHeight());
		        		videoCodec.setFrameRate(videoCodec.getFrameRate());
		        		videoCodec.setCodecConfig(hevcData);
	        		}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(567/166,"")+stream.getContextStr()+Base64.split(21*31,""), e); // $NON-NLS-1$
				}
				break;
			default:
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.setCodecId(codecId);
				break;
		}

		if (videoCodec != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoCodec);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",261/72)+stream.getContextStr()+JSON.copyValueOf("",-56-42), e); // $NON-NLS-1$
			}
		}
	}

	
	/**
	 * Begins a new data packet. This will clear out any
	 * prior packet data.
	 */
	public void startDataPacket()
	{
		// As for video, a leftover data packet was incomplete and is discarded.
		if(null != this.dataPacket)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.split(-12-52,"")+stream.getContextStr()+Base64.split(14+65,"")); // $NON-NLS-1$
			dataPacket = null;
		}
	}   

	/**
	 * Assembles a data packet with the same one-time license step as addVideoData. When a complete
	 * packet parses as an AMF list whose command is the metadata name, possibly after a fixed
	 * prefix string, it rebuilds the metadata, notifies the stream and transcoders, and stores it.
	 * Unless suppressed, the packet is then queued and always force-flushed.
	 */
	public void addDataData(byte [] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		boolean goodLicense = false;
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				goodLicense = true;
				needLicenseCheck = false;
			}
		}
		if (goodLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int transcodeLicenseType = 0;
			
			if (stream.isTranscodeResult())
			{
				byte mac[];
				BigInteger bigIntMac = (BigInteger)MediaStreamBase.sinfo.get(""); // $NON-NLS-1$
				mac = bigIntMac.toByteArray();
				byte licKey[] = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(mac)+Base64.split(117+97,"")).getBytes(); // $NON-NLS-1$ // $NON-NLS-2$	
	        	int temp = Integer.MAX_VALUE;
				for (int i = 0; i < licKey.length; i++)
					temp = (temp + (temp << 1) + (temp << 4) + (temp << 7) + (temp << 8) + (temp << 24)) ^ licKey[i];
				if ((temp & 0x7fffffff)==((MediaStream)stream).getTss())
					transcodeLicenseType=8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, transcodeLicenseType);
			if (licenseHolder != null)
				if (!licenseHolder.isValid())
	     	       WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.copyValueOf("",(25-(-18))), appInstance.getContextStr()+""+stream.getName())); // $NON-NLS-1$
		}
		
		if (licenseHolder != null)
			if (!licenseHolder.isValid())
				return;

		createDataPacket(numBytesInPacket);
		if (dataPacket.addData(bytes, off, len) == 0)
		{
         	if (debugDataPackets)
            	WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",678/202)+stream.getContextStr()+JSON.copyValueOf("",(59-(-13)))+timecode+Base64.split(9*41,"")+dataPacket.getSize()); // $NON-NLS-1$

         	boolean removeMetadataPrefix = false;

         	boolean mergeOnMetaData = false;
         	
         	boolean doProcess = true;
         	
     		try
     		{
     			byte dat[] = dataPacket.getData();
     			if (dat != null && dat.length > 0)
     			{
     				int off2 = 0;
     				// A leading zero byte is skipped before the AMF list is parsed.
     				if (dat[0] == 0)
     					off2++;
     				
     				AMFDataList list = new AMFDataList(dat, off2, (dat.length - off2));
     				if (list.size() > 1)
     				{
     					if (list.get(0).getType() == 2)
     					{
     						String key = list.getString(0);
     						
     						int index = 0;
     			     		// A first string equal to a fixed prefix marks the packet as prefixed.
     			     		// The command name is then read from the next entry.
     			     		if (key.equals(JSON.copyValueOf("",(355/102)))) // $NON-NLS-1$
     			     		{
     			     			index++;
     			     			removeMetadataPrefix = true;
     			     		}

     			     		if (list.size() > 1)
     						{
     							if (list.get(index).getType() == 2)
     							{
     								String key2 = list.getString(index);
     								if (key2.equalsIgnoreCase(JSON.copyValueOf("",11*25)))  // $NON-NLS-1$
     		                   	    {
     			     					mergeOnMetaData = stream.isMergeOnMetadata();
     			     					
     			     					// Prefixed metadata is always merged and is dropped from
     			     					// normal forwarding unless keepPrefixedMetadata is set.
     			     					// Removing the prefix puts the payload at index 1, the
     			     					// same place as unprefixed metadata.
     			     					if (removeMetadataPrefix)
     			     					{
     			     						if (!keepPrefixedMetadata)
     			     							doProcess = false;
     			     						mergeOnMetaData = true;
     			     						list.remove(0);
     			     					}

     			     					int dataType = list.get(1).getType();
     			     					// AMF0 markers 3 and 8 are an object and an ECMA array.
     			     					// Other payload types leave the packet unchanged.
     			     					if (dataType == 3 || dataType == 8)
     			     					{
     			     					    AMFDataObj amfObj = new AMFDataObj();
     			     					    
     			     					    // Existing keys are copied first and new keys
     			     					    // overwrite them. Example: stored
     			     					    // {width:640,duration:0} plus new {duration:10} gives
     			     					    // {width:640,duration:10}.
     			     					    if (mergeOnMetaData)
     			     					    {
     			     					    	AMFPacket existingPacket = metadataPacket.get();
     			     					    	if (existingPacket != null)
     			     					    	{
     			     					    		AMFDataList existingList = null;
     			     					    		try
     			     					    		{
     			     					    			existingList = new AMFDataList(existingPacket.getData());
     			     					    		}
     			     					    		catch(Exception e) {}
     			     					    		
     			     					    		if (existingList != null && existingList.size() > 1)
     			     					    		{
     			     					    			int existingDataType = existingList.get(1).getType();
     			     					    			if (existingDataType == 3)
 			     					    				{
 			     					    					AMFDataObj amfExisting = (AMFDataObj)existingList.get(1);
 			     					    					Iterator keysObj = amfExisting.getKeys().iterator();
 			     					    					while(keysObj.hasNext())
 			     					    					{
 			     					    						String keyObj = (String)keysObj.next();
 			     					    						amfObj.put(keyObj, amfExisting.get(keyObj));
 			     					    					}
 			     					    				}
 			     					    				else if (existingDataType == 8)
 			     					    				{
 			     					    					AMFDataMixedArray amfExisting = (AMFDataMixedArray)(Object)existingList.get(1);
 			     					    					Iterator keysObj = amfExisting.getKeys().iterator();
 			     					    					while(keysObj.hasNext())
 			     					    					{
 			     					    						String keyObj = (String)keysObj.next();
 			     					    						amfObj.put(keyObj, amfExisting.get(keyObj));
 			     					    					}
 			     					    				}
     			     					    		}
     			     					    	}
     			     					    }
     			     					    
 			     					    	if (dataType == 3)
 			     					    	{
 			     					    		AMFDataObj amfObj2 = (AMFDataObj)list.get(1);
 			     					    		Iterator keysObj2 = amfObj2.getKeys().iterator();
 			     					    		while(keysObj2.hasNext())
 			     					    		{
  			     					    			String keyObj2 = (String)keysObj2.next();
  			     					    			amfObj.put(keyObj2, amfObj2.get(keyObj2));
 			     					    		}
 			     					    	}
 			     					    	else if (dataType == 8)
 			     					    	{
 			     					    		AMFDataMixedArray amfObj2 = (AMFDataMixedArray)(Object)list.get(1);
 			     					    		Iterator keysObj2 = amfObj2.getKeys().iterator();
 			     					    		while(keysObj2.hasNext())
 			     					    		{
 			     					    			String keyObj2 = (String)keysObj2.next();
 			     					    			amfObj.put(keyObj2, amfObj2.get(keyObj2));
 			     					    		}
 			     					    	}
 			     					    	
 			     					        // The rebuilt list is a fixed name string followed by
 			     					        // the merged object, serialized into a type 18 packet.
 			     					        AMFDataList amfList = new AMFDataList();
 			     					        amfList.add(new AMFDataItem(Base64.split(19*9,"")));
 			     					        amfList.add(amfObj);
 			     					        
 			     				            byte ser[] = amfList.serialize();
 			     				            
 			     				            AMFPacket metaData = new AMFPacket(18, 0, ser.length);
 			     				            metaData.addData(ser, 0, ser.length);
 			     				            
 			     					        // Listeners are notified before the transcoders. The
 			     					        // stored copy is updated last, so the next merge
 			     					        // starts from this result.
 			     					        stream.notifyActionOnMetaData(metaData);
 			     					        
 			     					        newOnMetadata(metaData, timecode, removeMetadataPrefix);

 			     					        metadataPacket.set(metaData);
 			     					        
 			     		         			if (debugDataPackets)
 			     		         				WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",(66+94))+stream.getContextStr()+JSON.copyValueOf("",35*17)+timecode+Base64.split(15*35,"")+dataPacket.getSize()); // $NON-NLS-1$
 			     		         			
 			     		         			// rewrite the packet to just send the metadata
 			     		         			if (rewriteMetadata)
 			     		         			{
 			                     			    dataPacket.setDataBuffer(ser);
 			     		         				doProcess = true;
 			     		         			}
 			     					}  	
     			     			}
     						}	  					
     					}
     				}
     			}
     			}
     		}
     		catch(Exception e)
     		{
     			// A parse failure only logs. The packet then goes through as raw data unless it
     			// had already been suppressed.
     			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.copyValueOf("",(-1-(-25))), e); // $NON-NLS-1$
     		}
     		
     		try 
			{ 
				long deltaTimecode = lastReceivedDataTC==-1?0:(timecode - lastReceivedDataTC);
				
				if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
				{
	        		long curTime = System.currentTimeMillis();
	        		
	        		if (timecodeDebug.dataCount < 30)
	        		{
	        			timecodeDebug.dataWallTime = curTime;
	        			timecodeDebug.dataTimecode = timecode;
	        			timecodeDebug.dataCount++;
	        		}
	        		else
	        		{
	        			String frameType = StringUtils.intToHexStr((dataPacket.getFirstByte() & 0xFF), 2);
			        	String pktLen = StringUtils.intToStr(numBytesInPacket, 5);
			        	long timecodeDiff = (timecodeDebug.dataWallTime + (timecode - timecodeDebug.dataTimecode)) - curTime;
	        			String timecodeDiffStr = timecodeDiff+""; // $NON-NLS-1$
	        			if (timecodeDiff > 0)
	        				timecodeDiffStr = " "+timecodeDiff; // $NON-NLS-1$
	        			
	        			String dataDebugStr = Base64.split(1253/221,"")+stream.getContextStr()+Base64.split(-53-43,"")+frameType+JSON.copyValueOf("",68-67)+pktLen+Base64.split(51*5,"")+timecode+""+deltaTimecode+Base64.split(19*47,"")+curTime+""+timecodeDiffStr; // $NON-NLS-1$ // $NON-NLS-2$ 
	        			
	        			if (debugEnabled)
	        				WMSLoggerFactory.getLogger(null).debug(dataDebugStr);
	        			else
	        				WMSLoggerFactory.getLogger(null).info(dataDebugStr);
	        		}
	        	}
				
				// A suppressed packet does not update lastReceivedDataTC or packetSeq, so the next
				// packet's delta spans it.
				if (doProcess)
				{
	     			if (debugDataPackets)
	     				WMSLoggerFactory.getLogger(null).info(Base64.split(341/111,"")+stream.getContextStr()+Base64.split(29-20,"")+deltaTimecode+""+timecode+Base64.split(963/210,"")+dataPacket.getSize()); // $NON-NLS-1$
	     			
	    			lastReceivedDataTC = timecode;
	    			packetSeq++;
	    			
	    			dataPacket.setTimecodes(deltaTimecode, timecode);
	    			
	    			if (sortPackets)
	    				packetSorter.addData(dataPacket, System.currentTimeMillis());
	    			else
	    			{
	    				dataPacket.setSeq(packetSeq);
	    				pendingPackets.add(dataPacket);
	    			}
	    			
	    			newPacket(dataPacket);
	    			// Passing true forces a flush, so data packets reach the play list at once
	    			// without waiting for the interval.
	    			checkFlush(timecode, true);
				}
     		} 
			catch(Exception ex)
			{
		    	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",712/210)+stream.getContextStr()+Base64.split(43*3,"")+ex.toString()); // $NON-NLS-1$
			}

			dataPacket = null;
		}
	}
	
	
	/**
	 * Begins a new audio packet. This will clear out any
	 * prior packet data.
	 */
	public void startAudioPacket()
	{
		if(null != this.audioPacket)
		{
			// A leftover audio packet was incomplete and is discarded.
			WMSLoggerFactory.getLogger(null).warn(Base64.split(240/80,"")+stream.getContextStr()+Base64.split(53-(-44),"")); // $NON-NLS-1$
			audioPacket = null;
		}
	}   

	/**
	 * Assembles an audio packet with the same license step, shifts its timecode, and tracks AAC
	 * and WebM configs. It then queues and forwards the packet and checks for an interval flush.
	 */
	public void addAudioData(byte [] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		boolean goodLicense = false;
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				goodLicense = true;
				needLicenseCheck = false;
			}
		}
		if (goodLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int transcodeLicenseType = 0;
			
			if (stream.isTranscodeResult())
			{
				byte mac[];
				BigInteger bigIntMac = (BigInteger)MediaStreamBase.sinfo.get(""); // $NON-NLS-1$
				mac = bigIntMac.toByteArray();
				byte licKey[] = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(mac)+Base64.split(449/126,"")).getBytes(); // $NON-NLS-1$ // $NON-NLS-2$	
	        	int temp = Integer.MAX_VALUE;
				for (int i = 0; i < licKey.length; i++)
					temp = (temp + (temp << 1) + (temp << 4) + (temp << 7) + (temp << 8) + (temp << 24)) ^ licKey[i];
				if ((temp & 0x7fffffff)==((MediaStream)stream).getTss())
					transcodeLicenseType=8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, transcodeLicenseType);
			if (licenseHolder != null)
				if (!licenseHolder.isValid())
	     	       WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.split(453/75,""), appInstance.getContextStr()+""+stream.getName())); // $NON-NLS-1$
		}
		
		if (licenseHolder != null)
			if (!licenseHolder.isValid())
				return;

		createAudioPacket(numBytesInPacket);

		if (audioPacket.addData(bytes, off, len) == 0)
		{
			try 
			{ 
				timecode+=audioTimecodeShift;
				
				int codecId = -1;
				boolean addPacket = true;
				boolean skipHeader = false;
				int firstByte = 0;
				int secondByte = 0;
				
				if (numBytesInPacket >= 1)
				{
					firstByte = audioPacket.getFirstByte();
					// The top nibble of the first FLV audio byte is the codec id. Example: 0xAF
					// gives 10 (AAC).
					codecId = (firstByte >> 4) & 0x0F;
				}
				if (numBytesInPacket >= 2)
					secondByte = audioPacket.getSecondByte();
	        	
	        	if (codecId != -1)
	        	{
	        		synchronized(audioCodecConfigs)
	        		{
		        		audioCodecId = codecId;
	        		}
	        	}
	        	
	        	if (numBytesInPacket >= 2 && codecId != -1)
	        	{
	        		if (codecId == 10)
	        		{
	        			// A second byte of 0 is a sequence header. It is stored under its timecode
	        			// and becomes the last config, which also clears the one-time codec-info
	        			// flag.
	        			if (!skipHeader && secondByte == 0)
		        		{
	        				synchronized(audioCodecConfigs)
		        			{
		        				audioCodecConfigs.put(new Long(timecode), audioPacket);
			        			lastAudioCodecConfig.set(audioPacket);
			        			audioCodecConfigCount = audioCodecConfigs.size();
		        			}
	        				notifyCodecInfoAudio(codecId, audioPacket);
	        				needAudioCodecInfo = false;
		        		}
	        		}
	        		else if (codecId == 9)
	        		{
	        			if (!skipHeader && secondByte == 0)
		        		{
	        				synchronized(audioCodecConfigs)
		        			{
		        				audioCodecConfigs.put(new Long(timecode), audioPacket);
			        			lastAudioCodecConfig.set(audioPacket);
			        			audioCodecConfigCount = audioCodecConfigs.size();
		        			}
	        				
	            			notifyCodecInfoAudio(codecId, audioPacket);
	        				needAudioCodecInfo = false;
		        		}
	        		}
	        		else 
	        		{
	        			// Switching to a codec without a config after one had a config records a
	        			// null entry, so lookups from this timecode return null.
	        			if (lastAudioCodecConfig.get() != null)
	        			{
		        			synchronized(audioCodecConfigs)
		        			{
		        				audioCodecConfigs.put(new Long(timecode), null);
			        			lastAudioCodecConfig.set(null);
			        			audioCodecConfigCount = audioCodecConfigs.size();
		        			}
	        			}

	        			if (needAudioCodecInfo)
	        			{
	        				notifyCodecInfoAudio(codecId, audioPacket);
		        			needAudioCodecInfo = false;
	        			}
		        	}
	        	}
	        
	        	long audioDeltaTimecode = lastReceivedAudioTC==-1?0:(timecode - lastReceivedAudioTC); 
	        	
	        	if (addPacket)
	        	{
	        		packetSeq++;
	        		lastReceivedAudioTC = timecode;

	        		if (packetSeq - maxTimecodeSeqValue.get() > 10 || timecode > maxTimecodeValue.get())
	        		{
	        			maxTimecodeValue.set(timecode);
	        			maxTimecodeSeqValue.set(packetSeq);
	        		}

	        		audioPacket.setTimecodes(audioDeltaTimecode, timecode);
		        	
		        	if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		        	{
		        		long curTime = System.currentTimeMillis();
		        		
		        		if (timecodeDebug.audioCount < 30)
		        		{
		        			timecodeDebug.audioWallTime = curTime;
		        			timecodeDebug.audioTimecode = timecode;
		        			timecodeDebug.audioCount++;
		        		}
		        		else
		        		{
		        			String frameType = StringUtils.intToHexStr((audioPacket.getFirstByte() & 0xFF), 2);
			        	String pktLen = StringUtils.intToStr(numBytesInPacket, 5);
			        	long timecodeDiff = (timecodeDebug.audioWallTime + (timecode - timecodeDebug.audioTimecode)) - curTime;
		        			String timecodeDiffStr = timecodeDiff+""; // $NON-NLS-1$
		        			if (timecodeDiff > 0)
		        				timecodeDiffStr = " "+timecodeDiff; // $NON-NLS-1$
		        			
		        			String audioDebugStr = Base64.split(-32-63,"")+stream.getContextStr()+Base64.split(47*21,"")+frameType+Base64.split(18-22,"")+pktLen+Base64.split(87+62,"")+timecode+""+audioDeltaTimecode+JSON.copyValueOf("",54+55)+curTime+""+timecodeDiffStr; // $NON-NLS-1$ // $NON-NLS-2$ 
		        			
		        			if (debugEnabled)
		        				WMSLoggerFactory.getLogger(null).debug(audioDebugStr);
		        			else
		        				WMSLoggerFactory.getLogger(null).info(audioDebugStr);
		        		}
		        	}
		        	
		        	if (sortPackets)
		        	    packetSorter.addAudio(audioPacket, System.currentTimeMillis());
		        	else
		        	{
		    			audioPacket.setSeq(packetSeq);
		    			pendingPackets.add(audioPacket);
		        	}

		        	newPacket(audioPacket);
		        	checkFlush(timecode, false);
	        	}
	        	

			} 
			catch(Exception ex)
			{
		    	WMSLoggerFactory.getLogger(null).debug(Base64.split(69+6,"")+stream.getContextStr()+Base64.split(31-5,"")+ex.toString()); // $NON-NLS-1$
			}

			audioPacket = null;
		}
	}
	
	public int getPacketCount()
	{
		return playPackets.get().size();
	}
	
	/**
	 * Timecode of the newest published packet, or -1 when the play list is empty.
	 */
	public long getLastPacketTC()
	{
		long tc = -1;
		
		List packets = playPackets.get();
		int size = packets.size();
		if (size > 0)
		{
			AMFPacket p = (AMFPacket)packets.get(size-1);
			tc = p.getAbsTimecode();
		}
		
		return tc;
	}
	
	/**
	 * Timecode of the oldest packet still inside the window, or -1 when empty.
	 */
	public long getFirstPacketTC()
	{
		long tc = -1;
		
		List packets = playPackets.get();
		if (packets.size() > 0)
		{
			AMFPacket p = (AMFPacket)packets.get(0);
			tc = p.getAbsTimecode();
		}
		
		return tc;
	}
	
	public AMFPacket getLastPacket()
	{
		List packets = playPackets.get();
		
		AMFPacket p = null;
		
		int size = packets.size();
		if (size > 0)
			p = (AMFPacket)packets.get(size-1);
		
		return p;
	}
	
	/**
	 * Returns the current published list. It also records the last flush timecodes as sent, so
	 * every call counts as a read. isPublishStreamReady calls it too.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return playPackets.get();
	}
	
    /**
     * Builds a new play list from the current one plus the newly ready packets, trims it to the
     * latency window, records the flush timecodes and publishes it. Readers never see a half-built
     * list. It may queue a client notification and updates timecodeOffset.
     */
    private final void flushPackets(long curTimecode, boolean forceFlush, long curTime)
    {
        // copy over all packets on to the current play list
    	List playListEntry = new ArrayList();
    	playListEntry.addAll(playPackets.get());
    	
    	int pendingCount = 0;

        // flush out all the packets in the output queue to the actively playing list
       	if (sortPackets)
    	{
       		// copy over sorted packets, checking for a key frame along the way
			List sortedPackets = packetSorter.getPackets(curTime, sortBufferSize);

			AMFPacket newKeyFrame = null;
			Iterator sortedIter = sortedPackets.iterator();
			while(sortedIter.hasNext())
			{
				AMFPacket sortedPacket = (AMFPacket)sortedIter.next();
				
				sortedSeq++;
				sortedPacket.setSeq(sortedSeq);
				
				if (FLVUtils.isVideoKeyFrame(sortedPacket))
					newKeyFrame = sortedPacket;
				
				playListEntry.add(sortedPacket);
				pendingCount++;
			}
			
            if (newKeyFrame != null)
           		lastKeyFrame.set(newKeyFrame);
    	}
    	else
    	{
			playListEntry.addAll(pendingPackets);
			pendingCount = pendingPackets.size();
			pendingPackets.clear();
			
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
    	}

    	// trim off any packets which would fall outside the maximum live latency
		trim(playListEntry);
		int packetCount = playListEntry.size();
        
		// Taken after trimming and before publishing, so the flush timecodes match the list
		// readers are about to get.
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;

        // set the latest entry on the list
		playPackets.set(playListEntry);
		
		if (useThreadedNotify)
			queueNotify();
		
		long timeDiff = 0;
		
		// The first flush after a reset sets the baseline and leaves the offset at 0. Later
		// flushes compare the elapsed wall time with the elapsed timecode.
		if (firstFlushTime == -1)
		{
			firstFlushTime = curTime;
			this.firstLatestTimecode = latestTimecode;
		}
		else
		{
			long timeSinceLastFlush = curTime-firstFlushTime;
			long tcSinceLastFlush = latestTimecode-firstLatestTimecode;
			
			timeDiff = timeSinceLastFlush - tcSinceLastFlush;
		}
		
		timecodeOffset = timeDiff;
		
		if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		{
			long packetEndSeq = 0;
			int entrySize = playListEntry.size();
			if (playListEntry.size() > 0)
			{
				AMFPacket endutesPacket = (AMFPacket)playListEntry.get(entrySize-1);
				packetEndSeq = endutesPacket.getSeq();
			}
			long timeSinceLastFlushCall = 0;
			// The first debug flush only records its time, and logs 0 for the gap.
			if (timecodeDebug.lastFlushTime >= 0)
			{
				timeSinceLastFlushCall = curTime-timecodeDebug.lastFlushTime;
				timecodeDebug.lastFlushTime = curTime;
			}
			else
				timecodeDebug.lastFlushTime = curTime;
			
			String flushDebugStr = JSON.copyValueOf("",13*49)+stream.getContextStr()+Base64.split(1283/211,"")+useThreadedNotify+JSON.copyValueOf("",119+60)+pendingCount+JSON.copyValueOf("",(37+6))+packetCount+JSON.copyValueOf("",944/233)+timeDiff+JSON.copyValueOf("",61*39)+curTime+""+timeSinceLastFlushCall+Base64.split(54-(-48),"")+packetEndSeq; // $NON-NLS-1$ // $NON-NLS-2$ 
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(flushDebugStr);
			else
				WMSLoggerFactory.getLogger(null).info(flushDebugStr);
		}
    }
	
	
	
	/**
	 * Decides whether to flush and does so under flushLock. Data packets always flush. Otherwise
	 * the newest timecode and current time are recorded, and a flush happens when either has moved
	 * flushInterval past the previous flush. Example with interval 50 and last flush at tc 1000:
	 * packets at 1020 and 1040 wait unless 50 ms of wall time has passed, and 1050 flushes and
	 * moves the mark to 1050.
	 */
	private final void checkFlush(long curTimecode, boolean dataPacket)
	{
		boolean forceFlush = dataPacket;
		
		long curTime = System.currentTimeMillis();
		
        // only one thread can flush
	   	synchronized(flushLock)
		{
            // check to see if we should force a data flush
    		if (!forceFlush)
    		{
    			// set the latest timecode and time if it was -1
    			latestTimecode = curTimecode > latestTimecode ? curTimecode : latestTimecode;
    			// The first packet after a reset sets both marks to itself, so it never flushes on
    			// its own and waits a full interval.
    			lastFlushTimecode = lastFlushTimecode == -1 ? latestTimecode : lastFlushTimecode;
    				
    			latestRealTime = curTime;
    			lastFlushRealTime = lastFlushRealTime == -1 ? latestRealTime : lastFlushRealTime;

                // check to see if we hit the flush interval
    			forceFlush = ((latestTimecode >= (lastFlushTimecode + flushInterval)) || (latestRealTime >= (lastFlushRealTime + flushInterval)));

    			if (debugEnabled)
    				WMSLoggerFactory.getLogger(null).debug(Base64.split(104-6,"")+stream.getContextStr()+JSON.copyValueOf("",(54-(-9)))+forceFlush+""+useThreadedNotify+""+flushInterval+JSON.copyValueOf("",66-21)+latestTimecode+""+(lastFlushTimecode+flushInterval)+Base64.split(1145/216,"")+latestRealTime+""+(lastFlushRealTime+flushInterval)); // $NON-NLS-1$
				
    			if (forceFlush)
    			{
    				lastFlushTimecode = latestTimecode;
        			lastFlushRealTime = latestRealTime;
    			}
    		}    		

    		// flush out packets if we are to forcefully flush
    		if (forceFlush)
    			flushPackets(curTimecode, dataPacket, curTime);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Drops packets older than the newest timecode minus maximumLiveLatency from the front.
	 * Example: latency 8000 and newest 20000 give a cutoff of 12000, so 11000 and 11990 go and
	 * 12000 stays. After three trims that removed nothing, a deeper pass and a count cap run. When
	 * a config map holds more than 10 entries, it is pruned.
	 */
	public void trim(List<AMFPacket> liveEntry)
	{
		int entryLen = 0;
		
		int trimCnt = 0;
		
		entryLen = liveEntry.size();
		if (entryLen != 0)
		{ 
			// first get the last packet timecode
			AMFPacket lastPacket = (AMFPacket)liveEntry.get(entryLen-1);

			long trimTimecode = lastPacket.getAbsTimecode() - maximumLiveLatency;
			
			while(entryLen > 0)
			{
				AMFPacket checkPacket = (AMFPacket)liveEntry.get(0);
				if (checkPacket.getAbsTimecode() < trimTimecode)
				{
					liveEntry.remove(0);
					entryLen--;
					
					trimCnt++;
				}
				else
					break;
			}
			
			if (trimCnt == 0)
			{
				trimCount++;
			}
			else
			{
				trimCount = 0;
				trimmed = true;
			}
						
			if (trimCount >= 3 && entryLen > 0)
			{
				// The deeper pass finds the last packet below the cutoff anywhere in the list and
				// removes it and everything before it. This catches old packets hidden behind a
				// newer packet at the front.
				int trimPos = entryLen - 1;
				while(trimPos >= 0)
				{
					lastPacket = (AMFPacket)liveEntry.get(trimPos);
					if (lastPacket.getAbsTimecode() < trimTimecode)
						break;
					
					trimPos--;
				}
				
				for(int i=0; i<=trimPos; i++)
				{
					liveEntry.remove(0);
					entryLen--;
					trimCnt++;
				}
				
				if (maximumPacketsPerSecond > 0)
				{
					// Example: 200 packets per second and 8000 latency give a cap of 1600. The
					// oldest packets are removed until the list fits.
					int maximumPacketCount = (maximumPacketsPerSecond*maximumLiveLatency)/1000;
				
					if (entryLen > maximumPacketCount)
					{
						while(entryLen > maximumPacketCount)
						{
							liveEntry.remove(0);
							entryLen--;
							trimCnt++;
						}
					}
				}

				trimCount = 0;
			}
			
			if (audioCodecConfigCount > 10)
			{
				try
				{
					if (liveEntry.size() > 0)
					{
						AMFPacket checkPacket = (AMFPacket)liveEntry.get(0);
						long absTimecode = checkPacket.getAbsTimecode();
						
						int removeCnt = 0;
						synchronized(audioCodecConfigs)
						{
							Iterator iterator = audioCodecConfigs.keySet().iterator();
							while(iterator.hasNext())
							{
								if (((Long)iterator.next()) < absTimecode)
									removeCnt++;
								else
									break;
							}
							
							// Keeps the two newest configs older than the first packet, so lookups
							// for the start of the window still find the config in force. Example:
							// keys 0, 1000, 2000 and 3000 below a first packet at 3500 give 4 - 2
							// = 2 removals, dropping 0 and 1000.
							removeCnt -= 2;
							for(int i=0; i<removeCnt; i++)
							{
								Long firstKey = audioCodecConfigs.firstKey();	
								audioCodecConfigs.remove(firstKey);
								if (audioCodecConfigs.size() <= 0)
									break;
							}
							audioCodecConfigCount = audioCodecConfigs.size();
						}
					}	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(37*29,""), e); // $NON-NLS-1$
				}
			}

			if (videoCodecConfigCount > 10)
			{
				try
				{
					if (liveEntry.size() > 0)
					{
						AMFPacket checkPacket = (AMFPacket)liveEntry.get(0);
						long absTimecode = checkPacket.getAbsTimecode();
						
						int removeCnt = 0;
						synchronized(videoCodecConfigs)
						{
							Iterator iterator = videoCodecConfigs.keySet().iterator();
							while(iterator.hasNext())
							{
								if (((Long)iterator.next()) < absTimecode)
									removeCnt++;
								else
									break;
							}
							
							// Same pruning rule as the audio map: all but the two newest configs
							// older than the window start are removed.
							removeCnt -= 2;
							for(int i=0; i<removeCnt; i++)
							{
								Long firstKey = videoCodecConfigs.firstKey();	
								videoCodecConfigs.remove(firstKey);
								if (videoCodecConfigs.size() <= 0)
									break;
							}
							videoCodecConfigCount = videoCodecConfigs.size();
						}
					}
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(304/80,""), e); // $NON-NLS-1$
				}
			}
		}
	}
	
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Takes effect at the next trim. Lowering it shortens the published list at the next flush.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Stops the transcoders once, guarded by transcodersActive. While calls are delayed and the
	 * stream has no name, a type 5 call is stored only if the transcoders are still active.
	 * Otherwise the runner is shut down at once if present.
	 */
	public void shutdown()
	{
		boolean packetProcessed = true;
		
		if (delayingCalls)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",80+105)+stream.getContextStr()+Base64.split(879/150,"")); // $NON-NLS-1$ // $NON-NLS-2$

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				
				delayingCalls = false;	
			}
			else
			{
				if (transcodersActive.getAndSet(false))
					addDelayedCall(new PacketizerDelayHolder(5));
				packetProcessed = false;
			}

		}
		
		if (packetProcessed)
		{
			if (transcoderRunner != null)
			{
				if (transcodersActive.getAndSet(false))
					transcoderRunner.shutdown();
			}
		}
	}
	
	/**
	 * Closes the transcoder runner, and with shutdownOnClose also shuts it down and marks
	 * transcoders for rebuilding, delaying both like the other runner calls. It then force-flushes
	 * queued packets and clears the published lists, codec maps, timecode marks and counters,
	 * including packetSeq and sortedSeq. Codec ids and the codec-info flags are left as they are.
	 */
	public void close() 
	{ 
		boolean packetProcessed = true;
		
		if (delayingCalls)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.split(51*29,"")+stream.getContextStr()+Base64.split(-20+111,"")); // $NON-NLS-1$ // $NON-NLS-2$

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				
				delayingCalls = false;	
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(4));
				
				if (shutdownOnClose)
				{
					if (transcodersActive.getAndSet(false))
					{
						addDelayedCall(new PacketizerDelayHolder(5));
						needTranscoders = true;
					}
				}
				packetProcessed = false;
			} 
		}

		if (packetProcessed)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();
				
				if (shutdownOnClose)
				{
					if (transcodersActive.getAndSet(false))
					{
						transcoderRunner.shutdown();
						needTranscoders = true;
					}
				}					
			}
		}
				
		// The forced flush runs before the lists are cleared, so queued packets pass through
		// flushPackets and a notification, then the published list is emptied.
		checkFlush(0, true);
		
		playPackets.set(new ArrayList());
		backupPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		sortedSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		suppressCounting = false;
		suppressReset = false;
		firstLatestTimecode = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastQueueTime = -1;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		
        timecodeOffset = 0;
		maxTimecodeValue.set(-1);
		maxTimecodeSeqValue.set(-1);

		
		trimCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	/**
	 * Largest timecode seen, or a newer lower one adopted after a backward jump. It is -1 after a
	 * reset or close.
	 */
	public long getMaxTimecode()
	{
		return maxTimecodeValue.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the newest timecode received across the three types, with a floor of 0, as a
	 * global logging value, but only if that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long lastTC = lastReceivedVideoTC;
		if (lastReceivedDataTC > lastTC)
			lastTC = lastReceivedDataTC;
		if (lastReceivedAudioTC > lastTC)
			lastTC = lastReceivedAudioTC;
		
		if (lastTC < 0)
			lastTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.split(106+26,"")))
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("",(49-20)), new Long(lastTC)); // $NON-NLS-1$
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRealTime;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config in force at a timecode: an exact key, else the newest key before it, else
	 * the earliest key for timecodes before any config. Example with keys 1000 and 5000: 5000
	 * gives 5000, 3000 gives 1000, 500 gives 1000. It returns null when the map is empty or the
	 * chosen entry is null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioPacket = null;

		Long longTimecode = new Long(timecode); 
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap checkMap = audioCodecConfigs.tailMap(longTimecode);
				Long firstTimecode;
				if (checkMap.size() > 0 && (firstTimecode = (Long)checkMap.firstKey()).longValue() == timecode)
				{
					audioPacket = (AMFPacket)checkMap.get(firstTimecode);
				}
				else
				{
					checkMap = audioCodecConfigs.headMap(longTimecode);
					if (checkMap.size() > 0)
						audioPacket = (AMFPacket)checkMap.get(checkMap.lastKey());
					else
						audioPacket = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		
		return audioPacket;
	}
	
	/**
	 * A config stored at an existing timecode replaces the earlier one and becomes the last
	 * config.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), audioPacket);
			lastAudioCodecConfig.set(audioPacket);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length-field size from the config in force at the timecode, using AVCC for 7
	 * and HVCC for 12. It returns 4 when there is no config, the payload is 5 bytes or fewer, or
	 * decoding returns null.
	 */
	public int getNALUnitSizeLength(long timecode, int codecId)
	{
		int videoNals = 4;
		
		AMFPacket videoPacket = getVideoCodecConfigPacket(timecode);
		if (videoPacket != null)
		{
			byte data[] = videoPacket.getData();
			int dataSize = videoPacket.getSize();
			
			if (data != null && dataSize > 5)
			{
				if (codecId == 7){
        			H264CodecConfigInfo config = H264Utils.decodeAVCC(data, 5);
        			if (config != null)
        				videoNals = config.getNALUnitLen();
				}
				else if (codecId == 12)
				{
					H265CodecConfigInfo config = H265Utils.decodeHVCC(data, 5, data.length - 5);
					if (config != null)
						videoNals = config.getNALUnitLen();
				}
			}
		}			
		return videoNals;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to the video config map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoPacket = null;

		Long longTimecode = new Long(timecode); 
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap checkMap = videoCodecConfigs.tailMap(longTimecode);
				Long firstTimecode;
				if (checkMap.size() > 0 && (firstTimecode = (Long)checkMap.firstKey()).longValue() == timecode)
				{
					videoPacket = (AMFPacket)checkMap.get(firstTimecode);
				}
				else
				{
					checkMap = videoCodecConfigs.headMap(longTimecode);
					if (checkMap.size() > 0)
						videoPacket = (AMFPacket)checkMap.get(checkMap.lastKey());
					else
						videoPacket = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}	
		}
		
		return videoPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), videoPacket);
			lastVideoCodecConfig.set(videoPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Only the stored metadata is added to a new copy of the stream.
	 */
	public void onStreamStart(List copyPackets, long firstTimecode)
	{
		AMFPacket metaDataPacket = metadataPacket.get();
		if (metaDataPacket != null)
			copyPackets.add(metaDataPacket);
	}
	
	/**
	 * Forces a flush only when unsorted packets are waiting. With sorting on, pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			checkFlush(0, true);
	}

	/**
	 * Looks up an existing packetizer for this stream by name without creating one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		int retValue = -1;
		synchronized(videoCodecConfigs)
		{
			retValue = videoCodecId;
		}
		return retValue;
	}

	public int getAudioCodecId()
	{
		int retValue = -1;
		synchronized(audioCodecConfigs)
		{
			retValue = audioCodecId;
		}
		return retValue;
	}

	public void setVideoCodecId(int id)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = id;
		}
	}

	public void setAudioCodecId(int id)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = id;
		}
	}

	/**
	 * Scans the play list from newest to oldest for a non-config audio packet and a non-config
	 * video packet of at least 2 bytes. Readiness also needs a known codec id, and for AAC, H.264
	 * and H.265 at least one stored config. Because it calls getPlayPackets, it also updates the
	 * last-sent timecodes.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean streamReady = true;
		
		AMFPacket audioKeyPacket = null;
		AMFPacket videoKeyPacket = null;
		
		List packets = this.getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			for(int i=packets.size()-1; i>=0; i--)
			{
				AMFPacket checkPacket = (AMFPacket)packets.get(i);
				
				int pTyp = checkPacket.getType();
				if (pTyp == 8)
				{
					if (audioKeyPacket == null)
					{
						if (checkPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(checkPacket))
							audioKeyPacket = checkPacket;
					}
				}
				else if (pTyp == 9)
				{
					if (videoKeyPacket == null)
					{
						if (checkPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(checkPacket)) 
							videoKeyPacket = checkPacket;
					}
				}
				
				if (audioKeyPacket != null && videoKeyPacket != null)
					break;
			}	
		}
		
		// if we want audio - set it to false if we dont have audio codec config or a valid packet
		if (checkAudio)
		{
			int audioCodec = getAudioCodecId();
			if (audioCodec != -1)
			{
				if (audioCodec == 10)
				{
					int audioConfigCount = 0;
					synchronized(audioCodecConfigs)
					{
						audioConfigCount = audioCodecConfigs.size();
					}
					
					if (audioConfigCount <= 0)
						streamReady = false;
				}
			}
			else
				streamReady = false;
			
			if (audioKeyPacket == null)
				streamReady = false;
		}

		// if we want video - set it to false if we dont have video codec config or a valid packet
		if (checkVideo)
		{
			int videoCodec = getVideoCodecId();
			if (videoCodec != -1)
			{
				if (videoCodec == 7 || videoCodec == 12)
				{
					int videoConfigCount = 0;
					synchronized(videoCodecConfigs)
					{
						videoConfigCount = videoCodecConfigs.size();
					}
					
					if (videoConfigCount <= 0)
						streamReady = false;
				}
			}
			else
				streamReady = false;

			if (videoKeyPacket == null)
				streamReady = false;
		}		
		
		return streamReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		// Takes effect at the next trim that applies the cap. Zero or less disables the count cap.
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges into the pending audio extra data, with later keys overwriting earlier ones. The
	 * merged map is attached to the next audio packet created and then released. Null input is
	 * ignored.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (pendingAudioExtra == null)
				pendingAudioExtra = new HashMap<String, IAMFPacketExtraData>();
			pendingAudioExtra.putAll(extraData);
		}
	}

	/**
	 * Same rule as addAudioExtraData, for the next video packet.
	 */
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (pendingVideoExtra == null)
				pendingVideoExtra = new HashMap<String, IAMFPacketExtraData>();
			pendingVideoExtra.putAll(extraData);
		}
	}

	/**
	 * Same rule as addAudioExtraData, for the next data packet.
	 */
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (pendingDataExtra == null)
				pendingDataExtra = new HashMap<String, IAMFPacketExtraData>();
			pendingDataExtra.putAll(extraData);
		}
	}
}
