package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

/**
 * Assembler that assembles SIT sections
 * 
 */
public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int streamPid = -1;
	private MPEG2MPTS transportStream = null;

	protected boolean deliverSection = false;

	public IMPEG2StreamListener listener = null;
	public SpliceInformationTable sit = null;

	/**
	 * Implements IMPEG2SectionListener for the header notification. indicates
	 * whether we are interested in the current header
	 */
	public boolean headerNotify(MPEG2Section section)
	{
		boolean res = false;

		int tableId = section.getTableID();
		if (tableId == SpliceInformationTable.SIT_TABLE_ID)
			res = true;

		return res;
	}

	/**
	 * Implements IMPEG2SectionListener and passes each complete section to the
	 * listener as a splice information table
	 */
	public void sectionNotify(MPEG2Section section, boolean isTruncated)
	{
		if (isTruncated)
		{
			if (listener != null && listener.logThrottleDoLog())
				listener.logInfo(JSON.copyValueOf("",47*43));
		}
		else
		{
			try
			{
				if (listener != null)
					listener.sitAvailable(new SpliceInformationTable(section));
			}
			catch (Exception e)
			{
				if (listener != null)
					listener.logError(JSON.copyValueOf("",116+79), e);
			}

		}
	}

	@Override
	public void adaptationHeader(AdaptationField ad)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(ad);
	}

	/**
	 * Starts monitoring the desired PID, feeding it into a section assembler.
	 * 
	 * @param pid
	 *            we are interested in
	 * @param dataStream
	 *            listener that receives the splice information tables.
	 */
	public void monitorStart(int pid, IMPEG2StreamListener dataStream, MPEG2MPTS transportStream)
	{
		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin(3);

		sectionAssembler.listeners.add(this);

		this.listener = dataStream;
		this.transportStream = transportStream;
		this.streamPid = pid;
		this.transportStream.startStream(pid, sectionAssembler);

	}

	/**
	 * tells us to stop the monitoring process.
	 * 
	 */
	public void monitorStop()
	{
		listener = null;
		transportStream.stopStream(streamPid);
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		transportStream = null;
	}

}
