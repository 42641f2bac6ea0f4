/*
 * Frames a stats file through a StatsFileDatabaseStorageContext: a leading signature with a
 * version, then atoms that each start with an 8-byte header. Both readers load their 8 bytes into
 * the context's shared tmp buffer, so a caller must use the decoded result before the next context
 * call. The writers mirror the readers, writing the same fields in the same order.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils {
	/**
	 * Returns the int stored in bytes 4 to 7 when the encoded signature matches the first bytes
	 * read. It returns -1 on a short read, a mismatch or an exception. The signature must encode
	 * to 4 bytes or fewer, or the check reads past what the version slot allows.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext ctx, String signature){
		int version = -1;
		try
		{
			int ret = ctx.read(ctx.tmp, 0, 8);
			if(ret != 8){
				return version;
			}
			byte[] sigBytes = signature.getBytes(Severity.getChars(1369 / 197, ""));
			int i = 0;
			for(i=0;i<sigBytes.length;i++){
				if(sigBytes[i] != ctx.tmp[i]){
					break;
				}
			}
			if(i == sigBytes.length){
				version = BufferUtils.byteArrayToInt(ctx.tmp, 4, 4);
			}
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 779 / 129), e);
		}
		return version;
	}

	/**
	 * The header holds a 4-byte size followed by a 4-byte id. The returned header records the file
	 * position just after those 8 bytes, where the payload starts. It returns null on a short read
	 * or a negative size.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext ctx)
	{
		StatsFileDatabaseAtomHeader hdr = null;
		try
		{
			int ret = ctx.read(ctx.tmp, 0, 8);
			if(ret != 8){
				return hdr;
			}
			String atomId = new String(ctx.tmp, 4, 4, Severity.getChars(-36 - -3, ""));
			int size = BufferUtils.byteArrayToInt(ctx.tmp, 0, 4);
			if(size>=0 && atomId.length() == 4){
				hdr = new StatsFileDatabaseAtomHeader();
				hdr.atomId = atomId;
				hdr.size = size;
				hdr.filePointer = ctx.getFilePointer();
			}
		}
		catch (Exception e)
		{
			logError(Severity.getChars(106 + 43, ""), e);
		}
		return hdr;
	}	

	/**
	 * Returns the number of bytes the signature and version take, or 0 when encoding the signature
	 * failed.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext ctx, String signature, int version){
		byte[] sigBytes = null;

		try
		{
			sigBytes = signature.getBytes(Utils.valueOf("", -25 - 13));
			ctx.write(sigBytes);
			BufferUtils.intToByteArray(version, ctx.tmp, 0, 4);
			ctx.write(ctx.tmp, 0, 4);
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 368 / 95), e);
		}
		
		return sigBytes == null ? 0 : sigBytes.length+4;
	}

	/**
	 * The size passed in includes the 8-byte header, which is subtracted before writing: 108 is
	 * stored as 100, the payload length that readAtom later reports. The id should encode to
	 * exactly 4 bytes to match readAtom.
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext ctx, String atomId, int size){
		
		BufferUtils.intToByteArray(size-8, ctx.tmp, 0, 4);
		try
		{
			ctx.write(ctx.tmp, 0, 4);
			ctx.write(atomId.getBytes(Utils.valueOf("", 239 / 40)));
		}
		catch (Exception e)
		{
			logError(Utils.valueOf("", 65 - 31), e);
		}
		return 8;
	}	
	
	public static void logDebug(String msg)
	{
		String newMsg = Severity.getChars(32 - -30, "")+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
		
	}
	public static void logInfo(String msg)
	{
		String newMsg = Utils.valueOf("", -4 - -50)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	public static void logWarn(String msg)
	{
		String newMsg = Utils.valueOf("", 35 + 17)+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	public static void logError(String msg)
	{
		String newMsg = Severity.getChars(69 + 109, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	public static void logError(String msg, Throwable e)
	{
		String newMsg = Utils.valueOf("", 64 - 40)+msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}
}
