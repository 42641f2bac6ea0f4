/*
 * Writes ISO base media (MP4/QuickTime-style) atoms through a RandomAccessFile, and reads an
 * existing file's movie atom so that new media can be appended to it. Each atom is begun by
 * startAtom, which leaves an 8-byte zero placeholder, and ended by stopAtom, which measures the
 * bytes written since then and fills in the size and type. Container atoms keep their data start
 * on a stack in QTWriterContext through pushStartLoc and popStartLoc, so every writeStart call
 * must be matched by its writeStop in reverse order. A new file begins with writeNewFileHeader;
 * flush then closes or patches the media data atom, and writeMOOVAtom writes the movie atom. For
 * appending, loadForAppend copies the old movie atom to the end of a second file, parses that copy
 * in an open phase, and cuts the first file back to the end of its media data; flushForAppend
 * later parses the copy again in a close phase before the tables are rewritten.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and constants; all shared state lives in the QTWriterContext and
 * QTWriterContextTrack objects passed in.
 */
public class QTWriterUtils
{
	/**
	 * Phase selectors for the loadForAppendParse methods. OPEN reads the headers, the getSTTS and
	 * getSTSC tables and the sample descriptions while loading. CLOSE registers the getSTSS,
	 * getSTSZ, getCTTS and getSTCO tables during flushForAppend.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Piece size for the movie-atom copy in loadForAppend. It is also exactly 4096 entries of 12
	 * bytes, the block size read for the getSTSC table.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
		
	/**
	 * Ends the atom whose data began at atomDataStart, the value startAtom returned. It measures
	 * the bytes written since then and writes the size and type into the header in front of them,
	 * then returns the pointer to the end. Example: data written from 5000 to 5100 gives a seek to
	 * 4992, a size of 108 plus the name, and a seek back to 5100. name.getBytes() must give at
	 * least four bytes; only four are copied. The context's work buffer must hold at least 16
	 * bytes.
	 */
	public static void stopAtom(RandomAccessFile outMP4, QTWriterContext context, String name, long atomDataStart)
	{	
		try
		{
			long atomSize = outMP4.getFilePointer() - atomDataStart;
			byte b[] = context.getWorkBuffer();
			
			// Larger than 32-bit MAX size
			if (atomSize+8 > 0xFFFFFFFFL)
			{
				// The 64-bit header needs 16 bytes, but startAtom reserved only 8, so the 8 bytes
				// before the placeholder are borrowed. This seek lands at atomDataStart - 12, the
				// type field of the atom that ends there. writeNewFileHeader makes this layout,
				// with writeAtomWIDE's empty atom just before the media data placeholder.
				outMP4.seek(outMP4.getFilePointer()-atomSize-16+4);
				
				byte nameB[] = new byte[4];
				outMP4.read(nameB, 0, 4);
				// Preset value, used if the bytes cannot be turned into a string, so the
				// comparison below still runs.
				String fourcc = Base64.split(61+52, "");
				try{fourcc = new String(nameB, Base64.split(117-56, ""));}catch(Exception ex){}
				
				// Moves back to atomDataStart - 16, where the 16-byte header would begin.
				outMP4.seek(outMP4.getFilePointer()-8);
				
				// Only an atom of one of these two types may be overwritten. Otherwise the size
				// field stays zero, the pointer is returned to the end and a warning is logged.
				if (	!fourcc.equals(JSON.copyValueOf("", 316/70)) && 
						!fourcc.equals(JSON.copyValueOf("", 38+24))
					)
				{
					outMP4.seek(outMP4.getFilePointer()+atomSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+JSON.copyValueOf("", 361/103)+""+context.getOutPath()+""+JSON.copyValueOf("", 23-(-49))+""+fourcc);
				}
				else
				{
					// A size field of 1 marks the extended form: 4-byte 1, 4-byte type, then an
					// 8-byte size that includes the header, for example 5,000,000,000 + 16 =
					// 5,000,016,000 is wrong, it is 5,000,000,016.
					BufferUtils.intToByteArray(1, b, 0, 4);
					System.arraycopy(name.getBytes(),
							0, b, 4, 4);
					BufferUtils.longToByteArray(atomSize+16, b, 8, 8);
	
					outMP4.write(b, 0, 16);
					outMP4.seek(outMP4.getFilePointer()+atomSize);
				}
			}
			else
			{
				// Normal case: the placeholder is the 8 bytes just before atomDataStart.
				outMP4.seek(outMP4.getFilePointer()-atomSize-8);
	
				// The cast keeps the low 32 bits; the branch above has ensured that atomSize + 8
				// fits in them as an unsigned value.
				BufferUtils.intToByteArray((int)(atomSize+8), b, 0, 4);
				System.arraycopy(name.getBytes(),
						0, b, 4, 4);
				outMP4.write(b, 0, 8);
				outMP4.seek(outMP4.getFilePointer()+atomSize);
			}
		}
		catch(Exception e)
		{
			// Errors are logged, not thrown, so the caller carries on, and the pointer may be left
			// inside the file instead of at its end.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 55-(-28))+""+context.getOutPath()+""+JSON.copyValueOf("", 26-3), e);
		}
	}
	
	/**
	 * Writes an 8-byte zero placeholder for size and type and returns the offset just past it.
	 * That offset is where the atom's data begins, and stopAtom or the context stack needs it
	 * later. On an I/O error the method logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile outMP4, QTWriterContext context)
	{		
		long atomDataStart = 0L;
		
		try
		{
			outMP4.writeLong(0L);
			atomDataStart = outMP4.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 15*25)+""+context.getOutPath()+""+Base64.split(644/192, ""), e);
		}
		
		return atomDataStart;
	}
		
	/**
	 * Writes the file-type atom from the context: the major brand, its version as a 32-bit int,
	 * then each compatible brand. Each brand is written as its raw getBytes output, so each must
	 * give four bytes for the layout to hold. An empty compatible list writes only the first two
	 * fields.
	 */
	public static void writeAtomFTYP(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			outMP4.write(context.getMajorBrand().getBytes());
			outMP4.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			for(int i=0;i<compatibleBrands.length;i++)
				outMP4.write(compatibleBrands[i].getBytes());
				
			stopAtom(outMP4, context, JSON.copyValueOf("", -22-(-41)), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 29*45)+""+context.getOutPath()+""+JSON.copyValueOf("", 11-(-22)), e);
		}
		
	}
	
	/**
	 * Writes an atom with no data, 8 bytes in all. In a new file it sits right before the media
	 * data placeholder, and stopAtom overwrites it when that atom needs a 16-byte header.
	 */
	public static void writeAtomWIDE(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			stopAtom(outMP4, context, JSON.copyValueOf("", 520/117), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 37*9)+""+context.getOutPath()+""+Base64.split(197/53, ""), e);
		}
	}
	
	/**
	 * Opens the media data atom. Its data start goes on the context stack for writeStopMDAT to
	 * pop, and setMdatLocation records the offset where the first sample bytes will go.
	 */
	public static void writeStartMDAT(RandomAccessFile outMP4, QTWriterContext context)
	{	
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
			context.setMdatLocation(outMP4.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(20-(-16), "")+""+context.getOutPath()+""+Base64.split(45*55, ""), e);
		}
	}
	
	/**
	 * Rewrites the header of the media data atom found in the old file so that its size reaches
	 * the current end, after new samples were written past it. The size counts from the atom's
	 * offset, so it includes the header. Example: an atom at 40 with an 8-byte header and the file
	 * end at 1,000,040 gives 1,000,000, written at 40. Nothing is patched when no such atom was
	 * recorded, and without an error the pointer is restored to the end.
	 */
	public static void writeAppendMDAT(RandomAccessFile outMP4, QTWriterContext context)
	{	
		try
		{
			long oldLoc = outMP4.getFilePointer();
	
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				long atomSize = oldLoc - mdatAppendAtom.getOffset();
				// The atom already has a 16-byte header, so its 8-byte size field at offset + 8 is
				// simply replaced.
				if (mdatAppendAtom.getHeaderSize() > 8)
				{
					outMP4.seek(mdatAppendAtom.getOffset() + 8);
					byte[] b = new byte[8];
					BufferUtils.longToByteArray(atomSize,b,0,8);
					outMP4.write(b);
				}
				else
				{
					// An 8-byte header whose new size no longer fits in 32 bits must grow to 16
					// bytes. As in stopAtom, the 8 bytes before the atom are borrowed, so the type
					// of the atom ending at offset is read from offset - 4.
					if (atomSize > 0xFFFFFFFFL)
					{
						outMP4.seek(mdatAppendAtom.getOffset() - 4);
						
						byte nameB[] = new byte[4];
						outMP4.read(nameB, 0, 4);
						String fourcc = Base64.split(61-(-64), "");
						try{fourcc = new String(nameB, Base64.split(62-26, ""));}catch(Exception ex){}
						
						byte b[] = new byte[16];
						// Moves back to offset - 8, where the new 16-byte header would begin.
						outMP4.seek(outMP4.getFilePointer()-8);
						
						// If the preceding atom is not of an accepted type, the size is left as it
						// was and a warning is logged.
						if (!fourcc.equals(JSON.copyValueOf("", 13*39))&&!fourcc.equals(Base64.split(331/50, "")))
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(56+18, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 370/65)+""+fourcc);
						else
						{	
							BufferUtils.intToByteArray(1, b, 0, 4);
							System.arraycopy(Base64.split(55-3, "").getBytes(),
									0, b, 4, 4);
							// The header now begins 8 bytes earlier, so the size grows by 8.
							BufferUtils.longToByteArray(atomSize+8, b, 8, 8);
	
							outMP4.write(b, 0, 16);
						}
					}
					else
					{
						// 32-bit case: the size field is the first four bytes at the atom's
						// offset, and only four bytes of atomSize are stored.
						outMP4.seek(mdatAppendAtom.getOffset());
						
						byte[] b = new byte[4];
						BufferUtils.longToByteArray(atomSize,b,0,4);
						outMP4.write(b);
					}
				}
			}
			
			outMP4.seek(oldLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 429/88)+""+context.getOutPath()+""+Base64.split(29*29, ""), e);
		}
	}
	
	/**
	 * Pops the data start pushed by writeStartMDAT and ends the media data atom. If any container
	 * were still open, its start would be popped instead, so every other start must be stopped
	 * first.
	 */
	public static void writeStopMDAT(RandomAccessFile outMP4, QTWriterContext context)
	{	
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, JSON.copyValueOf("", -59-(-51)), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 303/51)+""+context.getOutPath()+""+JSON.copyValueOf("", -6-22), e);
		}
		
	}
	
	/**
	 * Opens the movie atom and pushes its data start; writeStopMOOV pops it after all tracks are
	 * written.
	 */
	public static void writeStartMOOV(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 57+49)+""+context.getOutPath()+""+Base64.split(831/202, ""), e);
		}
	}
	
	/**
	 * Pops the movie atom's data start, so every track container pushed after it must already be
	 * closed.
	 */
	public static void writeStopMOOV(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, JSON.copyValueOf("", 61*47), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(61*51, "")+""+context.getOutPath()+""+Base64.split(39*59, ""), e);
		}
	}
	
	/**
	 * Writes the movie header from the context's time, duration, timescale and next track id.
	 * Version 1, with 64-bit times and duration, is used only when the duration reaches 2^32.
	 * Example: 5,000,000,000 ticks gives version 1, while 4,294,967,295 keeps version 0 and 32-bit
	 * fields. The chosen version is reported to the context so that writeMOOVAtom can warn
	 * afterwards.
	 */
	public static void writeAtomMVHD(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			long creationTime = context.getTime();
			long duration = context.getDuration();
	
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
	
			context.updateHighestAtomVersion(version);
	
			// version flags
			outMP4.write(version);
			outMP4.write(BufferUtils.intToByteArray(0,3));
			// creation time, modification time
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime));
				outMP4.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// Time scale
			outMP4.write(BufferUtils.intToByteArray((int) context.getTimescale()));
			// Duration
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(duration, 4));
			}
			// Preferred rate = 1.0 = 0x10000;
			outMP4.write(BufferUtils.intToByteArray(0x10000));
			// Preferred volume = 1.0 = 0x100;
			outMP4.write(BufferUtils.intToByteArray(0x100, 2));
			// Reserved
			outMP4.write(BufferUtils.intToByteArray(0, 2));
			// Reserved
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			// Matrix
			outMP4.write(BufferUtils.intToByteArray(0x00010000));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0x00010000));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0x40000000));
			// Predefined
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			// Next track id
			outMP4.write(BufferUtils.intToByteArray(context.getNextTrackId()));
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 53*39), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 23+92)+""+context.getOutPath()+""+JSON.copyValueOf("", 17*17), e);
		}
	}
	
	/**
	 * Opens a track container; writeTracks closes it with writeStopTRAK after all its children are
	 * written.
	 */
	public static void writeStartTRAK(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(192/41, "")+""+context.getOutPath()+""+Base64.split(39*45, ""), e);
		}
	}
	
	/**
	 * Pops the track's data start, which only works once the media container inside it has been
	 * closed.
	 */
	public static void writeStopTRAK(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, JSON.copyValueOf("", 37*61), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", -21-(-61))+""+context.getOutPath()+""+JSON.copyValueOf("", 17*9), e);
		}
	}
	
	/**
	 * Writes the track header. The duration is asked for in the movie timescale, unlike
	 * writeAtomMDHD, which uses the track's own timescale. The same 2^32 rule picks version 0 or
	 * 1. trackId is the zero-based position given by writeTracks and is stored as trackId + 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			long creationTime = context.getTime();
			
			long duration = track.getDuration(context.getTimescale());
	
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
	
			context.updateHighestAtomVersion(version);
	
			// version flags
			outMP4.write(version);
	
			int flags = 0x1; //Track enabled
			// As a result, types 0 and 1 end with flags 0x7, and any other type keeps 0x1.
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x6; //Track in movie and preview
			outMP4.write(BufferUtils.intToByteArray(flags, 3));
			// creation time, modification time
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime));
				outMP4.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// Track Id
			outMP4.write(BufferUtils.intToByteArray(trackId + 1));
			// Reserved
			outMP4.write(BufferUtils.intToByteArray(0));
			// Duration
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(duration, 4));
			}
			// Reserved
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			// Layer, Alternative group
			outMP4.write(BufferUtils.intToByteArray(0));
			// Volume, Reserved
			outMP4.write(BufferUtils.intToByteArray(0x100, 2));
			outMP4.write(BufferUtils.intToByteArray(0, 2));
			// Matrix
			outMP4.write(BufferUtils.intToByteArray(0x00010000));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0x00010000));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0));
			outMP4.write(BufferUtils.intToByteArray(0x40000000));
	
			// Only type 0 gets dimensions, stored as 16.16 fixed point: a width of 1280 becomes
			// 1280 << 16 = 0x05000000. Other types write zero for both.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
	
				outMP4.write(BufferUtils.intToByteArray(width << 16));
				outMP4.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				outMP4.write(BufferUtils.intToByteArray(0));
				outMP4.write(BufferUtils.intToByteArray(0));
			}
	
			stopAtom(outMP4, context, Base64.split(41+48, ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(1697/247, "")+""+context.getOutPath()+""+Base64.split(291/51, ""), e);
		}
	}
	
	/**
	 * Opens the media container inside the current track; its start goes on the context stack.
	 */
	public static void writeStartMDIA(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(93-3, "")+""+context.getOutPath()+""+JSON.copyValueOf("", -35-(-31)), e);
		}
	}
	
	/**
	 * Closes the media container; the information container inside it must already be stopped.
	 */
	public static void writeStopMDIA(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, JSON.copyValueOf("", 21*39), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(1079/208, "")+""+context.getOutPath()+""+Base64.split(439/69, ""), e);
		}
	}
	
	/**
	 * Writes the media header with the track's own timescale and duration; getDuration() is called
	 * without the movie timescale that writeAtomTKHD passes. The same 2^32 rule picks version 0 or
	 * 1. The language field gets the same fixed value for every track.
	 */
	public static void writeAtomMDHD(RandomAccessFile outMP4,
			QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			long creationTime = context.getTime();
			long duration = track.getDuration();
	
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
	
			context.updateHighestAtomVersion(version);
	
			// version flags
			outMP4.write(version);
			outMP4.write(BufferUtils.intToByteArray(0,3));
			// creation time, modification time
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime));
				outMP4.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
				outMP4.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// Time scale
			outMP4.write(BufferUtils.intToByteArray((int) track.getTimescale()));
			// Duration
			if (version > 0)
			{
				outMP4.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outMP4.write(BufferUtils.longToByteArray(duration, 4));
			}
			// Language
			outMP4.write(BufferUtils.intToByteArray(0x15c7, 2));
			// Predefined
			outMP4.write(BufferUtils.intToByteArray(0, 2));
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 60-47), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(374/86, "")+""+context.getOutPath()+""+JSON.copyValueOf("", -54-9), e);
		}
	}
	
	/**
	 * Writes the handler atom: zero version/flags and pre-defined word, a four-byte handler type
	 * chosen by track type (0, 1 or anything else), three reserved words, then a name string ended
	 * by one zero byte. loadForAppendParseMDIA maps these handler types back to the same track
	 * type numbers.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outMP4,
			QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			outMP4.write(BufferUtils.intToByteArray(0)); // pre defined
			switch(track.getTrackType())
			{
			case 0:
				outMP4.write(JSON.copyValueOf("", 11*47).getBytes());
				break;
			case 1:
				outMP4.write(Base64.split(632/169, "").getBytes());
				break;
			default:
				outMP4.write(JSON.copyValueOf("", 37*23).getBytes());
				break;
			}
			outMP4.write(BufferUtils.intToByteArray(0)); // reserved
			outMP4.write(BufferUtils.intToByteArray(0)); // reserved
			outMP4.write(BufferUtils.intToByteArray(0)); // reserved
			outMP4.write(JSON.copyValueOf("", 61*51).getBytes());
			outMP4.write(0);
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 65+83), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(15*23, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 62+27), e);
		}
	}
	
	/**
	 * Opens the media information container; writeStopMINF pops it after the sample table is
	 * closed.
	 */
	public static void writeStartMINF(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(23-(-42), "")+""+context.getOutPath()+""+JSON.copyValueOf("", -58-45), e);
		}
	}
	
	/**
	 * Pops the information container's start; the sample table inside must already be stopped.
	 */
	public static void writeStopMINF(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, Base64.split(-25-(-30), ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(-20-7, "")+""+context.getOutPath()+""+Base64.split(23*13, ""), e);
		}
	}
	
	/**
	 * Sound media header, used by writeTracks for type 1: version/flags, then a 16-bit balance of
	 * 0 and 16 reserved bits.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // balance
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // reserved
	
			stopAtom(outMP4, context, JSON.copyValueOf("", -5-6), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(1320/189, "")+""+context.getOutPath()+""+Base64.split(29*39, ""), e);
		}
	}
	
	/**
	 * Video media header, used for type 0. Unlike the other media headers its flags are 1; it is
	 * followed by a zero graphics mode and zero red, green and blue values.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(1, 3));
	
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // graphics mode
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // red
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // green
			outMP4.write(BufferUtils.intToByteArray(0, 2)); // blue
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 109+93), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(22+66, "")+""+context.getOutPath()+""+Base64.split(47-(-61), ""), e);
		}
	}
	
	/**
	 * Null media header, used for type 2: only the version and flags, all zero.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outMP4,
			QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0,3));
	
			stopAtom(outMP4, context, Base64.split(481/92, ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 9+74)+""+context.getOutPath()+""+Base64.split(61*35, ""), e);
		}
	}
	
	/**
	 * Writes three nested atoms directly, without the context stack: an outer container, a table
	 * with one entry, and that entry, which has only version and flags. Flag 1 on the entry is the
	 * format's marker that the media data is in this same file. All three atoms end at the same
	 * spot, and each stopAtom measures to the current end and returns the pointer there.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outMP4,
			QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart_1 = startAtom(outMP4, context);
	
			long atomDataStart_2 = startAtom(outMP4, context);
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0,3));
			outMP4.write(BufferUtils.intToByteArray(1)); // entry count
	
			long atomDataStart_3 = startAtom(outMP4, context);
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(1, 3));
			stopAtom(outMP4, context, JSON.copyValueOf("", 207/61), atomDataStart_3);
	
			stopAtom(outMP4, context, Base64.split(-66-(-54), ""), atomDataStart_2);
	
			stopAtom(outMP4, context, JSON.copyValueOf("", -12-55), atomDataStart_1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", -61-12)+""+context.getOutPath()+""+Base64.split(271/56, ""), e);
		}
	}
	
	/**
	 * Opens the sample table container; every writeAtom table call for this track must come
	 * between this and writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
			context.pushStartLoc(atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 45-(-26))+""+context.getOutPath()+""+JSON.copyValueOf("", 1013/150), e);
		}
	}
	
	/**
	 * Pops the sample table's start after the last table atom has been written.
	 */
	public static void writeStopSTBL(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = context.popStartLoc();
			stopAtom(outMP4, context, Base64.split(-23-(-64), ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(706/211, "")+""+context.getOutPath()+""+Base64.split(621/180, ""), e);
		}
	}
	
	/**
	 * Writes the sample description table: version/flags, the count from getCodecConfigCount, then
	 * one entry per codec config. Each built entry has six zero reserved bytes, a 16-bit index of
	 * codecConfigCtr + 1, and the config's sample-entry bytes; H.264, H.265 and AAC entries also
	 * get a nested configuration atom. The builder is chosen by track.getSampleType(). Each
	 * non-preformatted config must be of the class that matches that type; otherwise the cast
	 * throws, the catch logs, and the table's size field stays zero.
	 */
	public static void writeAtomSTSD(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			outMP4.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
	
			int codecConfigCtr = 0;
			
			for(QTWriterTrackCodecConfig codecConfig:track.getCodecConfigs())
			{
				// Null slots are skipped without advancing the index counter.
				if (codecConfig == null)
					continue;
				
				// pre-formatted entries are written as-is and are not counted
				if (codecConfig.isPreFormatted())
				{
					outMP4.write(codecConfig.getBytes());
					continue;
				}
				else if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// Data tracks write one small entry per stored data type, all with the same
					// index. A config merged by loadForAppendParseSTBL carries several types and
					// so gives several entries.
					List<String> dataTypes = ((QTWriterTrackCodecConfigData)codecConfig).getDataTypes();
					for(String dataType:dataTypes)
					{
						long dataStart = startAtom(outMP4, context);
						
						outMP4.write(BufferUtils.intToByteArray(0));
						outMP4.write(BufferUtils.intToByteArray(0, 2));
						outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));
	
						stopAtom(outMP4, context, dataType, dataStart);
					}
				}
				else if (track.getSampleType() == 0)
				{
					QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
					
					String boxName = Base64.split(862/130, "");
					long boxStart = startAtom(outMP4, context);
					
					outMP4.write(BufferUtils.intToByteArray(0));
					outMP4.write(BufferUtils.intToByteArray(0, 2));
					outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));

					// Visual Sample Entry Box
					outMP4.write(codecConfigH264.getBytes());
					
					// The configuration atom nests inside the sample entry. It is opened after the
					// entry bytes and closed before the entry, so the entry's size includes it.
					long h264Start = startAtom(outMP4, context);
					
					outMP4.write(codecConfigH264.getH264CodecConfig());
	
					stopAtom(outMP4, context, Base64.split(19*9, ""), h264Start);
	
					stopAtom(outMP4, context, boxName, boxStart);
				}
				else if (track.getSampleType() == 6)
				{
					QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
					
					String boxName = JSON.copyValueOf("", 95-87);
					long boxStart = startAtom(outMP4, context);
					
					outMP4.write(BufferUtils.intToByteArray(0));
					outMP4.write(BufferUtils.intToByteArray(0, 2));
					outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));

					// Visual Sample Entry Box
					outMP4.write(codecConfigH264.getBytes());
					
					long h265Start = startAtom(outMP4, context);
					
					outMP4.write(codecConfigH264.getH265CodecConfig());
	
					stopAtom(outMP4, context, Base64.split(15*9, ""), h265Start);
	
					stopAtom(outMP4, context, boxName, boxStart);
				}
				else if (track.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC)codecConfig;
					
					String boxName = Base64.split(772/176, "");
					long boxStart = startAtom(outMP4, context);
					
					outMP4.write(BufferUtils.intToByteArray(0));
					outMP4.write(BufferUtils.intToByteArray(0, 2));
					outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));

					// Sound Sample Entry Box V0
					outMP4.write(codecConfigAAC.getBytes());
					
					long esdsStart = startAtom(outMP4, context);
					
					// The ES descriptor gets trackId + 1, the same number that writeAtomTKHD
					// writes as the track id.
					outMP4.write(codecConfigAAC.getESDSData(trackId + 1));
	
					stopAtom(outMP4, context, Base64.split(27-(-20), ""), esdsStart);
	
					stopAtom(outMP4, context, boxName, boxStart);
				}
				else if (track.getSampleType() == 2)
				{
					// MP3 and Speex entries carry no nested configuration atom, only the
					// sample-entry bytes.
					QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3)codecConfig;
					
					String boxName = JSON.copyValueOf("", -49-(-57));
					long boxStart = startAtom(outMP4, context);
					
					outMP4.write(BufferUtils.intToByteArray(0));
					outMP4.write(BufferUtils.intToByteArray(0, 2));
					outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));
					
					// Sound Sample Entry Box V0
					outMP4.write(codecConfigMP3.getBytes());
					
					stopAtom(outMP4, context, boxName, boxStart);
				}
				else if (track.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex)codecConfig;
					
					String boxName = Base64.split(605/153, "");
					long boxStart = startAtom(outMP4, context);
					
					outMP4.write(BufferUtils.intToByteArray(0));
					outMP4.write(BufferUtils.intToByteArray(0, 2));
					outMP4.write(BufferUtils.intToByteArray(codecConfigCtr + 1, 2));
					
					// Sound Sample Entry Box V0
					outMP4.write(codecConfigSpeex.getBytes());
					
					stopAtom(outMP4, context, boxName, boxStart);
				}
				
				// Built entries advance the index. A sample type that matches no branch also
				// advances it but writes nothing.
				codecConfigCtr++;
			}
	
			stopAtom(outMP4, context, Base64.split(117+119, ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", -33-50)+""+context.getOutPath()+""+Base64.split(53*29, ""), e);
		}
	}
	
	/**
	 * Writes the time-to-sample table. Its 8-byte entries of sample count and sample duration are
	 * kept in blocks by track.getSTTS(). Blocks from the old file come first, because
	 * loadForAppendParseSTBL inserts them at indexes 0 upward. The entry count is items plus
	 * appended entries plus any entry added here.
	 */
	public static void writeAtomSTTS(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			QTWriterContextTrackSTTS stts = track.getSTTS();
			int blockCnt = 0;
			byte[] extra = null;
			int extraCnt = 0;
			// When appending, the old part of the track may end before the old movie duration. The
			// gap is added to the last old sample, so that old track duration plus delta equals
			// the converted movie duration. Example: a movie duration of 10,000 at timescale 1000
			// with a track timescale of 90,000 gives 900,000; an old track duration of 897,000
			// gives a delta of 3,000. A negative gap counts as 0.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long sampleDuration = track.getAppendDuration();
				long newDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				
				long delta = newDuration - sampleDuration;
				if (delta < 0)
					delta = 0;
				
				if (delta > 0)
				{
					extra = stts.getBlock(stts.getAppendBlockCount()-1);
					
					// The last entry of the last old block starts at byte (entryCnt - 1) * 8.
					int entryCnt = extra.length / 8;
					
					long frameCnt = BufferUtils.byteArrayToLong(extra,(entryCnt-1)<<3,4);
					long frameDuration = BufferUtils.byteArrayToLong(extra,((entryCnt-1)<<3)+4,4);
					
					// A last entry that covers several samples is split so that only the final
					// sample is lengthened. Example: (300, 3000) with delta 3000 becomes (299,
					// 3000) and (1, 6000), and extraCnt adds one to the count. A single-sample
					// entry just has its duration raised.
					if (frameCnt > 1)
					{
						extraCnt = 1;
						// The block is copied into an array 8 bytes longer to hold the new entry.
						byte[] newExtra = new byte[extra.length+8];
						System.arraycopy(extra, 0, newExtra, 0, extra.length);
						extra = newExtra;
						
						BufferUtils.longToByteArray(frameCnt-1,extra,((entryCnt-1)<<3)+0, 4);
						BufferUtils.longToByteArray(1,extra,(entryCnt<<3)+0, 4);
						BufferUtils.longToByteArray(frameDuration+delta,extra,(entryCnt<<3)+4, 4);
					}
					else
					{
						BufferUtils.longToByteArray(frameDuration+delta,extra,((entryCnt-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(180/36, "")+""+context.getOutPath()+""+Base64.split(5-(-37), "")+""+sampleDuration+""+newDuration+""+delta+""+track.getTrackType());
			}
			
			int entryCnt = stts.getItemCount()+stts.getAppendCount()+extraCnt;
			
			if (entryCnt > 0)
			{
				// entry count
				outMP4.write(BufferUtils.intToByteArray(entryCnt));
	
				blockCnt = stts.getBlockCount();
				int appendBlockCnt = stts.getAppendBlockCount();
				// The extended block takes the place of the last old block at its index. All other
				// non-null blocks are written as stored.
				for (int i = 0; i < blockCnt; i++)
				{
					byte[] b = stts.getBlock(i);
					if (b != null)
					{
						if (extra != null && i == appendBlockCnt-1)
							outMP4.write(extra);
						else
							outMP4.write(b);
					}
				}
			}
			else
			{
				// entry count
				outMP4.write(BufferUtils.intToByteArray(0));
			}
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 25+48), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(116/37, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 38-(-22)), e);
		}
	}
	
	/**
	 * Writes the sample-to-chunk table. The entry count is written in every case, followed by each
	 * non-null block in order, with old-file blocks first when appending.
	 */
	public static void writeAtomSTSC(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			int blockCnt = 0;
			
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int entryCnt = stsc.getItemCount() + stsc.getAppendCount();
			
			outMP4.write(BufferUtils.intToByteArray(entryCnt));
			
			if (entryCnt > 0)
			{
				blockCnt = stsc.getBlockCount();
				for (int i = 0; i < blockCnt; i++)
				{
					byte[] b = stsc.getBlock(i);
					if (b != null)
						outMP4.write(b);
				}
			}
	
			stopAtom(outMP4, context, JSON.copyValueOf("", -6-(-28)), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(852/169, "")+""+context.getOutPath()+""+Base64.split(234/63, ""), e);
		}
	}
	
	/**
	 * Writes the sample size table. If loadForAppendParseSTBL found that the old file's single
	 * shared size cannot be kept (isAppendNeedToExpand), the shared size field becomes 0 and that
	 * size is written once per old sample, ahead of the new per-sample entries. Otherwise the
	 * count is items plus appended entries, and the stored blocks are written as they are.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			int blockCnt = 0;
			long fixedSize = 0;
			int entryCnt = 0;
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				
				byte[] b = new byte[0x4000]; // 4096 entries * 4 bytes
				
				fixedSize = 0;
				entryCnt = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				// sample size
				outMP4.write(BufferUtils.intToByteArray((int)fixedSize));
				// entry count
				outMP4.write(BufferUtils.intToByteArray(entryCnt));
				
				long appendFixedSize = stsz.getAppendSampleSize();
				// Fills the whole buffer once with the old shared size; the loop writes at most
				// 4096 entries per round. Example: 10,000 old samples go out as 4096, 4096 and
				// 1808 entries.
				for(int i=0;i<0x1000;i++)
					BufferUtils.longToByteArray(appendFixedSize,b,i<<2,4);
				int maxEntries = 0x1000;
				long samplesLeftToWrite = track.getAppendSampleCount();
				do
				{
					long samplesToWriteThisRound = samplesLeftToWrite;
					if (samplesToWriteThisRound > maxEntries)
						samplesToWriteThisRound = maxEntries;
					
					outMP4.write(b, 0, (int)(samplesToWriteThisRound*4));
					
					samplesLeftToWrite -= samplesToWriteThisRound;
				}while(samplesLeftToWrite > 0);
				
				// In this case no old-file blocks were registered, so these blocks hold only new
				// samples and follow the expanded old entries.
				blockCnt = stsz.getBlockCount();
				for (int i = 0; i < blockCnt; i++)
				{
					b = stsz.getBlock(i);
					if (b != null)
						outMP4.write(b);
				}
			}
			else
			{
				boolean isAllSameSize = false;
				entryCnt = stsz.getItemCount() + stsz.getAppendCount();
				fixedSize = 0;
				
				if (isAllSameSize)
				{
					fixedSize = stsz.getFixedSize();
					entryCnt = 0;
				}
				
				// sample size
				outMP4.write(BufferUtils.intToByteArray((int)fixedSize));
				// entry count
				outMP4.write(BufferUtils.intToByteArray(entryCnt));
				
				if (entryCnt > 0)
				{
					blockCnt = stsz.getBlockCount();
					for (int i = 0; i < blockCnt; i++)
					{
						byte[] b = stsz.getBlock(i);
						if (b != null)
							outMP4.write(b);
					}
				}
			}
	
			stopAtom(outMP4, context, Base64.split(911/153, ""), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 31+31)+""+context.getOutPath()+""+Base64.split(47+38, ""), e);
		}
	}
	
	/**
	 * Writes the chunk offset table from the blocks kept by track.getSTCO(), with a count of items
	 * plus appended entries.
	 */
	public static void writeAtomSTCO(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			boolean is64Bit = true;
			
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			boolean needToConvert = false;
			// needToConvert is true only when appending to a file whose old chunk offsets were
			// 32-bit.
			if (context.isAppend() && !stco.isAppend64Bit())
				needToConvert = true;
			int blockCnt = 0;
			
			int entryCnt = stco.getItemCount()+stco.getAppendCount();
			
			// entry count
			outMP4.write(BufferUtils.intToByteArray(entryCnt));
			
			if (entryCnt > 0)
			{
				blockCnt = stco.getBlockCount();
				for (int i = 0; i < blockCnt; i++)
				{
					byte[] b = stco.getBlock(i);
					if (b != null)
					{
						// widen 32-bit chunk offsets of the appended file to 64-bit
						if (needToConvert && i < stco.getAppendBlockCount())
						{
							// Each 4-byte offset becomes an 8-byte offset with the same value.
							// Example: a 12-byte block of 3 entries becomes 24 bytes.
							int entries = b.length/4;
							byte[] n = new byte[entries*8];
							
							for (int e = 0;e<entries;e++)
							{
								long value = BufferUtils.byteArrayToLong(b,e<<2,4);
								BufferUtils.longToByteArray(value,n,e<<3,8);
							}
							
							outMP4.write(n);
						}
						else
						{
							outMP4.write(b);
						}
					}
				}
			}
	
			stopAtom(outMP4, context, is64Bit?JSON.copyValueOf("", -1-(-41)):JSON.copyValueOf("", 43*7), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 884/142)+""+context.getOutPath()+""+JSON.copyValueOf("", 63-6), e);
		}
	}
	
	// Note: Only called on video tracks
	public static void writeAtomSTSS(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		// Writes the sync sample table: the entry count, then every non-null block kept by
		// track.getSTSS(), old-file blocks first.
		try
		{
			long atomDataStart = startAtom(outMP4, context);
	
			// version flags
			outMP4.write(0);
			outMP4.write(BufferUtils.intToByteArray(0, 3));
	
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int blockCnt = 0;
			
			int entryCnt = stss.getItemCount() + stss.getAppendCount();
			
			// entry count
			outMP4.write(BufferUtils.intToByteArray(entryCnt));
	
			if (entryCnt > 0)
			{
				blockCnt = stss.getBlockCount();
				for (int i = 0; i < blockCnt; i++)
				{
					byte[] b = stss.getBlock(i);
					if (b != null)
						outMP4.write(b);
				}
			}
	
			stopAtom(outMP4, context, JSON.copyValueOf("", 1189/252), atomDataStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(-12-2, "")+""+context.getOutPath()+""+Base64.split(805/191, ""), e);
		}
	}
	
	/**
	 * Writes the composition offset table only when the old file contributed entries or some new
	 * offset is non-zero. Otherwise no atom is written at all.
	 */
	public static void writeAtomCTTS(RandomAccessFile outMP4, QTWriterContext context, QTWriterContextTrack track)
	{		
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long atomDataStart = startAtom(outMP4, context);
		
				int blockCnt = 0;
				
				int entryCnt = ctts.getItemCount() + ctts.getAppendCount();
				
				track.getSTTS();
				
				boolean needToAddEntry = false;
				// When appending to a file that had no such table but has samples, a leading entry
				// (old sample count, offset 0) is added. This gives the old samples a zero offset
				// and lines the new entries up with the samples after them. Example: 250 old
				// samples give 8 bytes holding 250 and then 0.
				if (context.isAppend())
				{
					if (ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
						needToAddEntry = true;
				}
				
				if (needToAddEntry)
					entryCnt++;
				
				// version flags and entry count
				outMP4.write(BufferUtils.longToByteArray(entryCnt));
		
				if (entryCnt > 0)
				{
					if (needToAddEntry)
					{
						byte[] b = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(),b,0,4);
						outMP4.write(b);
					}
					
					blockCnt = ctts.getBlockCount();
					for (int i = 0; i < blockCnt; i++)
					{
						byte[] b = ctts.getBlock(i);
						if (b != null)
							outMP4.write(b);
					}
					
				}
		
				stopAtom(outMP4, context, Base64.split(48-(-29), ""), atomDataStart);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 112+73)+""+context.getOutPath()+""+JSON.copyValueOf("", 49*11), e);
		}
	}
	
	/**
	 * Walks the child atoms of a sample table atom in the copied movie data, starting at the
	 * current position, until maxLength data bytes are used up, and loads the old tables into the
	 * track. Each branch acts only in its own phase, then seeks back to just after the child's
	 * header, so skipBytesLong at the bottom lands on the next child. Most tables are not copied
	 * into memory: insertBlock records an offset and byte length in inMP4 for blocks of at most
	 * 4096 entries. Returns false only if an exception was caught.
	 */
	public static boolean loadForAppendParseSTBL(int parseTemp, RandomAccessFile inMP4, long maxLength, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long startLoc = 0L;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(inMP4);
				if (atom == null)
					break;
				// startLoc and nextAtomLoc count bytes from the first child, so the loop stops
				// once the children cover maxLength.
				long nextAtomLoc = startLoc + atom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", -35-(-23))+""+track.getContext().getOutPath()+""+Base64.split(41+16, "")+""+atom.toString());
				
				if (atom.getType().equals(Base64.split(19+35, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = inMP4.getFilePointer();
						
						// Skips the 4 bytes of version/flags to read the 32-bit entry count.
						inMP4.seek(filePointer+4);
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						long numItems = BufferUtils.byteArrayToLong(b,0,4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(58+101, "")+""+track.getContext().getOutPath()+""+Base64.split(81-37, "")+""+numItems);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int MAX_ENTRIES_PER_BLOCK = 0x1000;
						int ENTRY_SIZE = 8;
						
						int numBlocks = 0;
						long entryTotal = 0;
						long numEntriesLeftToRead = numItems;
						// Block offsets are computed from entriesStart because readFully below
						// moves the pointer. The branches that only record offsets can use
						// getFilePointer, which does not move in their loops.
						long entriesStart = inMP4.getFilePointer();
						
						byte[] entries = new byte[MAX_ENTRIES_PER_BLOCK*ENTRY_SIZE];
						long totalSampleCount = 0;
						
						// Example: 10,000 entries give blocks of 4096, 4096 and 1808 entries at
						// entriesStart, +32,768 and +65,536. With 0 entries the do-while still
						// runs once and inserts an empty block.
						do
						{
							int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
							if (numEntriesLeftToRead < numEntriesThisBlock)
								numEntriesThisBlock = (int)numEntriesLeftToRead;
							
							stts.insertBlock(numBlocks, Base64.split(-20-53, ""), entriesStart+entryTotal*ENTRY_SIZE, numEntriesThisBlock*ENTRY_SIZE);
						
							inMP4.readFully(entries,0,numEntriesThisBlock*ENTRY_SIZE);
							
							// sum the sample counts of all entries
							for(int i=0;i<numEntriesThisBlock;i++)
								totalSampleCount += BufferUtils.byteArrayToLong(entries,i<<3,4);
							
							entryTotal += numEntriesThisBlock;
							
							numEntriesLeftToRead -= numEntriesThisBlock;
							
							numBlocks += 1;
							
						}while(numEntriesLeftToRead > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 59*11)+""+track.getContext().getOutPath()+""+Base64.split(-19-28, "")+""+totalSampleCount);
						
						// The summed count is the old sample total. writeAtomSTTS, writeAtomSTSZ,
						// writeAtomCTTS and the chunk count in loadForAppendParseMOOV all use it.
						track.setAppendSampleCount(totalSampleCount);
						stts.setAppendCount((int) entryTotal);
						stts.setAppendBlockCount(numBlocks);
						
						inMP4.seek(filePointer);
					}
				}
				else if (atom.getType().equals(Base64.split(8-41, "")))
				{
					if (parseTemp == PARSETEMP_CLOSE)
					{
						long filePointer = inMP4.getFilePointer();
						
						inMP4.seek(filePointer+4);
						
						byte[] b = new byte[4];
						
						inMP4.readFully(b);
						long numItems = BufferUtils.byteArrayToLong(b,0,4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(51*21, "")+""+track.getContext().getOutPath()+""+Base64.split(227/49, "")+""+numItems);
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						
						int MAX_ENTRIES_PER_BLOCK = 0x1000;
						int numBlocks = 0;
						long entryTotal = 0;
						long numEntriesLeftToRead = numItems;
						do
						{
							int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
							if (numEntriesLeftToRead < numEntriesThisBlock)
								numEntriesThisBlock = (int)numEntriesLeftToRead;
							
							// Nothing is read in this loop, so getFilePointer stays at the first
							// entry and entryTotal * 4 gives each block's start.
							stss.insertBlock(numBlocks, Base64.split(-15-27, ""), inMP4.getFilePointer()+entryTotal*4, numEntriesThisBlock*4);
						
							entryTotal += numEntriesThisBlock;
							
							numEntriesLeftToRead -= numEntriesThisBlock;
							
							numBlocks += 1;
							
						}while(numEntriesLeftToRead > 0);
						
						stss.setAppendCount((int) entryTotal);
						stss.setAppendBlockCount(numBlocks);
						
						inMP4.seek(filePointer);				
					}
				}
				else if (atom.getType().equals(Base64.split(97/31, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						// Parses the stored sample descriptions into codec configs, in file order.
						// Each entry is rebuilt as full bytes (4-byte size, 4-byte type, then
						// data) so the config classes get whole entries. An entry whose data size
						// exceeds the table's data size stops the loop.
						long filePointer = inMP4.getFilePointer();
						
						int sizeSoFar = 0;
						
						inMP4.seek(filePointer+4);
						sizeSoFar += 4;
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						sizeSoFar += 4;
						
						int sampleCount = BufferUtils.byteArrayToInt(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 52+89)+""+track.getContext().getOutPath()+""+Base64.split(-27-(-3), "")+""+sampleCount);
						for(int i=0;i<sampleCount;i++)
						{
							QTAtom sampleAtom = QTUtils.readAtomHeader(inMP4);
							if (sampleAtom == null)
								break;
							
							sizeSoFar += sampleAtom.getHeaderSize();
							
							QTWriterTrackCodecConfig codecConfig = null;
							boolean setRewindOnError = true;
							
							int sampleDataSize = (int)sampleAtom.getDataSize();
							
							if(sampleDataSize > atom.getDataSize())
								break;
							
							byte[] sampleData = new byte[sampleDataSize+8];
							BufferUtils.longToByteArray(sampleDataSize+8, sampleData, 0, 4);
							System.arraycopy(sampleAtom.getType().getBytes(),
									0, sampleData, 4, 4);
							inMP4.readFully(sampleData,8,sampleDataSize);

							String sampleType = sampleAtom.getType();
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 53-60)+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 107-80)+""+sampleType);
							
							if (sampleType.equals(Base64.split(-32-(-33), "")))
							{
								codecConfig = new QTWriterCodecConfigH264();
								if (codecConfig.parse(sampleData) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								// Only the first description sets the track's sample type, using
								// the same numbers that writeAtomSTSD switches on.
								if (i == 0)
									track.setSampleType(0);
							}
							else if (sampleType.equals(JSON.copyValueOf("", 33-56)) || sampleType.equals(JSON.copyValueOf("", 504/82)))
							{
								codecConfig = new QTWriterCodecConfigH264();
								if (codecConfig.parse(sampleData) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(6);
							}
							else if (sampleType.equals(JSON.copyValueOf("", 21*61)))
							{
								codecConfig = new QTWriterCodecConfigAAC();
								if (codecConfig.parse(sampleData) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(1);
							}
							else if (sampleType.equals(JSON.copyValueOf("", -52-52)))
							{
								codecConfig = new QTWriterCodecConfigMP3();
								if (codecConfig.parse(sampleData) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(2);
							}
							else if (sampleType.equals(Base64.split(234/70, "")))
							{
								codecConfig = new QTWriterTrackCodecConfigData();
								if (codecConfig.parse(sampleData) > 0)
								{
									((QTWriterTrackCodecConfigData)codecConfig).addDataType(sampleType);
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(3);
							}
							else if (sampleType.equals(Base64.split(51+66, "")))
							{
								codecConfig = new QTWriterTrackCodecConfigData();
								if (codecConfig.parse(sampleData) > 0)
								{
									((QTWriterTrackCodecConfigData)codecConfig).addDataType(sampleType);
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(4);
							}
							else if (sampleType.equals(Base64.split(124+75, "")))
							{
								codecConfig = new QTWriterCodecConfigSpeex();
								if (codecConfig.parse(sampleData) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									setRewindOnError = false;
								}
								
								if (i == 0)
									track.setSampleType(5);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(153/37, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", -8-6)+""+sampleType);
							}
							
							// keep unparsed sample descriptions as raw bytes
							if (setRewindOnError)
							{
								// setRewindOnError stays true both for an unknown type and when
								// parse returns 0 or less, so either case keeps the raw bytes.
								codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(sampleData);
								track.addCodecConfig(codecConfig, false);
							}
							
							if (sizeSoFar >= atom.getDataSize())
								break;
						}
						
						inMP4.seek(filePointer);
						
						// For data tracks, neighbouring data configs are folded in pairs when
						// their first types differ. Traced: [a, b] becomes one config with types
						// [a, b]; [a, a] stays two configs; [a, b, c] becomes [a+b, c]. Non-data
						// configs are added as they are met. writeAtomSTSD then writes one entry
						// per type of each folded config.
						if (track.getSampleType() == 3 || track.getSampleType() == 4 && track.getCodecConfigs().size() > 0)
						{
							QTWriterTrackCodecConfigData lastCodecConfigData = null;
							QTWriterTrackCodecConfigData currentCodecConfigData = null;
							
							List<QTWriterTrackCodecConfig> sampleDescriptions = new ArrayList<QTWriterTrackCodecConfig>();
							for(QTWriterTrackCodecConfig codecConfig:track.getCodecConfigs())
							{
								if (codecConfig instanceof QTWriterTrackCodecConfigData)
								{
									currentCodecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
									if (lastCodecConfigData != null)
									{
										String dataType = currentCodecConfigData.getDataTypes().get(0);
										String lastDataType = lastCodecConfigData.getDataTypes().get(0);
										if (!dataType.equals(lastDataType))
										{
											lastCodecConfigData.addDataType(dataType);
											currentCodecConfigData = null;
										}
										
										sampleDescriptions.add(lastCodecConfigData);
									}
									
									lastCodecConfigData = currentCodecConfigData;
								}
								else
								{
									sampleDescriptions.add(codecConfig);
								}
							}
							
							if (lastCodecConfigData != null)
							{
								if (currentCodecConfigData != null && lastCodecConfigData.equals(currentCodecConfigData))
								{
									sampleDescriptions.add(currentCodecConfigData);
								}
							}
							
							track.setCodecConfigs(sampleDescriptions);
						}
					}
				}
				else if (atom.getType().equals(JSON.copyValueOf("", 62-57)))
				{
					// A non-zero first field means that the old file gave every sample the same
					// size and has no per-sample entries. If the new part also uses one size and
					// it matches, nothing more is needed; otherwise setAppendNeedToExpand makes
					// writeAtomSTSZ write the old sizes out one by one. The entry count is read,
					// and entries are registered as blocks, only when the field is 0.
					if (parseTemp == PARSETEMP_CLOSE)
					{
						long loc = inMP4.getFilePointer();
						
						inMP4.seek(loc+4);
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						long sizeEntries = 0L;
						long itemCount = 0L;

						sizeEntries = BufferUtils.byteArrayToLong(b, 0, 4);

						if (sizeEntries == 0)
						{
							inMP4.readFully(b);
							itemCount = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(33*53, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", -9-63)+""+itemCount+""+sizeEntries);
						
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						if (sizeEntries != 0)
						{
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != sizeEntries)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							stsz.setIsAllSameSize(false);
							int MAX_ENTRIES_PER_BLOCK = 0x1000;
							int numBlocks = 0;
							long entryTotal = 0;
							
							long numEntriesLeftToRead = itemCount;
							
							do
							{
								int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
								if (numEntriesLeftToRead < numEntriesThisBlock)
									numEntriesThisBlock = (int)numEntriesLeftToRead;
								
								stsz.insertBlock(numBlocks, JSON.copyValueOf("", 552/175), inMP4.getFilePointer() + (entryTotal*4), numEntriesThisBlock*4);
							
								entryTotal += numEntriesThisBlock;
								
								numEntriesLeftToRead -= numEntriesThisBlock;
								
								numBlocks += 1;
								
							}while(numEntriesLeftToRead > 0);
							
							stsz.setAppendCount((int) entryTotal);
							stsz.setAppendBlockCount(numBlocks);
						}
						
						inMP4.seek(loc);
					}
				}
				else if (atom.getType().equals(JSON.copyValueOf("", -1-32)))
				{
					// Registers the old composition offset entries, 8 bytes each, as blocks. Their
					// presence makes writeAtomCTTS write the table even when all new offsets are
					// zero.
					if (parseTemp == PARSETEMP_CLOSE)
					{
						long filePointer = inMP4.getFilePointer();
						
						inMP4.seek(filePointer+4);
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(50-(-47), "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 45*25)+""+numItems);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						
						int MAX_ENTRIES_PER_BLOCK = 0x1000;
						int numBlocks = 0;
						long entryTotal = 0;
						long numEntriesLeftToRead = numItems;
						do
						{
							int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
							if (numEntriesLeftToRead < numEntriesThisBlock)
								numEntriesThisBlock = (int)numEntriesLeftToRead;
							
							ctts.insertBlock(numBlocks, JSON.copyValueOf("", 615/148), inMP4.getFilePointer()+entryTotal*8, numEntriesThisBlock*8);
						
							entryTotal += numEntriesThisBlock;
							
							numEntriesLeftToRead -= numEntriesThisBlock;
							
							numBlocks += 1;
							
						}while(numEntriesLeftToRead > 0);
						
						ctts.setAppendCount((int) entryTotal);
						ctts.setAppendBlockCount(numBlocks);
							
						inMP4.seek(filePointer);
					}
										
				}
				else if (atom.getType().equals(JSON.copyValueOf("", 519/133)))
				{
					// Reads the old sample-to-chunk entries, 12 bytes each, to find how many
					// samples all but the last entry cover. Each entry covers (next first chunk -
					// its first chunk) * its samples per chunk. Example: (1,10), (5,8), (9,12)
					// give 4*10 + 4*8 = 72, with 12 as the last samples per chunk and 9 as the
					// last first chunk. loadForAppendParseMOOV works out the remaining chunks from
					// these.
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = inMP4.getFilePointer();
			
						inMP4.seek(filePointer+4);
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						long numItems = BufferUtils.byteArrayToLong(b,0,4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(49*9, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 306/92)+""+numItems);
						
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int MAX_ENTRIES_PER_BLOCK = 0x1000;
						int ENTRY_SIZE = 12;
						
						int numBlocks = 0;
						long entryTotal = 0;
						long numEntriesLeftToRead = numItems;
						long totalSamplesAccountedForInStscBlock = 0;
						long lastSamplesPerChunk = -1;
						long lastFirstChunk = -1;
						long entriesStart = inMP4.getFilePointer();
						
						byte[] chunks = new byte[MOOVCOPYBUFFERSIZE];
						
						do
						{
							int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
							if (numEntriesLeftToRead < numEntriesThisBlock)
								numEntriesThisBlock = (int)numEntriesLeftToRead;
							
							stsc.insertBlock(numBlocks, JSON.copyValueOf("", 13*11), entriesStart+entryTotal*ENTRY_SIZE, numEntriesThisBlock*ENTRY_SIZE);
						
							inMP4.readFully(chunks,0,numEntriesThisBlock*ENTRY_SIZE);
							
							for(int i=0;i<numEntriesThisBlock;i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(chunks,i*ENTRY_SIZE,4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(chunks,(i*ENTRY_SIZE)+4,4);
								if (lastFirstChunk != -1)
									totalSamplesAccountedForInStscBlock += (firstChunk - lastFirstChunk) * lastSamplesPerChunk; 
								lastSamplesPerChunk = samplesPerChunk;
								lastFirstChunk = firstChunk;
							}
							
							entryTotal += numEntriesThisBlock;
							
							numEntriesLeftToRead -= numEntriesThisBlock;
							
							numBlocks += 1;
							
						}while(numEntriesLeftToRead > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", -8-(-6))+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 25*47)+""+totalSamplesAccountedForInStscBlock);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(47+37, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 69+119)+""+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(44-(-45), "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 49*11)+""+lastFirstChunk);
						
						stsc.setAppendCount((int) entryTotal);
						stsc.setAppendBlockCount(numBlocks);
						
						stsc.setAppendSamplesAccountedFor(totalSamplesAccountedForInStscBlock);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						
						inMP4.seek(filePointer);
					}
				}
				else if (atom.getType().equals(JSON.copyValueOf("", 100-52)) || atom.getType().equals(JSON.copyValueOf("", 116-113)))
				{
					// Two types are accepted; is64Bit records whether the type is the one compared
					// here, and writeAtomSTCO widens old blocks when it is false.
					boolean is64Bit = atom.getType().equals(JSON.copyValueOf("", 56-(-35)));
					
					if (parseTemp == PARSETEMP_CLOSE)
					{
						long filePointer = inMP4.getFilePointer();
						
						inMP4.seek(filePointer+4);
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						
						QTWriterContextTrackSTCO stco = track.getSTCO();
			
						long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(11*35, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", -18-30)+""+numItems);
			
						
						int MAX_ENTRIES_PER_BLOCK = 0x1000;
						int numBlocks = 0;
						long entryTotal = 0;
						long numEntriesLeftToRead = numItems;
						do
						{
							int numEntriesThisBlock = MAX_ENTRIES_PER_BLOCK;
							if (numEntriesLeftToRead < numEntriesThisBlock)
								numEntriesThisBlock = (int)numEntriesLeftToRead;
							
							stco.insertBlock(numBlocks, JSON.copyValueOf("", 19-59), inMP4.getFilePointer()+entryTotal*8, numEntriesThisBlock*8);
						
							entryTotal += numEntriesThisBlock;
							
							numEntriesLeftToRead -= numEntriesThisBlock;
							
							numBlocks += 1;
							
						}while(numEntriesLeftToRead > 0);
						
						stco.setAppendCount((int) entryTotal);
						stco.setAppendBlockCount(numBlocks);
						
						stco.setAppend64Bit(is64Bit);
							
						inMP4.seek(filePointer);
					}
				}
				
				QTUtils.skipBytesLong(inMP4, atom.getDataSize());
				startLoc = nextAtomLoc + atom.getDataSize();
			}while(startLoc < maxLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(-47-(-2), "")+""+track.getContext().getOutPath()+""+Base64.split(7+118, ""), e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Walks the children of a media information atom. Four types are passed over, and one is
	 * handed to loadForAppendParseSTBL with its data size as the limit. The pointer is restored
	 * after that call, so skipBytesLong moves past exactly that child whatever the nested parse
	 * read.
	 */
	public static boolean loadForAppendParseMINF(int parseTemp, RandomAccessFile inMP4, long maxLength, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long startLoc = 0L;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(inMP4);
				if (atom == null)
					break;
				long nextAtomLoc = startLoc + atom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(-53-(-48), "")+""+track.getContext().getOutPath()+""+Base64.split(1196/226, "")+""+atom.toString());
				
				if (atom.getType().equals(JSON.copyValueOf("", 47*63))) {}
				else if (atom.getType().equals(JSON.copyValueOf("", 321/71))) {}
				else if (atom.getType().equals(JSON.copyValueOf("", 47-22))) {}
				else if (atom.getType().equals(JSON.copyValueOf("", 1597/236))) {}
				else if (atom.getType().equals(JSON.copyValueOf("", 8-10)))
				{
					long filePointer = inMP4.getFilePointer();
					
					loadForAppendParseSTBL(parseTemp, inMP4, atom.getDataSize(), track);
					inMP4.seek(filePointer);
				}
				
				QTUtils.skipBytesLong(inMP4, atom.getDataSize());
				startLoc = nextAtomLoc + atom.getDataSize();
			}while(startLoc < maxLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 1297/251)+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", -57-(-22)), e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Walks the children of a media atom. In the open phase, the media header gives the track's
	 * timescale and old duration, and the handler gives its type. One child type is passed over,
	 * and one is handed to loadForAppendParseMINF in both phases.
	 */
	public static boolean loadForAppendParseMDIA(int parseTemp, RandomAccessFile inMP4, long maxLength, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long startLoc = 0L;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(inMP4);
				if (atom == null)
					break;
				long nextAtomLoc = startLoc + atom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 853/142)+""+track.getContext().getOutPath()+""+Base64.split(59+78, "")+""+atom.toString());
				
				if (atom.getType().equals(JSON.copyValueOf("", 28+66)))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = inMP4.getFilePointer();
						byte[] b = new byte[8];
						
						long timescale = 0L;
						long duration = 0L;
						
						// Version 0 puts the timescale after 4 bytes of version/flags and two
						// 32-bit times, at offset 12. Version 1 puts it after two 64-bit times, at
						// offset 20, followed by a 64-bit duration. These offsets match what
						// writeAtomMDHD writes.
						int version = inMP4.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 15*37)+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 23*17)+""+version);
						if (version == 0)
						{
							inMP4.seek(filePointer+4+8);	// 32-bit creation time
							inMP4.readFully(b, 0, 4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							inMP4.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							inMP4.seek(filePointer+4+16);	// 64-bit creation time
							inMP4.readFully(b, 0, 4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							inMP4.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(85+62, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 35-20)+""+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(29*15, "")+""+track.getContext().getOutPath()+""+Base64.split(-32-(-29), "")+""+duration);
						
						// The old duration is in the track's timescale; writeAtomSTTS compares it
						// with the movie duration converted to that scale.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						inMP4.seek(filePointer);
					}
				}
				else if (atom.getType().equals(Base64.split(23*33, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = inMP4.getFilePointer();
						
						inMP4.seek(filePointer+8); // skip version flags and pre defined
						
						byte[] b = new byte[4];
						inMP4.readFully(b);
						
						String handler = BufferUtils.byteArrayToString(b);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(87+92, "")+""+track.getContext().getOutPath()+""+Base64.split(51-(-51), "")+""+handler);
						
						// Handler types map back to the type numbers that writeAtomMDIAHDLR and
						// writeTracks use. An unknown handler leaves the type as it was, and
						// loadForAppendParseMOOV skips tracks whose type is still -1.
						if (handler.equals(JSON.copyValueOf("", 121+84)))
							track.setTrackType(1);
						else if (handler.equals(Base64.split(679/225, "")))
							track.setTrackType(0);
						else if (handler.equals(Base64.split(1177/182, "")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+JSON.copyValueOf("", 54-(-46))+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 779/193)+""+handler);
						
						inMP4.seek(filePointer);
					}
				}
				else if (atom.getType().equals(JSON.copyValueOf("", 4-(-42))))
				{
					
				}
				else if (atom.getType().equals(JSON.copyValueOf("", -56-(-2))))
				{
					long filePointer = inMP4.getFilePointer();
					
					loadForAppendParseMINF(parseTemp, inMP4, atom.getDataSize(), track);
					inMP4.seek(filePointer);
				}
				
				QTUtils.skipBytesLong(inMP4, atom.getDataSize());
				startLoc = nextAtomLoc + atom.getDataSize();
			}while(startLoc < maxLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(24-(-61), "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 107-45), e);
			result = false;
		}
	
		return result;
	}
	
	/**
	 * Walks the children of a track atom. In the open phase, the track header gives width and
	 * height; one child type is handed to loadForAppendParseMDIA in both phases.
	 */
	public static boolean loadForAppendParseTRAK(int parseTemp, RandomAccessFile inMP4, long maxLength, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long startLoc = 0L;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(inMP4);
				if (atom == null)
					break;
				long nextAtomLoc = startLoc + atom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(6-54, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 3-28)+""+atom.toString());
				
				if (atom.getType().equals(Base64.split(43*43, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = inMP4.getFilePointer();
						
						int version = inMP4.read() & 0xff;
						// The width follows version/flags, two times, the track id and reserved
						// word, the duration, 8 reserved bytes, layer/group/volume/reserved, and
						// the 36-byte matrix. That is 76 bytes in version 0 and 88 in version 1,
						// the layout writeAtomTKHD writes.
						if (version == 0)
							inMP4.seek(filePointer+4+8+8+4+8+8+36);		// 32-bit creation time
						else
							inMP4.seek(filePointer+4+16+8+8+8+8+36);	// 64-bit creation time
						byte[] b = new byte[4];
	
						inMP4.readFully(b);
						// 16.16 fixed point: shifting right by 16 keeps the whole part, so
						// 0x05000000 gives 1280. Zero sizes, as written for non-video tracks,
						// leave the track's values untouched.
						long width = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
						inMP4.readFully(b);
						long height = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
						
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(53-(-46), "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", -5+49)+""+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(594/196, "")+""+track.getContext().getOutPath()+""+Base64.split(45+18, "")+""+height);
						
						inMP4.seek(filePointer);
					}
				}
				else if (atom.getType().equals(JSON.copyValueOf("", 9+78)))
				{
					long filePointer = inMP4.getFilePointer();
					
					loadForAppendParseMDIA(parseTemp, inMP4, atom.getDataSize(), track);
					inMP4.seek(filePointer);
				}
				
				QTUtils.skipBytesLong(inMP4, atom.getDataSize());
				startLoc = nextAtomLoc + atom.getDataSize();
			}while(startLoc < maxLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(107-103, "")+""+track.getContext().getOutPath()+""+JSON.copyValueOf("", 17*27), e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Walks the children of the copied movie atom. In the open phase, the movie header gives the
	 * context's timescale and old duration. Each track atom becomes a new QTWriterContextTrack,
	 * which is parsed recursively and added to the context if a type was found. The track
	 * remembers where its atom lies in inMP4, so flushForAppend can revisit it in the close phase.
	 */
	public static boolean loadForAppendParseMOOV(int parseTemp, RandomAccessFile inMP4, long maxLength, QTWriterContext context)
	{
		boolean result = true;
		try
		{			
			long startLoc = 0L;
			do
			{
				// Taken before the header is read, so it is the track atom's own offset, header
				// included.
				long filePointer = inMP4.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(inMP4);
				if (atom == null)
					break;
				long nextAtomLoc = startLoc + atom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(33+61, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 6+108)+""+atom.toString());
				
				if (atom.getType().equals(Base64.split(836/134, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long mvhdLoc = inMP4.getFilePointer();
						byte[] b = new byte[8];
						
						long timescale = 0L;
						long duration = 0L;
						
						int version = inMP4.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(3*43, "")+""+context.getOutPath()+""+Base64.split(-44-20, "")+""+version);
						// Same offsets as in the media header: the timescale is at 12 in version
						// 0, and at 20, followed by a 64-bit duration, in version 1.
						if (version == 0)
						{
							inMP4.seek(mvhdLoc+4+8);	// 32-bit creation time
							inMP4.readFully(b, 0, 4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							inMP4.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							inMP4.seek(mvhdLoc+4+16);	// 64-bit creation time
							inMP4.readFully(b, 0, 4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							inMP4.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(9-4, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 43+70)+""+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+Base64.split(-25-52, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 26+85)+""+duration);
						
						context.setTimescale(timescale);
						context.setAppendDuration(duration);
						
						inMP4.seek(mvhdLoc);						
					}
				}
				else if(atom.getType().equals(JSON.copyValueOf("", 35*37)))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						QTWriterContextTrack newTrack = new QTWriterContextTrack(context,-1);
						
						// Records the track atom's offset in inMP4, its total size and its header
						// size; flushForAppend uses them to re-enter the same atom.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(JSON.copyValueOf("", 816/128),filePointer,(int)atom.getSize());
						trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						newTrack.setTrakAtomTmpItem(trakAtomTmpItem);
						
						filePointer = inMP4.getFilePointer();
						
						loadForAppendParseTRAK(parseTemp, inMP4, atom.getDataSize(), newTrack);
						
						inMP4.seek(filePointer);
						
						if (newTrack.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = newTrack.getSTSC();
							long appendSampleCount = newTrack.getAppendSampleCount();
							
							// The last sample-to-chunk entry repeats until the samples run out, so
							// its chunk count is the remaining samples divided by its samples per
							// chunk. Example: 96 samples, 72 accounted for and 12 per chunk give 2
							// chunks, and chunkCount = 9 + 2 - 1 = 10. A remainder is logged as a
							// warning and dropped by the integer division.
							long remainingSamplesTotal = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							long remainingChunks = remainingSamplesTotal / stsc.getAppendLastSamplesPerChunk();
							long lastSamplesPerChunk = stsc.getAppendLastSamplesPerChunk();
							if (remainingSamplesTotal != remainingChunks * lastSamplesPerChunk)
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(23+90, "")+""+context.getOutPath()+""+Base64.split(117+74, "")+""+remainingSamplesTotal+""+Base64.split(123-66, "")+""+remainingChunks+""+Base64.split(104-41, "")+""+stsc.getAppendLastSamplesPerChunk()+""+Base64.split(14-(-52), "")+""+appendSampleCount+""+JSON.copyValueOf("", 364/81)+""+stsc.getAppendSamplesAccountedFor());
							}
								
							long chunkCount = stsc.getAppendLastFirstChunk()+remainingChunks-1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 44-(-36))+""+context.getOutPath()+""+JSON.copyValueOf("", 65+19)+""+chunkCount);
							
							newTrack.setAppendChunkCount(chunkCount);
						
							context.addTrack(newTrack);
						}
					}
				}
				
				QTUtils.skipBytesLong(inMP4, atom.getDataSize());
				startLoc = nextAtomLoc + atom.getDataSize();
			}while(startLoc < maxLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 25*3)+""+context.getOutPath()+""+Base64.split(29*17, ""), e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Finishes the media data in the mode set by loadForAppend. Both paths call context.flush
	 * first, and both return true.
	 */
	public static boolean flush(RandomAccessFile outMP4, RandomAccessFile inMP4, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(outMP4, inMP4, context);
		else
			return flushForNew(outMP4, inMP4, context);
	}
	
	/**
	 * For a new file, after the context flushes, the media data atom opened by writeNewFileHeader
	 * is closed through the stack, so no other start may still be open.
	 */
	public static boolean flushForNew(RandomAccessFile outMP4, RandomAccessFile inMP4, QTWriterContext context)
	{
		context.flush(outMP4);
		writeStopMDAT(outMP4, context);
		return true;
	}
	
	/**
	 * For an append, this patches the old media data atom's size, then runs the close-phase parse
	 * over each track atom copied by loadForAppend to register its remaining old tables. It
	 * returns true even if a track fails; the failure is only logged.
	 */
	public static boolean flushForAppend(RandomAccessFile outMP4, RandomAccessFile inMP4, QTWriterContext context)
	{
		context.flush(outMP4);
		writeAppendMDAT(outMP4, context);
		
		for(QTWriterContextTrack track:context.getTracks())
		{
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if (trakAtomTmpItem != null)
			{
				try
				{
					// Starts just past the track atom's header with the atom's data size as the
					// limit, the same range the open phase covered.
					inMP4.seek(trakAtomTmpItem.getOffset()+trakAtomTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, inMP4, trakAtomTmpItem.getSize()-trakAtomTmpItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 699/160)+""+context.getOutPath()+""+JSON.copyValueOf("", 35*49), e);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Prepares outMP4, an existing file, for appending. It finds the top-level media data and
	 * movie atoms, copies the movie atom to the end of inMP4, parses the copy in the open phase,
	 * and cuts outMP4 back to the end of its media data so that new samples go there. The
	 * do/while(false) lets each check leave with break and result false; isAppend is set and true
	 * returned only after every step passes. inMP4 must be writable.
	 */
	public static boolean loadForAppend(RandomAccessFile outMP4, RandomAccessFile inMP4, QTWriterContext context)
	{
		boolean result = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		do
		{
			try
			{
				long fileSize = outMP4.length();
				
				// An empty file has no atoms to append to.
				if (fileSize == 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(162/38, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 50+53));
					break;
				}
				
				outMP4.seek(0L);
	
				QTAtom atom;
				int cnt = 0;
				
				// Reads top-level atoms until the end of the file. A negative data size, or
				// reading more than 100 atoms, ends the scan with whatever was found so far.
				do
				{
					atom = QTUtils.readAtomHeader(outMP4);
					if (atom==null)
						break;
				
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(""+JSON.copyValueOf("", 499/136)+""+context.getOutPath()+""+JSON.copyValueOf("", 49*29)+""+atom.toString());
	
					// If several atoms of one type exist, the last one found wins.
					if (atom.getType().equals(Base64.split(44-(-37), "")))
					{
						context.setMdatAppendOffset(atom.getOffset());
						context.setMdatAppendAtom(atom);
						mdatAtom = atom;
					}
					else if (atom.getType().equals(JSON.copyValueOf("", 57-45)))
					{
						context.setMoovAppendOffset(atom.getOffset());
						moovAtom = atom;
					}
					
					if (atom.getDataSize() < 0)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(27-(-38), "")+""+context.getOutPath()+""+JSON.copyValueOf("", 94+35)+""+atom.getDataSize());
						break;
					}
					
					cnt++;
					
					if (cnt > 100)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(15-(-9), "")+""+context.getOutPath()+""+Base64.split(25-(-37), "")+""+cnt);
						break;
					}
					
					QTUtils.skipBytesLong(outMP4, atom.getDataSize());
				}while(outMP4.getFilePointer() < fileSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(61*17, "")+""+context.getOutPath()+""+Base64.split(29+34, ""), e);
			}
	
			if (mdatAtom == null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+JSON.copyValueOf("", 841/215)+""+context.getOutPath()+""+JSON.copyValueOf("", 641/205));
				break;
			}
			
			if (moovAtom == null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(668/209, "")+""+context.getOutPath()+""+JSON.copyValueOf("", 686/128));
				break;
			}
			
			// Appending requires the movie atom to come after the media data; otherwise the append
			// is refused.
			if (context.isMoovAboveMDat())
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(-54-33, "")+""+context.getOutPath()+""+Base64.split(3+97, ""));
				break;
			}
						
			// The whole movie atom, header included; this many bytes are copied from its offset.
			long moovDataSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();

			try
			{
				outMP4.seek(moovAtom.getOffset());

				// copy moov atom from the existing file
				inMP4.seek(inMP4.length());

				byte[] b = new byte[8];

				// Before the copy an 8-byte tag is written: four bytes of a fixed string, then the
				// movie size in 32 bits. The copy starts at locMDAT and includes the movie atom's
				// own header, which is why parsing later begins headerSize bytes past locMDAT.
				System.arraycopy(JSON.copyValueOf("", -29-33).getBytes(), 0, b, 0, 4); // atom name

				BufferUtils.intToByteArray((int)moovDataSize, b,4,4);
				inMP4.write(b);

				long locMDAT = inMP4.getFilePointer();
				
				byte[] movieCopyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				int movieCopySize = 0;
				// Copies in pieces of at most 49,152 bytes, so a 100,000-byte atom goes as 49,152,
				// 49,152 and 1,696. moovDataSize reaches 0 only if every byte was copied, which
				// the check below relies on.
				do 
				{
					int copySize = (int)moovDataSize;
					if (copySize > movieCopyBuffer.length)
						copySize = movieCopyBuffer.length;
					
					outMP4.readFully(movieCopyBuffer, 0, copySize);
					inMP4.write(movieCopyBuffer, 0, copySize);
					moovDataSize -= copySize;
					movieCopySize += copySize;
					
				}while(moovDataSize > 0);
				
				// The tmp item records where the copy begins and how many bytes were copied, plus
				// the header size so parsing can start at the data.
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(Base64.split(72+76, ""),locMDAT,movieCopySize);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(moovAtomTmpItem);
				
				inMP4.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, inMP4, moovAtom.getDataSize(), context);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 212/41)+""+context.getOutPath()+""+Base64.split(507/87, ""), e);
			}
	
			try
			{
				// Leaves inMP4 positioned at its end, whatever the parse read.
				inMP4.seek(inMP4.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 60+72)+""+context.getOutPath()+""+Base64.split(29*57, ""), e);
			}
	
			// A copy that failed before finishing leaves moovDataSize above 0 and ends the append.
			if (moovDataSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+JSON.copyValueOf("", 10-(-47))+""+context.getOutPath()+""+JSON.copyValueOf("", 1331/201));
				break;
			}
	
			// Everything after the media data atom, including the old movie atom, is cut off, and
			// outMP4 is left positioned at the new end. Example: an atom at 40 with an 8-byte
			// header and 1,000,000 data bytes gives 1,000,048.
			long newFileSize = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
			long truncatedSize = 0L;
			
			try
			{
				outMP4.seek(newFileSize);
				outMP4.setLength(newFileSize);
				truncatedSize = outMP4.length();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+Base64.split(21*37, "")+""+context.getOutPath()+""+Base64.split(31-(-54), ""), e);
			}
			
			if (truncatedSize != newFileSize)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+JSON.copyValueOf("", 57*11)+""+context.getOutPath()+""+JSON.copyValueOf("", -24-10));
				break;
			}
			
			// From here on, flush takes the append path.
			context.setIsAppend(true);
			
			result = true;
			
		}while(false);
				
		return result;
	}
		

	/**
	 * Starts a new file with the file-type atom, then the empty atom that stopAtom may later reuse
	 * for a 16-byte header, then the open media data atom. The media data atom's start stays on
	 * the context stack until writeStopMDAT.
	 */
	public static void writeNewFileHeader(RandomAccessFile outMP4, QTWriterContext context)
	{		
		try
		{
			writeAtomFTYP(outMP4, context);
			writeAtomWIDE(outMP4, context);
			writeStartMDAT(outMP4, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", 25-23)+""+context.getOutPath()+""+JSON.copyValueOf("", 39*25), e);
		}
	}
	
	/**
	 * Writes one track atom for each context track of trackType that has at least one sample, in
	 * context order, and returns the next free zero-based id. Example: startTrackId 0 and two
	 * tracks of the type, one with no samples, write one track with header id 1 and return 1. The
	 * start/stop pairs must nest as written, because each stop pops the start its matching call
	 * pushed.
	 */
	public static int writeTracks(int startTrackId, RandomAccessFile outMP4, QTWriterContext context, int trackType)
	{
		int trackId=startTrackId;
		for(QTWriterContextTrack track:context.getTracks())
		{
			if (track.getTrackType() == trackType)
			{
				if (track.getTotalSampleCount()>0)
				{
					writeStartTRAK(outMP4, context, track);
			
					writeAtomTKHD(outMP4, context, track, trackId);
			
					writeStartMDIA(outMP4, context, track);
			
					writeAtomMDHD(outMP4, context, track);
			
					writeAtomMDIAHDLR(outMP4, context, track);
					
					writeStartMINF(outMP4, context, track);
			
					// Types outside 0 to 2 get no media header atom.
					switch(track.getTrackType())
					{
					case 0:
						writeAtomMINFVMHD(outMP4, context, track);
						break;
					case 1:
						writeAtomMINFSMHD(outMP4, context, track);
						break;
					case 2:
						writeAtomMINFNMHD(outMP4, context, track);
						break;
					}
			
					writeAtomMINFDINF(outMP4, context, track);
			
					writeStartSTBL(outMP4, context, track);
			
					writeAtomSTSD(outMP4, context, track, trackId);
			
					writeAtomSTTS(outMP4, context, track);
			
					writeAtomCTTS(outMP4, context, track);
					
					writeAtomSTSC(outMP4, context, track);
			
					writeAtomSTSZ(outMP4, context, track);
			
					// Every track gets all table atoms except the sync table, which is written
					// only for video tracks.
					writeAtomSTCO(outMP4, context, track);
			
					if (track.isVideo())
						writeAtomSTSS(outMP4, context, track);
			
					writeStopSTBL(outMP4, context, track);
				
					writeStopMINF(outMP4, context, track);
			
					writeStopMDIA(outMP4, context, track);
			
					writeStopTRAK(outMP4, context, track);
					
					trackId++;
				}
			}
		}
		
		return trackId;
	}
	
	/**
	 * Writes the whole movie atom: the movie header, then tracks grouped by type, with ids counted
	 * across the groups so they stay unique. Example: two video tracks and one audio track get
	 * header ids 1, 2 and 3. Afterwards a warning is logged if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile outMP4, QTWriterContext context)
	{
		try
		{
			int trackId=0;
			
			writeStartMOOV(outMP4, context);
			
			writeAtomMVHD(outMP4, context);
	
			// video, then audio, then data tracks
			trackId=writeTracks(trackId, outMP4, context, 0);
			trackId=writeTracks(trackId, outMP4, context, 1);
			trackId=writeTracks(trackId, outMP4, context, 2);
			
			writeStopMOOV(outMP4, context);
			
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(""+Base64.split(-46-19, "")+""+context.getOutPath()+""+JSON.copyValueOf("", -43-24));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(""+JSON.copyValueOf("", -29-18)+""+context.getOutPath()+""+JSON.copyValueOf("", 109-88), e);
		}
	}
		
	/**
	 * Passes the packet and track straight to
	 * QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] buf, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(buf, track);
	}
	
	/**
	 * Forwards to QTWriterCodecConfigAAC with a null last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Forwards to QTWriterCodecConfigH264's H.264 extractor with a null last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Forwards to QTWriterCodecConfigH264's H.265 extractor with a null last argument.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, timecode, null);
	}
}
