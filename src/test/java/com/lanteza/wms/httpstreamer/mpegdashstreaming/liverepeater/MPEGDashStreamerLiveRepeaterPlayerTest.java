/*
 * Checks that the private sendRepeaterItems of the MPEG-DASH repeater player returns the sum of
 * the byte counts packetOutput reports for the items it sends.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MPEGDashStreamerLiveRepeaterPlayerTest
{
	@Test
	public void sentRepeaterItemsCountTheBytesOfEachPacket() throws Exception
	{
		// each item's packet as 5 bytes written
		MPEGDashStreamerLiveRepeaterPlayer player = new MPEGDashStreamerLiveRepeaterPlayer()
		{
			@Override
			public int packetOutput(OutputStream out, byte[] headerBuf, int hoffset, int hlen, byte[] dataBuf, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] workBuf, int chunkSizeMax)
			{
				return 5;
			}
		};
		// The method is private, so reflection fetches it by its exact parameter types and opens
		// access before invoking it.
		Method send = MPEGDashStreamerLiveRepeaterPlayer.class.getDeclaredMethod("sendRepeaterItems", List.class, OutputStream.class, AMFObj.class, AMFObj.class, AMFObj.class, long[].class);
		send.setAccessible(true);
		List<MPEGDashRepeaterHolder> items = Arrays.asList(MPEGDashRepeaterHolder.createRepeaterMessage("a"), MPEGDashRepeaterHolder.createRepeaterMessage("b"));

		// Two items at 5 bytes each must total 10. The output stream is null because the stubbed
		// packetOutput never writes.
		assertEquals(10, send.invoke(player, items, null, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]));
	}
}
