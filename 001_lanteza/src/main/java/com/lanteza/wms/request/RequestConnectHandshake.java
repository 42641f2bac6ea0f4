package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RTMP handshake blocks (1536 bytes). A block that carries a version (bytes 4 to 7 not zero) also
 * carries an HMAC-SHA256 digest of the rest of it, at a place that the block itself gives: the sum
 * of the four bytes at 8 (or at 772) modulo 728, plus 12 (or 776). The answer to such a block
 * ends in a digest keyed by a digest of the other side's digest.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	private static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_TAIL = toBytes(new int[] {
		0xF0, 0xEE, 0xC2, 0x4A, 0x80, 0x68, 0xBE, 0xE8, 0x2E, 0x00, 0xD0, 0xD1, 0x02, 0x9E, 0x7E, 0x57,
		0x6E, 0xEC, 0x5D, 0x2D, 0x29, 0x80, 0x6F, 0xAB, 0x93, 0xB8, 0xE6, 0x36, 0xCF, 0xEB, 0x31, 0xAE});
	private static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	private static final int PLAYER_KEY_SHORT = 30;
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	private static final int SERVER_KEY_SHORT = 36;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Handshake that an encrypted ("fused", type 6) connection needs; none is built in, so such connections are refused unless one is set.
	 */
	public interface ISecureHandshakeProvider
	{
		public byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientDigestLocation);
	}

	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	/** Server block (S1) the server sends. */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(0x04050001, SERVER_KEY, SERVER_KEY_SHORT, 0);
	/** Server block (S1) that also accepts the WOWZ protocol. */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createBlock(0x04050001, SERVER_KEY, SERVER_KEY_SHORT, 1);
	/** Client block (C1) a server connection of this server sends to another. */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(0x80000702, PLAYER_KEY, PLAYER_KEY_SHORT, 0);
	/** Client block (C1) that also offers the WOWZ protocol. */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createBlock(0x80000702, PLAYER_KEY, PLAYER_KEY_SHORT, 1);

	private static byte[] toBytes(int[] values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte)values[i];
		return bytes;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Digest place in the block at offset: scheme 1 counts from byte 772, scheme 0 from byte 8.
	 */
	private static int digestLocation(byte[] data, int offset, int scheme)
	{
		int base = (scheme == 1) ? 772 : 8;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += data[offset + base + i] & 0xff;
		return (sum % 728) + base + 4;
	}

	/**
	 * Digest of the block at offset leaving out the 32 bytes at loc.
	 */
	private static byte[] blockDigest(byte[] data, int offset, int loc, byte[] key, int keyLen)
	{
		byte[] rest = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, offset, rest, 0, loc);
		System.arraycopy(data, offset + loc + DIGEST_SIZE, rest, loc, HANDSHAKE_SIZE - loc - DIGEST_SIZE);
		return hmac(key, keyLen, rest, 0, rest.length);
	}

	private static int findDigest(byte[] data, int offset, byte[] key, int keyLen)
	{
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			int loc = digestLocation(data, offset, scheme);
			byte[] digest = blockDigest(data, offset, loc, key, keyLen);
			if (Arrays.equals(digest, Arrays.copyOfRange(data, offset + loc, offset + loc + DIGEST_SIZE)))
				return loc;
		}
		return -1;
	}

	private static byte[] createBlock(int version, byte[] key, int keyLen, int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		Arrays.fill(block, 0, 4, (byte)0);
		block[4] = (byte)(version >> 24);
		block[5] = (byte)(version >> 16);
		block[6] = (byte)(version >> 8);
		block[7] = (byte)version;
		if (wowzVersion > 0)
			WOWZUtils.setWOWZVersion(block, 0, wowzVersion);
		int loc = digestLocation(block, 0, 0);
		System.arraycopy(blockDigest(block, 0, loc, key, keyLen), 0, block, loc, DIGEST_SIZE);
		return block;
	}

	/**
	 * Answer (S2 or C2) to the other side's block whose digest is at loc: random bytes ending in
	 * a digest keyed by the digest of its digest; an echo of the block when it has no digest.
	 */
	private static byte[] answer(byte[] data, int offset, int loc, byte[] key)
	{
		if (loc < 0)
			return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
		byte[] answerKey = hmac(key, key.length, data, offset + loc, DIGEST_SIZE);
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		byte[] digest = hmac(answerKey, answerKey.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/**
	 * Handshake type the server answers with: the one the client asked for.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType;
	}

	/**
	 * Place of the digest in the client block at offset, -1 when it has none.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		return findDigest(data, offset, PLAYER_KEY, PLAYER_KEY_SHORT);
	}

	/**
	 * S2: the server's answer to the client block at offset, whose digest is at clientLoc.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int clientLoc, boolean isFused)
	{
		return answer(data, offset, clientLoc, SERVER_KEY);
	}

	/**
	 * S1 of an encrypted connection, made by the secure handshake provider.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientLoc, boolean isFused)
	{
		if (rtmpTransportSecureHandshakeProvider == null)
			throw new IllegalStateException("no secure handshake provider");
		return rtmpTransportSecureHandshakeProvider.generateServerHandshake(client, data, offset, clientLoc);
	}

	/**
	 * C2: the client's answer to the server block (S1) at offset.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		return answer(data, offset, findDigest(data, offset, SERVER_KEY, SERVER_KEY_SHORT), PLAYER_KEY);
	}

	/**
	 * C2 of a WOWZ connection: the server block echoed.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
	}
}
