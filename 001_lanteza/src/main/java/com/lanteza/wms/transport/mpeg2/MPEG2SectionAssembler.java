package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the PSI sections of one PID (PAT, PMT, SCTE-35) together from its transport packets
 * (ISO/IEC 13818-1, 2.4.4): the pointer field at a payload unit start, sections spanning packets,
 * several sections in one packet and 0xFF stuffing. Each listener is asked once the first
 * headerLengthMin bytes of a section are in (headerNotify), and is handed the whole section
 * (sectionNotify), rejected when it did not want it.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	private int headerLengthMin = 3;
	private boolean adaptationHeadersEnabled = false;
	private MPEG2Section section = null;
	private boolean[] deliver = null;
	private int lastContinuityCounter = -1;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = Math.max(3, headerLengthMin);
	}

	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
		adaptationHeadersEnabled = enable;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = packet.adaptationFieldRead();
				if (adaptationField != null)
				{
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.adaptationHeader(adaptationField);
				}
			}
			else
			{
				int adaptationFieldLength = packet.payloadRead();
				if (adaptationFieldLength > 0)
					packet.payloadSkip(adaptationFieldLength);
			}
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;

		// a lost packet breaks the section in progress
		if (lastContinuityCounter >= 0 && packet.continuityCounter != ((lastContinuityCounter + 1) & 0x0F))
			section = null;
		lastContinuityCounter = packet.continuityCounter;

		if (packet.PUSI)
		{
			// the pointer field counts the bytes that end the previous section
			int pointer = packet.payloadRead();
			int available = packet.payloadAvailable();
			if (section != null && pointer > 0)
				append(packet, pointer);
			int rest = pointer - (available - packet.payloadAvailable());
			if (rest > 0)
				packet.payloadSkip(rest);
			section = null;

			while (packet.payloadAvailable() > 0)
			{
				packet.payloadMark();
				int tableId = packet.payloadRead();
				packet.payloadReset();
				if (tableId == 0xFF)
					break;

				section = new MPEG2Section();
				deliver = null;
				if (!append(packet, packet.payloadAvailable()))
					break;
			}
		}
		else if (section != null)
		{
			append(packet, packet.payloadAvailable());
		}
	}

	// writes up to length payload bytes to the current section; true when the section was completed
	private boolean append(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length)
	{
		length = Math.min(length, packet.payloadAvailable());
		if (length <= 0)
			return false;

		byte[] data = new byte[length];
		packet.payloadMark();
		packet.payloadRead(data, 0, length);
		packet.payloadReset();

		int consumed = 0;
		try
		{
			consumed = section.write(data);
		}
		catch (IOException e)
		{
			section = null;
			return false;
		}
		packet.payloadSkip(consumed);

		int written = section.bytesWritten();
		if (deliver == null && written >= headerLengthMin)
			notifyHeader();

		if (written >= 3 && written >= section.getSectionLength() + 3)
		{
			if (deliver == null)
				notifyHeader();

			MPEG2Section complete = section;
			boolean[] wanted = deliver;
			section = null;
			deliver = null;

			List<IMPEG2SectionListener> current = new ArrayList<IMPEG2SectionListener>(listeners);
			for (int i = 0; i < current.size() && i < wanted.length; i++)
				current.get(i).sectionNotify(complete, !wanted[i]);
			return true;
		}
		return false;
	}

	private void notifyHeader()
	{
		List<IMPEG2SectionListener> current = new ArrayList<IMPEG2SectionListener>(listeners);
		deliver = new boolean[current.size()];
		for (int i = 0; i < current.size(); i++)
			deliver[i] = current.get(i).headerNotify(section);
	}
}
