/*
 * Each parse method reads the data array of one box handed in by the caller at fixed offsets and
 * returns a holder object; none walks the tree. Full boxes begin with a version byte and 24 bit
 * flags, and in tfhd and trun the flags decide which optional fields follow, so a cursor pos moves
 * only past the fields present. Box data that is null is read as an empty array.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the fields of the fragment boxes (mfhd, tfhd, trun, sdtp) and of the uuid boxes that MP4FragmentWriter,
 * DvrChunkCreator and DvrOnMetadataChunkWriter write. The data of a uuid box starts with its 16 byte GUID.
 */
public class AtomDetailParser
{
	public static final int GUIDSIZE = 16;

	/**
	 * Bits of the tfhd flags; each set bit means its field follows, in this bit order, 8 bytes for
	 * the base data offset and 4 bytes for each other field.
	 */
	public static final int TFHD_BASE_DATA_OFFSET = 0x01;
	public static final int TFHD_SAMPLE_DESC_IDX = 0x02;
	public static final int TFHD_SAMPLE_DURATION = 0x08;
	public static final int TFHD_SAMPLE_SIZE = 0x10;
	public static final int TFHD_SAMPLE_FLAGS = 0x20;

	/**
	 * The first two trun bits add fields once in the header; the other four add a 4 byte field to
	 * every sample record.
	 */
	public static final int TRUN_DATA_OFFSET = 0x01;
	public static final int TRUN_FIRST_FLAGS = 0x04;
	public static final int TRUN_SAMPLE_DURATION = 0x100;
	public static final int TRUN_SAMPLE_SIZE = 0x200;
	public static final int TRUN_SAMPLE_FLAGS = 0x400;
	public static final int TRUN_SAMPLE_TIME_OFFSET = 0x800;

	private static byte[] data(IAtom atom)
	{
		byte[] data = atom.getData();
		return data == null ? new byte[0] : data;
	}

	private static int flags(byte[] data, int pos)
	{
		// The flags are the three bytes after the version byte at pos.
		return BufferUtils.byteArrayToInt(data, pos + 1, 3);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// The 4 byte value after version and flags.
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xff;
		int flags = flags(data, 0);
		int pos = 4;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// -1 marks a field whose flag bit is clear.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// With flags 0x000018 the track id is at 4..8, the default duration at 8..12 and the
		// default size at 12..16, as the base offset and description index are absent.
		if ((flags & TFHD_BASE_DATA_OFFSET) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & TFHD_SAMPLE_DESC_IDX) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_SAMPLE_DURATION) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_SAMPLE_SIZE) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_SAMPLE_FLAGS) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xff;
		int flags = flags(data, 0);
		int pos = 4;
		// The sample count, which bounds the record loop.
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TRUN_FIRST_FLAGS) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// The loop ends at count or at the end of data, so a short box gives fewer records; with
		// flags 0x301 the header takes 12 bytes and each record 8.
		for (int i = 0; i < count && pos < data.length; i++)
		{
			// Per-sample fields that are absent stay 0, unlike the header fields, which use -1.
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_TIME_OFFSET) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	/**
	 * The sample dependency bytes, one a sample
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Version byte, or -1 for empty data, and the bytes from offset 4, after version and
		// flags.
		return new SdtpData(data.length > 0 ? data[0] & 0xff : -1, data.length > 4 ? Arrays.copyOfRange(data, 4, data.length) : new byte[0]);
	}

	/**
	 * Start time and duration; 64 bit values in version 1, else 32 bit
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		// The version byte right after the GUID picks 8 or 4 byte fields; the 4 bytes of version
		// and flags are then skipped.
		int size = data[pos] == 1 ? 8 : 4;
		pos += 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, size);
		// For version 1 the start time is at 20..28 and the duration at 28..36.
		long duration = BufferUtils.byteArrayToLong(data, pos + size, size);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int size = data[pos] == 1 ? 8 : 4;
		pos += 4;
		// One byte count, so at most 255 entries, each a start and a duration of 2*size bytes.
		int count = data[pos++] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, size);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + size, size);
			pos += 2 * size;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Packet type (8 audio, 9 video), codec id and the serialized codec info (see DvrChunkCreator.writeAtomUUIDCodecInfo)
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Version and flags after the GUID are skipped unread.
		int pos = GUIDSIZE + 4;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int dataSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		IMediaCodecInfo codecInfo = null;
		// Codec info is made only for type 9 (video) or 8 (audio) with a nonzero size; otherwise
		// it stays null.
		if (dataSize > 0 && (type == 8 || type == 9))
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, pos + dataSize);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * The DVR chunk header (see DvrChunkCreator.writeAtomUUIDDvrChunkHeader)
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// These four timestamps are 8 bytes each whatever the version byte holds.
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		pos += 32;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 4, 4);
		pos += 8;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption info is optional: it is read only when 4 bytes remain for its length and
		// the whole block fits; otherwise encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int encryptionInfoSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encryptionInfoSize > 0 && pos + encryptionInfoSize <= data.length)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(Arrays.copyOfRange(data, pos, pos + encryptionInfoSize));
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE + 4;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// A length that runs past the data is clipped to the bytes there are.
		return new UUIDMetadataData(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + len)));
	}

	/**
	 * The PlayReady sample encryption box of a track fragment (see MP4FragmentWriter.writeAtomPlayReadyTrackUUID): the
	 * entries after the sample count are kept as data
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		// The flags are the three bytes at 17..19.
		int flags = flags(data, pos);
		pos += 4;
		int algorithm = 0;
		int ivLen = 0;
		// With flag bit 1 set come a 3 byte algorithm, a 1 byte IV size and a 16 byte key id,
		// which is skipped.
		if ((flags & 1) != 0)
		{
			algorithm = BufferUtils.byteArrayToInt(data, pos, 3);
			ivLen = data[pos + 3] & 0xff;
			pos += 4 + 16; // and the key id
		}
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// Math.min keeps the start inside the array, so a box ending before its entries gives an
		// empty array.
		return new UUIDPlayReadyData(version, count, ivLen, algorithm, flags, Arrays.copyOfRange(data, Math.min(pos, data.length), data.length));
	}
}
