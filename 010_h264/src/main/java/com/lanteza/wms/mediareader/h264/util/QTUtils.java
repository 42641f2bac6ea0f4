/*
 * Parses a QuickTime or ISO base media file's atom tree from a random-access reader into a
 * QTMediaContainer and the movie, track, media and sample-table objects beneath it.
 * parseQTMediaContainer walks the top-level atoms. It hands the movie atom to parseAtommoov, which
 * descends through parseAtomtrak, parseAtommdia, parseAtomminf and parseAtomstbl. It hands each
 * fragment atom to parseAtommoof and parseAtomtraf, which append per-fragment sample, sync and
 * chunk data to the container's per-track fragment data. Every parser reads headers with
 * readAtomHeader and leaves the reader just past its atom, usually by seeking back to the payload
 * start and skipping getDataSize() bytes, so a parent can step to the next sibling however much
 * the child read. Large sample tables stay on disk behind buffered index readers counted on the
 * QTParseContext, and small ones are read into memory.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils {
	
	public static final boolean debug = false;
	
	/**
	 * Compared with Arrays.equals against the 16-byte extended type read inside parseAtomsinf; a
	 * match is what lets the algorithm id, IV size and key id be read into a PlayReadyTrackInfo.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] {};

	/**
	 * Matched in parseAtomtraf against a fragment-level extended type; a match creates a
	 * PlayReadySampleIndex for that fragment.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[] {};

	/**
	 * Matched in parseAtommoov against a movie-level extended type; a match reads a system id and
	 * extra data into PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};

	/**
	 * Byte length of the key id read in both parseAtomtraf and parseAtomsinf; this many bytes are
	 * read whatever the IV size field holds.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Moves forward by seeking to the current position plus nBytes rather than reading, so
	 * stepping over a large media payload costs no reads. Any exception is printed and swallowed,
	 * so callers cannot tell a failed seek from a good one and carry on from wherever the pointer
	 * was left.
	 */
	public static void skipBytesLong(IRandomAccessReader inPtr, long nBytes)
	{
		try
		{
			inPtr.seek(inPtr.getFilePointer()+nBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(53 - 4, "")+e.toString());
		}
	}	

	/**
	 * Same relative seek for a plain RandomAccessFile, with the same print-and-swallow handling of
	 * failures.
	 */
	public static void skipBytesLong(RandomAccessFile inPtr, long nBytes)
	{
		try
		{
			inPtr.seek(inPtr.getFilePointer()+nBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(-26 - 23, "")+e.toString());
		}
	}
	
	/**
	 * Reads one atom header at the current position: a 4-byte size, a 4-byte type, and, when the
	 * size is 1, an 8-byte extended size that replaces it. The returned QTAtom records where the
	 * header starts, the total atom size and the header length, 8 or 16, and the reader is left on
	 * the first payload byte. Example: size field 1 followed by an extended size of 5,000,000,000
	 * gives size 5,000,000,000 and header length 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inPtr) throws Exception
	{
		QTAtom atom = null;
		try
		{
			// Captured before any read so the atom remembers where its header begins, not where
			// its payload begins.
			long filePos = inPtr.getFilePointer();
			int offset = 0;
			
			byte bytes[] = new byte[4];
			inPtr.read(bytes, 0, 4);	
			long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
			offset+=4;
			
			inPtr.read(bytes, 0, 4);
			offset+=4;
			// The type is built from the four raw bytes with a charset named by a helper call;
			// callers test it with isType.
			String atomType = new String(bytes, JSON.copyValueOf("", 187 / 35));
			
			// Size 1 is the marker for an extended size; every other value, 0 included, is kept as
			// read.
			if (atomSize == 1)
			{
				// 64bit size
				byte[] bytes64 = new byte[8];
				inPtr.read(bytes64, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bytes64, 0, 8);	
				offset+=8;
			}
					
			atom = new QTAtom(atomType, filePos, atomSize, offset);
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	/**
	 * Same header parse over a RandomAccessFile; readFully throws EOFException when the file ends
	 * inside the header.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inPtr) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long filePos = inPtr.getFilePointer();
			int offset = 0;
			
			byte bytes[] = new byte[4];
			inPtr.readFully(bytes, 0, 4);	
			long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
			offset+=4;
			
			inPtr.readFully(bytes, 0, 4);
			offset+=4;
			String atomType = new String(bytes, Base64.split(33 * 41, ""));
			
			if (atomSize == 1)
			{
				// 64bit size
				byte[] bytes64 = new byte[8];
				inPtr.readFully(bytes64, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bytes64, 0, 8);	
				offset+=8;
			}
					
			atom = new QTAtom(atomType, filePos, atomSize, offset);
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * Walks the top-level atoms from the current position until fileSize bytes are covered,
	 * building a QTMediaContainer that spans them. The movie atom is parsed into the container,
	 * and fragment atoms are parsed and tied to the payload offset of their media-data atom. All
	 * other atoms, media data included, are skipped by size. Throws when no movie atom was found
	 * or when an atom reports a non-positive size, and calls flush on the container once the walk
	 * ends.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader mediaFile, long fileSize, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		try
		{
			mediaContainer =  new QTMediaContainer(Base64.split(58 + 57, ""), mediaFile.getFilePointer(), fileSize, 0);
			QTAtom atom = null;
			QTAtommoov moovAtom = null;
			boolean hasMoov = false;
			boolean isFragmented = false;
			boolean isFragmentInit = false;
			// Stays -1 until the first media-data atom is met; afterwards it holds the payload
			// position of the latest one.
			long mdatOffset = -1;
			QTAtommoof moofAtom = null;
			long filePos = 0;
			// Stops when fewer than 8 bytes remain, since a smaller tail cannot hold an atom
			// header.
			while (filePos < fileSize && (fileSize-filePos) >= 8)
			{
				atom = readAtomHeader(mediaFile);
				if (atom == null)
					break;
				
				if (atom.isType(JSON.copyValueOf("", 271 / 43)))
				{
					moovAtom = parseAtommoov(mediaFile, atom, parseContext);
					mediaContainer.setMoovAtom(moovAtom);
					hasMoov = true;
				}
				else if (atom.isType(Base64.split(-33 - 48, "")))
				{
					// The fragment returned here stays in moofAtom so that a media-data atom
					// coming after it can still be attached to it.
					moofAtom = parseAtommoof(mediaFile, atom, parseContext, mediaContainer);

					// on the first fragment, note whether the media data came before it
					if (!isFragmentInit)
					{
						// isFragmented is fixed once, at the first fragment: true when a
						// media-data atom has already been seen, meaning media data precedes its
						// fragment. Example: movie, media data, fragment gives true; movie,
						// fragment, media data gives false.
						isFragmented = mdatOffset >= 0;
					}
					isFragmentInit = true;
					
					// In the data-before-fragment layout, each fragment takes the offset of the
					// most recent media-data atom.
					if (isFragmented && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset, mediaContainer);

					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.split(-42 - 41, "")))
				{
					// Position right after the media-data header, the first media byte.
					mdatOffset = mediaFile.getFilePointer();
					
					// media data after the fragment
					if (!isFragmented && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset, mediaContainer);
					
					// The media payload itself is never read here, only stepped over.
					skipBytesLong(mediaFile, atom.getDataSize());
				}
				else
					skipBytesLong(mediaFile, atom.getDataSize());
				
				// A size of zero or less would add nothing to filePos and loop forever, so the
				// parse aborts.
				if (atom.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", -30 - -31)+atom.getSize());
				// filePos starts at 0 and accumulates full atom sizes, so it is compared with
				// fileSize as a length walked.
				filePos += atom.getSize();
			}
			
			// A parse with no movie atom is rejected even when fragments were read.
			if (!hasMoov)
				throw new Exception(Base64.split(37 * 19, ""));
			
			mediaContainer.flush();
			
		}
		catch (Exception e)
		{
			throw e;
		}
		return mediaContainer;
	}
	
	/**
	 * Reads the children of a user-data atom, each a 4-byte size and 4-byte type, and recognises
	 * three child types. One is walked as a list of nested entries that are only skipped. One is
	 * read as a list of entries whose bodies go onto the QTAtomudta through addHinfData, and one
	 * entry type there is decoded as an id plus a name. The third is taken whole as the atom's
	 * name. Unknown children are skipped.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader mediaFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		
		QTAtomudta udtaAtom = null;

		try
		{
			udtaAtom = new QTAtomudta(atom);
			
			byte[] bytes = new byte[4];
			long filePos = mediaFile.getFilePointer();
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			// fileInc counts payload bytes consumed; each child adds 8 for its header plus
			// hinfSize-8 for its body, so it advances by exactly hinfSize.
			while (fileInc < dataSize)
			{
				mediaFile.read(bytes, 0, 4);
				fileInc+=4;
				int hinfSize = BufferUtils.byteArrayToInt(bytes);
				// A child size of 4 or less cannot cover its own header; the walk stops and the
				// final re-seek still lands past the atom.
				if (hinfSize<=4)
					break;
				
				mediaFile.read(bytes, 0, 4);
				fileInc+=4;
				String atomType = new String(bytes, Base64.split(228 / 54, ""));
				
				if (atomType.equals(Base64.split(29 * 53, "")))
				{
					int offset2 = 0;
					// offset2 tracks bytes used inside this child after its 8-byte header, so the
					// loop ends once hinfSize-8 bytes are used.
					while (offset2<hinfSize-8)
					{
						mediaFile.read(bytes, 0, 4);
						offset2+=4;
						int hinfDataSize = BufferUtils.byteArrayToInt(bytes);
						mediaFile.read(bytes, 0, 4);
						offset2+=4;
						String hinfDataType = new String(bytes, JSON.copyValueOf("", 50 + 110));
						
						// Each nested entry is bounded by the parent atom's payload size, so a
						// corrupt length cannot skip far past the atom.
						if (hinfDataSize < 0 || hinfDataSize > atom.getDataSize())
							throw new Exception(JSON.copyValueOf("", 92 + 64)+hinfDataSize+""+atom.getDataSize());

						// Only the nested entry's length matters here; its body is skipped.
						skipBytesLong(mediaFile, hinfDataSize-8);
						offset2+=hinfDataSize-8;
					}
					
					fileInc+=hinfSize-8;
				}
				else if (atomType.equals(Base64.split(91 - 71, "")))
				{
					int offset = 0;
					// Same bounded walk as the branch above, but entry bodies are read instead of
					// skipped.
					while (offset<hinfSize-8)
					{
						mediaFile.read(bytes, 0, 4);
						offset+=4;
						int hinfDataSize = BufferUtils.byteArrayToInt(bytes);
						mediaFile.read(bytes, 0, 4);
						offset+=4;
						String hinfDataType = new String(bytes, Base64.split(54 - 28, ""));

						if (hinfDataSize < 0 || hinfDataSize > atom.getDataSize())
							throw new Exception(Base64.split(60 + 1, "")+hinfDataType+JSON.copyValueOf("", -21 - -25)+hinfDataSize+""+atom.getDataSize());
						
						// This entry type holds a 4-byte id, one dropped byte, then a name filling
						// the rest; 13 is the 8-byte entry header plus those 5 bytes. Example: an
						// entry size of 20 leaves a 7-byte name.
						if (hinfDataType.equals(JSON.copyValueOf("", 1204 / 175)))
						{
							mediaFile.read(bytes, 0, 4);
							offset += 4;
							int pattId = BufferUtils.byteArrayToInt(bytes);
							mediaFile.read(bytes, 0, 1);
							offset += 1;
							byte[] pattIdName = new byte[hinfDataSize-13];
							mediaFile.read(pattIdName, 0, hinfDataSize-13);
							offset += hinfDataSize-13;
							String strPayt = new String(pattIdName, Base64.split(-66 - 27, ""));

							udtaAtom.setPaytType(pattId);
							udtaAtom.setPaytStr(strPayt);
						}
						else
						{
							if (hinfDataSize < 0 || hinfDataSize > atom.getDataSize())
								throw new Exception(JSON.copyValueOf("", 40 - 18)+hinfDataType+JSON.copyValueOf("", 92 - 40)+hinfDataSize+""+atom.getDataSize());
							
							// Any other entry keeps its body as raw bytes under its type on the
							// user-data atom.
							byte[] hintData = new byte[hinfDataSize-8];
							mediaFile.read(hintData, 0, hinfDataSize-8);
							offset += hinfDataSize-8;
							
							udtaAtom.addHinfData(hinfDataType, hintData);
							
							if (hinfDataType.equals(Base64.split(55 - 16, "")))
							{
								long shortVal = BufferUtils.byteArrayToInt(hintData);
								
								long ipVal = BufferUtils.byteArrayToInt(hintData, 4);
							}
							else if ((hinfDataSize - 8) == 4)
							{
								// INT32
								long longVal = BufferUtils.byteArrayToInt(hintData);
							}
							else if ((hinfDataSize - 8) == 8)
							{
								// INT64
								long longVal = BufferUtils.byteArrayToLong(hintData, 0, 8);
							}
						}
					}
					fileInc+=hinfSize-8;
				}
				else if (atomType.equals(Base64.split(54 - 52, "")))
				{
					// The name child is bounded by the whole user-data payload before its body is
					// allocated.
					if (hinfSize > dataSize)
						throw new Exception("Atom data size out of range: "+hinfSize+" "+dataSize);

					// The name is the child's body after its 8-byte header.
					byte[] nameData = new byte[hinfSize-8];
					mediaFile.read(nameData, 0, hinfSize-8);
					fileInc+=hinfSize-8;
					String str = new String(nameData, Base64.split(862 / 220, ""));
					udtaAtom.setName(str);
				}
				else
				{
					skipBytesLong(mediaFile, hinfSize-8);
					fileInc+=hinfSize-8;
				}
			}
			// Rewinding to the payload start and skipping the full data size puts the reader after
			// this atom whatever the loop read or skipped.
			mediaFile.seek(filePos);
			skipBytesLong(mediaFile, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return udtaAtom;
	}

	/**
	 * Builds a QTAtommoof for one fragment and records the reader position just after its header
	 * as the fragment's file offset. Track-fragment children go to parseAtomtraf, which fills both
	 * this fragment's and the container's per-track data. Every other child is skipped by size, so
	 * the reader ends at the end of the fragment.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader mediaFile, QTAtom atom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof moofAtom = null;
		try
		{
			moofAtom =  new QTAtommoof(atom);
			// parseAtomtraf later subtracts 8 from this payload position to get the header start
			// when a run's data offset is relative to the fragment.
			moofAtom.setMoofFileOffset(mediaFile.getFilePointer());
			
			QTAtom fragAtom = null;
			long filePos = 0;
			long dataSize = atom.getDataSize();
			// Here filePos is bytes consumed within the fragment payload, advanced by each child's
			// full size.
			while (filePos<dataSize)
			{
				fragAtom = readAtomHeader(mediaFile);
				if (fragAtom == null)
					break;
				
				if (fragAtom.isType(Base64.split(-29 - 27, "")))
					parseAtomtraf(mediaFile, fragAtom, parseContext, moofAtom, mediaContainer);
				else if (fragAtom.isType(Base64.split(494 / 100, "")))
					skipBytesLong(mediaFile, fragAtom.getDataSize());
				else
					skipBytesLong(mediaFile, fragAtom.getDataSize());
				
				// A non-positive child size would stall the loop, so it aborts.
				if (fragAtom.getSize() <= 0)
					throw new Exception(Base64.split(83 - 16, "")+fragAtom.getSize());
				filePos+=fragAtom.getSize();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return moofAtom;
	}
	
	/**
	 * Wraps the header in a QTAtommfhd and moves the reader past the payload without decoding any
	 * of its fields.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader mediaFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd mfhdAtom = null;
		try
		{
			mfhdAtom =  new QTAtommfhd(atom);
			
			byte[] bytes = new byte[4];
			long filePos = mediaFile.getFilePointer();
			long dataSize = atom.getDataSize();
			
			mediaFile.seek(filePos);
			skipBytesLong(mediaFile, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return mfhdAtom;
	}
	
	/**
	 * Reads one track fragment into the fragment's and the container's QTFragmentTrakData for its
	 * track. The header child carries the track id and per-fragment defaults and must come before
	 * the others, since only it sets mfhdData and trakData. The run child appends per-sample
	 * durations, sizes, sync flags, composition offsets and one chunk. Another child adds sync
	 * samples from per-sample dependency bytes, and an extended child can attach a
	 * PlayReadySampleIndex. Each handled child is left by seeking to its payload start and
	 * skipping its data size.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader mediaFile, QTAtom atom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf trafAtom = null;
		try
		{
			trafAtom =  new QTAtomtraf(atom);
			
			byte[] bytes = new byte[4];
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomstbl stblAtom = null;
			QTAtomtrak trakAtom = null;
			QTAtommdia mdiaAtom = null;
			
			QTAtom trafAtom2 = null;
			// fileInc counts payload bytes consumed and grows by each child's full size.
			while (fileInc<dataSize)
			{
				trafAtom2 = readAtomHeader(mediaFile);
				if(trafAtom2 == null)
					return trafAtom;
				
				// Payload start of this child; each handled branch returns here and skips
				// getDataSize() so the next header is read at the right place.
				long filePos2 = mediaFile.getFilePointer();
				
				if (trafAtom2.isType(Base64.split(386 / 87, "")))
				{
					long dataSize2 = trafAtom2.getDataSize();
					// The child must fit within the track fragment's payload before its bytes are
					// copied into the context buffer.
					if (dataSize2 < 0 || dataSize2 > dataSize)
						throw new Exception("Atom data size out of range: "+dataSize2+" "+dataSize);
					// Only the first dataSize2 bytes of the buffer from the parse context are
					// filled by the read below, and the parse reads no further.
					byte[] atomData = parseContext.getAtomBuffer((int)dataSize2);					
				
					mediaFile.read(atomData, 0, (int)dataSize2);
					
					int atomPos = 0;
					// The version byte at position 0 is passed over; the next 3 bytes are the
					// flags that decide which optional fields follow.
					int temp = BufferUtils.byteArrayToInt(atomData, atomPos+1, 3);

					atomPos+=4;
					int trackId = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
					atomPos+=4;
					
					// Both records are keyed by the track id just read: one belongs to this
					// fragment, the other accumulates over all fragments in the container.
					mfhdData = moofAtom.getFragmentTrakData(trackId);
					trakData = mediaContainer.getFragmentTrakData(trackId);
					// The fragment's first sample number is the count already added for this track
					// by earlier fragments. Example: after earlier fragments held 240 samples,
					// this fragment starts at 240.
					mfhdData.startSampleOffset = trakData.getCurrentSample();
					
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						// Track lookups need the movie atom; when it is absent or has no track
						// with this id, mdiaAtom and stblAtom stay null and later branches skip
						// their track-level updates.
						trakAtom = moovAtom.getTrackById(trackId);
						if (trakAtom != null)
						{
							mdiaAtom = trakAtom.getMdiaAtom();
							stblAtom = mdiaAtom.getMinfAtom().getStblAtom();
						}
					}
					
					// Optional fields appear in this fixed order, each only when its flag bit is
					// set, so atomPos moves only past fields that exist. Example: flags 0x000018
					// put the default duration at byte 8 and the default size at byte 12.
					if ((temp & 0x000001) == 0x000001)
					{
						// base-data-offset-present
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(atomData, atomPos, 8);

						atomPos+=8;
					}
					if ((temp & 0x000002) == 0x000002)
					{
						// sample-description-index-present
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomData, atomPos, 4);

						atomPos+=4;
					}
					if ((temp & 0x000008) == 0x000008)
					{
						// default-sample-duration-present
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomData, atomPos, 4);

						atomPos+=4;
					}
					if ((temp & 0x000010) == 0x000010)
					{
						// default-sample-size-present
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomData, atomPos, 4);

						atomPos+=4;
					}
					if ((temp & 0x000020) == 0x000020)
					{
						// default-sample-flags-present
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomData, atomPos, 4);

						atomPos+=4;
					}
					mediaFile.seek(filePos2);
					skipBytesLong(mediaFile, trafAtom2.getDataSize());
				}
				else if (trafAtom2.isType(Base64.split(-48 - -33, "")))
				{
					long dataSize2 = trafAtom2.getDataSize();
					if (dataSize2 < 0 || dataSize2 > dataSize)
						throw new Exception("Atom data size out of range: "+dataSize2+" "+dataSize);
					byte[] atomData = parseContext.getAtomBuffer((int)dataSize2);					
				
					mediaFile.read(atomData, 0, (int)dataSize2);
					
					int atomPos = 0;
					// Run flags from the 3 bytes after the version byte decide which per-sample
					// fields each entry carries.
					int temp = BufferUtils.byteArrayToInt(atomData, atomPos+1, 3);
					
					atomPos+=4;
					int dataOffset = 0;
					int firstSampleFlags = 0;
					int sampleCount = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
					atomPos+=4;

					// The container-wide sample count grows before the samples are added, so the
					// next fragment of this track starts after this run.
					trakData.incCurrentSample(sampleCount);
					
					// The data offset and first-sample flags sit before the per-sample table when
					// their bits are set.
					if ((temp & 0x000001) == 0x000001)
					{
						// data-offset-present
						dataOffset = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
						atomPos+=4;
					}
					if ((temp & 0x000004) == 0x000004)
					{
						// first-sample-flags-present
						firstSampleFlags = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
						
						atomPos+=4;
					}

					// Each entry holds up to four 4-byte fields in the order duration, size,
					// flags, composition offset; absent fields fall back to the fragment header
					// defaults, and the composition offset falls back to 0.
					for(int i = 0; i < sampleCount; i++)
					{	
						// sample duration
						int sampleDuration = mfhdData.default_sample_duration;
						if ((temp & 0x000100) == 0x000100)					
						{
							sampleDuration = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
							atomPos+=4;
						}
						trakData.addTimeToSample(sampleDuration);
						
						// Fragment durations are also summed into the track's media atom when the
						// track was found in the movie atom.
						if (mdiaAtom != null)
							mdiaAtom.incFragDuration(sampleDuration);
						

						// sample size
						int sampleSize = mfhdData.default_sample_size;
						if ((temp & 0x000200) == 0x000200)					
						{
							sampleSize = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
							atomPos+=4;
						}
						trakData.addSampleSize(sampleSize);
						
						// sample flags
						int sampleFlags = mfhdData.default_sample_flags;
						// First-sample flags replace the default for sample 0 only, and an
						// explicit per-sample flags field replaces both.
						if (i == 0 && (temp & 0x000004) == 0x000004)
						{
							sampleFlags = firstSampleFlags;
						}
						if ((temp & 0x000400) == 0x000400)
						{
							sampleFlags = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
							atomPos+=4;
						}	
						
						// Bits 24 and 25 of the sample flags are the depends-on field; value 2
						// means the sample depends on no other and is recorded as a sync sample.
						// Its number is global: fragment start plus samples from earlier runs in
						// this fragment plus i. Example: start 240, an earlier run of 30, i = 5
						// gives 275.
						int isSync = (sampleFlags >> 24) & 0x03;
						if (isSync == 0x02)
						{
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);
						}
						
						// sample composition time offsets
						int ctOffset = 0;
						if ((temp & 0x000800) == 0x000800)
						{
							ctOffset = BufferUtils.byteArrayToInt(atomData, atomPos, 4);
							atomPos+=4;
						}
						trakData.addCTTS(ctOffset);
					}
					
					// Later runs in the same track fragment number their samples after this one.
					mfhdData.trunSampleOffset += sampleCount;

					// The whole run becomes one chunk using the fragment's sample description
					// index.
					trakData.addChunk(sampleCount, mfhdData.sample_description_index);
					
					// The chunk's file position is the base data offset plus the run's data
					// offset.
					long fileOffset = mfhdData.base_data_offset;
					
					// With a data offset but no base offset, the base becomes the fragment header
					// start: the recorded fragment offset is its payload position, so 8 is
					// subtracted. Example: payload at 1,008 and data offset 600 give a chunk at
					// 1,600.
					if (dataOffset > 0 && fileOffset <= 0)
						fileOffset = moofAtom.getMoofFileOffset()-8;
					
					// When no positive position can be formed, no chunk offset is added and
					// doFileoffset is set on the fragment data instead.
					if ((fileOffset+dataOffset) > 0)
						trakData.addChunkFileOffset(fileOffset+dataOffset);
					else
						mfhdData.doFileoffset = true;
					
					mediaFile.seek(filePos2);
					skipBytesLong(mediaFile, trafAtom2.getDataSize());
				}
				else if (trafAtom2.isType(JSON.copyValueOf("", 56 + 29)))					
				{
					// The 4 version and flag bytes are consumed before the per-sample bytes.
					mediaFile.read(bytes, 0, 4);
					// Treated as video when the track cannot be checked, so the dependency bytes
					// are still used.
					boolean isVideo = true;
					
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						// mfhdData.trakId is read here, so this child also needs the
						// track-fragment header branch to have run first.
						QTAtomtrak trakAtom2 = moovAtom.getTrackById(mfhdData.trakId);
						if (trakAtom2 != null)
							isVideo = trakAtom2.equals(moovAtom.getVideoTrack(0));
					}
					
					if (isVideo)
					{
						// One byte per sample follows the 4 version and flag bytes, so the sample
						// count is the payload size minus 4.
						int sampleCount = (int)trafAtom2.getDataSize()-4;
						if (sampleCount < 0 || sampleCount > dataSize)
							throw new Exception("Atom data size out of range: "+sampleCount+" "+dataSize);
						byte[] sampleData = new byte[sampleCount];
						mediaFile.read(sampleData, 0, sampleCount);
						
						for(int i = 0; i < sampleCount; i++)
						{
							// Bits 4 and 5 of each byte hold the depends-on value, and 2 marks a
							// sync sample; example: byte 0x20 gives 2. Numbers are offset from the
							// fragment's first sample only.
							int isSync = (sampleData[i] >> 4) & 0x03;
							if (isSync == 0x02)
							{
								trakData.addSyncSample(mfhdData.startSampleOffset + i);
							}
						}
						
					}
					mediaFile.seek(filePos2);
					skipBytesLong(mediaFile, trafAtom2.getDataSize());
				}
				else if (trafAtom2.isType(Base64.split(10 + 61, "")))					
				{
					// Extended-type child: a 16-byte user type follows the header, then the
					// version byte and 3 flag bytes.
					byte[] extUUID = new byte[16];
					mediaFile.read(extUUID, 0, 16);

					// version 
					mediaFile.read(bytes, 0, 4);
					
					// flags
					int flags = BufferUtils.byteArrayToInt(bytes, 1, 3);
					
					// A fragment-level protection index is built only when the user type equals
					// UUID_FRAGBOX.
					if (Arrays.equals(UUID_FRAGBOX, extUUID))
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
						
						playReadySampleIndex.setFlags(flags);
						
						// Flag bit 1 means the fragment carries its own algorithm id, IV size and
						// key id, which are marked local; otherwise they are copied from the
						// track's PlayReadyTrackInfo when the sample table has one.
						if ((flags & 0x000001) == 0x000001)
						{
							// AlgorithmID
							mediaFile.read(bytes, 0, 3);
							int algID = BufferUtils.byteArrayToInt(bytes, 0, 3);
							
							// Iv Size
							mediaFile.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
							
							// key Id
							byte[] keyIDBuffer = new byte[PLAYREADY_KEYIDSIZE]; 
							mediaFile.read(keyIDBuffer, 0, keyIDBuffer.length);
							
							playReadySampleIndex.setAlgorithmID(algID);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyIDBuffer);
							playReadySampleIndex.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							// AlgorithmID
							PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
							if (playReadyTrackInfo != null)
							{
								playReadySampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								playReadySampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
								playReadySampleIndex.setKeyID(playReadyTrackInfo.getKeyID());
							}
						}

						// sampleCount
						mediaFile.read(bytes, 0, 4);
						// The 4-byte sample count is consumed, not stored; the index records where
						// the per-sample entries begin and how many payload bytes remain. Example:
						// a 200-byte payload without local key fields has 16 + 4 + 4 = 24 bytes
						// consumed, giving size 176.
						long indexFilePos = mediaFile.getFilePointer();
						int indexSize = (int)(trafAtom2.getDataSize() - (indexFilePos - filePos2));
						
						playReadySampleIndex.setFilePos(indexFilePos);
						playReadySampleIndex.setSize(indexSize);
						
						// The index is attached to the track under the fragment's first sample
						// number and counted on the parse context.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(mfhdData.startSampleOffset, playReadySampleIndex);
							parseContext.incIndexRefCount();
						}
					}
					mediaFile.seek(filePos2);
					skipBytesLong(mediaFile, trafAtom2.getDataSize());
				}
				else
				{
					skipBytesLong(mediaFile, trafAtom2.getDataSize());
				}
				fileInc += trafAtom2.getSize();
				
				// Checked after the sum so a zero size still ends the loop with an error instead
				// of spinning.
				if (trafAtom2.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 17 + 49)+trafAtom2.getSize());
			}
			
		}
		catch (Exception e)
		{
			throw e;
		}
		return trafAtom;
	}
	
	/**
	 * Builds the QTAtommoov from its children: track atoms through parseAtomtrak, a user-data atom
	 * through parseAtomudta, and an extended-type atom that may carry protection system data;
	 * others are skipped. Each track is added to the movie only if the parse context allows its
	 * kind.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader mediaFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov moov = null;

		try
		{
			moov = new QTAtommoov(atom);
			
			QTAtom moovAtom = null;
			long filePos = 0;
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			while (fileInc < dataSize)
			{
				moovAtom = readAtomHeader(mediaFile);
				if (moovAtom == null)
					break;
				
				filePos = mediaFile.getFilePointer();
				if (moovAtom.isType(JSON.copyValueOf("", 59 * 23)))
				{
					QTAtomtrak trakAtom = parseAtomtrak(mediaFile, moov, moovAtom, parseContext);

	                // Audio and video tracks are kept only when the context asks for them; other
	                // kinds are always kept. parseAtomtrak has already registered each track by id
	                // with putTrack, so a track left out here can still be found by id.
	                if(trakAtom.isAudio())
	                {
	                    if(parseContext.isParseAudioTrack())
	                    {
	                        moov.addTrak(trakAtom);
	                    }
	                }
	                else if(trakAtom.isVideo())
	                {
	                    if(parseContext.isParseVideoTrack())
	                        moov.addTrak(trakAtom);
	                }
	                else
	                    moov.addTrak(trakAtom);

					
				}
				else if (moovAtom.isType(Base64.split(53 * 35, "")))
				{
					QTAtomudta udtaAtom = parseAtomudta(mediaFile, moovAtom, parseContext);
					moov.setUdtaAtom(udtaAtom);
				}
				else if (moovAtom.isType(JSON.copyValueOf("", 21 * 29)))					
				{
					// A 16-byte user type, then 4 bytes of version and flags.
					byte[] extUUID = new byte[16];
					mediaFile.read(extUUID, 0, extUUID.length);

					byte[] bytes = new byte[4];
					mediaFile.read(bytes, 0, 4);

					// On a UUID_PROTECTIONBOX match: a 16-byte system id, a 4-byte extra-data
					// length bounded by this atom's payload, then that many bytes; a zero length
					// leaves extraData null.
					if (Arrays.equals(extUUID, UUID_PROTECTIONBOX))
					{
						// System ID
						byte[] bytes2 = new byte[16]; 
						mediaFile.read(bytes2, 0, bytes2.length);
						// Parse extra data
						mediaFile.read(bytes, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
						if (extraDataSize > moovAtom.getDataSize())
							throw new Exception("Atom data size out of range: "+extraDataSize+" "+moovAtom.getDataSize());
						byte[] extraData = null;
						if (extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							mediaFile.read(extraData, 0, extraDataSize);
						}
						
						PlayReadyMediaInfo palyReadyMediaInfo = new PlayReadyMediaInfo();
						palyReadyMediaInfo.setSystemId(bytes2);
						palyReadyMediaInfo.setExtraData(extraData);
						
						moov.setPlayReadyInfo(palyReadyMediaInfo);
					}
					
					// Rewind and skip so the reader lands after this atom whether or not the
					// protection data was read.
					mediaFile.seek(filePos);
					skipBytesLong(mediaFile, moovAtom.getDataSize());
				}
				else
				{
					skipBytesLong(mediaFile, moovAtom.getDataSize());
				}
				fileInc += moovAtom.getSize();
				
				// A non-positive child size would stall the loop, so it aborts.
				if (moovAtom.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 43 * 13)+moovAtom.getSize());

			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return moov;
	}
	
	/**
	 * Builds a QTAtomtrak from its children: media, user-data, header and edit children each go to
	 * their parser, and the rest are skipped. The header branch sets the track id, takes the next
	 * track index from the parse context and registers the track in the movie's id map, so indexes
	 * follow the order in which track headers are met.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader moovParsePtr, QTAtommoov moov, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak trakAtom = null;

		try
		{
			trakAtom = new QTAtomtrak(atom);
			
			byte[] bytes = new byte[4];

			QTAtom trakAtom3 = null;
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			while (fileInc < dataSize)
			{
				trakAtom3 = readAtomHeader(moovParsePtr);
				if (trakAtom3 == null)
					return trakAtom;
				
				if (trakAtom3.isType(JSON.copyValueOf("", 31 * 27)))
				{
					QTAtommdia mdiaAtom = parseAtommdia(moovParsePtr, trakAtom3, parseContext);
					trakAtom.setMdiaAtom(mdiaAtom);
				}
				else if (trakAtom3.isType(JSON.copyValueOf("", 41 * 35)))
				{
					QTAtomudta udtaAtom = parseAtomudta(moovParsePtr, trakAtom3, parseContext);
					trakAtom.setUdtaAtom(udtaAtom);
				}
				else if (trakAtom3.isType(JSON.copyValueOf("", 1158 / 237)))
				{
					QTAtomtkhd tkhdAtom = parseAtomtkhd(moovParsePtr, trakAtom3, parseContext);
					trakAtom.setTkhdAtom(tkhdAtom);
					// The header keeps the id as a long; it is narrowed to int for the track and
					// the map key.
					int trackId = (int)tkhdAtom.getTrackId();
					trakAtom.setTrackId(trackId);
					trakAtom.setTrackIndex(parseContext.getAndIncTrackIndex());
					moov.putTrack(trackId, trakAtom);
				}
				else if (trakAtom3.isType(JSON.copyValueOf("", 6 + 69)))					
				{
					// Edit-list entries go straight onto the track rather than onto the returned
					// edit atom.
					parseAtomedts(moovParsePtr, trakAtom3, trakAtom, parseContext);
				}
				else
				{
					skipBytesLong(moovParsePtr, trakAtom3.getDataSize());
				}
				fileInc += trakAtom3.getSize();
				
				if (trakAtom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 15 - 53)+trakAtom3.getSize());
			}
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return trakAtom;
	}
	
	/**
	 * Reads the edit-list child of an edit atom into QTEditListEntry objects added to the track,
	 * skipping other children. Each entry is read as three 4-byte fields: track duration, media
	 * time and rate. The finally block rewinds to the payload start and skips the atom's data
	 * size, so the reader ends past the atom even when parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader moovParsePtr, QTAtom atom, QTAtomtrak trakAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomedts atomedts = null;

		long filePos = moovParsePtr.getFilePointer();
		try
		{
			atomedts = new QTAtomedts(atom);
			
			byte[] bytes = new byte[4];

			QTAtom atom3 = null;
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			while (fileInc < dataSize)
			{
				atom3 = readAtomHeader(moovParsePtr);
				if (atom3 == null)
					return atomedts;
				
				if (atom3.isType(Base64.split(319 / 48, "")))
				{
					// version
					moovParsePtr.read(bytes, 0, 1);
					int version = bytes[0]&0xFF;

					// flags
					moovParsePtr.read(bytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
					
					// numberOfEntries
					moovParsePtr.read(bytes, 0, 4);
					int numberOfEntries = BufferUtils.byteArrayToInt(bytes, 0, 4);

					for(int i = 0; i < numberOfEntries; i++)
					{
						// edit, 32bit fields
						QTEditListEntry editListEntry = new QTEditListEntry();

						// trackDuration
						moovParsePtr.read(bytes, 0, 4);
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);

						// mediaTime
						moovParsePtr.read(bytes, 0, 4);
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(bytes, 0, 4);

						// mediaRate
						moovParsePtr.read(bytes, 0, 4);
						// The rate is 16.16 fixed point; dividing by 65536 gives the real rate.
						// Example: 0x00010000 becomes 1.0.
						editListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(bytes, 0, 4)/65536.0;
						
						trakAtom.addEditListEntry(editListEntry);
					}
				}
				else
				{
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				fileInc += atom3.getSize();
				
				if (atom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 15 + 84)+atom3.getSize());
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on exception, keeping the reader aligned for the caller.
			moovParsePtr.seek(filePos);
			skipBytesLong(moovParsePtr, atom.getDataSize());
		}
		
		return atomedts;
	}
	
	/**
	 * Decodes a track header into QTAtomtkhd: flags, creation and modification times, track id,
	 * duration, layer, alternate group, volume, width and height. Times and duration take 8 bytes
	 * each when the version byte is above 0 and 4 bytes otherwise; the track id is 4 bytes either
	 * way. The while loop runs once, ending at its break, and the finally block always leaves the
	 * reader just past the atom.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader moovParsePtr, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;
		long filePos = moovParsePtr.getFilePointer();
		
		try
		{
			tkhdAtom = new QTAtomtkhd(atom);
			
			byte[] bytes = new byte[4];
			byte[] bytes64 = new byte[8];
			long dataSize = atom.getDataSize();
			long fileInc = 0;
			
			while (fileInc < dataSize)
			{
				// version
				moovParsePtr.read(bytes, 0, 1);
				int version = bytes[0]&0xFF;
				
				// flags
				moovParsePtr.read(bytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
				tkhdAtom.setFlags(flags);

				if (version > 0)
				{
					///////////
					// 64bit //
					///////////
					// creation_time
					moovParsePtr.read(bytes64, 0, 8);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(bytes64, 0, 8));
					
					// modification_time
					moovParsePtr.read(bytes64, 0, 8);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(bytes64, 0, 8));
					
					// track_id int(32)
					moovParsePtr.read(bytes, 0, 4);
					tkhdAtom.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));

					// reserved
					moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
					
					// duration
					moovParsePtr.read(bytes64, 0, 8);
					tkhdAtom.setDuration(BufferUtils.byteArrayToLong(bytes64, 0, 8));
				}
				else
				{
					// creation_time
					moovParsePtr.read(bytes, 0, 4);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
					
					// modification_time
					moovParsePtr.read(bytes, 0, 4);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
					
					// track_id int(32)
					moovParsePtr.read(bytes, 0, 4);
					tkhdAtom.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));

					// reserved
					moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
					
					// duration
					moovParsePtr.read(bytes, 0, 4);
					tkhdAtom.setDuration(BufferUtils.byteArrayToLong(bytes, 0, 4));
				}

				// reserved 8 bytes
				moovParsePtr.seek(moovParsePtr.getFilePointer()+8);

				// layer int(16)
				moovParsePtr.read(bytes, 0, 2);
				tkhdAtom.setLayer(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
				// alternate_group int(16)
				moovParsePtr.read(bytes, 0, 2);
				tkhdAtom.setAlternateGroup(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
				// volume int(16)
				moovParsePtr.read(bytes, 0, 2);
				tkhdAtom.setVolume(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
				// reserved
				moovParsePtr.seek(moovParsePtr.getFilePointer()+2);
				
				// matrix int(32)[9]
				moovParsePtr.seek(moovParsePtr.getFilePointer()+36);

				
				// width int(32)
				moovParsePtr.read(bytes, 0, 4);
				// Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
				// part. Example: 0x07800000 gives 1920.
				tkhdAtom.setTrackWidth(BufferUtils.byteArrayToLong(bytes, 0, 4)>>16);
				
				// height int(32)
				moovParsePtr.read(bytes, 0, 4);
				tkhdAtom.setTrackHeight(BufferUtils.byteArrayToLong(bytes, 0, 4)>>16);
								
				break;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			moovParsePtr.seek(filePos);
			skipBytesLong(moovParsePtr, atom.getDataSize());
		}
		
		return tkhdAtom;
	}
	
	/**
	 * Builds a QTAtommdia from its children: one branch reads timescale, duration and language,
	 * one reads the handler subtype, and one descends into parseAtomminf; the rest are skipped.
	 * The first two branches read only the fields they need, then rewind to their payload start
	 * and skip the data size.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader moovParsePtr, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia mdiaAtom = null;

		try
		{
			mdiaAtom = new QTAtommdia(atom);
			
			byte[] bytes = new byte[4];

			QTAtom atom3 = null;
			long fileInc = 0;
			long dataSize = atom.getDataSize();
			while (fileInc < dataSize)
			{
				atom3 = readAtomHeader(moovParsePtr);
				if (atom3 == null)
					return mdiaAtom;

				if (atom3.isType(Base64.split(112 + 32, "")))
				{
					long filePos = moovParsePtr.getFilePointer(); 
					
					// version
					moovParsePtr.read(bytes, 0, 1);
					int version = bytes[0]&0xFF;
					
					// flags
					moovParsePtr.seek(moovParsePtr.getFilePointer()+3);
					
					// Version 1 stores creation and modification times in 8 bytes each; other
					// versions in 4.
					if (version == 1)
					{
						// 64bit
						// creation_time
						moovParsePtr.seek(moovParsePtr.getFilePointer()+8);
						
						// modification_time
						moovParsePtr.seek(moovParsePtr.getFilePointer()+8);
					}
					else
					{
						// creation_time
						moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
						// modification_time
						moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
					}
					long timescale = 0;
					long duration = 0;

					moovParsePtr.read(bytes, 0, 4);
					// The timescale is 4 bytes in both versions; only the duration widens to 8
					// bytes for version 1.
					timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);

					if (version == 1)
					{
						byte bytes64[] = new byte[8];
						moovParsePtr.read(bytes64, 0, 8);
						duration = BufferUtils.byteArrayToLong(bytes64, 0, 8);
					}
					else
					{
						moovParsePtr.read(bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					}
					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);

					// language. 5 bits / char, pad bit
					moovParsePtr.read(bytes, 0, 2);
					// Kept as the packed 16-bit value, not unpacked into characters.
					int language  = BufferUtils.byteArrayToInt(bytes, 0, 2);
					mdiaAtom.setLanguage(language);
					
					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(Base64.split(117 - 49, "")))
				{
					long filePos = moovParsePtr.getFilePointer();

					// Skips 4 bytes of version and flags plus a 4-byte field to reach the subtype.
					moovParsePtr.seek(moovParsePtr.getFilePointer()+8);

					// component_subtype
					moovParsePtr.read(bytes, 0, 4);
					String componentSubType = new String(bytes, JSON.copyValueOf("", 125 + 55));
					mdiaAtom.setSubType(componentSubType);
					
					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(Base64.split(19 * 59, "")))
				{
					QTAtomminf minfAtom = parseAtomminf(moovParsePtr, atom3, parseContext);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				fileInc += atom3.getSize();
				
				if (atom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 711 / 109)+atom3.getSize());

			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return mdiaAtom;
	}
	
	/**
	 * Reads a media information atom in two passes. The first pass finds which of five child types
	 * is present and sets the matching type string on the QTAtomminf. The second pass rewinds to
	 * the payload start and hands the sample-table child to parseAtomstbl with that type. Two
	 * passes let the sample table be parsed with the right type even when the type-giving child
	 * comes after it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader moovParsePtr, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf minfAtom = null;

		try
		{
			minfAtom = new QTAtomminf(atom);
			
			QTAtom atom3 = null;
			long fileInc = 0;
			// Payload start, kept so the second pass can start over from the first child.
			long filePos = moovParsePtr.getFilePointer();
			long dataSize = atom.getDataSize();
			
			while (fileInc < dataSize)
			{
				atom3 = readAtomHeader(moovParsePtr);
				
				// When more than one of these children is present, the last one met decides the
				// type.
				if (atom3.isType(JSON.copyValueOf("", 23 * 49)))
				{
					minfAtom.setMinfType(Base64.split(-51 - -35, ""));
				}
				else if (atom3.isType(Base64.split(45 * 5, "")))
				{
					minfAtom.setMinfType(Base64.split(33 * 61, ""));
				}
				else if (atom3.isType(Base64.split(-62 - -43, "")))					
				{
					minfAtom.setMinfType(JSON.copyValueOf("", 43 * 37));
				}
				else if (atom3.isType(Base64.split(17 - 18, "")))					
				{
					minfAtom.setMinfType(JSON.copyValueOf("", 90 + 15));
				}
				else if (atom3.isType(JSON.copyValueOf("", 51 * 43)))					
				{
					minfAtom.setMinfType(Base64.split(-49 - -50, ""));
				}
				
				// Every child is skipped in this pass; only its type is used.
				skipBytesLong(moovParsePtr, atom3.getDataSize());
				
				fileInc += atom3.getSize();
				if (atom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 20 + 104)+atom3.getSize());
			}
			
			// Rewind to the first child for the second pass.
			fileInc = 0;
			moovParsePtr.seek(filePos);
			while (fileInc < dataSize)
			{
				atom3 = readAtomHeader(moovParsePtr);
				if (atom3 == null)
					return minfAtom;
				
				if (atom3.isType(Base64.split(803 / 183, "")))
				{
					QTAtomstbl stblAtom = parseAtomstbl(moovParsePtr, atom3, minfAtom.getMinfType(), parseContext);
					minfAtom.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				fileInc += atom3.getSize();
				
				if (atom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", 76 + 27)+atom3.getSize());
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return minfAtom;
	}
	
	/**
	 * Reads a sample table into QTAtomstbl: time-to-sample, sync-sample, sample-to-chunk,
	 * sample-size and chunk-offset tables, composition offsets and the sample descriptions. Each
	 * table is bounded by the sample table's payload size. It is read into memory unless the parse
	 * context has an index reader and the table is bigger than the index buffer size; then it
	 * stays on disk behind a buffered reader positioned at its first entry, counted with
	 * incIndexRefCount. minfType names the tables and picks the video or audio description path.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader moovParsePtr, QTAtom atom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl stblAtom = null;

		try
		{
			stblAtom = new QTAtomstbl(atom);

			QTAtom atom3 = null;
			long fileInc = 0;
			
			byte bytes[] = new byte[4];
			byte bytes64[] = new byte[8];

			long dataSize = atom.getDataSize();
			while (fileInc < dataSize)
			{
				atom3 = readAtomHeader(moovParsePtr);
				
				if (atom3 == null)
					return stblAtom;

                if (atom3.isType(JSON.copyValueOf("", -10 - 29)))
				{
					// filePos is the payload start; seeking 4 past it skips version and flags to
					// reach the entry count.
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					moovParsePtr.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					if (entryCount > 0)
					{
						// Entries are 8 bytes, a sample count and a duration. The check rejects a
						// negative product, which a huge count can give through int overflow, and
						// any table larger than the parent payload.
						int totalSize = entryCount*8;
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.split(31 * 35, "")+atom3+Base64.split(124 + 27, "")+totalSize+""+atom.getDataSize());

						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						IFastIntBuffer timeToSample = null;
						
						// Example: with an index buffer size of 16,384, 5,000 entries (40,000
						// bytes) take the buffered form, while 1,000 entries (8,000 bytes) are
						// read into memory.
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							timeToSample = new FastIntBuffer();
							timeToSample.setName(minfType+Base64.split(114 + 79, ""));
							timeToSample.setEntrySize(8);
							timeToSample.setDataSize(4);
							timeToSample.setBufferSize(indexBufferSize);
							timeToSample.setRandomAccessReader(indexFilePtr);
							// The buffered table starts at the current reader position, which is
							// the first entry right after the count.
							timeToSample.setRandomAccessReaderStartPos(moovParsePtr.getFilePointer());
							timeToSample.setTotalSize(totalSize);
							timeToSample.allocateBuffer();
						
							parseContext.incIndexRefCount();
						}
						else
						{
							timeToSample = new FastIntDirect();
							timeToSample.setName(minfType+JSON.copyValueOf("", 48 + 1));
							timeToSample.setEntrySize(8);
							timeToSample.setDataSize(4);

							byte[] indexBytes = new byte[totalSize];
							moovParsePtr.read(indexBytes, 0, indexBytes.length);
							timeToSample.setData(indexBytes);
						}						
						
						stblAtom.setTimeToSample(timeToSample);
						stblAtom.setEntryCount(QTAtomstbl.TABLE_STTS, entryCount);
					}					

					// Rewind and skip so the next child is read from the right place even when the
					// table was left on disk.
					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(JSON.copyValueOf("", 991 / 209)))					
				{
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					moovParsePtr.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					
					// no count given: derive it from the atom size
					if (entryCount == 0)
						entryCount = (int)((atom3.getDataSize()-8)/4);
					
					// A zero count was replaced above by the payload after the 8 bytes of version,
					// flags and count, divided by the 4-byte entry size. Example: a data size of
					// 48 gives 10 entries.
					if (entryCount > 0)
					{
						int totalSize = entryCount*4;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.split(321 / 71, "")+atom3+JSON.copyValueOf("", 116 + 88)+totalSize+""+atom.getDataSize());
						
						IFastLongBuffer syncSample = null;
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							syncSample = new FastLongBuffer();
							syncSample.setName(minfType+JSON.copyValueOf("", 19 * 33));
							syncSample.setEntrySize(4);
							syncSample.setDataSize(4);
							syncSample.setBufferSize(indexBufferSize);
							syncSample.setRandomAccessReader(indexFilePtr);
							syncSample.setRandomAccessReaderStartPos(moovParsePtr.getFilePointer());
							syncSample.setTotalSize(totalSize);
							syncSample.allocateBuffer();
							// Unlike the other buffered tables, the sync-sample buffer also calls
							// generateIndex after allocating.
							syncSample.generateIndex();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							syncSample = new FastLongDirect();
							syncSample.setName(minfType+Base64.split(-51 - 47, ""));
							syncSample.setEntrySize(4);
							syncSample.setDataSize(4);

							byte[] indexBytes = new byte[totalSize];
							moovParsePtr.read(indexBytes, 0, indexBytes.length);
							syncSample.setData(indexBytes);
						}						
						
						stblAtom.setSyncSamples(syncSample);
						stblAtom.setEntryCount(QTAtomstbl.TABLE_STSS, entryCount);
					}					

					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(JSON.copyValueOf("", -48 - -24)))					
				{
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					moovParsePtr.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					if (entryCount > 0)
					{
						// Entries are 12 bytes, three 4-byte values each.
						int totalSize = entryCount*12;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.split(670 / 97, "")+atom3+Base64.split(21 * 31, "")+totalSize+""+atom.getDataSize());
						
						IFastIntBuffer sampleToChunk = null;
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							sampleToChunk = new FastIntBuffer();
							sampleToChunk.setName(minfType+Base64.split(160 / 45, ""));
							sampleToChunk.setEntrySize(12);
							sampleToChunk.setDataSize(4);
							sampleToChunk.setBufferSize(indexBufferSize);
							sampleToChunk.setRandomAccessReader(indexFilePtr);
							sampleToChunk.setRandomAccessReaderStartPos(moovParsePtr.getFilePointer());
							sampleToChunk.setTotalSize(totalSize);
							sampleToChunk.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							sampleToChunk = new FastIntDirect();
							sampleToChunk.setName(minfType+Base64.split(83 - 62, ""));
							sampleToChunk.setEntrySize(12);
							sampleToChunk.setDataSize(4);

							byte[] indexBytes = new byte[totalSize];
							moovParsePtr.read(indexBytes, 0, indexBytes.length);
							sampleToChunk.setData(indexBytes);
						}						
						
						stblAtom.setSampleToChunk(sampleToChunk);
						stblAtom.setEntryCount(QTAtomstbl.TABLE_STSC, entryCount);
					}					

					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(Base64.split(-9 - 44, "")))					
				{
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					// sampleSize
					moovParsePtr.read(bytes, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(bytes);
					
					// A non-zero size means every sample has that size, so only the sample count
					// is stored and no table is read; zero means a 4-byte size per sample follows
					// the count.
					if (sampleSize != 0)
					{
						stblAtom.setSampleSize(sampleSize);
						moovParsePtr.read(bytes, 0, 4);
						stblAtom.setSampleCount(BufferUtils.byteArrayToInt(bytes));
					}
					else
					{
						moovParsePtr.read(bytes, 0, 4);
						// entryCount
						int entryCount = BufferUtils.byteArrayToInt(bytes);
						
						// entrySize
						int entrySize = 4;
						
						// totalEntrySize
						int totalEntrySize = entrySize*entryCount;
						
						// Checked before the count test, so a negative product from a huge or
						// negative count fails even when no table would be built.
						if (totalEntrySize < 0 || totalEntrySize > atom.getDataSize())
							throw new Exception(Base64.split(-32 - 37, "")+atom3+JSON.copyValueOf("", 29 * 57)+totalEntrySize+""+atom.getDataSize());

						if (entryCount > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
							
							IFastIntBuffer sampleSizes = null;
							if (indexFilePtr != null && totalEntrySize > indexBufferSize)
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setName(minfType+Base64.split(53 * 3, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(4);
								sampleSizes.setBufferSize(indexBufferSize);
								sampleSizes.setRandomAccessReader(indexFilePtr);
								sampleSizes.setRandomAccessReaderStartPos(moovParsePtr.getFilePointer());
								sampleSizes.setTotalSize(totalEntrySize);
								sampleSizes.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(minfType+Base64.split(1063 / 232, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(4);

								byte[] indexBytes = new byte[totalEntrySize];
								moovParsePtr.read(indexBytes, 0, indexBytes.length);
								sampleSizes.setData(indexBytes);
							}						
							
							stblAtom.setSampleSizes(sampleSizes);
							// The sample count comes from the number of size entries.
							stblAtom.setSampleCount(entryCount);
						}
					}
					
					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(Base64.split(1057 / 165, "")))					
				{
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					moovParsePtr.read(bytes, 0, 4);
					
					// entryCount
					int entryCount = BufferUtils.byteArrayToInt(bytes);

					// Each sample description entry has its own size and type; codecHeaderSize2
					// counts bytes used in the current entry, including its 8-byte header, so
					// comparing it with atomEntrySize tells how much room remains.
					for(int i = 0; i < entryCount; i++)
					{
						// bytes of the current entry consumed so far
						int codecHeaderSize2 = 0;

						// size
						moovParsePtr.read(bytes, 0, 4);
						codecHeaderSize2 += 4;
						int atomEntrySize = BufferUtils.byteArrayToInt(bytes);

						// dataType
						moovParsePtr.read(bytes, 0, 4);
						codecHeaderSize2 += 4;
						String dataType = new String(bytes, JSON.copyValueOf("", 7 * 17));
						// Every entry's type is recorded, whether or not it is decoded below.
						stblAtom.addDataType(dataType);
						
						// Payload start of this entry; the end of the loop seeks from here to the
						// next entry.
						long parseFilePos = moovParsePtr.getFilePointer();

						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;
						
						// Timed-text entries are read field by field into QTTX3GData and stored on
						// the table; the codec block below still runs for them according to
						// minfType.
						if (dataType.equals(JSON.copyValueOf("", 31 * 35)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							
							// MediaHeaderAtom.reserved1
							moovParsePtr.read(bytes, 0, 4);
							codecHeaderSize2 += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(bytes, 0, 4);

							// MediaHeaderAtom.reserved2
							moovParsePtr.read(bytes, 0, 2);
							codecHeaderSize2 += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// MediaHeaderAtom.dataRefIndex
							moovParsePtr.read(bytes, 0, 2);
							codecHeaderSize2 += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// TX3GSampleEntryBox.DisplayFlags
							moovParsePtr.read(bytes, 0, 4);
							codecHeaderSize2 += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(bytes, 0, 4);

							// TX3GSampleEntryBox.HorizontalJustification
							moovParsePtr.read(bytes, 0, 1);
							codecHeaderSize2 += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(bytes, 0, 1);

							// TX3GSampleEntryBox.VerticalJustification
							moovParsePtr.read(bytes, 0, 1);
							codecHeaderSize2 += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(bytes, 0, 1);

							// TX3GSampleEntryBox.BackgroundColor
							moovParsePtr.read(bytes, 0, 4);
							codecHeaderSize2 += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// TX3GSampleEntryBox.DefaultTextBox
							for(int textBoxIndex = 0; textBoxIndex < tx3gData.textBox.length; textBoxIndex++)
							{
								// The default text box is a run of 2-byte values, as many as
								// tx3gData.textBox holds.
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
							    tx3gData.textBox[textBoxIndex] = BufferUtils.byteArrayToInt(bytes, 0, 2);
							}

							// TX3GSampleEntryBox.DefaultStyleRecord.startChar
							moovParsePtr.read(bytes, 0, 2);
							codecHeaderSize2 += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// TX3GSampleEntryBox.DefaultStyleRecord.endChar
							moovParsePtr.read(bytes, 0, 2);
							codecHeaderSize2 += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// TX3GSampleEntryBox.DefaultStyleRecord.fontID
							moovParsePtr.read(bytes, 0, 2);
							codecHeaderSize2 += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// TX3GSampleEntryBox.DefaultStyleRecord.FaceStyleFlags
							moovParsePtr.read(bytes, 0, 1);
							codecHeaderSize2 += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(bytes, 0, 1);

							// TX3GSampleEntryBox.DefaultStyleRecord.FontSize
							moovParsePtr.read(bytes, 0, 1);
							codecHeaderSize2 += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(bytes, 0, 1);

							// TX3GSampleEntryBox.DefaultStyleRecord.TextColor
							moovParsePtr.read(bytes, 0, 4);
							codecHeaderSize2 += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// A font-table child is read only when at least 8 bytes, room for a
							// header, remain in the entry; its size and type are consumed before
							// the 2-byte font count.
							if ((atomEntrySize-codecHeaderSize2) >= 8)
							{
								moovParsePtr.read(bytes, 0, 4);
								codecHeaderSize2 += 4;
								int modifierBoxSize = BufferUtils.byteArrayToInt(bytes);
								
								moovParsePtr.read(bytes, 0, 4);
								codecHeaderSize2 += 4;
								String modifierBoxType = new String(bytes, Base64.split(829 / 211, ""));

								// read font table
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int fontCount = BufferUtils.byteArrayToInt(bytes, 0, 2);
								
								for(int fontIndex = 0; fontIndex < fontCount; fontIndex++)
								{
									// Each font is read in its own try, so a failing font is
									// logged with the client id and the remaining fonts are still
									// tried.
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();
										
										moovParsePtr.read(bytes, 0, 2);
										codecHeaderSize2 += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);

										moovParsePtr.read(bytes, 0, 1);
										codecHeaderSize2 += 1;
										int fontNameLength = BufferUtils.byteArrayToInt(bytes, 0, 1);
										
										byte[] fontNameData = new byte[fontNameLength];
										moovParsePtr.read(fontNameData, 0, fontNameLength);
										tx3gFont.fontName = new String(fontNameData, JSON.copyValueOf("", 37 * 39));
										
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.copyValueOf("", 854 / 221)+parseContext.getClientId()+JSON.copyValueOf("", 21 * 43), e);
									}
								}
							}
							
							stblAtom.setTX3GData(tx3gData);
							
						}
						
						// The labelled block lets the child-atom loops leave the whole codec parse
						// with break codecParse once the entry has too little room for another
						// header.
						codecParse:
						{
							// Video sample entry: 24 bytes before width and height, resolutions in
							// 16.16 fixed point, 4 reserved bytes, the frame count, then 32 and 4
							// more bytes before the child atoms.
							if (minfType.equals(Base64.split(29 - 41, "")))
							{
								// reserved
								moovParsePtr.seek(moovParsePtr.getFilePointer()+24);
								codecHeaderSize2 += 24;

								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int width = BufferUtils.byteArrayToInt(bytes, 0, 2);

								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int height = BufferUtils.byteArrayToInt(bytes, 0, 2);

								moovParsePtr.read(bytes, 0, 4);
								codecHeaderSize2 += 4;
								// Shifting right by 16 keeps the integer part of the fixed-point
								// value; example: 0x00480000 gives 72.
								int horizontalResolution = BufferUtils.byteArrayToInt(bytes, 0, 4)>>16;
								
								moovParsePtr.read(bytes, 0, 4);
								codecHeaderSize2 += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(bytes, 0, 4)>>16;

								moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
								codecHeaderSize2 += 4;
								
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int framesPerSample = BufferUtils.byteArrayToInt(bytes, 0, 2);
								
								stblAtom.setFrameWidth(width);
								stblAtom.setFrameHeight(height);
								// Display size starts equal to the frame size and is replaced only
								// when a decoded codec configuration reports a positive one.
								stblAtom.setDisplayWidth(width);
								stblAtom.setDisplayHeight(height);
								stblAtom.setHorizontalResolution(horizontalResolution);
								stblAtom.setVerticalResolution(verticalResolution);
								stblAtom.setFramesPerSample(framesPerSample);

								// reserved
								moovParsePtr.seek(moovParsePtr.getFilePointer()+32);
								codecHeaderSize2 += 32;
								
								// reserved
								moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
								codecHeaderSize2 += 4;

								// parse extra atoms
								int extraAtomCount = 0;
								int extraAtomSize;
								String dataType2;
								do
								{
									// Fewer than 8 bytes left means no further child header fits,
									// so the codec parse ends without the warning below.
									if ((atomEntrySize-codecHeaderSize2) < 8)
										break codecParse;
									
									// atomSize
									moovParsePtr.read(bytes, 0, 4);
									codecHeaderSize2 += 4;
									extraAtomSize = BufferUtils.byteArrayToInt(bytes);
									
									// dataType
									moovParsePtr.read(bytes, 0, 4);
									codecHeaderSize2 += 4;
									dataType2 = new String(bytes, Base64.split(59 - 29, ""));

									// Payload start of this child; the loop seeks from it by
									// extraAtomSize-8 to reach the next child.
									long extraParseFilePos = moovParsePtr.getFilePointer();

									// A warning is logged once, at the 100th child; the loop
									// itself has no count limit.
									if (++extraAtomCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.copyValueOf("", 23 + 14)+moovParsePtr.getPath()+JSON.copyValueOf("", 493 / 92)+dataType2+""+extraAtomCount+JSON.copyValueOf("", 20 - -21)+minfType);
									}
									
									if (dataType2.equals(JSON.copyValueOf("", 19 * 11)))
									{
										// The payload is read whole into codecSpecificBytes, then
										// the reader returns to the payload start plus 1 to read
										// the profile, compatibility and level bytes that follow
										// the first byte.
										long avcCFilePos = moovParsePtr.getFilePointer();
										
										if (extraAtomSize < 0 || extraAtomSize > atom.getDataSize())
											throw new Exception(Base64.split(3 + 28, "")+dataType2+JSON.copyValueOf("", 47 * 51)+extraAtomSize+""+atom.getDataSize());
										
										// Bounded by the sample table's payload size before the
										// allocation.
										byte[] codecSpecificBytes = new byte[extraAtomSize-8];
										moovParsePtr.read(codecSpecificBytes, 0, extraAtomSize-8);

										// Parse AVCC data
										moovParsePtr.seek(avcCFilePos+1);
										moovParsePtr.read(bytes, 0, 1);
										int avcProfileIndication = BufferUtils.byteArrayToInt(bytes, 0, 1);
										moovParsePtr.read(bytes, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(bytes, 0, 1);
										moovParsePtr.read(bytes, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(bytes, 0, 1);

										avccData = new AVCCData();
										avccData.setCodecSpecificBytes(codecSpecificBytes);
										avccData.setLevel(avcLevel);
										avccData.setProfile(avcProfileIndication);
										avccData.setAvcProfileCompat(avcProfileCompat);
										
										// set frame rate and display size
										try
										{
											// Frame rate and display size come from decoding the
											// configuration bytes; a decode failure is ignored and
											// leaves the values from the sample entry.
											if (codecSpecificBytes != null)
											{
												H264CodecConfigInfo avcC = H264Utils.decodeAVCC(codecSpecificBytes, 0);
												if (avcC != null)
												{
													if (avcC.frameRate > 0)
													{
														stblAtom.setFrameRate(avcC.frameRate);
													}
													
													if (avcC.displayWidth > 0 && avcC.displayHeight > 0)
													{
														stblAtom.setDisplayWidth(avcC.displayWidth);
														stblAtom.setDisplayHeight(avcC.displayHeight);
													}
												}
											}
										}
										catch (Exception e)
										{
										}
									}									
									else if (dataType2.equals(JSON.copyValueOf("", 15 - -11)))
									{
										if (extraAtomSize < 0 || extraAtomSize > atom.getDataSize())
											throw new Exception(JSON.copyValueOf("", 171 / 57)+dataType2+JSON.copyValueOf("", 9 * 29)+extraAtomSize+""+atom.getDataSize());
										
										// Same bounded read as the branch above; here level and
										// profile come from the decoded configuration, not from
										// fixed byte positions.
										byte[] codecSpecificBytes = new byte[extraAtomSize-8];
										moovParsePtr.read(codecSpecificBytes, 0, extraAtomSize-8);

										// Parse HVCC data
										hvccData = new HVCCData();
										hvccData.setCodecSpecificBytes(codecSpecificBytes);
										
										// set frame rate, display size, level and profile
										try
										{
											if (codecSpecificBytes != null)
											{
												H265CodecConfigInfo hvcC = H265Utils.decodeHVCC(codecSpecificBytes, 0, codecSpecificBytes.length);
												if (hvcC != null)
												{
													if (hvcC.getFrameRate() > 0)
													{
														stblAtom.setFrameRate(hvcC.getFrameRate());
													}
													
													int displayWidth = hvcC.getDisplayWidth();
													int displayHeight = hvcC.getDisplayHeight();
													hvccData.setLevel(hvcC.getLevel());
													hvccData.setProfile(hvcC.getProfile());
													
													if (displayWidth > 0 && displayHeight > 0)
													{
														stblAtom.setDisplayWidth(displayWidth);
														stblAtom.setDisplayHeight(displayHeight);
													}
												}
											}
										}
										catch (Exception e)
										{
										}
									}									
									else if (dataType2.equals(JSON.copyValueOf("", 17 * 53)))
									{
										// The protection child goes to parseAtomsinf with a header
										// built from the current position minus 8, so the QTAtom
										// starts at the child's size field.
										QTAtomsinf sinfAtom = parseAtomsinf(moovParsePtr, new QTAtom(dataType2, moovParsePtr.getFilePointer()-8, extraAtomSize, 8), minfType, parseContext);
										
										stblAtom.setSinfAtom(sinfAtom);
									}

									// Seeking from the child's payload start by its size minus 8
									// lands on the next child whatever the branch read, and the
									// counter is advanced to match.
									moovParsePtr.seek(extraParseFilePos+extraAtomSize-8);
									codecHeaderSize2 += extraAtomSize-8;
								}
								while ((extraAtomSize-8) > 0);
								
								// Reached only when the loop ended on a child size of 8 or less;
								// the normal end leaves through break codecParse and skips this
								// warning.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.split(74 - 68, "")+moovParsePtr.getPath()+JSON.copyValueOf("", 680 / 194)+minfType+""+dataType2);
							}
							else if (minfType.equals(Base64.split(88 + 111, "")))
							{
								// reserved
								moovParsePtr.seek(moovParsePtr.getFilePointer()+8);
								codecHeaderSize2 += 8;

								// version
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int version = BufferUtils.byteArrayToInt(bytes, 0, 2);

								// reserved
								moovParsePtr.seek(moovParsePtr.getFilePointer()+6);
								codecHeaderSize2 += 6;

								// audioChannels
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int audioChannels = BufferUtils.byteArrayToInt(bytes, 0, 2);

								// Sample Size
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int sampleSize = BufferUtils.byteArrayToInt(bytes, 0, 2);

								// Compresssion ID
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int compressionId = BufferUtils.byteArrayToInt(bytes, 0, 2);

								// Packet Size
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int packetSize = BufferUtils.byteArrayToInt(bytes, 0, 2);

								// Sample Rate
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;
								int sampleRate = BufferUtils.byteArrayToInt(bytes, 0, 2);
								
								// Sample Rate 2
								moovParsePtr.read(bytes, 0, 2);
								codecHeaderSize2 += 2;

								// Version 1 adds 16 bytes, which are skipped; version 2 adds a
								// 36-byte descriptor whose 4-byte channel count replaces the one
								// read earlier.
								if (version == 1)
								{
									moovParsePtr.seek(moovParsePtr.getFilePointer()+16);
									codecHeaderSize2 += 16;
								}
								else if (version == 2)
								{
									// 36 byte sound descriptor
									int descriptorPos = 0;
									int descriptorSize = 36;
									
									moovParsePtr.seek(moovParsePtr.getFilePointer()+4);
									descriptorPos += 4;
									codecHeaderSize2 += 4;
									
									// sample rate as double
									moovParsePtr.read(bytes64, 0, 8);
									descriptorPos += 8;
									codecHeaderSize2 += 8;
									Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes64, 0, 8));
									
									moovParsePtr.read(bytes, 0, 4);
									descriptorPos += 4;
									codecHeaderSize2 += 4;
									audioChannels = BufferUtils.byteArrayToInt(bytes, 0, 4);
									
									// Skips what is left of the 36-byte descriptor after the 16
									// bytes read; example: 36 - 16 = 20 bytes.
									moovParsePtr.seek(moovParsePtr.getFilePointer()+descriptorSize-descriptorPos);
									codecHeaderSize2 += descriptorSize-descriptorPos;
								}
								
								stblAtom.setAudioChannels(audioChannels);
								// The stored sample rate is the 16-bit integer part read above,
								// for every version.
								stblAtom.setSampleRate(sampleRate);

								// parse extra atoms
								int extraAtomCount = 0;
								String dataType2;
								int extraAtomSize;
								do
								{
									// Same rule as the video path: too little room for another
									// header ends the codec parse.
									if ((atomEntrySize-codecHeaderSize2) < 8)
										break codecParse;
									
									moovParsePtr.read(bytes, 0, 4);
									codecHeaderSize2 += 4;
									extraAtomSize = BufferUtils.byteArrayToInt(bytes);
									
									moovParsePtr.read(bytes, 0, 4);
									codecHeaderSize2 += 4;
									dataType2 = new String(bytes, JSON.copyValueOf("", 13 * 37));
									
									long extraParseFilePos = moovParsePtr.getFilePointer();
									
									if (++extraAtomCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.split(-28 - -13, "")+moovParsePtr.getPath()+Base64.split(64 + 75, "")+dataType2+""+extraAtomCount+Base64.split(51 + 92, "")+minfType);
									}

									if (dataType2.equals(Base64.split(110 + 86, "")))
									{
										// ESDS data is read by MP4Utils from the current position;
										// the seek at the end of the loop then moves to the next
										// child whatever it consumed.
										esdsData = MP4Utils.readESDSData(moovParsePtr);
									}
									else if (dataType2.equals(JSON.copyValueOf("", 41 * 25)))
									{
										// Both raw-payload branches are bounded by the sample
										// table size and store the child's body after its 8-byte
										// header.
										if (extraAtomSize < 0 || extraAtomSize > atom.getDataSize())
											throw new Exception("Atom data size out of range: "+dataType2+" "+extraAtomSize+" "+atom.getDataSize());

										byte[] dac3Data = new byte[extraAtomSize-8];
										moovParsePtr.read(dac3Data, 0, extraAtomSize-8);
										stblAtom.setDAC3Data(dac3Data);
									}
									else if (dataType2.equals(Base64.split(42 - 11, "")))
									{
										if (extraAtomSize < 0 || extraAtomSize > atom.getDataSize())
											throw new Exception("Atom data size out of range: "+dataType2+" "+extraAtomSize+" "+atom.getDataSize());

										byte[] dec3Data = new byte[extraAtomSize-8];
										moovParsePtr.read(dec3Data, 0, extraAtomSize-8);
										stblAtom.setDEC3Data(dec3Data);
									}
									else if (dataType2.equals(JSON.copyValueOf("", 5 * 15)))
									{
										// walk the nested atoms
										int offset3 = 0;
										// This child is walked as nested atoms with their own
										// sizes; offset3 counts bytes read inside it, and the walk
										// stops when fewer than 8 remain or a nested size is 8 or
										// less.
										int extraAtomSize2;
										do
										{
											if ((extraAtomSize-offset3) < 8)
												break;
											
											moovParsePtr.read(bytes, 0, 4);
											offset3+=4;
											extraAtomSize2 = BufferUtils.byteArrayToInt(bytes);
											
											// dataType
											moovParsePtr.read(bytes, 0, 4);
											offset3+=4;
											String dataType3 = new String(bytes, JSON.copyValueOf("", 13 * 19));
											
											long nestedParseFilePos = moovParsePtr.getFilePointer();
											
											if (dataType3.equals(JSON.copyValueOf("", 32 - 40)))
											{
												esdsData = MP4Utils.readESDSData(moovParsePtr);
											}
											else if (dataType3.equals(JSON.copyValueOf("", 83 + 44)))
											{
												if (extraAtomSize2 < 0 || extraAtomSize2 > atom.getDataSize())
													throw new Exception("Atom data size out of range: "+dataType3+" "+extraAtomSize2+" "+atom.getDataSize());

												byte[] dac3Data = new byte[extraAtomSize2-8];
												moovParsePtr.read(dac3Data, 0, extraAtomSize2-8);
												stblAtom.setDAC3Data(dac3Data);
											}
											else if (dataType3.equals(JSON.copyValueOf("", 59 * 61)))
											{
												if (extraAtomSize2 < 0 || extraAtomSize2 > atom.getDataSize())
													throw new Exception("Atom data size out of range: "+dataType3+" "+extraAtomSize2+" "+atom.getDataSize());

												byte[] dec3Data = new byte[extraAtomSize2-8];
												moovParsePtr.read(dec3Data, 0, extraAtomSize2-8);
												stblAtom.setDEC3Data(dec3Data);
											}

											// offset to next atom
											moovParsePtr.seek(nestedParseFilePos+extraAtomSize2-8);
											offset3+=(extraAtomSize2-8);
										}
										while ((extraAtomSize2-8) > 0);
									}
									else if (dataType2.equals(Base64.split(41 * 7, "")))
									{
										QTAtomsinf sinfAtom = parseAtomsinf(moovParsePtr, new QTAtom(dataType2, moovParsePtr.getFilePointer()-8, extraAtomSize, 8), minfType, parseContext);
										
										stblAtom.setSinfAtom(sinfAtom);
									}
									
									moovParsePtr.seek(extraParseFilePos+extraAtomSize-8);
									codecHeaderSize2 += extraAtomSize-8;
								}
								while ((extraAtomSize-8) > 0);
								
								// Same rule as the video path: reached only when a child size of 8
								// or less ended the loop.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.split(8 + 55, "")+moovParsePtr.getPath()+JSON.copyValueOf("", 20 - 40)+minfType+""+dataType2);
							}
						}
						
						// Codec data found in this entry is attached only when minfType equals the
						// type tested for that kind.
						if (minfType.equals(Base64.split(-9 - -18, "")) && avccData != null)
							stblAtom.addAVCCData(avccData);

						if (minfType.equals(Base64.split(1483 / 236, "")) && hvccData != null)
							stblAtom.addHVCCData(hvccData);

						if (minfType.equals(Base64.split(980 / 170, "")) && esdsData != null)
							stblAtom.addESDSData(esdsData);

						// next entry
						moovParsePtr.seek(parseFilePos+atomEntrySize-8);
						
						// An entry size of 8 or less would leave the reader in place, so the loop
						// stops with a warning instead of reading the same bytes again.
						if ((atomEntrySize-8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.copyValueOf("", 21 + 101)+moovParsePtr.getPath()+JSON.copyValueOf("", 47 * 45));
							break;
						}
					}
					
					// Rewind and skip so the reader lands after the description atom however far
					// the entries went.
					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(JSON.copyValueOf("", 23 * 57)))					
				{
					long filePos = moovParsePtr.getFilePointer();
					
					// The composition table is read from after the 8 bytes of version, flags and
					// count, and its entry count comes from the size rather than the stored count:
					// payload minus 8, divided by 8-byte entries. Example: a data size of 32 gives
					// 3 entries.
					int totalSize = (int)atom3.getDataSize()-8;
					if (totalSize < 0 || totalSize > atom.getDataSize())
						throw new Exception(JSON.copyValueOf("", -27 - 24)+atom3+JSON.copyValueOf("", 421 / 103)+totalSize+""+atom.getDataSize());
					
					byte[] indexBytes = new byte[totalSize];
					moovParsePtr.seek(filePos+8);
					moovParsePtr.read(indexBytes, 0, indexBytes.length);
					
					// Always kept in memory, whatever the index buffer size.
					IFastIntBuffer fastIntBuffer = new FastIntDirect();
					fastIntBuffer.setData(indexBytes);
					fastIntBuffer.setEntrySize(8);
					fastIntBuffer.setDataSize(4);
					
					stblAtom.setCttsValues(fastIntBuffer);
					stblAtom.setEntryCount(QTAtomstbl.TABLE_CTTS, totalSize/8);

					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else if (atom3.isType(Base64.split(48 + 97, "")) || atom3.isType(Base64.split(86 + 107, "")))					
				{
					long filePos = moovParsePtr.getFilePointer();
					moovParsePtr.seek(filePos+4);
					
					IFastLongBuffer chunkOffsets = null;
					
					moovParsePtr.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					
					// entrySize
					int entrySize = 4;
					// One of the two chunk-offset types uses 8-byte entries and the other 4-byte;
					// the same width is used as the data size so each offset is read at full
					// width.
					if (atom3.isType(JSON.copyValueOf("", 35 - 27)))
						entrySize = 8;
					
					if (entryCount > 0)
					{
						// Bounded like the other tables; example: 1,000 entries of 8 bytes need
						// 8,000 bytes within the sample table payload.
						int totalSize = entryCount*entrySize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.copyValueOf("", -41 - -51)+atom3+Base64.split(1534 / 220, "")+totalSize+""+atom.getDataSize());
						
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setName(minfType+JSON.copyValueOf("", 24 + 31));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFilePtr);
							chunkOffsets.setRandomAccessReaderStartPos(moovParsePtr.getFilePointer());
							chunkOffsets.setTotalSize(totalSize);
							chunkOffsets.allocateBuffer();
						
							parseContext.incIndexRefCount();
						}
						else
						{
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setName(minfType+Base64.split(669 / 170, ""));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);

							byte[] indexBytes = new byte[totalSize];
							moovParsePtr.read(indexBytes, 0, indexBytes.length);
							chunkOffsets.setData(indexBytes);
						}						
						
						stblAtom.setChunkOffsets(chunkOffsets);
						stblAtom.setEntryCount(QTAtomstbl.TABLE_STCO, entryCount);
					
					}					

					moovParsePtr.seek(filePos);
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				else
				{
					skipBytesLong(moovParsePtr, atom3.getDataSize());
				}
				fileInc += atom3.getSize();
				
				if (atom3.getSize() <= 0)
					throw new Exception(JSON.copyValueOf("", -22 - 43)+atom3.getSize());
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return stblAtom;
	}
	
	/**
	 * Reads a protection-scheme atom into QTAtomsinf. It collects an original format string and,
	 * from a nested extended-type child, the algorithm id, IV size and key id, all into one
	 * PlayReadyTrackInfo. That object is set on the atom only if some of it was found. Each child
	 * is left by seeking to its header start and skipping its full size.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader mediaFile, QTAtom atom, String baseMediaType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf sinfAtom = null;
		
		try
		{
			sinfAtom = new QTAtomsinf(atom);
			long filePos = mediaFile.getFilePointer();
			long dataSize = atom.getDataSize();
			long fileInc = 0;

			byte bytes[] = new byte[4];
			
			QTAtom atom3 = null;
			PlayReadyTrackInfo playReadyTrackInfo = null;
			while (fileInc < dataSize)
			{
				// Header start of the child, so the skip at the end of the loop can move by the
				// full size including the header.
				filePos = mediaFile.getFilePointer();
				atom3 = readAtomHeader(mediaFile);
				if (atom3 == null)
					break;
								
				long nextPos = atom3.getSize();
				// A non-positive size would stall the walk, so it aborts before the child is read.
				if (nextPos <= 0)
					throw new Exception(Base64.split(105 + 83, "")+nextPos);
				
				if (atom3.isType(JSON.copyValueOf("", 29 * 59)))
				{
					// The format is read only when it fits the 4-byte buffer, and the string is
					// built with the platform default charset.
					if (atom3.getDataSize() <= 4)
					{
						// OriginalFormat
						mediaFile.read(bytes, 0, (int)atom3.getDataSize());
						String dataType = null;
						try {dataType = new String(bytes,0,(int)atom3.getDataSize());} catch (Exception e) {}
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (atom3.isType(Base64.split(45 * 25, "")))					
				{
				}
				else if (atom3.isType(JSON.copyValueOf("", 27 * 33)))					
				{
					// Parse UUID
					QTAtom subAtom = readAtomHeader(mediaFile);
					// Only the first nested header inside this child is examined.
					if (subAtom == null)
						break;
					
					if (subAtom.isType(JSON.copyValueOf("", 29 - 14)))					
					{
						byte[] extUUID = new byte[16];
						mediaFile.read(extUUID, 0, 16);
						
						// version 
						mediaFile.read(bytes, 0, 4);
						
						// After the 16-byte user type and 4 bytes of version and flags, a match
						// with UUID_TRACKBOX gives a 3-byte algorithm id, a 1-byte IV size and a
						// key id of PLAYREADY_KEYIDSIZE bytes.
						if (Arrays.equals(UUID_TRACKBOX, extUUID))
						{
							// AlgorithmID
							mediaFile.read(bytes, 0, 3);
							int algID = BufferUtils.byteArrayToInt(bytes, 0, 3);
							
							// Iv Size
							mediaFile.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
							
							// key Id
							byte keyIDBuffer[] = new byte[PLAYREADY_KEYIDSIZE]; 
							mediaFile.read(keyIDBuffer, 0, keyIDBuffer.length);
							
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							
							playReadyTrackInfo.setAlgorithmID(algID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyIDBuffer);
						}
					}
					
				}

				fileInc += atom3.getSize();
				// Seeks to the child's header start and skips its whole size, landing on the next
				// child however much was read.
				mediaFile.seek(filePos);
				skipBytesLong(mediaFile, nextPos);
			}
			
			if (playReadyTrackInfo != null)
				sinfAtom.setPlayReadyTrackInfo(playReadyTrackInfo);

		}
		catch (Exception e)
		{
			throw e;
		}
		
		return sinfAtom;
	}	
}
