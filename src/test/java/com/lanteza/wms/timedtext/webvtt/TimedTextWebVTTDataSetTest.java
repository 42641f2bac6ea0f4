package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextWebVTTDataSetTest
{
	@Test
	public void captionAddedWhileSerializingDoesNotBreakTheOutput() throws Exception
	{
		final TimedTextWebVTTDataSet set = new TimedTextWebVTTDataSet("eng", null);
		final Thread adder = new Thread(() -> set.add(new TimedTextWebVTT(2000, 2500, "added")));
		// another thread adds a caption while the first entry is being written
		set.add(new TimedTextWebVTT(1000, 1500, "first")
		{
			@Override
			public byte[] serialize()
			{
				adder.start();
				try
				{
					adder.join(300);
				}
				catch (InterruptedException e)
				{
				}
				return super.serialize();
			}
		});
		set.add(new TimedTextWebVTT(3000, 3500, "last"));

		byte[] bytes = set.serialize();
		adder.join();
		assertEquals(2, TimedTextWebVTTDataSet.deserialize(bytes).getTimedTextMap().size());
		assertEquals(3, set.getTimedTextMap().size());
	}
}
