/*
 * Builds an HLS transport stream chunk from seven audio packets with CupertinoPacketizerVOD, then
 * reads it back through MPEG2MPTS. The Receiver listener drives the demuxer's order of work: the
 * PAT starts a PMT reader for each program, and the PMT starts a reader for each audio stream.
 * Audio PES headers only reach the listener after those two steps. The test checks the stream
 * table and the PTS of each PES packet.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MPEG2MPTSDemuxTest
{
	// follows the tables down to the audio stream, as an MPEG-TS receiver does
	static class Receiver implements IMPEG2StreamListener
	{
		/**
		 * This is the demuxer that the receiver drives. The test gives it the receiver as its
		 * listener and feeds it the chunk.
		 */
		MPEG2MPTS mpts = new MPEG2MPTS();
		/**
		 * Holds the last PMT reported. It stays null until a PMT is read.
		 */
		ProgramMapTable pmt = null;
		List<Long> audioPTS = new ArrayList<Long>();

		/**
		 * Without a PMT reader started here, pmtAvailable is never called and no audio is read.
		 */
		public void patAvailable(ProgramAssociationTable pat)
		{
			for (ProgramAssociationTable.ProgramEntry program : pat.programs.values())
				mpts.startStreamPMT(program);
		}
		/**
		 * Starts an audio reader on the PID of each stream that the PMT marks as audio, using that
		 * stream's codec.
		 */
		public void pmtAvailable(ProgramMapTable pmt)
		{
			this.pmt = pmt;
			for (ProgramMapTable.StreamInfo s : pmt.streams.values())
				if (s.isAudioStreamType())
					mpts.startStreamAudio(s.PID, s.getAudioCodec());
		}
		/**
		 * Only calls that carry a PES header add an entry. The test expects one entry for each PES
		 * packet.
		 */
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
		{
			if (pesHeader != null)
				audioPTS.add(pesHeader.PTS);
		}
		public void sitAvailable(SpliceInformationTable sit) {}
		public void adaptationFieldAvailable(AdaptationField adaptationField) {}
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}
		public boolean logThrottleDoLog() { return false; }
		public void logFatal(String msg) {}
		public void logError(String msg) {}
		public void logError(String msg, Exception e) {}
		public void logWarn(String msg) {}
		public void logInfo(String msg) {}
		public void logDebug(String msg) {}
	}

	@Test
	public void readsBackTheAudioOfAnHLSTransportStreamChunk() throws Exception
	{
		// seven MP3 frames of 26ms, in groups of three PES packets
		List<CupertinoPacketHolder> frames = new ArrayList<CupertinoPacketHolder>();
		for (int i = 0; i < 7; i++)
		{
			AMFPacket packet = new AMFPacket(8, 0, 101);
			packet.getData()[0] = 0x2f;
			// Frame i is at 1000 + 26·i ms. Its 90 kHz time is that value times 90, so frame 3 is
			// at 1078 ms, which is 97020.
			packet.setAbsTimecode(1000 + i * 26);
			frames.add(new CupertinoPacketHolder(packet, (1000 + i * 26) * 90L));
		}
		CupertinoPacketizerVOD packetizer = new CupertinoPacketizerVOD();
		// With groups of three, the seven frames make PES packets of 3, 3 and 1 frames. These
		// start at frames 0, 3 and 6, which are 1000, 1078 and 1156 ms.
		packetizer.setAudioGroupCount(3);
		packetizer.setEnableDataEvents(false);
		packetizer.init();
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStreamMode(1);
		// Writes the transport stream into the chunk's block list.
		packetizer.fillChunk(null, null, null, new CupertinoStreamingRendition(), chunk, frames, -1, 2, null, null, null, false);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		// Joins the blocks in order into one byte stream.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());

		Receiver receiver = new Receiver();
		// The listener has to be set before the PAT reader starts and before any bytes are fed, or
		// the callbacks are lost.
		receiver.mpts.listen(receiver);
		receiver.mpts.startStreamPAT();
		byte[] buffer = ts.toByteArray();
		receiver.mpts.processNewBuffer(buffer, 0, buffer.length);

		// The chunk carries one stream, on PID 0x101, with audio codec value 2.
		assertEquals(1, receiver.pmt.streams.size());
		assertEquals(2, receiver.pmt.streams.get(0x101).getAudioCodec());
		// a PES packet of three frames starts at the 90kHz time of its first
		assertEquals(Arrays.asList(1000L * 90, 1078L * 90, 1156L * 90), receiver.audioPTS);
	}
}
