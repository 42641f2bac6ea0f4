/*
 * Reads an MP3 file frame by frame and turns it into audio packets for a media stream, along with
 * AMF metadata packets built from the first frame header and from ID3 tags. The call order is
 * setProperties and setMediaReaderItem, then init, which builds the file readers, then open, which
 * reads the first frame through a Bitstream over the read-ahead wrapper and derives frequency,
 * duration, frame count and the one-byte FLV audio header. seek maps a millisecond time to a byte
 * offset and sample count, and setStreamPosition moves the reader there. writePackets then emits
 * frames either as chunked bytes on an output stream or as AMFPacket objects, with timecodes taken
 * from the running sample count. The state these steps share is guarded by lock, which becomes the
 * stream object once init has run.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * This class reads mp3 audio files.
 */

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at its estimated offset when looking for the next frame sync;
	 * near the end of the file it shrinks to what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying reader from the factory. fileReader wraps it with scheduled read-ahead and is
	 * what the Bitstream reads from, while getStreamPosition reports this reader's pointer.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	
	/**
	 * Frame decoder over fileReader; null until open and after close, which writePackets and
	 * rewind check before using it.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure in open or readMetadata so that later failures in those
	 * places are not logged again; open clears it once the file has opened.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;

	/**
	 * Monitor for the bitstream and position state; init swaps it for the stream object when one
	 * is given, so this reader locks the same monitor as anything else that synchronizes on that
	 * stream.
	 */
	protected Object lock = new Object();

	/**
	 * Reset in init, where it is lower-cased and also copied into mediaReaderExt.
	 */
	protected String mediaReaderType = JSON.copyValueOf("", 362 / 97);
	protected String mediaReaderExt = Base64.split(87 + 57, "");
	/**
	 * Receives the 4-byte header of the frame being sent, filled by Header.getSyncHeader right
	 * before it is written.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * The single FLV audio tag byte put in front of each frame; readMetadata replaces the
	 * constructor's value using the channel count and frequency.
	 */
	protected byte[] packetHeader = new byte[1];

	/**
	 * Scratch space for one chunk header; 12 bytes fits the largest form built in writePackets: 1
	 * id byte, 3 timecode bytes, 3 size bytes, 1 type byte and 4 stream id bytes.
	 */
	protected byte[] workBuffer = new byte[12];

	protected MediaReaderItem mediaReaderItem = null;
	
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio frames: file length minus the offset of the first frame and the trailing tail
	 * size reported by the Bitstream.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, which getDuration uses to decide whether to probe
	 * the file itself, and a value of 0 or less makes readMetadata throw and writePackets report
	 * the end.
	 */
	protected long duration = -1;
	protected long length = 0;	// file length
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;

	/**
	 * When set, writePackets reports the end at once, so only the metadata read in open is
	 * delivered.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.split(61 * 5, "");
	/**
	 * Sample index of the next frame to send; writePackets advances it by samplesPerFrame per
	 * frame and setStreamPosition overwrites it.
	 */
	protected long currentSample = 0;
	/**
	 * Makes the zero-frame-size error in writePackets log once per reader.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Defaults to half of readAheadSize; both values are passed to the read-ahead wrapper in init.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = Base64.split(61 - -48, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * When enabled and the first frame is not VBR, readMetadata and getDuration re-derive the
	 * frame count from the measured average size of the first frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;

	/**
	 * Pictures from ID3v2 attached-picture frames, keyed by picture type, so a later frame with
	 * the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
		packetHeader[0] = 0x2F;
	}
	
	/**
	 * Must run before init, since init passes readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass to the readers it builds.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.split(25 * 43, ""), false);
		readID3Tags = props.getPropertyBoolean(JSON.copyValueOf("", 57 * 53), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.split(33 + 63, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.split(957 / 226, ""), readAheadSize);
		// The trigger is reset to half of the possibly changed size before its own property is
		// read, so setting only the size also moves the default trigger; for example a size of
		// 32768 gives a trigger of 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(JSON.copyValueOf("", -28 - -6), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.split(81 + 72, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(JSON.copyValueOf("", -14 - -57), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(JSON.copyValueOf("", 107 - 16), calculateMoreAccurateFrameWindow);
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(49 * 23, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 19 * 15)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(868 / 227, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(126 - 78, "")+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(110 - 66, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 49 - 47)+randomAccessReaderClass);
		}
	}

	/**
	 * Must be set before init, which reads the file extension from it.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Builds the underlying reader and its read-ahead wrapper but does not open the file; open
	 * does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String path, String name)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, its object becomes the monitor, so callers holding the stream's
		// lock and this reader's synchronized sections exclude each other.
		this.lock = this.stream != null ? this.stream : this.lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		basePath = path;
		mediaName = name;
		mediaExtension = mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		this.appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopens from scratch: a file that is already open is closed first, which also zeroes the
	 * derived header values, before the readers, the Bitstream and the metadata are rebuilt.
	 * Failures, including the exception readMetadata throws when no duration could be found, are
	 * logged once and swallowed, so callers see no exception.
	 */
	public void open(String streamName, String mediaName)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;

				appInstance.notifyMediaReaderOpen(this, stream);
				
				readMetadata();

				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 171 / 51), e);

				errorReported = true;
			}
		}
	}

	/**
	 * Releases the Bitstream and then the two readers under the lock, each reader in its own try
	 * so one failure does not keep the other from closing, then clears the values derived from the
	 * first frame. duration goes back to -1 so getDuration will probe again; channels, layers,
	 * isVBR and metaData keep their values.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{				
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.split(45 * 9, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", -45 - -27), e);
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.split(54 + 34, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(752 / 181, ""), e);
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			
			// The close notification is sent outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 25 - -13), e);
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame for frequency, bitrate, offsets, frame count, channels and layer,
	 * decodes ID3 tags, optionally refines the frame count, appends a duration metadata packet and
	 * sets the FLV audio byte, then throws if no positive duration resulted. Each stage catches
	 * its own errors, so later stages still run.
	 */
	protected void readMetadata()
		throws Exception
	{
		// get length
		try
		{
			length = fileStream.length();

			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// For a 5,000,000-byte file whose first frame starts at 2,000 with a 128-byte
				// tail, streamSize is 4,997,872.
				streamSize = length - headerOffset - tailOffset;

				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int) streamSize);
				// Duration in ms is 1000 × samplesPerFrame × frames / frequency; for example 1152
				// samples, 10,000 frames and 44,100 Hz give round(261224.49) = 261224 ms. A zero
				// frequency leaves duration 0, which later makes this method throw.
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
				else
					duration = 0;
				
				// Modes other than these four leave channels at its previous value.
				switch (header.mode())
				{
					case Header.STEREO:
						channels = 2;
						break;
					case Header.JOINT_STEREO:
						channels = 2;
						break;
					case Header.DUAL_CHANNEL:
						channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						channels = 1;
						break;
				}
				
				layers = header.layer();
				
				// Tags are decoded before the duration packet is built below; since
				// decodeID3V2Tags resets metaData, the tag packet comes first in the list and the
				// duration packet second.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(51 - -40, ""), e);

			errorReported = true;
		}


		// recalculate the number of frames and the duration from the average size of the first frames
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// Measures frame sizes from the start as the file-pointer advance across each
				// readFrame and closeFrame pair; nothing is added while the saved position is not
				// positive, and the loop stops after calculateMoreAccurateFrameWindow + 1
				// measurements or at the end of the stream.
				bitstream.rewind();
				long saveStreamPos = -1;
				int dataSize = 0;
				int dataCount = 0;
				
				while (true)
				{
					if (saveStreamPos > 0)
					{
						dataSize += (int)(fileReader.getFilePointer() - saveStreamPos);
						dataCount++;
						if (dataCount > calculateMoreAccurateFrameWindow)
							break;
					}

					saveStreamPos = fileReader.getFilePointer();
					Header frame = bitstream.readFrame();
					if (frame == null)
						break;
					bitstream.closeFrame();
				}

				if (dataCount > 0)
				{
					double avgFrameSize = (double)dataSize / (double)dataCount;
					if (avgFrameSize > 0)
					{
						// For example streamSize 4,997,872 and an average of 417.6 bytes give
						// round(11968.08) = 11968 frames, from which duration is recomputed with
						// the same formula as above.
						maxFrames = (int) Math.round(streamSize / avgFrameSize);
						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(51 - -54, ""), e);

				errorReported = true;
			}
		}

		// Builds an AMF data list holding a name item followed by an object with the duration in
		// seconds, a fixed string item, the frequency and, when sizes allow, a rate value, and
		// appends its serialized bytes to metaData.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			AMFDataObj amfObj = new AMFDataObj();
			
			double durationSeconds = (double)duration/(double)1000.0;
			amfObj.put(Base64.split(31 * 41, ""), new AMFDataItem(durationSeconds));
			amfObj.put(JSON.copyValueOf("", 10 - -8), new AMFDataItem(JSON.copyValueOf("", 31 * 39)));
			if (frequency > 0)
				amfObj.put(JSON.copyValueOf("", 824 / 159),  new AMFDataItem(frequency));
			// The value is stream bytes per second divided by 1024, in integer math: 4,997,872
			// bytes over 261,224 ms gives 4,997,872,000 / 267,493,376 = 18.
			if (streamSize > 0 && duration > 0)
				amfObj.put(Base64.split(41 * 51, ""), new AMFDataItem(((1000L * streamSize)/(duration * 1024L))));
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.copyValueOf("", 1044 / 206)));
			dataList.add(amfObj);

			byte[] data = dataList.serialize();
			metaData.add(ByteBuffer.wrap(data));
		}
		
		
		try
		{
			// Rewinds so that writePackets starts from the first frame after the metadata reading
			// consumed frames.
			bitstream.rewind();
			
	    	final int FLV_SAMPLERATE_11025HZ = 0x1 << 2;
	    	final int FLV_SAMPLERATE_22050HZ= 0x2<< 2;
	    	final int FLV_SAMPLERATE_44100HZ= 0x3<< 2;
			
			// FLV audio tag header: MP3, 16-bit samples, mono
			packetHeader[0] = (byte)0x22;
			
			// For one channel the byte is unchanged and for two the low bit becomes set.
			packetHeader[0] += channels - 1;

			// Rate bits are chosen by threshold, so 48,000 Hz gets the same code as 44,100 Hz and
			// anything below 11,025 Hz gets no rate bits; 44,100 Hz stereo yields 0x22 + 1 = 0x23,
			// then 0x23 | 0x0C = 0x2F.
			if (frequency >= 32000)
				packetHeader[0] |= FLV_SAMPLERATE_44100HZ;
			else if (frequency >= 22050)
					packetHeader[0] |= FLV_SAMPLERATE_22050HZ;
			else if (frequency >= 11025)
				packetHeader[0] |= FLV_SAMPLERATE_11025HZ;
			
			
			// For clients passing the version test the byte becomes 0x2E, which is 0x22 with both
			// rate bits set whatever the actual frequency, plus the low bit for two or more
			// channels.
			if(isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte)0x2E;
				if (channels >= 2)
				{
					packetHeader[0] |= 0x01; // set stereo flag
				}
			}
			
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(43 - -51, ""), e);

			errorReported = true;
		}
		
		// Caught and logged by open; the file stays open, but writePackets reports the end
		// immediately because duration is not positive.
		if (duration <= 0)
			throw new Exception(Base64.split(49 - 29, "")+mediaName);
	}

	/**
	 * Tests whether the stream's client passes the Flash version test that selects
	 * the alternate MP3 packet header.
	 * @return true if the client passes the test.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		boolean ret = false;
		
		if (stream!=null)
		{
			IClient client = stream.getClient();
			if (client!=null)
			{
				// The test runs with an empty version array, and any non-negative result counts as
				// passing.
				int testVersion = client.testFlashVersion(new int []{});
				if (testVersion >= 0)
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Opens a second reader only to obtain the file path for the ID3 library. It collects ID3v2
	 * frames and then the ID3v1 fields into one AMF object, renaming keys through the virtual
	 * host's tag map, and replaces metaData with a single serialized tag packet, or with null when
	 * no tag value was found. The second reader is closed at the end even when decoding failed.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fp = null;
		try
		{
			fp = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fp.open();
			
			int validFrameCount = 0;
			
			AMFDataObj obj = new AMFDataObj();
			
			MP3File mp3File = new MP3File(new File(fp.getPath()), false);
			if (mp3File != null)
			{
				Map mp3TagMap = null;
				// Without a stream there is no host map, so an empty map leaves every tag under
				// its own name.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator i = mp3File.getID3v2Tag().iterator();
					
					while (i.hasNext())
					{
						String value = Base64.split(-52 - -33, "");
						String name =  JSON.copyValueOf("", 1484 / 214);
						
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)i.next();
							
							AbstractMP3FragmentBody body = frame.getBody();
							if (body == null)
								continue;
							
							name = frame.getIdentifier();
							// Map lookups and the picture check use at most the first four
							// characters of the identifier, while a key stored without a map entry
							// is the full identifier.
							String id = name;
							if (id.length() > 4)
								id = name.substring(0, 4);
							
							value = body.getBriefDescription();
							if (value != null)
							{
								// Attached picture fields are read loosely: a failure while
								// reading one field leaves it and the fields after it at their
								// defaults (encoding 0, picture type 16, others null), and the
								// picture is stored only if its data was found.
								if (readAttachedPictures && id.equals(Base64.split(51 - 5, "")))
								{
									int textEncoding = 0;
									int pictureType = 16;
									String mimeType = null;
									String description = null;
									byte[] pictureData = null;
									try
									{
										Long textEncodingObj = (Long)body.getObject(Base64.split(898 / 214, ""));
										if (textEncodingObj != null)
											textEncoding = (int)textEncodingObj.intValue();
										
										Long pictureTypeObj = (Long)body.getObject(JSON.copyValueOf("", 59 + 87));
										if (pictureTypeObj != null)
											pictureType = (int)pictureTypeObj.intValue();
										
										mimeType = (String)body.getObject(JSON.copyValueOf("", 63 - -50));
										description = (String)body.getObject(JSON.copyValueOf("", 43 * 19));
										pictureData = (byte[])body.getObject(Base64.split(195 / 32, ""));
									}
									catch (Exception x)
									{
									}

									if (pictureData != null)
									{
										ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture();
										picture.setTextEncoding(textEncoding);
										picture.setPictureType(pictureType);
										picture.setPictureData(pictureData);
										if (mimeType != null)
											picture.setMimeType(mimeType);
										if (description != null)
											picture.setDescription(description);										
										attachedPictures.put(new Integer(pictureType), picture);
									}
								}

								// With a map entry that has a name, that name replaces the frame
								// identifier as the AMF key; without an entry, or with no name in
								// it, the identifier is kept.
								Map frameMap = (Map)mp3TagMap.get(id);
								if (frameMap != null)
								{
									String tagName = (String)frameMap.get(Base64.split(891 / 211, ""));
									if (tagName != null)
									{
										obj.put(tagName, new AMFDataItem(value));
									}
									else
									{
										obj.put(name, new AMFDataItem(value));
									}
								}
								else
								{
									obj.put(name, new AMFDataItem(value));
								}
								
								validFrameCount++;							
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 285 / 79)+name+JSON.copyValueOf("", 300 / 94)+value+Base64.split(11 * 23, "")+e.toString(), e);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(726 / 149, "")+name+JSON.copyValueOf("", 49 - -27)+value+JSON.copyValueOf("", 117 - 31), e);
						}
					}
				}
					
				// Each ID3v1 field is copied only when non-empty, in its own try so that one
				// failing field does not stop the rest.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3File.getID3v1Tag();
					
					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							String name = Base64.split(588 / 157, "");
							String value = tag.getSongTitle();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(JSON.copyValueOf("", 47 - 10)), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(-59 - 52, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 23 + 2), e);
					}
					
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							String name = JSON.copyValueOf("", 37 * 39);
							String value = tag.getLeadArtist();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(Base64.split(119 - 78, "")), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 51 + 4)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 618 / 178), e);
					}

					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							String name = Base64.split(1 - 15, "");
							String value = tag.getAlbumTitle();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(JSON.copyValueOf("", -62 - 36)), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 628 / 99)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(23 * 43, ""), e);
					}

					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							String name = Base64.split(681 / 123, "");
							String value = tag.getYearReleased();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(JSON.copyValueOf("", 324 / 78)), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 54 - 2)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 17 * 47), e);
					}
					
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							String name = JSON.copyValueOf("", 43 * 47);
							String value = tag.getSongComment();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(Base64.split(1365 / 246, "")), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(215 / 42, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 11 - -40), e);
					}
					
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							String name = JSON.copyValueOf("", 678 / 177);
							String value = tag.getSongGenre();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(JSON.copyValueOf("", 587 / 183)), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 33 * 35)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(7 * 35, ""), e);
					}

					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							String name = JSON.copyValueOf("", 216 / 72);
							String value = tag.getTrackNumberOnAlbum();
							
							Map frameMap = (Map)mp3TagMap.get(name);
							if (frameMap != null)
								obj.put((String)frameMap.get(JSON.copyValueOf("", 125 - 36)), new AMFDataItem(value));
							else
								obj.put(name, new AMFDataItem(value));
							
							validFrameCount++;							
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split(55 - 1, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(-49 - -27, ""), e);
					}
				}
			}

			// don't send out a data packet with size 0
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Previous metadata is discarded here; readMetadata appends its duration packet
			// afterwards.
			metaData = null;
			if (validFrameCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if (logger != null)
				{
					for (int i = 0; i < validFrameCount; i++)
					{
						String key = obj.getKey(i);
						AMFDataItem item = (AMFDataItem)obj.get(key);
						logger.debug(Base64.split(89 - 80, "")+key+""+item.toString());
					}
				}
				
				AMFDataList list = new AMFDataList();
				// Same layout as the duration packet: a name item followed by the object.
				list.add(new AMFDataItem(JSON.copyValueOf("", 43 * 55)));
				list.add(obj);
				
				byte[] data = list.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 17 - 5), e);
		}

		try
		{
			if (fp != null)
				fp.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 990 / 162), e);
		}
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	public void rewind()
	{
		// Does nothing before open or after close, when there is no Bitstream.
		if (bitstream == null)
			return;
		
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts samples to milliseconds with truncation: 1152 samples at 44,100 Hz gives 26 ms. It
	 * divides by frequency, so a non-zero frequency is required.
	 */
	protected long sample2TC(long samples)
	{
		return ((long)1000 * samples) / frequency;
	}
	
	/**
	 * Same conversion onto a 90 kHz clock: 1152 samples at 44,100 Hz give 2351.
	 */
	protected long sample290(long samples)
	{
		return (90000 * samples) / frequency;
	}
	
	/**
	 * Inverse of sample2TC: 1000 ms at 44,100 Hz is 44,100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / (long)1000;
	}

	/**
	 * Touches the stream's client.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	
	/**
	 * Maps a millisecond time to a byte offset by linear interpolation over streamSize, then scans
	 * a block read there for the first frame sync. For example headerOffset 2,000, streamSize
	 * 4,997,872, duration 261,224 ms and tc 130,612 give an estimate of 2,000 + 2,498,936 =
	 * 2,500,936; a sync found 1,000 bytes in yields 2,501,936, with the sample maxFrames ×
	 * samplesPerFrame × tc / duration. Without a result it falls back to the first frame at sample
	 * 0; a missing file returns null.
	 */
	public PlaylistSeekResult seek(long tc, int playlistID)
	{
		IRandomAccessReader filePos = null;
		PlaylistSeekResult ret = null;
		if (tc <= 0)
			tc = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
		 	// Times past the end are clamped to the duration, which then selects the end of the
		 	// stream below.
		 	if (tc > duration)
		 		tc = duration;

			long seekPos = -1; 
			long seekSample = 0;

			if (tc <= 0)
			{
				seekPos = headerOffset;
				seekSample = 0;
			}
			else
			{
				long seekEstimate = headerOffset + (streamSize * tc) / duration;
				
				if (seekEstimate >= headerOffset + streamSize)
				{
					seekPos = headerOffset + streamSize;
					seekSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// A separate reader is used so the playback reader's position is
						// untouched; it is closed after the search whatever the outcome.
						filePos = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						filePos.open();
						
						long readBlockSize = (long)SYNCBLOCKSIZE;
				    	// Near the end the block is shortened to the bytes left, after stepping
				    	// back one average frame (256 bytes when maxFrames is 0) so a complete
				    	// frame can still be found; with streamSize 4,997,872 and 11,968 frames
				    	// the step is 417 bytes.
				    	if ((seekEstimate + readBlockSize) > filePos.length())
				    	{
					    	// if we ask for too much data at the end of the file
				    		// scoot back a little to get 'readBlockSize' bytes
				    		// if near the end of the file fill in with whatever is left
							long avgFrameSize = 256;
							if (maxFrames > 0)
								avgFrameSize = streamSize/maxFrames;
							
					    	if (avgFrameSize > 0 && avgFrameSize < seekEstimate)
					    		seekEstimate -= avgFrameSize;
							
					    	readBlockSize = filePos.length() - seekEstimate;
				    	}
			    		filePos.seek(seekEstimate);

			    		byte[] readBlock = new byte[(int)readBlockSize];
			    		touchClient();
			    		filePos.read(readBlock, 0, readBlock.length);
			    		touchClient();
			    		
						// Gives the offset of the first frame sync in the block for the current
						// bitrate, or a negative value when none is found.
						int syncPos = MP3Utils.decodeFirstChunkMP3(readBlock, 0, readBlock.length, bitrate);
			    		touchClient();
						if (syncPos >= 0)
						{
							seekPos = seekEstimate + syncPos;
							seekSample = maxFrames * samplesPerFrame * tc / duration; 
						}
						// if we were seeking to a spot near the end check to see if we're within 5%
						// and if so return the end of the file
						else if (((tc * 100.0) / duration) > 95.0)
						{
							// A target beyond 95% of the duration with no sync found goes to the
							// end of the stream; earlier targets without sync drop to the fallback
							// at the start.
							seekPos = headerOffset + streamSize;
							seekSample = maxFrames * samplesPerFrame; 							
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			
			try
			{
				if (filePos != null)
					filePos.close();
			}
			catch (Exception e)
			{
			}
			filePos = null; 
			
			if (seekPos >= 0)
			{
				// The reported time comes from the chosen sample, so it can differ slightly from
				// tc: sample 5,760 at 44,100 Hz reports 130 ms.
				ret = new PlaylistSeekResult(0);
				ret.setResults(new MP3StreamPosition(seekPos, seekSample), sample2TC(seekSample), 8, 0);
				ret.setVideoStreamPos(null); // we can't return a video stream position so null it
			}
		}
		
		if (ret == null)
		{
			ret = new PlaylistSeekResult(0);
			ret.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			ret.setVideoStreamPos(null); // we can't return a video stream position so null it
		}
		
		return ret;
	}
	

	/**
	 * Captures the sample counter with the underlying reader's file pointer; on failure the partly
	 * filled position is still returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(-6 - -11, ""), e);
		}
		return streamPos;
	}

	/**
	 * Seeks the read-ahead wrapper the Bitstream reads from and sets the sample counter that
	 * writePackets uses for timecodes; the argument must be an MP3StreamPosition, such as one from
	 * seek or getStreamPosition, or the cast fails.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		MP3StreamPosition mp3Pos = (MP3StreamPosition)pos;

		try
		{
			if (fileReader != null)
				fileReader.seek(mp3Pos.getFilePos());
			currentSample = mp3Pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(401 / 66, ""), e);
		}
	}

	public int rewriteLastPacket(int channel, long streamOffset, boolean isStarted, IMediaStream stream, OutputStream outFile, AMFObj streamObj, PlaylistCursor cursor, long[] writeState, FastPlaySettings fastPlay)
	{
		int totalSize = 0;
		
		return totalSize;
	}

	public void startPlayback()
	{
		// not used
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outFile, AMFObj streamObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeState, FastPlaySettings fastPlay, boolean isStarted)
	{
		// not used
		return 0;
	}


	public int writePackets(IMediaStream stream, OutputStream outFile, AMFObj streamObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeState, boolean clearNew)
	{
		// Delegates with no fast-play settings.
		return writePackets(stream, outFile, streamObj, videoObj, dataObj, cursor, writeControl, writeResults, writeState, null, clearNew);
	}

	/**
	 * Reads frames from the Bitstream and writes each as one audio message of framesize + 5 bytes:
	 * the FLV audio byte, the 4-byte frame header, then the frame body. It stops after one frame
	 * when maxTC is 0, once the running timecode reaches maxTC, at end of stream, or when the
	 * cursor asks to break. writeState[0] gains the bytes written and writeState[1] counts
	 * messages.
	 */
	public int writePackets(IMediaStream stream, OutputStream outFile, AMFObj streamObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeState, FastPlaySettings fastPlay, boolean clearNew)
	{
		int totalSize = 0;
		int framesRead = 0;
		
		// Tag-only mode, an unknown duration and a closed reader each report the end without
		// writing.
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}

		// The lock is taken per frame rather than around the whole loop, so other holders of the
		// lock can run between frames.
		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}

		Header frame = null;

		long maxTC = writeControl.getMaxTC();
	    long currentTC = cursor.getLastAudioTC();
	    // Local copies of the cursor's last audio timecode and of the sample counter; both are
	    // written back after each frame.
	    long currentPos = currentSample;
	    
		try
		{
			while ((frame = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();
					
					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(outFile);
						int chunkId = streamObj.getId();
						int chunkStreamID = this.stream.getSrc();
						int chunkSize = bitstream.framesize + 5;
						int chunkType = 8;

						AMFObj amfObj = streamObj;
						boolean isNew = amfObj.isNew();
						// A full header carrying the stream id is used for the first message on
						// this chunk object or when the cursor asks for an absolute audio
						// timecode.
						boolean isTimecodeAbs = isNew | sendAbsAudioTC;
						amfObj.setNew(false);
						long timecode = 0;

						// Absolute mode sends the frame's own time plus the cursor's start offset;
						// a negative result drops the frame without advancing the sample counter,
						// and because the flag is already cleared the next frame is timed
						// relatively.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							timecode = sample2TC(currentPos) + (long)cursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							timecode = sample2TC(currentPos) - currentTC;
						
						// Relative timecodes are the frame's own ms minus the running total, so
						// truncation does not drift: at 44,100 Hz, samples 1152, 2304 and 10368
						// map to 26, 52 and 235 ms, giving deltas of mostly 26 with an occasional
						// 27.
						currentTC += timecode;
						currentPos += samplesPerFrame;

						cursor.setLastAudioTC(currentTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(currentTC);

						currentSample = currentPos;
						
						writeResults.setLastTC(currentTC);
						writeResults.incAudioPackets();
						
						framesRead++;
						
						boolean forceExtendedTC = false;

						// clearNew zeroes only the timecode put on the wire; the cursor and
						// results already hold the advanced time.
						if (clearNew)
							timecode = 0;

						// Protocol 4 outputs get a session header and the body in write-control
						// sized pieces, with no chunk headers between them.
						if (protocol == 4)
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outFile);
							WOWZHeader wowzHeader = new WOWZHeader();
							
							wowzHeader.cid = chunkId;
							wowzHeader.timecode = timecode;
							wowzHeader.isTimecodeAbs = isTimecodeAbs;
							wowzHeader.size = chunkSize;
							wowzHeader.type = chunkType;
							wowzHeader.src = chunkStreamID;
							wowzHeader.updateFlags();

							amfObj.setSize(chunkSize);
							amfObj.setType(chunkType);
							amfObj.setTimecode(timecode);
							amfObj.setLastSentAbsTimecode(isNew);
							amfObj.setSrc(chunkStreamID);
							
							totalSize += wowzSession.sendStart(outFile);
							totalSize += wowzSession.writeHeader(outFile, wowzHeader);
							
							frame.getSyncHeader(syncHeader);
							
							outFile.write(packetHeader, 0, 1);
							totalSize++;
					
							outFile.write(syncHeader, 0, 4);
							totalSize += 4;
							
							writeState[1]++;	// track chunk count sent
	
							if (chunkSize > 0)
							{
								int inBufferPos = 0;
								int framesize = bitstream.framesize;
	
								do
								{
									int bytesToWrite = cursor.getWriteControl().getChunkSize();
		
									if ((framesize - inBufferPos) < bytesToWrite)
										bytesToWrite = framesize - inBufferPos;
										
									try
									{
										outFile.write(bitstream.frame_bytes, inBufferPos, bytesToWrite);
										totalSize += bytesToWrite;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(64 + 33, "")+inBufferPos+""+bytesToWrite+Base64.split(-41 - 40, ""), e);
									}
									
									inBufferPos += bytesToWrite;
								}
								while (inBufferPos != framesize);
							}

							totalSize += wowzSession.sendStop(outFile);
						}
						else
						{
							// Builds the chunk header in workBuffer: id byte, 3-byte timecode,
							// 3-byte big-endian length, type byte and, for a full header, a 4-byte
							// little-endian stream id.
							int outputPos = 0;
				
							workBuffer[0] = (byte)(chunkId & 0x000000FF);
							outputPos++;
				
							// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and
							// send the full 4-byte value right after the header, and again after
							// every continuation header.
							if (timecode >= (long)0xFFFFFF)
							{
								forceExtendedTC = true;
	
								workBuffer[outputPos++] = (byte)0xFF;
								workBuffer[outputPos++] = (byte)0xFF;
								workBuffer[outputPos++] = (byte)0xFF;
							}
							else
							{
								workBuffer[outputPos++] = (byte)((timecode >> 16) & 0x000000FF);
								workBuffer[outputPos++] = (byte)((timecode >> 8) & 0x000000FF);
								workBuffer[outputPos++] = (byte)((timecode) & 0x000000FF);
							}
				
							workBuffer[outputPos++] = (byte)((chunkSize >> 16) & 0x000000FF);
							workBuffer[outputPos++] = (byte)((chunkSize >> 8) & 0x000000FF);
							workBuffer[outputPos++] = (byte)(chunkSize & 0x000000FF);
				
							workBuffer[outputPos++] = (byte)chunkType;
			
							amfObj.setSize(chunkSize);
							amfObj.setType(chunkType);
							amfObj.setTimecode(timecode);
				
							// is this the first time we have ever send out the stream id for this chunk?
							// if so tack it on now
							if (isTimecodeAbs || amfObj.getSrc() != chunkStreamID)
							{
								// put it in little endian format rather than big endian
								workBuffer[outputPos++] = (byte)(chunkStreamID & 0x000000FF);
								workBuffer[outputPos++] = (byte)((chunkStreamID >> 8) & 0x000000FF);
								workBuffer[outputPos++] = (byte)((chunkStreamID >> 16) & 0x000000FF);
								workBuffer[outputPos++] = (byte)((chunkStreamID >> 24) & 0x000000FF);
								amfObj.setSrc(chunkStreamID);
							}
				
							// Ids of 64 and above use a two-byte id: a first byte carrying only
							// the header-type bits and a second byte holding chunkId - 64, so id
							// 70 gives 6. The type bits are 64 for the 8-byte form without stream
							// id and 0 for the full 12-byte form.
							if (chunkId >= 64)
							{
								byte[] subChannel = new byte[2];
								
								if (outputPos < 12)
									subChannel[0] = (byte)(64);
								else
									subChannel[0] = 0;
	
								subChannel[1] = (byte)((chunkId - 64) & 0x000000FF);
	
								outFile.write(subChannel, 0, 2); // if a new full header then chunkHeaderType is already 0
								outFile.write(workBuffer, 1, outputPos-1); // the chunkid was placed in subChannel
							
								// Two id bytes replace the one at workBuffer[0], so the count is
								// outputPos - 1 + 2.
								totalSize += outputPos+1;
							}
							else
							{
								// Fewer than 12 bytes means the stream id was left out, which is
								// marked by setting bit 6 of the id byte.
								if (outputPos < 12)
								{
									workBuffer[0] |= 64;
								}
								outFile.write(workBuffer, 0, outputPos);
							
								totalSize += outputPos;
							}
				
							// extended timecode follows the header
							if (forceExtendedTC)
							{
								workBuffer[0] = (byte)((timecode >> 24) & 0x000000FF);
								workBuffer[1] = (byte)((timecode >> 16) & 0x000000FF);
								workBuffer[2] = (byte)((timecode >> 8) & 0x000000FF);
								workBuffer[3] = (byte)((timecode) & 0x000000FF);
								outFile.write(workBuffer, 0, 4);
								totalSize += 4;
							}
							
							frame.getSyncHeader(syncHeader);
							
							outFile.write(packetHeader, 0, 1);
							totalSize++;
					
							outFile.write(syncHeader, 0, 4);
							totalSize += 4;
	
							writeState[1]++;	// track chunk count sent
	
							if (chunkSize > 0)
							{
								int outBufferLeft = 0;
								int inBufferPos = 0;
								int framesize = bitstream.framesize;
	
								byte[] chunkHeader = new byte[1];
	
								// write the rest of the data
								outBufferLeft = cursor.getWriteControl().getChunkSize()-(chunkSize-framesize);	// the first chunk already carries the 5 header bytes
								// With a write chunk size of 128 and a 417-byte body, the first
								// chunk carries 123 body bytes and the rest go out as 128, 128 and
								// 38 bytes, each after a continuation header.
								while (inBufferPos != framesize)
								{
									// Continuation headers use type bits 64 + 128, in the two-byte
									// form for ids 64 and above.
									if (outBufferLeft == 0)
									{
										// use one byte headers for subsequent chunks
										if (chunkId >= 64)
										{
											workBuffer[0] = (byte)(64+128);
											workBuffer[1] = (byte)((chunkId - 64) & 0x000000FF);
											outFile.write(workBuffer, 0, 2);
											totalSize += 2;
										}
										else
										{
											chunkHeader[0] = (byte)(chunkId & 0x000000FF);
											chunkHeader[0] |= 64+128;
	
											outFile.write(chunkHeader, 0, 1);
											totalSize++;
										}
	
										if (forceExtendedTC)
										{
											workBuffer[0] = (byte)((timecode >> 24) & 0x000000FF);
											workBuffer[1] = (byte)((timecode >> 16) & 0x000000FF);
											workBuffer[2] = (byte)((timecode >> 8) & 0x000000FF);
											workBuffer[3] = (byte)((timecode) & 0x000000FF);
											outFile.write(workBuffer, 0, 4);
											totalSize += 4;
										}
				
										outBufferLeft = cursor.getWriteControl().getChunkSize();
									}
									
									int bytesToWrite = outBufferLeft;
			
									if ((framesize - inBufferPos) < bytesToWrite)
										bytesToWrite = framesize - inBufferPos;
										
									try
									{
										outFile.write(bitstream.frame_bytes, inBufferPos, bytesToWrite);
										totalSize += bytesToWrite;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 31 + 84)+inBufferPos+""+bytesToWrite+Base64.split(37 * 43, ""), e);
									}
									
									inBufferPos += bytesToWrite;
									// Zeroing forces a new continuation header before the next
									// piece; after the final piece the loop ends because the body
									// is used up.
									outBufferLeft = 0;
								}
							}
						}
				
						bitstream.closeFrame();
						
						// A maxTC of 0 asks for exactly one frame per call.
						if (maxTC == 0)
						{
							// bail out when we have written one packet
							if (framesRead > 0)
								break;
						}
						else if (currentTC >= maxTC)
							break;
						
						continue;
					}
					else
					{
						// A frame with no body is logged once and ends this call without setting
						// hitEnd.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(931 / 148, "")+bitstream.framesize+JSON.copyValueOf("", 27 - 18));
							bitrateErrorSent = true;
						}
					}
				}
				
				// Reached after a break request or a zero-size frame; successful frames skip it
				// with continue.
				break; // break out of while loop
			}
			
			// Only a null frame means the stream is exhausted; stopping at maxTC or on request
			// leaves hitEnd clear.
			if (frame == null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 1376 / 241), e);
		}
		
		writeResults.setTotalSize(totalSize);
		writeState[0] += totalSize;	// update the total write

		return totalSize;
	}
	
	/**
	 * Returns the cached duration when open computed one; otherwise probes the file with its own
	 * reader and Bitstream, repeating the first-frame and optional average-size math of
	 * readMetadata in local variables without touching fields. Failures yield 0.
	 */
	public long getDuration()
	{
		long lduration = 0;

		if (duration >= 0)
			return duration;

		// no duration yet so read the first frame with a separate reader
		boolean lisVBR = false;
		int lmaxFrames = 0;
		int lfrequency = 0;
		int lsamplesPerFrame = 0;
		long lheaderOffset = 0;
		long ltailOffset = 0;
		long lstreamSize = 0;
		long lcalcDuration = 0;
		
		Bitstream lbitstream = null;
		IRandomAccessReader fp = null;

		try
		{
			fp = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fp.open();
			lbitstream = new Bitstream(fp);
			
			Header header = lbitstream.readFrame();
			if (header != null)
			{
				lfrequency = header.frequency();
				lsamplesPerFrame = header.samples_per_frame();
				lheaderOffset = lbitstream.header_pos();
				ltailOffset = lbitstream.tail_size();
				lstreamSize = fp.length() - lheaderOffset - ltailOffset;

				lisVBR = header.vbr();
				lmaxFrames = header.max_number_of_frames((int) lstreamSize);
				if (lfrequency > 0)
					lcalcDuration = Math.round(1000.0 * lsamplesPerFrame * lmaxFrames / lfrequency);
				else
					lcalcDuration = 0;
				
				lbitstream.closeFrame();
			}
			lbitstream.close();
			fp.close();
			lduration = lcalcDuration;
		}
		catch (Exception e)
		{
		}
		
		// recalculate the number of frames and the duration from the average size of the first frames
		if (calculateMoreAccurateFrameSize && !lisVBR)
		{
			try
			{
				lbitstream.rewind();
				long saveStreamPos = -1;
				int dataSize = 0;
				int dataCount = 0;
				
				while (true)
				{
					if (saveStreamPos > 0)
					{
						dataSize += (int)(fp.getFilePointer() - saveStreamPos);
						dataCount++;
						if (dataCount > calculateMoreAccurateFrameWindow)
							break;
					}

					saveStreamPos = fp.getFilePointer();
					Header frame = lbitstream.readFrame();
					if (frame == null)
						break;
					lbitstream.closeFrame();
				}
				
				if (dataCount > 0)
				{
					double avgFrameSize = (double)dataSize / (double)dataCount;
					if (avgFrameSize > 0)
					{
						lmaxFrames  = (int) Math.round(lstreamSize / avgFrameSize);
						if (lfrequency > 0)
							lcalcDuration = Math.round(1000.0 * lsamplesPerFrame * lmaxFrames / lfrequency);
						lduration = lcalcDuration;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			if (fp != null)
				fp.close();
		}
		catch (Exception e)
		{
		}
		fp = null;
		return lduration;
	}

	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		else
			return (long)0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int channel, int packetSize, boolean isTimecodeAbs, IMediaStream stream, OutputStream outFile, AMFObj streamObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeState, boolean isKeyFrame)
	{
		// not used
		return 0;
	}
	
	/**
	 * Same frame walk and timing as the stream-writing writePackets, but each frame becomes an
	 * AMFPacket from createPacket, with its absolute timecode set, appended to packetBuffer.
	 * writeState is updated per packet rather than once at the end, and no flag zeroes the
	 * timecode.
	 */
	public int writePackets(List<AMFPacket> packetBuffer, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeState, FastPlaySettings fastPlay)
	{
		int totalSize = 0;
		int framesRead = 0;
		
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}

		Header frame = null;

		long maxTC = writeControl.getMaxTC();
	    long currentTC = cursor.getLastAudioTC();
	    long currentPos = currentSample;
	    
		try
		{
			while ((frame = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{
						long timecode = 0;

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							timecode = sample2TC(currentPos) + (long)cursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							timecode = sample2TC(currentPos) - currentTC;
						currentTC += timecode;
						currentPos += samplesPerFrame;

						cursor.setLastAudioTC(currentTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(currentTC);

						currentSample = currentPos;
						
						writeResults.setLastTC(currentTC);
						writeResults.incAudioPackets();
						
						framesRead++;

						AMFPacket packet = createPacket(frame);
						// The packet carries the running total as its absolute time, not the
						// relative delta computed above.
						packet.setAbsTimecode(currentTC);
						
						packetBuffer.add(packet);
						
						int chunkSize = packet.getSize();
						totalSize += chunkSize;
						writeState[0] += chunkSize;
						writeState[1]++;	// track chunk count sent
						
						bitstream.closeFrame();
						if (maxTC == 0)
						{
							// bail out when we have written one packet
							if (framesRead > 0)
								break;
						}
						else if (currentTC >= maxTC)
							break;
						continue;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split(5 * 7, "")+bitstream.framesize+JSON.copyValueOf("", 553 / 111));
							bitrateErrorSent = true;
						}
					}
				}
				
				break; // break out of while loop
			}
			
			if (frame == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 18 - -27), e);
		}
		
		writeResults.setTotalSize(totalSize);
			
		return totalSize;
	}

	/**
	 * Builds a packet of type 8, the same type the stream writer uses, sized framesize + 5: byte 0
	 * is the FLV audio byte, the frame header goes at offset 1 and the frame body at offset 5,
	 * matching the prefix writePackets puts on the wire. A copy failure is logged and the partly
	 * filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header frame)
	{
		AMFPacket ret = new AMFPacket(8, 0, bitstream.framesize+4+1);

		try
		{
			ret.getData()[0] = packetHeader[0];
			frame.getSyncHeader(syncHeader);
			ret.addDataEx(syncHeader, 0, 1, 4);
			ret.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 41 * 51), e);
		}
		
		return ret;
	}
}
