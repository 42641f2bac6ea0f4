/*
 * Manifest entry that links a chunk index to a TimeMapRecord and passes type 998 to the base
 * class. It writes its own binary record, with the record stored as a length-prefixed blob, and
 * builds a text form from the chunk index, the record's dvrTime and an optional name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long packetTime, long packetDVRTime, long utcTime, TimeMapRecord timeMapRec)
	{
		super(998, index, packetTime, packetTime, packetDVRTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRec;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		// This reads timeMapRecord.dvrTime directly, so the text form needs a non-null record,
		// while serialize also accepts null.
		String indexText = String.format(JSON.copyValueOf("", 1116 / 201), Base64.split(42 - 8, ""), chunkIndex, JSON.copyValueOf("", -13 - 39), timeMapRecord.dvrTime);
		String name = "";
		// The name part is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(timeMapRecord.name))
		{
			name = String.format(JSON.copyValueOf("", 50 - -4), Base64.split(3 * 53, ""), timeMapRecord.name);
		}
		return getCommonInitialTextRepString() + indexText + name + Base64.split(261 / 50, "");
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Version-2 layout is type, index, dvrStart, an int chunkIndex, packetTime, utcTime,
			// then the record's length and bytes. chunkIndex sits between dvrStart and packetTime,
			// unlike in the metadata entry's layout.
			out.writeByte(2);//version

			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeInt(chunkIndex);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			// A null record is written as a zero length with no bytes after it.
			if (timeMapRecord == null)
				out.writeInt(0);
			else
			{
				// The buffer is sized from getSerializeSize, filled starting at offset 0, and
				// written whole after its length.
				int data_size =timeMapRecord.getSerializeSize();
				byte[] data = new byte[data_size];
				timeMapRecord.serialize(data, 0);
				out.writeInt(data_size);
				out.write(data);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 189 / 48), e);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.split(10 - 27, "")
			, JSON.copyValueOf("", 25 * 45)
			, type
			, index
			, dvrStart
			, chunkIndex
			, timeMapRecord);
	}

}
