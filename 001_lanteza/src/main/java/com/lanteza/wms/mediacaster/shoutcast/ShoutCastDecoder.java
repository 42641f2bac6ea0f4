/*
 * Splits an incoming ShoutCast-style byte stream into a text header block, then audio bytes broken
 * up by periodic length-prefixed metadata blocks, and turns the audio into MP3 or AAC frames for
 * an IShoutCastFrameReceiver. addData drives the state machine: readHeaderBytes gathers bytes
 * until a blank-line terminator, handleHeaders picks the codec and the metadata interval and
 * handles redirects, and afterwards audio bytes are counted against metaInterval so that
 * readMetaBytes and parseMetaData can pull out each metadata block. Audio goes into a growing
 * frameBuffer that processMp3Data and processAacData share; each waits for SYNCBLOCKSIZE bytes to
 * find the first frame, emits whole frames, then moves the leftover bytes to the buffer start.
 * addData and reset both run under lock, and repeated sync failures schedule a ForceReset of the
 * receiver on the virtual host's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder 
{  
    /**
     * Runs receiver.forceReset on a pool thread rather than on the thread calling addData; any
     * exception it throws is swallowed so the pool task ends quietly.
     */
    class ForceReset implements Runnable 
	{
		public void run(){
			try{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Upper bound for an accepted MP3 frame size; a decoded header giving a larger size is treated
	 * as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * Number of audio bytes that must be buffered before the first-frame search runs, both after
     * start-up and after each resync.
     */
    public static final int SYNCBLOCKSIZE = 10240;
    public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;
    
    /**
     * True while no header or metadata block is being collected; addData clears it when
     * bytesInBlock reaches metaInterval so the next bytes are read as a metadata block.
     */
    private boolean blockComplete = false;
    /**
     * Header bytes seen so far without a terminator; they are scanned again together with the next
     * chunk, so a terminator split across two chunks is still found.
     */
    private byte[] pendingHeader = null;
    private byte[] headerBlock = null;
    /**
     * Undecoded audio: bytes from readPos up to bufferedLength are still unread, and both are
     * reset to the buffer start after each processing pass.
     */
    private byte[] frameBuffer = null;
    private long bufferedLength = 0;
	private long readPos = 0;	
    /**
     * Reused by every sync and header decode of MP3 frames, so it holds the fields of the header
     * decoded last.
     */
    private MP3HeaderData mp3Header = new MP3HeaderData();
    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    /**
     * Four-byte sliding window that always holds the four bytes just before readPos while the MP3
     * scan is running.
     */
    private byte[] syncBuffer = new byte[4];
    private Object lock = new Object();
    
    /**
     * Set again whenever sync is lost, so the next calls buffer SYNCBLOCKSIZE bytes and search for
     * a first frame anew; reset leaves it unchanged.
     */
    private boolean needsFirstChunk = true;

    /**
     * Filled by parseHeaders and returned from it, so handleHeaders' local map and this field are
     * the same object; processMp3Data later reads a sample rate from it.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Audio bytes between two metadata blocks; 0 means the stream carries no metadata and every
     * byte after the header is audio.
     */
    private int metaInterval = 0;
    private int bytesInBlock = 0;
    
    /**
     * Only true until the first header block is handled; reset does not set it back.
     */
    private boolean readingHeader = true;
    private int codecType = SOUNDFORMAT_MP3;
    private boolean firstAacFrame = true;
    
    /**
     * -1 means no warning has been reported yet. errorCount is only ever incremented here, so
     * failures accumulate across calls and resyncs.
     */
    private long lastWarningTime = -1;
    private int errorCount = 0;
    
    public ShoutCastDecoder(ShoutCastReceiver receiver,IShoutCastFrameReceiver frameReceiver)
    {
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
    }
    
    /**
     * Rate limit shared by every warning in the class: for example, a first call at 1000 reports,
     * 4000 does not, and 6001 does because 5001 > 5000; a gap of exactly 5000 does not report.
     */
    public boolean sendWarningReport(long currentTime)
    {
    	boolean shouldReport = false;
    	
    	// only report once every 5 seconds to prevent flooding the log
        if (lastWarningTime == -1) 
        {
        	shouldReport = true;
        	lastWarningTime = currentTime;
        }
        else if (currentTime-lastWarningTime > 5000) 
        {
            shouldReport = true;
        	lastWarningTime = currentTime;
        }

        return shouldReport;
    } 

    /**
     * Clears buffered audio, header collection and codec state; readingHeader, metaInterval,
     * bytesInBlock, needsFirstChunk and errorCount keep their values.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
            blockComplete = false;
            headerBlock = null;
            pendingHeader = null;
    		frameBuffer = null;
    		bufferedLength = 0;
    		readPos = 0;
			codecType = SOUNDFORMAT_MP3;
			firstAacFrame = true;
			mp3Header = new MP3HeaderData();
    	}
    }

    /**
     * Consumes one network chunk, looping until every byte has gone to the header, a metadata
     * block or the audio decoder, since one chunk can span several of these.
     */
    public void addData(byte[] buffer, int offset, int len)
    {
    	// set when the receiver has to be reset after a decoding error
    	boolean bReset = false;
    	synchronized(lock)
    	{
    		try
    		{    			   		
    			int readIndex = 0;
    	    	
    	    	while(true)
    	    	{
    	        	if (!blockComplete)
    	        	{
    	        		if (readingHeader)
    	        		{
    	        			// Returns how many bytes of this chunk belonged to the header,
    	        			// including the terminator; when the header is still open this is the
    	        			// whole rest of the chunk.
    	        			readIndex += readHeaderBytes(buffer, offset+readIndex, len-readIndex);
    	        			if (blockComplete)
    	        			{
    	        				handleHeaders(headerBlock);
    	        				readingHeader = false;
    	        				// Also zeroes bytesInBlock, so the metadata count starts with the
    	        				// first audio byte after the header.
    	        				resetHeaderBlock();
    	        			}
    	        		}
    	        		else
    	        		{
    	        			readIndex += readMetaBytes(buffer, offset+readIndex, len-readIndex);
    	        			if (blockComplete)
    	        			{
    	        				parseMetaData(headerBlock);
    	        				// Sets metaLength back to -1 so the next metadata block starts by
    	        				// reading its length byte.
    	        				resetMetaState();
    	        			}
    	        		}
    	        	}
    	        	
    	        	if (readIndex < len)
    	        	{
        	        	int readLen = 0;
        	        	
    	        		// Audio is cut at the next metadata boundary: with metaInterval 8192,
    	        		// bytesInBlock 8000 and 500 bytes left, only 192 go to the decoder,
    	        		// bytesInBlock reaches 8192, and the next loop pass reads the remaining
    	        		// 308 as metadata.
    	        		if (metaInterval > 0)
    	        		{
                    		readLen = len-readIndex;
    	        			if (readLen >= metaInterval-bytesInBlock)
    	        				readLen = metaInterval-bytesInBlock;

    	        			if (readLen > 0)
    	        			{
        	    	        	switch(codecType)
        						{
        							case SOUNDFORMAT_MP3:
        								if (!processMp3Data(buffer, offset+readIndex, readLen))
        									bReset = true;
        								break;
        							case SOUNDFORMAT_AAC:
        								if (!processAacData(buffer, offset+readIndex, readLen))
        									bReset = true;
        								break;
        						}

            		        	readIndex += readLen;
            		        	bytesInBlock += readLen;
    	        			}

    	        			
    	        			// Reaching the interval exactly opens a new metadata block and
    	        			// restarts the audio count.
    	        			if (bytesInBlock == metaInterval)
    	        			{
    		        			blockComplete = false;
    		        			bytesInBlock = 0;
    	        			}
    	        		}
    	        		else
    	        		{
    		    			// With no metadata interval, everything left in the chunk is audio.
    		    			switch(codecType)
    						{
    	    					case SOUNDFORMAT_MP3:
    	    						if (!processMp3Data(buffer, offset+readIndex, len-readIndex))
    	    							bReset = true;
    	    						break;
    	    					case SOUNDFORMAT_AAC:
    	    						if (!processAacData(buffer, offset+readIndex, len-readIndex))
    	    							bReset = true;
    	    						break;
    						}
    						
            				readIndex += len-readIndex;
    	        		}
    	        	}
    	        	
    	        	// This is the only normal exit; each pass consumes at least part of the chunk.
    	        	if (readIndex == len)
    	        		break;
    	    	}
    	    	
    		}
    		catch(Exception ex)
    		{
    			// Any exception is logged and drops the rest of this chunk; the lock is released
    			// as the synchronized block exits.
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 346/72), ex);
    		}
    	}

    	// The reset is requested after the lock is released, and the receiver's forceReset runs
    	// later on a handler pool thread.
    	if (bReset)
    	{
	        if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.split(35*21,"")+receiver.getStream().getName()+JSON.copyValueOf("", 39*43));
    		// reset the receiver     		 
    		receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());    			
    	}
    }

    /**
     * metaLength of -1 means the block's length byte has not been read yet; metaOffset counts the
     * bytes already copied into metaBuffer.
     */
    private int metaLength = -1;
    private byte[] metaBuffer = null;
    private int metaOffset = 0;
    
    private final void resetMetaState()
    {
    	metaLength = -1;
    	metaBuffer = null;
    	metaOffset = 0;
    }
    
    /**
     * The length byte counts 16-byte units: a byte of 3 gives 48 bytes and 0xFF gives 4080. A
     * length byte of 0 completes the block at once with an empty buffer, which parseMetaData then
     * skips.
     */
    private final int readMetaBytes(byte[] buffer, int offset, int len)
    {
    	int readIndex = 0;
    	    	
    	if (metaLength == -1)
    	{
        	// the first byte holds the metadata length in 16 byte units
        	metaLength = 0xFF & buffer[offset];
        	metaLength <<= 4;
        	metaBuffer = new byte[metaLength];
        	metaOffset = 0;
        	readIndex += 1;
        	offset += 1;
        	len -= 1;
    	}

    	int readLen = len;
    	// Copies no more than the block still needs, so any audio that follows in the chunk is
    	// left for addData.
    	if (readLen > metaLength - metaOffset)
    		readLen = metaLength - metaOffset;

    	if (readLen > 0)
    	{
        	System.arraycopy(buffer, offset, metaBuffer, metaOffset, readLen);
        	metaOffset += readLen;
        	readIndex += readLen;
    	}
    	
    
    	if (metaOffset == metaLength)
			blockComplete = true;
    	
    	return readIndex;
    }
    
	/**
	 * Decodes metaBuffer with the receiver's character encoding, splits it into entries, and turns
	 * those that split into key and value into map entries; the buffer argument itself is not
	 * read.
	 */
	private final void parseMetaData(byte[] buffer)
    {
		if (metaBuffer != null && metaBuffer.length>0)
		{
			try
			{
				Map<String, String> data = new HashMap<String, String>();
			
				String[] blocks = new String(metaBuffer,receiver.getCharacterEncoding()).split(Base64.split(41*59,""));
				for(int i = 0; i < blocks.length; i++)
				{
					String block = blocks[i].trim();
					if (block.length() > 0)
					{
						int p = block.indexOf("");
						if (p > 0)
						{
							String key = block.substring(0, p);
							String value = block.substring(p+1);
							// Strips one pair of enclosing single quotes (0x27), so a value of
							// 'abc' is stored as abc.
							if (value.length() >= 2 && value.charAt(0) == 0x27 && value.charAt(value.length()-1) == 0x27)
								value = value.substring(1, value.length()-1);
							data.put(key, value);
						}
					}
				}
				
				// onMetaData is called only when at least one entry was parsed.
				if (data.size() > 0 && frameReceiver != null)
				{
					frameReceiver.onMetaData(data);
				}
			}
			catch(Exception ex)
			{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", -1-43), ex);
			}
		}
    }

	private final void resetHeaderBlock()
	{
		headerBlock = null;
		bytesInBlock = 0;
	}
	

    /**
     * Scans the pending bytes plus this chunk for one of three terminators: CRLFCRLF, four LFs or
     * four CRs. With no pending bytes and 100 new bytes where the terminator starts at index 60,
     * headerBlock gets bytes 0 to 59 and 64 is returned, leaving 36 bytes for audio.
     */
    private final int readHeaderBytes(byte[] buffer, int offset, int len)
    {
		byte[] inputBuffer = null;
    	int pending = 0;
    	
		if (pendingHeader != null)
		{
			pending = pendingHeader.length;
			inputBuffer = new byte[pendingHeader.length+len];
			System.arraycopy(pendingHeader, 0, inputBuffer, 0, pendingHeader.length);
			System.arraycopy(buffer, offset, inputBuffer, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			inputBuffer = new byte[len];
			System.arraycopy(buffer, offset, inputBuffer, 0, len);
		}
		
		int i = 0;
		for (i=0; i <= inputBuffer.length-4; i++)
		{
			// look for the end of the header block
			if (
				(inputBuffer[i] == '\r' && (inputBuffer[i+1] == '\n' && inputBuffer[i+2] == '\r' && inputBuffer[i+3] == '\n')) ||
				(inputBuffer[i] == '\n' && (inputBuffer[i+1] == '\n' && inputBuffer[i+2] == '\n' && inputBuffer[i+3] == '\n')) ||
				(inputBuffer[i] == '\r' && (inputBuffer[i+1] == '\r' && inputBuffer[i+2] == '\r' && inputBuffer[i+3] == '\r'))
			)
			{
				blockComplete = true;
				break;
			}
		}
		// On a miss with at least four bytes in inputBuffer, the loop exits at length-3, so i
		// becomes length-4 and the return value (i+4)-pending equals len: the whole chunk is taken
		// and kept as pending.
		if (!blockComplete)
		{
			pendingHeader = inputBuffer;
			i -= 1;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[i];
			System.arraycopy(inputBuffer, 0, headerBlock, 0, i);
		}
		
		return (i+4) - pending;
    }
    
    /**
     * MP3 is the default codec; AAC is chosen only when a header value, lowercased, starts with a
     * set prefix. A metadata interval that is missing or does not parse leaves metaInterval at 0.
     */
    private final void handleHeaders(byte[] buffer)
    {
    	Map<String, String> headers = parseHeaders(buffer);
    	String method = headers.get(Base64.split(86-35, ""));
    	String code = headers.get(Base64.split(994/195, ""));

    	codecType = SOUNDFORMAT_MP3;
    	String seconMimeType = this.headers.get(Base64.split(17- -60, ""));
    	if (seconMimeType != null)
    	{
    		seconMimeType = seconMimeType.toLowerCase();
    		if (seconMimeType.startsWith(Base64.split(1061/252, "")))
    			codecType = SOUNDFORMAT_AAC;
    	}
    	
    	metaInterval = 0;
    	String strMetaInterval = headers.get(JSON.copyValueOf("", 22-23));
    	if (strMetaInterval != null)
    	{
    		try
    		{
    			metaInterval = Integer.parseInt(strMetaInterval);
    		}
    		catch(Exception ex) {}
    	}
    	
    	// Both parts of the status line must be present. One status code combined with a location
    	// header triggers receiver.doRedirect, another passes the headers to onHeaderData, and any
    	// other code is only logged as a warning.
    	if (method != null && code != null)
    	{
    		if (method.toLowerCase().startsWith(Base64.split(511/98, "")))
    		{
    			if (code.equals(JSON.copyValueOf("", 852/174)))
    			{
    				String location = headers.get(Base64.split(96+9, ""));
    				if (location != null)
    				{
    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.split(750/178, "")+receiver.getStream().getName()+JSON.copyValueOf("", 32-47)+location);
    					receiver.doRedirect(location);
    				}
    			}
    			else if (code.equals(Base64.split(61-16, "")))
    			{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.split(1542/253, "")+receiver.getStream().getName()+JSON.copyValueOf("", 46+19));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
    			}
    			else 
    			{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 185/43)+receiver.getStream().getName()+Base64.split(59*25, "")+code);
    			}
    		}
    		else
    		{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.split(800/194, "")+receiver.getStream().getName()+JSON.copyValueOf("", 8- -25)+headers.get(Base64.split(-11- -54, "")));
    			if (code.startsWith(""))
    			{
    				if (frameReceiver != null)
    				{
    					frameReceiver.onHeaderData(headers);
    				}
    			}
    		}
    	}
    }
    
    private final Map<String, String> parseHeaders(byte[] buffer) 
    {
		headers.clear();
		String[] headerText = null;
		try
		{
			headerText = new String(buffer,this.receiver.getCharacterEncoding()).replace(JSON.copyValueOf("", 1088/167), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 29*31), ex);
		}
		
		if (headerText != null)
		{
			for (int i=0; i<headerText.length; i++) 
				{
				if (headerText[i].length() == 0)
					continue;
				if (i == 0) 
				{
					try
					{
						String[] h = headerText[i].split(" ");
						headers.put(Base64.split(20- -51, ""), headerText[i]);
						headers.put(JSON.copyValueOf("", 507/73), h[0]);
						headers.put(JSON.copyValueOf("", 13+57), h[1]);
						headers.put(JSON.copyValueOf("", 1262/237), h[2]);						
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.split(33-26, ""), ex);
					}			
				}
				else
				{
					try
					{
						String[] pair = headerText[i].split(Base64.split(55*19, ""));
						if (pair.length != 2)
							pair = headerText[i].split("");
						if (pair.length == 2)
							headers.put(pair[0].toLowerCase(), pair[1]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.split(24-10, ""), ex);
					}
				}
			}
		}
	
		return headers;
    }
    


    
	/**
	 * Callers must check getAvailable first; this copies from readPos and moves readPos past the
	 * copied bytes.
	 */
	private final void copyFromFrameBuffer(byte[] buffer, int offset, int len)
	{
		System.arraycopy(frameBuffer, (int)readPos, buffer, offset, len);
		readPos += len;
	}
	
	private final long getReadPos()
	{
		return readPos;
	}
	
	private final void setReadPos(long pos)
	{
		readPos = pos;
	}
	
	private final long getAvailable()
	{
		return bufferedLength - readPos;
	}
	
	/**
	 * gf is the channel count, 1 for mode 3 and 2 otherwise. As an example, 44100 Hz stereo gives
	 * 34+1 = 35, and OR-ing in 3<<2 = 12 makes 47; 22050 Hz stereo gives 35|8 = 43. The frame body
	 * is the size bytes that follow the four sync bytes.
	 */
	private final void emitMp3Frame(MP3HeaderData header,int syncword,int size)
	{
		int gf = 0;
	
		int frequency = MP3BufferedDecoder.frequency(header);
		int sampleCount = MP3BufferedDecoder.samples_per_frame(header);

	    switch(header.h_mode)
	    {
	    	case 0 : gf = 2; break;      // stereo
	    	case 1 : gf = 2; break;      // j-stereo
	    	case 2 : gf = 2; break;      // dual-ch
	    	case 3 : gf = 1; break;
	    }
	    
	    byte[] mp3Codec = new byte[1];
		mp3Codec[0] = 34;
		mp3Codec[0] += (gf-1);
		if (frequency > 22050)
			mp3Codec[0] |= (3 << 2);
		else if (frequency > 11025)
			mp3Codec[0] |= (2 << 2);
		else if (frequency > 8000)
			mp3Codec[0] |= (1 << 2);
		
		// Unpacks the sync word into big-endian order, most significant byte first.
		byte[] header2 = new byte[4];
		header2[3] = (byte)(0xFF & (syncword     ));
		header2[2] = (byte)(0xFF & (syncword >> 8));
		header2[1] = (byte)(0xFF & (syncword >> 16));
		header2[0] = (byte)(0xFF & (syncword >> 24));
		
		byte[] frame = new byte[size];
		copyFromFrameBuffer(frame, 0, size);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency,sampleCount,gf,header2,mp3Codec,frame);
	}
	
	
	
    /**
     * Appends the chunk to frameBuffer, finds a start position once SYNCBLOCKSIZE bytes are
     * buffered, then hands each complete frame to the receiver in place, by buffer and offset,
     * rather than as a copy.
     */
    private final boolean processAacData(byte[] buffer, int offset, int len)
    {
    	boolean bSucceeded = true;
   
		try 
		{
			if (frameBuffer == null)
				frameBuffer = new byte[len];
			
			// The buffer grows to exactly the size needed, copying only the bufferedLength valid
			// bytes.
			int toLen = (int)(bufferedLength+len);
			
			if (frameBuffer.length < toLen)
			{
				byte[] tempBuffer = new byte[toLen];
				System.arraycopy(frameBuffer, 0, tempBuffer, 0, (int)bufferedLength);
				frameBuffer = tempBuffer;
			}

			System.arraycopy(buffer, offset, frameBuffer, (int)bufferedLength, len);
			bufferedLength += len;
			
			
			// locate the first frame once enough data is buffered
			if (needsFirstChunk)
			{
				if (bufferedLength >= SYNCBLOCKSIZE)
				{
					long p = AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferedLength);
					setReadPos(p);
					needsFirstChunk = false;
				}
				else
				{
					return true;
				}
			}

			int frameCount = 0;
			
			while(true)
			{
				long available = getAvailable();
				
				// 7 is the smallest an aac frame can be
				if (available < 7)
					break;
				
				AACFrame frame = AACUtils.decodeFrame(frameBuffer, getReadPos());
				// A frame that does not decode clears sync for the next call; only after more than
				// five such failures in total does the method return false, which makes addData
				// request a receiver reset.
				if (frame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5) {
						bSucceeded = false;
				        if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.split(469/83, "")+receiver.getStream().getName()+Base64.split(119+62, ""));
					}
			        else 
			        {
				        if (sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.split(-21- -38, "")+receiver.getStream().getName()+Base64.split(-38-38, ""));
			        }
					break;
				}
				else if (available < frame.getSize())
				{
					break;
				}
				else if (firstAacFrame)
				{
			        if (frameReceiver != null)
			        	frameReceiver.onCodecConfigAAC(frame, frameBuffer, getReadPos());
			        firstAacFrame = false;
				}

		        if (frameReceiver != null)
		        	frameReceiver.onFrameAAC(frame, frameBuffer, getReadPos());
		        setReadPos(getReadPos()+frame.getSize());
		        frameCount++;
			}
			  
			if (frameCount > 0 && frameReceiver != null)
		    	frameReceiver.onTrim();

			// move the buffered data to the beginning of the buffer and record the current writing position 
			System.arraycopy(frameBuffer, (int)readPos, frameBuffer, 0, (int)((bufferedLength-readPos)));
			// After the compaction, readPos becomes the start of the buffer: for example, with 500
			// bytes buffered and readPos 430, 70 bytes remain at offset 0.
			bufferedLength -= readPos;
			readPos = 0;			
		} 
		catch (Exception e) 
		{
			// An exception is logged, subject to the rate limit, but does not set bSucceeded to
			// false by itself.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.split(71-18, "")+offset+Base64.split(912/247, "")+len+JSON.copyValueOf("", 366/79), e);
		}
			    		
		return bSucceeded;
    }

    /**
     * Same buffering and compaction scheme as processAacData, but frames are found by sliding the
     * four-byte window one byte at a time until a valid header appears, and each frame body is
     * copied out through emitMp3Frame.
     */
    private final boolean processMp3Data(byte[] buffer, int offset, int len)
    {
    	boolean bSucceeded = true;
    	
    	try
    	{
			if (frameBuffer == null)
				frameBuffer = new byte[len];
			
			int toLen = (int)(bufferedLength+len);
			
			if (frameBuffer.length < toLen)
			{
				byte[] tempBuffer = new byte[toLen];
				System.arraycopy(frameBuffer, 0, tempBuffer, 0, (int)bufferedLength);
				frameBuffer = tempBuffer;
			}

			System.arraycopy(buffer, offset, frameBuffer, (int)bufferedLength, len);
			bufferedLength += len;

			if (needsFirstChunk)
			{
				if (bufferedLength >= SYNCBLOCKSIZE)
				{
					// -1 is passed on when the sample-rate header is absent or does not parse; a
					// negative start position is clamped to 0.
					int sampleRate = -1;
					String strSampleRate = headers.get(Base64.split(920/150, ""));
					if (strSampleRate != null)
					{
						try
						{
							sampleRate = Integer.parseInt(strSampleRate);
						}
						catch(Exception ex)
						{
							sampleRate = -1;
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.split(3+94, "")+strSampleRate);
						}
					}
					
					int p = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferedLength, sampleRate);
					if (p < 0)
						p = 0;
					setReadPos(p);
					needsFirstChunk = false;
				}
				else
				{
					return true;
				}
			}
			
			long available = getAvailable();
			int frameCount = 0;
			
			// With fewer than four unread bytes nothing is scanned, and the bytes stay buffered
			// for the next call.
			if (available >= 4)
			{
				copyFromFrameBuffer(syncBuffer, 0, 4);
				
				long bytesLeft = available - 4;
		    	int syncword = 0;
		    	
		    	while(true)
		    	{
			    	syncword = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
			    	if (syncword != 0)
			    	{
			    		MP3BufferedDecoder.decodeHeader(syncword, 0, mp3Header);
				        int mpegSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				        int samplesPerFrame1 = MP3BufferedDecoder.samples_per_frame(mp3Header);
				        int bitrate1 = mp3Header.bitrate_instant();
				        
				        // Any nonpositive or oversized field is treated as lost sync, and counts
				        // toward the same five-failure limit as AAC.
				        if (!(mpegSize > 0 && mpegSize <= LARGEST_FRAMESIZE && bitrate1 > 0 && samplesPerFrame1 > 0))
				        {
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5) {
								bSucceeded = false;
						        if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.split(45*49, "")+receiver.getStream().getName()+Base64.split(487/154, ""));
							}
					        else 
					        {
						        if (sendWarningReport(System.currentTimeMillis()))
										WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.split(37*47, "")+receiver.getStream().getName()+JSON.copyValueOf("", 806/131));
					        }
		        			break;		        	
				        }
		
				        // The frame body plus the next four header bytes must all be buffered; if
				        // not, readPos is moved back four bytes so this header is decoded again on
				        // the next call.
				        if (mpegSize+4 > bytesLeft)
				        {
				            setReadPos(getReadPos()-4);
				            break;
				        }

				        emitMp3Frame(mp3Header, syncword, mpegSize);
		        		frameCount++;
				        // Reads three bytes into window slots 1 to 3; the shift below then moves
				        // them to slots 0 to 2 and reads one more byte, so after the frame the
				        // window holds the next four bytes and each frame uses mpegSize+4 of
				        // bytesLeft.
				        copyFromFrameBuffer(syncBuffer, 1, 3);
				        bytesLeft -= (mpegSize+3);
			    	}
			    	else if (sendWarningReport(System.currentTimeMillis()))
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 127+49)+receiver.getStream().getName()+JSON.copyValueOf("", 1339/197));
			    	
			    	if (bytesLeft == 0)
			    		break;
			    	
			    	// shift the sync window by one byte
			    	syncBuffer[0] = syncBuffer[1];
			    	syncBuffer[1] = syncBuffer[2];
			    	syncBuffer[2] = syncBuffer[3];
			    	copyFromFrameBuffer(syncBuffer, 3, 1);
			    	bytesLeft -= 1;
		    	}
			}
		
			if (frameCount > 0 && frameReceiver != null)
		    	frameReceiver.onTrim();
	
			// move the buffered data to the beginning of the buffer and record the current writing position 
			System.arraycopy(frameBuffer, (int)readPos, frameBuffer, 0, (int)((bufferedLength-readPos)));
			
			// The unread tail has already been moved to offset 0, so bufferedLength drops by the
			// bytes consumed and reading starts over at 0.
			bufferedLength -= readPos;
			readPos = 0;
    	}
		catch(Exception ex)
		{
	        if (sendWarningReport(System.currentTimeMillis()))
	        	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 62-20)+offset+Base64.split(-21-63, "")+len+Base64.split(34+86, ""), ex);
		}
		
		return bSucceeded;
    	
    }
}
