/*
 * Manifest entry for one recorded media chunk: it carries the DVR timing fields from
 * DvrManifestEntry plus an optional chunk artifact (container, artifact name, size) and optional
 * encryption descriptors. serialize writes the binary record that DvrManifestEntryFactory parses
 * for types 8, 9 and 18, and getManifestRepresentation builds a text form from the shared prefix,
 * the stop time, the artifact and the Base64 encryption blob.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact artifact = null;
	
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Field order here must match the chunk branch of DvrManifestEntryFactory.deserialize:
			// version, type, index (read back as the stream id), start, stop, packet time, UTC
			// time.
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(dvrStop);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes emits one byte per char, so the char count written before it equals
				// the number of bytes that follow.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact three zero ints stand for an empty container, an empty
				// artifact name and size 0; the factory then builds no artifact but still consumes
				// the size field.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			if (encryptions != null)
			{
				// The holder's bytes are nested behind their own length so the reader can slice
				// them out and hand them to DvrEncryptionInfoHolder.deserialize.
				byte[] bytes = encryptions.serialize();
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split((23*43), ""), e);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String initialText = getCommonInitialTextRepString();
		
		String stopText = String.format(JSON.copyValueOf("", (1198/180)), JSON.copyValueOf("", (15*51)), dvrStop);
		String artifactsTextRepresentation = getArtifactsTextRepresentation();
		String encryptionsTextRepresentation = getEncryptionsTextRepresentation();
		
		String ret = initialText + stopText + artifactsTextRepresentation + encryptionsTextRepresentation + Base64.split((35+13), "");
		return ret;
	}
	
	/**
	 * Yields an empty string when there are no encryptions, so the manifest text gets no
	 * encryption field at all; otherwise the holder's binary form is Base64-encoded.
	 */
	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsText = "";
		
		if (encryptions != null && !encryptions.isEmpty())
		{
			encryptionsText = String.format(JSON.copyValueOf("", (27 - -18)), Base64.split((126+66), ""), Base64.encodeBytes(encryptions.serialize()));
		}
		
		return encryptionsText;
	}
	
	/**
	 * Empty string when no artifact is set; otherwise formats the artifact's size and name.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artifactsText = "";
		
		if (artifact != null)
		{
			artifactsText = String.format(JSON.copyValueOf("", (58-44)), JSON.copyValueOf("", ((456/78))), artifact.size, Base64.split((21*25), ""), artifact.artifact);
		}
		
		return artifactsText;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", ((37-24))),Base64.split((3*53), ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
	
}
