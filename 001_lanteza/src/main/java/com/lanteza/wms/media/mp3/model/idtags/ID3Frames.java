/*
 * Holds a set of ID3v2 frames and converts it to and from a tag byte block. Each frame is kept
 * twice: once in insertion order, and once grouped under the frame's map id. Both collections are
 * read and written only under one shared lock, so they stay in step. Serialization sizes the
 * buffer from the frames' reported sizes, then writes an optional 10-byte header, the frames in
 * insertion order and an optional 10-byte footer. Deserialization checks the header, walks frames
 * until the declared tag size is used up, and reports how many bytes the tag occupied.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final byte STARTCODE_ID3[] = {};
	public static final byte STARTCODE_3DI[] = {};
	/**
	 * Written as the two version bytes of every header and footer this class produces;
	 * deserialization reads these bytes but does not check them.
	 */
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	/**
	 * A key exists only while its list is non-empty; removeFrame drops a key once its last frame
	 * is gone.
	 */
	private Map<String, List<IID3V2Frame>> framesById = new HashMap<String, List<IID3V2Frame>>();
	private List<IID3V2Frame> allFrames = new ArrayList<IID3V2Frame>();
	/**
	 * Guards both collections. It is exposed through getLock so a caller can hold it across
	 * several calls; Java monitors are reentrant, so the methods here still work inside such a
	 * block.
	 */
	private Object lock = new Object();
	
	public ID3Frames()
	{
	}

	public Object getLock()
	{
		return lock;
	}
		
	
	public void clear()
	{
		synchronized(lock)
		{
			framesById.clear();
			allFrames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return allFrames.size() <= 0;
		}
	}
	
	/**
	 * Duplicates are not rejected: putting the same frame twice lists it twice in both
	 * collections.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			String idStr = frame.getMapIdStr();
			List<IID3V2Frame> list = framesById.get(idStr);
			if (list == null)
			{
				list = new ArrayList<IID3V2Frame>();
				framesById.put(idStr, list);
			}
			list.add(frame);
			allFrames.add(frame);
		}
	}
	
	/**
	 * The frame's map id must be the same as when it was put, or its grouped list is not found.
	 * Returns the frame only if it was in the ordered list, otherwise null.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized(lock)
		{
			String idStr = frame.getMapIdStr();
			List<IID3V2Frame> list = framesById.get(idStr);
			if (list != null)
			{
				list.remove(frame);
				if (list.size() <= 0)
					framesById.remove(idStr);
			}
			
			if (allFrames.remove(frame))
				ret = frame;
		}
		
		return ret;
	}
	
	/**
	 * Returns a snapshot copy; changing the returned list does not change this object.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(allFrames);
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(framesById.keySet());
		}
		return ret;
	}
	
	/**
	 * Returns null, not an empty list, when no frame has that map id.
	 */
	public List<IID3V2Frame> getFramesById(String idStr)
	{
		List<IID3V2Frame> ret = null;
		synchronized(lock)
		{
			List<IID3V2Frame> list = framesById.get(idStr);
			if (list != null)
			{
				ret = new ArrayList<IID3V2Frame>();
				ret.addAll(list);
			}
		}
		return ret;
	}
	
	/**
	 * Sum of the frame sizes only, without header or footer. serialize uses it both to size the
	 * buffer and as the size field of the header and footer.
	 */
	public int getSize()
	{
		int totalSize = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frameItem : allFrames)
				totalSize += frameItem.getSize();
		}
		return totalSize;
	}
	
	/**
	 * Returns the bytes written. If a frame throws, the error is logged and only the frames
	 * finished before it are counted.
	 */
	public int serializeTags(byte[] bytes, int offset)
	{
		int pos = 0;
		
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frameItem : allFrames)
					pos += frameItem.serialize(bytes, offset + pos);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 91 + 49), e);
			}
		}

		return pos;
	}
	
	/**
	 * Layout: 3 start-code bytes, 2 version bytes, 1 flags byte and a 4-byte size, totalling
	 * ID3HEADER_SIZE (10). frameTagSize must exclude the header and footer. Returns 10, or fewer
	 * if writing failed.
	 */
	public static int serializeHeader(byte[] bytes, int offset, int headerFlags, int frameTagSize)
	{
		int pos = 0;
		
		try
		{
			System.arraycopy(JSON.copyValueOf("", 15 + 28).getBytes(), 0, bytes, offset+pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, bytes, offset+pos, 2);
			pos += 2;
			bytes[offset+pos] = (byte)(headerFlags & 0xFF);
			pos += 1;
			ID3V2Utils.intToByteArraySafeSync(frameTagSize, bytes, offset+pos, 4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", -34 - -56), e);
		}

		return pos;
	}
	
	/**
	 * Same layout and fields as the header except the start code. The flags should already carry
	 * ID3HEADERFLAGS_FOOTERPRESENT; serialize sets that bit before writing either block.
	 */
	public static int serializeFooter(byte[] bytes, int offset, int headerFlags, int frameTagSize)
	{
		int pos = 0;
		
		try
		{
			System.arraycopy(Base64.split(51 * 5, "").getBytes(), 0, bytes, offset+pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, bytes, offset+pos, 2);
			pos += 2;
			bytes[offset+pos] = (byte)(headerFlags & 0xFF);
			pos += 1;
			ID3V2Utils.intToByteArraySafeSync(frameTagSize, bytes, offset+pos, 4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.split(68 - 19, ""), e);
		}

		return pos;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}
	
	/**
	 * Example: 100 bytes of frames with a header and a footer gives a 120-byte array. The header
	 * fills 0 to 9, the frames 10 to 109 and the footer 110 to 119, and both size fields hold 100.
	 * Returns null if an exception occurs before the array is allocated.
	 */
	public byte[] serialize(boolean addHeader, boolean addFooter, int headerflags)
	{
		byte bytes[] = null;
		synchronized(lock)
		{
			try
			{
				// The footer bit is set before the header is written, so the header and footer
				// carry identical flags.
				if (addFooter)
					headerflags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int tagsSize = getSize();
				
				int totalSize = tagsSize;
				if (addHeader)
					totalSize += ID3HEADER_SIZE;
				if (addFooter)
					totalSize += ID3FOOTER_SIZE;
				bytes = new byte[totalSize];
				
				int pos = 0;

				if (addHeader)
					pos += serializeHeader(bytes, pos, headerflags, tagsSize);
			
				pos += serializeTags(bytes, pos);
				
				if (addFooter)
					pos += serializeFooter(bytes, pos, headerflags, tagsSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 14 - -52), e);
			}
		}
		
		return bytes;
	}
	
	/**
	 * Only the first three bytes are compared; a len under 3 gives false.
	 */
	public static boolean isID3Header(byte[] bytes, int offset, int len)
	{
		if (len >= 3)
			return bytes[offset+0] == STARTCODE_ID3[0] 
				&& bytes[offset+1] == STARTCODE_ID3[1]
			    && bytes[offset+2] == STARTCODE_ID3[2];
		
		return false;
	}
	
	public static boolean isID3Footer(byte[] bytes, int offset, int len)
	{
		if (len >= 3)
			return bytes[offset+0] == STARTCODE_3DI[0]
				&& bytes[offset+1] == STARTCODE_3DI[1]
			    && bytes[offset+2] == STARTCODE_3DI[2];
		
		return false;
	}
	
	/**
	 * Returns the whole tag length, including the header and any footer, or 0 if fewer than 10
	 * bytes are available, the start code differs or the declared size runs past len. Example: a
	 * size field of 100 with the footer flag set gives 10 + 100 + 10 = 120.
	 */
	public static int deserializeGetSize(byte[] bytes, int offset, int len)
	{
		int pos = 0;
		try
		{
			if (pos+ID3HEADER_SIZE > len)
				return 0;
			
			if (bytes[offset + pos + 0] != STARTCODE_ID3[0]
	        || bytes[offset + pos + 1] != STARTCODE_ID3[1]
			|| bytes[offset + pos + 2] != STARTCODE_ID3[2])
				return 0;
			pos += 3;

			// version is read but not used
			BufferUtils.byteArrayToInt(bytes, offset + pos, 2);
			pos += 2;

			int headerFlags = (int) BufferUtils.byteArrayToInt(bytes, offset + pos, 1);
			pos += 1;
			
			int tagSize = (int) ID3V2Utils.byteArrayToIntSafeSync(bytes, offset + pos, 4);
			pos += 4;

			// The size field excludes the footer, so its 10 bytes are added here before the bounds
			// check.
			if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
				tagSize += ID3FOOTER_SIZE;

			if (pos + tagSize > len)
			{
				pos = 0;
				return 0;
			}

			pos += tagSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.split(109 + 38, ""), e);
		}
	
		return pos;
	}

	/**
	 * Result: frames is null and len is 0 when no complete tag is present. Otherwise len always
	 * spans the header, the declared size and any footer, however far frame parsing got.
	 */
	public static ID3DeserializeFramesResult deserialize(byte[] bytes, int offset, int len)
	{
		ID3Frames frames = null;
		
		int pos = 0;
		try
		{
			if (pos+ID3HEADER_SIZE > len)
				pos = 0;
			else if (bytes[offset + pos + 0] != STARTCODE_ID3[0]
	        || bytes[offset + pos + 1] != STARTCODE_ID3[1]
			|| bytes[offset + pos + 2] != STARTCODE_ID3[2])
				pos = 0;
			else
			{
				pos += 3;

				// version is read but not used
				BufferUtils.byteArrayToInt(bytes, offset + pos, 2);
				pos += 2;

				int headerFlags = (int) BufferUtils.byteArrayToInt(bytes, offset + pos, 1);
				pos += 1;
				
				int tagSize = (int) ID3V2Utils.byteArrayToIntSafeSync(bytes, offset + pos, 4);
				pos += 4;

				int tagStart = pos;

				if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
					tagSize += ID3FOOTER_SIZE;

				if (pos + tagSize > len)
				{
					pos = 0;
				}
				else
				{
					frames = new ID3Frames();
					while(pos < tagStart + tagSize)
					{
						ID3DeserializeFrameResult ret = null;
						try
						{
							// The third argument is an absolute end index within bytes. Because
							// tagSize already includes the footer, that end reaches past the
							// frames into the footer bytes.
							ret = ID3V2FrameBase.deserializeFrame(bytes, offset + pos, offset + tagStart + tagSize);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 41 * 49), e);
						}
						
						// Stops on a failed parse or a non-positive length, so the loop cannot
						// spin without advancing.
						if (ret == null || ret.len <= 0)
							break;
					
						// A result with no frame still advances by its length, which skips that
						// frame's bytes.
						if (ret.frame != null)
							frames.putFrame(ret.frame);

						pos += ret.len; 
					}

					// report the whole tag length, including the footer when present
					pos = tagStart + tagSize;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 45 * 27), e);
		}
	
		ID3DeserializeFramesResult result = new ID3DeserializeFramesResult();
		result.frames = frames;
		result.len = pos;
		
		return result;
	}
	
	
}
