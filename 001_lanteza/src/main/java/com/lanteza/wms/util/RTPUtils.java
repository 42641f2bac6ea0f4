/*
 * Holds static RTP/RTSP helpers for one server: rewriting and parsing SDP text, reading the RTSP
 * range value, starting and stopping a pulled RTP source, writing codec-config packets to a media
 * stream, and loading depacketizer definitions from an XML file. startRTPPull builds a session,
 * stream and tracks on the virtual host's RTP context and registers an idle handler; stopRTPPull
 * later takes both off that same context, so the two must be paired for each session.
 * decodeStreamInfo turns SDP text into an RTPStream with its RTPTracks, and
 * formatH264CodecConfig(Packet) build the byte payloads that writeCodecConfig-style code sends.
 * loadConfigFile parses the XML and hands its root element to loadDePacketizers, which fills the
 * context's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static methods; callers pass in every context, session or track that a
 * method reads or changes.
 */
public class RTPUtils
{
    /**
     * Rewrites SDP text so its media ports and address lines point at rtpDest; returns the input
     * unchanged when it is null or when any step throws.
     */
    public static String updateSDPDestination(RTPDestination rtpDest, String sdpData)
    {
        // Starts as the original text so that a failure inside the try returns the input untouched
        // rather than a half-built result.
        String outSdpData = sdpData;
        if(sdpData != null)
        {
            try
            {
                // The line separator comes from the encoded-string helper; each piece is trimmed
                // below, so leftover whitespace at either end of a line does not matter.
                String[] lines = sdpData.split(Base64.split(2 - 1, ""));
                StringBuffer sb = new StringBuffer();
                // In stream mode a single port carries everything, so the stream port stands in
                // for the video port; audio always uses the audio port.
                int videoPort = rtpDest.isStream() ? rtpDest.getStreamPort() : rtpDest.getVideoPort();
                int audioPort = rtpDest.getAudioPort();
                boolean isMulticast = rtpDest.isMulticast();

                String streamLine = null;

                // Lines are copied one by one into sb; empty lines are dropped, so the output
                // never has blank lines even if the input did.
                for(int i=0;i<lines.length;i++)
                {
                    String line = lines[i].trim();
                    int len2 = line.length();
                    if(len2 <= 0)
                        continue;
                    
                    boolean keepLine = true;
                    // Lines with this prefix are left out of the output altogether; the method
                    // emits its own address line after each media line instead.
                    if(line.startsWith(Base64.split(1037 / 230, "")))
                    {
                        keepLine = false;
                    }
                    else if(line.startsWith(Base64.split(997 / 212, "")))
                    {
                        // Within media lines, one prefix marks audio; every other media line is
                        // treated as video and gets the video (or stream) port.
                        boolean isAudio = line.startsWith(Base64.split(737 / 166, ""));
                        int port = isAudio ? audioPort : videoPort;
                        
                        // When the marker is found, the three characters starting at pos are
                        // replaced by the new port with a space on each side; for example pos 7
                        // replaces characters 7, 8 and 9 and keeps the rest of the line after
                        // them.
                        int pos = line.indexOf(Base64.split(112 - 96, ""));
                        if(pos >= 0)
                            line = line.substring(0, pos) + " " + port + " " + line.substring(pos + 3);
                        
                        // The replacement address line is built now but written only after this
                        // media line is appended, so it always lands directly beneath its own
                        // media line; the TTL is appended only for multicast destinations.
                        if(isAudio)
                            streamLine = JSON.copyValueOf("", 253 / 63) + rtpDest.getHostType() + " " + rtpDest.getAudioHost() + (isMulticast ? ("" + rtpDest.getTTL()) : "");
                        else
                            streamLine = JSON.copyValueOf("", 89 - 80) + rtpDest.getHostType() + " " + rtpDest.getVideoHost() + (isMulticast ? ("" + rtpDest.getTTL()) : "");
                    }
                    
                    if(keepLine)
                    {
                        // Each kept line is ended with a separator from the encoded-string helper,
                        // so the output line ending does not depend on what the input used.
                        sb.append(line + JSON.copyValueOf("", 341 / 93));
                        if(streamLine != null)
                        {
                            sb.append(streamLine + Base64.split(8 - -8, ""));
                            // Reset after writing so the address line is emitted once, under the
                            // media line that created it, and not repeated after later attribute
                            // lines.
                            streamLine = null;
                        }
                    }
                }

                outSdpData = sb.toString();
            }
            catch(Exception e)
            {
                // The error is logged and swallowed; callers get the untouched sdpData because
                // outSdpData was not reassigned.
                WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(783 / 112, ""), e);
            }
        }

        return outSdpData;
    }

    /**
     * Extracts the time range from the RTSP Range header.
     * 
     * @param rangeHeader 
     *   range header value
     * @return a two element double array that represents the RTSP range header;
     *   [0] start time
     *   [1] end time
     */
    public static double[] decodeRangeHeader(String rangeHeader)
    {
        // Both slots start at -1, which callers get back for a null header, an unrecognised
        // prefix, an unparsable number or the special case checked below.
        double[] range = new double[2];
        range[0] = -1;
        range[1] = -1;

        if(rangeHeader != null)
        {
            if(rangeHeader.startsWith(Base64.split(34 - 4, "")))
            {
                // Drops the first four characters, the fixed prefix already matched above, before
                // looking for the separator between the two times.
                String rangeValue = rangeHeader.substring(4).trim();
                int pos = rangeValue.indexOf("");
                String startStr,endStr = null;
                // With a separator, the text before it is stored in endStr and the text after it
                // in startStr; an empty text after the separator is turned into null so only one
                // value is parsed.
                if(pos >= 0)
                {
                    startStr = rangeValue.substring(pos + 1).trim();
                    endStr   = rangeValue.substring(0, pos).trim();
                    if(startStr.length() <= 0)
                        startStr = null;
                }
                else
                {
                    endStr = rangeValue;
                    startStr   = null;
                }
                
                // When endStr begins with this prefix neither value is parsed, so both slots stay
                // -1.
                if(!endStr.startsWith(Base64.split(9 * 35, "")))
                {
                    try
                    {
                        // endStr is written to range[0] and startStr to range[1]; a value that
                        // fails to parse leaves its slot at -1 without affecting the other.
                        range[0] = Double.parseDouble(endStr);
                    }
                    catch(Exception ignore)
                    {
                    }

                    if(startStr != null)
                    {
                        try
                        {
                            range[1] = Double.parseDouble(startStr);
                        }
                        catch(Exception ignore)
                        {
                        }
                    }
                }
            }
            else
            {
                // A non-null header without the expected prefix is only logged; the method still
                // returns the -1/-1 pair.
                WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.copyValueOf("", 17 * 39) + rangeHeader);
            }
        }

        return range;
    }

    /**
     * Tears down the session that startRTPPull set up: the idle handler is unregistered first so
     * the idle workers stop touching the session before the RTP context shuts it down.
     */
    public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
    {
        try
        {
            // A push-publish session whose RTP session or app instance is missing is ignored
            // silently, since there is nothing registered to undo.
            RTPSession rtspSession = rtpPushPublishSession.getRTPSession();
            if(rtspSession != null)
            {
                IApplicationInstance appInstance = rtspSession.getAppInstance();
                if(appInstance != null)
                {
                    IVHost vhost = appInstance.getVHost();

                    // unregister the idle handler
                    RTPIdleHandler idleHandler = rtspSession.getIdleHandler();
                    if(idleHandler != null)
                    {
                        vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
                    }

                    // clean up the RTP session
                    if(rtspSession != null)
                    {
                        vhost.getRTPContext().shutdownRTPSession(rtspSession);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure during teardown is logged as a warning and not rethrown, so callers
            // cannot tell whether the shutdown completed.
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.split(57 * 3, ""), e);
        }
    }

    /**
     * Shortcut with no separate video port (-1) and caller-chosen RTP wrapping.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped)
    {
        return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
    }

    /**
     * Shortcut with no separate video port and RTP wrapping turned on.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)
    {
        return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
    }

    /**
     * Shortcut that takes separate audio and video ports with RTP wrapping turned on.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int portAudio, int portVideo)
    {
        return startRTPPull(appInstance, streamName, isStream, host, portAudio, portVideo, true);
    }

    /**
     * Packs the loose arguments into an RTPDestination; in stream mode portAudio becomes the
     * single stream port and portVideo is not used at all.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int portAudio, int portVideo, boolean isRTPWrapped)
    {
        RTPDestination rtpDest = new RTPDestination();
        rtpDest.setHost(host);
        if(isStream)
        {
            rtpDest.setStreamPort(portAudio);
        }
        else
        {
            rtpDest.setAudioPort(portAudio);
            rtpDest.setVideoPort(portVideo);
        }
        rtpDest.setRTPWrapped(isRTPWrapped);

        return startRTPPull(appInstance, streamName, rtpDest);
    }

    /**
     * Creates and starts a pulled RTP session for streamName on appInstance's virtual host,
     * returning a wrapper around the session and its SDP, or null if the session could not even be
     * created.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
    {
        RTPPushPublishSession rtpPushPublishSession = null;

        int streamPort = rtpDest.getStreamPort();
        int audioPort  = rtpDest.getAudioPort();
        int videoPort  = rtpDest.getVideoPort();
        String defaultHost = rtpDest.getHost();
        String audioHost = rtpDest.getAudioHost();
        String videoHost = rtpDest.getVideoHost();
        // The stream type passed to describe is 1 for single-port stream mode and -1 otherwise.
        int streamType = rtpDest.isStream() ? 1 : -1;

        boolean isRTPWrapped = rtpDest.isRTPWrapped();
        boolean isMulticast = rtpDest.isMulticast();
        int multicastTTL = rtpDest.getTTL();
        
        // Fills in missing hosts from one another: the default host falls back to the video host,
        // then the audio host, and each missing per-media host falls back to the default; for
        // example host null, video host set, audio host null gives all three the video host.
        if(defaultHost == null)
            defaultHost = videoHost;
        if(defaultHost == null)
            defaultHost = audioHost;
        if(audioHost == null)
            audioHost = defaultHost;
        if(videoHost == null)
            videoHost = defaultHost;

        RTPSession rtspSession = null;
        String sdpStr = null;
        try
        {
            IVHost vhost = appInstance.getVHost();
            RTPContext rtpContext = vhost.getRTPContext();
            RTPSessions rtpSessions = rtpContext.getSessions();

            // setup a RTSP session
            String sessionId = rtpSessions.getNextSessionId();
            rtspSession = new RTPSession(sessionId);
            rtpSessions.addSession(rtspSession);

            // add the stream object
            String streamFullName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
            // The stream's full name is built from the application name, the instance name and the
            // stream name, in that order.
            RTPStream rtspStream = new RTPStream(rtpContext, streamFullName);
            rtspStream.setRTSP(true);
            rtspStream.setMode(1);
            rtspStream.setOutHost(defaultHost);
            rtspSession.addRTSPStream(rtspStream);
            rtspSession.setAppInstance(appInstance);
            rtspStream.setAppName(appInstance.getApplication().getName());
            rtspStream.setAppInstanceName(appInstance.getName());

            // Splits the stream name into base name and extension; the base name is what gets
            // stored and logged.
            String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, JSON.copyValueOf("", 7 * 39));
            String streamBaseName = streamNameAndExt[0];
            String streamExt = streamNameAndExt[1];
            rtspStream.setStreamName(streamBaseName);
            rtspStream.setStreamNameLogging(streamBaseName);
            rtspStream.setStreamExt(streamExt);
            // SSRC checks are off and source address checks are on for incoming packets.
            rtspStream.setCheckSSRC(false);
            rtspStream.setCheckIpAddr(true);

            // Listeners are told about the new session before describe runs, while the stream has
            // no tracks yet.
            rtpSessions.notifySessionCreate(appInstance, rtspSession);

            RTPRequestStatus status = new RTPRequestStatus();

            // get the SDP
            rtspSession.setDescribe(true);
            // describe returns the SDP text handed back to the caller and sets up the stream's
            // tracks; a null or failed result is not checked here, because the streamExists tests
            // below decide what happens next.
            sdpStr = rtspStream.describe(rtspSession, streamType, status);

            // If describe did not produce a stream, one is created now; the check is repeated
            // because creation can also fail, in which case no tracks are set up or played.
            if(!rtspStream.streamExists())
                rtspStream.createStream(status, appInstance);

            if(rtspStream.streamExists())
            {
                // setup the tracks
                RTPTrack track = rtspStream.getStreamTrack();

                // The transport description starts with one of two values depending on whether the
                // stream has a single combined track, then adds a multicast or unicast part.
                String transportType = (track != null) ? JSON.copyValueOf("", 558 / 80) : JSON.copyValueOf("", 15 * 33);
                transportType += "";
                transportType += isMulticast ? JSON.copyValueOf("", 44 + 121) : Base64.split(6 - -54, "");
                transportType += "";
                    
                // A single stream track takes the stream port pair; otherwise video and audio
                // tracks are each set up on their own pair, so port 10000 yields RTP 10000 and
                // RTCP 10001.
                if(track != null)
                {
                    track.setup(status, transportType + Base64.split(64 + 106, "") + streamPort + "" + (streamPort + 1));
                    track.setRTPWrapped(isRTPWrapped);
                    // Only the combined stream track turns RTCP off when the data is not
                    // RTP-wrapped; the separate video and audio tracks keep their RTCP setting.
                    if(!isRTPWrapped)
                        track.setRTCP(false);
                    // For multicast, the output host and both TTLs are set on the track after
                    // setup so they match the destination; unicast leaves them as setup chose.
                    if(isMulticast)
                    {
                        track.setOutHost(defaultHost);
                        track.setRTPTTL(multicastTTL);
                        track.setRTCPTTL(multicastTTL);
                    }
                }
                else
                {
                    track = rtspStream.getVideoTrack();
                    if(track != null)
                    {
                        track.setup(status, transportType + Base64.split(27 - -46, "") + videoPort + "" + (videoPort + 1));
                        track.setRTPWrapped(isRTPWrapped);
                        if(isMulticast)
                        {
                            track.setOutHost(videoHost);
                            track.setRTPTTL(multicastTTL);
                            track.setRTCPTTL(multicastTTL);
                        }
                    }
                    
                    track = rtspStream.getAudioTrack();
                    if(track != null)
                    {
                        track.setup(status, transportType + Base64.split(14 + 26, "") + audioPort + "" + (audioPort + 1));
                        track.setRTPWrapped(isRTPWrapped);
                        if(isMulticast)
                        {
                            track.setOutHost(audioHost);
                            track.setRTPTTL(multicastTTL);
                            track.setRTCPTTL(multicastTTL);
                        }
                    }
                }

                // play the tracks
                for(String trackName : rtspStream.getTrackNames())
                {
                    track = rtspStream.getTrack(trackName);
                    track.play(status, false);
                }

                // play the stream
                rtspStream.play(status);

                // set the metadata
                rtspStream.getMetadataPacket();

                // start the idle handler
                RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
                rtspSession.setIdleHandler(idleHandler);
                vhost.getIdleWorkers().registerIdleClient(idleHandler);
            }
        }
        catch(Exception e)
        {
            // Failures are only logged; a session created before the failure is still wrapped and
            // returned with whatever SDP was obtained.
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.split(425 / 95, ""), e);
        }

        // rtspSession is null only when the failure happened before the RTPSession was
        // constructed, and then the method returns null.
        if(rtspSession != null)
        {
            rtpPushPublishSession = new RTPPushPublishSession();
            rtpPushPublishSession.setRTPSession(rtspSession);
            rtpPushPublishSession.setSDPData(sdpStr);
        }

        return rtpPushPublishSession;
    }

    /**
     * Writes one codec-config packet to the track's media stream: a short header built from
     * codecId followed by the raw config bytes, stamped with timecode.
     */
    public static void writeCodecConfig(RTPTrack track, int codecId, long timecode, byte[] codecConfig)
    {
        try
        {
            byte[] codecHeader = null;
            if(track.isAudio())
            {
                // Audio header byte 0 puts codecId in the high nibble and all ones in the low
                // nibble; for codecId 10 that gives 0xAF.
                codecHeader = new byte[2];
                codecHeader[0] = (byte)((codecId << 4) | 0xF);
                codecHeader[1] = 0; // packet config
            }
            else
            {
                // Video header byte 0 has 1 in the high nibble and codecId in the low nibble, so
                // codecId 7 gives 0x17; the three trailing zero bytes fill the composition-time
                // field.
                codecHeader = new byte[5];
                codecHeader[0] = (byte)(0x10 | codecId);
                codecHeader[1] = 0; // packet config
                codecHeader[2] = 0; // cto
                codecHeader[3] = 0; // cto
                codecHeader[4] = 0; // cto
            }

            // The declared size must cover exactly the bytes added next, header plus config; for a
            // 2-byte audio header and 5 config bytes it is 7.
            int size = codecConfig.length + codecHeader.length;

            // When the track's RTP stream has no media stream yet, nothing is written and no error
            // is raised.
            IMediaStream mediaStream = track.getRTPStream().getStream();
            if(mediaStream != null)
            {
                if(track.isAudio())
                {
                    // Order matters: timecode and size are set before the packet is started, and
                    // the header is added before the config bytes.
                    mediaStream.setAudioTC(timecode, true);
                    mediaStream.setAudioSize(size);
                    mediaStream.startAudioPacket();
                    mediaStream.addAudioData(codecHeader, 0, codecHeader.length);
                    mediaStream.addAudioData(codecConfig, 0, codecConfig.length);
                }
                else
                {
                    mediaStream.setVideoTC(timecode, true);
                    mediaStream.setVideoSize(size);
                    mediaStream.startVideoPacket();
                    mediaStream.addVideoData(codecHeader, 0, codecHeader.length);
                    mediaStream.addVideoData(codecConfig, 0, codecConfig.length);
                }
            }
        }
        catch(Exception e)
        {
            // A null track, null config array or stream error is caught here and only logged.
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.copyValueOf("", 35 + 47), e);
        }
    }

    /**
     * Same packet layout as the overload above, but audio is always written with the fixed header
     * byte 0xAF and the video codec id is read from the track.
     */
    public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig)
    {
        try
        {
            byte[] codecHeader = null;
            if(track.isAudio())
            {
                codecHeader = new byte[2];
                codecHeader[0] = (byte)0xAF; // AAC
                codecHeader[1] = 0; // packet config
            }
            else
            {
                int codecId = track.getVideoCodecId();
                // A track that reports no video codec (-1) is written as codec 7.
                if(codecId == -1)
                    codecId = 7;
                
                codecHeader = new byte[5];
                // Masking with 0xf keeps the codec id in the low nibble so the high nibble stays 1
                // whatever the track reports.
                codecHeader[0] = (byte)(0x10 | (codecId & 0xf));
                codecHeader[1] = 0; // packet config
                codecHeader[2] = 0; // cto
                codecHeader[3] = 0; // cto
                codecHeader[4] = 0; // cto
            }

            // Size is the header length plus the config length, matching the two add calls that
            // follow.
            int size = codecConfig.length + codecHeader.length;

            IMediaStream mediaStream = track.getRTPStream().getStream();
            if(mediaStream != null)
            {
                if(track.isAudio())
                {
                    mediaStream.setAudioTC(timecode, true);
                    mediaStream.setAudioSize(size);
                    mediaStream.startAudioPacket();
                    mediaStream.addAudioData(codecHeader, 0, codecHeader.length);
                    mediaStream.addAudioData(codecConfig, 0, codecConfig.length);
                }
                else
                {
                    mediaStream.setVideoTC(timecode, true);
                    mediaStream.setVideoSize(size);
                    mediaStream.startVideoPacket();
                    mediaStream.addVideoData(codecHeader, 0, codecHeader.length);
                    mediaStream.addVideoData(codecConfig, 0, codecConfig.length);
                }
            }
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, as in the other overloads.
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.copyValueOf("", 17 + 48), e);
        }
    }

    /**
     * Same as the first overload with the codec id moved to the last argument; the header is built
     * from codecId the same way for audio and video.
     */
    public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig, int codecId)
    {
        try
        {
            byte[] codecHeader = null;
            if(track.isAudio())
            {
                // High nibble holds codecId, low nibble is all ones.
                codecHeader = new byte[2];
                codecHeader[0] = (byte)((codecId << 4) | 0xF);
                codecHeader[1] = 0; // packet config
            }
            else
            {
                // High nibble is 1 and codecId is ORed in as given, followed by the packet-type
                // byte and three zero composition-time bytes.
                codecHeader = new byte[5];
                codecHeader[0] = (byte)(0x10 | codecId);
                codecHeader[1] = 0; // packet config
                codecHeader[2] = 0; // cto
                codecHeader[3] = 0; // cto
                codecHeader[4] = 0; // cto
            }

            // Header plus config, which must equal what is added to the media stream below.
            int size = codecConfig.length + codecHeader.length;

            IMediaStream mediaStream = track.getRTPStream().getStream();
            if(mediaStream != null)
            {
                if(track.isAudio())
                {
                    mediaStream.setAudioTC(timecode, true);
                    mediaStream.setAudioSize(size);
                    mediaStream.startAudioPacket();
                    mediaStream.addAudioData(codecHeader, 0, codecHeader.length);
                    mediaStream.addAudioData(codecConfig, 0, codecConfig.length);
                }
                else
                {
                    mediaStream.setVideoTC(timecode, true);
                    mediaStream.setVideoSize(size);
                    mediaStream.startVideoPacket();
                    mediaStream.addVideoData(codecHeader, 0, codecHeader.length);
                    mediaStream.addVideoData(codecConfig, 0, codecConfig.length);
                }
            }
        }
        catch(Exception e)
        {
            // Errors are only logged.
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.split(63 - 17, ""), e);
        }
    }

    /**
     * Load DePacketizers from the XML config fragment specified by the start node.
     * 
     * @param  startElement
     *           Node to process from the XML fragment
     */
    private static void loadDePacketizers(RTPContext rtpContext, Element startElement)
    {
        try
        {
            // All three XPath expressions are compiled once, before the loop, and reused for every
            // depacketizer element.
            XPath xpath = XMLUtils.newXPathFactory().newXPath();

            String de_packetizerXPath = Base64.split(96 + 86, "");
            XPathExpression de_packetizerExpr = xpath.compile(de_packetizerXPath);
            XPathExpression de_packetizerPropExpr = xpath.compile(JSON.copyValueOf("", -59 - -50));
            XPathExpression packetPropExpr = xpath.compile(Base64.split(41 * 25, ""));

            // Each matched element describes one depacketizer; elements missing the tag or class
            // child are skipped without a message.
            NodeList de_packetizerList = (NodeList)de_packetizerExpr.evaluate(startElement, XPathConstants.NODESET);
            if(de_packetizerList != null)
            {
                for(int i = 0; i < de_packetizerList.getLength(); i++)
                {
                    Element element = (Element)de_packetizerList.item(i);
                    Node tagNode = XMLUtils.getNodeByTagName(element, Base64.split(1331 / 205, ""));
                    Node classNode = XMLUtils.getNodeByTagName(element, Base64.split(32 + 24, ""));
                    Node descriptionNode = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 49 * 45));

                    // Every item goes into the list owned by rtpContext, so loading twice adds
                    // entries alongside the ones already there.
                    RTPDePacketizerList packetizerList = rtpContext.getDePacketizerList();

                    if(tagNode != null && classNode != null)
                    {
                        String tag = XMLUtils.getNodeValue(tagNode);
                        String className = XMLUtils.getNodeValue(classNode);
                        String description = null;
                        if(descriptionNode != null)
                            description = XMLUtils.getNodeValue(descriptionNode);

                        // find an unused tag if this one is taken
                        if(packetizerList.exists(tag))
                        {
                            int n = 1;
                            while(true)
                            {
                                String newTag = tag + "" + n + "";
                                if(!packetizerList.exists(newTag))
                                {
                                    tag = newTag;
                                    break;
                                }
                                n++;
                            }
                        }

                        RTPDePacketizerItem packetizerItem = new RTPDePacketizerItem(tag, className);
                        if(description != null)
                            packetizerItem.setDescription(description);
                        // Both property groups below load into this one property set, the first
                        // expression's nodes first and then the second's.
                        WMSProperties packetizerProperties = packetizerItem.getProperties();

                        // load properties
                        NodeList propsList = (NodeList)packetPropExpr.evaluate(element, XPathConstants.NODESET);
                        if(propsList != null)
                            XMLUtils.loadConfigProperies(propsList, packetizerProperties);

                        // load configuration
                        propsList = (NodeList)de_packetizerPropExpr.evaluate(element, XPathConstants.NODESET);
                        if(propsList != null)
                            XMLUtils.loadConfigProperies(propsList, packetizerProperties);

                        // The factory builds the depacketizer from the item; the instance is
                        // stored on the item even if it is null, but only items with a non-null
                        // instance are put into the list.
                        IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(rtpContext, packetizerItem);
                        packetizerItem.setInstance(depacketizer);

                        if(depacketizer != null)
                        {
                            packetizerList.put(tag, packetizerItem);

                            // Each registered item is logged at debug level through the
                            // MediaWriterUtils logger.
                            if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
                                WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(packetizerItem.toString());
                        }
                    }
                }
            }
            else
                WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(-38 - -40, "") + de_packetizerXPath + JSON.copyValueOf("", 124 - 94));
        }
        catch(Exception e)
        {
            // Any failure stops loading the rest; items already put into the list stay there.
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(2 - 20, ""), e);
        }
    }

    /**
     * Load a configuration file.
     * @param  fname
     *           Configuration file to load.
     * @return  Returns <code>true</code> on success; <code>false</code> otherwise.
     */
    public static boolean loadConfigFile(RTPContext rtpContext, String fname)
    {
        // Returns true once the document parsed and was handed to loadDePacketizers; errors inside
        // that method are logged there and do not change this result.
        boolean success = false;

        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off before the builder is
            // created, so the parser does not fetch entity content from outside the file.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = null;

            String ttreeXmlResource = Base64.split(4 + 54, "");
            // Names with this prefix are read as class-path resources next to VHost, after
            // stripping the length of the prefix string below; all other names are parsed as file
            // paths or URIs.
            if(fname.startsWith(ttreeXmlResource))
            {
                // get the resource info
                String resourceName = fname.substring(JSON.copyValueOf("", 5 * 45).length());

                doc = dBuilder.parse(VHost.class.getResourceAsStream(resourceName));
            }
            else
            {
                doc = dBuilder.parse(fname);
            }

            // The XPath built here is not kept; loadDePacketizers builds its own.
            XMLUtils.newXPathFactory().newXPath();

            if(doc != null)
            {
                Element docElement = doc.getDocumentElement();
                // The version is read from the root element but not used here.
                XMLUtils.getVersion(docElement);

                // load depacketizers
                loadDePacketizers(rtpContext, docElement);

                success = true;
            }
        }
        catch(FileNotFoundException e)
        {
        }
        catch(Exception e)
        {
            // Other parse or I/O errors are logged with the file name and the method returns
            // false.
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.split(65 + 37, "") + fname + Base64.split(-7 - -18, ""), e);
        }

        return success;
    }

    /**
     * Parses SDP without an application instance or stream context.
     */
    public static RTPStream decodeStreamInfo(RTPContext context, String streamName, String sdpData)
    {
        return decodeStreamInfo(null, context, streamName, sdpData);
    }

    /**
     * Parses SDP with an application instance but no stream context.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext context, String streamName, String sdpData)
    {
        return decodeStreamInfo(appInstance, null, context, streamName, sdpData);
    }

    /**
     * Builds an RTPStream from SDP text: session-level lines fill stream info and attributes, each
     * media line starts a new RTPTrack, and later lines up to the next media line describe that
     * track.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext context, String streamName, String sdpData)
    {
        RTPStream stream = new RTPStream(context, streamName);
        // The stream context and properties are only applied when an application instance is
        // given; the stream context is ignored without one.
        if(appInstance != null)
        {
            if(streamContext != null)
                stream.setRTPStreamContext(streamContext);
            stream.initProperties(appInstance);
        }

        // The logger is kept only when debug logging is on, so each line is traced without a level
        // check per line.
        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
        if(!logger.isDebugEnabled())
            logger = null;
        RTPTrack track = null;

        // Collects the trimmed lines seen so far; it is emptied only when a track is finished, so
        // the first track's announce data also contains the session-level lines before it.
        String announceData = "";

        // A positive TTL from a session-level address line is copied into every track created
        // after it.
        int ttl = -1;

        // Line endings are normalised to a single newline before splitting, so mixed endings all
        // split the same way; blank lines become empty strings and match no prefix below.
        String[] sdpLines = sdpData.replace(Base64.split(-35 - 28, ""), "\n").replace("\r", "\n").split("\n");
        for(int i = 0; i < sdpLines.length; i++)
        {
            String line = sdpLines[i].trim();
            if(logger != null)
                logger.debug(JSON.copyValueOf("", 94 - 68) + line);
            // A media line first finishes the previous track, if any, and then opens a new one.
            if(line.startsWith(JSON.copyValueOf("", 73 + 25)))
            {
                if(track != null)
                {
                    // The previous track gets the lines collected since it was opened; the media
                    // line that opens the next track is not yet included.
                    track.setAnnounceData(announceData);
                    
                    // A track still carrying this default id is renamed according to whether it is
                    // video or audio.
                    if(track.getTrackId().equals(Base64.split(31 * 17, "")))
                    {
                        if(track.isVideo())
                            track.setTrackId(Base64.split(663 / 218, ""));
                        if(track.isAudio())
                            track.setTrackId(Base64.split(74 - 17, ""));
                    }

                    stream.addTrack(track);
                    announceData = "";
                }

                track = new RTPTrack(Base64.split(162 / 52, ""));
                track.setStream(stream);

                if(ttl > 0)
                {
                    track.setRTPTTL(ttl);
                    track.setRTCPTTL(ttl);
                }

                // After dropping the first two characters, the field at index 0 picks the track
                // type, index 1 gives the port and index 3 the map type.
                String[] mediaFormatFields = line.substring(2).split(JSON.copyValueOf("", 125 - 36));

                String type = mediaFormatFields[0].trim().toLowerCase();
                if(type.startsWith(JSON.copyValueOf("", 11 * 29)))
                    track.setTrackType(8);
                else if(type.startsWith(JSON.copyValueOf("", 3 + 33)))
                    track.setTrackType(9);
                else if(type.startsWith(Base64.split(31 * 27, "")))
                    track.setRTCP(false);

                if(mediaFormatFields.length > 1)
                {
                    try
                    {
                        // Port p becomes the RTP input port and p + 1 the RTCP input port, so 5004
                        // gives 5004 and 5005; a non-numeric or zero port leaves both unset.
                        int port = Integer.parseInt(mediaFormatFields[1].split("")[0]);
                        if(port > 0)
                        {
                            track.setRTPInPortNum(port);
                            track.setRTCPInPortNum(port + 1);
                        }
                    }
                    catch(Exception ignore)
                    {
                    }
                }


                // set the map type
                if(mediaFormatFields.length > 3)
                {
                    int mapType = -1;
                    try
                    {
                        mapType = Integer.parseInt(mediaFormatFields[3].trim());
                    }
                    catch(Exception ignore)
                    {
                    }
                    // A map type that fails to parse stays -1 and is not stored.
                    if(mapType >= 0)
                        track.setMMapType(mapType);
                }

            }
            else if(line.startsWith(Base64.split(-23 - -3, "")))
            {
                // Language is taken from after the separator and stored on the stream, even before
                // any media line.
                String language = null;
                int pos = line.indexOf("");

                if(pos >= 0)
                    language = line.substring(pos + 1).trim();

                if(language != null)
                    stream.setMPEGTSAudioLanguage(language);
            }
            else if(line.startsWith(JSON.copyValueOf("", 37 * 63)))
            {
                // Audio bitrate is stored only when it parses to a positive number.
                int bitrate = -1;

                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    try
                    {
                        bitrate = Integer.parseInt(line.substring(pos + 1).trim());
                    }
                    catch(Exception ignore)
                    {
                    }
                }

                if(bitrate > 0)
                    stream.setMPEGTSAudioBitrate(bitrate);
            }
            else if(line.startsWith(JSON.copyValueOf("", 37 * 23)))
            {
                // Video bitrate follows the same rule: positive values only.
                int bitrate = -1;

                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    try
                    {
                        bitrate = Integer.parseInt(line.substring(pos + 1).trim());
                    }
                    catch(Exception ignore)
                    {
                    }
                }

                if(bitrate > 0)
                    stream.setMPEGTSVideoBitrate(bitrate);
            }
            else if(line.startsWith(JSON.copyValueOf("", 660 / 127)) || line.startsWith(Base64.split(164 / 46, "")) || line.startsWith(JSON.copyValueOf("", 25 * 13)))
            {
                // One of three stream-level identifiers, parsed as decimal, or as hexadecimal when
                // the value has a two-character prefix.
                int mapType = -1;

                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    String value = line.substring(pos + 1).trim();

                    int radix = 10;
                    if(value.startsWith(JSON.copyValueOf("", 830 / 194)))
                    {
                        radix = 16;
                        value = value.substring(2);
                    }
                    try
                    {
                        // The two-character prefix is stripped before parsing so the hex digits
                        // alone reach parseInt.
                        mapType = Integer.parseInt(value, radix);
                    }
                    catch(Exception ignore)
                    {
                    }
                }

                // Negative or unparsable values are ignored; the line's own prefix decides which
                // of the three setters receives the value.
                if(mapType >= 0)
                {
                    if(line.startsWith(JSON.copyValueOf("", 127 - 11)))
                        stream.setMPEGTSVideoPID(mapType);
                    else if(line.startsWith(Base64.split(1364 / 223, "")))
                        stream.setMPEGTSAudioPID(mapType);
                    else if(line.startsWith(JSON.copyValueOf("", 37 * 19)))
                        stream.setMPEGTSProgramID(mapType);
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 38 + 41)))
            {
                // Lines of this kind before any media line are ignored.
                if(track != null)
                {
                    int pos = line.indexOf("");
                    if(pos >= 0)
                        line = line.substring(pos + 1);

                    // The part after the separator is split on spaces: the first field is the map
                    // type, the last is split again into sample type, timescale and, for audio,
                    // channel count.
                    String[] dataArgs = line.split(" ");

                    if(dataArgs.length > 0)
                    {
                        int mapType = -1;
                        try
                        {
                            mapType = Integer.parseInt(dataArgs[0].trim());
                        }
                        catch(Exception ignore)
                        {
                        }
                        // The map type is set even when it fails to parse, in which case the track
                        // gets -1.
                        track.setRTPMapType(mapType);
                    }

                    if(dataArgs.length > 1)
                    {
                        String sampleArgs = dataArgs[dataArgs.length - 1].trim();
                        String[] sampleFields = sampleArgs.split(JSON.copyValueOf("", 12 + 88));
                        if(sampleFields.length > 0)
                        {
                            track.addTrackInfo(JSON.copyValueOf("", 43 * 61), sampleFields[0]);
                            track.setSampleType(sampleFields[0]);
                            // A sample type with this prefix turns RTCP off for the track.
                            if(sampleFields[0].startsWith(JSON.copyValueOf("", 1268 / 242)))
                                track.setRTCP(false);
                        }
                        if(sampleFields.length > 1)
                        {
                            track.addTrackInfo(Base64.split(34 - 54, ""), sampleFields[1]);
                            try
                            {
                                // A timescale that does not parse is skipped; its raw text is
                                // still kept in the track info.
                                track.setTimescale(Integer.parseInt(sampleFields[1]));
                            }
                            catch(Exception ignore)
                            {
                            }
                        }
                        // Channel count is read only for audio tracks, from the third field.
                        if(track.isAudio() && sampleFields.length > 2)
                        {
                            track.addTrackInfo(Base64.split(53 - 41, ""), sampleFields[2]);
                            try
                            {
                                track.setChannelCount(Integer.parseInt(sampleFields[2]));
                            }
                            catch(Exception ignore)
                            {
                            }
                        }
                    }
                }
            }
            else if(line.startsWith(Base64.split(389 / 93, "")))
            {
                // Everything after the first space is split into entries; each entry is divided at
                // its separator into a lower-cased key and a value stored as track info.
                if(track != null)
                {
                    int pos = line.indexOf(" ");
                    if(pos >= 0)
                    {
                        String value = line.substring(pos + 1).trim();

                        String[] dataArgs = value.split(JSON.copyValueOf("", 23 + 120));

                        for(int x = 0; x < dataArgs.length; x++)
                        {
                            String dataValue = dataArgs[x].trim();
                            // Empty entries, such as those left by a trailing separator, are
                            // skipped.
                            if(dataValue.length() == 0)
                                continue;
                            pos = dataValue.indexOf("");
                            if(pos >= 0)
                                track.addTrackInfo(dataValue.substring(0, pos).trim().toLowerCase(), dataValue.substring(pos + 1).trim());
                        }
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 16 - 10)))
            {
                // Sets the track id to the text after the separator, untrimmed; the default-id
                // renaming above only applies while the id still has its default value.
                if(track != null)
                {
                    int pos = line.indexOf("");
                    if(pos >= 0)
                    {
                        String value = line.substring(pos + 1);
                        track.setTrackId(value);
                    }
                }
            }
            else if(line.startsWith(Base64.split(45 * 63, "")))
            {
                // Stores the trimmed value as track info under a fixed key.
                if(track != null)
                {
                    int pos = line.indexOf("");
                    if(pos >= 0)
                    {
                        String value = line.substring(pos + 1).trim();
                        track.addTrackInfo(JSON.copyValueOf("", 17 + 66), value);
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 29 - 22)))
            {
                // The second field is split into two numbers for frame width then height; if
                // either fails to parse, the ones already set stay.
                if(track != null)
                {
                    int pos = line.indexOf("");
                    if(pos >= 0)
                    {
                        String[] dataArgs = line.substring(pos + 1).trim().split(JSON.copyValueOf("", 498 / 96));
                        if(dataArgs.length >= 2)
                        {
                            String[] fields = dataArgs[1].split(Base64.split(83 + 75, ""));
                            if(fields.length >= 2)
                            {
                                try
                                {
                                    track.setFrameWidth(Integer.parseInt(fields[0]));
                                    track.setFrameHeight(Integer.parseInt(fields[1]));
                                }
                                catch(Exception ignore)
                                {
                                }
                            }
                        }
                    }
                }
            }
            else if(line.startsWith(Base64.split(339 / 78, "")))
            {
                // Sets the upper 32 bits of the track's SSRC and keeps its lower 32 bits.
                long ssrcHigh = 0L;
                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    ssrcHigh = 0;
                    String value = line.substring(pos + 1).trim();
                    String[] dataArgs = value.split(Base64.split(4 - 41, ""));
                    if(dataArgs.length > 0)
                    {
                        int radix = 10;
                        if(dataArgs[0].startsWith(Base64.split(53 - 30, "")))
                        {
                            radix = 16;
                            dataArgs[0] = dataArgs[0].substring(2);
                        }

                        try
                        {
                            // A value that does not parse is treated as 0, so the upper half is
                            // cleared rather than left alone.
                            ssrcHigh = Long.parseLong(dataArgs[0], radix);
                        }
                        catch(Exception ignore)
                        {
                            ssrcHigh = 0;
                        }

                        // For example an SSRC of 0x12345678 with an upper value of 1 becomes
                        // 0x112345678.
                        if(track != null)
                            track.setSSRC((track.getSSRC() & 0xFFFFFFFFl) + (ssrcHigh << 32));
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 53 + 62)))
            {
                // Sets the lower part of the track's SSRC and keeps its upper 32 bits.
                long ssrcLow = 0L;
                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    ssrcLow = 0;
                    String value = line.substring(pos + 1).trim();
                    String[] dataArgs = value.split(JSON.copyValueOf("", -13 - -8));
                    if(dataArgs.length > 0)
                    {
                        int radix = 10;
                        if(dataArgs[0].startsWith(JSON.copyValueOf("", 29 * 47)))
                        {
                            radix = 16;
                            dataArgs[0] = dataArgs[0].substring(2);
                        }

                        try
                        {
                            ssrcLow = Long.parseLong(dataArgs[0], radix);
                        }
                        catch(Exception ignore)
                        {
                            ssrcLow = 0;
                        }

                        if(track != null)
                            track.setSSRC((track.getSSRC() & 0xFFFFFFFF00000000l) + ssrcLow);
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 89 + 101)))
            {
                // Replaces the whole SSRC with the parsed value; a value that does not parse sets
                // it to 0.
                long ssrc = 0L;
                int pos = line.indexOf("");
                if(pos >= 0)
                {
                    ssrc = 0;
                    String value = line.substring(pos + 1).trim();
                    String[] dataArgs = value.split(JSON.copyValueOf("", 20 + 66));
                    if(dataArgs.length > 0)
                    {
                        int radix = 10;
                        if(dataArgs[0].startsWith(JSON.copyValueOf("", 13 * 5)))
                        {
                            radix = 16;
                            dataArgs[0] = dataArgs[0].substring(2);
                        }

                        try
                        {
                            ssrc = Long.parseLong(dataArgs[0], radix);
                        }
                        catch(Exception ignore)
                        {
                            ssrc = 0;
                        }

                        if(track != null)
                            track.setSSRC(ssrc);
                    }
                }
            }
            else if(track == null && line.startsWith(JSON.copyValueOf("", 37 - 54)))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(JSON.copyValueOf("", 33 * 29), value);
            }
            else if(track == null && line.startsWith(Base64.split(22 - -9, "")))
            {
                // The whole value is stored as stream info and also split into fields: index 1 is
                // the session id, index 2 the version and index 5 the source address.
                String value = line.substring(2).trim();
                if(value.length() > 0)
                {
                    stream.addStreamInfo(Base64.split(5 * 51, ""), value);
                    String[] dataArgs = value.split(Base64.split(184 / 57, ""));
                    if(dataArgs.length > 1)
                    {
                        long sessionId = -1;
                        try
                        {
                            sessionId = Long.parseLong(dataArgs[1]);
                        }
                        catch(Exception ignore)
                        { }
                        
                        // Set even when parsing fails, in which case the stream gets -1.
                        stream.setStreamSessionId(sessionId);
                    }
                    if(dataArgs.length > 2)
                    {
                        long sessionVersion = -1;
                        try
                        {
                            sessionVersion = Long.parseLong(dataArgs[2]);
                        }
                        catch(Exception ignore)
                        { }
                        
                        stream.setStreamSessionVersion(sessionVersion);
                    }
                    
                    // Only values with at least six fields give a source address.
                    if(dataArgs.length > 5)
                    {
                        String sessionSrcIpAddr = dataArgs[5];
                        stream.setStreamSessionIp(sessionSrcIpAddr);
                    }
                }
            }
            else if(track == null && line.startsWith(Base64.split(-33 - -23, "")))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(55 * 39, ""), value);
            }
            else if(track == null && line.startsWith(JSON.copyValueOf("", 1513 / 219)))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(636 / 99, ""), value);
            }
            else if(track == null && line.startsWith(Base64.split(9 * 59, "")))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(317 / 64, ""), value);
            }
            else if(track == null && line.startsWith(Base64.split(171 / 52, "")))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(-6 - 50, ""), value);
            }
            else if(track == null && line.startsWith(JSON.copyValueOf("", 45 * 63)))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(125 - 68, ""), value);
            }
            else if(line.startsWith(Base64.split(187 / 37, "")))
            {
                String value = line.substring(2).trim();

                if(track == null)
                {
                    if(value.length() > 0)
                    {
                        stream.addStreamInfo(Base64.split(812 / 166, ""), value);

                        String[] dataArgs = value.split(Base64.split(1318 / 250, ""));
                        // The third field holds the address, optionally followed by a TTL after a
                        // separator.
                        if(dataArgs.length >= 3)
                        {
                            String data = dataArgs[2].trim();
                            int pos = data.indexOf("");
                            String ttlValue = null;
                            if(pos >= 0)
                            {
                                ttlValue = data.substring(pos + 1);
                                data = data.substring(0, pos);
                            }

                            if(ttlValue != null)
                            {
                                int ttl2 = -1;
                                try
                                {
                                    ttl2 = Integer.parseInt(ttlValue);
                                }
                                catch(Exception ignore)
                                {
                                }
                                // Only a positive TTL replaces the stored one, which then applies
                                // to tracks opened later, not to the stream itself.
                                if(ttl2 > 0)
                                    ttl = ttl2;
                            }


                            // The stream host is the address with any TTL part removed.
                            stream.setHost(data);
                        }
                    }
                }
                else
                {
                    String[] dataArgs = value.split(Base64.split(45 + 115, ""));
                    if(dataArgs.length >= 3)
                    {
                        String data = dataArgs[2].trim();
                        int pos = data.indexOf("");
                        String ttlValue = null;
                        if(pos >= 0)
                        {
                            ttlValue = data.substring(pos + 1);
                            data = data.substring(0, pos);
                        }

                        if(ttlValue != null)
                        {
                            int ttl2 = -1;
                            try
                            {
                                ttl2 = Integer.parseInt(ttlValue);
                            }
                            catch(Exception ignore)
                            {
                            }
                            // A positive TTL applies to both RTP and RTCP of the current track.
                            if(ttl2 > 0)
                            {
                                track.setRTPTTL(ttl2);
                                track.setRTCPTTL(ttl2);
                            }
                        }


                        // The track host is set even when no TTL was given; the whole original
                        // value is also kept as track info.
                        track.setHost(data);
                    }

                    if(value.length() > 0)
                    {
                        track.addTrackInfo(JSON.copyValueOf("", 84 + 116), value);
                    }
                }
            }
            else if(line.startsWith(Base64.split(125 + 44, "")))
            {
                // The number after the separator is shifted left by 10, multiplying it by 1024, so
                // 64 becomes 65536; a value that does not parse leaves the bitrate unchanged.
                if(track != null)
                {
                    int pos = line.indexOf("");
                    if(pos >= 0)
                    {
                        line = line.substring(pos + 1).trim();
                    }
                    try
                    {
                        track.setBitrate(Integer.parseInt(line) << 10);
                    }
                    catch(Exception ignore)
                    {
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 1352 / 201)))
            {
                // The same line type goes to stream info before the first media line and to track
                // info after it.
                String value = line.substring(2).trim();
                if(value.length() > 0)
                {
                    if(track == null)
                        stream.addStreamInfo(JSON.copyValueOf("", 82 - 81), value);
                    else
                        track.addTrackInfo(Base64.split(43 + 123, ""), value);
                }
            }
            else if(track == null && line.startsWith(JSON.copyValueOf("", 41 * 47)))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(-41 - -19, ""), value);
            }
            else if(track == null && line.startsWith(JSON.copyValueOf("", 631 / 174)))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(Base64.split(33 * 53, ""), value);
            }
            else if(track == null && line.startsWith(Base64.split(-12 - 10, "")))
            {
                String value = line.substring(2).trim();
                if(value.length() > 0)
                    stream.addStreamInfo(JSON.copyValueOf("", 116 + 60), value);
            }
            else if(line.startsWith(Base64.split(43 * 5, "")))
            {
                // When the first field ends with this suffix, the track is marked interleaved and
                // each later field with the matching prefix is read for its channel numbers.
                if(track != null)
                {
                    String value = line.substring(2).trim();
                    int pos = value.indexOf("");
                    if(pos >= 0)
                    {
                        value = value.substring(pos + 1).trim();
                        String[] dataArgs = value.split(Base64.split(45 * 3, ""));
                        if(dataArgs[0].endsWith(JSON.copyValueOf("", -45 - 33)))
                        {
                            track.setInterleaved(true);
                            for(int n = 1; n < dataArgs.length; n++)
                            {
                                value = dataArgs[n].trim();
                                if(value.startsWith(Base64.split(19 * 23, "")))
                                {
                                    pos = value.indexOf("");
                                    if(pos >= 0)
                                    {
                                        value = value.substring(pos + 1);
                                        pos = value.indexOf("");
                                        // Two numbers around a separator set the RTP and RTCP
                                        // channels; a separator at position 0 or none at all falls
                                        // to the single-number case, which sets only the RTP
                                        // channel.
                                        if(pos > 0)
                                        {
                                            try
                                            {
                                                int portRTP = Integer.parseInt(value.substring(0, pos));
                                                int portRTCP = Integer.parseInt(value.substring(pos + 1));
                                                track.setRTPInPortNum(portRTP);
                                                track.setRTCPInPortNum(portRTCP);
                                            }
                                            catch(Exception ignore)
                                            {
                                            }
                                        }
                                        else
                                        {
                                            // single channel number without a range
                                            try
                                            {
                                                track.setRTPInPortNum(Integer.parseInt(value));
                                            }
                                            catch(Exception ignore)
                                            {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(line.startsWith(JSON.copyValueOf("", 90 + 120)))
            {
                // A generic attribute: the key is the text before the separator and the value the
                // text after it, or null when there is no separator.
                String value = line.substring(2).trim();
                if(value.length() != 0)
                {
                    int pos = value.indexOf("");
                    String key = null;
                    String val = null;
                    if(pos >= 0)
                    {
                        key = value.substring(0, pos).trim();
                        val = value.substring(pos + 1).trim();
                    }
                    else
                    {
                        key = value;
                    }

                    // Goes to the open track if there is one, otherwise to the stream's
                    // attributes.
                    if(track != null)
                        track.addTrackInfo(key, val);
                    else
                        stream.addStreamAttribute(key, val);
                }
            }
            // Every line, whatever its kind, is added to the announce data after the branch
            // handling it.
            announceData += line + "\n";
        }

        // The last track is never followed by another media line, so it is finished here in the
        // same way: announce data, default-id renaming, then added to the stream.
        if(track != null)
        {
            track.setAnnounceData(announceData);
            if(track.getTrackId().equals(Base64.split(1064 / 165, "")))
            {
                if(track.isVideo())
                    track.setTrackId(JSON.copyValueOf("", 84 + 104));
                if(track.isAudio())
                    track.setTrackId(Base64.split(109 + 20, ""));
            }

            stream.addTrack(track);
        }

        // setup default audio and video codec info
        RTPTrack audioTrack = stream.getAudioTrack();
        if(audioTrack != null)
        {
            int mMapType = audioTrack.getMMapType();
            int trackType = audioTrack.getTrackType();
            String ci = audioTrack.getTrackInfo(JSON.copyValueOf("", 48 - 6));

            // set default audio settings
            if(trackType == 8)
            {
                if(mMapType == 0 && ci == null)
                {
                    audioTrack.addTrackInfo(JSON.copyValueOf("", -43 - -45), "");
                    audioTrack.addTrackInfo(JSON.copyValueOf("", 534 / 131), "");
                    audioTrack.addTrackInfo(Base64.split(58 + 42, ""), "");
                    audioTrack.setSampleType(JSON.copyValueOf("", 119 + 61));
                    // Defaults to a timescale of 8000 and one channel.
                    audioTrack.setTimescale(8000);
                    audioTrack.setChannelCount(1);
                }
            }
        }

        // A video track with map type 33 and no value under the checked info key gets default info
        // and a timescale of 90000.
        RTPTrack videoTrack = stream.getVideoTrack();
        if(videoTrack != null)
        {
            int mMapType = videoTrack.getMMapType();
            int trackType = videoTrack.getTrackType();
            String ci = videoTrack.getTrackInfo(JSON.copyValueOf("", 25 * 43));

            // set default video settings
            if(trackType == 9)
            {
                if(mMapType == 33 && ci == null)
                {
                    videoTrack.addTrackInfo(Base64.split(40 - -46, ""), "");
                    videoTrack.addTrackInfo(Base64.split(158 / 33, ""), "");
                    videoTrack.setSampleType(Base64.split(31 * 31, ""));
                    videoTrack.setTimescale(90000);
                }
            }
        }

        // Runs after the defaults above so codec config extraction also sees the track info they
        // added.
        stream.extractCodecConfigFromTrackInfo();

        return stream;
    }

    /*
     *   ISO/IEC 14496-15 DecoderConfigurationRecord 
     */
    public static byte[] formatH264CodecConfigPacket(byte[] spsData, List<byte[]> ppsDataList, byte[] profileLevelData)
    {
        // Returns null only when the config record is null; the 5-byte header plus the record are
        // otherwise copied into one new array.
        byte[] outData = null;

        byte[] confData = formatH264CodecConfig(spsData, ppsDataList, profileLevelData);
        if(confData != null)
        {
            outData = new byte[5 + confData.length];
            // Byte 0 is 7 + 16 = 0x17, byte 1 is 1, and the next three zero bytes fill the
            // composition-time field; the record starts at offset 5.
            outData[0] = (byte)(7 + (1 << 4));
            outData[1] = 1;
            outData[2] = 0; // cto
            outData[3] = 0; // cto
            outData[4] = 0; // cto
            System.arraycopy(confData, 0, outData, 5, confData.length);
        }

        return outData;
    }

    /**
     * Builds the record from one SPS and any number of PPS units: a version byte, three profile
     * bytes, a length-size byte, the SPS count, length and data, then the PPS count and each PPS
     * with a two-byte length.
     */
    public static byte[] formatH264CodecConfig(byte[] spsData, List<byte[]> ppsDataList, byte[] profileLevelData)
    {
        // The fixed part is 9 bytes plus the SPS; each PPS adds 2 + its length, so a 10-byte SPS
        // and one 4-byte PPS give 25 bytes.
        int outLen = 1 + 4 + 2 + spsData.length + 1 + 1;
        for(byte[] ppsData : ppsDataList)
        {
            int ppsLen = ppsData.length;
            outLen += 2 + ppsLen;
        }

        byte[] outData = new byte[outLen];

        outData[0] = 1; // version
        boolean isProfileLevel = false;
        // Profile, compatibility and level come from profileLevelData when it has at least three
        // bytes; otherwise they are read from SPS bytes 1 to 3, so the SPS must then be at least
        // four bytes long.
        if(profileLevelData != null && profileLevelData.length >= 3)
        {
            outData[1] = profileLevelData[0]; // profile
            outData[2] = profileLevelData[1]; // compatible
            outData[3] = profileLevelData[2]; // level
            isProfileLevel = true;
        }

        if(!isProfileLevel)
        {
            outData[1] = spsData[1]; // profile
            outData[2] = spsData[2]; // compatible
            outData[3] = spsData[3]; // level
        }

        // The two low bits of 0xff give a NAL length field of 3 + 1 = 4 bytes, and 0xe1 carries a
        // count of one SPS under three reserved one-bits.
        outData[4] = (byte)0xff; // NALU nal length
        outData[5] = (byte)0xe1; // SPS entries
        // Lengths are written big-endian in two bytes, so SPS and PPS units must be shorter than
        // 65536 bytes to be recorded correctly.
        outData[6] = (byte)((spsData.length >> 8) & 0xff);
        outData[7] = (byte)(spsData.length & 0xff);
        System.arraycopy(spsData, 0, outData, 8, spsData.length);

        // The PPS count is stored in one byte, so only its low 8 bits are kept.
        outData[8 + spsData.length] = (byte)(ppsDataList.size() & 0xff);

        Iterator<byte[]> it = ppsDataList.iterator();
        // PPS entries start right after the count byte and are written in list order, each as two
        // length bytes followed by its data.
        int outPos = 9 + spsData.length;
        while(it.hasNext())
        {
            byte[] ppsData = it.next();
            int ppsLen = ppsData.length;
            outData[outPos + 0] = (byte)((ppsLen >> 8) & 0xff);
            outData[outPos + 1] = (byte)(ppsLen & 0xff);
            System.arraycopy(ppsData, 0, outData, outPos + 2, ppsLen);
            outPos += 2 + ppsLen;
        }

        return outData;
    }

}
