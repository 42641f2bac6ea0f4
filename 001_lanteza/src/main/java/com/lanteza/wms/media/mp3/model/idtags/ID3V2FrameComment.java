/*
 * Handles a comment frame body laid out as one encoding byte, three language bytes, a short
 * description and then the text. Both strings are written in the chosen encoding, each ended by a
 * zero byte. serializeBody, deserializeBody and getBodySize all follow this same layout, so
 * changing one means changing the other two. The no-argument constructor also supplies the frame
 * id.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	// Text encoding
	protected int textEncoding = TEXTENCODING_UTF8;
	// Language
	protected String language;
	// Short content description
	protected String shortDescription = null;
	// Text
	protected String text = null;

	/**
	 * Each constructor sets a starting language value, which deserializeBody later replaces.
	 */
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = Base64.split(-28 - -56, "");
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = Base64.split(25 * 37, "");
	}
	
	public ID3V2FrameComment()
	{
		super(Base64.split(29 * 41, ""), ID3V2FrameBase.FLAGS_DEFAULT);
		language = JSON.copyValueOf("", 41 - 42);
	}

	/**
	 * Always takes exactly 3 bytes for the language and copies at most 3 encoded bytes, which
	 * keeps the written size equal to the fixed 3 in getBodySize.
	 */
	public int serializeBody(byte b[], int offset)
	{
		int bytesWritten = 0;
		try
		{
			// Only the low 8 bits are stored, so textEncoding should stay within a byte for a
			// reader to get back the same value.
			b[offset + bytesWritten] = (byte) (textEncoding & 0xFF);
			bytesWritten++;

			byte[] bLanguage = language.getBytes(JSON.copyValueOf("", 283 / 64));
			System.arraycopy(bLanguage, 0, b, offset + bytesWritten, Math.min(bLanguage.length, 3));
			bytesWritten += 3;

			// Both strings carry a terminator, even when null, matching the true flags used in
			// getBodySize.
			bytesWritten += serializeString(shortDescription, b, offset + bytesWritten, textEncoding, true);
			bytesWritten += serializeString(text, b, offset + bytesWritten, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(562 / 97, ""), e);
		}

		return bytesWritten;
	}

	/**
	 * Needs at least two bytes before limit, otherwise every field keeps its earlier value. Each
	 * string read stops at the first zero byte or at limit, so a body without text leaves text
	 * null.
	 */
	public void deserializeBody(byte b[], int offset, int limit)
	{
		try
		{
			if (offset + 1 < limit)
			{
				textEncoding = (b[offset] & 0xff);
				offset += 1;
				
				language = BufferUtils.byteArrayToString(b, offset, 3);
				offset += 3;
				
				DeserializeResult r = deserializeString(b, offset, limit, textEncoding);
				shortDescription = r.text;
				offset += r.length;
				
				r = deserializeString(b, offset, limit, textEncoding);
				text = r.text;
				offset += r.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(-24 - -49, ""), e);
		}
	}

	/**
	 * For example, a description that encodes to 2 bytes with a null text gives 1 + 3 + (2 + 1) +
	 * 1 = 8.
	 */
	public int getBodySize()
	{
		return 1 + 3 + serializeStringLen(shortDescription, textEncoding, true) + serializeStringLen(text, textEncoding, true);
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

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
