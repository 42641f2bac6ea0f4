/*
 * Round-trips EBML data between the WebM writer utilities and WebMReaderParser. The first test
 * writes two track entries after a 5-byte gap and parses them from offset 5. Each listener
 * callback is recorded as a string, so one assert checks both the values and their order. The
 * second test checks the size encoding at the one-byte/two-byte boundary, plus an ID and the
 * all-ones unknown size. The third feeds a truncated element and expects an IOException.
 */
package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WebMReaderParserTest
{
	@Test
	public void readsBackTheTrackEntriesTheWriterWrites() throws IOException
	{
		// as the transcoder does: 5 bytes left for the packet header, then a video and an audio track entry
		WebMWriterOutputStream out = new WebMWriterOutputStream(16);
		// The gap means parsing must start at offset 5 with data.length - 5 bytes.
		out.setPosition(5);
		// Each push is closed by a pop with the item it returned, inner groups first, so the video
		// group ends inside the first track entry.
		WebMWriterGroupItem track = WebMWriterUtils.pushGroupStart(out, WebMConstants.MATROSKA_ID_TRACKENTRY);
		WebMWriterUtils.writeUnsignedInt(out, WebMConstants.MATROSKA_ID_TRACKNUMBER, 1);
		// 40,000,000 ns is one frame at the 25 fps written below, since Matroska gives default
		// duration in nanoseconds.
		WebMWriterUtils.writeUnsignedLong(out, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 40000000L);
		WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(out, WebMConstants.MATROSKA_ID_TRACKVIDEO);
		WebMWriterUtils.writeUnsignedInt(out, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, 640);
		WebMWriterUtils.writeUnsignedInt(out, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, 360);
		WebMWriterUtils.writeDouble(out, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, 25.0);
		WebMWriterUtils.popGroupStart(out, video);
		WebMWriterUtils.writeString(out, WebMConstants.MATROSKA_ID_TRACKNAME, "v");
		WebMWriterUtils.popGroupStart(out, track);
		// The second entry has no default duration and no name, so its event expects 0 and null.
		track = WebMWriterUtils.pushGroupStart(out, WebMConstants.MATROSKA_ID_TRACKENTRY);
		WebMWriterUtils.writeUnsignedInt(out, WebMConstants.MATROSKA_ID_TRACKNUMBER, 2);
		WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(out, WebMConstants.MATROSKA_ID_TRACKAUDIO);
		WebMWriterUtils.writeUnsignedInt(out, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, 2);
		WebMWriterUtils.writeDouble(out, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, 48000);
		WebMWriterUtils.popGroupStart(out, audio);
		// These bytes should come back unchanged as the second track's codecInfo.
		WebMWriterUtils.writeBytes(out, WebMConstants.MATROSKA_ID_CODECPRIVATE, new byte[] {2, 30, 4});
		WebMWriterUtils.popGroupStart(out, track);
		byte[] data = out.getBuffer(true);

		final List<String> events = new ArrayList<String>();
		final List<byte[]> codecInfos = new ArrayList<byte[]>();
		WebMReaderContext context = new WebMReaderContext();
		// The listener turns each callback into a string, so the order of video, track and audio
		// events is checked in one comparison.
		context.setParserListener(new WebMReaderParserNotifyBase()
		{
			@Override
			public void onTrack(long trackNumber, long trackUID, byte[] settings, long trackDefaultDuration, String trackName, String trackLanguage, byte[] codecInfo)
			{
				events.add("track " + trackNumber + " " + trackDefaultDuration + " " + trackName);
				codecInfos.add(codecInfo);
			}

			@Override
			public void onTrackVideo(long trackNumber, long trackUID, long videoWidth, long videoHeight, long[] cropping, double fps, boolean zLibCompression)
			{
				events.add("video " + videoWidth + "x" + videoHeight + " " + fps);
			}

			@Override
			public void onTrackAudio(double samplingFreq, double bitDepth, long channels, long encoding)
			{
				events.add("audio " + samplingFreq + " " + channels);
			}
		});
		// The reader buffer spans offset 5 to the end, and the size passed is the number of bytes
		// after the gap.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 5, data.length), context, data.length - 5);

		// the video/audio event comes before the track event, which WebMUtils' listeners rely on
		assertEquals("[video 640x360 25.0, track 1 40000000 v, audio 48000.0 2, track 2 0 null]", events.toString());
		// Index 1 is the second track, the only one that wrote codec private data.
		assertArrayEquals(new byte[] {2, 30, 4}, codecInfos.get(1));
	}

	@Test
	public void sizesUseTheFewestBytesAndTheLargestIsUnknown() throws IOException
	{
		WebMWriterOutputStream out = new WebMWriterOutputStream(16);
		// 126 fits in one byte with the 0x80 length marker (0xfe). 127 in that form would be all
		// ones, which EBML reserves for unknown size, so it takes two bytes: 0x40 0x7f.
		WebMWriterUtils.writeSize(out, 126);
		WebMWriterUtils.writeSize(out, 127);
		// The expected bytes show the segment ID written as is, then this size written as 0x01
		// followed by seven 0xff bytes.
		WebMWriterUtils.writeGroupStart(out, WebMConstants.MATROSKA_ID_SEGMENT, WebMConstants.MAXEBMLGROUPSIZE);
		byte[] data = out.getBuffer(true);
		assertArrayEquals(new byte[] {(byte) 0xfe, 0x40, 0x7f, 0x18, 0x53, (byte) 0x80, 0x67, 0x01, -1, -1, -1, -1, -1, -1, -1}, data);

		WebMRandomAccessReaderBuffer ra = new WebMRandomAccessReaderBuffer(data, 0, data.length);
		assertEquals(126, WebMReaderParser.readSize(ra));
		assertEquals(127, WebMReaderParser.readSize(ra));
		assertEquals(WebMConstants.MATROSKA_ID_SEGMENT, WebMReaderParser.readId(ra));
		// Reading back the all-ones 8-byte size gives -1.
		assertEquals(-1, WebMReaderParser.readSize(ra));
	}

	@Test(expected = IOException.class)
	public void aTruncatedEntryFails() throws IOException
	{
		// a track entry of 4 bytes whose track number says it has 2 bytes but only 1 is there
		byte[] data = {(byte) 0xae, (byte) 0x84, (byte) 0xd7, (byte) 0x82, 0x01};
		// The entry declares 4 bytes and its track number declares 2, but the array ends one byte
		// short, so parsing has to fail.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 0, data.length), new WebMReaderContext(), data.length);
	}
}
