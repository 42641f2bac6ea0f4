/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, one batch per
 * writePackets call. On the first batch of a file it resumes from the existing file's last
 * timecode and header flags when appending, or else versions or deletes the old file. It then
 * writes a header, either built from the batch's first metadata packet or from
 * FLVUtils.writeHeader. Batches are either passed straight to FLVUtils.writePackets or, when
 * waiting for a video key frame, interleaved and filtered here. Timecode and key frame state
 * carries across calls, so a file's batches must arrive in order, with newFile on the first and
 * finished on the last.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
    /**
     * Supplies the target file, the append setting and the application instance used for
     * notifications; writePackets uses it before any null check.
     */
    protected IMediaStream      parent = null;
    protected MediaWriterItem   mediaWriterItem = null;
    /**
     * Running timecodes shared with FLVUtils. All three slots are seeded with the start timecode
     * on a new file, and outside key frame mode their maximum becomes the duration.
     */
    protected long[]            currentTCs = new long[3];
    protected long              duration = 0;

    protected Map<String, Object>       extraMetadata = new HashMap<String, Object>();
    /**
     * When set and the file is not being appended to, an existing file is handed to
     * FileUtils.versionFile instead of being deleted.
     */
    protected boolean                   versionFile = false;
    protected boolean                   waitForVideoKeyFrame = false;
    protected boolean                   audioWaitForVideoKeyFrame = false;
    /**
     * Set once the first video key frame is written in key frame mode; writePackets never clears
     * it.
     */
    protected boolean                   hitVideoKeyFrame = false;
    protected boolean                   waitForKeyFrameMode = false;
    /**
     * Largest written timecode in key frame mode, used as the duration instead of currentTCs.
     */
    protected long                      waitForKeyDuration = 0;
    protected long                      waitForKeyStartTC = 0;
    /**
     * Set by the first packet of any type that is actually written; writePackets never clears it.
     */
    protected boolean                   hitFirstRealFrame = false;
    /**
     * Pending audio config packet held while audio waits for a key frame, written just before the
     * next audio packet that passes.
     */
    protected AMFPacket                 audioCodecConfig = null;
    protected AMFPacket                 videoCodecConfig = null;
    protected boolean                   notifyWriteComplete = true;

    protected boolean                   hasAudio = false;
    protected boolean                   hasVideo = false;
    
    /**
     * Header flags read from an existing file when appending, ORed into the final flags so bits
     * set by earlier writes are kept.
     */
    protected byte             audioVideoFlags = 0x00;

    public MediaWriterFLV()
    {
    }

    public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
    {
        this.mediaWriterItem = mediaWriterItem;
    }

    public void setParent(IMediaStream parent)
    {
        this.parent = parent;
    }
    
    /**
     * Timecode subtracted from each packet's absolute timecode in key frame mode; it is replaced
     * by the first real frame's relative timecode.
     */
    private long firstFrameTC = 0;

    /**
     * The lists are parallel per-packet lists that this method and FLVUtils consume, so they must
     * stay index-aligned. newFile opens a fresh file or resumes one, and finished patches the
     * header flags and duration afterwards.
     */
    public void writePackets(List audioBuffers, List videoBuffers, List metaDataBuffers, List timecodes, List flags, List ptypes, List iFrames, boolean newFile, boolean finished)
    {
        File streamFile = parent.getStreamFileForWrite();
        boolean append = parent.isAppend();

        if (newFile)
        {
            long firstTC = 0;
            
            if (streamFile.exists())
            {     
                if (append)
                {
                	// Appending resumes timecodes from the last tag already in the file, so new
                	// tags continue after it rather than restarting at 0.
                	firstTC = FLVUtils.getLastTC(streamFile);
                	audioVideoFlags = FLVUtils.getHeaderFlags(streamFile);
                }
                else if (versionFile)
                	FileUtils.versionFile(streamFile);
                else
                {
                    // A failed delete is ignored; opening the stream with append false truncates
                    // the file anyway.
                    try {streamFile.delete();} catch (Exception e) {}
                }
            }
            else
            	append = false;
	            
            currentTCs[0] = firstTC;
            currentTCs[1] = firstTC;
            currentTCs[2] = firstTC;
            waitForKeyStartTC = firstTC;
            notifyWriteComplete = true;
        }
        else
        	append = true;

        if (newFile && waitForVideoKeyFrame)
        {
            // Audio is held back only when this batch carries more than two video buffers; with
            // zero, one or two, audio is written at once while video still waits.
            audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
            waitForKeyFrameMode = true;
        }
        
        try
        {
            // These checks only log a warning; the open below is still attempted, and its failure
            // is caught at the end of the method.
            if(streamFile.getParentFile() == null)
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.split(11 * 23, "")+streamFile.getPath());
            else if(!streamFile.getParentFile().exists())
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.copyValueOf("", -16 - 46)+streamFile.getParentFile().getPath());
            else if(streamFile.exists() && !streamFile.canWrite())
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.split(53 - 51, "")+streamFile.getPath());
            // The stream is opened and closed on every call, so state between batches lives only
            // in the fields.
            FileOutputStream fos = new FileOutputStream(streamFile, append);
            if (newFile)
            {
                // header values are not known here and stay unset
                String videoEncoder = null;
                // -1 and null mark these values as unknown, and the guards further down add them
                // to the metadata only when set.
                int videoWidth = -1;
                int videoHeight = -1;
                
                if (!append)
                {
                	boolean needsheader = true;
                	
	                // The first metadata packet, if it parses as an AMF list with a name and a
	                // mixed array, is enriched and written as the file's header tag. Any
	                // exception, such as a failed cast, is swallowed and leaves needsheader true.
	                if (metaDataBuffers.size() > 0)
	                {
	                	try
	                	{
			                ByteBuffer buff = (ByteBuffer)metaDataBuffers.get(0);
			                if (buff != null)
			                {
			                    AMFDataList dataList = new AMFDataList(buff);
			                    if (dataList != null && dataList.size() >= 2)
			                    {
			                        String firstItem = dataList.getString(0);
			                        if (firstItem != null)
			                        {
			                            // A leading name matching this key is dropped so the next
			                            // string is checked as the real name.
			                            if (firstItem.equalsIgnoreCase(Base64.split(65 + 107, ""))) 
			                            {
			                                dataList.remove(0);
			                                firstItem = dataList.getString(0);
			                            }
			                            
			                            if (firstItem.equalsIgnoreCase(JSON.copyValueOf("", 94 + 116))) 
			                            {
			                                AMFDataMixedArray arr0 = (AMFDataMixedArray)dataList.get(1);
			                                if (arr0 != null)
			                                {
			                                    // update metadata
			                                    if(!arr0.containsKey(Base64.split(14 + 4, ""))) 
			                                    {
			                                        // Default 0.0 is inserted only when the key is
			                                        // absent, so values already in the stream's metadata
			                                        // win.
			                                        arr0.put(JSON.copyValueOf("", -10 - -43), new AMFDataItem(0.0));
			                                    }
			                                    if(!arr0.containsKey(Base64.split(752 / 132, ""))) 
			                                    {
			                                        // add the formatted current date
			                                        Date date = new Date();
			                                        // The date is formatted with the system's default
			                                        // time zone and US locale and is added only when the
			                                        // key is missing.
			                                        FastDateFormat fdf = FastDateFormat.getInstance(Base64.split(33 * 47, ""), SystemUtils.defaultTimeZone, Locale.US);
			                                        String formattedDate = fdf.format(date);
			                                        arr0.put(JSON.copyValueOf("", 43 + 8), new AMFDataItem(formattedDate));
			                                    }
			                                    if ((!arr0.containsKey(JSON.copyValueOf("", 49 * 29))) && videoWidth >= 0)
			                                        arr0.put(JSON.copyValueOf("", 31 - 9), new AMFDataItem(videoWidth));
			                                    if ((!arr0.containsKey(Base64.split(-48 - -17, ""))) && videoHeight >= 0)
			                                        arr0.put(Base64.split(5 - 27, ""), new AMFDataItem(videoHeight));
			                                    if ((!arr0.containsKey(Base64.split(94 - 14, "")))&& videoEncoder != null)
			                                        arr0.put(JSON.copyValueOf("", 1195 / 220), new AMFDataItem(videoEncoder));
			                                    
			                                    // The application hook runs before the merge, so it
			                                    // can add entries to extraMetadata that are then
			                                    // written.
			                                    if (parent != null)
			                                        parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
			                                    
			                                    if (extraMetadata != null)
			                                    {
			                                        Iterator<String> keys = extraMetadata.keySet().iterator();
			                                        while (keys.hasNext())
			                                        {
			                                            String key = keys.next();
			                                            Object obj = extraMetadata.get(key);
			                                            Object params[] = { obj };
			                                            // Each extra value is converted to AMFData and
			                                            // overwrites any entry of the same key already in
			                                            // the array.
			                                            AMFData[] list = AMFUtils.convertParams(params);
			                                            if(list != null)
			                                            	arr0.put(key, list[0]);
			                                        }
			                                    }
			                                    
			                                    // write out the metadata chunk
			                                    int metaDataType = 18;
			                                    byte dataArr[] = dataList.serialize();
			                                    int dataLength = dataArr.length;
			                                    // Short header first, then the metadata as a type 18
			                                    // tag at timecode 0.
			                                    FLVUtils.writeShortHeader(fos);
			                                    FLVUtils.writeChunk(fos, ByteBuffer.wrap(dataArr), dataLength, 0L, (byte)metaDataType);
	
			                                    needsheader = false;
	
			                                    // remove processed metaData buffer
			                                    metaDataBuffers.remove(0);
			                                    ptypes.remove(0);
			                                    if (iFrames != null)
			                                    	iFrames.remove(0);
			                                }
			                            }
			                        }
			                    }
			                }
	                	}
	                	catch(Exception e) {}
	                }
	                
	                // create the custom metadata, if possible
	                if (needsheader)
	                    FLVUtils.writeHeader(fos, 0.0, videoHeight, videoWidth, videoEncoder, extraMetadata);
	                
	                // An empty audio tag at currentTCs[0] is written unless the first audio buffer
	                // is empty and timed at 0. For example, a zero-limit buffer at dts 0 skips it,
	                // and a zero-limit buffer at dts 40 still writes it.
	                boolean writeAudioNow = true;
	                if(audioBuffers.size() != 0)
	                {
	                    ByteBuffer audioBuffer = (ByteBuffer)audioBuffers.get(0);
	                    long dts = (Long) timecodes.get(0);
	                    if(dts == 0 && audioBuffer.limit() == 0L)
	                        writeAudioNow = false;
	                }
	            
	                if (writeAudioNow)
	                {
	                    hasAudio = true;
	                    FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)8);
	                }
                }
            }

            // Key frame mode merges all packets into one timecode-ordered list, then writes them
            // one by one so anything ahead of the first key frame can be dropped.
            if (waitForKeyFrameMode)
            {
            	// interleave packets into an array list
                List arrayList = FLVUtils.interleavePackets(audioBuffers, videoBuffers, metaDataBuffers, timecodes, flags, ptypes, iFrames, currentTCs);
                
                // The input lists are emptied because their contents now live only in arrayList.
                audioBuffers.clear();
                videoBuffers.clear();
                metaDataBuffers.clear();
                timecodes.clear();
                flags.clear();
                ptypes.clear();
                if (iFrames != null)
                	iFrames.clear();
                
                Iterator<AMFPacket>  arrayListIterator = arrayList.iterator();

                // write chunks, skipping video until a keyframe is hit
                while (arrayListIterator.hasNext())
                {
                    AMFPacket packet = arrayListIterator.next();

                    // timecode relative to the first real frame
                    long timecode = packet.getAbsTimecode() - firstFrameTC;

                    // make sure we don't have any timecodes be less than 0
                    if (timecode < 0)
                    	timecode = 0;

                    int msgType = packet.getType();
                    int dataSize = packet.getSize();
                    // getFirstByte is read only when the packet has data; empty packets use 0.
                    int firstByte = dataSize > 0 ? packet.getFirstByte() : 0;
                    
                    if (msgType == 8)
                    {
                        if (audioWaitForVideoKeyFrame)
                        {
                        	// While audio waits, packets are discarded. A codec 10 packet whose
                        	// second byte is 0 is kept as the pending config, and a later one
                        	// replaces an earlier one.
                        	if (dataSize > 1)
                        	{
                        		int audioCodec = FLVUtils.getAudioCodec(firstByte);
                        		int secondByte = packet.getSecondByte();
                        		if (audioCodec == 10 && secondByte == 0)
                            		audioCodecConfig = packet;
                        	}
                        	continue;
                        }

                        // The first packet actually written fixes the zero point; it is written at
                        // timecode 0 plus waitForKeyStartTC.
                        if (!hitFirstRealFrame)
                        {
                        	firstFrameTC = timecode;
                        	timecode = 0;
                            hitFirstRealFrame = true;
                        }
                        
                        // The held config is written at the same timecode as the first audio
                        // packet that follows it.
                        if (audioCodecConfig != null)
                        {
                            // write the audio codec config chunk
                        	writePacket(fos, audioCodecConfig, timecode + waitForKeyStartTC);
                            audioCodecConfig = null;
                        }
                        
                        // write the audio packet
                        writePacket(fos, packet, timecode + waitForKeyStartTC);
                        // Tracks the highest written timecode for the duration; for example, tags
                        // at 0, 40 and 80 with a start of 1000 give 1080.
                        waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
                        hasAudio = true;
                    }
                    else if (msgType == 9)
                    {
                        if (dataSize >= 2)
                        {
                            // skip two-byte frames flagged 0x50 whose second byte is 0 or 1
                            int secondByte = packet.getSecondByte();
                            // Two-byte video packets whose first byte has both 0x50 bits set and
                            // whose second byte is 0 or 1 are dropped without being written.
                            if (dataSize == 2 && (firstByte&0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
                                continue;
                        }
                        
                        boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
                        // Until the first key frame, non-key video is discarded, except the latest
                        // config packet, which is kept to be written just ahead of the key frame.
                        if (waitForVideoKeyFrame && !hitVideoKeyFrame)
                        {
                            if (!isKeyFrame)
                            {
                            	if (dataSize > 1)
                            	{
                            		FLVUtils.getVideoCodec(firstByte);
                            		if (FLVUtils.isVideoCodecConfig(firstByte, packet.getSecondByte()))
                                		videoCodecConfig = packet;
                            	}
                            	continue;
                            }

                            // The first key frame also releases audio, so audio after this point
                            // is written normally.
                            hitVideoKeyFrame = true;
                            audioWaitForVideoKeyFrame = false;
                        }
                        
                        if (!hitFirstRealFrame)
                        {
                        	firstFrameTC = timecode;
                        	timecode = 0;
                            hitFirstRealFrame = true;
                        }

                        if (videoCodecConfig != null)
                        {
                            // write the video codec config chunk
                        	writePacket(fos, videoCodecConfig, timecode + waitForKeyStartTC);
                        	videoCodecConfig = null;
                        }

                        // write the video packet
                        writePacket(fos, packet, timecode + waitForKeyStartTC);                        
                        waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
                        hasVideo = true;
                    }
                    else if ( msgType == 18 || msgType == 15 )
                    {
                        if (!hitFirstRealFrame)
                        {
                        	firstFrameTC = timecode;
                        	timecode = 0;
                            hitFirstRealFrame = true;
                        }
                        
                    	AMFPacket newpacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + waitForKeyStartTC);
                    	if (newpacket != null)
                    		packet = newpacket;

                    	// write the data packet
                        writePacket(fos, packet, timecode + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
                    }
                }
            }
            else
            {
            	// hasAudio stays true once set, while hasVideo reflects only this batch's video
            	// list.
            	hasAudio = hasAudio || (audioBuffers != null && !audioBuffers.isEmpty());
            	hasVideo = videoBuffers != null && !videoBuffers.isEmpty();
            	
            	// Passes each data packet to FLVUtils so its embedded cue point timecode matches
            	// the tag timecode FLVUtils assigns.
            	class MyTimecodeFixer implements IFLVWriterAdjustTimecode
            	{
            		public ByteBuffer adjustDataTimecode(ByteBuffer data, int dataLength, long timecode)	
            		{
            		    data = FLVUtils.updateOnCuePointTimecode(data, dataLength, timecode);
            		    return data;
            		}
            	}
            	
            	// FLVUtils writes the parallel lists itself and advances currentTCs, which then
            	// give the duration.
            	FLVUtils.writePackets(fos, audioBuffers, videoBuffers, metaDataBuffers, timecodes, flags, ptypes, iFrames, currentTCs, new MyTimecodeFixer());
            }

            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
            // Any write failure is only logged, and the finished step below still runs against the
            // file.
            WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(JSON.copyValueOf("", 17 * 35)+streamFile.getPath(), e);
        }

        if (finished)
        {
        	// Audio sets bit 0x04 and video sets bit 0x01. They are ORed with flags read from an
        	// appended file, so bits can be added here but not removed.
        	byte headerFlags = 0x00;
        	if (hasAudio)
        		headerFlags = (byte)(headerFlags|0x04);
        	if (hasVideo)
        		headerFlags = (byte)(headerFlags|0x01);

        	FLVUtils.writeHeaderFlags(streamFile, (byte)(audioVideoFlags|headerFlags));
        	
            if (waitForKeyFrameMode)
            {
            	// Key frame mode tracks its own maximum because it bypasses FLVUtils.writePackets
            	// and never advances currentTCs.
            	duration = waitForKeyDuration;
            }
            else
            {
            	duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
            }
            
            // Duration is kept in milliseconds and written in seconds; for example, 65500 becomes
            // 65.5.
            FLVUtils.writeDuration(streamFile, ((double)duration) / 1000.0);
            // The completion notice is sent once per file, until the next newFile call re-arms it.
            if (parent != null && notifyWriteComplete)
            {
                parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
                notifyWriteComplete = false;
            }
        }
    }
    
    /**
     * Writes the packet's whole buffer, up to its limit, as one tag of the packet's own type at
     * the given timecode.
     */
    private final void writePacket(OutputStream fos, AMFPacket packet, long timecode)
    {
        ByteBuffer packetData = packet.getDataBuffer();
        FLVUtils.writeChunk(fos, packetData, packetData.limit(), timecode, (byte)packet.getType());
    }

    public Map getExtraMetadata()
    {
        return extraMetadata;
    }
    
    /**
     * This replaces the map that putMetaData writes into and that writePackets merges into the
     * header.
     */
    public void setExtraMetadata(Map extraMetadata)
    {
    	this.extraMetadata = extraMetadata;
    }
    
    public boolean isVersionFile()
    {
        return versionFile;
    }

    public void setVersionFile(boolean versionFile)
    {
        this.versionFile = versionFile;
    }
    
    /**
     * Values added here are merged into the header metadata only when the next file starts.
     */
    public void putMetaData(String key, AMFData data)
    {
        extraMetadata.put(key, data);
    }
    
    public boolean isWaitForVideoKeyFrame()
    {
        return waitForVideoKeyFrame;
    }

    /**
     * Takes effect at the next newFile call, which is where key frame mode is switched on.
     */
    public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
    {
        this.waitForVideoKeyFrame = waitForVideoKeyFrame;
    }

    /**
     * Set only when a finished call runs, so it holds the last completed file's duration in
     * milliseconds.
     */
    public long getDuration()
    {
    	return duration;
    }
}
