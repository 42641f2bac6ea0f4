/*
 * Keeps two ordered lists of index items, one for regular chunks and one for key-frame-only
 * chunks, and turns them into media playlists, subtitle playlists, WebVTT caption chunks and chunk
 * objects for one streaming session. The argument-taking init stores the session parameters and
 * reads playlist and caption flags from properties. The no-argument init reads duration targets
 * and caption grouping once, on the first playlist or subtitle-list request. Subclasses add items
 * through addIndexItem and addIndexKeyFrameItem and supply fillChunk, which getChunk calls with
 * the item found at the index parsed from a chunk file name. Item start and stop timecodes are
 * divided by 1000 to give every playlist duration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must implement fillChunk. They are expected to fill the item lists before any
 * playlist, subtitle or chunk request, because every request reads those lists directly.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
    /**
     * Regular chunk items in playlist order. A position in this list is the chunk index that
     * getChunk and getSubtitleChunk accept, and the order in which getPlaylistStr numbers its
     * entries.
     */
    protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
    /**
     * Key-frame-only items, indexed on their own. A key-frame-only rendition resolves chunk
     * indexes against this list instead of items.
     */
    protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();

    /**
     * Appended after the duration on every playlist and subtitle-list entry line, and after the
     * extra key-frame-only line.
     */
    protected String titleStr = "";

    /**
     * Only its nullness is used here, by isDoEncryption. Playlist key tags come from each item's
     * own encryption info, not from this field.
     */
    protected CupertinoEncInfo encInfo = null;
    protected CupertinoEncInfo encKeyFrameInfo = null;

    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
    /**
     * Chunk duration target in the units of the item timecodes. The no-argument init may replace
     * it. It sets the floor of the playlist's maximum duration and the size of each subtitle
     * group.
     */
    protected int chunkDurationTarget = 500;
    /**
     * Same role as chunkDurationTarget, but used when the rendition is key-frame-only.
     */
    protected int keyFrameOnlyDurationTarget = 2000;

    /**
     * True until the no-argument init has read its properties, so that reading happens once per
     * instance.
     */
    protected boolean init = true;
    /**
     * Chooses which entry template getPlaylistStr and getSubtitlelistStr use. It is resolved from
     * four property lookups in the argument-taking init.
     */
    protected boolean relativePlaylistItems = true;
    protected boolean relativePlaylistPlaylists = true;

    /**
     * Default stream mode for playlist entries. Audio-only renditions compute their own mode per
     * entry from audioCodec.
     */
    protected int streamMode = 1;
    /**
     * Bitrates start at -1 when unset. getStreamBitrates adds audio and video, so with neither set
     * it reports -2.
     */
    protected int audioBitrate = -1;
    /**
     * Default matches the audio codec id that the argument-taking init writes into codecInfoAudio.
     */
    protected int audioCodec = 10;
    protected int videoBitrate = -1;
    protected int keyFrameOnlyBitrate = -1;
    protected double duration = 0.0;
    /**
     * Instance-level properties returned by getProperties. Nothing in this class reads from them.
     */
    protected WMSProperties properties = new WMSProperties();
    /**
     * playStart, playDuration and playSeek are set by init and by their setters. In this class
     * they are only read back through their getters.
     */
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected String vodTranscodeNGRP = null;
    protected boolean reloadMediaList = false;

    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected ITimedTextProviderWebVTT captionProviderWebVTT;
    protected ITimedTextProviderCEA608 captionProviderCEA608;
    
    /**
     * Number of consecutive items merged into one subtitle segment. getSubtitlelistStr and
     * getSubtitleChunk must use the same value so that group boundaries agree.
     */
    protected int numberGroupedCaptionChunks = 25;
    protected boolean useWebVTTForVODCaptions = false;
    protected boolean useWebVTTForLiveCaptions = false;

    /**
     * Copied from the Cupertino application context during the argument-taking init and only
     * reported through isCreateKeyFrameOnlyPlaylist.
     */
    protected boolean createKeyFrameOnlyPlaylist = false;
    
    public final static int KEYFRAMEONLY_REQUESTLEN = 1000000;
    
    /**
     * When true, getSubtitleChunk formats 900000 into the WebVTT header instead of 0.
     */
    protected boolean addTSOffset = false;
    
    public HTTPStreamerCupertinoIndexBase()
    {
        super();
    }

    @Override
    abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long skipBytes, boolean firstOfRequest);

    /**
     * Must run before any other call that touches appContext or appInstance. appInstance is taken
     * from appContext, so a null appContext fails on the first line.
     */
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String chunkPrefix, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
    {
        this.appContext = appContext;
        this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;
        this.playStart = playStart;
        this.playDuration = playDuration;
        this.playSeek = playSeek;
        this.timedTextRequest = timedTextRequest;
        this.vodTranscodeNGRP = vodTranscodeNGRP;

        // Seeds the codec info with fixed ids before any media information is set, so getCodecsStr
        // and the codec getters work from these ids until something changes them.
        codecInfoVideo.setCodecId(7);
        codecInfoAudio.setCodecId(10);

        WMSProperties props = appContext.getProperties();
        WMSProperties appProps = appInstance.getProperties();
        WMSProperties captionProps = appContext.getAppInstance().getTimedTextProperties(); 

        // Each lookup passes the current value as its default, so a later source overrides an
        // earlier one only when it defines its key. The lookups alternate between the context and
        // the application instance properties, and the last one defined wins.
        relativePlaylistItems = props.getPropertyBoolean(Base64.split(39 * 35, ""), relativePlaylistItems);
        relativePlaylistItems = appProps.getPropertyBoolean(Base64.split(3 * 63, ""), relativePlaylistItems);
        relativePlaylistItems = props.getPropertyBoolean(Base64.split(59 * 23, ""), relativePlaylistItems);
        relativePlaylistItems = appProps.getPropertyBoolean(Base64.split(478/135, ""), relativePlaylistItems);

        // Same override chain as relativePlaylistItems, with its own keys.
        relativePlaylistPlaylists = props.getPropertyBoolean(Base64.split(19 * 37, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.split(51 * 41, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = props.getPropertyBoolean(Base64.split(105-1, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.split(4-(-3), ""), relativePlaylistPlaylists);

        // Context properties are read first and timed-text properties second, so a
        // caption-property setting overrides the context setting.
        useWebVTTForVODCaptions = props.getPropertyBoolean(JSON.copyValueOf("", 21-20), useWebVTTForVODCaptions);
        useWebVTTForVODCaptions = captionProps.getPropertyBoolean(Base64.split(52-(-14), ""), useWebVTTForVODCaptions);

        useWebVTTForLiveCaptions = props.getPropertyBoolean(JSON.copyValueOf("", 62+33), useWebVTTForLiveCaptions);
        useWebVTTForLiveCaptions = captionProps.getPropertyBoolean(JSON.copyValueOf("", 13*23), useWebVTTForLiveCaptions); 

        // The cast requires appContext to be a HTTPStreamerApplicationContextCupertinoStreamer.
        // Any other context type throws ClassCastException here.
        createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
             
        // Read only from the context properties. The result decides the header offset in
        // getSubtitleChunk.
        addTSOffset = props.getPropertyBoolean(JSON.copyValueOf("", 898/132), addTSOffset);
    }

    @Override
    public String getStreamNameByBitrate(long requestedBitrateOrMap)
    {
    	return getStreamNameByBitrate(requestedBitrateOrMap, null, null);
    }
    
    /**
     * The base version ignores the requested bitrate, options and prefix and always returns the
     * stored stream name.
     */
    @Override
    public String getStreamNameByBitrate(long requestedBitrateOrMap, String options, String prefix)
    {
        return streamName;
    }
    
    /**
     * Resolves the stream name through the application's play-alias lookup and returns the name
     * part of the result. Returns null when the alias lookup returns null.
     */
    protected String adjustStreamName(String origStreamName)
    {
        String[] tmpFileNameParts = null;
        String streamNameAlt = "";

        String streamNameNoDefaultExt = origStreamName;
        String streamExtAlt = JSON.copyValueOf("", -9 - 54);

        // get the real name of the stream in case this is a play alias
        streamNameAlt = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameNoDefaultExt, httpStreamerSession);

        // getStreamNames skips a null result, so an unresolved alias gives an empty list.
        if (streamNameAlt != null)
    	{
	        String streamExtOrig = streamExtAlt;
	        // decodeStreamExtension returns the name in element 0 and the extension in element 1.
	        // Only the name part is carried forward.
	        tmpFileNameParts = ModuleUtils.decodeStreamExtension(streamNameAlt, streamExtOrig);
	        streamNameNoDefaultExt = tmpFileNameParts[0];
	        streamExtOrig = tmpFileNameParts[1];
	
	        // names containing this marker keep their extension
	        boolean keepExt = streamNameNoDefaultExt.indexOf(JSON.copyValueOf("", 280 / 55)) >= 0;
	
	        int lastPeriodPos = streamNameNoDefaultExt.indexOf("");
	        // When the marker is absent and a position is found, the name is cut at that position,
	        // so only the text before it is returned.
	        if (!keepExt && lastPeriodPos >= 0)
	        {
	            String extOfStream = streamNameNoDefaultExt.substring(lastPeriodPos + 1);
	            streamNameNoDefaultExt = streamNameNoDefaultExt.substring(0, lastPeriodPos);
	        }
	
	        return streamNameNoDefaultExt;
    	}
        
        return streamNameAlt;
    }
    
    /**
     * open and close do nothing in the base class.
     */
    @Override
    public void close()
    {
    }

    @Override
    public void open()
    {
    }

    @Override
    public IHTTPStreamerApplicationContext getApplicationContext()
    {
        return appContext;
    }

    /**
     * Returns the stored name without alias resolution, in contrast to getStreamNames.
     */
    @Override
    public List<String> getStreamNamesRaw()
    {
        List<String> streamNames = new ArrayList<String>();
        streamNames.add(streamName);
        return streamNames;
    }

    @Override
    public List<String> getStreamNames()
    {
        List<String> streamNames = new ArrayList<String>();
        
        String adjustedStream = adjustStreamName(streamName);
        if(adjustedStream != null)
        	streamNames.add(adjustedStream);
        
        return streamNames;
    }

    /**
     * Always a single-element list holding the combined audio and video bitrate. With the defaults
     * of -1 each this is -2.
     */
    @Override
    public List<Long> getStreamBitrates()
    {
        List<Long> bitrates = new ArrayList<Long>();
        bitrates.add((long) (videoBitrate + audioBitrate));
        return bitrates;
    }

    @Override
    public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, CupertinoStreamingRendition rendition, long skipBytes, boolean firstOfRequest)
    {
        LiveStreamPacketizerCupertinoChunk chunk = null;

        // A file name that does not parse to a non-negative index gives a null chunk.
        int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);

        if (chunkIndex >= 0)
        {
            IHTTPStreamerCupertinoIndexItem indexItem = null;
            // Key-frame-only and regular renditions use separate lists, so the same index can
            // refer to different items. An index past the end of the chosen list yields null.
            if(rendition.isKeyFrameOnly())
            	indexItem = chunkIndex < itemKeyFrames.size() ? itemKeyFrames.get(chunkIndex) : null;
            else
            	indexItem = chunkIndex < items.size() ? items.get(chunkIndex) : null;
            
            if (indexItem != null)
            {
                // A chunk is created only for an existing item. The subclass's fillChunk supplies
                // its content, given the same rendition, skipBytes and firstOfRequest.
                chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
                fillChunk(indexItem, chunk, rendition, skipBytes, firstOfRequest);
            }
        }

        return chunk;
    }

    /**
     * Lazily loads duration targets and caption grouping. getPlaylistStr and getSubtitlelistStr
     * call it first, so values read here are fixed from the first such request onward.
     */
    public void init()
    {
        if (init)
        {
            WMSProperties props = appContext.getProperties();
            // This method reads the HTTP streamer properties of the application instance, while
            // the argument-taking init reads its general properties.
            WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
            WMSProperties captionProps = appContext.getAppInstance().getTimedTextProperties();

            // Four-step override chain: each lookup keeps the previous value when its key is
            // absent, and the last defined source wins.
            chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 1567/228), chunkDurationTarget);
            chunkDurationTarget = appProps.getPropertyInt(JSON.copyValueOf("", 31*37), chunkDurationTarget);
            chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 62-(-7)), chunkDurationTarget);
            chunkDurationTarget = appProps.getPropertyInt(Base64.split(564/98, ""), chunkDurationTarget);

            keyFrameOnlyDurationTarget = props.getPropertyInt(Base64.split(72+42, ""), keyFrameOnlyDurationTarget);
            keyFrameOnlyDurationTarget = appProps.getPropertyInt(Base64.split(376/111, ""), keyFrameOnlyDurationTarget);
            
            // Timed-text properties are read last, so a caption-level setting of the group size
            // overrides context and HTTP streamer settings.
            numberGroupedCaptionChunks = props.getPropertyInt(JSON.copyValueOf("", 782/125), numberGroupedCaptionChunks);
            numberGroupedCaptionChunks = appProps.getPropertyInt(JSON.copyValueOf("", 14-(-30)), numberGroupedCaptionChunks);
            numberGroupedCaptionChunks = captionProps.getPropertyInt(Base64.split(11-(-21), ""), numberGroupedCaptionChunks);

            // Cleared only after all reads, so later calls skip the property lookups.
            init = false;
        }
    }

    /**
     * Builds the key line or lines for one item from that item's encryption info. Returns null
     * when the item has no info, when its method is not reported in playlists, or when a
     * key-header method has no URL.
     */
    private final String buildEncKeyTag(IHTTPStreamerCupertinoIndexItem indexItem)
    {
        String playlistEncKeyStr = null;
        CupertinoEncInfo encInfo = indexItem.getEncInfo();

        if (encInfo != null)
        {
            int encMethod = encInfo.getEncMethod();

            if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
            {
                if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
                {
                    String encUrl = encInfo.getEncUrl();
                    if (encUrl == null)
                        return playlistEncKeyStr;

                    String paramList = "";

                    byte[] encIVBytes = encInfo.getEncIVBytes();

                    // Optional parameters are appended in a fixed order: the IV as hex, then key
                    // format, then key format version. Each is added only when present.
                    if (encIVBytes != null)
                        paramList += Base64.split(32-(-2), "") + BufferUtils.encodeHexString(encIVBytes);

                    if (encInfo.getEncKeyFormat() != null)
                        paramList += Base64.split(61*21, "") + encInfo.getEncKeyFormat() + "";

                    if (encInfo.getEncKeyFormatVersion() != null)
                        paramList += Base64.split(69-65, "") + encInfo.getEncKeyFormatVersion() + "";

                    // The method name is substituted into the tag template, followed by the
                    // collected parameters and a newline.
                    playlistEncKeyStr = Base64.split(-48-10, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + paramList + "\n";

                    String lastExt = "";
                    if (encUrl.indexOf("") >= 0)
                        lastExt = "";

                    // The key URL is placed into the tag by replacing a placeholder in the
                    // already-built line.
                    String encKeyUrl = playlistEncKeyStr.replace(Base64.split(-66-29, ""), encUrl + lastExt + Base64.split(7-27,"") + "" + JSON.copyValueOf("", 50-11));
                    playlistEncKeyStr = encKeyUrl;
                }

                // This check runs after the key-header branch. When both apply and a PlayReady
                // header exists, its result replaces the key-header line.
                if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
                {
                    String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
                    if (encPlayReadyHeader != null)
                    {
                        String paramsStr = "";
                        byte[] encIVBytes = encInfo.getEncIVBytes();

                        // The IV line, when present, comes before the PlayReady header line in the
                        // returned text.
                        if (encIVBytes != null)
                            paramsStr += Base64.split(43*31, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";

                        playlistEncKeyStr = paramsStr + JSON.copyValueOf("", -50-60).replace("", encPlayReadyHeader) + "\n";
                    }
                }

            }
        }

        return playlistEncKeyStr;
    }

    @Override
    public String getPlaylistStr(CupertinoStreamingRendition rendition)
    {
    	boolean keyFrameOnly = rendition.isKeyFrameOnly();
    	
        // Loads the duration targets before they are used below.
        init();
        StringBuffer strBuffer = new StringBuffer();
        // Every playlist option comes from the Cupertino application context, so the same cast
        // requirement as in init applies.
        int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
        int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
        boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
        boolean packetStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
        int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
        String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();

        strBuffer.append(Base64.split(67+95, ""));

        // The version line is written only for a positive version. Zero or negative omits it.
        if (extXVersion > 0)
            strBuffer.append(Base64.split(-58-40, "").replace("", extXVersion+"") + "\n");
        
        long maxDuration = 10;
        long mediaSequence = 0;

        List<IHTTPStreamerCupertinoIndexItem> indexItems = null;
        String durStr =  "";
        
        if(keyFrameOnly)
        {
        	indexItems = itemKeyFrames;
            // Integer division happens before rounding. A target of 500 gives "0" and 2000 gives
            // "2", so sub-second remainders are dropped.
            durStr = Math.round(keyFrameOnlyDurationTarget/1000) + "";
        }
        else
        {
        	indexItems = items;
            durStr = Math.round(chunkDurationTarget/1000) + "";        
        }
        
        try{maxDuration = Long.parseLong(durStr);}catch(Exception e){}

        Iterator<IHTTPStreamerCupertinoIndexItem> indexItemIter = indexItems.iterator();
        // First pass: measures every entry only to find the largest duration, because that value
        // must be written before any entry.
        long previousStopTimecode = 0;

        // Timing starts at the first item's start, so a list that does not begin at zero gets no
        // leading gap.
        if (indexItems.size() > 0)
            previousStopTimecode = indexItems.get(0).getStartTimecode();

        while (indexItemIter.hasNext())
        {
            IHTTPStreamerCupertinoIndexItem indexItem3 = indexItemIter.next();

            // Duration is measured from the running end of the previous entry rather than from the
            // item's own start, so any gap between items is counted in the following item.
            int memCurrentItemDuration = (int) (indexItem3.getStopTimecode() - previousStopTimecode);
            // Floating-point mode rounds up so the maximum covers fractional entries. For example,
            // 4400 gives 5 with ceil and 4 with round.
            int currentItemDuration = (int) (useFloatingPointDurations ? Math.ceil(memCurrentItemDuration / 1000.0) : Math.round(memCurrentItemDuration / 1000.0));

            // if there is a case where the stoptimecode and start timecode are
            // identical set the duration for that chunk to be 1
            if (currentItemDuration <= 0)
                currentItemDuration = 1;

            // The maximum is never below the whole-second target. With a target of 0 and any items
            // it is at least 1, because each entry counts as at least 1.
            if (currentItemDuration > maxDuration)
                maxDuration = currentItemDuration;

            // Integer mode advances by the rounded seconds, so rounding error carries into the
            // next entry. Stops at 4400 and 8800 give 4 and then 5, since 8800 - 4000 = 4800.
            if (useFloatingPointDurations)
                previousStopTimecode += memCurrentItemDuration;
            else
                previousStopTimecode += (currentItemDuration * 1000);
        }

        // Zero omits the caching line. A positive value selects one value and a negative value the
        // other.
        if(vodPlaylistAllowCaching != 0)
        	strBuffer.append(JSON.copyValueOf("", 62+45) + (vodPlaylistAllowCaching > 0 ? JSON.copyValueOf("", -54+57) : Base64.split(27*27, "")) + "\n");
        
        if(vodPlaylistType != null)
        	strBuffer.append(Base64.split(49-(-22), "")+ vodPlaylistType + "\n");
        
        // Written after the first pass because it needs the final maximum.
        strBuffer.append(JSON.copyValueOf("", 49*3) + maxDuration + "" + "\n");
        // Sequence numbering starts at 0 and is incremented for each entry below.
        strBuffer.append(Base64.split(27*3, "") + mediaSequence + "\n");
        
        if(keyFrameOnly)
            strBuffer.append(Base64.split(39*49, ""));
        
        // Remembers the last key line written, so a line is emitted only when it differs from the
        // previous one.
        String lastEncKeyTag = "";
        String streamExt = JSON.copyValueOf("", 842/248);
        // The second pass restarts from the same first start time, so the durations written match
        // those measured in the first pass.
        previousStopTimecode = 0;
        indexItemIter = indexItems.iterator();
        if (indexItems.size() > 0)
        	previousStopTimecode = indexItems.get(0).getStartTimecode();

        while (indexItemIter.hasNext())
        {
            IHTTPStreamerCupertinoIndexItem indexItem3 = indexItemIter.next();

            String playlistEncKeyStr = buildEncKeyTag(indexItem3);
            // Items without a key line add nothing and do not clear lastEncKeyTag. The same key
            // after a run of such items is therefore not repeated.
            if (playlistEncKeyStr != null && !playlistEncKeyStr.equals(lastEncKeyTag))
            {
                strBuffer.append(playlistEncKeyStr);
                lastEncKeyTag = playlistEncKeyStr;
            }

            String itemDurationStr = "";

            // Floating-point mode writes the exact gap in seconds, for example 4400 as "4.4", and
            // advances by the exact gap.
            if (useFloatingPointDurations)
            {
                long durGapMilli = indexItem3.getStopTimecode() - previousStopTimecode;
                itemDurationStr = (durGapMilli / 1000.0) + "";
                previousStopTimecode += durGapMilli;
            }
            else
            {
                // Same rounding and minimum of 1 as the first pass, so the written values add up
                // the way the first pass measured them.
                int currentItemDuration = (int) Math.round((indexItem3.getStopTimecode() - previousStopTimecode) / 1000.0);

                // if there is a case where the stoptimecode and start timecode
                // are identical set the duration for that chunk to be 1
                if (currentItemDuration <= 0)
                    currentItemDuration = 1;

                previousStopTimecode += (currentItemDuration * 1000);

                itemDurationStr = currentItemDuration + "";
            }

            String indexItemTemplate = relativePlaylistItems ? JSON.copyValueOf("", -18-(-55)) : Base64.split(21*21, "");

            int streamModeCalc = streamMode;

            // Audio-only renditions map the audio codec to a stream mode: 1 gives 4, 2 gives 2,
            // and 10 gives 3. Any other codec keeps streamMode.
            if (rendition.isAudioOnly())
            {
                switch (audioCodec)
                {
                    case 1:
                        streamModeCalc = 4;
                        break;
                    case 2:
                        streamModeCalc = 2;
                        break;
                    case 10:
                        streamModeCalc = 3;
                        break;
                    default:
                        break;
                }

                // Packetizing all streams as TS overrides the codec mapping and forces mode 1 for
                // audio-only entries.
                if(packetStreamsAsTS)
                	streamModeCalc = 1;
            }

            strBuffer.append(Base64.split(15*13, "") + itemDurationStr + "" + titleStr + "\n");

            // Key-frame-only playlists get an extra line per entry, after the duration line.
            if(keyFrameOnly)
            	strBuffer.append(Base64.split(33+98, "") + titleStr + "\n");
            	
            
            // The entry line is filled from the template with the extension, the sequence number
            // and the file extension for the computed stream mode.
            strBuffer.append(indexItemTemplate.replace(Base64.split(115-112, ""), "".replace(Base64.split(1413/203, ""), streamExt).replace(JSON.copyValueOf("", 662/212), mediaSequence + ""))
            						.replace(JSON.copyValueOf("", 105-5), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamModeCalc)) + "\n");

            mediaSequence++;
        }

        strBuffer.append(Base64.split(-39-31, ""));

        return strBuffer.toString();
    }

    /**
     * Returns the new item's position, which is the chunk index that getChunk and getSubtitleChunk
     * later accept for it.
     */
    @Override
    public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
    {
        items.add(indexItem);
        return items.size() - 1;
    }
    
    /**
     * Same as addIndexItem, but for the key-frame-only list, whose indexes are counted separately.
     */
    @Override
    public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem)
    {
        itemKeyFrames.add(indexItem);
        return itemKeyFrames.size() - 1;
    }

    @Override
    public int getIndexCount()
    {
        return items.size();
    }
    
    @Override
    public int getIndexKeyFrameCount()
    {
        return itemKeyFrames.size();
    }

    /**
     * An id at or past the end returns null. A negative id is not checked, and List.get throws
     * IndexOutOfBoundsException for it.
     */
    @Override
    public IHTTPStreamerCupertinoIndexItem getIndexItem(int id)
    {
        IHTTPStreamerCupertinoIndexItem indexItem = null;

        if (id < items.size())
            indexItem = items.get(id);

        return indexItem;
    }
    
    @Override
    public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int id)
    {
        IHTTPStreamerCupertinoIndexItem indexItem = null;

        if (id < itemKeyFrames.size())
            indexItem = itemKeyFrames.get(id);

        return indexItem;
    }

    
    @Override
    public String getTitleStr()
    {
        return titleStr;
    }

    @Override
    public void setTitleStr(String titleStr)
    {
        this.titleStr = titleStr;
    }

    /**
     * Both encryption checks look only at the index-level fields. Per-item encryption info used in
     * playlists is separate.
     */
    @Override
    public boolean isDoEncryption()
    {
        return encInfo != null;
    }

    @Override
    public boolean isDoKeyFrameEncryption()
    {
        return encKeyFrameInfo != null;
    }
    
    @Override
    public CupertinoEncInfo getEncInfo()
    {
        return encInfo;
    }

    @Override
    public CupertinoEncInfo getEncKeyFrameInfo()
    {
    	return encKeyFrameInfo;
    }
    
    @Override
    public String getEncURL()
    {
        return encInfo == null ? null : encInfo.getEncUrl();
    }
    
    @Override
    public String getEncKeyFrameURL()
    {
        return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
    }

    @Override
    public IHTTPStreamerSession getHttpStreamerSession()
    {
        return httpStreamerSession;
    }

    @Override
    public String getStreamName()
    {
        return streamName;
    }

    @Override
    public int getStreamMode()
    {
        return streamMode;
    }

    @Override
    public void setStreamMode(int streamMode)
    {
        this.streamMode = streamMode;
    }

    @Override
    public int getAudioBitrate()
    {
        return audioBitrate;
    }

    /**
     * The base class reports no ID3 bitrate and, in the methods below, no ID3 frames.
     */
    @Override
    public int getID3Bitrate(CupertinoStreamingRendition rendition)
    {
        return 0;
    }

    @Override
    public void setAudioBitrate(int audioBitrate)
    {
        this.audioBitrate = audioBitrate;
    }

    @Override
    public int getVideoBitrate()
    {
        return videoBitrate;
    }

    @Override
    public void setVideoBitrate(int videoBitrate)
    {
        this.videoBitrate = videoBitrate;
    }

    @Override
    public int getAudioCodec()
    {
        return audioCodec;
    }

    @Override
    public void setAudioCodec(int audioCodec)
    {
        this.audioCodec = audioCodec;
    }

    @Override
    public ID3Frames getID3FramesHeader()
    {
        return null;
    }

    @Override
    public ID3Frames getID3FramesFooter()
    {
        return null;
    }

    @Override
    public ID3Frames getID3FramesHeaderAudio()
    {
        return null;
    }

    @Override
    public ID3Frames getID3FramesFooterAudio()
    {
        return null;
    }

    @Override
    public MediaCodecInfoVideo getCodecInfoVideo()
    {
        return codecInfoVideo;
    }

    @Override
    public MediaCodecInfoAudio getCodecInfoAudio()
    {
        return codecInfoAudio;
    }

    /**
     * Joins video and audio codec strings when both exist, returns whichever one exists otherwise,
     * and returns null when neither does.
     */
    @Override
    public String getCodecsStr(int codecStringFormatId)
    {
        String codecsStr = null;
        String codecStrAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
        String codecStrVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);

        if (codecStrVideo != null && codecStrAudio != null)
            codecsStr = codecStrVideo + "" + codecStrAudio;
        else if (codecStrVideo != null)
            codecsStr = codecStrVideo;
        else if (codecStrAudio != null)
            codecsStr = codecStrAudio;

        return codecsStr;
    }

    @Override
    public String getCodecsAudioStr(int codecStringFormatId)
    {
        return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
    }

    @Override
    public String getCodecsVideoStr(int codecStringFormatId)
    {
        return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
    }

    @Override
    public String getResolutionStr()
    {
        return formatResolution(codecInfoVideo);
    }
    
    /**
     * Returns null unless both display width and height are positive, so a video of unknown size
     * reports no resolution.
     */
    private final String formatResolution(MediaCodecInfoVideo codecInfo)
    {
        String resolution = null;
        if(codecInfo != null)
        {
    		int width = codecInfo.getDisplayWidth();
    		int height = codecInfo.getDisplayHeight();
    		if(width > 0 && height > 0)
    			resolution = width + "" + height;
        }
    	return resolution;
    }

    @Override
    public double getDuration()
    {
        return duration;
    }

    @Override
    public void setDuration(double duration)
    {
        this.duration = duration;
    }

    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
    public long getPlayStart()
    {
        return playStart;
    }

    @Override
    public void setPlayStart(long playStart)
    {
        this.playStart = playStart;
    }

    @Override
    public long getPlayDuration()
    {
        return playDuration;
    }

    @Override
    public void setPlayDuration(long playDuration)
    {
        this.playDuration = playDuration;
    }

    @Override
    public TimedTextRequest getCaptionRequest()
    {
        return timedTextRequest;
    };

    @Override
    public void setCaptionRequest(TimedTextRequest timedTextRequest)
    {
        this.timedTextRequest = timedTextRequest;
    };

    @Override
    public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
    {
        this.captionProviderWebVTT = captionProvider;
    }

    @Override
    public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
    {
        return captionProviderWebVTT;
    }

    @Override
    public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider)
    {
        this.captionProviderCEA608 = captionProvider;
    }

    @Override
    public ITimedTextProviderCEA608 getCEA608CaptionProvider()
    {
        return captionProviderCEA608;
    }

    @Override
    public String getVODTranscodeNGRP()
    {
        return vodTranscodeNGRP;
    }

    @Override
    public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
        this.vodTranscodeNGRP = vodTranscodeNGRP;
    }

    /**
     * Builds the subtitle playlist by merging each run of numberGroupedCaptionChunks items into
     * one entry. Each entry's duration spans from the end of the previous entry to the stop of the
     * run's last item.
     */
    @Override
    public String getSubtitlelistStr(String codecPrefix, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo)
    {
    	init();

        // With the defaults, 25 * 500 / 1000 = 12 in integer arithmetic, which becomes the
        // starting maximum duration.
        String durStr = Math.round(numberGroupedCaptionChunks * chunkDurationTarget / 1000) + "";

        int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
        boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

        long maxDur = 250;

        try{maxDur = Long.parseLong(durStr);}catch(Exception e){}
        
        String currentChunkFilename = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + codecPrefix;

        long previousStopTimecode = 0;
        long playOffset = 0;
        int lastItemIndex = 0;
        int i = 0;
        int itemCount = 0;
        
        boolean keyFrameOnly = requestInfo.rendition.isKeyFrameOnly(); 
        
        if(keyFrameOnly)
        	itemCount = itemKeyFrames.size();
        else
        	itemCount = items.size();

        StringBuffer itemLines = new StringBuffer();

        // With no items the list still gets its header and end lines but no entries, and a warning
        // naming the stream is logged.
        if (itemCount <= 0)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(Base64.split(57+42, "")+streamName+JSON.copyValueOf("", 24-(-49)));
        }
        else
        {
            // The running time starts from the first regular item's start time, even for
            // key-frame-only renditions.
            previousStopTimecode = items.get(0).getStartTimecode();
            // Ceiling division gives the group count. For example, 60 items in groups of 25 gives
            // (60 + 24) / 25 = 3.
            i = (itemCount + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
        }
        
        for (int index = 0, last = 0; index < i; index++)
        {
            int firstItemIndex = last;
            // The last index of a group is capped at the final item. With 60 items the groups end
            // at 24, 49 and 59.
            lastItemIndex = Math.min(itemCount - 1, firstItemIndex + numberGroupedCaptionChunks - 1); 

            // Group durations are always read from the regular items list.
            long memCurrentItemDuration = items.get(lastItemIndex).getStopTimecode() - previousStopTimecode;
            int currentItemDuration = (int)Math.round(memCurrentItemDuration / 1000.0);
            // The maximum takes the rounded group length before the minimum of 1 below is applied.
            maxDur = Math.max(maxDur, currentItemDuration);

            String durGapStr = "";
           
            if (useFloatingPointDurations)
            {
                durGapStr = (memCurrentItemDuration / 1000.0) + "";
                previousStopTimecode = previousStopTimecode + memCurrentItemDuration;
            }
            else
            {
                // Integer mode writes at least 1 per group and advances by whole seconds, carrying
                // rounding error into the next group as getPlaylistStr does.
                if (currentItemDuration <= 0)
                    currentItemDuration = 1;

                previousStopTimecode = previousStopTimecode + (currentItemDuration * 1000);
                durGapStr = currentItemDuration + "";
            }

            String langPart = ""; 
            // The language part is added only when the request names a language.
            if(requestInfo.languageStr != null)
            	langPart = Base64.split(49 * 51, "")+requestInfo.languageStr;
            
            String tmpCaptionTitleSuffix = "";

            // The title is encoded to bytes and then with Base64.encodeBytes using option 8. If
            // either step throws, the title suffix is left empty instead of failing the list.
            if(requestInfo.titleStr != null)
            {
				try
				{
	                byte[] encodedTitleBytes = requestInfo.titleStr.getBytes(Base64.split(7-42, ""));
	                String encodedTitle = Base64.encodeBytes(encodedTitleBytes, 8).replace("", "").replace("", "");
		            tmpCaptionTitleSuffix = Base64.split(25 + 111, "")+encodedTitle;
				}
				catch(Exception e){tmpCaptionTitleSuffix = "";}
            }
            
            String subtitlePlaylistItemTemplate = relativePlaylistItems ? Base64.split(36 + 27, "") : Base64.split(11 + 43, "");
        
            
            itemLines.append(new StringBuilder().append(JSON.copyValueOf("", -47-46)).append(durGapStr).append("")
                    .append(titleStr).append("\n").toString());
            
            itemLines.append(subtitlePlaylistItemTemplate.replace(Base64.split(-29-48, ""), "".replace(JSON.copyValueOf("", 76+56), currentChunkFilename).replace(JSON.copyValueOf("", 71-32), firstItemIndex+""))
   						.replace(JSON.copyValueOf("", 55*37), "").replace(Base64.split(32-18, ""), langPart).replace(JSON.copyValueOf("", -25-(-38)), tmpCaptionTitleSuffix) + "\n");
            
            // Starts the next group one past the current group's end. For 60 items this gives
            // starts of 0, 25 and 50.
            last = Math.min(itemCount - 1, firstItemIndex + numberGroupedCaptionChunks);
        }

        // The header is assembled after the loop because the maximum duration is known only once
        // all groups are measured.
        StringBuffer subtitlelist = new StringBuffer();

        subtitlelist.append(JSON.copyValueOf("", 57-(-52)));
        if (extXVersion > 0)
            subtitlelist.append(JSON.copyValueOf("", 1472/236).replace("", extXVersion+"") + "\n");
        subtitlelist.append(new StringBuilder().append(JSON.copyValueOf("", 49+21)).append(maxDur).append("").append("\n")
                .toString());
        subtitlelist.append(JSON.copyValueOf("", 27*19));
        subtitlelist.append(itemLines);
        subtitlelist.append(Base64.split(-5+106, ""));

        return subtitlelist.toString();
    }
    
    /**
     * Returns a WebVTT header followed by the captions that fall between the start of the item at
     * the parsed index and the stop of the item numberGroupedCaptionChunks - 1 places later,
     * capped at the last item.
     */
    @Override
    public String getSubtitleChunk(String chunkFilename, String codecPrefix, boolean oneChunkMode)
    {
        String wsLines = "";
        
        int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
        
        if (chunkIndex >= 0)
        {
            // Uses the same group size as getSubtitlelistStr. A group starting at 50 with 60 items
            // ends at item 59.
            int lastCaptionIndex = Math.min(chunkIndex+numberGroupedCaptionChunks-1, items.size()-1);
            IHTTPStreamerCupertinoIndexItem startItem = chunkIndex < items.size() ? items.get(chunkIndex) : null;

            if (startItem != null)
            {
                IHTTPStreamerCupertinoIndexItem endItem = lastCaptionIndex < items.size() ? items.get(lastCaptionIndex) : null;
                if(endItem != null)
                {
                    String webvttHeader = "";

                    // The header always includes an offset: 900000 when addTSOffset is set,
                    // otherwise 0.
                    webvttHeader = String.format(JSON.copyValueOf("", 87-79), addTSOffset ? 900000L : 0L);
                    wsLines = webvttHeader + "\n";

                    ITimedTextProviderWebVTT ttProvider = getWebVTTCaptionProvider();
                    // Without a WebVTT provider or caption request, only the header is returned.
                    // An unparsable index or an out-of-range index returns an empty string.
                    if (ttProvider != null && timedTextRequest != null)
                    {
                        TimedTextWebVTTDataSet ttDataSet = ttProvider.getTimedTextWebVTT(codecPrefix, startItem.getStartTimecode(), endItem.getStopTimecode());
                        
                        if (ttDataSet != null && !ttDataSet.isEmpty())
                        {
                            // Captions are appended in the iteration order of the data set's map
                            // values. Any element that formats to null is skipped.
                            for (TimedTextWebVTT ttElem : (Collection<TimedTextWebVTT>) (Collection) ttDataSet.getTimedTextMap().values())
                            {
                                String captionTime = TimedTextConversionUtils.formatWebVTTCaption(ttElem);
                                if (captionTime != null)
                                    wsLines += captionTime;
                            }
                        }
                    }
                }
            }
        }
        
        return wsLines;
    }

    /**
     * Formats a millisecond time with TimeUtils.formatMilliseconds. Nothing in this class calls
     * it.
     */
    public String formatCaptionTime(long milliseconds)
    {
        String captionTime = TimeUtils.formatMilliseconds(milliseconds);
        return captionTime;
    }

    /**
     * Always false here unless a subclass sets reloadMediaList.
     */
    @Override
    public boolean isReloadMediaList()
    {
        return reloadMediaList;
    }

    /**
     * Starts from the property values read in the argument-taking init. The setter can override
     * them afterward.
     */
    @Override
    public boolean isUseWebVTTForVODCaptions()
    {
        return useWebVTTForVODCaptions;
    }

    @Override
    public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
    {
        this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
    }

    public boolean isUseWebVTTForLiveCaptions()
    {
        return useWebVTTForLiveCaptions;
    }

    public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
    {
        this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
    }

	/**
	 * Reports the value copied from the application context during the argument-taking init.
	 */
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int bitrate)
	{
		this.keyFrameOnlyBitrate = bitrate;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
