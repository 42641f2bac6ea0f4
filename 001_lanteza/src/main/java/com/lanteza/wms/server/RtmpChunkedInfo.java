/*
 * Tracks progress through a chunked-transfer stream that may span several buffers. processBytes
 * scans from curPos. Each chunk opens with a hexadecimal length line ending in CR LF, and that
 * chunk's data plus its trailing CR LF is skipped. skipBytes carries an unfinished skip into the
 * next call. A zero-length chunk followed by another CR LF returns PROCESS_MSG_COMPLETE. When no
 * usable line end is found, the call returns PROCESS_MSG_NEEDDATA with skipBytes restored. Running
 * out of buffer otherwise returns PROCESS_MSG_CONTINUE.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo {

	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Data bytes plus trailing CR LF still to skip; kept on the object so the count survives
	 * between calls.
	 */
	public int skipBytes = 0;

	public RtmpChunkedInfo() {
	}

	public int processBytes(ByteBuffer in, int curPos) {
		int result = PROCESS_MSG_CONTINUE;
		int len = in.limit();

		int checkPos = curPos;
		int savedSkipBytes = skipBytes;

		while(checkPos < len) {

			if(skipBytes > 0) {
				int skipLen = skipBytes;
				// Skips only what this buffer holds: 100 to skip with 30 bytes left leaves 70 for
				// the next call.
				if(skipLen > (len - checkPos)) {
					skipLen = (len - checkPos);
				}
				skipBytes -= skipLen;
				checkPos += skipLen;
			}

			if(checkPos >= len)
				break;

			if(skipBytes <= 0) {

				// look for the CRLFs
				boolean foundCRLFs = false;
				for(int i=checkPos; i<len-1; i++) {
					if((int)in.get(i+0) == 0x0d && (int)in.get(i+1) == 0x0a) {
						if(i>checkPos) {
							byte[] chunkLengthBytes = new byte[i-checkPos];
							for (int j=0; j<chunkLengthBytes.length; j++) {
								chunkLengthBytes[j] = in.get(checkPos+j);
							}
							int chunkLength = -1;
							String chunkLengthStr = "";
							try {
								chunkLengthStr = new String(chunkLengthBytes);
								int separatorPos = chunkLengthStr.indexOf("");
								if(separatorPos>0)
									chunkLengthStr = chunkLengthStr.substring(0,separatorPos);
								// Base 16: the line "1a" gives 26, so skipBytes becomes 28 to
								// cover the data and its CR LF.
								chunkLength = Integer.parseInt(chunkLengthStr,16);
							} catch (Exception e) {
								result = PROCESS_MSG_PROBLEM;
								checkPos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(com.lanteza.util.Base64.split(-19-52, "") + chunkLengthStr);
								break;
							}

							// check for end chunk
							if(chunkLength == 0) {
								// find the terminating CRLF
								for(i=i+1; i<len-1; i++) {
									if((int)in.get(i+0) == 0x0d && (int)in.get(i+1) == 0x0a) {
										result = PROCESS_MSG_COMPLETE;
										checkPos = i + 2;
										foundCRLFs = true;
										break;
									}
								}
								break;
							}
							else if(chunkLength < 0) {
								result = PROCESS_MSG_PROBLEM;
								checkPos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.copyValueOf("", 871/213) + chunkLengthStr);
								break;
							}
							else {
								foundCRLFs = true;
								skipBytes = chunkLength + 2;
								checkPos = i + 2;
								break;
							}
						}
						else {
							result = PROCESS_MSG_PROBLEM;
							checkPos = i + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(com.lanteza.util.Base64.split(129/33, ""));
							break;
						}
					}
				}

				if(!foundCRLFs) {
					result = PROCESS_MSG_NEEDDATA;
					break;
				}

				if(result == PROCESS_MSG_COMPLETE)
					break;
				else if(result == PROCESS_MSG_PROBLEM)
					break;

			}

			// nothing to process
			if(checkPos >= len)
				break;

		}

		// Undoes any skip progress so the next call starts from the same state.
		if(result == PROCESS_MSG_NEEDDATA)
			skipBytes = savedSkipBytes;

		return result;
	}

}
