/*
 * Publisher feeds audio, video and data packets produced by the caller into one clientless media
 * stream of an application instance. The static factories register each new Publisher with its
 * instance while holding the virtual host's application write lock. publish(name, mode) creates
 * the stream on first use and starts publishing it under that name. unpublish() stops it but keeps
 * the stream object, and close() removes the stream and unregisters the Publisher. The packet
 * methods log an error and drop the data while no stream exists. Packets arrive either whole, or
 * as a header followed by incremental chunks, and the private lock guards the stream and the
 * timecode fields they update.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	/**
	 * publish overwrites this with the extension decoded from each stream name, so the next
	 * publish decodes starting from the previous extension.
	 */
	private String fileExtension = com.lanteza.wms.stream.MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	/**
	 * Read only by createStream when it makes a new stream, so changing it affects nothing until
	 * close has cleared the stream.
	 */
	private String streamType = Base64.split(599/102,"");
	private IApplicationInstance appInstance = null;

	/**
	 * Guards stream and the timecode fields. It is separate from the virtual host application
	 * lock, and the code never holds both at once.
	 */
	private Object lock = new Object();
	/**
	 * maxTimecode is the highest timecode seen across audio, video and data. Each last* value
	 * stays -1 until the first packet of its type arrives, and unpublish does not reset any of
	 * them.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	// for data events
	private boolean publishDataEvents = true;
	/**
	 * Reassembly state for data events: startDataData allocates dataBuffer, addDataDataInc fills
	 * it from dataBufferPos, and a full buffer goes to the callback with the saved type and
	 * timecode.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Delegates with a fixed default instance name.
		return createInstance(vhost, appName, JSON.copyValueOf("", 38+57));
	}
	
	/**
	 * Looks up the application and its instance and registers the new Publisher as one step under
	 * the write lock. It returns null if either lookup fails or an exception occurs, and the
	 * finally block always releases the lock.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		
		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 1086/158) + appName + JSON.copyValueOf("", 1085/183));
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(Application.class).error(Base64.split(48-(-40),""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		
		return publisher;
		
	}
	
	/**
	 * Does the same registration for an instance the caller already holds, taking the lock from
	 * that instance's virtual host.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 27*53), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
				
		return publisher;
		
	}
	
	/**
	 * Private, so every Publisher comes from a factory and is registered with an instance.
	 */
	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		// Publishes with a fixed default mode string.
		publish(streamName, Base64.split(53*39,""));
	}
		
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	//
	// TIMECODE
	//
	private final void resetTimecodes()
	{
		// Only streams that implement timecode control are reset; any other stream keeps its
		// timecodes.
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.split(410/76,""));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}
	
	public void unpublish()
	{
		// A null name selects the stop branch of publish.
		publish(null, null);
	}
	
	/**
	 * Creates the stream only once; later calls reuse it until close sets stream to null. It takes
	 * the next free index in the instance's stream map, turns off merge-on-metadata and marks the
	 * stream as a publisher stream. It does not lock, so publish calls it from inside the lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);

			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.split(39+34,""), "", 200, null);
		}
	}
	
	public void publish(String streamName, String streamMode)
	{
		// The whole publish or unpublish runs under the lock, so packet methods cannot interleave
		// with the state change.
		synchronized(lock)
		{
			String streamNameMinusQuery = streamName;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.split(830/202,""));					
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
			
			// Runs on both branches, so even an unpublish before any publish first creates a
			// stream.
			createStream();
			
			if (streamNameMinusQuery == null)
			{
				// The stream is closed, play listeners are told, and its name is removed from the
				// map, but the object survives, so a later publish reuses it under a new name.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.copyValueOf("", 32-(-6)), "", 200, stream.getName());
					
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.copyValueOf("", 53*39), "", 200, stream.getName());

				// Listeners see the name and the record and append flags before the timecodes are
				// reset.
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetTimecodes();
			}
			else
			{
				String queryStr = "";
				
				// Splits the name into a base name and an extension, starting from the current
				// extension.
				String[] params = ModuleUtils.decodeStreamExtension(streamNameMinusQuery, fileExtension);
				streamNameMinusQuery = params[0];
				fileExtension = params[1];
				
				// parse the streamName for query string
				boolean disableQueryString = streamNameMinusQuery.indexOf(JSON.copyValueOf("", 987/226)) >= 0 ? true : false;
				// Query parsing is off when the name contains the marker string, and queryPos is
				// then -1. Otherwise the text after queryPos becomes queryStr and the name is cut
				// before it; for example, at position 4 the name keeps characters 0 to 3 and the
				// query starts at 5.
				int queryPos = disableQueryString ? -1 : streamNameMinusQuery.indexOf("");
				if (queryPos >= 0)
				{
					queryStr = streamNameMinusQuery.substring(queryPos + 1);
					streamNameMinusQuery = streamNameMinusQuery.substring(0, queryPos);
				}

				// record starts false on every call. append starts from the stream's current flag,
				// so once a mode has set it, later publishes keep it.
				boolean record = false;
				boolean append = stream.isAppend();
				
				if (streamMode != null)
				{
					// Either of two mode strings turns recording on, and a third turns on append,
					// all compared without regard to case.
					if (streamMode.compareToIgnoreCase(Base64.split(13*45,"")) == 0 || streamMode.compareToIgnoreCase(Base64.split(7*5,"")) == 0)
						record = true;
					
					if (streamMode.compareToIgnoreCase(Base64.split(212/56,"")) == 0)
						append = true;
				}

				// Another stream already holding this name only causes a warning, and publishing
				// goes on.
				if (streams.getStream(streamNameMinusQuery) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.split(61*23,"")+streamNameMinusQuery);

				// All settings are applied before startPublishing and the notifications, so
				// listeners see the final name, extension and query string.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamNameMinusQuery);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);

				stream.notifyActionPublish(streamNameMinusQuery, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.copyValueOf("", 1189/238), "", 200, streamNameMinusQuery);

				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.copyValueOf("", 39-15), "", 200, streamNameMinusQuery);
			}
		}		
	}

	//
	// PUBLISH VIDEO
	//
	public void addVideoData(byte[] buffer, long timecode)
	{
		// Sends the whole buffer as one video packet.
		addVideoData(buffer, 0, buffer.length, timecode);
	}

	public void addVideoData(byte[] buffer, int size, long timecode)
	{
		addVideoData(buffer, 0, size, timecode);
	}

	public void addVideoData(byte[] buffer, int offset, int size, long timecode)
	{
		addVideoData(buffer, offset, size, timecode, null);
	}
	
	/**
	 * Sends a complete video packet: timecode, size, any extra data, packet start, payload, then
	 * the byte count. The stream null check happens before taking the lock.
	 */
	public void addVideoData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 9*47));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			stream.addVideoData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
			
			// Example: with maxTimecode 500, a video packet at 480 leaves the maximum at 500 and
			// sets lastVideoTimecode to 480.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	
	public void startVideoData(int size, long timecode)
	{
		startVideoData(size, timecode, null);
	}

	/**
	 * Starts a video packet of the declared total size without any payload. The payload follows
	 * through addVideoDataInc, and timecodes are recorded here, not there.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 1275/240));
			return;
		}
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Appends one payload chunk to the current video packet and counts its bytes, without touching
	 * any timecode.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.split(89+26,""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	//
	// PUBLISH AUDIO
	//
	public void startAudioData(int size, long timecode)
	{
		startAudioData(size, timecode, null);
	}

	/**
	 * Audio counterpart of startVideoData: it opens a packet of the declared size and records the
	 * audio timecode.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 485/155));
			return;
		}
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Appends one payload chunk to the current audio packet.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 164/51));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}

	public void addAudioData(byte[] buffer, int size, long timecode)
	{
		addAudioData(buffer, 0, size, timecode);
	}

	public void addAudioData(byte[] buffer, int offset, int size, long timecode)
	{
		addAudioData(buffer, offset, size, timecode, null);
	}
	
	/**
	 * Sends a complete audio packet in the same order of steps as addVideoData.
	 */
	public void addAudioData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 43*47));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			stream.addAudioData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	//
	// PUBLISH DATA
	//
	
	public void addDataData(byte[] buffer, long timecode)
	{
		// Sends the whole buffer as one data packet.
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int size, long timecode)
	{
		addDataData(buffer, 0, size, timecode);
	}

	/**
	 * Casts to the concrete MediaStream. Any exception, including a ClassCastException for another
	 * IMediaStream implementation, is logged and swallowed, so the packet that was already written
	 * stays written.
	 */
	private final void sendDataToCallback(int dataType, long dataTimecode, byte[] buff, int offset, int size)
	{
		try
		{
			((com.lanteza.wms.stream.MediaStream)stream).sendDataToCallback(dataType, dataTimecode, buff, offset, size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 748/115), e);
		}
	}
	
	public void addDataData(byte[] buffer, int offset, int size, long timecode)
	{
		addDataData(buffer, offset, size, timecode, null);
	}
	
	/**
	 * Every data packet uses type 18. The callback runs after the lock is released and gets the
	 * caller's own buffer and range.
	 */
	public void addDataData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 174/46));
			return;
		}

		int dataType = 18;

		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			stream.addDataData(buffer, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
			sendDataToCallback(dataType, timecode, buffer, offset, size);

	}

	public void startDataData(int size, long timecode)
	{
		startDataData(size, timecode, null);
	}

	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		// Like the audio and video start methods, but when data events are on it also allocates a
		// fresh buffer of the declared size. A partly filled earlier buffer is discarded.
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.split(11*27,""));
			return;
		}

		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			this.dataTimecode = timecode;
			dataBuffer = new byte[size];
		}

	}
	
	/**
	 * Each chunk always goes to the stream, but it is copied for the callback only if it fits in
	 * what remains of dataBuffer. Example with size 100: chunks of 60 and then 40 fill it, so the
	 * callback fires with 100 bytes and the buffer is cleared. A chunk that would overflow is
	 * skipped for the callback, and no callback fires for that message.
	 */
	public void addDataDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.split(7*35,""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
				
		if (publishDataEvents && dataBuffer != null && (dataBufferPos+size) <= dataBuffer.length)
		{
			System.arraycopy(buffer, offset, dataBuffer, dataBufferPos, size);
			
			dataBufferPos += size;
			
			if (dataBufferPos >= dataBuffer.length)
			{
				sendDataToCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				
				dataBufferPos = 0;
				dataBuffer = null;
			}
		}
		
	}
	
	/**
	 * Does nothing when there is no stream.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}
	
	/**
	 * First removes the stream from the map by its source and clears the field under the lock.
	 * Then, after leaving the lock, it unregisters the Publisher under the application write lock.
	 * Later packet calls are dropped, and a later publish would create a new stream.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				
				stream = null;
			}
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(Application.class).error(Base64.split(-52-(-27),""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
	}	
	
	/**
	 * Each timecode getter reads its value under the lock, so it sees the latest update made by
	 * the packet methods.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}		
	}

	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}		
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}		
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}		
	}

	/**
	 * Not locked, and read by the data methods outside the lock. Turning it off between
	 * startDataData and the last chunk means no callback fires for that message.
	 */
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}
	
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}

}
