package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	private static PreambleAddressCode pac(int command)
	{
		return PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)command));
	}

	@Test
	public void decodedCharactersAreDrawnInTheRow()
	{
		CEA608DisplayRow row = new CEA608DisplayRow(32);
		for (byte code : new byte[] {0x48, 0x2a, 0x7e})
			row.drawCharacter(ClosedCaptionCEA608Utils.cea608CharToCharUTF8(code));
		row.drawCharacter(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1a24));

		assertEquals("H\u00e1\u00f1\u00dc", row.getCaption());
	}

	@Test
	public void preambleCodesOfTheTablesDecodeToTheirRowAndColor()
	{
		for (int channel = 0; channel < 2; channel++)
			for (int row = 1; row <= 15; row++)
				for (int color = 0; color < 7; color++)
				{
					PreambleAddressCode p = pac(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row - 1] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row - 1]);
					assertEquals(channel, p.channel);
					assertEquals(row, p.row);
					assertEquals(PreambleAddressCode.COLORS[color], p.color);
				}

		PreambleAddressCode indent = pac(0x1c73);
		assertEquals(15, indent.row);
		assertEquals(4, indent.column);
		assertTrue(indent.underline);
		assertTrue(pac(0x144e).italics);

		assertNull(pac(0x142c));
		assertNull(pac(0x1060));
	}

	@Test
	public void paritySetsTheTopBitToMakeItOdd()
	{
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x2c, ClosedCaptionCEA608Utils.calcParity((byte)0x2c));
		assertTrue(ClosedCaptionCEA608Utils.checkParity((short)0x942c));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x142c));
	}

	@Test
	public void encodesBasicSpecialExtendedAndMappedCharacters()
	{
		assertArrayEquals(new byte[] {0x5c}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00e9", 0, "", 0));
		assertArrayEquals(new byte[] {0x11, 0x37}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u266a", 0, "", 0));
		assertArrayEquals(new byte[] {'U', 0x1a, 0x24}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "x\u00dc", 1, "", 1));
		assertEquals(0, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u20ac", 0, "", 0).length);

		CEACaptionConversionContext context = new CEACaptionConversionContext();
		context.getCharacterMapping().put('\u20ac', new CEAUTF8CharacterMapping('\u20ac', 'E'));
		assertArrayEquals(new byte[] {'E'}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "\u20ac", 0, "", 0));
	}
}
