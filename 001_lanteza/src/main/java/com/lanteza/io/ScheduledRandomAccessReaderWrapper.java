/*
 * Puts a read-ahead double buffer in front of a reader. Callers read from buffer, which holds
 * chunkLength bytes of the file from chunkPosition, while one IORequest fills primaryChunk in the
 * background on the virtual host's IOScheduler, or on the caller's thread when there is no
 * scheduler. When the position passes readAheadTrigger in the current direction, prefetch aims
 * that request at the neighbouring span; fillBuffer later waits for it and, if it covers the
 * position, swaps the two byte arrays instead of copying. ioRequest is both the lock and the
 * monitor requestChunk waits on while its state is not 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public final static int DEFAULT_BUFFERSIZE = 65536;
	public final static int DEFAULT_READAHEADTRIGGER = 32768;
	public final static int BUFFERPADDING = 0;
	
	private long position = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	
	/**
	 * Read once at construction; all clamping and end-of-file checks use this value.
	 */
	private long fileLength = 0;
	
    private IORequest ioRequest = null;
    
    private FileChunk primaryChunk = null;
	private byte[] buffer = null;
	private int chunkLength = 0;
	private long chunkPosition = -1;
	
	private boolean readAheadPending = false;
    private FileChunk currentChunk = null;			// read-ahead chunk read by io request
	private FileChunk readAheadChunk = null;		// returned read-ahead chunk read by io request
	private IOScheduler ioScheduler = null;
	private boolean running = false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		
		fileLength = reader.length();
		ioRequest = new IORequest(this);
		
		if(stream != null)
			ioScheduler = stream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		primaryChunk = new FileChunk(0, this.bufferSize);
		primaryChunk.allocate();
		this.buffer = new byte[this.bufferSize];
	}
	
	/**
	 * Waits out any pending request, then reads the first bufferSize bytes; they reach buffer only
	 * when fillBuffer takes them from readAheadChunk.
	 */
	public void open() throws IOException
	{
		running = true;
		requestChunk(-1);
		primaryChunk.setPos(0);
		currentChunk = primaryChunk;
		runIORequest();
	}

	// with no stream there is no virtual host's scheduler: the request runs on the caller's thread
	private void runIORequest()
	{
		if(ioScheduler != null)
			ioScheduler.execute(ioRequest);
		else
			ioRequest.run();
	}

	/**
	 * If the request is not in state 2, clearing running is enough, because executeIORequest
	 * returns early once running is false; otherwise close first waits for it through
	 * requestChunk.
	 */
	public void close()
	{
		boolean isActive = false;
		synchronized(ioRequest)
		{
			if(ioRequest.getState() != 2)
			{
				running = false;
				isActive = true;
			}
		}
		
		if(!isActive)
		{
			requestChunk(-1);
			synchronized(ioRequest)
			{
				running = false;
			}
		}
	}
	
	/**
	 * Reads the chunk's whole array at its current position; the chunk becomes readAheadChunk only
	 * when at least one byte arrived, so a failed or empty read leaves fillBuffer to retry.
	 */
	public void executeIORequest()
	{
		if(!running)
			return;
		
		IRandomAccessReader reader = this.reader;
		if(reader == null)
			return;
		
		FileChunk chunk = currentChunk;
		if(chunk == null)
			return;
		
		int sz = 0;
		byte[] destBuffer = chunk.getBuffer();
		if(destBuffer != null)
		{
			int bufferLen = destBuffer.length;
			
			try
			{
				reader.seek(chunk.getPos());
				sz = reader.read(destBuffer, 0, bufferLen);
				chunk.setLength(sz);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.copyValueOf("", 25 * 13),e);
			}
		}
		
		if(sz>0)
			readAheadChunk = chunk;
	}
	
	// with offset >= 0 moves a still queued request to offset, otherwise waits for the pending request
	private final boolean requestChunk(long offset)
	{
		if(offset >= 0)
		{
			synchronized(ioRequest)
			{
				// State 1 means the request is still queued, so moving the chunk's position is
				// enough: the read uses getPos when it runs.
				if(ioRequest.getState() == 1 && currentChunk != null)
				{
					currentChunk.setPos(offset);
					return true;
				}
			}
		}
		
		try
		{
			synchronized(ioRequest)
			{
				if(ioRequest.getState() != 0)
				{
					Client client = null;
					
					IMediaStream stream = this.stream;
					if(stream != null)
						client = (Client)stream.getClient();
					
					if(client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();	// wait until current I/O request is finished
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.copyValueOf("", 7 + 41), e);
					}
					
					if(client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.copyValueOf("", 15 + 29), e);
		}
		
		// false tells the caller it must start a new request itself.
		return false;
	}

    private final boolean fillBuffer(long position, int length)
    {
		boolean isRetry = false;
		FileChunk chunk = null;
		
    	// The loop runs at most twice: it first tries the pending read-ahead, and on a miss it
    	// reads a new span and checks again, failing on the second miss.
    	while(true)
    	{
    		requestChunk(-1);
    		
    		chunk = readAheadChunk;
    		if(chunk != null)
    		{
				long chunkPos = chunk.getPos();
				long chunkPosEnd = chunkPos + chunk.getLength();
				
				if(position < chunkPos || position >= chunkPosEnd)
					chunk = null;

				readAheadChunk = null;
    		}
    		
    		if(chunk != null)
    			break;
    		
    		if(isRetry)
    		{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.split(57 * 53, "") + reader.getMediaName()+JSON.copyValueOf("", 23 - 20) + position+""+length);
				return false;
    		}
    		
			// Example with bufferSize 65536 and chunkPosition 131072: position 200000 gives offset
			// 196608, which covers it; position 300000 lies beyond 262144, so the read starts at
			// 300000 itself. The offset is then clamped to the file.
			long offset;
			if(position < chunkPosition)
			{
				offset = chunkPosition - bufferSize;
				if(position < offset)
					offset = position;
			}
			else
			{
				offset = chunkPosition + bufferSize;
				if(position >= offset + bufferSize)
					offset = position;
			}
			
			if(offset < 0)
				offset = 0;
			
			if(offset + bufferSize > fileLength)
				offset = fileLength - bufferSize;

			primaryChunk.setPos(offset);
			currentChunk = primaryChunk;
			runIORequest();
			
			isRetry = true;
    	}
    	
		chunkLength = chunk.getLength();
		chunkPosition = chunk.getPos();
		
		// The caller's old array goes to the chunk for its next background read, so no bytes are
		// copied.
		byte[] readAheadBuffer = buffer;		
		buffer = chunk.getBuffer();
		chunk.setBuffer(readAheadBuffer);

		readAheadPending = false;
		return true;
	}
    
	public long getFilePointer()
	{
		return position;
	}
	
	/**
	 * Reading forward, a position past chunkPosition + readAheadTrigger aims the read at the next
	 * span; in any other direction, a position below chunkPosition + readAheadTrigger aims it at
	 * the previous one. Example: chunkPosition 65536 and trigger 32768, reading forward at 98305,
	 * prefetch from 131072.
	 */
	private final void prefetch(long position)
	{
		long offset = -1;
		if(direction == 1)
		{
			if(position > chunkPosition + readAheadTrigger)
				offset = (chunkPosition + bufferSize) - BUFFERPADDING;
		}
		else
		{
			if(position < chunkPosition + readAheadTrigger)
				offset = (chunkPosition - bufferSize) + BUFFERPADDING;
		}
		
		if(offset != -1)
		{
			if(offset < 0)
				offset = 0;
			
			if(offset + bufferSize > fileLength)
				offset = fileLength - bufferSize;
			
			if(offset < 0)
				offset = 0;

			if(offset != chunkPosition)
			{
				if(!requestChunk(offset))
				{
	    			primaryChunk.setPos(offset);
	    			currentChunk = primaryChunk;
	    			runIORequest();
				}
			}
			
			// Set even when no read was issued, so no further prefetch happens until fillBuffer
			// clears it.
			readAheadPending = true;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A change of direction clears the pending flag so a read-ahead is aimed the new way at once.
	 */
	public void setDirecton(int direction)
	{
		boolean directionChanged = this.direction != direction;
		this.direction = direction;
		if(directionChanged)
			readAheadPending = false;
		
		if(!readAheadPending)
			prefetch(position);
	}

	/**
	 * Only moves the position; data is loaded on the next read or write.
	 */
	public void seek(long position)
	{
		this.position = position;
	}

	/**
	 * Works like read but hands buffered bytes to out instead of an array; it returns -1 at or
	 * past the end and cuts length at the file end.
	 */
	public int write(IFasterByteArrayOutputStream out, int offset, int length, int callbackOptions, int callbackReason)
	{
		if(reader == null || fileLength <= 0 || position >= fileLength)
			return -1;
		
		if (length == 0)
			return 0;
		
		if ((position + length) > fileLength)
		{
			length = (int)(fileLength - position);
		}		

		int readCount = 0;
		
		// Before the first fill, waits for the read started by open.
		if(chunkPosition < 0)
			requestChunk(-1);
		
		while(true)
		{
			if (chunkPosition >= 0 && position >= chunkPosition && ((position + length) <= (chunkPosition + chunkLength)))
			{
	            readCount += out.write(buffer, (int)(position - chunkPosition), length, offset, callbackOptions, callbackReason);
	            position += length;
	            break;
			}
			else if (position >= chunkPosition && (position + 1) <= (chunkPosition + chunkLength))
			{
				// At least one byte at position is buffered, so the rest of the buffer is copied
				// and the loop continues. Example: chunkPosition 0, chunkLength 65536, position
				// 65000, length 1000 copies 536 bytes, then fillBuffer supplies the other 464.
				int toReadCount = (int)(chunkLength - (position - chunkPosition));
	            readCount += out.write(buffer, (int)(position - chunkPosition), toReadCount, offset, callbackOptions, callbackReason);
				position += toReadCount;
				length -= toReadCount;
				offset += toReadCount;
			}
			else if(!fillBuffer(position, length))
			{
				// On failure the bytes already copied are returned, or -1 if none were.
				if(readCount == 0)
					readCount = -1;
				break;
			}
		}
		
		if(!readAheadPending)
			prefetch(position);
		
		return readCount;
	}
	
	public int read(byte[] buffer, int offset, int length)
	{
		if(reader == null || fileLength <= 0 || position >= fileLength)
			return -1;
		
		if (length == 0)
			return 0;
		
		if ((position + length) > fileLength)
			length = (int)(fileLength - position);
		
		int leftToReadCount = length;
		int readCount = 0;
		
		if(chunkPosition < 0)
			requestChunk(-1);
		
		while(true)
		{
			if (chunkPosition >= 0 && position >= chunkPosition && ((position + length) <= (chunkPosition + chunkLength)))
			{
	            System.arraycopy(this.buffer, (int)(position - chunkPosition), buffer, offset, length);
	            position += length;
	            readCount += length;
	            break;
			}
			else if (position >= chunkPosition && (position + 1) <= (chunkPosition + chunkLength))
			{
				int toReadCount = (int)(chunkLength - (position - chunkPosition));
	            System.arraycopy(this.buffer, (int)(position - chunkPosition), buffer, offset, toReadCount);
				position += toReadCount;
				length -= toReadCount;
				offset += toReadCount;
				readCount += toReadCount;
			}
			else if(!fillBuffer(position, length))
			{
				if(readCount == 0)
					readCount = -1;
				break;
			}
		}
		
		if(!readAheadPending)
			prefetch(position);
		
		return readCount;
	}

	public boolean exists()
	{
		return reader.exists();
	}
	
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	/**
	 * Asks the reader again rather than returning the cached fileLength.
	 */
	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Does nothing; the wrapper is set up by its constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String idPrefix, String md5Type, String flags)
	{
	}
}
