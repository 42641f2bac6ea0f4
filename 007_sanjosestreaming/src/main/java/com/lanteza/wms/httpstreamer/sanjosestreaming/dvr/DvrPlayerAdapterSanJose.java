/*
 * Serves recorded DVR streams over HTTP in three forms: binary bootstrap boxes that list the
 * available fragments, text manifests for single-bitrate and multi-bitrate playback, and media
 * chunks built from recorded audio, video and data chunks. The playlist methods read manifest
 * entries from an IDvrStreamStore, shift or group them, and serialize them with a per-call context
 * from createContext. convertDvrChunks parses chunks into AMF packets and wraps each in a holder.
 * Each holder becomes a framed block, is optionally encrypted, and is appended to a chunk whose
 * first block later receives the total size. State across calls is the instance's bootstrap
 * sequence counter and its encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Builds on DvrPlayerAdapterBase and calls inherited helpers such as getEntries,
 * dvrEntriesToShiftedEntries, getDvrProperties and the shifting-failure debug hooks, which are not
 * defined in this class.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, every block that passes through addEncryptedTSHolder is swapped for its
	 * encrypted form before it is added to a chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Bootstrap info version counter, post-incremented once per buildAbst call, so successive
	 * bootstraps from this instance carry increasing numbers whatever stream they describe.
	 */
	private int sequence = 0;
	
	/**
	 * Resolves the debug flag in layers: the base class result, then a boolean from the HTTP
	 * context properties, then one from the application instance's DVR properties. Each lookup
	 * uses the previous value as its default, so an absent property keeps the earlier setting.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext context) {

		boolean debug = super.isDebug(context);

		if (context != null)
		{
			debug = context.getProperties().getPropertyBoolean(JSON.copyValueOf("", 29 + 29), debug);
			if (context.getAppInstance() != null)
				debug = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.split(21 + 44, ""), debug);
		}

		return debug;
	}

	
	/**
	 * Audio and video holders flagged as codec config are dropped here. The chunk's config
	 * therefore comes only from generateVideoConfigHolder and generateAudioConfigHolder, which
	 * build their holders with the config flag set to false.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk , SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		
		if (holder.getType() == 8)		// audio
		{
	    	if (!holder.isCodecConfig())
	    	{
	    		// holderToRTMPBlock may return null; the holder is then skipped without touching
	    		// the chunk's counters.
	    		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
	    		if (block != null)
	    		{
		    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block,0, block.length,holder.getTimecode());
		    		// dataLen carries the holder's own payload length, which incDataSize sums
		    		// later, while the block length also counts the framing bytes.
		    		tsHolder.setDataLen(holder.getDataLen());

	    			addEncryptedTSHolder(chunk,tsHolder);
	    		}
	    	}
		}
        else if (holder.getType() == 9)		// video
        {
	    	if (!holder.isCodecConfig())
	    	{
	    		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
	    		if (block != null)
	    		{
		    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length,holder.getTimecode());
		    		tsHolder.setDataLen(holder.getDataLen());
	
		    		if (holder.getType() == 9) 
		    			tsHolder.setKey(holder.isKey());
	    			addEncryptedTSHolder(chunk,tsHolder);
	    		}
	    	}
        }
        else
        {
    		// Any other tag type, data tags (18) included, is converted without codec-config
    		// filtering.
    		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
    		if (block != null)
    		{
	    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length,holder.getTimecode());
	    		tsHolder.setDataLen(holder.getDataLen());
    			addEncryptedTSHolder(chunk,tsHolder );
    		}
		}
		
	}
	
	/**
	 * A null holder is ignored. When encryption returns a result, that new array replaces the
	 * block with offset reset to 0 and length set to the array's length. A null result leaves the
	 * plain block in place.
	 */
	private final void addEncryptedTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
    	if (tsHolder != null)
    	{
	    	if (encryptor != null)
	    	{
	    		byte[] block = tsHolder.getBlock();
	    		int offset = tsHolder.getOffset();
	    		int len = tsHolder.getLen();
	    		byte[] encBlock = encryptor.encryptChunk(block, offset, len, true);
	    		if (encBlock != null)
	    		{
	    			tsHolder.setBlock(encBlock);
	    			tsHolder.setOffset(0);
	    			tsHolder.setLen(encBlock.length);
	    		}
	    	}

    		addTSHolderBlock(chunk,tsHolder);
    	}
	}

	/**
	 * Does nothing for a null chunk. Otherwise it updates the per-type counters before the bytes
	 * are appended.
	 */
	final private void addTSHolderBlock(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
        if (chunk != null)
        {
        	byte[] buffer = tsHolder.getBlock();
        	
       		switch (tsHolder.getType())
        	{
                case 8:		// Audio
                	chunk.incAudioCount();
                	break;
                case 9:		// Video
                	chunk.incVideoCount();
                	// A keyframe is counted in both the video count and the key count.
                	if (tsHolder.isKey())
                		chunk.incVideoKeyCount();
                	break;
       		}
       		
        	// Only the holder's offset and length slice of the buffer is appended, not the whole
        	// array.
        	chunk.addBlock(buffer,tsHolder.getOffset(), tsHolder.getLen());
        	chunk.incDataSize(tsHolder.getDataLen());
        }
	}
	
	/**
	 * Pairs serialized bootstrap bytes with the first and last timecodes it covers; -1 marks a
	 * timecode that has not been set.
	 */
	class ABSTData 
	{
		byte[] bytes = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
	
	/**
	 * Converts the request into the store's DVR timescale through the manifest time map before
	 * fetching entries, and passes false as the third getEntries argument where getPlaylistAbst
	 * passes true. The alignment object goes on to buildAbst. Returns null for a null store, a
	 * null manifest, no entries, or any exception, which is logged with the store context.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			if (dvrStore == null)
				return null;
			
			if (mbrAlignment != null)
        		mbrAlignment.get(dvrStore.getStreamName());

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest != null)
			{
				List<DvrManifestEntry> entries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest),false);
				if (entries == null || entries.isEmpty())
					return null;
				
				return buildAbst(httpCtx, dvrStore, entries, dvrStore.getStreamName(), playlistRequest, mbrAlignment);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(418/118, ""),Base64.split(63 * 19, ""), dvrStore.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Single-bitrate form of getMultiBitratePlaylistAbst: the same time-scale conversion, then
	 * buildAbst with no alignment object. Returns null on a missing store, manifest or entries, or
	 * on any logged exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			List<DvrManifestEntry> entries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest),true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbst(httpCtx, dvrStore, entries, dvrStore.getStreamName(), playlistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -41 - 4),Base64.split(-9 - -22, ""), dvrStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Serializes the shifted entries into nested boxes: an outer bootstrap box holding one segment
	 * run table and one fragment run table. Each box first gets a 4-byte size placeholder and its
	 * saved position. writeAtomSize later fills it once the contents are written, so inner boxes
	 * close before the outer one. Returns null on empty entries, a null store, a failed shift or
	 * an exception.
	 */
	final private byte[] buildAbst(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		boolean debug = isDebug(httpCtx);

		if (CollectionUtils.isEmpty(entries))
			return null;

		if (dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = createContext(httpCtx);

		// Initialize segmentDurationTimescale to correct the segmentDuration field
		double segmentDurationTimescale = 1.0 * ctx.dvrCacheSize / 1000.00;
		
		// Shifting runs even with a null alignment. An empty result ends the build, with optional
		// detail logging first.
		List<DvrMbrShiftedEntry> dvrEntriesShifted = dvrEntriesToShiftedEntries(httpCtx, dvrStore, entries, playlistRequest, mbrAlignment);
		if (CollectionUtils.isEmpty(dvrEntriesShifted))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpCtx))
				logDetailsWhenShiftingFails(dvrStore, entries, playlistRequest, mbrAlignment);

			return null;
		}

		
		int entrySize = dvrEntriesShifted.size();
		
		// The bootstrap is marked live only when both the request and the store are live.
		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStore != null)
			isLive = isLive && dvrStore.isLive();
		
		long firstTimecode = -1;
		long lastTimecode = -1;

		SanJoseRandomAccessBuffer randomAccess = null;
		
		try
		{
			// Running byte count of the fixed header fields, used only to size the buffer's
			// initial capacity in totalHeaderLen.
			int fragmentTableLen = 0;
			
			int segmentRunEntryCount = 1;
			
			String fileHash = streamName;
			String dpMetadata = JSON.copyValueOf("", 38 + 22);
			String dpCmd = "";
			String dpTitle = "";
			String dpMessage = "";
			String dpDate = "";

			
			DvrMbrShiftedEntry firstEntry = dvrEntriesShifted.get(0);
			DvrMbrShiftedEntry lastEntry = dvrEntriesShifted.get(entrySize-1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(27 * 5, ""), dvrStore.getContextStr() , firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(16 - 18, ""), dvrStore.getContextStr() , lastEntry));
			}

			int numberOfEntries = entrySize;

			fragmentTableLen += 8;		// the length of the atom
			fragmentTableLen += 4;
			fragmentTableLen += 4;		// bootstrap info version
			fragmentTableLen += 1;
			fragmentTableLen += 4;		// timescale
			fragmentTableLen += 8;
			fragmentTableLen += 8;
			fragmentTableLen += SanJoseUtilities.getABSTStringLength(fileHash);
			fragmentTableLen += 1;
			fragmentTableLen += 1;
			fragmentTableLen += 1;
	
			fragmentTableLen += SanJoseUtilities.getABSTStringLength(dpMetadata) + 
					SanJoseUtilities.getABSTStringLength(dpCmd) + 
					SanJoseUtilities.getABSTStringLength(dpTitle);

			fragmentTableLen += 1;		// segment table count
			fragmentTableLen += 8;
			fragmentTableLen += 4;
			fragmentTableLen += 1;
			fragmentTableLen += SanJoseUtilities.getABSTStringLength(dpMessage);
			fragmentTableLen += 4;
			// Eight bytes per segment run entry: the first-segment number and the
			// fragments-per-segment count, 4 bytes each, as the loop below writes them.
			fragmentTableLen += (segmentRunEntryCount << 3);

			fragmentTableLen += 1;
			fragmentTableLen += 8;

			fragmentTableLen += 4;
			fragmentTableLen += 4;
			
			fragmentTableLen += 1;
			fragmentTableLen += SanJoseUtilities.getABSTStringLength(dpDate);
			fragmentTableLen += 4;		// number of fragment entries

			// Sixteen bytes per fragment entry: a 4-byte id, an 8-byte timestamp and a 4-byte
			// duration. numberOfEntries counts every shifted entry, an upper bound because
			// grouping can only merge entries. With 30 entries this adds 480 bytes.
			int totalHeaderLen = fragmentTableLen + (numberOfEntries << 4);

			randomAccess = new SanJoseRandomAccessBuffer(totalHeaderLen);

			byte[] lengthBuffer = new byte[4];
			byte[] longBuffer = new byte[8];
			// Position of the outer box's size placeholder, filled last after both tables are
			// closed.
			long fragmentTablePos = randomAccess.getFilePointer();
			
			randomAccess.write(lengthBuffer);						// length
			randomAccess.write(JSON.copyValueOf("", -3 - -42).getBytes());		// abst
			
			
			BufferUtils.longToByteArray(1, lengthBuffer, 0, 1);
			randomAccess.write(lengthBuffer,0,1);		// version
			BufferUtils.longToByteArray(0, lengthBuffer, 0, 3);		// flags		
			randomAccess.write(lengthBuffer,0,3);
			
			// Post-increment: this call writes the current counter value and leaves the next value
			// for the next bootstrap.
			BufferUtils.intToByteArray(sequence++, lengthBuffer, 0, 4);
			randomAccess.write(lengthBuffer);							// bootstrap info version
			
			int profile = 0;
			boolean isLate = true;
			// Packs profile into bits 6 and 7, live into bit 5 and isLate into bit 0. With profile
			// 0 and isLate true, a live stream gives 32 + 1 = 33 and a recorded one gives 1.
			int byt = (profile << 6) + (isLive ? (1<<5) : 0) + (isLate ? 1 : 0);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(141 / 35, ""), dvrStore.getContextStr() , profile, isLive,isLate, byt));
			
			BufferUtils.intToByteArray(byt, lengthBuffer, 0, 1);
			randomAccess.write(lengthBuffer,0,1);		// byt

			
			// The timescale comes from dvrCacheSize. The same value divided by 1000 is the factor
			// that converts entry times below: 1000 gives a factor of 1.0, 90000 gives 90.
			BufferUtils.longToByteArray(ctx.dvrCacheSize, longBuffer, 0, 4);
			randomAccess.write(longBuffer,0,4);												// timescale
	
			// Uses the start of the last shifted entry, not its stop. With a factor of 1.0 and a
			// last start of 58000, the current media time is 58000.
			long currentMediaTime = Math.round(segmentDurationTimescale * lastEntry.start);
			BufferUtils.longToByteArray(currentMediaTime, longBuffer, 0, 8);
			randomAccess.write(longBuffer);			// current media time
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(19 * 23, ""), dvrStore.getContextStr() , currentMediaTime));
			
			BufferUtils.longToByteArray(0, longBuffer, 0, 8);
			randomAccess.write(longBuffer);			// smpte time code offset
			
			// Stream name bytes in the platform default charset, closed by the 0 written next;
			// each string field follows this bytes-then-0 pattern.
			randomAccess.write(fileHash.getBytes());		// movie identifier
			randomAccess.write(0);
			
			randomAccess.write(1);			// server entry table count
			randomAccess.write(0);					// null terminated string
			
			randomAccess.write(1);			// quality entry table count
			
			randomAccess.write(dpMetadata.getBytes());
			randomAccess.write(0);
			randomAccess.write(dpCmd.getBytes());
			randomAccess.write(0);
			randomAccess.write(dpTitle.getBytes());
			randomAccess.write(0);
			
			
			randomAccess.write(1);		// count of segment tables
	
			// Saved so writeAtomSize can fill the segment run table's size after its entries are
			// written.
			long ptrToAsrtSegment = randomAccess.getFilePointer();							// length
			randomAccess.write(lengthBuffer);
			randomAccess.write(Base64.split(100 + 77, "").getBytes());		// asrt

			BufferUtils.longToByteArray(1, lengthBuffer, 0, 1);
			randomAccess.write(lengthBuffer,0,1);		// version
			// The flags field carries isLate as 1 in its low byte.
			BufferUtils.longToByteArray(isLate ? 1 : 0, lengthBuffer, 0, 3);		// flags		
			randomAccess.write(lengthBuffer,0,3);

			randomAccess.write(1);										// quality entry count			
			randomAccess.write(dpMessage.getBytes());		// quality string null terminated
			randomAccess.write(0);
			BufferUtils.longToByteArray(segmentRunEntryCount, lengthBuffer, 0, 4);
			randomAccess.write(lengthBuffer);				// number of entries
			
			int entryId = 1;
			// segmentRunEntryCount is 1, so this writes a single run: segment 1 holding entrySize
			// fragments, the count of shifted entries rather than of grouped fragment entries.
			for(int i=0; i<segmentRunEntryCount; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(63 * 53, ""),  dvrStore.getContextStr() , i , entryId, entrySize));

				BufferUtils.longToByteArray(entryId, lengthBuffer, 0, 4);
				randomAccess.write(lengthBuffer);

				BufferUtils.longToByteArray(entrySize, lengthBuffer, 0, 4);
				randomAccess.write(lengthBuffer);				// total fragments
				
				entryId++;
			}
			// Closes the segment run table before the fragment run table starts, so its size
			// excludes the bytes that follow.
			randomAccess.writeAtomSize(ptrToAsrtSegment);							// length

			// write the fragment table entries
			randomAccess.write(1);							// count of fragment tables

			long afrtPointer = randomAccess.getFilePointer();							// length
			randomAccess.write(lengthBuffer);			
			
			randomAccess.write(JSON.copyValueOf("", 9 - 61).getBytes());		// afrt
			
			BufferUtils.longToByteArray(1, lengthBuffer, 0, 1);
			randomAccess.write(lengthBuffer,0,1);		// version
			BufferUtils.longToByteArray(isLate ? 1 : 0, lengthBuffer, 0, 3);		// flags		
			randomAccess.write(lengthBuffer,0,3);
			
			// Repeats the bootstrap timescale inside the fragment run table.
			BufferUtils.intToByteArray(ctx.dvrCacheSize, lengthBuffer, 0, 4);
			randomAccess.write(lengthBuffer);												// timescale
			
			randomAccess.write(1);								// qualities
			randomAccess.write(dpDate.getBytes());					// quality string null terminated
			randomAccess.write(0);

			// Collapses runs of near-equal durations into one entry each, using dvrThreadCount as
			// the tolerance in entry time units.
			FragmentEntries fragmentEntries = groupFragmentEntries(dvrEntriesShifted, ctx.dvrThreadCount);

			// This count is the grouped entry count, which can be smaller than entrySize.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), lengthBuffer, 0, 4);
			randomAccess.write(lengthBuffer);						// fragment entries

			for(FragmentEntry fe : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fe.id, lengthBuffer, 0, 4);
				randomAccess.write(lengthBuffer);								// fragment id
	
				// Scaled by the timescale factor. With a factor of 90, a start of 12000 and a
				// duration of 2000 become 1080000 and 180000; with a factor of 1.0 they stay
				// unchanged.
				long fragmentEntryTimestamp = Math.round(segmentDurationTimescale * fe.startTime);
				int fragmentEntryDuration = (int)Math.round(segmentDurationTimescale * fe.duration);
				
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(10 - -13, ""),  dvrStore.getContextStr() , fe.id, fe.startTime, fragmentEntryTimestamp, fe.duration, fragmentEntryDuration));

				BufferUtils.longToByteArray(fragmentEntryTimestamp, longBuffer, 0, 8);
				randomAccess.write(longBuffer);							// fragment timestamp
	
				
				BufferUtils.intToByteArray(fragmentEntryDuration, lengthBuffer, 0, 4);
				randomAccess.write(lengthBuffer);								// fragment duration
				
	
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(27 - -47, ""), dvrStore.getContextStr() , fragmentEntries.totalDuration));
			
			// Closes the fragment run table, then the outer box, so the outer size covers both
			// tables.
			randomAccess.writeAtomSize(afrtPointer);
	
			randomAccess.writeAtomSize(fragmentTablePos);
			randomAccess.close();
		}
		catch(Exception e)
		{
			// Any failure while writing is logged with the stream name and yields null instead of
			// a partial box.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(42 + 113,""),Base64.split(21 * 41, ""), streamName), e);
			return null;
		}
	
		if (randomAccess != null)
		{
			ABSTData data = new ABSTData();
			data.bytes = randomAccess.toArray();
			data.firstTimecode = firstTimecode;
			data.lastTimecode = lastTimecode;
		}

		// The bytes are taken from the closed buffer after every size placeholder has been filled.
		return randomAccess.toArray();
	}

	/**
	 * Walks the entries in order and adds a FragmentEntry only for the first entry or when a
	 * duration differs from the last added one by more than dvrThreadCount. Durations 2000, 2003,
	 * 2001, 4000 at indexes 0 to 3 with tolerance 5 yield ids 1 and 4. totalDuration still sums
	 * all four, giving 10004.
	 */
	final private FragmentEntries groupFragmentEntries(List<DvrMbrShiftedEntry> entries, int dvrThreadCount)
	{
		FragmentEntries fragments = new FragmentEntries();
	
		long totalDuration = 0;
		long lastDuration = -1;
		for(DvrMbrShiftedEntry mbrse : entries)
		{
			// Duration in the entries' own time units, before any timescale factor.
			long duration = mbrse.stop - mbrse.start;
			totalDuration += duration;
	
			// Compares with the duration of the last added entry, not the previous entry, so slow
			// drift within tolerance never starts a new run.
			if (lastDuration == -1 || (Math.abs(duration - lastDuration) > dvrThreadCount))
			{
				long start = mbrse.start;
				FragmentEntry pair = new FragmentEntry(mbrse.index + 1, start,duration);
				fragments.entries.add(pair);
				lastDuration = duration;
			}
		}
	
		fragments.totalDuration = totalDuration;
		return fragments;
	}




	/**
	 * Builds one media chunk from matching video, audio and data chunks. The order is a version
	 * header block, then the video and audio config holders, then every packet in the merged
	 * order. Returns null for a null store or when neither audio nor video has both its entry and
	 * its chunk.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, int trackId, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataStreamManifestEntry, DvrChunk dataStreamChunk, long timeOffset) {

		if (dvrStore == null)
			return null;
		
		boolean isAudioMP3 = false;
		boolean isDebug = isDebug(httpCtx);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(19 * 7,""),JSON.copyValueOf("", -62 - 11),  dvrStore.getContextStr() , trackId, videoManifestEntry, audioManifestEntry, dataStreamManifestEntry, timeOffset));

		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasOnMetaData = false;
		
		// A track counts as present only when both its manifest entry and its chunk are non-null.
		if (videoManifestEntry != null && videoChunk != null)
			hasVideo = true;
		
		if (audioManifestEntry != null && audioChunk != null)
			hasAudio = true;

		if (!hasAudio && !hasVideo)
			return null;
		
		if (dataStreamManifestEntry != null && dataStreamChunk != null)
		{
			hasOnMetaData = true;
		}

		int streamMode = 1;
		
		long startTimecode = 0;
		long stopTimecode = 0;

		// The time range comes from video when present, else from audio; the data stream never
		// sets it.
		if (hasVideo)
		{
			if (videoManifestEntry != null)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioManifestEntry != null)
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(trackId);
		// With a start of 10000 and a stop of 12000 the duration is 2000, and the chunk starts at
		// 10000 plus timeOffset.
		long duration = (stopTimecode - startTimecode);
        chunk.setStartTimecode(startTimecode + timeOffset);			// reset the timecode base to zero
        chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		
		chunk.setStreamMode(streamMode);
        chunk.setDuration(duration);

        MediaCodecInfoAudio audioInfo = null;
        
		if (audioChunk != null)
		{
			audioInfo = audioChunk.getMediaInfoAudio();
	        chunk.setCodecInfoAudio(audioInfo);
	        // Audio codec id 2 marks MP3, which enables the short-packet skip in the packet loop.
	        if (audioInfo != null && audioInfo.getCodecId() == 2)
	        	isAudioMP3 = true;
		}

        
		if (videoChunk != null)
		{
			MediaCodecInfoVideo videoInfo = videoChunk.getMediaInfoVideo();
            chunk.setCodecInfoVideo(videoInfo);
            
		}
		
        // Add the version header
        byte[] block = new byte[8];
        // The first 4 of the 8 bytes are reserved for the total chunk size written at the end; the
        // next 4 are copied from this string, so the string needs at least 4 bytes.
        byte[] version = Base64.split(111 - 25, "").getBytes();
        System.arraycopy(version, 0, block, 4, 4);
        
        // Added before any other block, so it is block 0 when the size is filled in later.
        addEncryptedTSHolder(chunk,new SanJoseTSHolder(18, -1, block, 0, block.length,startTimecode + timeOffset));		// data packet type for the version
		
    	// Each list defaults to empty, so a missing chunk contributes no packets.
    	List<AMFPacket> aacPackets = new ArrayList<AMFPacket>();
    	if (audioChunk != null)
    		aacPackets  = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);
    	
    	List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
    	if (videoChunk != null)
    		videoPackets  = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);

    	List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
    	if (dataStreamChunk != null)
    		metaPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataStreamChunk, timeOffset);
    	
        if (videoPackets != null && !videoPackets.isEmpty())
        {
			// Config is derived from the first packet of each list only, and video config is added
			// before audio config.
			SanJosePacketHolder holder = generateVideoConfigHolder(startTimecode + timeOffset,videoPackets.get(0));
    		if (holder != null)
    			addPacketHolder(chunk,holder);
        }

        if (aacPackets != null && !aacPackets.isEmpty())
        {
			SanJosePacketHolder holder = generateAudioConfigHolder(startTimecode + timeOffset,aacPackets.get(0));
    		if (holder != null)
    			addPacketHolder(chunk,holder);
        }

        // The lists are concatenated as audio, video, then data; the sort with
        // PacketTimeComparator sets the final interleaving.
        List<AMFPacket> packetList = new ArrayList<AMFPacket>();

        if (aacPackets != null && !aacPackets.isEmpty())
        	packetList.addAll(aacPackets);
        
        if (videoPackets != null && !videoPackets.isEmpty())
        	packetList.addAll(videoPackets);
        if (metaPackets != null && !metaPackets.isEmpty())
        	packetList.addAll(metaPackets);

		Collections.sort(packetList,new PacketTimeComparator());

		if (packetList != null && !packetList.isEmpty())
        {
        	int len = packetList.size();
        	for (int i = 0; i < len; i++)
        	{
        		AMFPacket packet = null;
        		SanJosePacketHolder holder = null;
        		
        		packet = packetList.get(i);
        		// An MP3 packet of 5 bytes or fewer holds at most the tag header byte and a 4-byte
        		// frame header, so it is left out.
        		if (isAudioMP3 && (packet.getData().length <= 5))
        		{
        			// skip short MP3 packets
        			continue;
        		}
        		holder = createPacketHolder(packet, 0);		// it is pre-adjusted
        			
        		if (holder != null)
	        		addPacketHolder(chunk , holder);
        	}
        }
        
        // write the total chunk size into the first block
        LiveStreamingSanJoseBlock cblock = (LiveStreamingSanJoseBlock)chunk.getBlockList().get(0);
        BufferUtils.longToByteArray(chunk.getSize(), cblock.getBuffer(), cblock.getOffset(), 4);
        
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 29 + 15),JSON.copyValueOf("", 964 / 198),  dvrStore.getContextStr(), chunk.getAudioCount(),chunk.getVideoCount(),chunk.getBlockCount(), chunk.getDataSize()));
	
	
		// Returned as Object; callers receive the LiveStreamPacketizerSanJoseChunk built above.
		return chunk;
	}


	/**
	 * Rebuilds a video config packet from the codec info of the first video packet.
	 * createPacketHolder sets that info only for a codec-config packet with codec 7 whose AVCC
	 * decodes. Otherwise this returns null and the chunk gets no generated video config.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long absTimecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder srcHolder = createPacketHolder(amfPacket,0);
		if (srcHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) srcHolder.getCodecInfo();
			if (videoInfo != null)
			{
				byte[] avcc = videoInfo.getCodecConfig();
				if (avcc != null)
				{
					// AVC sequence header: 0x17 0x00 0x00 0x00 0x00 ...
					byte[] outdata = new byte[avcc.length + 5];
					// The leading byte 0x17 is followed by a 0 packet-type byte. Bytes 2 to 4 stay
					// 0 from array initialization, and the AVCC starts at offset 5, the same
					// offset createPacketHolder strips.
					outdata[0] = 0x17;
					outdata[1] = 0x00;
					System.arraycopy(avcc, 0, outdata, 5, avcc.length);
				
					AMFPacket packet = new AMFPacket(9,0,outdata.length);
					packet.setAbsTimecode(absTimecode);
					packet.addData(outdata,0,outdata.length);
					// The config flag is passed as false so addPacketHolder keeps this holder
					// instead of dropping it as config.
					holder = new SanJosePacketHolder(packet, 9, 7, false, absTimecode);
				}
			}
		}
		return holder;
	}

	/**
	 * Audio counterpart of generateVideoConfigHolder: it succeeds only when the first audio packet
	 * is a decodable codec-10 config, and the config bytes go after a 2-byte prefix.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long absTimecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder srcHolder = createPacketHolder(amfPacket,0);
		
		if (srcHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) srcHolder.getCodecInfo();
			if (audioInfo != null)
			{
				byte[] audio = audioInfo.getCodecConfig();
				if (audio != null)
				{
					byte[] outdata = new byte[audio.length + 2];
					outdata[0] = (byte) 0xAF;
					outdata[1] = (byte)0x00;
					System.arraycopy(audio, 0, outdata, 2, audio.length);
					AMFPacket packet = new AMFPacket(8,0,outdata.length);
					packet.setAbsTimecode(absTimecode);
					packet.addData(outdata,0,outdata.length);
					
					// Built with the config flag false, like the video holder, so it survives
					// addPacketHolder's filter.
					holder = new SanJosePacketHolder(packet, 8, 10, false, absTimecode);
				}
			}
		}
		return holder;

	}
	
	/**
	 * Classifies a packet by type and codec and adds timeOffset to its absolute timecode. Each
	 * call returns a new holder. Codec info is attached only for decodable AVC or AAC config
	 * packets.
	 */
	final private SanJosePacketHolder createPacketHolder(AMFPacket packet, long timeOffset)		// added to the packet's timecode
	{
		long absTimecode = packet.getAbsTimecode();
		
		// The config test checks both audio and video, whatever the packet type.
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int packetType = packet.getType();
		int codec = 0;
		if (packetType == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
		
		SanJosePacketHolder holder = new SanJosePacketHolder(packet,packetType, codec, isCodecConfig, absTimecode + timeOffset);
		
		if(packetType == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

			// Determine the width,height, profile and level if available
			if (isVideoCodecConfig && codec == 7)
			{
				H264CodecConfigInfo h264Info = null;
				// Needs at least one byte past the 5-byte video prefix before decoding the AVCC.
				if (packet.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
				
				if (h264Info != null)
				{
       				// The extradata is everything after the 5-byte prefix; a 40-byte packet gives
       				// 35 bytes.
       				byte[] extradata = new byte[packet.getSize() - 5];
   					System.arraycopy(packet.getData(), 5, extradata, 0, extradata.length);

   					MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
   					videoInfo.setCodecId(7);
   					videoInfo.setVideoLevel(h264Info.levelIDC);
   					videoInfo.setVideoProfile(h264Info.profileIDC);
   					videoInfo.setVideoWidth(h264Info.width);
   					videoInfo.setVideoHeight(h264Info.height);
   					videoInfo.setDisplayWidth(h264Info.displayWidth);
   					videoInfo.setDisplayHeight(h264Info.displayHeight);
   					videoInfo.setFrameRate(h264Info.frameRate);
   					videoInfo.setCodecConfig(extradata);
   					holder.setCodecInfo(videoInfo);
					
				}
			}
		}
		else if (packetType == 8)
		{
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			
			// Determine the audio object type, samples per frame, channels and sample rate if available
			if (isAudioCodecConfig && codec == 10)
			{
				AACFrame audioConfig = null;
				// A size of at least 4 guarantees 2 config bytes after the 2-byte audio prefix.
				if (packet.getSize() >= 4)
					audioConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				if (audioConfig != null)
				{
					byte[] extradata = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, extradata, 0, extradata.length);
					
					MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(10);
					audioInfo.setAudioObjectType(audioConfig.getProfileObjectType());
					audioInfo.setAudioSamplesPerFrame(audioConfig.getSampleCount());
					audioInfo.setAudioChannels(audioConfig.getChannels());
					audioInfo.setAudioSampleFrequency(audioConfig.getSampleRate());
					audioInfo.setCodecConfig(extradata);
					holder.setCodecInfo(audioInfo);
				}
			}

			
			// Determine the audio object type, samples per frame, channels and sample rate if available
			if (codec == 2 && packet.getSize() >= 5)
			{
        		byte hextByte = (byte)0x00;
				byte[] hdr = new byte[4];
	    		MP3HeaderData headerData = new MP3HeaderData();

				System.arraycopy(packet.getData(), 1, hdr, 0, hdr.length);
				
				
				// syncHeader returns 0 when these bytes are not a frame header, and then no header
				// fields are decoded.
				int hval = MP3BufferedDecoder.syncHeader(hextByte, hdr, headerData);
			    if (hval != 0)
			    {
			    	MP3BufferedDecoder.decodeHeader(hval, 0, headerData);
			    	int channels = 2;
	        	    // Mode 3 gives 1 channel; the other three modes give 2.
	        	    switch (headerData.h_mode)
	      	        {
	            	    case 0: // stereo
	                	    channels = 2;
	                    	break;
	            	    case 1: // joint stereo
	                        channels = 2;
	                        break;
	                    case 2: // dual
	                        channels = 2;
	                        break;
	                    case 3: // mono
	                    	channels = 1;
	                        break;
	        	    }
	        	    
	        	    MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(2);
					audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					audioInfo.setAudioChannels(channels);
					audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
			    }
			}
		}
		
		
		return holder;
	}

	/**
	 * Fetches entries without converting the request's time scale; the seven-argument overload
	 * converts it later for the metadata timecode. Codec and metadata entries are looked up at the
	 * first entry's start. Returns null, with a warning, when there are no entries or on any
	 * logged exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStore == null)
			return null;
		
		boolean isDebug = isDebug(httpCtx);

		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, playlistRequest,true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 28 - 51),Base64.split(644 / 139, ""), dvrStore.getContextStr()));
				return null;
			}

			long startTimecode = entries.get(0).getStartTimecode();
			
			IDvrManifest dvrManifest = dvrStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(startTimecode);
			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)codecEntryForTime;

			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(startTimecode);
			if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
				onMetaDataEntry = (DvrManifestOnMetadataEntry)metadataEntryForTime;
			
			String playlistContents = getPlaylistF4M(httpCtx, dvrStore, dvrStore.getStreamName(), entries, codecEntry,onMetaDataEntry, playlistRequest);

			// Debug output goes to standard output as well as the logger used below.
			if (isDebug)
				System.out.println(Base64.split(2 + 54, "") +playlistContents);
			
			return playlistContents;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 45 * 39),Base64.split(-50 - -9, ""), dvrStore.getContextStr()), e);
		}

		return null;
	}


	/**
	 * Create an AMFPacket from the onMetaData entry
	 * 
	 * @param onMetaDataEntry the DvrManifestOnMetadataEntry object
	 * @return AMFPacket
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
	{
		// Fills the packet only when the entry has non-empty data; otherwise it stays an empty
		// AMFPacket. A null entry is not checked here.
		byte[] indata = null;
		
		AMFPacket packet = new AMFPacket();
		
		indata = onMetaDataEntry.getData();
		if (indata != null)
		{
			int len = indata.length;
			if (len > 0)
			{
				// Copies the bytes so the packet does not share its array with the manifest entry.
				byte[] temp = new byte[len];
				System.arraycopy(indata, 0, temp, 0, len);
				packet.setDataBuffer(temp);
			}
		}
		return packet;
	}

	/**
	 * Framed metadata block with the payload's start offset in boffset and its length in bsize.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Returns null when there is no metadata entry. Otherwise the metadata is framed as a type-18
	 * block stamped with the playlist start.
	 */
	final private MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long playlistStart)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (onMetaDataEntry == null)			
			return null;
		
		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if(metaPacket == null)
			return null;
	
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaPacket, 18, -1, false, playlistStart));
		metaBlockHolder.boffset = 11;
		// The payload skips 11 header bytes and 4 trailer bytes: a 115-byte block gives 100
		// payload bytes starting at 11.
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;		// payload without the header and trailer bytes

		// sometimes, a 00 is placed at the beginning of the AMFData and
		// sometimes not. In this case we need to check to see if the data
		// needs to be offset by 1. we determine if it does if the first
		// byte is 00 as it should be the STRING/AMFDataTypes.OB_STRING
		
		int offset = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + offset] == (byte)0x00)
			offset++;
		
		return metaBlockHolder;
		
	}


	/**
	 * The constructor takes height before width, the reverse of the usual order.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * Returns 0 by 0 for a missing block, a parse failure, or fewer than two AMF values. Only the
	 * second value is read, as an object or a mixed array.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
		
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensionHolder;

		AMFDataList amfDataList = null;
		try
		{
			amfDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch(Exception e)
		{
			
		}
		if (amfDataList != null && amfDataList.size() >= 2)
		{
			int amfDataType = amfDataList.getType(1);
			// AMF type 3 is handled as an object and type 8 as a mixed array; any other type
			// leaves the dimensions at 0.
			if (amfDataType == 3)		// object
			{
				AMFDataObj videoDetails = (AMFDataObj)amfDataList.get(1);

				dimensionHolder.width = videoDetails.getInt(JSON.copyValueOf("", 21 * 51));
				dimensionHolder.height = videoDetails.getInt(Base64.split(3 - -39, ""));
			}
			else if (amfDataType == 8)		// mixed array
			{
				AMFDataMixedArray videoDetails = (AMFDataMixedArray)amfDataList.get(1);
				dimensionHolder.width = videoDetails.getInt(Base64.split(33 + 80, ""));
				dimensionHolder.height = videoDetails.getInt(Base64.split(-58 - 35, ""));
			}
		}
		
		return dimensionHolder;
	}
	
	/**
	 * Generate a Flash DVR playlist
	 * 
	 * @param httpCtx the application context
	 * @param dvrStore the DVR store
	 * @param streamName the stream name
	 * @param entries the manifest entries
	 * @param codecEntry the codec entry, may be null
	 * @param onMetaDataEntry the onMetaData entry, may be null
	 * @param playlistRequest the playlist request
	 * @return the playlist, or null on failure
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, String streamName,List<DvrManifestEntry> entries,DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetaDataEntry,DvrPlaylistRequest playlistRequest)
	{
		// Builds the single-bitrate manifest text line by line from the context's names, the time
		// range, optional dimensions and optional base64 metadata. Returns null for empty entries
		// or on any exception.
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean isDebug = false;
		if (httpCtx != null)
			isDebug = isDebug(httpCtx);
		
		DvrPlayerAdapterContextSanJose vctx = createContext(httpCtx);

		
		try
		{
			long startTimecode = 0;
			
			// Live only when both the store and the request are live; live output uses the base
			// path and the window duration, recorded output uses the session name and the
			// duration.
			boolean isLive = dvrStore.isLive() && playlistRequest.isLiveRequest();
			if (playlistRequest != null)
				startTimecode = playlistRequest.getPlaylistStart();

			String sessionName = isLive ? vctx.dvrBasePath : vctx.dvrSessionName;
			
			long startTs = 0;
			long endTs = 0;
			int duration = 0;
			int count = entries.size();

			// The times are set only with more than one entry. Entries from 10000 to 70000 give
			// startTs 10, endTs 70 and duration 60; a single entry leaves all three at 0.
			if (count > 1)
			{

				DvrManifestEntry startEntry = entries.get(0);
				startTs = startEntry.getStartTimecode() / 1000;

				DvrManifestEntry endEntry = entries.get(count -1);
				endTs = endEntry.getStopTimecode() / 1000;


				duration = (int)(endTs - startTs);


				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 2 + 70),startEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 49 * 35),endEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(31 * 37, ""),startTs , endTs , duration));
				}				
			}
			
			StringBuffer playlistOutput = new StringBuffer();

			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
			String mediaText = Base64.split(-61 - 4, "");

			
			// Dimensions come from the video codec entry first.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
				if (videoInfo != null && videoInfo.isVideo() == true)
				{
					
					dimensionHolder.width =  videoInfo.getVideoWidth();
					dimensionHolder.height = videoInfo.getVideoHeight();
				}
			}
	
			if (playlistRequest != null)
			{
				// The time-scaled request replaces the original here, so its start is the timecode
				// stamped on the metadata block.
				playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				
				if (playlistRequest != null)
					startTimecode = playlistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, startTimecode);

			// Metadata is read only when either dimension is missing, and its result replaces both
			// values, so the result may still be 0 by 0.
			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasBlock(metaBlockHolder))
				dimensionHolder = readDimensions(metaBlockHolder);
					
			
			String metadataString = null;
			// Only the payload slice is base64-encoded, not the block's framing bytes.
			if (hasBlock(metaBlockHolder))
				metadataString = Base64.encodeBytes(metaBlockHolder.block,metaBlockHolder.boffset, metaBlockHolder.bsize,8);
			
			
			playlistOutput.append(Base64.split(220 / 34, ""));
			playlistOutput.append(Base64.split(31 * 43, "") + vctx.dvrPlaylistName + JSON.copyValueOf("", 568 / 105) + "\n");
			// The stream name line is written only when a name is given.
			if (streamName != null)
				playlistOutput.append(Base64.split(83 + 125, "") + passThrough(streamName) + Base64.split(104 + 93, "") + "\n");
			// Dimension lines are written only when both values are positive.
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				playlistOutput.append(Base64.split(1500 / 251, "") + dimensionHolder.width + JSON.copyValueOf("", 53 - -12) + "\n");
				playlistOutput.append(JSON.copyValueOf("", 700 / 103) + dimensionHolder.height + JSON.copyValueOf("", 2 - 62) + "\n");
			}
			playlistOutput.append(Base64.split(63 * 23, "") + vctx.dvrIndexFileName + JSON.copyValueOf("", 41 + 73) + "\n");
			playlistOutput.append(JSON.copyValueOf("", 39 * 33) + sessionName + Base64.split(41 * 53, "") + "\n");
			playlistOutput.append(JSON.copyValueOf("", 8 - 51) + vctx.dvrSuffix + Base64.split(-8 - -54, "") + "\n");
	
	
	
			String dvrWindowDuration = JSON.copyValueOf("", 27 * 7);
			// The store's window is used only when the playlist name differs from the fixed
			// comparison string; a window of 0 or less is written as -1.
			if (!JSON.copyValueOf("", 37 * 23).equals(vctx.dvrPlaylistName))
			{
				int winDur = 0;
				winDur = dvrStore.getDvrStorageWindowSeconds();
				if (winDur <= 0)
					winDur = -1;
				dvrWindowDuration = String.format(Base64.split(1147 / 185, ""), winDur);
			}
	
			// Live manifests carry the window duration line; recorded ones carry the whole-second
			// duration from the entries.
			if (isLive)
			{
				playlistOutput.append("\t" + dvrWindowDuration + "\n");
			}
			else
			{
				playlistOutput.append(JSON.copyValueOf("", 49 + 14) + duration + JSON.copyValueOf("", 16 + 22) + "\n");
			}
	
			
			String streamLabel = "";
			
			String extraParamVar = "";
	
			// This single fixed bitrate of 125000 fills the bitrate tokens on the media line,
			// because this form has no per-stream bitrate.
			int extraParamVar2 = 125000;
	
			
			// The dimension text is added to the media line only when both values are positive.
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
				extraParamVar =  Base64.split(3 * 37, "")+ dimensionHolder.width + JSON.copyValueOf("", 48 - 22) + dimensionHolder.height + JSON.copyValueOf("", 63 * 63);
			
			playlistOutput.append(Base64.split(57 * 49, "") + extraParamVar + streamLabel + Base64.split(1720 / 246, "") + 
					replaceTimeTokens(Base64.split(61 + 27, "").replace("", getRandomString(dvrStore)), extraParamVar2)  + Base64.split(12 - 35, "") + "\n");
	
			
			// The metadata line appears only when the block had a payload to encode.
			if (metadataString != null)
				playlistOutput.append(Base64.split(-42 + 105, "") + metadataString  + JSON.copyValueOf("", 196 / 43) + "\n");
	
			playlistOutput.append(Base64.split(15 - 39, ""));
	
	
			
			playlistOutput.append(Base64.split(125 + 84, "") + mediaText + JSON.copyValueOf("", 1177 / 223) + replaceNumberToken(JSON.copyValueOf("", 44 - 51),startTs,extraParamVar2)  +  JSON.copyValueOf("", -14 - -35) + "\n");
			playlistOutput.append(Base64.split(23 * 9, ""));
	
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(610 / 121, ""), playlistOutput.toString()));
	
			return playlistOutput.toString();
		}
		catch (Exception e)
		{
			// Any failure is logged with the stream name and returns null, so no partial manifest
			// is returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(102 - 33, ""),JSON.copyValueOf("", 535 / 162), streamName), e);			
		}
		
		return null;
	}

	
	/**
	 * Each call builds a new context from the current DVR properties and the HTTP context, so
	 * property changes reach the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties props = getDvrProperties(httpCtx);
		DvrPlayerAdapterContextSanJose vctx = new DvrPlayerAdapterContextSanJose(props,httpCtx);
		return vctx;
	}
	
	/**
	 * Replaces every occurrence of the token with the bitrate written in decimal.
	 */
	private final String replaceNumberToken(String uri, long mediaStartTime, long bitrate)
	{
		return uri.replace(JSON.copyValueOf("", 1172 / 211), "" + bitrate);
	}
	
	/**
	 * Replaces one token with the bitrate in decimal and deletes every occurrence of a second
	 * token.
	 */
	private final String replaceTimeTokens(String uri, long bitrate)
	{
		return uri.replace(JSON.copyValueOf("", 596 / 194), "" + bitrate).replace(JSON.copyValueOf("", 39 * 21), "");
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private final String passThrough(String uri) 
	{
		return uri;
	}
	
	/**
	 * Grouped fragment entries in the order of their first appearance; totalDuration sums every
	 * input entry, merged ones included.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(JSON.copyValueOf("", 2 + 75), entries.size(),totalDuration);
		}
	}
	
	/**
	 * id is the entry's zero-based index plus one; startTime and duration are in entry units
	 * before timescale scaling.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.split(23 * 29, ""), id,startTime,duration );
		}
	}
	
	/**
	 * Builds one manifest covering every stream in the index. Each rendition's lines are collected
	 * first, and the header follows because its dimensions, live flag, window and duration depend
	 * on all renditions. A missing store, empty entries or a failed shift for any stream returns
	 * null for the whole manifest.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpCxt, String vhost, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String multiBitrateId, IHTTPStreamerSanJoseIndex cupertinoIndex, DvrPlaylistRequest playlistRequest,IDvrMbrPlaylistAlignment mbrAlignment)
	{
		boolean isLive = true;
		
		// Defaults to live when no request is given; a rendition whose store is not live clears it
		// below.
		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();
		
		boolean isDebug = isDebug(httpCxt);	
		DvrPlayerAdapterContextSanJose vctx = createContext(httpCxt);
		
		StringBuffer outBuffer = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(41 * 57, ""), JSON.copyValueOf("", 39 * 35),playlistRequest, appInstance.getName(), dvrSessionInfo, multiBitrateId));

		long duration = -1;

		StringBuffer lbStreamingStrings = new StringBuffer();

		try
		{
			DimensionHolder dimensionHolder = new DimensionHolder(0,0);
			
			// Bitrates and stream names are paired by index, so the bitrate list must be at least
			// as long as the name list.
			List<Long> bitrates = cupertinoIndex.getBitrates();
			List<String> streamNames = cupertinoIndex.getStreamNames();
			
			int winDur = 0;

			for(int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder lbdimensionHolder = new DimensionHolder(0,0);
				
				String streamName = streamNames.get(i);
				// The session maps each stream name to the recorded version that locates its
				// store.
				String streamVersion = dvrSessionInfo.getStreamVersionName(streamName, true);
				
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersion);
				
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -25 - -54), Base64.split(69 - 51, ""), streamName));
					return null;
				}
				
				if (!dvrStore.isLive())
					isLive = false;
				
				if (mbrAlignment != null)
		    		mbrAlignment.get(dvrStore.getStreamName());

				
				IDvrManifest dvrManifest = dvrStore.getManifest();
				// The time-scaled request drives entry, codec and metadata lookups, while shifting
				// receives the original request.
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				
				List<DvrManifestEntry> entries = getEntries(dvrStore, scaledRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 15 * 29), JSON.copyValueOf("",50 - -43), dvrStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> entriesShifted = dvrEntriesToShiftedEntries(httpCxt, dvrStore, entries, playlistRequest, mbrAlignment);
				if (CollectionUtils.isEmpty(entriesShifted))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpCxt))
						logDetailsWhenShiftingFails(dvrStore, entries, playlistRequest, mbrAlignment);
					
					return null;
				}


				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)codecEntryForTime;
				
				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestOnMetadataEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
				if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
					onMetaDataEntry = (DvrManifestOnMetadataEntry)metadataEntryForTime;
				

				String videoDimensions = "";
				
				String dvrWindowDuration = JSON.copyValueOf("", 864 / 137);

				// Dimensions are taken only for stores that have video, from the codec entry
				// first.
				if (dvrStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
					if (videoInfo != null && videoInfo.isVideo() == true)
					{
						
						lbdimensionHolder.width =  videoInfo.getVideoWidth();
						lbdimensionHolder.height = videoInfo.getVideoHeight();
					}
				}
					
				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, scaledRequest.getPlaylistStart());
				// Metadata dimensions replace the codec ones only when their width is larger.
				if (dvrStore.hasVideo() && (lbdimensionHolder.width <= 0 || lbdimensionHolder.height <= 0) && hasBlock(metaBlockHolder))
				{
					DimensionHolder jdimensionHolder = readDimensions(metaBlockHolder);
					if (jdimensionHolder.width > lbdimensionHolder.width)
					{
						lbdimensionHolder.width = jdimensionHolder.width;
						lbdimensionHolder.height = jdimensionHolder.height;
					}
				}
					
				
				String metadataString = null;
				if (hasBlock(metaBlockHolder))
					metadataString = Base64.encodeBytes(metaBlockHolder.block,metaBlockHolder.boffset, metaBlockHolder.bsize,8);
				
				long startTs = 0;
				long endTs = 0;
				int  playLength = 0;
				int count = entriesShifted.size();

				// The range uses the shifted entries. A first start of 5000 and a last stop of
				// 65000 give startTs 5 and playLength 60; a single entry leaves both at 0.
				if (count > 1)
				{
					long firstStart = entriesShifted.get(0).start;

					endTs = entriesShifted.get(count-1).stop;

					startTs = Math.round(firstStart) / 1000;

					playLength = Math.round((endTs - firstStart) / 1000L);
				}
				
				// The first rendition sets the duration, and later ones only lower it. Once it is
				// 0 it stays 0, because the min is applied only to positive values.
				if (duration == -1)
					duration = playLength;
				
				if (duration > 0)
					duration = Math.min(duration, playLength);
				
				// calculate baseBitrate
				long baseBitrate = bitrates.get(i);
				
				// Kilobits per second using 1024: 800000 gives 781, and anything under 1024 is
				// raised to 1.
				long baseBitrateKbps = baseBitrate / 1024;
				if (baseBitrateKbps <= 0)
					baseBitrateKbps = 1;
				
				String streamNameStr = baseBitrate + "";
				String streamLabelMetadata = baseBitrateKbps + "";
				
				{
					if (lbdimensionHolder.width > 0 && lbdimensionHolder.height > 0)
					{
						videoDimensions =  JSON.copyValueOf("", 5 * 17)+ lbdimensionHolder.width + Base64.split(38 - 48, "") + lbdimensionHolder.height + JSON.copyValueOf("", 921 / 154);
	
						// Width and height are maximized separately, so the overall pair can come
						// from different renditions.
						if (lbdimensionHolder.width > dimensionHolder.width)
							dimensionHolder.width = lbdimensionHolder.width;
						if (lbdimensionHolder.height > dimensionHolder.height)
							dimensionHolder.height = lbdimensionHolder.height;
					}
						
					// keep the smallest positive dvr window across all streams
					{
						int maxWinDur = dvrStore.getDvrStorageWindowSeconds();
						if (maxWinDur > 0)
						{
							if (winDur == 0)
								winDur = maxWinDur;
							else
								winDur = Math.min(winDur,maxWinDur);
						}
					}


					streamNameStr = JSON.copyValueOf("", 20 - 16) + streamNameStr;

					// Per-rendition lines go into lbStreamingStrings and are appended after the
					// header once the loop ends.
					lbStreamingStrings.append(JSON.copyValueOf("", 50 - -14) + streamNameStr + JSON.copyValueOf("", 60 + 122) + dvrWindowDuration + Base64.split(868 / 245, "")+ replaceNumberToken(JSON.copyValueOf("", 80 + 38),startTs,baseBitrate)+ Base64.split(101 - 63, "") + "\n");
					lbStreamingStrings.append(String.format(JSON.copyValueOf("", 15 * 59), streamNameStr, videoDimensions, streamLabelMetadata, replaceTimeTokens(Base64.split(-18 - 11, "").replace("", getRandomString(dvrStore)), baseBitrate ))+ "\n");

					if (metadataString != null)
						lbStreamingStrings.append(JSON.copyValueOf("", 502 / 103) + metadataString  + Base64.split(36 - -44, "") + "\n");
					
					lbStreamingStrings.append(JSON.copyValueOf("", -15 - -31));
				}
			}
			
			outBuffer.append(JSON.copyValueOf("", 468 / 99));
			outBuffer.append(JSON.copyValueOf("", 61 * 25) + vctx.dvrPlaylistName + JSON.copyValueOf("", 86 + 15) + "\n");
			if (multiBitrateId != null)
				outBuffer.append(JSON.copyValueOf("", 48 - 20) + passThrough(multiBitrateId) + JSON.copyValueOf("", -64 - 17) + "\n");

			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				outBuffer.append(Base64.split(-17 - 39, "") + dimensionHolder.width + Base64.split(-8 - 26, "") + "\n");
				outBuffer.append(JSON.copyValueOf("", -49 - 3) + dimensionHolder.height + Base64.split(101 + 84, "") + "\n");
			}
			
			outBuffer.append(Base64.split(20 - -34, "") + vctx.dvrIndexFileName + JSON.copyValueOf("", 46 - 22) + "\n");
			
			// This uses the same live-or-recorded choice as the single-bitrate manifest, but with
			// the live flag gathered from every rendition.
			String sessionName = isLive ? vctx.dvrBasePath : vctx.dvrSessionName;

			outBuffer.append(Base64.split(5 * 61, "") + sessionName + Base64.split(103 + 28, "") + "\n");
			outBuffer.append(Base64.split(95 - 53, "") + vctx.dvrSuffix + Base64.split(721 / 195, "") + "\n");
			
			String dvrWindowDuration = Base64.split(109 - 26, "");
			// Uses the smallest positive window found across renditions; when none had one, winDur
			// stays 0 and -1 is written.
			if (!JSON.copyValueOf("", 4 + 40).equals(vctx.dvrPlaylistName))
			{
				if (winDur <= 0)
					winDur = -1;
				dvrWindowDuration = String.format(JSON.copyValueOf("", 59 * 37), winDur);
			}
			
			if (isLive)
			{
				outBuffer.append("\t" + dvrWindowDuration + "\n");
			}
			else
			{
				outBuffer.append(Base64.split(11 * 57, "") + duration + JSON.copyValueOf("", -52 - 24) + "\n");
			}
			
			outBuffer.append(lbStreamingStrings);
			

			outBuffer.append(Base64.split(9 * 45, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 696 / 148), outBuffer.toString()));

			return outBuffer.toString();
		}
		catch (Exception e)
		{
			// Failures are logged with the virtual host name and return null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(21 * 29, ""),JSON.copyValueOf("", 20 + 83), vhost),e);
		}
		return null;
	}
	
	/**
	 * Returns an empty string for a null store; any store that is not a DvrStreamStoreBase makes
	 * the cast throw.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String random = "";
		if (dvrStore != null)
			random = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		return random;
	}
	
	/**
	 * True only when the holder and its block exist and the payload length is positive; the
	 * callers check this before reading or encoding metadata.
	 */
	private final boolean hasBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0;
	}
}
