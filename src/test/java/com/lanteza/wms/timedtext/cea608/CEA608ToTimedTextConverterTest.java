package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

import org.junit.Test;

public class CEA608ToTimedTextConverterTest
{
	static short withParity(int command)
	{
		return (short)(((ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)) & 0xff) << 8) | (ClosedCaptionCEA608Utils.calcParity((byte)command) & 0xff));
	}

	static TimedTextCEA608 at(long time, int... commands)
	{
		CEA608Command[] cc = new CEA608Command[commands.length];
		for (int i = 0; i < commands.length; i++)
			cc[i] = new CEA608Command((short)0, withParity(commands[i]));
		return new TimedTextCEA608(time, time, cc);
	}

	@Test
	public void popOnCaptionIsShownAtEndOfCaptionAndClearedByErase()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		// load "HI" off screen (RCL, row 15 PAC, two characters): nothing is shown yet
		converter.processNext(at(1000, 0x1420, 0x1470, 0x4849));
		assertTrue(converter.getPendingCaptions().isEmpty());

		// end of caption flips it on screen; a repeated control code (sent twice for safety) counts once
		converter.processNext(at(1500, 0x142f, 0x142f));
		List<TimedTextEntry> shown = converter.getPendingCaptions();
		assertEquals(1, shown.size());
		assertEquals("HI", shown.get(0).getText().trim());
		assertEquals(1500, shown.get(0).getStartTime());

		// erasing the displayed memory gives an empty caption at that time
		converter.processNext(at(4000, 0x142c));
		List<TimedTextEntry> erased = converter.getPendingCaptions();
		assertEquals(1, erased.size());
		assertEquals("", erased.get(0).getText());
		assertEquals(4000, erased.get(0).getStartTime());
	}

	@Test
	public void verboseParsingLogsAnUnmappedExtendedCharacter()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		converter.setDebugVerboseParsing(true);
		// 0x1210 is in the extended character range but maps to no character, so nothing is drawn
		converter.processNext(at(1000, 0x1420, 0x1470, 0x4849, 0x1210, 0x142f));
		assertEquals("HI", converter.getPendingCaptions().get(0).getText().trim());
	}
}
