/*
 * Tests how MPEG2MPTS reads PAT sections from packets built by hand. patSection writes the
 * section, withPointer puts a zero pointer field before it, and tsPacket wraps a slice of it in a
 * 188-byte packet on PID 0. feed joins the packets and hands them to a new demuxer in one
 * processNewBuffer call. It returns the Listener, whose pat stays null unless a whole PAT was
 * read.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class MPEG2MPTSTest
{
	static class Listener implements IMPEG2StreamListener
	{
		ProgramAssociationTable pat = null;

		public void patAvailable(ProgramAssociationTable pat) { this.pat = pat; }
		public void pmtAvailable(ProgramMapTable pmt) {}
		public void sitAvailable(SpliceInformationTable sit) {}
		public void adaptationFieldAvailable(AdaptationField adaptationField) {}
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}
		public boolean logThrottleDoLog() { return false; }
		public void logFatal(String msg) {}
		public void logError(String msg) {}
		public void logError(String msg, Exception e) {}
		public void logWarn(String msg) {}
		public void logInfo(String msg) {}
		public void logDebug(String msg) {}
	}

	// a PAT section with programs 1..count, program n on PMT PID 0x100 * n, CRC left zero
	private static byte[] patSection(int count)
	{
		// Counts the bytes after the length field: 5 header bytes, 4 for each program and 4 for
		// the CRC. For 2 programs that is 17. For 50 programs it is 209, so the whole section is
		// 212 bytes.
		int sectionLength = 5 + 4 * count + 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		// Sets the section syntax and reserved bits, with the top four bits of the length in the
		// low nibble.
		out.write(0xB0 | (sectionLength >> 8));
		out.write(sectionLength & 0xFF);
		out.write(0x00);
		out.write(0x01);
		// Version 0 with current_next set, followed by section number 0 and last section number 0.
		out.write(0xC1);
		out.write(0x00);
		out.write(0x00);
		for (int n = 1; n <= count; n++)
		{
			// Keeps the PID to 13 bits. Program 50 gives 0x3200 & 0x1FFF = 0x1200.
			int pid = (0x100 * n) & 0x1FFF;
			out.write(n >> 8);
			out.write(n);
			out.write(0xE0 | (pid >> 8));
			out.write(pid);
		}
		// The CRC is four zero bytes, and the tests still expect the PAT to be read.
		out.write(new byte[4], 0, 4);
		return out.toByteArray();
	}

	private static byte[] tsPacket(boolean pusi, int cc, byte[] payload, int offset, int length)
	{
		byte[] packet = new byte[188];
		// Bytes past the payload are left as 0xFF stuffing.
		Arrays.fill(packet, (byte)0xFF);
		packet[0] = 0x47;
		// 0x40 is the payload unit start flag. The PID bits in bytes 1 and 2 are zero, so the
		// packet is on the PAT PID.
		packet[1] = (byte)(pusi ? 0x40 : 0x00);
		packet[2] = 0x00;
		// 0x10 marks a payload with no adaptation field. The low nibble is the continuity counter,
		// so cc has to be below 16.
		packet[3] = (byte)(0x10 | cc);
		System.arraycopy(payload, offset, packet, 4, length);
		return packet;
	}

	private static Listener feed(byte[]... packets) throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamPAT();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] packet : packets)
			out.write(packet);
		byte[] buffer = out.toByteArray();
		mpts.processNewBuffer(buffer, 0, buffer.length);
		return listener;
	}

	private static byte[] withPointer(byte[] section)
	{
		// The new array starts as zeros, so the pointer field is 0 and the section begins right
		// after it.
		byte[] payload = new byte[section.length + 1];
		System.arraycopy(section, 0, payload, 1, section.length);
		return payload;
	}

	@Test
	public void readsTheProgramsOfAPAT() throws Exception
	{
		byte[] payload = withPointer(patSection(2));
		Listener listener = feed(tsPacket(true, 0, payload, 0, payload.length));

		assertEquals(2, listener.pat.programs.size());
		assertEquals(0x200, listener.pat.programs.get(2).pmtPID);
	}

	@Test
	public void putsTogetherASectionSpanningPacketsAndDropsItOnALostPacket() throws Exception
	{
		// The payload is 213 bytes, so it is split into 184 bytes in the first packet and 29 in
		// the second.
		byte[] payload = withPointer(patSection(50));
		byte[] first = tsPacket(true, 0, payload, 0, 184);
		byte[] second = tsPacket(false, 1, payload, 184, payload.length - 184);

		assertEquals(50, feed(first, second).pat.programs.size());

		// Counter 2 right after counter 0 means a packet is missing. The half-built section has to
		// be dropped, so no PAT is reported.
		byte[] afterGap = tsPacket(false, 2, payload, 184, payload.length - 184);
		assertNull(feed(first, afterGap).pat);
	}

	@Test
	public void keepsThePCRPidOfThePMT()
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		// The first PCR PID set is kept, and the later value is ignored.
		mpts.setPCRPid(0x100);
		mpts.setPCRPid(0x200);

		assertEquals(0x100, mpts.getPCRPid());
	}
}
