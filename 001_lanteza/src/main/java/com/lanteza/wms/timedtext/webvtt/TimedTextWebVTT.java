/*
 * Holds one WebVTT cue (start, end and text) and converts it to and from a compact binary record.
 * The record is a version byte, two 8-byte times and a length-prefixed UTF-8 text. serialize and
 * deserialize mirror each other field by field, both in the big-endian order that DataOutputStream
 * and a default ByteBuffer use.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT extends TimedTextEntry {
	private static final Class loggerClass = TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long startTime, long endTime, String caption) {
		super(startTime, endTime, caption);
	}

	@Override
	public String toString() {
		return String.format(JSON.copyValueOf("", 81 + 79), startTime, endTime, text);
	}
	
	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Failures inside writeFields are logged there, so the returned array may hold only the
		// fields written before the error.
		writeFields(dos);
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	private final void writeFields(DataOutputStream dos) {
		try {
			int version = 1;
			dos.writeByte(version);

			// startTime
			dos.writeLong(getStartTime());
			// endTime
			dos.writeLong(getEndTime());
			
			// text
			writeText(dos, getText());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-26 - -17, ""), e);
		}
	}
	
	private final void writeText(DataOutputStream dos, String text) {
		try {
			// Null and empty text both write length 0, which readFrom turns back into null text.
			if (text !=  null && !text.isEmpty()) {
				byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
				// The prefix counts UTF-8 bytes, not characters, so multi-byte characters are
				// sized correctly.
				dos.writeInt(textBytes.length);
				dos.write(textBytes);
			} else {
				dos.writeInt(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static TimedTextWebVTT deserialize(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes);
		return readFrom(b);
	}

	private static TimedTextWebVTT readFrom(ByteBuffer b) {
		TimedTextWebVTT txt = null;
		try {
			// version
			b.get();

			// startTime
			long startTime = b.getLong();
			// endTime
			long endTime = b.getLong();
			int textLength = b.getInt();
			String text = null;
			if (textLength > 0) {
				byte[] textBytes = new byte[textLength];
				b.get(textBytes, 0, textLength);
				text = new String(textBytes, StandardCharsets.UTF_8);
			}

			txt = new TimedTextWebVTT(startTime, endTime, text);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(63 - 57, "") + b.capacity() 
					+ "" + b.position() + Base64.split(11 * 15, ""), e);
		}

		return txt;
	}

}
