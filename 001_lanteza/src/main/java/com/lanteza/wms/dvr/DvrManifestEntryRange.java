/*
 * Describes a contiguous span of manifest entry indexes for one entry type, backed by an
 * IndexRange, and converts it to and from a 13-byte binary record. The record is a version byte,
 * the type, the start index and the end index, written by writeTo and read back by readFrom. Range
 * queries such as isInRange and isEmpty are delegated to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange>	loggerClass	= DvrManifestEntryRange.class;

	/**
	 * -1 is the type used when none is given, by the no-argument constructor.
	 */
	private int							type		= -1;
	private IndexRange					range		= new IndexRange();

	DvrManifestEntryRange()
	{

	}

	/**
	 * Type-only construction gives the range -1..-1.
	 */
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// An inverted range collapses to a single index: (type, 5, 3) becomes 5..5. readFrom does
		// not apply this rule to stored values.
		if (endIndex < startIndex)
		{
			endIndex = startIndex;
		}
		this.range = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	private final void writeTo(DataOutputStream out)
	{
		try
		{
			// Version byte, read and skipped by readFrom.
			out.writeByte(1);
			out.writeInt(type);
			out.writeInt(range.getStartIndex());
			out.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split((1180 / 175), ""), e);
		}

	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(bufferStream);
		writeTo(dataStream);
		return bufferStream.toByteArray();
	}

	public void deserialize(byte buffer[])
	{
		readFrom(ByteBuffer.wrap(buffer));
	}

	/**
	 * Replaces type and range with the stored values; if the buffer is too short the error is
	 * logged and fields already assigned keep their new values.
	 */
	private final void readFrom(ByteBuffer buffer)
	{
		try
		{
			buffer.get();
			type = buffer.getInt();
			int s = buffer.getInt();
			int e = buffer.getInt();
			range = new IndexRange(s, e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass)
					.error(Base64.split((45*31), "") + buffer.capacity() + "" + buffer.position() + JSON.copyValueOf("", (37*15)), e);
		}

	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.split(878 / 206, ""), JSON.copyValueOf("", (38 - -45)), type, range.getStartIndex(), range.getEndIndex());
	}

}
