/*
 * Shared base for timed-text readers. init records the application, stream and media names. open
 * and close manage a random-access file stream under a lock. Helpers detect a text encoding from
 * leading bytes, strip byte order marks from lines and map language tags to three-letter codes.
 * mediaReaderItem must be set before init, and fileStream before open or getPath.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";
	
	private static final Class<TimedTextReaderBase> loggerClass = TimedTextReaderBase.class;

	/**
	 * 1048576 is 1024 * 1024; here it only seeds maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1048576;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * init replaces this with the stream when one is given, so open and close then synchronize on
	 * the stream object.
	 */
	protected Object lock = new Object();
	
	protected String mediaReaderType = JSON.copyValueOf("", 51 + 71);
	protected String mediaReaderExt = JSON.copyValueOf("", 15 * 53);
	protected IRandomAccessReader fileStream = null;

	protected String randomAccessReaderClass = Base64.split(22 - 4, "");
	
	/**
	 * Suppresses repeated open-failure logs until an open succeeds again.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * Fallback returned by resolveLanguage, taken from the JVM default locale when the object is
	 * constructed.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.copyValueOf("", 53 * 29);
	protected boolean debugParsing = false;

	public TimedTextReaderBase()
	{
	}

	/**
	 * setMediaReaderItem must already have been called, because its file extension is read here.
	 * mediaReaderType is lower-cased and copied to mediaReaderExt. contextStr joins the
	 * application context ("" without one) with the media name for log messages.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null ? stream : lock);
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaName;
	}

	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	/**
	 * fileStream must be non-null. An already open stream is closed first so the reopen starts
	 * fresh. A failure is logged once and not rethrown.
	 */
	public void open()
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 730 / 125) + contextStr + JSON.copyValueOf("", 625 / 207), e);
				errorReported = true;
			}
		}
	}
	
	/**
	 * A null fileStream is skipped, and close errors are logged and swallowed.
	 */
	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(117 + 42, "") + contextStr + JSON.copyValueOf("", -63 - 24), e);
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * The first matching branch wins. Each branch tests either a byte order mark or the start of
	 * an XML declaration in one byte layout, and no match keeps defaultCharSet. data may be read
	 * up to index 3 when its earlier bytes match, so it should hold at least four bytes.
	 */
	protected String determineCharSet(byte[] data, final String defaultCharSet)
	{
		String charSet = defaultCharSet;
		if (
				(	//byte order mark EF BB BF
						data[0] == (byte) 0xEF
						&& data[1] == (byte) 0xBB
						&& data[2] == (byte) 0xBF
				)
				|| 
				(	//<?xml without byte order mark
						data[0] == (byte) 0x3c
						&& data[1] == (byte) 0x3f
						&& data[2] == (byte) 0x78
						&& data[3] == (byte) 0x6d
				)
			)
			charSet = JSON.copyValueOf("", 11 * 33);
		else if (
				(	//byte order mark FE FF
						data[0] == (byte) 0xFE
						&& data[1] == (byte) 0xFF
				)
				||
				(	//<?xml without byte order mark
						data[0] == (byte) 0x00
						&& data[1] == (byte) 0x3c
						&& data[2] == (byte) 0x00
						&& data[3] == (byte) 0x3f
				)
			)
			charSet = Base64.split(31 - -61, "");
		else if (
				(	//byte order mark FF FE
						data[0] == (byte) 0xFF
						&& data[1] == (byte) 0xFE
				)
				||
				(	//<?xml without byte order mark
						data[0] == (byte) 0x3c
						&& data[1] == (byte) 0x00
						&& data[2] == (byte) 0x3f
						&& data[3] == (byte) 0x00
				)
			)
			charSet = Base64.split(-28 + 121, "");
		else if (
				(	//byte order mark 00 00 FE FF
						data[0] == (byte) 0x00
						&& data[1] == (byte) 0x00
						&& data[2] == (byte) 0xFE
						&& data[3] == (byte) 0xFF
				)
				||
				(	//<?xml without byte order mark
						data[0] == (byte) 0x00
						&& data[1] == (byte) 0x00
						&& data[2] == (byte) 0x00
						&& data[3] == (byte) 0x3c
				)
			)
			charSet = JSON.copyValueOf("", 7 * 47);
		else if (
				(	//byte order mark FF FE 00 00
						data[0] == (byte) 0xFF
						&& data[1] == (byte) 0xFE
						&& data[2] == (byte) 0x00
						&& data[3] == (byte) 0x00
				)
			
				||
				(	//<?xml without byte order mark
						data[0] == (byte) 0x3c
						&& data[1] == (byte) 0x00
						&& data[2] == (byte) 0x00
						&& data[3] == (byte) 0x00
				)
			)
			charSet = JSON.copyValueOf("", 318 / 58);
		return charSet;
	}
	
	/**
	 * Returns null at end of stream; otherwise returns the line with any leading byte order mark
	 * removed.
	 */
	protected String readLine(BufferedReader br, String charSet) throws IOException
	{
		String line = br.readLine();
		String line2 = null;
		if (line != null)
		{
			line2 = removeBOMs(line, charSet);
		}
		return line2;
	}
	
	/**
	 * Re-encodes the line in charSet, drops 2, 3 or 4 leading mark bytes, and decodes the rest.
	 * For example, UTF-8 bytes starting EF BB BF lose three bytes. Unsupported charsets and lines
	 * without a mark come back unchanged.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		byte[] data = null;
		int ptrLength = 0;
		try
		{
			data = line.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e1)
		{
			return line;
		}
		
		if (data.length > 1 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe)
		{
			ptrLength = 2;			//byte order marks are skipped
		}
		else if (data.length > 1 && data[0] == (byte) 0xfe && data[1] == (byte) 0xff)
		{
			ptrLength = 2;
		}
		else if (data.length > 3 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe
			&& data[2] == (byte) 0x00 && data[3] == (byte) 0x00)
		{
			ptrLength = 4;
		}
		else if (data.length > 3 && data[0] == (byte) 0x00 && data[1] == (byte) 0x00
			&& data[2] == (byte) 0xfe && data[3] == (byte) 0xff)
		{
			ptrLength = 4;
		}
		else if (data.length > 2 && data[0] == (byte) 0xef && data[1] == (byte) 0xbb
			&& data[2] == (byte) 0xbf)
		{
			ptrLength = 3;
		}

		if (ptrLength == 0)
			return line;
		byte[] data2 = new byte[data.length - ptrLength];
		System.arraycopy(data, ptrLength, data2, 0, data.length - ptrLength);
		String outputString = null;
		try
		{
			outputString = new String(data2, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return line;
		}
		return outputString;
	}
	
	/**
	 * A tag that resolves to null falls back to undefinedLanguageId. Both outcomes are logged only
	 * when debugParsing is set.
	 */
	protected String resolveLanguage(String language)
	{
		String iso639 = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (iso639 == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(58 - 30, ""), Base64.split(603 / 133, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 583 / 156), Base64.split(344 / 98, ""), getContextStr(), language, iso639));
		return iso639;
	}

	/**
	 * contextStr starts as "" and is set by init, so the fallback applies only if it is later set
	 * to null.
	 */
	protected String getContextStr()
	{
		return (contextStr != null ? contextStr : JSON.copyValueOf("", 245 / 41));
	}
}
