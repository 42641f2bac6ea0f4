/*
 * Wraps a RandomAccessFile, supplied through setFileIO, with typed reads and writes that keep
 * running totals of bytes moved and calls made. Reads of ints and longs use RandomAccessFile's own
 * methods or decode bytes through BufferUtils. Writes first encode the value into the shared
 * 8-byte tmp buffer, then write from it. Most methods catch any exception, log it, and return a
 * default (0 or the requested length), so callers cannot tell a failure from the result. Only the
 * read and write overloads throw IOException, and they silently do nothing while no file is set.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext {
	/**
	 * Shared by every instance and never written to, so it holds the zero bytes Java gives a new
	 * array; writePadding copies from it in chunks of at most 5120 bytes.
	 */
	private static byte[] padding = new byte[5*1024];
	/**
	 * Public scratch space that the write helpers and StatsFileDatabaseUtils both overwrite, so a
	 * value left here is lost at the next encode or header read.
	 */
	public byte[] tmp = new byte[8];
	private RandomAccessFile fileIO = null;

	private int readSize = 0;
	private int readCount = 0;
	
	private int writeSize = 0;
	private int writeCount = 0;

	/**
	 * Returns 0 both when no file is set and when the call fails, which is the same as a real
	 * position at the start of the file.
	 */
	public long getFilePointer() {
		long fp = 0;
		try
		{
			if (fileIO == null)
				return fp;
			fp = fileIO.getFilePointer();
		}
		catch (Exception e)
		{
			logError(Severity.getChars(569 / 142, ""), e);
		}
		return fp;
	}

	public void seek(long fp)
	{
		try
		{
			fileIO.seek(fp);
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 12 - 62), e);
		}
	}

	public int readInt()
	{
		int n = 0;
		try
		{
			n = fileIO.readInt();
			readSize+=4;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(71 - 43, ""), e);
		}
		return n;
	}

	/**
	 * Reads len bytes into tmp and decodes the first len of them, so len must be between 0 and 8.
	 */
	public long readLong(int len)
	{
		long n = 0;
		try
		{
			n = fileIO.read(tmp, 0, len);
			n = BufferUtils.byteArrayToLong(tmp, 0, len);
			readSize+=len;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(21 * 25, ""), e);
		}
		return n;
	}

	public long readLong()
	{
		long n = 0;
		try
		{
			n = fileIO.readLong();
			readSize+=8;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(5 * 33, ""), e);
		}
		return n;
	}	

	/**
	 * Moves forward by seeking rather than reading, and returns the distance actually moved: from
	 * position 100 with len 20 it seeks to 120 and returns 20. Seeking past the end is allowed by
	 * RandomAccessFile.
	 */
	public int skip(int len) {
		int n = 0;
		try
		{
			
			long fp = getFilePointer();
			fileIO.seek(fp+len);
			n = (int)(getFilePointer()-fp);
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 53 * 9), e);
		}
		return n;
	}	
	
	/**
	 * The read size grows by the whole array length, not by len.
	 */
	public void readRow(byte[] b, int offset, int len)
	{
		try
		{
			fileIO.read(b, offset, len);
			readSize+=b.length;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(1203 / 191, ""), e);
		}
		return;
	}	
	
	public int writeRow(byte[] b)
	{
		try
		{
			fileIO.write(b, 0, b.length);
			writeSize+=b.length;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(68 + 3, ""), e);
		}
		return b.length;
	}

	/**
	 * Encodes only len bytes of value through tmp, so len must be 8 or less; the requested len is
	 * returned even when the write fails.
	 */
	public int writeField(long value, int len) {
		BufferUtils.longToByteArray(value, tmp, 0, len);
		try
		{
			fileIO.write(tmp, 0, len);
			writeSize+=len;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(605 / 154, ""), e);
		}
		return len;
	}

	public int writeInt(int i)
	{
		BufferUtils.intToByteArray(i, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize+=4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(7 * 15, ""), e);
		}
		return 4;
	}

	public int writeLong(long n)
	{
		BufferUtils.longToByteArray(n, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize+=8;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 8 + 19), e);
		}
		return 8;
	}
	
	/**
	 * Writes the zeros in chunks the size of padding. For len 12000 that is 5120, 5120 and 1760,
	 * adding three to writeCount. Because of the do-while loop, len 0 still makes one empty write,
	 * and the original len is returned even on failure.
	 */
	public int writePadding(int len) {
		int sl = len;
		try
		{
			do {
				int ll = len;
				if (ll > padding.length)
					ll = padding.length;
				fileIO.write(padding, 0, ll);
				writeSize+=ll;
				writeCount++;
				len -= ll;
			} while (len > 0);
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 53 - -13), e);
		}
		return sl;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * The value returned is RandomAccessFile.read's count, which can be smaller than len or -1 at
	 * end of file, yet readSize still grows by len.
	 */
	public int read(byte[] b, int offset, int len) throws IOException {
		int n = 0;
		if(fileIO != null)
		{
			n = fileIO.read(b, offset, len);
			readCount++;
			readSize+=len;
		}
		return n;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int offset, int len) throws IOException {
		if(fileIO != null)
		{
			fileIO.write(b, offset, len);
			writeSize+=len;
			writeCount++;
		}
	}
	
	public RandomAccessFile getFileIO() {
		return fileIO;
	}

	public void setFileIO(RandomAccessFile f) {
		this.fileIO = f;
	}

	public int getReadSize() {
		return readSize;
	}

	public int getReadCount() {
		return readCount;
	}

	public int getWriteSize() {
		return writeSize;
	}

	public int getWriteCount() {
		return writeCount;
	}	

	public static void logDebug(String msg)
	{
		String newMsg = Utils.valueOf("", 73 - 70)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
		
	}
	public static void logInfo(String msg)
	{
		String newMsg = Utils.valueOf("", 551 / 167)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	public static void logWarn(String msg)
	{
		String newMsg = Severity.getChars(12 - -53, "")+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	public static void logError(String msg)
	{
		String newMsg = Severity.getChars(47 + 33, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	/**
	 * Each of these helpers logs through the logger that WMSLoggerFactory returns for a null
	 * argument.
	 */
	public static void logError(String msg, Throwable e)
	{
		String newMsg = Utils.valueOf("", 17 * 51)+msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}
}
