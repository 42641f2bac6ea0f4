/*
 * Parses a splice information table (table id 0xfc) from an MPEG-2 section. The constructor reads
 * the fixed header fields in stream order, builds a SpliceCommand subclass based on the command
 * type, and decodes the descriptor loop into a multimap keyed by tag. The order of reads must not
 * change, because each field is read from the current section position.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class SpliceInformationTable
{
	public final static int INVALID = -1;

	public static final int SIT_TABLE_ID = 0xfc;

	public int protocolVersion = -1;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = -1;
	public long ptsAdjustment = -1;
	public int cwIndex = -1;

	public SpliceCommand command = null;

	public MultiMap<Integer, Descriptor> spliceDescriptors = new MultiMap<Integer, Descriptor>();
	public int encryptedCRC = -1;

	public SpliceInformationTable(MPEG2Section section)
	{
		// Any other table id fails fast with IllegalArgumentException, before any bytes are
		// consumed.
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.split(-33 - -60, "") + section.getTableID() + Base64.split(43-51,"") + SIT_TABLE_ID);

		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.split(87-77,"") + section.getTableID());

		// skip the 3-byte section header
		section.skip(3);

		// protocol version
		protocolVersion = section.read();

		// encryption details
		int at = section.read();
		// Bit 7 flags encryption and bits 1–6 hold the algorithm. Example: at = 0x85 gives
		// encrypted = true and algorithm (0x04 >> 1) = 2.
		encryptedPacket = (at & 0x80) == 0x80;
		encryptionAlgorithm = (at & 0x7e) >> 1;
		// Bit 0 of the same byte is the 33rd bit of the PTS adjustment, moved above the 32 bits
		// that follow.
		ptsAdjustment = (long) (at & 0x01) << 32;
		int tmp = section.readInt(4, 0xffffffff);
		// The 0xffffffffL mask stops sign extension. For example, with tmp = -1 and the top bit
		// set, the result is 0x1FFFFFFFF (8589934591). Without the mask, every high bit would be
		// set.
		ptsAdjustment = ptsAdjustment | (tmp & 0xffffffffL);

		// control word
		cwIndex = section.read();

		// command details: tier (12 bits), then the command length (12 bits)
		int spliceCommandLen = section.readInt(3, 0xfff);
		int spliceCommandType = section.read();
		// With a zero length the command stays null, and toString leaves it out.
		if (spliceCommandLen > 0)
		{
			// The command bytes are copied into their own buffer, so a command parser that reads
			// too far gets a buffer underflow instead of reading descriptor bytes.
			ByteBuffer data = ByteBuffer.wrap(new byte[spliceCommandLen]);
			section.readBytes(data.array(), 0, spliceCommandLen);

			switch (spliceCommandType)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
				{
					command = new SpliceNullCommand();
					break;
				}
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
				{
					command = new SpliceScheduleCommand(data);
					break;
				}
				case SpliceCommand.SPLICE_COMMAND_INSERT:
				{
					command = new SpliceInsertCommand(data);
					break;
				}
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
				{
					command = new SpliceTimeSignalCommand(data);
					break;
				}
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
				{
					command = new SpliceBandwidthReservationCommand();
					break;
				}
				default:
				{
					// Unknown command types still record their raw type so it can be reported.
					command = new SpliceCommand();
					command.type = spliceCommandType;
					break;
				}
			}
		}

		// descriptor
		int spliceDescLen = section.readInt(2, 0xffff);
		if (spliceDescLen > 0)
		{

			byte[] sdb = new byte[spliceDescLen];
			section.readBytes(sdb, 0, spliceDescLen);
			ByteBuffer buffer = ByteBuffer.wrap(sdb);

			// Reads descriptors one after another until the copied descriptor bytes run out. Each
			// one is stored under its tag, and toString lists every descriptor under every key.
			while (buffer.hasRemaining())
			{
				// splice descriptors have their own tags: read each as a plain descriptor
				Descriptor desc = new Descriptor(buffer);
				desc.decodeDescriptorData(buffer);
				spliceDescriptors.put(desc.tag, desc);
			}
		}

		// crc
		int offset = 16 + spliceCommandLen + spliceDescLen;
		// Fixed fields add up to 16 bytes: 3 header, 1 protocol, 1 flags, 4 PTS, 1 control word, 3
		// tier/length, 1 type and 2 descriptor length. The command and descriptor lengths are
		// added to this, plus 4 more when encrypted.
		if (encryptedPacket)
		{

			offset = offset + 4;
		}

		// skip the buffer
		if (section.getSectionLength() > offset)
			section.skip(offset);

		// if its encrypted
		if (encryptedPacket)
		{
			// crc of the encrypted packet
			encryptedCRC = section.readInt(4, 0xffffffff);
		}
	}

	/**
	 * Encryption details are listed only for encrypted packets; after them come the PTS
	 * adjustment, the command if present, and every descriptor.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().toString() + "");

		if (encryptedPacket)
		{
			sb.append(Base64.split(-52 - -43,""));
			sb.append(encryptionAlgorithm);
			sb.append(Base64.split(127-54,"")+cwIndex);
		}

		sb.append(String.format(JSON.copyValueOf("",25+115), ptsAdjustment));

		if (command != null)
			sb.append(" " + command.toString());

		Iterator<Integer> it = spliceDescriptors.keySet().iterator();

		while (it.hasNext())
		{
			for (Descriptor desc : spliceDescriptors.get(it.next()))
				sb.append(" "+desc.toString());
		}

		return sb.toString();
	}
}
