/*
 * Rebuilds a DvrInternalManifest from a store's files. loadManifestFromFileSystem first has
 * DvrPrimaryManifestParser read the main manifest. Then, for each container, it reads the
 * container's manifest text with the parser's reader class and wraps it in one root element so
 * that several records parse as a single document. It adds the resulting entries to the manifest.
 * Each element with a type attribute becomes one codec, time map, onMetadata or chunk entry,
 * chosen by type, and read or parse failures are logged and give no text or fewer entries rather
 * than an exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a stored DVR stream: its main manifest, then the entry records of the manifest of each chunk container.
 * Each record is an element whose attributes carry the entry's fields, named as in DvrManifestEntry.
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * When true, a chunk entry is dropped unless its artifact path exists in the file system;
	 * codec, time map and onMetadata entries are not checked.
	 */
	private boolean verifyArtifactExistenceOnLoad = false;
	/**
	 * Replaced by each load that finds a main manifest; a load that finds none leaves the earlier
	 * manifest here while clearing mainManifestInfo.
	 */
	private DvrInternalManifest manifest = null;
	private DvrManifestHolder mainManifestInfo = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}

	/**
	 * Null until loadManifestFromFileSystem has returned true.
	 */
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	// false if the store has no readable main manifest
	public boolean loadManifestFromFileSystem()
	{
		DvrPrimaryManifestParser primaryParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		mainManifestInfo = primaryParser.retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		// A fresh manifest per load, so entries are never merged with those of an earlier call.
		manifest = new DvrInternalManifest();
		String[] containers = fileSystem.listContainers();
		// No container list still counts as a loaded, empty manifest.
		if (containers == null)
			return true;
		for (String container : containers)
		{
			// Example: for container c, the path is c, then the separator, then the name that
			// DvrManifestUtils builds from c.
			String path = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
			String text = readText(primaryParser.readerClass, path);
			// A missing or unreadable container manifest is skipped, and the others still load.
			if (text != null)
				manifest.addToManifest(parseEntries(container, text));
		}
		return true;
	}

	private String readText(String readerClass, String path)
	{
		IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
		// No reader or no file gives null, the same result as a read failure.
		if (reader == null || !reader.exists())
			return null;
		try
		{
			reader.open();
			// The buffer is sized from length, which for the file reader is the byte size; UTF-8
			// text has at most that many characters, so one looping read takes all of it, and the
			// string keeps only what was read.
			char[] buffer = new char[(int) reader.length()];
			int read = reader.read(buffer, 0, buffer.length);
			// Math.max turns a negative count into an empty string.
			return new String(buffer, 0, Math.max(read, 0));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestReader.readText: " + path, e);
		}
		finally
		{
			// Runs on every path once the reader exists, including when open throws.
			reader.close();
		}
		return null;
	}

	protected List<DvrManifestEntry> parseEntries(String container, String text)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and entity reference expansion are switched
			// off before the builder is made; setFeature throws for an unsupported feature, and
			// the catch then returns an empty list.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// XML allows one root, so wrapping the text in a records element lets a file of
			// several top-level records parse; for example, two sibling record elements become
			// children of records.
			Document doc = builder.parse(new ByteArrayInputStream(("<records>" + text + "</records>").getBytes("UTF-8")));
			// Takes all descendant elements in document order, so nested records are found too;
			// elements without a type attribute are skipped.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element) nodes.item(i);
				if (!element.hasAttribute(DvrManifestEntry.MANIFESTFILE_KEY_TYPE))
					continue;
				DvrManifestEntry entry = toEntry(container, element);
				if (entry != null)
					entries.add(entry);
			}
		}
		catch (Exception e)
		{
			// A parse failure returns an empty list, and a failure while converting an element
			// returns the entries converted before it.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestReader.parseEntries: " + container, e);
		}
		return entries;
	}

	private DvrManifestEntry toEntry(String container, Element element)
	{
		// Missing or non-numeric attributes fall back to these defaults, and the int casts keep
		// only the low 32 bits of larger values.
		int type = (int) getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_TYPE, -1);
		int index = (int) getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_INDEX, -1);
		long start = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_START, 0);
		long packetTime = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME, 0);
		long utcTime = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME, 0);
		// An entry without a usable index is dropped, whatever its type.
		if (index < 0)
			return null;

		switch (type)
		{
		// Type 999 builds a codec entry; each codec is decoded only when its attribute is present
		// and valid base64, and is otherwise left null.
		case 999:
		{
			MediaCodecInfoAudio audioCodec = null;
			byte[] audioBytes = getBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC);
			if (audioBytes != null)
			{
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.deserialize(audioBytes, 0, audioBytes.length);
			}
			MediaCodecInfoVideo videoCodec = null;
			byte[] videoBytes = getBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC);
			if (videoBytes != null)
			{
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.deserialize(videoBytes, 0, videoBytes.length);
			}
			return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
		}
		case 998:
		{
			// Type 998 builds a time map entry; the chunk index defaults to 0, and the record
			// repeats the entry's start, packet and UTC times.
			int chunkIndex = (int) getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_CHUNKINDEX, 0);
			return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, new TimeMapRecord(start, packetTime, utcTime));
		}
		case 0:
		{
			byte[] metadata = getBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_METADATA);
			// Type 0 needs metadata bytes, and missing or undecodable metadata drops the entry,
			// while a missing artifact is kept as null.
			if (metadata == null)
				return null;
			return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, getArtifact(container, element), metadata);
		}
		default:
		{
			// Other non-negative types become chunk entries; a missing or unparsable type reads as
			// -1 and is dropped here.
			if (type < 0)
				return null;
			DvrChunkArtifact artifact = getArtifact(container, element);
			if (verifyArtifactExistenceOnLoad && (artifact == null || !fileSystem.exists(artifact.getPath())))
				return null;
			// A missing stop defaults to the start, giving a zero-length entry.
			long stop = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_STOP, start);
			DvrEncryptionInfoHolder encryptions = null;
			byte[] encBytes = getBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_ENCRYPTIONS);
			if (encBytes != null)
			{
				encryptions = new DvrEncryptionInfoHolder();
				encryptions.deserialize(encBytes);
			}
			return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encryptions);
		}
		}
	}

	private DvrChunkArtifact getArtifact(String container, Element element)
	{
		String artifact = getString(element, DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
		if (artifact == null)
			return null;
		// The container passed in becomes the artifact's container, and the size defaults to 0
		// when absent.
		return new DvrChunkArtifact(container, artifact, (int) getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_SIZE, 0));
	}

	private static String getString(Element element, String name)
	{
		// Absent, empty and whitespace-only attributes all read as null, so the callers' defaults
		// apply; other values come back trimmed.
		if (name == null || name.length() == 0 || !element.hasAttribute(name))
			return null;
		String value = element.getAttribute(name).trim();
		return value.length() == 0 ? null : value;
	}

	private static long getLong(Element element, String name, long defaultValue)
	{
		String value = getString(element, name);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			// Example: an attribute of 12a or 1.5 yields the default.
			return defaultValue;
		}
	}

	private static byte[] getBytes(Element element, String name)
	{
		String value = getString(element, name);
		if (value == null)
			return null;
		try
		{
			return Base64.decode(value);
		}
		catch (Exception e)
		{
			// Any decoding failure reads the same as an absent attribute.
			return null;
		}
	}
}
