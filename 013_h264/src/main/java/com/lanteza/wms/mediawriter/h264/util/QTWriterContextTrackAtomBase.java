/*
 * Keeps sample-table rows of a fixed width in a memory block and, each time the block fills,
 * writes it to a temporary file that is shared through the track's context, so a table of any
 * length need not stay in memory. Subclasses write a row at currRow, raise currRow and count, and
 * call flushBlock when currRow reaches rowsPerBlock. Each written block is recorded as a
 * QTWriterTmpItem that holds its payload offset and size. getBlock reads blocks back by index:
 * indexes below the saved count come from the file, and any later index returns the partly filled
 * memory block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * QTWriterContextTrackAtomBase - Manages indeterminate-size lists for sample table atoms by storing them in blocks
 */
public class QTWriterContextTrackAtomBase
{
	/**
	 * Written blocks, kept in list order; getBlock maps indexes to this list first, and
	 * insertBlock shifts every later entry up by one.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	
	/**
	 * Holds rowsPerBlock * bytesPerRow bytes, for example 4096 * 8 = 32768, and is reused after
	 * every flush.
	 */
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	/**
	 * The two append counters are only stored and returned in this class.
	 */
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track,int rowsPerBlock,int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	public void insertBlock(int pos,String typeStr,long offset,int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr,offset,size);
		savedBlocks.add(pos,item);
	}
	
	/**
	 * Appends an 8-byte header (4 type bytes, then the size as 4 bytes) and then the payload at
	 * the end of the file; the recorded offset points past the header, at the payload. If this
	 * throws, the error is logged and no item is added.
	 */
	protected void flushBlock(byte[] bytes,String typeStr,int size)
    {
        try
        {
        	byte[] headerBytes = new byte[QTWriterTmpItem.HEADERSIZE];
            System.arraycopy(typeStr.getBytes(),0,headerBytes, 0, 4);
            BufferUtils.intToByteArray(size,headerBytes,4,4);

            long fpStart = 0;
            RandomAccessFile tmpOut = track.getContext().getTmpOut();
            // Locking the shared file keeps the seek and the writes together when other users of
            // the same file write too; the sync pushes the bytes to disk before the offset is
            // recorded.
            synchronized(tmpOut)
            {
                tmpOut.seek(tmpOut.length());
                tmpOut.write(headerBytes);
                fpStart = tmpOut.getFilePointer();
                tmpOut.write(bytes,0,size);
        		tmpOut.getFD().sync();
            }

            QTWriterTmpItem item = new QTWriterTmpItem(typeStr,fpStart,size);
            savedBlocks.add(item);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.split(21 * 61, ""),e);
        }
    }
	
	/**
	 * Returns null when pos is not below the number of saved blocks.
	 */
	protected byte[] getSavedBlock(int pos)
	{
		byte[] buf = null;
		if (pos < savedBlocks.size())
		{
			QTWriterTmpItem item = savedBlocks.get(pos);
			try
			{
				buf = new byte[item.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(item.getOffset());
					tmpOut.readFully(buf);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.copyValueOf("", 45 + 46),e);
			}
		}
		return buf;
	}
	
	/**
	 * For example, with 2 saved blocks, currRow 10 and 8 bytes per row, getBlock(2) returns a new
	 * 80-byte copy; it returns null when currRow is 0.
	 */
	public byte[] getBlock(int pos)
	{
		byte[] buf = null;
		if (pos < savedBlocks.size())
		{
			return getSavedBlock(pos);
		}
		else
		{
			if (currRow > 0)
			{
				buf = new byte[currRow*bytesPerRow];
				System.arraycopy(block,0,buf,0,currRow*bytesPerRow);
			}
		}
		return buf;
	}
	
	/**
	 * A partly filled memory block counts as one more block.
	 */
	public int getBlockCount()
	{
		return (currRow > 0 ? 1 : 0 )+ savedBlocks.size();
	}
	
	/**
	 * Counts rows written, which for subclasses that merge runs is the number of runs, not
	 * samples.
	 */
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Does nothing here; subclasses that hold a pending run override it to write that run.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
	
}
