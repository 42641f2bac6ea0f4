/*
 * Turns an MPEG-2 transport stream received over RTP into audio and video packets for the stream's
 * tracks. Each payload goes to handleTransportStreamBlock, which feeds an MPEG2MPTS parser; the
 * parser calls back patAvailable and pmtAvailable, which pick one program and its first matching
 * video and audio PIDs, and then videoAvailable and audioAvailable with each transport payload
 * and, at PES starts, the PES header. Video payloads are gathered into videoPacket between frame
 * boundaries and written by flushVideoPacket, which turns H.264/H.265 start codes into length
 * prefixes and sends codec config first. Audio payloads are gathered per PES and split into AAC,
 * MP3 or AC3 frames by writeAudioFrames. Timestamps are 33-bit PES ticks extended by RolloverLong
 * counters, which syncSystemTime can seed with the wall clock's upper bits.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener {

    /**
     * Default for audioIsAligned: when true, appendAudioPayload treats each audio PES as holding
     * whole frames, so a PES of one frame can be passed on as fragments without being copied into
     * audioBuffer for splitting.
     */
    public static final boolean DEFAULT_VIDEOISALIGNED = false;
    /**
     * Default for videoIsAligned: when true, videoAvailable starts frames at PES headers and uses
     * the PES length for the completeness check in flushVideoPacket, instead of searching for the
     * first start code.
     */
    public static final boolean DEFAULT_AUDIOISALIGNED = false;


    /**
     * Default for logging frames that flushVideoPacket refuses because of a byte-count mismatch or
     * a continuity gap.
     */
    public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
    /**
     * Default for refusing frames whose transport packets showed a continuity-counter gap.
     */
    public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;

    /**
     * Default for aligning PES times with the wall clock through syncSystemTime before any payload
     * is accepted.
     */
    public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;

    /**
     * Default for importing AC3 audio streams; when off, pmtAvailable skips any audio stream of
     * codec 1.
     */
    public static final boolean DEFAULT_IMPORTAC3 = false;

    /**
     * Default for holding back one AVC/HEVC frame so its timecode can be pulled back when the next
     * frame decodes earlier.
     */
    public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;

    public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;

    /**
     * Cached prefix for every log line, built from the stream's application, instance and stream
     * names.
     */
    private String __logPrefix = null;
    /**
     * Builds the prefix only once rtpTrack is known; before that each call returns an empty prefix
     * without caching it, so a later call can still pick up the names.
     */
    private final String getLogPrefix()
    {
        if (__logPrefix == null) {
            if (rtpTrack == null) {
                return "";
            }
            __logPrefix = ""
                    + rtpTrack.getStream().getAppName() + ""
                    + rtpTrack.getStream().getAppInstanceName() + ""
                    + rtpTrack.getStream().getStreamName() + JSON.copyValueOf("", 75 - 61);
        }
        return __logPrefix;
    }
    /**
     * One WMSLoggingThrottle is shared by the parse-error logging in handleTransportStreamBlock
     * and the write-error logging in flushVideoPacket, so a broken stream does not flood the log.
     */
    @Override
    public boolean logThrottleDoLog() {
        return logThrottle.doLog();
    }
    /**
     * Each log method splits the message on the value of a system property and logs every piece
     * with the stream prefix, so a multi-line message keeps its prefix on each line.
     */
    @Override
    public void logFatal(String msg) {
        String msgs[] = msg.split(System.getProperty(JSON.copyValueOf("", 285 / 46)));
        for (String m : msgs) {
            WMSLoggerFactory.getLogger(null).fatal(getLogPrefix()+m);
        }
    }
    @Override
    public void logError(String msg) {
        String msgs[] = msg.split(System.getProperty(Base64.split(30 - 29, "")));
        for (String m : msgs) {
            WMSLoggerFactory.getLogger(null).error(getLogPrefix()+m);
        }
    }
    /**
     * The exception is attached only to the last piece, so the stack trace follows the final line
     * of the message.
     */
    @Override
    public void logError(String msg, Exception e) {
        String msgs[] = msg.split(System.getProperty(Base64.split(49 * 53, "")));
        for (int i=0;i<msgs.length;i++) {
            if (i ==  msgs.length-1) {
                WMSLoggerFactory.getLogger(null).error(getLogPrefix()+msgs[i],e);
            }
            else {
                WMSLoggerFactory.getLogger(null).error(getLogPrefix()+msgs[i]);
            }
        }
    }
    @Override
    public void logWarn(String msg) {
        String msgs[] = msg.split(System.getProperty(Base64.split(438 / 96, "")));
        for (String m : msgs) {
            WMSLoggerFactory.getLogger(null).warn(getLogPrefix()+m);
        }
    }
    @Override
    public void logInfo(String msg) {
        String msgs[] = msg.split(System.getProperty(Base64.split(581 / 145, "")));
        for (String m : msgs) {
            WMSLoggerFactory.getLogger(null).info(getLogPrefix()+m);
        }    }
    @Override
    public void logDebug(String msg) {
        String msgs[] = msg.split(System.getProperty(JSON.copyValueOf("", 88 + 106)));
        for (String m : msgs) {
            WMSLoggerFactory.getLogger(null).debug(getLogPrefix()+m);
        }    }

    // Mpeg2 Transport Stream specific constants

    // mpeg track names
    public static final String MPEGTSTRACKNAME_VIDEO = "";
    public static final String MPEGTSTRACKNAME_AUDIO = "";
    public static final String MPEGTSTRACKNAME_TRANSPORT = "";

    /**
     * Transport packet size: a 4-byte header plus at most 184 payload bytes.
     */
    public static final int TS_PACKETLEN = 188;
    /**
     * Size of a fixed RTP header without CSRCs or extensions; handleRTPPacket looks for the sync
     * byte at this offset to spot RTP-framed transport data.
     */
    public static final int TS_RTPHEADER = 12;
    /**
     * 0x47, the sync byte each transport packet starts with.
     */
    public static final int TS_SYNCBYTE = 71;
    public static final int TS_CONTINUITYOFFSET = 3;
    public static final int STREAMTYPE_VIDEO_HEVC = 36;

    /**
     * Parser created on the first block; it filters PIDs and reports tables and payloads back to
     * this listener.
     */
    private MPEG2MPTS transportStream = null;
    /**
     * Program whose PMT is followed; replaced when a later PAT names another matching program.
     */
    private ProgramAssociationTable.ProgramEntry selectedProgram = null;
    /**
     * Incoming transport track, taken from the latest handleTransportStreamBlock call; the audio
     * and video tracks made in pmtAvailable are added to its stream.
     */
    private RTPTrack rtpTrack = null;
    /**
     * SCTE-35 PIDs currently started on the parser, each mapped to the descriptors that qualified
     * it; pmtAvailable stops any PID a newer PMT no longer lists.
     */
    private Map<Integer,ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer,ArrayList<Descriptor>>();

    // Mpeg TS support
    private boolean videoLogged=false;
    private boolean audioLogged=false;

    /**
     * When set, stripStartCodeRepeats also cuts out a start code that is immediately followed by
     * another one.
     */
    private boolean stripRepeatStartCodes = false;

    // ac3 support
    class AC3Holder
    {
        /**
         * An AC3 frame waiting in ac3Holders: fragment points into the audioBuffer it was found
         * in, timestamp is set only for the first frame of each PES buffer and is -1 otherwise,
         * and nextTimestamp is filled in by the group written before it so a group without a
         * timestamp of its own can still be timed.
         */
        PacketFragment fragment = null;
        long timestamp = -1;
        long nextTimestamp = -1;
        boolean keyFrame = false;
        int samplesPerFrame = -1;
        int sampleRate = -1;
    }
    /**
     * Created on the first AC3 frame; frames stay here across PES packets until a complete
     * key-frame group can be written.
     */
    private List<AC3Holder> ac3Holders = null;
    /**
     * Both flags start true and are cleared when their warning is logged, so each warning appears
     * once per depacketizer.
     */
    private boolean ac3OverflowWarned=true;
    private boolean ac3NoTimecodeWarned=true;

    // mpeg ts system time mapping
    public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000; // rollover detection window

    /**
     * Low 33 bits, the width of a PES PTS or DTS; 2^33 ticks at 90 kHz last about 26.5 hours
     * before wrapping.
     */
    public static final long SYSTEMTIME_ROLLOVERMASK = (1L<<33) - 1;
    /**
     * Bits 33 through 43 of a 90 kHz tick count; syncSystemTime copies these upper bits from the
     * wall clock into the rollover counters.
     */
    public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000L;

    /**
     * Receives RTCP events and asks this object, registered in startup as its timecode provider,
     * for adjusted timecodes.
     */
    private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
    /**
     * Timecode used for RTCP time sync; getAdjTimecode returns -1 while this is -1.
     */
    private long timeSyncTimecode = -1;

    /**
     * PIDs currently started on the parser, -1 when none; the filter fields below restrict
     * selection to one PID, -1 meaning any.
     */
    private int videoPID = -1;
    private int audioPID = -1;
    private int videoPIDFilter = -1;
    private int audioPIDFilter = -1;
    private String audioLanguage = null;
    /**
     * Program number to pick from the PAT; a negative value accepts the first program with a
     * nonzero number.
     */
    private int programID = -1;

    /**
     * Tracks created in pmtAvailable that receive the written audio and video packets and hold
     * their codec configs.
     */
    private RTPTrack audioRTPTrack = null;
    private RTPTrack videoRTPTrack = null;

    /**
     * PTS of the PES that began the current video frame; a later PES with the same PTS extends the
     * frame instead of starting another.
     */
    private long lastVideoPTS = -1;
    private long currentPTS = -1;

    // audio
    private int audioCodec = -1;
    /**
     * Expected payload bytes of the open audio PES from its header, -1 when none is open;
     * pesBytesRead counts bytes received, and the PES is written when the two match.
     */
    private int pesLength = -1;
    private int pesBytesRead = 0;
    /**
     * Stays true until an AAC codec config is known; aligned audio is not written while it holds,
     * and other codecs clear it on the first written PES.
     */
    private boolean awaitingCodecConfig = true;
    /**
     * Time of the open audio PES (DTS if present, else PTS), extended past the 33-bit wrap.
     */
    private RolloverLong audioTimestamp = new RolloverLong(33);
    private RTPPacket audioPacket = new RTPPacket();
    /**
     * Header bytes still to drop from the start of an aligned audio PES before its payload becomes
     * fragments: 7 for an ADTS header, 9 when a CRC follows it.
     */
    private int audioHeaderSkip = 0;
    /**
     * Sampling-rate and channel indexes of the last AAC config built; -1 forces a config on the
     * first frame.
     */
    private int lastRateIndex = -1;
    private int lastChannelIndex = -1;
    private boolean codecConfigChanged = false;	// flags that we need to send a codec config packet
    /**
     * 0 until checked, 1 when the PES is longer than one frame and must be buffered and split, -1
     * when its payload is added directly as fragments.
     */
    private int pesFrameFit = 0;				// indicates if the PES packets match the frame boundaries

    private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;  	// audio PES packets contain only complete frames
    private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;  	// video PES packets contain only complete frames

    /**
     * PES packets merged into the current video frame since it began; once the count passes
     * videoExtensionCountMax, a same-PTS PES starts a new frame.
     */
    private int videoExtensionCount=0;
    private int videoExtensionCountMax = 30;	// maximum number of packets to extend a frame

    // video
    private boolean videoHasFrame = false;
    /**
     * Non-aligned video only: holds the first two transport payloads after a PES header so a start
     * code that spans the two can still be found.
     */
    private byte[] pendingVideoBuffer=null;
    private int pendingVideoLength=0;
    private int pendingVideoPackets = 0;
    private long pendingVideoPTS = 0;
    private long pendingVideoDTS = 0;
    private int pendingVideoHeaderLength = 0;

    private byte[] audioBuffer=null;	// used for splitting up PES packets to frame boundaries
    private byte[] audioLeftover = null;// leftover bytes from frame splitting
    /**
     * Largest frame found so far; leftover beyond three times this size is not carried into the
     * next PES.
     */
    private int maxAudioFrameSize = -1; // largest audio frame size seen
    private boolean transportStreamLogged=false;

    /**
     * Next expected continuity counter, kept unreduced and compared mod 16, or -1 before the first
     * packet; the intact flags record a gap since the last reset.
     */
    private int audioContinuityCounter = -1;
    private boolean audioContinuityIntact = true;
    private int videoContinuityCounter = -1;
    private boolean videoContinuityIntact = true;

    private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;  // drop video frames that have packets missing
    private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;  // log video frames that have packets missing

    // video
    private int videoCodec = -1;

    /**
     * Video payload length from the PES header, grown for merged PES packets; zero or less turns
     * off the byte-count check in flushVideoPacket.
     */
    private int expectedVideoBytes = -1;
    private int receivedVideoBytes = 0;

    /**
     * True until a video codec config has been written; flushVideoPacket discards frames while it
     * holds.
     */
    private boolean codecConfigNeeded = true;

    private RolloverLong frameTimestamp = new RolloverLong(33);// video DTS, or PTS if there is no DTS
    private RolloverLong ptsRollover = new RolloverLong(33);// both PTS and DTS are needed for B frames, could be same though
    /**
     * Whether the current frame's PES header carried a PTS or a DTS; both are needed to compute
     * the composition offset.
     */
    private boolean hasPTS = false;
    private RolloverLong dtsRollover = new RolloverLong(33);
    private boolean hasDTS = false;
    private RTPPacket videoPacket = new RTPPacket();
    private int videoFragmentCount = 0;
    private PendingFragment pendingChunk = new PendingFragment();
    private PacketFragment pendingPacketFragment = null;
    private int pendingChunkIndex = 0;
    private boolean pendingChunkFlag = false;
    private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
    private int tempChunkIndex = 0;
    /**
     * Holds one AVC/HEVC frame back and rewrites its timecode when the next frame's decode time is
     * earlier.
     */
    private boolean adjustBFrameTimecodes = false;
    /**
     * Frame held back by the B-frame adjustment; written when the next frame is flushed.
     */
    private RTPPacket previousVideoPacket = null;
    /**
     * Largest timecode written from previousVideoPacket, used as the lower end of the midpoint
     * when a timecode would run backwards.
     */
    private long lastVideoTimecode = -1;

    /**
     * Enables SCTE-35 handling, which also requires the PMT to carry the CUEI registration
     * descriptor.
     */
    private boolean registrationCheckEnabled = false;

    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

    // mp3 stuff
    private MP3HeaderData mp3Header = null;
    /**
     * Four bytes reused for each MP3 header sync attempt, created together with mp3Header on first
     * use.
     */
    private byte[] mp3HeaderBytes = null;

    // system time support
    private boolean mapTimesToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
    /**
     * Window in milliseconds; syncSystemTime converts it to 90 kHz ticks.
     */
    private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
    /**
     * Set once syncSystemTime succeeds; with mapping on, payloads are dropped until then.
     */
    private boolean systemTimeMapped = false;
    private boolean importAC3 = DEFAULT_IMPORTAC3;

    class TempChunk {
        public byte[] bytes=null;
        public int offset = 0;
        public int len = 0;
        public TempChunk(byte[] bytes,int offset,int len) {
            this.bytes = bytes;
            this.offset = offset;
            this.len = len;
        }
    }

    class PendingFragment {
        public byte[] bytes=null;
        public int offset = 0;
        public int len = 0;
        public int chunkIndex = 0;

        /**
         * Resets to an empty slice; called at every frame start and flush.
         */
        public void clear() {
            bytes=null;
            offset = 0;
            len = 0;
            chunkIndex = 0;
        }
    }

    /**
     * Rewrites Annex B start codes across all fragments of the packet into 4-byte NAL length
     * fields. Each start code's 4-byte slot is remembered by buffer, index and the length of the
     * fragments before it; when the next start code or the packet end is reached, the byte count
     * from the slot's end to there is written into the slot. A fragment's buffer is replaced when
     * bytes are inserted or removed, and the packet size is then set to the new total.
     */
    private void stripStartCodeRepeats(RTPPacket videoPacket) {
        // replace start codes with 4 byte nal lengths, optionally removing repeated start codes
        int totalLen = 0;
        // prevLen is the length of earlier fragments when the last start code was found,
        // prevLenIndex its index in its fragment, and lenBuffer with prevLenOffset locate its
        // slot; -1 means no start code yet.
        int prevLen = -1;

        int prevLenOffset = -1;
        int prevLenIndex = -1;

        byte[] lenBuffer = null;
        List<IPacketFragment> frags = videoPacket.getFragments();
        Iterator<IPacketFragment> iterator = frags.iterator();
        while(iterator.hasNext())
        {
            IPacketFragment fragment = iterator.next();
            byte [] buf = fragment.getBuffer();
            int offset = fragment.getOffset();
            int len = fragment.getLen();
            boolean changed = false;

            // Samples every third byte: a 00 00 01 covers three consecutive positions, so one
            // sample lands on one of its bytes, each of value 0 or 1.
            for(int i=0;i<len;i+=3)
            {
                if((buf[offset+i]&0xff)<=1)
                {
                    boolean found = false;
                    boolean fourByteStartCode = false;
                    int steps = 0;

                    int ii=i;			// save off the original index so on failure we can continue at the next bytes

                    // search back for the start of the start code
                    for(;(buf[offset+i]&0xff)<=1;i--)
                    {
                        // Walks back at most three positions while the bytes stay 0 or 1, testing
                        // each as the first byte of 00 00 01; i<len-2 keeps the three-byte test
                        // inside the fragment.
                        if(i<len-2 && isStartCode(buf, offset+i))
                        {
                            found = true;
                            break;
                        }
                        if(++steps>2 || i<=0)
                        {
                            break;
                        }
                    }

                    if(found==false)
                    {
                        i=ii;			// reset back to where we were. Search didn't work out, just take next 3 bytes
                        continue;		// continue with for loop
                    }

                    // i is now the end of the previous nal unit
                    if (i > 0 && buf[offset+i-1]==0)  {
                        // A zero before 00 00 01 makes a 4-byte start code, whose bytes can be
                        // overwritten by the length without resizing.
                        i--;
                        fourByteStartCode = true;
                    }

                    // The repeat check removes this start code's bytes by copying the fragment
                    // without them, leaving the start code that followed at position i to be
                    // handled in its place.
                    if (stripRepeatStartCodes) {
                        int startSize = fourByteStartCode ? 4 : 3;

                        // remove this start code if another one follows it
                        if (buf.length > offset+i+startSize && isStartCode(buf, offset+i+startSize + (fourByteStartCode ?1:0) )) {
                            byte [] newbuf = new byte[len-startSize];
                            int pos=0;

                            // copy the bytes preceding the start code, but there may be nothing there
                            if(i>0)
                            {
                                try
                                {
                                    System.arraycopy(buf,offset, newbuf, pos, i);
                                }
                                catch(Exception e){}
                                pos += i;
                            }

                            // copy the bytes after the start code
                            try
                            {
                                System.arraycopy(buf,offset+i+startSize, newbuf, pos, len-i-startSize);
                            }
                            catch(Exception e){}

                            buf = newbuf;
                            offset = 0;
                            len = newbuf.length;
                            changed = true;
                        }
                    }

                    // if we have a previous length set it
                    if (prevLen >= 0) {
                        // Distance from the end of the previous 4-byte slot to this start code,
                        // counted across fragments. Example: a fragment 00 00 00 01, five NAL
                        // bytes, then 00 00 01 gives prevLen 0, prevLenIndex 0 and i 9, so 0+9-0-4
                        // = 5.
                        int nalLen = totalLen+i-(prevLen+prevLenIndex)-4;
                        BufferUtils.intToByteArray(nalLen, lenBuffer, prevLenOffset + prevLenIndex, 4);
                    }

                    // A 3-byte start code is widened by copying the fragment into a buffer one
                    // byte longer with a zero inserted at i, so the slot at i can take a 4-byte
                    // length later.
                    if(!fourByteStartCode)
                    {
                        // increase buf size by 1
                        byte [] newbuf = new byte[len+1];
                        int pos=0;

                        // copy the bytes preceding the start code
                        if(i>0)
                        {
                            try
                            {
                                System.arraycopy(buf,offset, newbuf, pos, i);
                            }
                            catch(Exception e){}
                            pos += i;
                        }

                        // add in 0 preceding the start code
                        newbuf[pos++] = 0;

                        // copy the rest of the bytes after the start code
                        try
                        {
                            System.arraycopy(buf,offset+i, newbuf, pos, len-i);

                        }
                        catch(Exception e){}
                        pos += (len-i);

                        buf = newbuf;
                        offset = 0;
                        len = newbuf.length;
                        changed = true;
                    }

                    // set up the prev*
                    prevLen = totalLen;
                    // Records this slot; its length is written when the next start code or the
                    // packet end is reached.
                    prevLenIndex = i;
                    prevLenOffset = offset;
                    lenBuffer = buf;
                    // With the loop's own +3, sampling resumes at i+5, past the 4-byte slot.
                    i+=2;		// loop will increment i
                }
            }

            if (changed) {
                fragment.setBuffer(buf);
                fragment.setOffset(offset);
                fragment.setLen(len);
            }

            // Adds the fragment length after any resizing, so positions in later fragments are
            // offset by the real lengths before them.
            totalLen +=len;
        }

        // set the length of the last nal unit
        if (prevLen >= 0) {
            // The last NAL runs to the end of the packet. Continuing the example, the widened
            // fragment is 19 bytes with its slot at 9, so 19-9-4 = 6 NAL bytes follow it.
            int nalLen = totalLen-(prevLen+prevLenIndex)-4;
            BufferUtils.intToByteArray(nalLen, lenBuffer, prevLenOffset + prevLenIndex, 4);
        }

        // The size must match the rewritten fragments, which can differ from the received byte
        // count by the inserted or removed bytes.
        videoPacket.setSize(totalLen);
    }

    /**
     * Tests for 00 00 01 at offset, reading three bytes without bounds checks.
     */
    private boolean isStartCode(byte[] buf, int offset) {
        boolean ret = false;
        if (buf[offset]==0 && buf[offset+1]==0 && buf[offset+2]==1) {
            ret=true;
        }

        return ret;
    }

    /**
     * Adds only a debug log line to the base initialisation.
     */
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
        super.init(rtpContext, item);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.split(780 / 214, ""));
    }

    @Override
    public void shutdown(RTPTrack track) {
    }

    /**
     * Reads settings twice, first from the depacketizer properties and then from the stream's
     * MPEG-TS context, whose values are applied over the first. The PID, program and language
     * filters come from the context with the stream's own values passed in, or straight from the
     * stream if reading the context throws. The packets then get their fixed types and default
     * codecs (AAC for audio, H.264 for video), and the RTCP listener is hooked up with this object
     * as timecode provider.
     */
    @Override
    public void startup(RTPTrack track) {

        RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
        depacketizerMPEGTSContext.loadSettings(properties);
        applyContextSettings(depacketizerMPEGTSContext);
        // SCTE-35 registration checking is read only from the properties, with the current value
        // passed as fallback.
        this.registrationCheckEnabled = properties.getPropertyBoolean(Base64.split(-47 - 13, ""), this.registrationCheckEnabled);

        RTPStream stream = track.getRTPStream();
        try {
            depacketizerMPEGTSContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
            applyContextSettings(depacketizerMPEGTSContext);

            audioPIDFilter = depacketizerMPEGTSContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
            videoPIDFilter = depacketizerMPEGTSContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
            programID = depacketizerMPEGTSContext.programIDFilter.get(stream.getMPEGTSProgramID());
            audioLanguage = depacketizerMPEGTSContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
        }
        catch(Exception e) {
            if (stream != null) {
                audioPIDFilter = stream.getMPEGTSAudioPID();
                videoPIDFilter = stream.getMPEGTSVideoPID();
                programID = stream.getMPEGTSProgramID();
                audioLanguage = stream.getMPEGTSAudioLanguage();
            }
        }

        if (audioIsAligned)
            WMSLoggerFactory.getLogger(null).info(Base64.split(26 - -4, "")+audioIsAligned);
        if (videoIsAligned)
            WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 47 - 30)+videoIsAligned);
        if (adjustBFrameTimecodes)
            WMSLoggerFactory.getLogger(null).info(Base64.split(56 - 59, "")+adjustBFrameTimecodes);

        if (dropIncompleteVideoFrames)
            WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 313 / 91));
        if (logIncompleteVideoFrames)
            WMSLoggerFactory.getLogger(null).info(Base64.split(27 * 45, ""));

        if (stripRepeatStartCodes)
            WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 53 * 9));

        // Types 8 and 9 match the track types given to the audio and video RTPTracks created in
        // pmtAvailable.
        audioPacket.setType(8);
        audioPacket.setCodec(10);
        audioPacket.setFrameType(15);
        audioPacket.setDebugLog(debugLog);

        videoPacket.setType(9);
        videoPacket.setCodec(7);
        videoPacket.setDebugLog(debugLog);

        rtcpListener.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpListener);


        setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
    }

    /**
     * Copies every option from the given context, passing the current field value to each get as
     * the value to fall back on, which lets startup apply a second context over the first.
     */
    private final void applyContextSettings(RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext)
    {
        audioIsAligned = depacketizerMPEGTSContext.audioIsAligned.get(audioIsAligned);
        videoIsAligned = depacketizerMPEGTSContext.videoIsAligned.get(videoIsAligned);
        adjustBFrameTimecodes = depacketizerMPEGTSContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
        dropIncompleteVideoFrames = depacketizerMPEGTSContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
        logIncompleteVideoFrames = depacketizerMPEGTSContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
        videoExtensionCountMax = depacketizerMPEGTSContext.videoExtensionCountMax.get(videoExtensionCountMax);

        mapTimesToSystemTime = depacketizerMPEGTSContext.mapTimeToSystemTime.get(mapTimesToSystemTime);
        systemTimeWindow = depacketizerMPEGTSContext.mapTimeToSystemTimeWindow.get(systemTimeWindow);
        importAC3 = depacketizerMPEGTSContext.importAC3.get(importAC3);
        stripRepeatStartCodes = depacketizerMPEGTSContext.removeRepeatStartCodes.get(stripRepeatStartCodes);
    }

    /**
     * Accepts a track whose lower-cased sample type starts with either of two prefixes; a null
     * sample type is refused.
     */
    @Override
    public boolean canHandle(RTPTrack track) {
        String sampleType = track.getSampleType();
        if (sampleType==null)
            return false;
        if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 21 + 125)) ||
                sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 51 * 27))) {
            return true;
        }

        return false;
    }

    /**
     * Converts the time-sync timecode to the track's timescale once the RTCP handler reports sync
     * ready for it; otherwise, or while no timecode is set, returns -1.
     */
    @Override
    public long getAdjTimecode(RTPTrack rtpTrack) {
        if (timeSyncTimecode != -1) // if timesync timecodes
        {
            if (rtcpHandler.isTimeSyncReady(rtpTrack, timeSyncTimecode)) {
                return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, rtpTrack.getTimescale());
            }
        }

        return -1;
    }

    @Override
    public void handleRTCPPacket(SocketAddress sender, RTPTrack rtpTrack, byte[] buf, int offset, int len)
    {
        super.handleRTCPPacket(sender, rtpTrack, buf, offset, len);
    }

    /**
     * Accepts both bare transport blocks and RTP-framed ones: a payload of at least 200 bytes that
     * does not start with the sync byte, but has one right after a 12-byte RTP header, first loses
     * its RTP header, extensions and padding.
     */
    @Override
    public void handleRTPPacket(SocketAddress sender, RTPTrack rtpTrack, byte[] buf, int offset, int len)
    {
        super.handleRTPPacket(sender, rtpTrack, buf, offset, len);

        /*
         * if the buffer doesn't begin with a TS sync byte but one follows the
         * RTP header, skip the RTP header, its extensions and padding
         */
        if (buf[offset] != TS_SYNCBYTE && len >= 200) {
            //need to have at least 200 bytes
            if (buf[offset+TS_RTPHEADER] == TS_SYNCBYTE) {

                // removeRTPPadding
                int padding = removeRTPPadding(buf, offset, len);

                // The value from removeRTPPadding serves as the end of the usable data and the one
                // from skipRTPExtensions as the header size, so len becomes the bytes between
                // them.
                int extension = skipRTPExtensions(buf, offset, padding, TS_RTPHEADER);

                offset += extension;
                len = padding - extension;

                if (!transportStreamLogged) {
                    logInfo(Base64.split(6 - 1, ""));
                    transportStreamLogged=true;
                }
            }
        }

        handleTransportStreamBlock(sender, rtpTrack, buf, offset, len);
    }

    /**
     * On the first block the sender's IP is recorded on the session, and lookup failures there are
     * ignored. The parser is created once and started on the PAT; this class starts PMT streams
     * only from patAvailable. A parse error is logged through the throttle and the block is
     * dropped, leaving the state as it was for the next block.
     */
    protected void handleTransportStreamBlock(SocketAddress sender, RTPTrack rtpTrack, byte[] buf, int offset, int len)
    {
        if (this.rtpTrack == null) {
            InetSocketAddress addr = null;

            // set the ip for the session, only one session per connection
            if (sender instanceof InetSocketAddress) {
                addr = (InetSocketAddress)sender;
                try {
                    String ipStr = addr.getAddress().getHostAddress();

                    RTPStream stream = rtpTrack.getStream();
                    if(stream!=null)
                    {
                        RTPSession session = stream.getSession();
                        if(session!=null)
                        {
                            session.setIp(ipStr);
                        }
                    }
                }
                catch(Exception e) {}
            }
        }

        // Updated on every block, so the callbacks below work with the track of the latest block.
        this.rtpTrack = rtpTrack;

        if (transportStream==null) {
            logInfo(JSON.copyValueOf("", 8 - -26));
            transportStream = new MPEG2MPTS();
            transportStream.listen(this);

            transportStream.startStreamPAT();
        }

        try {
            transportStream.processNewBuffer(buf, offset, len);
        }
        catch(IllegalArgumentException e) {
            if (logThrottleDoLog()) {
                logWarn(Base64.split(19 - -23, "") + e.toString());
            }
        }
        catch(IOException e) {
            if (logThrottleDoLog()) {
                logWarn(Base64.split(35 - 55, "") + e.toString());
            }
        }
        catch(Exception e) {
            if (logThrottleDoLog()) {
                logError(JSON.copyValueOf("", 63 + 72) + e.toString());
            }
        }

    }

    /**
     * Aligns the 33-bit rollover counters with the wall clock in 90 kHz ticks: the PES time (DTS
     * if present, else PTS) replaces the low 33 bits of the system tick count, and the upper bits
     * of the result seed every counter. Mapping is refused when any of the three values is near a
     * wrap, so a PES time just below 2^33 is not paired with system ticks just past it. Example:
     * system ticks 3*2^33+5,000,000 and DTS 4,000,000 give mapped ticks 3*2^33+4,000,000 and high
     * bits 3*2^33.
     */
    private final boolean syncSystemTime(long PTS, long DTS) {
        boolean synced = false;

        // system time in 90kHz ticks
        long systemTicks = System.currentTimeMillis() * 90L;
        long systemTicksLow = systemTicks & SYSTEMTIME_ROLLOVERMASK;
        long timestamp = DTS >= 0 ? DTS : PTS;
        long mappedTicks = systemTicks + (timestamp - systemTicksLow);
        long mappedTicksLow = mappedTicks & SYSTEMTIME_ROLLOVERMASK;
        // The default 2000 ms window is 180,000 ticks, so the PES time must lie between 180,000
        // and 2^33-1-180,000.
        long window = systemTimeWindow * 90L;

        // only map when none of the values is close to a rollover
        if (timestamp >= 0 && timestamp >= window && timestamp <= SYSTEMTIME_ROLLOVERMASK - window
                && mappedTicksLow >= window && mappedTicksLow <= SYSTEMTIME_ROLLOVERMASK - window
                && systemTicksLow >= window && systemTicksLow <= SYSTEMTIME_ROLLOVERMASK - window) {
            systemTimeMapped = true;
            synced = true;

            // Only bits 33 and up are kept; the counters' low bits come from the PES times set
            // later.
            long highBits = mappedTicks & SYSTEMTIME_HIGHMASK;
            logInfo(Base64.split(52 + 78, "") + Long.toHexString(highBits));

            audioTimestamp.setHighBits(highBits);
            frameTimestamp.setHighBits(highBits);
            ptsRollover.setHighBits(highBits);
            dtsRollover.setHighBits(highBits);
        }

        return synced;
    }

    /**
     * Picks the first program with a nonzero number that matches programID, or any such program
     * when programID is negative, and starts its PMT, stopping the previous program's PMT if it
     * differs. Program number 0 is skipped as the network PID entry. If no program matches but one
     * was selected before, its PMT and its video, audio and SCTE-35 streams are all stopped.
     */
    @Override
    public void patAvailable(ProgramAssociationTable pat) {
        logInfo(Base64.split(25 * 41, ""));
        logInfo(pat.toString());

        ProgramAssociationTable.ProgramEntry foundProgram = null;
        for(ProgramAssociationTable.ProgramEntry program : pat.programs.values()) {
            if(program.programNo==0) {
                // Reserved for network PID
                continue;
            }

            if(programID<0 || program.programNo == programID) {
                foundProgram = program;
                break;
            }

            logInfo(Base64.split(624 / 120, "")+program.programNo+Base64.split(-48 + 114, "")+programID);
        }

        if (foundProgram == null && selectedProgram != null) {

            logInfo(JSON.copyValueOf("", 29 + 103));

            transportStream.stopStreamPMT(selectedProgram);

            if (videoPID != -1) {
                transportStream.stopStream(videoPID);
                videoPID = -1;
            }

            if (audioPID != -1) {
                transportStream.stopStream(audioPID);
                audioPID = -1;
            }

            if (pidDescriptors.size() != 0) {
                for(Integer key : pidDescriptors.keySet()) {
                    transportStream.stopStream(key);
                }
            }
        }
        else {
            if(selectedProgram!=null && !selectedProgram.equals(foundProgram)) {
                transportStream.stopStreamPMT(selectedProgram);
            }

            if (foundProgram != null) {
                transportStream.startStreamPMT(foundProgram);
                selectedProgram = foundProgram;
            }
        }

    }


    /**
     * Picks from the PMT the first video stream and the first audio stream that pass the PID,
     * language and AC3 filters, starting them on the parser and creating the matching RTPTracks
     * the first time. A later PMT naming a different PID swaps the parser stream but keeps the
     * codec and the track. SCTE-35 streams are collected only when registration checking is on and
     * the CUEI descriptor is present, and streams no longer listed are stopped at the end.
     */
    @Override
    public void pmtAvailable(ProgramMapTable pmt) {
        logInfo(Base64.split(265 / 39, ""));
        logInfo(pmt.toString());

        boolean foundSCTE35Preroll = false;
        LinkedHashMap<Integer,ArrayList<Descriptor>> newPidDescriptors = new LinkedHashMap<Integer,ArrayList<Descriptor>>();

        // SCTE-35 streams are only processed when the registration check is enabled
        // and the program carries the CUEI registration descriptor

        if (registrationCheckEnabled &  pmt.programDescriptors.size() > 0) {
            // Program descriptors under key 5 are cast to RegistrationDescriptor; any one carrying
            // the CUEI identifier enables SCTE-35 collection.
            ArrayList<Descriptor> descriptors = pmt.programDescriptors.get(5);
            if (descriptors.size() != 0) {
                for (Descriptor d : descriptors) {
                    RegistrationDescriptor rd = (RegistrationDescriptor)d;
                    foundSCTE35Preroll |= rd.formatIdentifier==0x43554549; // CUEI
                }
            }
            if (foundSCTE35Preroll)
                logInfo(Base64.split(5 * 17, ""));
        }

        // The PCR PID is handed to the parser on every PMT, before stream selection.
        transportStream.setPCRPid(pmt.PCR_PID);
        boolean foundVideo = false;
        boolean foundAudio = false;

        foundSCTE35Preroll = (registrationCheckEnabled && foundSCTE35Preroll);

        for(ProgramMapTable.StreamInfo s : pmt.streams.values()) {
            boolean isVideoStream = s.isVideoStreamType();
            if (isVideoStream && !foundVideo) {
                int streamVideoCodec = s.getVideoCodec();

                // With a video PID filter set, other video PIDs are skipped without setting
                // foundVideo, so a later video stream in the PMT can still be chosen.
                if (videoPIDFilter != -1 && s.PID != videoPIDFilter) {
                    logInfo(String.format(Base64.split(20 - 52, ""), s.PID, videoPIDFilter));
                    continue;
                }

                // videoPID -1 means no video has been selected yet: the codec is fixed here, a
                // video RTPTrack of type 9 is created on the stream, and the track info of an
                // existing track under a fixed name is copied so its codec config can be filled in
                // beforehand.
                if (videoPID == -1) {
                    // new program selected
                    logInfo(Base64.split(326 / 61, "")
                            +Integer.toHexString(programID)
                            +JSON.copyValueOf("", 7 * 27)+Integer.toHexString(s.PID)
                            +JSON.copyValueOf("", 678 / 156)
                            + ( videoPIDFilter >= 0?Base64.split(47 * 9, "") + Integer.toHexString(videoPIDFilter) : JSON.copyValueOf("", -10 + 117) )
                            + JSON.copyValueOf("", 51 - -44)+FLVUtils.videoCodecToString(streamVideoCodec) + "" + s.streamType);

                    videoCodec = streamVideoCodec;

                    rtpTrack.getStream().setMPEGTSVideoPID(videoPID);
                    videoPID = s.PID;

                    videoRTPTrack = new RTPTrack(Base64.split(978 / 233, ""));
                    rtpTrack.getStream().addTrackInternal(videoRTPTrack);
                    videoRTPTrack.setStream(rtpTrack.getStream());
                    videoRTPTrack.setTrackType(9);

                    setVideoCodecId(rtpTrack, videoCodec);

                    videoPacket.setCodec(videoCodec);

                    RTPTrack videoTrack = rtpTrack.getStream().getTrack(JSON.copyValueOf("", 27 * 19));
                    if (videoTrack  != null) {
                        for(String key:videoTrack.getTrackInfoKeys()) {
                            String value = videoTrack.getTrackInfo(key);
                            videoRTPTrack.addTrackInfo(key, value);
                        }

                        videoRTPTrack.extractCodecConfigFromTrackInfo();
                    }

                    transportStream.startStreamVideo(s.PID, videoCodec);
                }
                else if (videoPID >= 0 && videoPID != s.PID) {
                    // stop listening to last stream pid
                    if (videoPID >= 0) {
                        // A different PID for the selected video replaces the old stream on the
                        // parser; the codec and the RTPTrack stay as they were.
                        transportStream.stopStream(videoPID);
                    }

                    transportStream.startStreamVideo(s.PID, videoCodec);

                    logInfo(Base64.split(7 * 49, "")
                            +Integer.toHexString(programID)
                            +Base64.split(9 - -2, "")+Integer.toHexString(s.PID)
                            +JSON.copyValueOf("", -17 - -28)
                            + ( videoPIDFilter >= 0?JSON.copyValueOf("", 29 - -30) + Integer.toHexString(videoPIDFilter) : Base64.split(39 * 37, "") )
                            + Base64.split(32 - 6, "")+FLVUtils.videoCodecToString(streamVideoCodec) + "" + s.streamType);
                    rtpTrack.getStream().setMPEGTSVideoPID(videoPID);
                    videoPID = s.PID;
                }

                foundVideo = true;
                continue;
            }


            boolean isAudioStream = s.isAudioStreamType();
            if (isAudioStream && !foundAudio) {
                int streamAudioCodec = s.getAudioCodec();

                String lang = null;

                boolean audioPassesFilter = false;

                // Language descriptors are kept under key 10; all codes are joined into lang for
                // logging, and the stream passes when any code equals audioLanguage ignoring case,
                // or when no language filter is set.
                ArrayList<Descriptor> descriptorList = s.descriptors.get(10);
                if (descriptorList != null) {
                    for(Descriptor d : descriptorList) {
                        LanguageDescriptor ld = (LanguageDescriptor)d;
                        for(LanguageDescriptor.LanguageCode lc : ld.codes.values()) {
                            if(lang==null) {
                                lang = lc.code;
                            }
                            else {
                                lang+=""+lc.code;
                            }

                            if(audioLanguage==null || lc.code.toLowerCase().equals(audioLanguage.toLowerCase())) {
                                audioPassesFilter=true;
                            }
                        }
                    }
                }

                if (descriptorList == null || lang == null) {
                    lang = Base64.split(37 * 17, "");
                }

                // A stream without language descriptors cannot pass a set language filter, since
                // audioPassesFilter stays false.
                if (audioLanguage != null && audioPassesFilter == false) {
                    logInfo(Base64.split(1514 / 227, "")+s.PID+Base64.split(57 - 61, "")+audioLanguage);
                    continue;
                }

                if (audioPIDFilter != -1 && audioPIDFilter != s.PID) {
                    logInfo(Base64.split(90 + 74, "")+s.PID+Base64.split(593 / 136, "")+audioPIDFilter);
                    continue;
                }

                // AC3 is only imported if enabled
                if (streamAudioCodec == 1 && !importAC3) {
                    // Codec 1 is AC3, which is skipped unless importAC3 is on.
                    logInfo(Base64.split(37 - 1, "")+s.PID+JSON.copyValueOf("", 33 * 43));
                    continue;
                }

                // As with video, the first accepted audio stream fixes the codec, creates an audio
                // RTPTrack of type 8 and copies track info from an existing track under a fixed
                // name.
                if (audioPID == -1) {
                    // new program selected
                    logInfo(JSON.copyValueOf("", 43 + 79)
                            +Integer.toHexString(selectedProgram.programNo)
                            +Base64.split(560 / 171, "")+Integer.toHexString(s.PID)
                            +JSON.copyValueOf("", 140 / 41)
                            + ( audioPIDFilter >= 0?Base64.split(7 - 22, "") + Integer.toHexString(audioPIDFilter) :
                                audioLanguage != null?JSON.copyValueOf("", 11 * 9)+audioLanguage :JSON.copyValueOf("", 1127 / 217) )
                            + Base64.split(469 / 128, "")+FLVUtils.audioCodecToString(streamAudioCodec) + "" + s.streamType + Base64.split(666 / 120, "") + lang);

                    audioCodec = streamAudioCodec;

                    rtpTrack.getStream().setMPEGTSAudioPID(audioPID);
                    audioPID = s.PID;

                    audioRTPTrack = new RTPTrack(JSON.copyValueOf("", 2 - -57));
                    rtpTrack.getStream().addTrackInternal(audioRTPTrack);
                    audioRTPTrack.setStream(rtpTrack.getStream());
                    audioRTPTrack.setTrackType(8);

                    setAudioCodecId(rtpTrack, audioCodec);

                    audioPacket.setCodec(audioCodec);

                    RTPTrack audioTrack = rtpTrack.getStream().getTrack(JSON.copyValueOf("", 27 * 21));
                    if (audioTrack  != null) {
                        for(String key:audioTrack.getTrackInfoKeys()) {
                            String value = audioTrack.getTrackInfo(key);
                            audioRTPTrack.addTrackInfo(key, value);
                        }

                        audioRTPTrack.extractCodecConfigFromTrackInfo();
                    }

                    transportStream.startStreamAudio(s.PID, audioCodec);
                }
                else if (audioPID >= 0 && audioPID != s.PID) {
                    // stop listening to last stream pid
                    if (audioPID >= 0) {
                        // A different PID for the selected audio replaces the old parser stream,
                        // keeping the codec and track.
                        transportStream.stopStream(audioPID);
                    }

                    transportStream.startStreamAudio(s.PID, audioCodec);

                    logInfo(Base64.split(34 + 62, "")
                            +Integer.toHexString(selectedProgram.programNo)
                            +Base64.split(62 - 32, "")+Integer.toHexString(s.PID)
                            +Base64.split(55 * 15, "")
                            + ( audioPIDFilter >= 0?Base64.split(19 + 48, "") + Integer.toHexString(audioPIDFilter) :
                                audioLanguage != null?Base64.split(49 + 45, "")+audioLanguage :JSON.copyValueOf("", 35 * 61) )
                            + JSON.copyValueOf("", 862 / 160)+FLVUtils.audioCodecToString(streamAudioCodec) + "" + s.streamType + Base64.split(-44 - -19, "") + lang);
                    rtpTrack.getStream().setMPEGTSAudioPID(audioPID);
                    audioPID = s.PID;
                }


                foundAudio = true;
                continue;
            }


            // SCTE-35 candidates: each descriptor under keys 138 and 82 of a stream not taken by
            // the video or audio branches is recorded for its PID, and the PID is started as an
            // SCTE stream if any were found.
            if(foundSCTE35Preroll) {
                for(Descriptor d : s.descriptors.get(138)) {
                    ArrayList<Descriptor> pids = newPidDescriptors.get(s.PID);
                    if (pids==null) {
                        pids = new ArrayList<Descriptor>();
                    }
                    pids.add(d);
                    newPidDescriptors.put(s.PID,pids);
                    logInfo(Base64.split(52 - 63, "") + s.PID);
                }

                for(Descriptor d : s.descriptors.get(82)) {
                    ArrayList<Descriptor> pids = newPidDescriptors.get(s.PID);
                    if (pids==null) {
                        pids = new ArrayList<Descriptor>();
                    }
                    pids.add(d);
                    newPidDescriptors.put(s.PID,pids);
                }

                if (newPidDescriptors.containsKey(s.PID)) {
                    transportStream.startStreamSCTE(s.PID);
                }
            }

            // SCTE-35 processing has to look at every stream
            if (foundVideo && foundAudio && !foundSCTE35Preroll) {
                // Without SCTE-35 collection the scan ends once both tracks are chosen; with it
                // every stream has to be visited.
                break;
            }
        }

        // A selected stream missing from this PMT is stopped and its PID cleared, so a later PMT
        // can select afresh.
        if(foundVideo==false && videoPID != -1) {
            logInfo(Base64.split(124 + 26, "")+videoPID+JSON.copyValueOf("", 73 + 25));
            transportStream.stopStream(videoPID);
            videoPID = -1;
        }
        if(foundAudio==false && audioPID != -1) {
            logInfo(Base64.split(1611 / 253, "")+audioPID+JSON.copyValueOf("", 1198 / 179));
            transportStream.stopStream(audioPID);
            audioPID = -1;
        }

        // stop SCTE-35 streams that are no longer in the PMT
        if (newPidDescriptors.size() > 0) {
            // After putAll and the removal loop, pidDescriptors holds exactly the SCTE-35 PIDs of
            // this PMT; earlier PIDs not listed again are stopped.
            pidDescriptors.putAll(newPidDescriptors);

            Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
            while (pidIterator.hasNext()) {
                int ex = pidIterator.next();
                if (!newPidDescriptors.containsKey(ex)) {
                    transportStream.stopStream(ex);
                    pidIterator.remove();
                }
            }
        }
        else if (pidDescriptors.size() > 0) {
            // This PMT has no SCTE-35 PIDs, so every one started earlier is stopped.
            Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
            while (pidIterator.hasNext()) {
                int ex = pidIterator.next();
                transportStream.stopStream(ex);
                pidIterator.remove();
            }
        }
    }

    @Override
    public void sitAvailable(SpliceInformationTable sit) {
        // Splice information tables are only logged.
        logInfo(Base64.split(1000 / 233, "") + sit.toString());
    }

    @Override
    public void adaptationFieldAvailable(AdaptationField adaptationField) {
    }

    /**
     * Audio/Video data available
     */
    @Override
    public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {
        // Called for each video transport packet; pesHeader, when non-null, carries the header of
        // a PES starting in it. Continuity is tracked first, then times may be synced to the wall
        // clock, then, depending on videoIsAligned, frames start either at PES headers or at the
        // first start code after a PES header. A frame is written by flushVideoPacket when the
        // next frame begins, not when its PES ends.
        if(!videoLogged) {
            logInfo(Base64.split(107 / 31, ""));
            videoLogged=true;
        }

        // A negative counter means the packet has none. Example: after counter 15 the field holds
        // 16, and 16 % 16 = 0 matches a next packet with 0, while a 2 would mark the frame broken.
        if (mpegPacket.continuityCounter >= 0)
        {
            if (videoContinuityCounter >= 0)
            {
                if ((videoContinuityCounter % 16) != mpegPacket.continuityCounter) {
                    videoContinuityIntact = false;
                }
                videoContinuityCounter++;
            }
            else
            {
                videoContinuityCounter = mpegPacket.continuityCounter + 1;
                videoContinuityIntact = true;
            }
        }

        // While mapping to system time is on and not yet done, payloads are dropped until a PES
        // header with a time that syncSystemTime accepts arrives.
        if (mapTimesToSystemTime && !systemTimeMapped)
        {
            if (pesHeader == null || !syncSystemTime(pesHeader.PTS,pesHeader.DTS))
                return;
        }


        // read the payload
        byte[] audioVideoBytes = new byte[payloadLen];
        // A fresh array per packet; appendVideoPayload builds fragments over the array it is given
        // rather than copying.
        mpegPacket.payloadRead(audioVideoBytes,0,payloadLen);

        if(pesHeader!=null) {
            if (pesHeader.PTS>=0)
                currentPTS = pesHeader.PTS;
        }

        // Aligned video: a PES header with the same PTS as the frame in progress, within
        // videoExtensionCountMax merges, adds its length to expectedVideoBytes; any other header
        // flushes the current frame and begins a new one with the header's length, PTS and DTS.
        if (videoIsAligned) {
            if (pesHeader!=null) {

                if (videoExtensionCount<=videoExtensionCountMax &&
                        lastVideoPTS == currentPTS) {

                    // don't write frame if we need to extend it
                    if (videoHasFrame) {
                        extendVideoLength(rtpTrack, pesHeader.length);
                    }

                    videoExtensionCount++;
                }
                else {
                    // no length extending, or new frame, either way we need to flush and begin.

                    // write old frame first if we have one
                    if (videoHasFrame) {
                        flushVideoPacket(rtpTrack);
                    }

                    //begin new frame
                    beginVideoFrame(rtpTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
                    videoHasFrame = true;

                    lastVideoPTS = currentPTS;
                    videoExtensionCount = 0;
                }
            }

            // Every payload, with or without a header, is appended to the frame in progress.
            appendVideoPayload(rtpTrack, mpegPacket.continuityCounter, audioVideoBytes, 0, payloadLen);
        }
        else {
            // Non-aligned video: the payload following a PES header is gathered together with it
            // in pendingVideoBuffer, whose 1024 bytes fit two 184-byte payloads, before the frame
            // boundary is searched.
            if (pendingVideoBuffer != null) {
                System.arraycopy(audioVideoBytes, 0, pendingVideoBuffer, pendingVideoLength, payloadLen);
                pendingVideoLength += payloadLen;
                pendingVideoPackets++;

                if (pendingVideoPackets < 2)
                    return;

                // The first 00 00 01, stepped back over one leading zero when there is one, marks
                // the new frame: the bytes before it finish the old frame, which is then flushed,
                // and the rest starts the new frame with the saved PTS and DTS and a length of 0,
                // which turns off the byte-count check.
                for(int i=0;i<pendingVideoLength-2;i++) {
                    if (pendingVideoBuffer[i+0]==(byte)0 &&
                            pendingVideoBuffer[i+1]==(byte)0 &&
                            pendingVideoBuffer[i+2]==(byte)1) {

                        // if previous length 0 change i-1
                        if (i>0)
                            if (pendingVideoBuffer[i-1]==(byte)0)
                                i--;

                        // extend existing bytes
                        if (i>0 && videoHasFrame) {
                            appendVideoPayload(rtpTrack, -1, pendingVideoBuffer, 0, i);
                        }

                        // write old frame first if we have one
                        if (videoHasFrame) {
                            flushVideoPacket(rtpTrack);
                        }

                        beginVideoFrame(rtpTrack, 0, pendingVideoPTS, pendingVideoDTS);
                        videoHasFrame = true;
                        appendVideoPayload(rtpTrack, -1, pendingVideoBuffer, i, pendingVideoLength - i);

                        break;
                    }
                }

                // The pending buffer is released in all cases; when no start code was found, its
                // bytes are not appended anywhere.
                pendingVideoBuffer = null;
                pendingVideoPackets = 0;
                pendingVideoLength = 0;
                return;

            }
            else {
                if (pesHeader != null)
                {
                    // Same-PTS merge as in the aligned path; the length added here is 0, so
                    // expectedVideoBytes is unchanged.
                    if (videoExtensionCount<=videoExtensionCountMax &&
                            lastVideoPTS == currentPTS) {

                        // don't write frame if we need to extend it
                        if (videoHasFrame) {
                            extendVideoLength(rtpTrack, 0);
                        }

                        videoExtensionCount++;
                    }
                    else {
                        // A new frame is only prepared here: the header values are saved and this
                        // payload becomes the first of the two pending payloads.
                        pendingVideoHeaderLength = pesHeader.length;
                        pendingVideoPTS = pesHeader.PTS;
                        pendingVideoDTS = pesHeader.DTS;
                        pendingVideoBuffer = new byte[1024];
                        pendingVideoPackets = 0;
                        pendingVideoLength = 0;
                        System.arraycopy(audioVideoBytes, 0, pendingVideoBuffer, pendingVideoLength, payloadLen);
                        pendingVideoLength += payloadLen;
                        pendingVideoPackets++;
                        lastVideoPTS = currentPTS;
                        videoExtensionCount = 0;
                    }
                }

                // Without a pending start-code search, the payload goes straight into the current
                // frame.
                if (pendingVideoBuffer == null)
                    appendVideoPayload(rtpTrack, -1, audioVideoBytes, 0, payloadLen);
            }
        }
    }

    /**
     * A PES header first closes the previous PES and then opens a new one with the header's length
     * and time; every payload then goes to appendAudioPayload, which writes the frames as soon as
     * the PES byte count is reached.
     */
    @Override
    public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket,
            int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {
        if(!audioLogged) {
            logInfo(Base64.split(46 + 49, ""));
            audioLogged=true;
        }

        if (mapTimesToSystemTime && !systemTimeMapped)
        {
            if (pesHeader == null || !syncSystemTime(pesHeader.PTS,pesHeader.DTS))
                return;
        }

        if(pesHeader!=null) {
            // writeAudioFrames writes only when pesBytesRead equals pesLength but resets the PES
            // state in every case, so an incomplete previous PES is discarded here.
            writeAudioFrames(rtpTrack);

            beginAudioFrame(rtpTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
        }

        // read the payload
        byte[] audioVideoBytes = new byte[payloadLen];
        mpegPacket.payloadRead(audioVideoBytes,0,payloadLen);

        appendAudioPayload(rtpTrack, mpegPacket.continuityCounter, audioVideoBytes, 0, payloadLen);
    }



    /**
     * Writes the audio of one finished PES and then resets the PES state, even when an exception
     * skips part of the writing. Non-aligned audio is split frame by frame out of audioBuffer
     * behind any leftover bytes from the previous PES, advancing a local time by each frame's
     * duration, and bytes after the last complete frame are kept for the next call. Aligned audio
     * is either split from audioBuffer when the PES held several frames, or written as the
     * fragments already added to audioPacket.
     */
    private final void writeAudioFrames(RTPTrack rtpPacketizerTrack) {
        try
        {
            if (pesLength>0 &&
                    pesBytesRead == pesLength) {

                int clockRate = rtpPacketizerTrack.getTimescale();

                // Ticks to milliseconds at the track timescale; 900,000 ticks at a 90,000
                // timescale give 10,000 ms.
                long audioTimeMillis = Math.round(audioTimestamp.get() * 1000.0 / clockRate);

                // split the buffered payload at the frame boundaries if the audio isn't aligned
                if (!audioIsAligned &&
                        audioBuffer != null) {
                    // prepend the leftover bytes from the last PES packet
                    if (audioLeftover != null) {
                        // The leftover goes to the front of the buffer; appendAudioPayload sized
                        // the buffer with room for it and wrote the payload after it.
                        try
                        {
                            System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
                        }
                        catch(Exception e){}
                        audioLeftover = null;
                    }

                    int bytesLeft = 0;
                    long tempAudioTimestamp = audioTimestamp.get();

                    if(audioCodec == 10) { // AAC

                        int i=0;
                        int frameCount = 0;

                        // find start of first frame
                        while (true) {
                            int bytesRead = 0;
                            // ADTS scan: moves one byte at a time until a header decodes with a
                            // positive size.
                            AACFrame frame = AACUtils.decodeFrame(audioBuffer, i);
                            if (frame == null) {
                                i++;
                                continue;
                            }
                            int frameLen = frame.getSize();
                            if (frameLen <= 0) {
                                i++;
                                continue;
                            }

                            int nextFrameOffset = i + frameLen;

                            // Need at least the next 2 bytes
                            if (nextFrameOffset + 2 >= audioBuffer.length) {
                                // A frame is written only when the two bytes after it start
                                // another ADTS sync (0xFFF), so the final frame in the buffer is
                                // not written here and is carried as leftover.
                                break;
                            }


                            // check if end of current frame and sync of the next frame
                            if ( ((0xff&audioBuffer[nextFrameOffset+0]) == 0xff &&
                                    (0xf0&audioBuffer[nextFrameOffset+1]) == 0xf0) ) {

                                // Codec config is rebuilt only on the first frame or when the
                                // sampling-rate or channel index differs from the last frame's.
                                boolean changed;
                                if (lastRateIndex >= 0) {
                                    changed = !AACUtils.compareFrameParams(audioBuffer, i, lastRateIndex, lastChannelIndex);
                                }
                                else {
                                    changed = true;
                                }

                                // skip over error bits if they are here for packet writing
                                int headerSkip = frame.isErrorBitsAbsent()?0:2;

                                if (changed) {
                                    lastRateIndex = frame.getRateIndex();
                                    lastChannelIndex = frame.getChannelIndex();
                                    byte[] codecConfig = new byte[2];
                                    AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
                                    audioRTPTrack.setCodecConfig(codecConfig);
                                    rtpPacketizerTrack.getStream().resetSentMetadataFlag();
                                    codecConfigChanged = true;
                                }

                                // recalculate timestamps
                                audioTimeMillis = Math.round(tempAudioTimestamp * 1000.0 / clockRate);

                                // write calculated codec config if have one
                                if (codecConfigChanged) {
                                    if(audioCodec == 10) {
                                        byte[] codecConfig =  audioRTPTrack.getCodecConfig();
                                        if (debugLog)
                                            logDebug(Base64.split(-60 - -21, "")+DebugUtils.formatBytesShort(codecConfig));
                                        RTPUtils.writeCodecConfig(audioRTPTrack, audioTimeMillis, codecConfig);
                                    }

                                    codecConfigChanged = false;
                                }

                                // The packet carries the raw AAC frame: the 7 header bytes, plus 2
                                // CRC bytes when error bits are present, are cut off.
                                audioPacket.clearFragments();
                                audioPacket.setTimecode(audioTimeMillis);
                                PacketFragment fragment = new PacketFragment(audioBuffer, i + 7 + headerSkip, frameLen - (7 + headerSkip));
                                audioPacket.addFragment(fragment);
                                audioPacket.write(audioRTPTrack,audioTimeMillis);

                                //update timestamp
                                int sampleRate = frame.getSampleRate();
                                // Frame duration in timescale ticks: 1024 samples at 48,000 Hz
                                // with a 90,000 timescale add 1920; without a sample rate the
                                // sample count is added as it is.
                                if (sampleRate > 0) {
                                    tempAudioTimestamp += frame.getSampleCount() * clockRate / sampleRate;
                                }
                                else {
                                    tempAudioTimestamp += frame.getSampleCount();
                                }

                                // advance
                                i += frameLen;
                                // bytesLeft marks the end of the last written frame; the bytes
                                // after it become the leftover.
                                bytesLeft = i;

                                maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLen);
                                frameCount++;
                            }
                            else {
                                i++;
                            }

                            // Opportunistically advance to the end, while leaving room for a partial frame.
                            // We'll keep the leftover bytes and prepend them on the next writeAudioFrames call
                            if (i >= audioBuffer.length - 7) {
                                // Stops when fewer than 7 bytes remain, too few for an ADTS
                                // header.
                                break;
                            }
                        }
                    }
                    else if( audioCodec == 2) { // MP3
                        // MP3 scan: a 4-byte header is synced at each position; the size from the
                        // decoder plus the 4 header bytes is the whole frame, which is written
                        // only if the buffer also holds 4 more bytes past it.
                        int i=0;
                        int frameCount = 0;

                        // find start of first frame
                        while (true) {
                            if (i+4>=audioBuffer.length)
                                break;

                            if (mp3Header == null) {
                                mp3Header = new MP3HeaderData();
                                mp3HeaderBytes = new byte[4];
                            }

                            try
                            {
                                System.arraycopy(audioBuffer, i, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                            }
                            catch(Exception e){}

                            int header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);

                            if (header == 0) {
                                i++;
                                continue;
                            }


                            MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
                            int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

                            if (mp3FrameSize <= 0) {
                                i++;
                                continue;
                            }

                            // make sure we have another frame in the buffer
                            if (i + mp3FrameSize + 4 > audioBuffer.length) {
                                // Until one frame has been written, a frame running past the
                                // buffer is taken as a false sync and the scan moves on one byte;
                                // after that it ends the scan and the rest becomes leftover.
                                if (frameCount > 0) {
                                    break; // didn't get full buffer
                                }

                                i++;
                                continue;
                            }


                            audioTimeMillis = Math.round(tempAudioTimestamp * 1000.0 / clockRate);

                            audioPacket.clearFragments();
                            audioPacket.setTimecode(audioTimeMillis);
                            PacketFragment fragment = new PacketFragment(audioBuffer, i, mp3FrameSize+4);
                            audioPacket.addFragment(fragment);
                            audioPacket.write(audioRTPTrack,audioTimeMillis);

                            //update timestamp
                            int frequency = MP3BufferedDecoder.frequency(mp3Header);
                            // The samples_per_frame result serves as the sample count: 1152
                            // samples at 44,100 Hz with a 90,000 timescale add 2351 ticks after
                            // integer division.
                            int sampleRate = MP3BufferedDecoder.samples_per_frame(mp3Header);
                            if (frequency > 0) {
                                tempAudioTimestamp += sampleRate * clockRate / frequency;
                            }
                            else {
                                tempAudioTimestamp += sampleRate;
                            }

                            // advance
                            i += mp3FrameSize+4;
                            bytesLeft=i;

                            maxAudioFrameSize = Math.max(maxAudioFrameSize, mp3FrameSize);
                            frameCount++;
                        }

                    }
                    else if( audioCodec == 1) { // AC3

                        // AC3 frames are not written as found: each becomes an AC3Holder, and only
                        // the first frame of this buffer gets the buffer's timestamp.
                        AC3Frame frame = null;

                        boolean firstFrame = true;
                        int i=0;
                        int frameCount = 0;

                        // read in the frames like we do with mp3
                        while (i + 8 < audioBuffer.length) {
                            frame = AC3Utils.decodeAC3Frame(audioBuffer, i, audioBuffer.length - i);
                            if (frame == null)  {
                                i++;					// go forward 1 byte and see if we can find a frame
                                continue;
                            }

                            int frameSize = frame.getFrameSize();
                            if (frameSize <= 0) {
                                i++;					// go forward 1 byte and see if we can find a frame
                                continue;
                            }

                            // As with MP3, a frame past the buffer end is a false sync until one
                            // frame is found, and ends the scan afterwards.
                            if (i+frameSize > audioBuffer.length) {
                                if (frameCount > 0) {
                                    break; // didn't get full buffer
                                }

                                i++;
                                continue;
                            }

                            // recalculate timestamps
                            audioTimeMillis = Math.round(tempAudioTimestamp * 1000.0 / clockRate);

                            int sampleRate = frame.getSampleRate();
                            int sampleCount = frame.getSamplesPerFrame();

                            AC3Holder holder = new AC3Holder();
                            holder.fragment = new PacketFragment(audioBuffer, i, frameSize);
                            holder.timestamp = firstFrame ? tempAudioTimestamp : -1;
                            holder.keyFrame = frame.isKeyFrame();
                            holder.samplesPerFrame = frame.getSamplesPerFrame();
                            holder.sampleRate = frame.getSampleRate();

                            firstFrame = false;

                            // add to our holders
                            if (ac3Holders == null) {
                                ac3Holders = new ArrayList<AC3Holder>();
                            }
                            ac3Holders.add(holder);

                            //update timestamp
                            if (sampleRate > 0)
                            {
                                tempAudioTimestamp += sampleCount * clockRate / sampleRate;
                            }
                            else
                            {
                                tempAudioTimestamp += sampleCount;
                            }

                            // advance
                            i += frameSize;
                            bytesLeft = i;

                            maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
                            frameCount++;
                        }

                        // write the held frames in groups that start with a key frame,
                        // the last group stays in the hold until the next key frame arrives
                        long inheritedTimestamp = -1;
                        // Writes groups running from one key frame up to the next while more than
                        // 7 frames are held; a group is written only once the key frame closing it
                        // has arrived, so the newest group stays held.
                        while(ac3Holders.size() > 7) {
                            long groupTimestamp = -1;

                            AC3Holder first = ac3Holders.get(0);
                            // Non-key frames at the head cannot start a group and are dropped; the
                            // first timed one among them passes its end time, its timestamp plus
                            // one frame's duration, to the next group as inheritedTimestamp.
                            if (!first.keyFrame) {
                                // remove til next key
                                do {
                                    if (ac3Holders.size() <= 0)
                                        break;

                                    // move the timestamp
                                    if(inheritedTimestamp < 0 && first.timestamp >= 0)
                                        inheritedTimestamp = first.timestamp + ( (first.samplesPerFrame * clockRate ) / first.sampleRate);

                                    ac3Holders.remove(0);

                                    // peek at the next one.
                                    if (ac3Holders.size() <= 0) {
                                        first = null;
                                        break;
                                    }
                                    first = ac3Holders.get(0);
                                }
                                while (!first.keyFrame);
                            }

                            if (first==null) {
                                break;
                            }

                            // The group's time is the first timestamp found among its frames
                            // before the next key frame.
                            if (groupTimestamp < 0 && first.timestamp >= 0)
                                groupTimestamp = first.timestamp;

                            // now look for the next keyFrame
                            int k;
                            for(k=1;k<ac3Holders.size();k++) {
                                AC3Holder temp = ac3Holders.get(k);
                                if (temp.keyFrame) {
                                    break;
                                }

                                if(groupTimestamp < 0 && temp.timestamp >= 0)
                                    groupTimestamp = temp.timestamp;
                            }

                            if (k>=ac3Holders.size()) {
                                // we didn't find a next key yet
                                break;
                            }

                            AC3Holder next = ac3Holders.get(k);

                            long ts = -1;

                            // The time falls back from the group's own timestamp, to one inherited
                            // from dropped frames, to the nextTimestamp the previous group left on
                            // this group's first frame; a group with none is not written and a
                            // warning is logged once.
                            if (ts <0 && groupTimestamp >= 0)
                                ts = groupTimestamp;
                            if (ts <0 && inheritedTimestamp >= 0)
                                ts = inheritedTimestamp;
                            if (ts <0 && first.nextTimestamp >= 0)
                                ts = first.nextTimestamp;

                            if (ts>=0) {
                                audioTimeMillis = Math.round(ts * 1000.0 / clockRate);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(audioTimeMillis);

                                // set up all the fragments and write the packet
                                for(int k2=0;k2<k;k2++) {
                                    AC3Holder temp = ac3Holders.get(k2);
                                    audioPacket.addFragment(temp.fragment);
                                }

                                audioPacket.write(audioRTPTrack,audioTimeMillis);
                                // Leaves a time on the next group's key frame in case that group
                                // has no timestamp: this group's time plus one frame's duration of
                                // its first frame. Example: 1536 samples at 48,000 Hz with a
                                // 90,000 timescale add 2880 ticks.
                                next.nextTimestamp = ts + ((first.samplesPerFrame * clockRate ) / first.sampleRate);
                            }
                            else if (ac3NoTimecodeWarned) {
                                logWarn(JSON.copyValueOf("", 1 - -45));
                                ac3NoTimecodeWarned = false;
                            }

                            // The group is removed from the holders whether or not it was written.
                            for(int k2=0;k2<k;k2++)
                                ac3Holders.remove(0);
                        }

                        // More than 50 held frames means no key-frame group could be completed;
                        // the oldest are dropped down to 50, with a warning logged once.
                        while( ac3Holders.size() > 50) {
                            // without timestamps the held frames can't be written, dispose of the one at the head
                            ac3Holders.remove(0);
                            if (ac3OverflowWarned) {
                                logWarn(Base64.split(902 / 224, ""));
                                ac3OverflowWarned = false;
                            }
                        }

                    }

                    // remainder into next chain
                    int leftoverSize = audioBuffer.length - bytesLeft;
                    // Leftover is carried only up to three times the largest frame size seen, or
                    // in full while no frame has been seen; with a 768-byte maximum, up to 2304
                    // bytes are kept.
                    if (leftoverSize > 0 && (maxAudioFrameSize <= 0 || leftoverSize <= maxAudioFrameSize * 3)) {
                        audioLeftover = new byte[leftoverSize];
                        try
                        {
                            System.arraycopy(audioBuffer, bytesLeft, audioLeftover, 0, audioLeftover.length);
                        }
                        catch(Exception e){}
                    }

                    audioBuffer = null;
                }


                // Only AAC waits for a codec config before aligned audio is written; other codecs
                // clear the wait on their first PES.
                if (awaitingCodecConfig) {
                    if (audioCodec == 10 &&
                            audioRTPTrack.isCodecConfig() != false )
                    {
                        awaitingCodecConfig = false;
                    } else if(audioCodec != 10) {	// other codecs do not need initial metadata
                        awaitingCodecConfig = false;
                    }
                }

                // send codec config if last rate index is different
                if (codecConfigChanged) 
                {
                    // A changed AAC config is written before the frames that use it, timed at the
                    // PES time.
                    if(audioCodec == 10) 
                    {
                        byte[] codecConfig =  audioRTPTrack.getCodecConfig();
                        if (debugLog)
                            logDebug(JSON.copyValueOf("", -9 - -34)+DebugUtils.formatBytesShort(codecConfig));
                        RTPUtils.writeCodecConfig(audioRTPTrack, audioTimeMillis, codecConfig);
                    }

                    codecConfigChanged = false;
                }

                // Aligned audio is written only here: a buffered PES is split from audioBuffer,
                // otherwise the fragments gathered in audioPacket go out as one packet.
                if (!awaitingCodecConfig &&
                        audioIsAligned) {
                    if (audioBuffer != null) {

                        long bufferTicks = audioTimestamp.get();	// running timestamp

                        int i=0;
                        // bytesLeft counts payload not yet consumed, starting from the bytes
                        // received for this PES.
                        int bytesLeft = pesBytesRead;

                        if(audioCodec == 10) {
                            /*
                             * extract the ADTS framed AAC frames from the buffer and write them in order
                             */
                            while( bytesLeft > 7) {

                                // Unlike the non-aligned scan, this loop expects frames back to
                                // back from offset 0 and stops at the first position that does not
                                // decode.
                                audioTimeMillis = Math.round(bufferTicks * 1000.0 / clockRate);

                                AACFrame frame = AACUtils.decodeFrame(audioBuffer, i);

                                if (frame == null) {
                                    // invalid frame found.
                                    break;
                                }

                                // remove header
                                i+= 7;
                                bytesLeft -= 7;

                                int frameLen = frame.getSize();
                                if (frameLen <= 7) {
                                    break;
                                }

                                // A frame longer than what remains ends the loop, and its bytes
                                // are not kept for later.
                                if (bytesLeft < frameLen - 7) {
                                    // not enough bytes to continue at the moment
                                    break;
                                }


                                if (debugLog)
                                    logDebug(JSON.copyValueOf("", 123 + 50) + audioTimeMillis);

                                int headerSkip = frame.isErrorBitsAbsent()?0:2;

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(audioTimeMillis);

                                // Payload after the 7-byte header and the optional 2 CRC bytes; i
                                // already points past the header.
                                PacketFragment fragment = new PacketFragment(audioBuffer, i + headerSkip, frameLen - 7 - headerSkip);
                                audioPacket.addFragment(fragment);
                                audioPacket.write(audioRTPTrack,audioTimeMillis);

                                i += frameLen - 7;
                                bytesLeft -= frameLen - 7;

                                // Stops before advancing the time when the PES is used up.
                                if (bytesLeft <= 0) {
                                    // no more payload for this frame
                                    break;
                                }

                                // update timeticks based on the simple counting of the number of samples per packet.
                                int sampleRate = frame.getSampleRate();
                                if (sampleRate > 0) {
                                    bufferTicks += frame.getSampleCount() * clockRate / sampleRate;
                                }
                                else {
                                    bufferTicks +=frame.getSampleCount();
                                }
                            }
                        }
                        else if (audioCodec == 2) {
                            // MP3 frames must also lie back to back; a failed sync or a frame
                            // running past the end stops the loop.
                            do
                            {
                                if (i+4 >= audioBuffer.length)
                                    break;
                                if (mp3Header == null) {
                                    mp3Header = new MP3HeaderData();
                                    mp3HeaderBytes = new byte[4];
                                }
                                try
                                {
                                    System.arraycopy(audioBuffer, i, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                                }
                                catch(Exception e){}

                                int header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);

                                if (header == 0)
                                    break;

                                MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
                                int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

                                if (mp3FrameSize <= 0 || i+mp3FrameSize+4 > audioBuffer.length)
                                    break;

                                audioTimeMillis = Math.round(bufferTicks * 1000.0 / clockRate);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(audioTimeMillis);
                                PacketFragment fragment = new PacketFragment(audioBuffer, i, mp3FrameSize+4);
                                audioPacket.addFragment(fragment);
                                audioPacket.write(audioRTPTrack,audioTimeMillis);

                                //update timestamp
                                int frequency = MP3BufferedDecoder.frequency(mp3Header);
                                int sampleRate = MP3BufferedDecoder.samples_per_frame(mp3Header);
                                if (frequency > 0) {
                                    bufferTicks += sampleRate * clockRate / frequency;
                                }
                                else {
                                    bufferTicks += sampleRate;
                                }


                                // advance
                                i += mp3FrameSize+4;
                                bytesLeft -= mp3FrameSize+4;
                            }
                            while (bytesLeft > 0);

                        }
                        else if (audioCodec == 1) {
                            // Here AC3 frames go out one per packet, unlike the grouped writing in
                            // the non-aligned path.
                            do
                            {
                                if (i+8 >= audioBuffer.length)
                                    break;

                                AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, i, audioBuffer.length - i);

                                if (frame == null) {
                                    // invalid frame found.
                                    break;
                                }

                                int frameLen = frame.getFrameSize();

                                if (frameLen <= 0 || i+frameLen > audioBuffer.length)
                                    break;

                                audioTimeMillis = Math.round(bufferTicks * 1000.0 / clockRate);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(audioTimeMillis);
                                PacketFragment fragment = new PacketFragment(audioBuffer, i, frameLen);
                                audioPacket.addFragment(fragment);
                                audioPacket.write(audioRTPTrack,audioTimeMillis);

                                //update timestamp
                                int sampleRate = frame.getSampleRate();
                                int sampleCount = frame.getSamplesPerFrame();
                                if (sampleRate > 0) {
                                    bufferTicks += sampleCount * clockRate / sampleRate;
                                }
                                else {
                                    bufferTicks += sampleCount;
                                }

                                // advance
                                i += frameLen;
                                bytesLeft -= frameLen;
                            }
                            while (bytesLeft > 0);
                        }
                    }
                    else {
                        if (debugLog)
                            logDebug(Base64.split(72 + 45, "")+audioTimeMillis);
                        // Direct-fragment case: the fragments added by appendAudioPayload are
                        // written as one packet at the PES time.
                        audioPacket.setTimecode(audioTimeMillis);
                        audioPacket.write(audioRTPTrack,audioTimeMillis);
                    }

                }
            }

        }
        catch(Exception e)
        {
        }

        // Runs whether or not anything was written and after any exception, closing the PES so
        // appendAudioPayload stores nothing until a new PES header arrives.
        pesLength = -1;
        pesBytesRead = 0;
        audioPacket.clearFragments();
        pesFrameFit = 0;
        audioBuffer = null;
        audioContinuityCounter = -1;
        audioContinuityIntact = true;
    }

    /**
     * Finishes the frame in videoPacket and writes it to videoRTPTrack, unless the byte count from
     * the PES header was not met or, with dropping on, a continuity gap was seen. Codec config has
     * to be written once before any frame, and frames are discarded until then. Whatever the
     * outcome, including an exception, the frame and continuity state are reset for the next
     * beginVideoFrame.
     */
    private final void flushVideoPacket(RTPTrack rtpTrack1) {
        try
        {

            boolean processVideoPacket = true;
            // Only a positive expected length is checked; 0 from a PES header or from the
            // non-aligned path skips the comparison.
            if(expectedVideoBytes>0)	// if we have frame length
            {
                if (receivedVideoBytes != expectedVideoBytes) {
                    processVideoPacket = false;
                }
            }

            if(dropIncompleteVideoFrames)
            {
                if(!videoContinuityIntact)
                {
                    processVideoPacket = false;
                }
            }

            if(!processVideoPacket)
            {
                if (logIncompleteVideoFrames)
                {
                    logWarn(JSON.copyValueOf("", 30 - -30)+receivedVideoBytes+""+expectedVideoBytes+""+videoContinuityIntact+Base64.split(58 - -19, "")+frameTimestamp.get());
                }
            }
            else
            {
                int clockRate = rtpTrack1.getTimescale();

                // ticks
                long videoTicks = frameTimestamp.get();

                // millis
                long videoTimeMillis = Math.round(videoTicks * 1000.0 / clockRate);

                long timeOffset = 0;
                // With both PTS and DTS, the timecode is the DTS and the offset is PTS minus DTS
                // in milliseconds. Example: DTS 900,000 and PTS 903,003 at 90,000 give 10,000 ms
                // and an offset of 33 ms.
                if (hasPTS && hasDTS) {
                    long ptsMillis = Math.round(ptsRollover.get() * 1000.0 / clockRate);
                    long dtsMillis = Math.round(dtsRollover.get() * 1000.0 / clockRate);
                    videoTimeMillis = dtsMillis;
                    timeOffset = ptsMillis - dtsMillis;
                }

                // convert start codes in h264/h265 to nal lengths
                if (videoCodec == 7 || videoCodec == 12) {
                    // Codecs 7 and 12 (H.264 and H.265) are rewritten from start codes to 4-byte
                    // NAL lengths before config extraction and writing.
                    stripStartCodeRepeats(videoPacket);

                }


                // Until a config is written, one is taken from the video track if set, else built
                // from parameter sets found in this frame for H.264/H.265, or extracted from the
                // frame by the MPEG-4 or MPEG-2 utilities for codecs 10 and 11.
                if (codecConfigNeeded)
                {
                    byte[] codecConfig = null;
                    switch(videoCodec) {
                        case 7: // H.264
                            codecConfig = videoRTPTrack.getCodecConfig();

                            if (codecConfig == null) {
                                RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoRTPTrack);
                                if (codecConfigInfo != null) {
                                    // attempt to get profile level id
                                    byte[] profileLevelIdBytes =  rtpTrack1.getProfileLevelIdBytes();
                                    codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
                                    if (debugLog)
                                        logWarn(Base64.split(-60 - 5, "")+DebugUtils.formatBytesShort(codecConfig));
                                }
                            }
                            break;
                        case 10:
                            codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
                            break;
                        case 11:
                            codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
                            break;
                        case 12: // H.265
                            codecConfig = videoRTPTrack.getCodecConfig();

                            if (codecConfig == null) {
                                RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH265CodecConfigInfo(videoRTPTrack);
                                if (codecConfigInfo != null) {
                                    byte[] profileLevelIdBytes =  rtpTrack1.getProfileLevelIdBytes();
                                    codecConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
                                    if (debugLog)
                                        logWarn(JSON.copyValueOf("", -58 - 25)+DebugUtils.formatBytesShort(codecConfig));
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // The config is stored on the track, the stream's sent-metadata flag is reset
                    // and the config is written; codecConfigNeeded is cleared only on success, so
                    // later frames try again.
                    if(codecConfig != null) {
                        videoRTPTrack.setCodecConfig(codecConfig);
                        rtpTrack1.getStream().resetSentMetadataFlag();

                        RTPUtils.writeCodecConfig(videoRTPTrack, videoCodec, videoTimeMillis, codecConfig);
                        codecConfigNeeded = false;
                    }
                }

                // Frames are written only after codec config has gone out; before that this frame
                // is discarded.
                if (codecConfigNeeded == false) {
                    if (debugLog)
                        logInfo(Base64.split(46 - 61, "")+videoTimeMillis);

                    videoPacket.setTimecode(videoTimeMillis);
                    videoPacket.setTimeoffset(timeOffset);

                    // for AVC or HEVC with B-frame adjustment, hold back one packet
                    // and adjust its timecode so timecodes never go backwards
                    if ((videoCodec == 7 || videoCodec == 12)
                            && adjustBFrameTimecodes) {

                        // With B-frame adjustment each frame is held and the previous one written.
                        // If the new decode time is earlier than the held frame's, the held frame
                        // moves to the midpoint of the new time and lastVideoTimecode, with an
                        // offset that puts its presentation at its old timecode. Example: held at
                        // 1100, last written 1000, new 1050: the held frame becomes 1025 with
                        // offset 75.
                        if (previousVideoPacket != null) {
                            long prevTimeCode = previousVideoPacket.getTimecode();
                            if (videoTimeMillis < prevTimeCode) {
                                videoTimeMillis = (videoTimeMillis+lastVideoTimecode)/2;
                                timeOffset = prevTimeCode - videoTimeMillis;

                                previousVideoPacket.setTimecode(videoTimeMillis);
                                previousVideoPacket.setTimeoffset(timeOffset);
                            }

                            lastVideoTimecode = Math.max(lastVideoTimecode, previousVideoPacket.getTimecode());
                            previousVideoPacket.write(videoRTPTrack, previousVideoPacket.getTimecode());
                        }

                        // A clone is held because videoPacket's fragments are cleared at the end
                        // of this method and it is refilled for the next frame.
                        previousVideoPacket = videoPacket.clone();
                    }
                    else {
                        boolean write = true;

                        videoPacket.setTimecodeMillis(videoTimeMillis);

                        List<RTPPacket> mpeg2rtpPackets = null;

                        // Codec 10 is formatted in place and may be refused; codec 11 is split
                        // into a list of packets, written only when the list is non-empty; other
                        // codecs go out unchanged.
                        switch (videoCodec)
                        {
                            case 10:
                                write = MPEG4Utils.formatPacket(videoPacket,null);
                                break;
                            case 11:
                                mpeg2rtpPackets = MPEG2Utils.formatPacket(videoPacket, videoTimeMillis);
                                write = mpeg2rtpPackets.size() > 0;
                                break;
                            default:
                                break;
                        }

                        if (write)
                        {
                            if (mpeg2rtpPackets != null)
                            {
                                for(RTPPacket p:mpeg2rtpPackets)
                                {
                                    p.setFixH264WrappingProblems(false);
                                    p.write(videoRTPTrack, p.getTimecodeMillis());
                                }
                            }
                            else
                            {
                                videoPacket.setFixH264WrappingProblems(false);
                                videoPacket.write(videoRTPTrack,videoPacket.getTimecodeMillis());
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Errors are logged through the throttle; the reset below still runs.
            if (logThrottle.doLog())
            {
                logError(Base64.split(848 / 141, "")+rtpTrack1.getTrackId()+Base64.split(252 / 64, ""), e);
            }
        }

        expectedVideoBytes = -1;
        receivedVideoBytes = 0;
        videoFragmentCount = 0;

        videoPacket.clearFragments();
        pendingChunk.clear();
        pendingPacketFragment = null;
        pendingChunkFlag = false;
        pendingChunkIndex = 0;
        tempChunks.clear();
        tempChunkIndex = 0;

        // Continuity restarts with the next packet, so a gap in one frame does not mark the next
        // frame broken.
        videoContinuityCounter = -1;
        videoContinuityIntact = true;
    }

    // PES within transport stream packets
    private final void beginAudioFrame(RTPTrack track, int len, long PTS, long DST) {
        // Opens a new audio PES with its expected length, time (DTS if present, else PTS) and
        // header skip; buffered bytes from the previous PES are discarded here, but the leftover
        // is kept.
        pesLength = len;
        pesBytesRead = 0;

        audioHeaderSkip = 0;

        if (audioCodec == 10)
            audioHeaderSkip =  7; // ADTS header without CRC, 2 more bytes are skipped if a CRC is present

        audioPacket.clearFragments();
        audioTimestamp.set(DST >= 0 ? DST : PTS);

        pesFrameFit=0;						// 0 is not yet checked

        audioBuffer = null;
    }

    /**
     * Adds a merged PES's length to the expected byte count of the frame in progress.
     */
    private final void extendVideoLength(RTPTrack track, int videoLenAdj) {
        expectedVideoBytes += videoLenAdj;
    }

    /**
     * Starts a frame whose expected byte count is len; frameTimestamp is set only when a PTS or
     * DTS exists, so a frame without either reuses the last time, and hasPTS and hasDTS record
     * which were present for the offset in flushVideoPacket.
     */
    private final void beginVideoFrame(RTPTrack track, int len, long PTS, long DST) {
        expectedVideoBytes = len;
        receivedVideoBytes = 0;
        videoPacket.clearFragments();
        videoFragmentCount = 0;
        if (DST >= 0 || PTS >= 0)
            frameTimestamp.set(DST >= 0 ? DST : PTS);

        hasPTS = false;
        if (PTS >= 0) {
            ptsRollover.set(PTS);
            hasPTS = true;
        }

        hasDTS = false;
        if (DST >= 0) {
            dtsRollover.set(DST);
            hasDTS = true;
        }

        pendingChunk.clear();
        pendingPacketFragment = null;
        pendingChunkFlag = false;
        pendingChunkIndex = 0;
        tempChunks.clear();
        tempChunkIndex = 0;
    }



    /**
     * Adds one transport payload to the open audio PES. Continuity is always tracked, but nothing
     * is stored before pmtAvailable has created the audio track or while no PES is open. Aligned
     * audio inspects the first payload of each PES to choose between adding fragments directly and
     * buffering for splitting; non-aligned audio is always buffered, and the PES is written once
     * pesBytesRead reaches pesLength.
     */
    private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] mpegts, int offset, int len) {
        if (continuityCounter >= 0)
        {
            if (audioContinuityCounter >= 0)
            {
                if ((audioContinuityCounter % 16) != continuityCounter) {
                    audioContinuityIntact = false;
                }
                audioContinuityCounter++;
            }
            else
            {
                audioContinuityCounter = continuityCounter + 1;
                audioContinuityIntact = true;
            }
        }

        if (audioRTPTrack == null) {
            return;		// may have not parsed PMT yet
        }

        if (pesLength < 0) {
            return;
        }

        // Bytes beyond the PES length are cut off. Example: pesLength 500 with 400 already read
        // and 184 arriving takes only 100.
        if(pesBytesRead + len > pesLength) {
            // split code
            len = pesLength - pesBytesRead;
        }

        AACFrame frame = null;
        int offset2 = offset;
        int len2=len;

        if(audioIsAligned) {// attempt to align the audio data in the packet to the frame boundaries
            // so we can avoid copying the packet to the frame buffer

            boolean changed = false;

            if (audioCodec == 10) {
                // only read the headers when the first payload of the pes comes through
                if (pesBytesRead == 0 && len2 >= 7) {
                    // decode codec config
                    frame = AACUtils.decodeFrame(mpegts, offset2);

                    // Codec config is checked only on the first payload of a PES that holds at
                    // least a full ADTS header.
                    if (lastRateIndex >= 0) {
                        changed = !AACUtils.compareFrameParams(mpegts, offset2, lastRateIndex,lastChannelIndex);
                    }
                    else {
                        changed = true;
                    }


                    audioHeaderSkip = 7;
                    if (frame != null) {
                        audioHeaderSkip += frame.isErrorBitsAbsent()?0:2;
                    }
                }

                // Decided once per PES from its first frame: a 1113-byte PES with 371-byte frames
                // gives 1 (buffer and split), a PES no longer than one frame gives -1.
                if (pesFrameFit == 0) {
                    if (frame != null)
                        pesFrameFit = pesLength > frame.getSize()?1:-1;
                }

                // prepare codec config
                if (changed) {
                    if (frame!=null) {
                        lastRateIndex = frame.getRateIndex();
                        lastChannelIndex = frame.getChannelIndex();
                        byte[] codecConfig = new byte[2];
                        AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
                        audioRTPTrack.setCodecConfig(codecConfig);
                        track.getStream().resetSentMetadataFlag();
                        codecConfigChanged = true;
                    }
                }
            }
            else if(audioCodec == 2) {
                // get the size of the frame when the first payload of the pes comes through
                if (pesBytesRead == 0 && len2 >= 4) {
                    // decode codec config info

                    if (mp3Header == null) {
                        mp3Header = new MP3HeaderData();
                        mp3HeaderBytes = new byte[4];
                    }
                    try
                    {
                        System.arraycopy(mpegts, offset2, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                    }
                    catch(Exception e){}

                    int header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);

                    if (header != 0) {
                        MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
                        int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
                        // Same decision for MP3, comparing against the whole frame including its 4
                        // header bytes.
                        pesFrameFit = pesLength > mp3FrameSize+4?1:-1;
                    }
                }
            }
            else if (audioCodec == 1) {
                // get the size of the frame when the first payload of the pes comes through
                if (pesBytesRead == 0 && len2 >= 8) {
                    // decode codec config info
                    AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(mpegts,offset2,len2-offset2);
                    if (ac3Frame != null) {
                        int ac3FrameSize = ac3Frame.getFrameSize();

                        // AC3 payloads are always buffered and split at the frame boundaries
                        pesFrameFit = 1;
                    }
                }
            }

            // if the PES packet holds no more than one frame, add the payload as fragments, otherwise buffer it for splitting
            if (pesFrameFit <= 0) {
                // skip frame header here if we have it
                if (audioHeaderSkip > 0) {
                    // The header may span payloads, so the part not yet skipped carries into the
                    // next payload. Example: a skip of 9 with a 5-byte payload leaves 4 to skip
                    // next time.
                    if (audioHeaderSkip <= len2) {
                        len2 -= audioHeaderSkip;
                        offset2 += audioHeaderSkip;
                        audioHeaderSkip = 0;
                    }
                    else {
                        audioHeaderSkip -= len2;
                        offset2 += len2;
                        len2 = 0;
                    }

                }

                // A payload consumed entirely by the header skip adds no fragment.
                if (len2 > 0) {
                    PacketFragment packetFragment = new PacketFragment(mpegts, offset2, len2);
                    audioPacket.addFragment(packetFragment);
                }
            }
            else {
                int leftover = 0;
                if (audioLeftover != null) {
                    leftover = audioLeftover.length;
                }

                // allocate room for the PES payload and the leftover bytes
                if (audioBuffer==null)
                    audioBuffer = new byte[pesLength + leftover];
                // The buffered copy takes the full payload, header included, and places it after
                // the leftover bytes at the current PES position.
                try
                {
                    System.arraycopy(mpegts,offset,audioBuffer,leftover+pesBytesRead,len);
                }
                catch(Exception e){}
            }

            // Counts the unskipped length, so the byte count matches pesLength whichever path the
            // payload took.
            pesBytesRead += len;

            // write the frames once the PES packet is complete
            if (pesBytesRead == pesLength) {
                writeAudioFrames(track);
            }

        }
        else {
            int leftover = 0;
            if (audioLeftover != null) {
                leftover = audioLeftover.length;
            }

            // allocate room for the PES payload and the leftover bytes
            if (audioBuffer==null)
                audioBuffer = new byte[pesLength + leftover];
            // Non-aligned audio is always copied behind the leftover bytes, and split later by
            // writeAudioFrames.
            try
            {
                System.arraycopy(mpegts,offset,audioBuffer,leftover+pesBytesRead,len);
            }
            catch(Exception e){}

            pesBytesRead += len;

            // write the frames once the PES packet is complete
            if (pesBytesRead == pesLength) {
                writeAudioFrames(track);
            }
        }

    }

    /**
     * Appends one payload to videoPacket. When the last fragment ends in a byte of 0 or 1, which
     * may belong to a start code cut by the packet boundary, the payload is merged with it into a
     * new buffer so stripStartCodeRepeats finds the whole code in one fragment; otherwise the
     * payload becomes a new fragment over the caller's array.
     */
    private final void appendVideoPayload(RTPTrack videoRtpTrack, int continuityCounter, byte[] mpegts, int offset, int len)
    {
        IPacketFragment packetFragment = null;

        // false when the payload is merged into the last fragment
        boolean newPacketFragment = true;

        // merge into the last fragment if it ends with a byte that may belong to a start code
        IPacketFragment lastFragment = videoPacket.getLastFragment();
        if (lastFragment != null) {
            byte[] lastBuffer = lastFragment.getBuffer();
            int lastLen = lastFragment.getLen();
            int lastOffset = lastFragment.getOffset();
            if (lastLen > 0 && (lastBuffer[lastOffset+lastLen-1]&0xff)<=1) {
                newPacketFragment = false;

                byte[] newBuffer = new byte[lastLen+len];

                int pos = 0;
                try
                {
                    System.arraycopy(lastBuffer,lastOffset, newBuffer, pos, lastLen);
                }
                catch(Exception e){}
                pos += lastLen;

                try
                {
                    System.arraycopy(mpegts,offset, newBuffer, pos, len);
                }
                catch(Exception e){}
                pos += len;

                lastFragment.setBuffer(newBuffer);
                lastFragment.setOffset(0);
                lastFragment.setLen(pos);

                // receivedVideoBytes counts only the new bytes, matching the PES length check in
                // flushVideoPacket.
                receivedVideoBytes += len;
                videoPacket.incSize(len);

            }
        }

        // otherwise add a new fragment
        if (newPacketFragment) {
            // A new fragment references the caller's array at the given offset and length.
            packetFragment = new PacketFragment(mpegts, offset, len);
            videoPacket.addFragment(packetFragment);
            receivedVideoBytes += len;
        }
    }
}
