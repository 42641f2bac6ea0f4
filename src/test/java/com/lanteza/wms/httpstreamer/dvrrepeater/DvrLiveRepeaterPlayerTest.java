/*
 * Checks that the private sendRepeaterItems returns the sum of the byte counts packetOutput
 * reports for each repeater item it sends.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrLiveRepeaterPlayerTest
{
	@Test
	public void sentRepeaterItemsCountTheBytesOfEachPacket() throws Exception
	{
		// each item's packet as 5 bytes written
		DvrLiveRepeaterPlayer player = new DvrLiveRepeaterPlayer()
		{
			@Override
			public int packetOutput(OutputStream out, byte[] messageBuffer, int offset, int messageLen, byte[] data, int doffset, int datalen, long timecode, int type, AMFObj obj, byte[] buffer, int chunkSize)
			{
				return 5;
			}
		};
		// The method is private, so it is fetched by reflection with its exact parameter types and
		// made accessible.
		Method send = DvrLiveRepeaterPlayer.class.getDeclaredMethod("sendRepeaterItems", List.class, String.class, String.class, String.class,
			OutputStream.class, AMFObj.class, AMFObj.class, AMFObj.class, long[].class);
		send.setAccessible(true);
		List<DvrRepeaterHolder> items = Arrays.asList(DvrRepeaterHolder.createRepeaterMessage("a"), DvrRepeaterHolder.createRepeaterMessage("b"));

		// Two items at 5 bytes each must sum to 10. The strings and the output stream are null
		// because the stubbed packetOutput ignores them.
		assertEquals(10, send.invoke(player, items, null, null, null, null, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]));
	}
}
