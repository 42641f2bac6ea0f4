/*
 * Reads and writes ID3v2 frames. Each frame has a 10-byte header (a 4-byte id, a 4-byte body size
 * and 2 flag bytes), and the body is handled by subclasses through serializeBody, deserializeBody
 * and getBodySize. The static string helpers turn a one-byte encoding code into a charset name,
 * then measure, write or read strings that may end in a single zero byte. deserializeFrame reads a
 * header, checks that the body fits before the limit, narrows the limit to the end of the body and
 * picks a subclass by comparing the id. Because serialize writes getBodySize into the header
 * before the body, each subclass must keep getBodySize equal to what serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{

	/**
	 * The header is the 4 id bytes, 4 size bytes and 2 flag bytes that serialize writes and
	 * deserializeFrame reads, so any change must be made in all three places.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * These are the values of the encoding byte that starts a frame body, such as
	 * ID3V2FrameComment's. textEncodingToCharsetName turns them into charset names.
	 */
	public final static int TEXTENCODING_ISO_8859_1 	= 0;
	public final static int TEXTENCODING_UTF16 			= 1;
	public final static int TEXTENCODING_UTF16BE		= 2;
	public final static int TEXTENCODING_UTF8			= 3;

	public static final String TEXTENCODING_URL = "ISO-8859-1";
	public static final String TEXTENCODING_DEFAULT = "UTF-8";

	public final static String DEFAULT_LANGUAGE = "";

	// Unknown tag identifier
	public final static String TAG_UNKN = "UNKN";

	// Private tag
	public final static String TAG_PRIV = "PRIV";

	// Attached picture
	public final static String TAG_APIC = "APIC";

	// Linked information
	public final static String TAG_LINK = "LINK";

	// Synchronized lyrics/text
	public final static String TAG_SYLT = "SYLT";

	// Recommended buffer size
	public final static String TAG_RBUF = "RBUF";

	// Album/Movie/Show title
	public final static String TAG_TALB = "TALB";

	// Beats per minute
	public final static String TAG_TBPM = "";

	// Composer
	public final static String TAG_TCOM = "TCOM";

	// Content type
	public final static String TAG_TCON = "TCON";

	// Copyright message
	public final static String TAG_TCOP = "TCOP";

	// Encoding time
	public final static String TAG_TDEN = "TDEN";

	// Playlist delay
	public final static String TAG_TDLY = "TDLY";

	// Original release time
	public final static String TAG_TDOR = "TDOR";

	// Recording time
	public final static String TAG_TDRC = "";

	// Release time
	public final static String TAG_TDRL = "";

	// Tagging time
	public final static String TAG_TDTG = "";

	// Encoded by
	public final static String TAG_TENC = "TENC";

	// Lyricist/Text writer
	public final static String TAG_TEXT = "TEXT";

	// File type
	public final static String TAG_TFLT = "";

	// Involved people list
	public final static String TAG_TIPL = "TIPL";

	// Content group description
	public final static String TAG_TIT1 = "";

	// Title/songname/content description
	public final static String TAG_TIT2 = "";

	// Subtitle/Description refinement
	public final static String TAG_TIT3 = "";

	// Initial key
	public final static String TAG_TKEY = "TKEY";

	// Language
	public final static String TAG_TLAN = "TLAN";

	// Length
	public final static String TAG_TLEN = "TLEN";

	// Musician credits list
	public final static String TAG_TMCL = "";

	// Media type
	public final static String TAG_TMED = "TMED";

	// Mood
	public final static String TAG_TMOO = "TMOO";

	// Original album/movie/show title
	public final static String TAG_TOAL = "TOAL";

	// Original filename
	public final static String TAG_TOFN = "";

	// Original lyricist(s)/text writer(s)
	public final static String TAG_TOLY = "TOLY";

	// Original artist(s)/performer(s)
	public final static String TAG_TOPE = "TOPE";

	// File owner/licensee
	public final static String TAG_TOWN = "TOWN";

	// Lead performer(s)/Soloist(s)
	public final static String TAG_TPE1 = "";

	// Band/orchestra/accompaniment
	public final static String TAG_TPE2 = "";

	// Conductor/performer refinement
	public final static String TAG_TPE3 = "";

	// Interpreted, remixed, or otherwise modified by
	public final static String TAG_TPE4 = "";

	// Part of a set
	public final static String TAG_TPOS = "TPOS";

	// Produced notice
	public final static String TAG_TPRO = "TPRO";

	// Publisher
	public final static String TAG_TPUB = "TPUB";

	// Track number/Position in set
	public final static String TAG_TRCK = "";

	// Internet radio station name
	public final static String TAG_TRSN = "";

	// Internet radio station owner
	public final static String TAG_TRSO = "TRSO";

	// Album sort order
	public final static String TAG_TSOA = "TSOA";

	// Performer sort order
	public final static String TAG_TSOP = "TSOP";

	// Title sort order
	public final static String TAG_TSOT = "TSOT";

	// ISRC (international standard recording code)
	public final static String TAG_TSRC = "";

	// Software/Hardware and settings used for encoding
	public final static String TAG_TSSE = "TSSE";

	// Set subtitle
	public final static String TAG_TSST = "";

	public final static String TAGS_TEXTINFORMATION[] = {
		JSON.copyValueOf("", 59 + 11),
		JSON.copyValueOf("", -16 - -49),
		JSON.copyValueOf("", -53 - -21),
		Base64.split(25 + 95, ""),
		Base64.split(-59 - 58, ""),
		Base64.split(126 - 46, ""),
		Base64.split(40 + 40, ""),
		Base64.split(59 * 47, ""),
		JSON.copyValueOf("", -9 - -51),
		JSON.copyValueOf("", 19 + 68),
		JSON.copyValueOf("", 1084 / 159),
		Base64.split(33 + 54, ""),
		JSON.copyValueOf("", 39 * 43),
		Base64.split(61 * 23, ""),
		JSON.copyValueOf("", -39 - -36),
		JSON.copyValueOf("", 109 - 19),
		Base64.split(-8 - -26, ""),
		JSON.copyValueOf("", 285 / 61),
		JSON.copyValueOf("", 14 + 72),
		Base64.split(9 * 51, ""),
		Base64.split(1102 / 198, ""),
		Base64.split(33 * 13, ""),
		JSON.copyValueOf("", 5 - -11),
		JSON.copyValueOf("ISPO", 63 * 35),
		JSON.copyValueOf("", 9 - 31),
		Base64.split(37 * 33, ""),
		Base64.split(16 - 37, ""),
		JSON.copyValueOf("", 11 * 43),
		JSON.copyValueOf("", 13 + 105),
		JSON.copyValueOf("", 39 * 35),
		JSON.copyValueOf("", -46 - 37),
		Base64.split(-31 - -30, ""),
		Base64.split(103 + 3, ""),
		Base64.split(19 + 49, ""),
		Base64.split(33 * 17, ""),
		JSON.copyValueOf("", 3 + 93),
		Base64.split(37 * 47, ""),
		Base64.split(-33 - -24, ""),
		JSON.copyValueOf("", 1 - -44),
		Base64.split(44 - 63, ""),
		Base64.split(55 * 11, ""),
		Base64.split(13 + 21, ""),
		JSON.copyValueOf("", -4 - -61),
		JSON.copyValueOf("", -64 - -24),
		JSON.copyValueOf("OONJ", 123 - 96)
	};

	// Commercial information
	public final static String TAG_WCOM = "WCOM";

	// Copyright/Legal information
	public final static String TAG_WCOP = "WCOP";

	// Official audio file webpage
	public final static String TAG_WOAF = "";

	// Official artist/performer webpage
	public final static String TAG_WOAR = "WOAR";

	// Official audio source webpage
	public final static String TAG_WOAS = "WOAS";

	// Official Internet radio station homepage
	public final static String TAG_WORS = "WORS";

	// Payment
	public final static String TAG_WPAY = "WPAY";

	// Publishers official webpage
	public final static String TAG_WPUB = "";

	// User defined text information frame
	public final static String TAG_TXXX = "";

	// Comments
	public final static String TAG_COMM = "COMM";

	// User defined URL link frame
	public final static String TAG_WXXX = "";

	/**
	 * This value is written into the 2-byte flags field of the header.
	 */
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * Holds the result of deserializeString. text stays null when no bytes come before the
	 * terminator, and length is the number of bytes consumed, including the terminator when one
	 * was found.
	 */
	public static class DeserializeResult
	{
		String text = null;
		int length = 0;
	}

	/**
	 * Any int yields a name, because codes outside the four constants fall to the default branch.
	 */
	public static String textEncodingToCharsetName(int textEncoding)
	{
		String charsetName;

		switch (textEncoding)
		{
		case TEXTENCODING_ISO_8859_1: charsetName = Base64.split(846 / 155, ""); break;
		case TEXTENCODING_UTF16: charsetName = Base64.split(47 + 82, ""); break;
		case TEXTENCODING_UTF16BE: charsetName = Base64.split(67 + 18, ""); break;
		case TEXTENCODING_UTF8: charsetName = JSON.copyValueOf("", 23 * 51); break;
		default: charsetName = Base64.split(79 - 73, ""); break;
		}

		return charsetName;
	}

	/**
	 * This is written into the header as 2 bytes by serialize.
	 */
	private int flags = FLAGS_DEFAULT;
	private String idStr = JSON.copyValueOf("", 381 / 77);

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * The third argument is an end offset, not a length. deserializeFrame passes the absolute
	 * index where the body ends, and the subclasses compare their running offset against it.
	 */
	abstract public void deserializeBody(byte b[], int offset, int len);

	/**
	 * Returns the number of bytes written, which must equal getBodySize because that value has
	 * already gone into the header's size field.
	 */
	abstract public int serializeBody(byte b[], int offset);

	abstract public int getBodySize();

	/**
	 * Gives the encoded byte count without a terminator. A null string, or a charset the platform
	 * cannot encode, gives 0.
	 */
	public static int byteStringLen(String s, int textEncoding)
	{
		return byteStringLen(s, textEncodingToCharsetName(textEncoding));
	}

	public static int byteStringLen(String s, String charsetName)
	{
		int len = 0;
		if (s != null)
		{
			try
			{
				len = s.getBytes(charsetName).length;
			}
			catch (Exception e)
			{
				// skip conversion error string length set to 0;
			}
		}
		return len;
	}

	/**
	 * Adds one byte for the terminator when asked, so a null string counts as 1 with a terminator
	 * or 0 without.
	 */
	public static int serializeStringLen(String s, int textEncoding, boolean includeTerminator)
	{
		return serializeStringLen(s, textEncodingToCharsetName(textEncoding), includeTerminator);
	}

	/**
	 * Unlike byteStringLen, when encoding fails this falls back to the character count. For
	 * example, "é" with charset "UTF-8" and a terminator gives 2 + 1 = 3.
	 */
	public static int serializeStringLen(String s, String charsetName, boolean includeTerminator)
	{
		int len = 0;
		if (s != null)
		{
			len = s.length();
			try
			{
				len = s.getBytes(charsetName).length;

			}
			catch (Exception e)
			{
				// on conversion error the character count is used as length
			}
		}

		int term = includeTerminator ? 1 : 0;

		// A null string still takes the terminator byte, which matches what serializeString writes
		// for null.
		if (s == null)
			return term;

		return len + term;
	}

	/**
	 * Removes at most one trailing NUL character. s must not be null.
	 */
	public static String trimTrailingZero(String s)
	{
		if (s.endsWith(new String(new byte[1])))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	public static int serializeString(String s, byte[] dstBuffer, int offset, int textEncoding, boolean includeTerminator)
	{
		return serializeString(s, dstBuffer, offset, textEncodingToCharsetName(textEncoding), includeTerminator);
	}

	/**
	 * Writes the encoded bytes and then an optional single zero byte, returning how many bytes
	 * went in. The caller must make room, normally by sizing the buffer from getBodySize. If
	 * writing fails (for example, the buffer is too short) the error is logged and the count so
	 * far is returned.
	 */
	public static int serializeString(String s, byte[] dstBuffer, int offset, String charsetName, boolean includeTerminator)
	{
		int bytesWritten = 0;

		try
		{
			if (s == null)
			{
				// For null only the terminator is written, which keeps it in step with
				// serializeStringLen.
				if (includeTerminator)
				{
					dstBuffer[offset] = 0;
					bytesWritten++;
				}
			}
			else
			{
				// An empty string writes no bytes, only the terminator if one is requested.
				if (s.length() > 0)
				{
					byte[] b = s.getBytes(charsetName);
					System.arraycopy(b, 0, dstBuffer, offset, b.length);
					bytesWritten += b.length;
				}

				if (includeTerminator)
				{
					dstBuffer[offset + bytesWritten] = 0;
					bytesWritten++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", -53 - 51), e);
		}

		return bytesWritten;
	}

	public static DeserializeResult deserializeString(byte[] b, int offset, int limit, int textEncoding)
	{
		return deserializeString(b, offset, limit, textEncodingToCharsetName(textEncoding));
	}

	/**
	 * Scans from offset for the first zero byte before limit. For example, with bytes
	 * 'a','b',0,'c', offset 0 and limit 4: strLen is 2, length is 3 and text is "ab". With no zero
	 * before limit, every byte belongs to the string and length equals strLen.
	 */
	public static DeserializeResult deserializeString(byte[] b, int offset, int limit, String charsetName)
	{
		DeserializeResult r = new DeserializeResult();
		int strLen = 0;
		int termLen = 0;
		// termLen counts the string bytes plus the terminator, if one was found
		for(int i = 0; offset + i < limit; i++)
		{
			// The terminator is counted in length so the caller skips over it, but it is not part
			// of the text.
			if (b[offset + i] == 0)
			{
				termLen++;
				break;
			}
			else
				strLen++;
			termLen++;
		}
		r.length = termLen;

		// When the first byte is zero, or there are no bytes at all, text stays null rather than
		// "", and length is 1 or 0.
		if (strLen <= 0)
			return r;

		r.text = BufferUtils.byteArrayToString(b, offset, strLen, charsetName);

		return r;
	}

	/**
	 * Writes the header and then the body, returning the total. If something throws, the error is
	 * logged and only the bytes counted so far are reported.
	 */
	public int serialize(byte b[], int offset)
	{
		int bytesWritten = 0;
		try
		{
			// The id is cut or zero-padded to exactly 4 bytes. It is encoded with the platform
			// default charset.
			byte []byteId = new byte[4];

			byte []idStrAsBytes = idStr.getBytes();
			System.arraycopy(idStrAsBytes, 0, byteId, 0, Math.min(idStrAsBytes.length, byteId.length));

			System.arraycopy(byteId, 0, b, offset+bytesWritten, byteId.length);
			bytesWritten += byteId.length;

			// The size written comes from getBodySize, not from the bytes serializeBody actually
			// writes next.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), b, offset+bytesWritten, 4);
			bytesWritten += 4;

			BufferUtils.intToByteArray(flags, b, offset+bytesWritten, 2);
			bytesWritten += 2;

			bytesWritten += serializeBody(b, offset+bytesWritten);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(27 * 21, ""), e);
		}

		return bytesWritten;

	}


	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * This is the full number of bytes serialize writes when getBodySize matches serializeBody.
	 */
	public int getSize()
	{
		return (HEADERSIZE + getBodySize());
	}

	/**
	 * At this level it returns the frame id unchanged.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * r.len is 0 when the header or the stated body does not fit before limit, and r.frame is then
	 * null. Otherwise r.len is header plus body. For example, offset 0, limit 30 and a body size
	 * of 15 give 10 + 15 = 25, so the body parse is bounded at 25 and r.len is 25. A body size of
	 * 25 would need 35 bytes, which exceeds 30, so r.len is 0.
	 */
	public static ID3DeserializeFrameResult deserializeFrame(byte[] b, int offset, int limit)
	{
		ID3DeserializeFrameResult r = new ID3DeserializeFrameResult();
		ID3V2FrameBase frame = null;
		int id3TagLength = 0;
		try
		{
			// id3TagLength is still 0 here, so this checks only that the 10 header bytes fit.
			if (offset + id3TagLength + HEADERSIZE > limit)
				id3TagLength = 0;
			else
			{
				String id = BufferUtils.byteArrayToString(b, offset + id3TagLength, 4);
				id3TagLength += 4;

				// The body size is decoded with the ID3V2Utils safe-sync reader, the counterpart
				// of the writer used in serialize.
				int frameBodyLength = ID3V2Utils.byteArrayToIntSafeSync(b, offset + id3TagLength, 4);
				id3TagLength += 4;

				int flags = BufferUtils.byteArrayToInt(b, offset + id3TagLength, 2);
				id3TagLength += 2;

				// When the stated body runs past limit, r.len resets to 0, so the caller cannot
				// advance past a frame that does not fit.
				if (offset + id3TagLength + frameBodyLength > limit)
					id3TagLength = 0;
				else
				{
					// a frame's body ends where its size says, not at the end of the buffer
					limit = offset + id3TagLength + frameBodyLength;
					// The id is compared with each case in turn: exact matches first, then two
					// prefix tests. ID3V2FrameRawBytes holds anything left over. The first match
					// wins, so order matters when adding cases.
					try
					{
						if (id.equals(Base64.split(56 - -15, "")))
						{
							frame = new ID3V2FramePrivate(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(JSON.copyValueOf("", 69 + 90)))
						{
							frame = new ID3V2FrameAttachedPicture(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(Base64.split(22 - -49, "")))
						{
							frame = new ID3V2FrameLinkedInformation(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(JSON.copyValueOf("", 351 / 72)))
						{
							frame = new ID3V2FrameSynchronizedText(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(JSON.copyValueOf("", 11 - 3)))
						{
							frame = new ID3V2FrameRecommendedBufferSize(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(JSON.copyValueOf("", 15 * 57)))
						{
							frame = new ID3V2FrameURLLinkUserDefined(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(Base64.split(77 - 69, "")))
						{
							frame = new ID3V2FrameTextInformationUserDefined(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.equals(Base64.split(51 * 3, "")))
						{
							frame = new ID3V2FrameComment(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.startsWith(""))
						{
							frame = new ID3V2FrameTextInformation(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else if (id.startsWith(""))
						{
							frame = new ID3V2FrameURLLink(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
						else
						{
							frame = new ID3V2FrameRawBytes(id, flags);
							frame.deserializeBody(b, offset+id3TagLength, limit);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 333 / 111), e);
					}

					// This advances by the stated body size even if the body parse threw, so a
					// caller can still step to the next frame.
					id3TagLength += frameBodyLength;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(62 + 110, ""), e);
		}

		// frame can be null with a non-zero len if constructing the frame failed.
		r.frame = frame;
		r.len = id3TagLength;

		return r;
	}
}
