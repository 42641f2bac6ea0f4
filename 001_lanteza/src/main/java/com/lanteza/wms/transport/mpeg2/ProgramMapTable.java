/*
 * Decodes a program map table from section 0 of a section map, and can write a header back out.
 * The constructor reads the PCR PID and the program-level descriptor loop. It then builds one
 * StreamInfo per elementary stream entry until fewer than 5 bytes precede the final 4. Each
 * StreamInfo reads its type, PID and own descriptor loop from the shared section cursor. Streams
 * are kept in insertion order keyed by PID, so a repeated PID replaces the earlier entry.
 * StreamInfo classifies a stream as audio or video from its type, using descriptors to settle type
 * 6.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable {
	
	public class StreamInfo {
		public int streamType = -1;
		public int PID = -1;
		
		/**
		 * Keyed by descriptor tag; one tag can hold several descriptors.
		 */
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		
		public StreamInfo() {
		}
		
		/**
		 * Reads one stream entry at the section cursor: a 1-byte type, a 13-bit PID, a 12-bit info
		 * length, then that many descriptor bytes. Example: 0x1B 0xE1 0x00 0xF0 0x00 gives type
		 * 27, PID 256 and no descriptors.
		 */
		public StreamInfo(MPEG2Section section) {
			streamType = section.read();
			PID = section.readInt(2, 0x1FFF);
			int programInfoLength = section.readInt(2, 0xFFF);
			// decode stream Descriptor
			if (programInfoLength > 0) {
				byte[] programInfo = new byte[programInfoLength];
				section.readBytes(programInfo, 0, programInfoLength);
				ByteBuffer buffer = ByteBuffer.wrap(programInfo);
				// decodeDescriptor must advance the buffer even when it returns null, or this loop
				// never ends.
				while (buffer.position() < buffer.capacity()) {
					Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
					if (descriptor != null) {
						descriptors.put(Integer.valueOf(descriptor.tag), descriptor);
					}
				}
			}
		}
		
		private final boolean hasAudioDescriptor() {
			if (descriptors.containsKey(Integer.valueOf(106))
							|| descriptors.containsKey(Integer.valueOf(122)))
			{
				return true;
			}
			return false;
		}

		/**
		 * Types 3, 4, 15, 17, 129 and 135 count as audio outright; type 6 counts only with a tag
		 * 106 or 122 descriptor.
		 */
		public boolean isAudioStreamType() {

			boolean isAudio = false;
			switch (streamType) {
			case 3:
			case 4:
			case 15:
			case 17:
			case 129:
			case 135:
				isAudio = true;
				break;
			case 6:
				isAudio = hasAudioDescriptor();
				break;
			}
			return isAudio;
		}
		
		/**
		 * Returns -1 exactly where isAudioStreamType returns false.
		 */
		public int getAudioCodec() {
			int codec = -1;
			switch (streamType) {
			case 3:
				codec = 2;
				break;
			case 4:
				codec = 2;
				break;
			case 6:
				if (hasAudioDescriptor()) {
					codec = 1;
				}
				break;
			case 15:
				codec = 10;
				break;
			case 17:
				codec = 10;
				break;
			case 129:
				codec = 1;
				break;
			case 135:
				codec = 1;
				break;
			}
			return codec;
		}
		
		/**
		 * Casts every tag-5 descriptor to RegistrationDescriptor, so decoding must produce that
		 * class for tag 5.
		 */
		private final boolean hasHevcRegistration() {
			if (descriptors.containsKey(Integer.valueOf(5))) {
				Iterator<Descriptor> iterator = descriptors.get(5).iterator();
				while (iterator.hasNext()) {
					if (((RegistrationDescriptor) iterator.next()).formatIdentifier 
							== RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
					{
						return true;
					}
				}
			}
			return false;
		}
		
		public boolean isVideoStreamType() {
			boolean isVideo = false;
			switch (streamType) {
			case 2: isVideo = true; break;
			case 16: isVideo = true; break;
			case 27: isVideo = true; break;
			case 36: isVideo = true; break;
			case 128: isVideo = true; break;
			case 6: isVideo = hasHevcRegistration(); break;
			}
			return isVideo;	
		}
		
		/**
		 * Returns -1 exactly where isVideoStreamType returns false.
		 */
		public int getVideoCodec() {
			int codec = -1;
			switch (streamType) {
			case 2:
				codec = 11;
				break;
			case 6:
				if (hasHevcRegistration()) {
					codec = 12;
				}
				break;
			case 16:
				codec = 10;
				break;
			case 27:
				codec = 7;
				break;
			case 36:
				codec = 12;
				break;
			case 128:
				codec = 11;
				break;
			}
			return codec;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			Iterator<Integer> iterator = descriptors.keySet().iterator();
			builder.append(
					String.format(Base64.split(63 * 47, ""),
							streamType,
							PID,
							isVideoStreamType() ?
									Base64.split(533 / 169, "") :
										isAudioStreamType() ? 
												JSON.copyValueOf("", 29 - -15) :
													"",
							System.getProperty(JSON.copyValueOf("", 31 * 5))
			));
			while (iterator.hasNext()) {
				int tag = iterator.next();
				Iterator<Descriptor> descriptorIterator = descriptors.get(tag).iterator();
				while (descriptorIterator.hasNext()) {
					builder.append(
							JSON.copyValueOf("", 9 * 39) +
							descriptorIterator.next().toString()
					);
				}
			}
			return builder.toString();
		}
		
		/**
		 * The 5 fixed bytes of the stream entry plus each descriptor's own size.
		 */
		public int binarySize() {
			int size = 5;
			Iterator<Integer> iterator = descriptors.keySet().iterator();
			while (iterator.hasNext()) {
				int tag = iterator.next();
				Iterator<Descriptor> descriptorIterator = descriptors.get(tag).iterator();
				while (descriptorIterator.hasNext()) {
					size += descriptorIterator.next().binarySize();
				}
			}
			return size;
		}
	}
	

	public int programNo = -1;
	public int version = -1;
	public int PCR_PID = -1;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer,StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	/**
	 * Empty table, to be filled in and written with toBin.
	 */
	public ProgramMapTable() {
		programNo = 0;
		version = 0;
	}

	public ProgramMapTable(Map<Integer,MPEG2Section> sections)
	{
		MPEG2Section section = sections.get(0);
		if (section == null) {
			throw new IllegalArgumentException(Base64.split(720 / 187, ""));
		}
		if (section.getTableID() != PMT_TABLE_ID) {
			throw new IllegalArgumentException(JSON.copyValueOf("", 994 / 185) 
					+ section.getTableID());
		}
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		
		// After the 8-byte section header the cursor is at the PCR PID field.
		section.skip(8);
		
		PCR_PID = section.readInt(2, 0x1FFF);
		
		// Only the low 12 bits count. The block below consumes exactly this many bytes, so the
		// stream entries start right after.
		int programInfoLength = section.readInt(2, 0xFFF);
		
		if (programInfoLength > 0) {
			byte[] programInfo = new byte[programInfoLength];
			section.readBytes(programInfo, 0, programInfoLength);
			ByteBuffer buffer = ByteBuffer.wrap(programInfo);
			while(buffer.hasRemaining()) {
				Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
				if (descriptor != null)
					programDescriptors.put(descriptor.tag, descriptor);
			}
		}
		
		// 5 bytes is the size of a stream entry with no descriptors.
		while(section.getAvailableData() >= 5) {
			StreamInfo stream = new StreamInfo(section);
			streams.put(stream.PID, stream);
		}
	}
	
	/**
	 * Writes the 8-byte section header, then the PCR PID. Byte 1 carries 0x80 plus bits 8 and 9 of
	 * the length, and byte 5 sets current_next with the version in bits 1 to 5. The section and
	 * last section numbers are 0. Example: version 3 gives 0x01 | 3 << 1 = 0x07.
	 */
	public void toBin(ByteBuffer buffer) {
		buffer.put((byte) PMT_TABLE_ID);
		int length = binarySize() - 2;
		buffer.put((byte) (0x80 | (length & 0x300) >> 8 & 0xFF));
		buffer.put((byte) (length & 0xFF));
		buffer.put((byte) ((programNo & 0xff00) >> 8));
		buffer.put((byte) (programNo & 0x00ff));
		buffer.put((byte) (0x01 | (version & 0x1F) << 1));
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) ((PCR_PID & 0x1F00) >> 8));
		buffer.put((byte) (PCR_PID & 0xFF));
	}
	
	public int binarySize() {
		return 5;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(JSON.copyValueOf("", -49 - -40), version, PCR_PID));
		Iterator<Map.Entry<Integer, StreamInfo>> iterator = streams.entrySet().iterator();
		while (iterator.hasNext()) {
			builder.append("\t" + 
					iterator.next().getValue().toString()
			);
		}
		return builder.toString();
	}
	
	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 2;

	public static final int NO_PCR_PID = 0x1FFFF;

}
