/*
 * Stores each chunk offset as a full 8-byte row and writes a block to the file after every 4096
 * rows (32768 bytes). append64Bit starts true and is only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

/**
 * QTWriterContextTrackSTCO - Chunk-offset sample table manager, stores the chunk offsets as 64-bit rows.
 */
public class QTWriterContextTrackSTCO  extends QTWriterContextTrackAtomBase
{
	public final static int ROWSPERBLOCK = 4096;
	public final static int BYTESPERROW = 8;
	public final static String TYPESTR = "stco";	

	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	
	/**
	 * Adds one row for each call with no merging, so count equals the number of offsets added.
	 */
	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset,block,currRow*bytesPerRow,bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block,JSON.copyValueOf("ppfi", 43 * 9),currRow*bytesPerRow);
			currRow = 0;
		}
	}
	
	public boolean isAppend64Bit()
	{
		return append64Bit;
	}


	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
	
}
