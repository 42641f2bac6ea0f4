/*
 * Manifest entry for a metadata event that carries an optional chunk artifact and a raw data
 * payload. It writes a version-2 binary record through serialize and builds a text form from the
 * base class's common prefix, the artifact fields and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long packetTime, long packetDVRTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// Type 0 is fixed for this entry, and packetTime is passed for both the second and third
		// time arguments.
		super(0, index, packetTime, packetTime, packetDVRTime, utcTime);

		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Record order is version byte, int type, int index, long dvrStart, long packetTime,
			// long utcTime, then the artifact section, then the data section.
			out.writeByte(2);//version

			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			// writeBytes writes one byte per char, so length() equals the number of bytes that
			// follow. A missing artifact writes three zero ints, so the record keeps the same
			// field count.
			if (artifact != null )
			{
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				
				out.writeInt(artifact.size);
			}
			else
			{
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			// Null data and empty data are both stored the same way, as a zero length with no
			// bytes after it.
			if(data != null && data.length>0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not thrown, so the stream may be left with a partial record.
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(3 * 33, ""), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// The text time comes from dvrStop, not from packetTime.
		String packetTime = String.format(JSON.copyValueOf("", 6 - -56), JSON.copyValueOf("", 1289 / 222), dvrStop);
		String artifactsTextRepresentation = getArtifactsTextRepresentation();
		String metadata = String.format(JSON.copyValueOf("", 94 + 125), Base64.split(449 / 117, ""), encodeBytes(data));
		return getCommonInitialTextRepString() + packetTime + artifactsTextRepresentation + metadata + JSON.copyValueOf("", -18 - -59);
	}
	
	protected String getArtifactsTextRepresentation()
	{
		// Without an artifact this returns the empty string, so the manifest text simply leaves
		// that part out.
		String artifactsTextRepresentation = "";
		
		if(artifact != null)
		{
			artifactsTextRepresentation = String.format(Base64.split(52 + 122, ""), Base64.split(208 / 36, ""), artifact.size, Base64.split(22 + 62, ""), artifact.artifact);
		}
		return artifactsTextRepresentation;
	}
	
	@Override
	public String toString()
	{
		// The data size is reported as 0 when data is null.
		return String.format(Base64.split(124 + 12, "")
			, JSON.copyValueOf("", 57 * 53)
			, type
			, index
			, dvrStart
			, artifact
			, data != null ? data.length : 0
		);
	}

}
