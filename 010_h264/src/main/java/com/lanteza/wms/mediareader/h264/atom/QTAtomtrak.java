/*
 * Models a track atom that holds its media, user-data and track-header child atoms, an edit list,
 * and a sorted index of PlayReady encryption ranges keyed by sample number. The media kind and
 * language come from the media atom, and the track ID comes from the track header.
 * getPlayReadySampleInfo reads a sample's IV and sub-sample layout from the file. It keeps a
 * cursor of sample number, file position and current range, so calls for consecutive samples read
 * forward without searching again. reset clears that cursor when a range runs out or a lookup
 * fails.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{

	/**
	 * getLanguageStr indexes this table with language codes up to 0x8A. A code at or past its
	 * length gives an empty result there.
	 */
	static String[] LANGUAGES = { JSON.copyValueOf("", 731), Base64.split(6, ""), Base64.split(1395, ""), JSON.copyValueOf("", 45), JSON.copyValueOf("", 5),
			JSON.copyValueOf("", -18), JSON.copyValueOf("", -66), Base64.split(5, ""), JSON.copyValueOf("", 1539), Base64.split(5, ""), Base64.split(101, ""),
			JSON.copyValueOf("", -14), Base64.split(4, ""), JSON.copyValueOf("", -1), JSON.copyValueOf("", 38), Base64.split(223, ""), JSON.copyValueOf("", 5),
			JSON.copyValueOf("", 423), JSON.copyValueOf("", 177), JSON.copyValueOf("", 6), Base64.split(611, ""), Base64.split(63, ""), Base64.split(65, ""),
			JSON.copyValueOf("", 195), JSON.copyValueOf("", 152), JSON.copyValueOf("", -51), Base64.split(1175, ""), Base64.split(275, ""), Base64.split(4, ""), "",
			JSON.copyValueOf("", 2135), "", JSON.copyValueOf("", 3), JSON.copyValueOf("", 12), "", Base64.split(989, ""), JSON.copyValueOf("", 221),
			Base64.split(-68, ""), JSON.copyValueOf("", -26), Base64.split(184, ""), JSON.copyValueOf("", 92), Base64.split(1525, ""), Base64.split(531, ""),
			Base64.split(4, ""), JSON.copyValueOf("", -57), Base64.split(1643, ""), Base64.split(89, ""), JSON.copyValueOf("", 319), Base64.split(45, ""),
			JSON.copyValueOf("", 6), Base64.split(108, ""), Base64.split(158, ""), JSON.copyValueOf("", 86), JSON.copyValueOf("", 4), Base64.split(145, ""),
			JSON.copyValueOf("", 139), JSON.copyValueOf("", 375), JSON.copyValueOf("", 59), "", Base64.split(-83, ""), Base64.split(-65, ""), Base64.split(23, ""),
			Base64.split(153, ""), JSON.copyValueOf("", 5), JSON.copyValueOf("", -11), Base64.split(-67, ""), Base64.split(4, ""), JSON.copyValueOf("", -80),
			Base64.split(-15, ""), Base64.split(45, ""), JSON.copyValueOf("", 145), JSON.copyValueOf("", 43), JSON.copyValueOf("", 39), Base64.split(1645, ""),
			Base64.split(85, ""), Base64.split(6, ""), "", JSON.copyValueOf("", 97), JSON.copyValueOf("", -7), Base64.split(-92, ""), JSON.copyValueOf("", 1653),
			JSON.copyValueOf("", 297), JSON.copyValueOf("", 45), JSON.copyValueOf("", -45), Base64.split(5, ""), JSON.copyValueOf("", -22), Base64.split(-8, ""),
			JSON.copyValueOf("", 3), JSON.copyValueOf("", 5), Base64.split(-10, ""), "", Base64.split(735, ""), "", Base64.split(4, ""), JSON.copyValueOf("", 94), "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", JSON.copyValueOf("", 903), Base64.split(779, ""), JSON.copyValueOf("", 56), Base64.split(-34, ""), JSON.copyValueOf("", 275),
			Base64.split(59, ""), Base64.split(3, ""), Base64.split(58, ""), JSON.copyValueOf("", 183), JSON.copyValueOf("", 6), JSON.copyValueOf("", 4) };

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Each key is the first sample number a range covers. The sorted order lets tailMap and
	 * headMap find the range that holds any sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	/**
	 * Sample number whose encryption entry starts at currentFilePos, or -1 when there is no
	 * cursor.
	 */
	private long currentSampleNumber = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentSampleIndex = null;

	public QTAtomtrak(String type, long position, long size, long dataPosition)
	{
		super(type, position, size, dataPosition);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}

	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();

		// This fallback value means isVideo and isAudio can still compare when no media atom is
		// set.
		return JSON.copyValueOf("", 88);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		boolean ret = false;
		// Stops at the first match; it returns false if the list has no match.
		for (String minfType : QTAtommoov.MINFTYPES_VIDEO)
		{
			ret = getMinfType().equals(minfType);
			if (ret)
				break;
		}
		return ret;
	}

	public boolean isAudio()
	{
		boolean ret = false;
		for (String minfType : QTAtommoov.MINFTYPES_AUDIO)
		{
			ret = getMinfType().equals(minfType);
			if (ret)
				break;
		}
		return ret;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// The value comes from the track header, not the trackId field, and is -1 until a header
		// is set.
		if (this.tkhdAtom != null)
			return this.tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long position, PlayReadySampleIndex playReadySampleIndex)
	{
		if (playReadySampleIndexes == null)
			playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		// A second index with the same sample number replaces the first.
		playReadySampleIndexes.put(new Long(position), playReadySampleIndex);
	}
	
	private final void reset()
	{
		currentSampleNumber = -1;
		currentFilePos = -1;
		currentSampleIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		// True only when at least one range has been added.
		if (playReadySampleIndexes == null)
			return false;
		if (playReadySampleIndexes.size() <= 0)
			return false;
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleInd)
	{
		PlayReadySampleInfo playReadySampleInfo = null;

		if (playReadySampleIndexes == null)
			return null;

		if (playReadySampleIndexes.size() <= 0)
			return null;

		try
		{
			byte[] buf = new byte[4];
			
			// A call for the sample the cursor already points at skips the search and reads from
			// currentFilePos.
			if (sampleInd != currentSampleNumber)
			{
				long offset = 0;
				
				Long foundSampleNumber = -1L;
				PlayReadySampleIndex foundSampleIndex = null;
				
				SortedMap<Long, PlayReadySampleIndex> tailMap = playReadySampleIndexes.tailMap(sampleInd);

				// An exact match means sampleInd starts a range, so no walk is needed.
				if (tailMap.size() > 0 && tailMap.firstKey() == sampleInd)
				{
					foundSampleNumber = playReadySampleIndexes.tailMap(sampleInd).firstKey();
					foundSampleIndex = playReadySampleIndexes.get(playReadySampleIndexes.tailMap(sampleInd).firstKey());
				}
				else
				{
					// Otherwise the range that starts before sampleInd is used. For example, with
					// ranges at 0 and 100, sample 42 picks range 0 and walks 42 entries.
					SortedMap<Long, PlayReadySampleIndex> headMap = playReadySampleIndexes.headMap(sampleInd);
					if (headMap.size() > 0)
					{
						foundSampleNumber = playReadySampleIndexes.headMap(sampleInd).lastKey();
						foundSampleIndex = playReadySampleIndexes.get(playReadySampleIndexes.headMap(sampleInd).lastKey());
					}
					else
					{
						// sampleInd comes before every range, so the walk cannot reach it and the
						// mismatch branch below handles it.
						foundSampleNumber = playReadySampleIndexes.firstKey();
						foundSampleIndex = playReadySampleIndexes.get(playReadySampleIndexes.firstKey());
					}
				}
				
				if (foundSampleIndex != null)
				{
					currentSampleNumber = foundSampleNumber;
					currentSampleIndex = foundSampleIndex;
					currentFilePos = currentSampleIndex.getFilePos();
					
					int flags = currentSampleIndex.getFlags();
					int ivSize = currentSampleIndex.getIvSize();
					reader.seek(currentFilePos);
					offset = 0;
					// step over the IV and sub-sample entries of each sample until the requested one is reached
					while (currentSampleNumber != sampleInd)
					{
						// Each entry is ivSize IV bytes, then, when flag 0x02 is set, a 2-byte
						// count and 6 bytes per sub-sample. For example, ivSize 8 with 3
						// sub-samples gives 8 + 2 + 18 = 28 bytes.
						offset += ivSize;

						reader.seek(currentFilePos + offset);
						
						if ((flags & 0x02) == 0x02)
						{
							reader.read(buf, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buf, 0, 2);

							offset += 2;
							offset += (subSampleCount * 6);
						}
						
						reader.seek(currentFilePos + offset);
						
						// The walk passed the end of this range's data, so currentSampleNumber
						// stays short of sampleInd.
						if (reader.getFilePointer() >= currentSampleIndex.getFilePos() + currentSampleIndex.getSize())
							break;
						
						currentSampleNumber++;
					}
					// currentFilePos now points at the entry for currentSampleNumber.
					currentFilePos += offset;
				}
			}
			
			
			// This covers both a cursor hit and a successful walk.
			if (sampleInd == currentSampleNumber)
			{

				playReadySampleInfo = new PlayReadySampleInfo();

				playReadySampleInfo.algorithmID = currentSampleIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentSampleIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentSampleIndex.getIvSize();
				playReadySampleInfo.keyID = currentSampleIndex.getKeyID();
				// The IV length comes from the range, so every sample in a range shares one IV
				// size.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				
				reader.seek(currentFilePos);
				reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);

				if ((currentSampleIndex.getFlags() & 0x02) == 0x02)
				{
					// The reader is already past the IV, so the count and the sub-sample pairs
					// follow one after another.
					reader.read(buf, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(buf, 0, 2);

					if (subSampleCount > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int i = 0; i < subSampleCount; i++)
						{
							PlayReadySubSampleInfo playReadySubSampleInfo = new PlayReadySubSampleInfo();
							playReadySampleInfo.subSample[i] = playReadySubSampleInfo;

							reader.read(buf, 0, 2);
							// Each sub-sample is a 2-byte clear length followed by a 4-byte
							// encrypted length.
							playReadySubSampleInfo.bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);

							reader.read(buf, 0, 4);
							playReadySubSampleInfo.bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					}
				}
			
				// Once the range's data is used up, the cursor is cleared so the next call
				// searches again. Otherwise it moves to the next sample so a sequential call reads
				// right away.
				if (reader.getFilePointer() >= currentSampleIndex.getFilePos() + currentSampleIndex.getSize())
				{
					reset();
				}
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSampleNumber++;
				}
			}
			else
			{
				// The sample could not be reached in any range, so the method logs a warning and
				// returns null.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(JSON.copyValueOf("", 561) + sampleInd + Base64.split(5, ""));
				reset();
			}

		}
		catch (Exception e)
		{
			// Read errors are logged here and not rethrown.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.split(144, ""), e);
		}

		return playReadySampleInfo;

	}

	public String getLanguageStr()
	{

		String ret = "";

		// A media atom must be set, or this call throws.
		int lang = getMdiaAtom().getLanguage();

		// values above 0x8A hold three packed 5-bit letters; smaller values index the legacy language table
		if (lang > 0x8A)
		{
			byte[] langBytes = new byte[3];
			for (int i = 3 - 1; i >= 0; i--)
			{
				// Each 5-bit group plus 0x60 gives a lowercase letter. For example, 0x15C7 splits
				// into 5, 14 and 7, giving "eng".
				langBytes[i] = (byte) (0x60 + (lang & 0x1F));
				lang >>= 5;
			}
			ret = new String(langBytes);
		}
		else
		{
			// Only codes below the table length are looked up; others return an empty string.
			if (lang < LANGUAGES.length)
				ret = LANGUAGES[lang];
		}

		return ret;
	}

}
