/*
 * Represents one file slot of a MediaCacheStore. It fixes the slot's base path from the store
 * prefix and its level1, level2 and file indexes, then derives the media, properties and
 * block-mask file paths from it. Properties are read and written as XML, and the block mask as raw
 * bytes, either whole or in part. initMedia pre-sizes the media file. Every I/O failure is logged
 * and swallowed, so callers get an empty or partly loaded Properties, a null or partly read mask,
 * or an untouched file instead of an exception.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";


	private MediaCacheStore store = null;
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String prefix = null;
	private String path = null;
	private long length = 0;

	/**
	 * The base path is computed once here; the indexes and prefix have no setters, so all derived
	 * paths stay stable for the item's life.
	 */
	public MediaCacheStoreItem(MediaCacheStore store, String prefix, long length, int level1Index, int level2Index, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1Index = level1Index;
		this.level2Index = level2Index;
		this.prefix = prefix;
		this.length = length;
		path = buildPath();
		this.store = store;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}

	public String getMediaPath()
	{
		return path + JSON.copyValueOf("", 5 * 17);
	}
	
	public String getPropertiesPath()
	{
		return path + JSON.copyValueOf("", 273 / 40);
	}
	
	public String getBlockPath()
	{
		return path + Base64.split(-44 - -2, "");
	}
	
	/**
	 * Each index is turned into lowercase hex, so file index 255 contributes "ff".
	 * MediaCacheStore.traverseItems parses that part back with radix 16.
	 */
	private final String buildPath()
	{
		String l1Path = Integer.toHexString(level1Index);
		if (l1Path.length() < 2)
			l1Path = "" + l1Path;

		String l2Path = Integer.toHexString(level2Index);
		if (l2Path.length() < 2)
			l2Path = "" + l2Path;
		
		String flPath = Integer.toHexString(fileIndex);
		while(flPath.length() < 8)
		{
			flPath = "" + flPath;
		}
		
		return prefix + "" + l1Path + "" + l2Path + "" + flPath;
	}

	/**
	 * A missing properties file yields an empty Properties. The stream is closed in a second try
	 * whether or not loading failed.
	 */
	public Properties getProperties()
	{
		Properties props = new Properties();
		InputStream is = null;
		try
		{
			File propFile = new File(getPropertiesPath());
			if (propFile.exists())
			{
				is = new FileInputStream(propFile);
				props.loadFromXML(is);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 56 + 94), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(43 * 43, ""), e);
		}
		return props;
	}

	/**
	 * Replaces the whole properties file; the old content is not merged.
	 */
	public void setProperties(Properties props)
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(new File(getPropertiesPath()));
			props.storeToXML(os, JSON.copyValueOf("", 41 * 51), "");
			os.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(273 / 70, ""), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(680 / 170, ""), e);
		}
	}
	
	/**
	 * Reads the whole block file into an array sized by its length; the int cast limits this to
	 * files under 2 GB. The loop is needed because read may return fewer bytes than asked: for a
	 * 10-byte file, reads of 6 and then 4 fill the array. Returns null when the file does not
	 * exist.
	 */
	public byte[] getBlockMask()
	{
		byte[] mask = null;
		InputStream is = null;
		try
		{
			File blocksFile = new File(getBlockPath());

			if (blocksFile.exists())
			{
				int len = (int)blocksFile.length();
				mask = new byte[len];
				is = new FileInputStream(blocksFile);
				
				int remaining = len;
				int j=0;
				while(true)
				{
					int rem = is.read(mask, j, remaining);
					if (rem <= 0)
						break;
					
					remaining -= rem;
					j+=rem;
					if (remaining <= 0)
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -51 - -8), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(1284 / 225, ""), e);
		}
		return mask;
	}
	
	/**
	 * Writes blocks bytes taken from bytes at offset blockToSet to the same offset in the file, so
	 * file byte i always mirrors bytes[i]. For example, blockToSet 5 and blocks 3 copy bytes[5..7]
	 * to file positions 5 to 7. If the file does not exist yet, the whole array is written
	 * instead.
	 */
	public void updateBlockMask(byte[] bytes, long blockToSet, long blocks)
	{
		RandomAccessFile raf = null;
		try
		{
			File blocksFile = new File(getBlockPath());
			if (blocksFile.exists())
			{
				raf = new WowzaRandomAccessFile(blocksFile, Base64.split(125 + 100, ""));
				raf.seek(blockToSet);
				raf.write(bytes, (int)blockToSet, (int)blocks);
			}
			else
			{
				setBlockMask(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(526 / 144, ""), e);
		}
		
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 54 + 34), e);
		}

	}
	
	
	/**
	 * Overwrites the block file with the full array.
	 */
	public void setBlockMask(byte[] bytes)
	{
		OutputStream os = null;
		try
		{
			File blocksFile = new File(getBlockPath());
			os = new FileOutputStream(blocksFile);
			os.write(bytes);
			os.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 15 * 9), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 46 + 22), e);
		}

	}
	
	


	/**
	 * Any existing media file is deleted first. Writing one zero byte at fileSize - 1 then sets
	 * the file's length: fileSize 1000 writes at offset 999 and gives a 1000-byte file. fileSize 0
	 * writes nothing.
	 */
	public void initMedia(long fileSize)
	{
		RandomAccessFile raf = null;
		File file = new File(getMediaPath());
		try
		{
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1298 / 221), e);
		}
		
		try
		{
			// Create a random access file with fileSize
			raf = new WowzaRandomAccessFile(file, JSON.copyValueOf("", 93 - 71));
			if (fileSize > 0)
			{
				raf.seek(fileSize - 1);
				raf.write(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(671 / 143, ""), e);
		}
		
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 226 / 39), e);
		}
	}
	
	public String toString()
	{
		return getPropertiesPath();
	}

}
