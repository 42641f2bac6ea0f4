package com.lanteza.wms.medialist;

import org.junit.Test;

public class MediaListTest
{
	@Test
	public void segmentAddedWhileTheTextIsBuiltWaitsForIt() throws Exception
	{
		final MediaList mediaList = new MediaList();
		final Thread adder = new Thread(new Runnable() {
			public void run()
			{
				mediaList.addSegment(new MediaListSegment());
			}
		});
		// the first segment starts another thread's add while the list is being walked, and gives it time to run
		mediaList.addSegment(new MediaListSegment() {
			public String toSMILString()
			{
				adder.start();
				try
				{
					adder.join(300);
				}
				catch (InterruptedException e)
				{
				}
				return "";
			}
		});
		mediaList.addSegment(new MediaListSegment());
		mediaList.toSMILString();
		adder.join();
	}
}
