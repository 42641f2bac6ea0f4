/*
 * Builds, serializes, parses and checks STUN messages made of a message type, a 12-byte
 * transaction id and an ordered attribute list guarded by lock. serialize writes the 20-byte
 * header (type, body length, magic cookie, transaction id) and then each attribute in insertion
 * order. The integrity and fingerprint helpers hash a serialization of the message so far, with
 * its length field raised to cover the attribute being added, so they must come after every other
 * attribute, integrity before fingerprint. The static methods recognize raw datagrams, parse them
 * into instances and verify the integrity and fingerprint attributes of received data.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unchecked")
public class STUNMessage
{
	private final static Class<STUNMessage> CLASS = STUNMessage.class;
	
	// STUN msg types
	public final static int STUN_BINDING_REQUEST 		= 0x01;
	public final static int STUN_BINDING_INDICATION 	= 0x11;
	public final static int STUN_BINDING_RESPONSE		= 0x101;
	public final static int STUN_BINDING_ERROR_RESPONSE	= 0x111;

	// STUN attribute types
	// 0x8000–0xFFFF are comprehension-optional range (unknown attributes can be ignored)	
	public final static int STUN_ATTR_MAPPED_ADDRESS			= 0x0001;
	public final static int STUN_ATTR_USERNAME					= 0x0006;
	public final static int STUN_ATTR_MESSAGE_INTEGRITY			= 0x0008;
	public final static int STUN_ATTR_ERROR_CODE				= 0x0009;
	public final static int STUN_ATTR_UNKNOWN_ATTRIBUTES		= 0x000a;
	public final static int STUN_ATTR_REALM						= 0x0014;
	public final static int STUN_ATTR_NONCE						= 0x0015;
	public final static int STUN_ATTR_XOR_MAPPED_ADDRESS		= 0x0020;
	public final static int STUN_ATTR_SOFTWARE					= 0x8022;
	public final static int STUN_ATTR_ALTERNATE_SERVER			= 0x8023;
	public final static int STUN_ATTR_FINGERPRINT				= 0x8028;
	public final static int STUN_ATTR_RETRANSMIT_COUNT			= 0xFF00;
	public final static int STUN_ATTR_PRIORITY					= 0x0024;
	public final static int STUN_ATTR_USE_CANDIDATE				= 0x0025;
	public final static int STUN_ATTR_ICE_CONTROLLED			= 0x8029;
	public final static int STUN_ATTR_ICE_CONTROLLING			= 0x802A;
	
	public final static int HEADER_SIZE = 20;
	public final static int TRANSACTIONID_SIZE = 12;
	public final static int MAGIC_COOKIE = 0x2112A442;

	public final static String HMAC_SHA1_ALGORITHM = "";
	
	public final static int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;
	
	public final static int ADDRESS_FAMILY_IPV4 = 1;
	public final static int ADDRESS_FAMILY_IPV6 = 2;
	
	public final static int ICE_TYPE_PREFERENCE_PRFLX = 110;
	
	/**
	 * Insertion order is also wire order; every read and write of this list goes through lock.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	protected int msgType = 0;
	/**
	 * Always 12 bytes once a constructor finishes.
	 */
	protected byte[] transactionId = null;
	protected SecureRandom rnd = new SecureRandom();
	
	public STUNMessage() {
		ensureTransactionId();
	}
	
	public STUNMessage(int msgType) {
		this.msgType = msgType;
		ensureTransactionId();
	}

	public STUNMessage(int msgType, byte[] transactionId) {
		this.msgType = msgType;

		// A supplied id is copied into a fresh 12-byte array, so shorter ids are zero-padded and
		// longer ones cut to 12; null gets a random id.
		if(transactionId != null) {
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		ensureTransactionId();
	}

	private final void ensureTransactionId()
	{
		if (transactionId == null) {
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}
	}
	
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> list = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			list.addAll(attributes);
		}
		
		return list;
	}
	
	/**
	 * Header size plus the sum of each attribute's reported length; serialize allocates exactly
	 * this many bytes.
	 */
	public int getLength()
	{
		int len = HEADER_SIZE;
		
		synchronized(lock)
		{
			for(STUNMessageAttribute attr : attributes)
				len += attr.getLength();
		}
		
		return len;
	}

	/**
	 * Locking here and again inside getLength works because Java monitors are reentrant. If
	 * anything throws, the error is logged and the buffer as filled so far, or null, is returned
	 * instead of an exception.
	 */
	public byte[] serialize()
	{
		byte[] buf = null;
		
		try
		{
			synchronized(lock)
			{
				int off = 0;
				int len = getLength();
				buf = new byte[len];
				BufferUtils.intToByteArray(msgType&0x03FF,buf,off,2);	// keep only the low 10 bits of the type
				
				off+=2;
	
				// The length field counts only the bytes after the 20-byte header.
				BufferUtils.intToByteArray(buf.length-HEADER_SIZE,buf,off,2);
				
				off+=2;
	
				BufferUtils.intToByteArray(MAGIC_COOKIE,buf,off,4);
				
				off+=4;
	
				System.arraycopy(transactionId,0,buf,off,transactionId.length);
				
				off += transactionId.length;
				
				for(STUNMessageAttribute attr : attributes)
					off = attr.serialize(buf, off);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 824/127), e);
		}
		
		return buf;
	}
	
	public void addAttribute(int type, byte[] value)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type,value);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}
	
	public void addAttribute(int type)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}
	
	/**
	 * Must be called after every attribute it should cover; any failure is only logged and no
	 * attribute is added.
	 */
	public void addAttributeMessageIntegrity(byte[] password) {
		try {
			SecretKeySpec key = new SecretKeySpec(password, JSON.copyValueOf("", 33*5));
			Mac mac = Mac.getInstance(JSON.copyValueOf("", 1082/179));
			mac.init(key);
			byte[] buf = serialize();
			// Patches the length field to include the attribute about to be added, 4 header bytes
			// plus 20 value bytes; e.g. 60 bytes of attributes give a field of 84 while hashing,
			// and the MAC, keyed with the password, covers the whole patched buffer.
			int len = BufferUtils.byteArrayToInt(buf, 2, 2);
			len += 4+20;
			BufferUtils.intToByteArray(len, buf, 2, 2);
			byte[] hash = mac.doFinal(buf);
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY,hash);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 213/49), e);
		}
	}

	public void addAttributeFingerprint() {
		try {
			byte[] buf = serialize();

			// Same length patch as for integrity, for a 4-byte value; call this last so that the
			// CRC covers every other attribute, integrity included.
			int len = BufferUtils.byteArrayToInt(buf, 2, 2);
			len += 4+4;
			BufferUtils.intToByteArray(len, buf, 2, 2);

			CRC32 crc = new CRC32();
			crc.update(buf);
			long crcValue = crc.getValue();
			
			crcValue = crcValue ^ STUN_FINGERPRINT_XOR_VALUE;
			
			byte[] fbuf = new byte[4];
			BufferUtils.longToByteArray(crcValue, fbuf, 0, fbuf.length);

			addAttribute(STUN_ATTR_FINGERPRINT,fbuf);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 51*43), e);
		}
	}

	public void addAttributeUsername(String username) {
		try {
			// String.getBytes uses the platform default charset; a null username throws and is
			// caught and logged.
			addAttribute(STUN_ATTR_USERNAME,username.getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.split(18-11, ""), e);
		}
	}

	public void addAttributeICEControlled(byte[] id) {
		try {
			addAttribute(STUN_ATTR_ICE_CONTROLLED, id);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 75-12), e);
		}
	}

	public void addAttributePriority(int priority) {
		try {
			// Keeps the low 24 bits of priority and puts the type preference in the top byte, e.g.
			// 0x00ABCDEF becomes 0x6EABCDEF since 110 is 0x6E.
			addAttribute(STUN_ATTR_PRIORITY,BufferUtils.intToByteArray((priority&0xFFFFFF) | (ICE_TYPE_PREFERENCE_PRFLX<<24)));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.split(-49 - -20,""), e);
		}
	}
	
	public void addAttributeMappedAddress(SocketAddress from,boolean xor)
	{
		try {
			// Other address types are ignored; an unresolved address has a null InetAddress, so
			// the call throws and is caught below.
			if (from instanceof InetSocketAddress)
			{
				InetSocketAddress fromIA = (InetSocketAddress) from;
				byte[] ip = fromIA.getAddress().getAddress();
				int port = fromIA.getPort();

				if(ip != null) {
					int family = ADDRESS_FAMILY_IPV4;

					// The family follows the raw address length: 4 bytes means IPv4, anything
					// longer means IPv6 with 16 bytes written.
					if(ip.length > 4)
						family = ADDRESS_FAMILY_IPV6;

					int iplen = family==ADDRESS_FAMILY_IPV6?16:4;

					byte[] bytes = new byte[4+iplen];
					int off=0;
					if(xor) {
						// In the XOR form the port is XORed with the top 16 bits of the cookie and
						// the first 4 address bytes with the cookie; for IPv6 the remaining 12
						// bytes are XORed with the transaction id, so the attribute depends on
						// this message's id.
						port ^= MAGIC_COOKIE>>16;

						byte[] mc = BufferUtils.intToByteArray(MAGIC_COOKIE);

						int mci = 0;
						switch(family) {
						case ADDRESS_FAMILY_IPV6:
							for(mci=0;mci<Math.min(mc.length, ip.length);mci++)
								ip[mci] ^= mc[mci]; 
							int lti = 0;
							// remaining address bytes are XORed with the transaction id
							for(;mci<ip.length;mci++,lti++)
								ip[mci] ^= transactionId[lti]; 
							break;
						case ADDRESS_FAMILY_IPV4:
							for(mci=0;mci<Math.min(mc.length, ip.length);mci++)
								ip[mci] ^= mc[mci]; 
							break;
						}
					}
					
					BufferUtils.intToByteArray(family,bytes,off,2);
					off += 2;
					BufferUtils.intToByteArray(port,bytes,off,2);
					off += 2;
					System.arraycopy(ip,0,bytes,off,Math.min(ip.length,iplen));

					if(xor) {
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS,bytes);
					} else {
						addAttribute(STUN_ATTR_MAPPED_ADDRESS,bytes);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 40+41), e);
		}
	}


	/**
	 * Needs at least 20 bytes, the magic cookie in bytes 4 to 7, and a length equal to the
	 * header's length field plus 20, so a length field of 8 requires exactly 28 bytes and any
	 * trailing data fails the check.
	 */
	public static boolean isSTUNMessage(byte[] data, int offset, int length) {
		boolean res = false;
		if(length >= HEADER_SIZE && 
			(data[4+offset]&0xff) == ((MAGIC_COOKIE>>24)&0xff) &&
			(data[5+offset]&0xff) == ((MAGIC_COOKIE>>16)&0xff) &&
			(data[6+offset]&0xff) == ((MAGIC_COOKIE>>8)&0xff) &&
			(data[7+offset]&0xff) == ((MAGIC_COOKIE)&0xff) &&
			length == BufferUtils.byteArrayToInt(data, offset+2, 2) + HEADER_SIZE
			) {
			res = true;
		}
		return res;
	}

	/**
	 * Returns null under 20 bytes; the length field and cookie are skipped unchecked. Attributes
	 * are read until fewer than 4 bytes remain or one would run past length, and a zero-length
	 * attribute is stored with a null value.
	 */
	public static STUNMessage parseSTUNMessage(byte[] data, int offset, int length) {
		STUNMessage res = null;
		if(length >= HEADER_SIZE) {
			int o = 0;
			int msgType = BufferUtils.byteArrayToInt(data, offset+o, 2);

			// keep only the low 10 bits of the type
			msgType = msgType & 0x03FF;
			o += 2;
			o += 2;	// length

			o += 4;	// MAGIC COOKIE

			byte[] transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(data, offset+o, transactionId, 0, transactionId.length);
			o += transactionId.length;

			res = new STUNMessage(msgType, transactionId);

			while(o+4<=length) {
				int attrType = BufferUtils.byteArrayToInt(data, offset+o, 2);
				o += 2;
				int attrLen = BufferUtils.byteArrayToInt(data, offset+o, 2);
				o += 2;
				if(o+attrLen>length)
					break;
				byte[] attrValue = null;
				if(attrLen > 0) {
					attrValue = new byte[attrLen];
					System.arraycopy(data, offset+o, attrValue, 0, attrValue.length);
				}
				res.addAttribute(attrType, attrValue);
				// Values are padded to 4-byte boundaries, so a 5-byte value advances 8.
				o += (attrLen + 3) & ~3;
			}
		}
		return res;
	}
	
	public static boolean isSTUNMessageValid(byte[] data, int offset, int length, String password) {
		boolean res = true;

		/*
		 * HMAC-SHA1 can be computed over the stun header (the complete stun message up to and including the message-integrity attribute 
		 * itself) with a shared secret key (= password for short term creds) as input to the MAC.
		 * In the case of a short-term credential, the HMAC-SHA1 is computed over the STUN header up to and
		 *  including the message-integrity attribute using the short-term credential (i.e., the password) as the key.
		 */

		boolean integrityFound = false;
		// Walks the attributes the same way parseSTUNMessage does, checking each integrity and
		// fingerprint attribute it meets.
		int o = HEADER_SIZE;
		while(o+4<=length) {
			int attrType = BufferUtils.byteArrayToInt(data, offset+o, 2);
			o += 2;
			int attrLen = BufferUtils.byteArrayToInt(data, offset+o, 2);
			o += 2;
			if(o+attrLen>length)
				break;
			byte[] attrValue = new byte[attrLen];
			System.arraycopy(data, offset+o, attrValue, 0, attrValue.length);

			if(attrType == STUN_ATTR_MESSAGE_INTEGRITY) {
				integrityFound = true;
				// getBytes runs outside the try, so a null password throws to the caller.
				byte[] key = password.getBytes();
				try {
					SecretKeySpec keySpec = new SecretKeySpec(key, JSON.copyValueOf("", 5*27));
					Mac mac = Mac.getInstance(Base64.split(1179/217, ""));
					mac.init(keySpec);

					// The hashed bytes run from the message start to just before this attribute's
					// header, with header byte 3, the last byte of the length field, set to the
					// length up to the end of this attribute.
					byte[] verifyBuf = new byte[o-4];
					System.arraycopy(data,offset,verifyBuf,0,verifyBuf.length);
					verifyBuf[3] = (byte)(o+attrLen-HEADER_SIZE);

					byte[] hash = mac.doFinal(verifyBuf);
					if(Arrays.equals(hash, attrValue)) {
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.copyValueOf("", 456/66));
					}
					else
					{
						res = false;
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.copyValueOf("", 39*25));
						System.out.println(Base64.split(19-26,"")+key.length);
						System.out.println(JSON.copyValueOf("", 33*43)+DebugUtils.formatBytes(verifyBuf));
						System.out.println(JSON.copyValueOf("", 244/43)+DebugUtils.formatBytes(hash));
						System.out.println(JSON.copyValueOf("", 55*31)+DebugUtils.formatBytes(attrValue));
					}
				} catch (Exception e) {
					res = false;
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.split(22+91, ""), e);
				}
			}

			// Same prefix and length patch as the integrity check; the CRC-32 is XORed with the
			// constant and compared as 4 bytes.
			if(attrType == STUN_ATTR_FINGERPRINT) {
				
				byte[] verifyBuf = new byte[o-4];
				System.arraycopy(data,offset,verifyBuf,0,verifyBuf.length);
				verifyBuf[3] = (byte)(o+attrLen-HEADER_SIZE);

				CRC32 crc = new CRC32();
				crc.update(verifyBuf);
				long crcValue = crc.getValue();

				crcValue = crcValue ^ STUN_FINGERPRINT_XOR_VALUE;

				byte[] fbuf = BufferUtils.longToByteArray(crcValue, 4);

				if(Arrays.equals(fbuf, attrValue)) {
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 13*63));
				}
				else
				{
					res = false;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 43*27));
					System.out.println(Base64.split(37*63,"")+DebugUtils.formatBytes(fbuf));
					System.out.println(Base64.split(-28 - -64,"")+DebugUtils.formatBytes(attrValue));
				}
			}
			o += (attrLen + 3) & ~3;
		}
		// Valid only if an integrity attribute was present and no checked attribute failed; a
		// matching fingerprint alone is not enough.
		return res && integrityFound;
	}
}
