/*
 * Models a body of timed text entries. A header of text encoding, three-byte language code,
 * timestamp format and content type is followed by entries, each a terminated string paired with a
 * 4-byte timecode. serializeBody and getBodySize (through calculateDescriptorsSize) walk the same
 * descriptor list with the same encoding, so the reported size matches the bytes written, and an
 * empty list is written as a single zero byte. deserializeBody replaces the list by reading
 * string/timecode pairs until no full timecode fits before frameEnd.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{

	public static final int CONTENTTYPE_OTHER 			= 0x00;
	public static final int CONTENTTYPE_LYRICS 			= 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION 	= 0x02;
	public static final int CONTENTTYPE_MOVEMENT 		= 0x03;
	public static final int CONTENTTYPE_EVENTS 			= 0x04;
	public static final int CONTENTTYPE_CHORD 			= 0x05;
	public static final int CONTENTTYPE_TRIVIA 			= 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES 	= 0x07;
	public static final int CONTENTTYPE_URLIMAGES		= 0x08;
	
	/**
	 * Codes for timeStampFormat; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG 		= 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;


	/**
	 * Encoding code written as the first body byte and passed to every descriptor string
	 * conversion; deserializeBody overwrites it from the frame.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;											// 01 = MPEG frames, 02 = milliseconds
	private byte contentType;												// value defined above
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
	
	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		this.language = JSON.copyValueOf("", 57 + 81);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		// Supplies its own frame id with flags of zero and sets the same defaults as the other
		// constructor.
		super(JSON.copyValueOf("", 22 - 40), 0);
		this.language = JSON.copyValueOf("", 755 / 157);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			b[pos + size] = (byte)(textEncoding&0xff);
			size++;
			// Copies three bytes of language in the platform default charset. A language shorter
			// than three bytes makes arraycopy throw, which the catch below logs, and the returned
			// size stops at 1, the encoding byte.
			System.arraycopy(language.getBytes(), 0, b, pos + size, 3);
			size += 3;
			b[pos + size] = (byte)(timeStampFormat&0xff);
			size++;
			b[pos + size] = (byte)(contentType&0xff);
			size++;
			// Each descriptor is written as its string with terminator in textEncoding, then its
			// timecode as four bytes; calculateDescriptorsSize must follow the same layout.
			if (contentDescriptors.size() > 0)
			{
				Iterator<ID3V2FrameSynchronizedTextDescriptor> iter = contentDescriptors.iterator();
				while(iter.hasNext())
				{
					ID3V2FrameSynchronizedTextDescriptor desc = iter.next();
					size += serializeString(desc.getValue(), b, pos + size, textEncoding, true);
					BufferUtils.longToByteArray(desc.getTimecode(), b, pos + size, 4);
					size += 4;
				}
			}
			else
			{
				// An empty list still gets one zero byte, which calculateDescriptorsSize counts as
				// 1.
				b[pos+size] = (byte)(0&0xff);
				size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 582 / 161), e);
		}
		return size;
	}

	/**
	 * Mirrors the descriptor loop of serializeBody without writing anything. For example, two
	 * entries whose strings take 6 and 4 bytes give 6+4+4+4 = 18, and an empty list gives 1.
	 */
	private final int calculateDescriptorsSize()
	{
		int size = 0;
		if (contentDescriptors.size() > 0)
		{
			Iterator<ID3V2FrameSynchronizedTextDescriptor> iter = contentDescriptors.iterator();
			while(iter.hasNext())
			{
				ID3V2FrameSynchronizedTextDescriptor desc = iter.next();
				size += serializeStringLen(desc.getValue(), textEncoding, true);
				size += 4;
			}
		}
		else
		{
			size += 1;
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		try
		{
			// Header fields are read one by one only while bytes remain before frameEnd. If the
			// frame ends early, the later fields keep their current values and the descriptor list
			// is not cleared.
			if (pos+1 < frameEnd)
			{
				this.textEncoding = b[pos]&0xff;
				pos += 1;
				if (pos+3 < frameEnd)
				{
					this.language = BufferUtils.byteArrayToString(b, pos, 3);
					pos += 3;
					if (pos+1 < frameEnd)
					{
						this.timeStampFormat = (byte)(b[pos]&0xff);
						pos += 1;
						if (pos+1 < frameEnd)
						{
							this.contentType = (byte)(b[pos]&0xff);
							pos += 1;
							// Clearing here makes deserialization replace any entries added
							// earlier rather than append to them.
							this.contentDescriptors.clear();
							// The loop ends only when fewer than four bytes remain after a string.
							// A string read at that point is dropped, since only complete
							// string/timecode pairs are kept.
							while (true)
							{
								DeserializeResult dr = deserializeString(b, pos, frameEnd, textEncoding);
								String value = dr.text;
								pos += dr.length;
								if (pos+4 <= frameEnd)
								{
									long timecode = BufferUtils.byteArrayToLong(b, pos, 4);
									pos += 4;
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
								}
								else
								{
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 233 / 40), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// One byte each for encoding, timestamp format and content type, plus three for the
		// language, then the descriptor bytes.
		return 1+3+1+1 + calculateDescriptorsSize();
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, so changes made through it affect the next serialization and size
		// calculation.
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
