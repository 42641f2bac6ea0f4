/*
 * Exercises the RTMP handshake helpers: finding the digest in a client's C1 block, building the
 * server's answer to it, spotting the WOWZ offer in the stored sample blocks, and building a
 * client's C2 from a server block. Inputs are laid out as on the wire, a version byte followed by
 * 1536-byte blocks, so most offsets start at 1.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.util.Arrays;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	@Test
	public void serverAnswersADigestBlockAndEchoesASimpleOne()
	{
		// C0 (version 3) then C1, 1537 bytes in all; the sample block goes in after the version
		// byte.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
		// Returns the digest's position inside the block that starts at the given offset, or -1
		// when no valid digest is found; the test only requires at least 12.
		int loc = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertTrue(loc >= 12);
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, loc, false);
		assertEquals(1536, s2.length);
		// The answer to a digest block is newly computed, so it must differ from the C1 it
		// answers.
		assertFalse(Arrays.equals(Arrays.copyOfRange(c0c1, 1, 1537), s2));

		// a block with a damaged digest has none to answer: it is echoed
		c0c1[1 + loc] ^= 1;
		int badLoc = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(-1, badLoc);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), RequestConnectHandshake.generateServerHandshake(c0c1, 1, badLoc, false));
	}

	@Test
	public void wowzOfferIsSeenOnlyInItsBlocks()
	{
		byte[] data = new byte[1537];
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, data, 1, 1536);
		// Version 1 means the block carries the offer and 0 that it does not; the client check
		// reads after a version byte, while the server check reads a bare block at offset 0.
		assertEquals(1, WOWZUtils.getWOWZClientVersion(data, 1));
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, data, 1, 1536);
		assertEquals(0, WOWZUtils.getWOWZClientVersion(data, 1));
		assertEquals(1, WOWZUtils.getWOWZServerVersion(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1, 0));
	}

	@Test
	public void clientAnswerToServerBlockIsNotAnEcho()
	{
		// S0, S1 and S2 in 3073 bytes (1 + 2 × 1536); only S1 is filled, from a stored block, and
		// S2 stays zero.
		byte[] s0s1s2 = new byte[3073];
		s0s1s2[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s0s1s2, 1, 1536);
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1s2, 1);
		assertEquals(1536, c2.length);
		// C2 is computed from S1, not copied back from it.
		assertFalse(Arrays.equals(RequestConnectHandshake.clientHandshakeRTMPFMS3, c2));
	}
}
