/*
 * A single shared instance draws values from SecureRandom under its lock and remembers every value
 * it hands out. Across calls it never returns zero or the same identifier twice.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit synchronization source identifiers (RFC 3550, 8.1), none twice in this server.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	/**
	 * Gains one entry per issued SSRC and is not cleared by this class.
	 */
	private Set<Long> issued = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// nextInt is masked to an unsigned 32 bit value; a zero or a value already issued is
			// drawn again.
			long ssrc = random.nextInt() & 0xFFFFFFFFL;
			if (ssrc != 0 && issued.add(Long.valueOf(ssrc)))
				return ssrc;
		}
	}
}
