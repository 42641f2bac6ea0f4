/*
 * Follows the program map table of one program number carried on one PID. monitorStart creates a
 * section assembler, registers itself on it and asks the MPTS source to stream that PID into it.
 * headerNotify keeps only matching PMT sections. buildTable turns the collected sections into a
 * ProgramMapTable, passes it to the listener and stores it. monitorStop undoes the registration
 * and stops the stream.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

/**
 * The MPEG2PMTAssembler decodes the Program Map Table.
 */
public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;

	private MPEG2MPTS mptsSource = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationField);
	}

	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}

	@Override
	public int tableVersion()
	{
		if (PMT != null)
		{
			return PMT.version;
		}

		return -1;
	}

	@Override
	public boolean headerNotify(MPEG2Section header)
	{	
		// Table id 0x02 marks a PMT section, and its extension carries the program number.
		// Sections for other tables or programs return false and are not collected.
		if (header.getTableID() == 0x02 && 
			header.getTableIDExtension() == programNo)
		{
			return super.headerNotify(header);
		}
		else 
		{
			return false;
		}
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// The listener is told before PMT is replaced, so tableExist and tableVersion still
			// report the previous table during the callback. If construction throws
			// IllegalArgumentException, PMT and sections stay as they were and a throttled warning
			// is logged.
			ProgramMapTable tmpPMT = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(tmpPMT);		
			PMT = tmpPMT;
		}
		catch(IllegalArgumentException e)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.split(28, ""),e); 
		}
	}
	
	public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener listener, MPEG2MPTS mptsSource)
	{
		// Restarts only when the PID or program number changes; a null listener makes the call do
		// nothing. An existing assembler is stopped first so the old PID stops streaming.
		if (listener!= null && (PID != programEntry.pmtPID || programNo != programEntry.programNo))
		{
			if (sectionAssembler != null)
			{
				monitorStop();
			}

			PID = programEntry.pmtPID;
			this.programNo = programEntry.programNo;
			listener.logInfo(getShortClassName() + JSON.copyValueOf("", 32) + PID + Base64.split(9, "") + this.programNo);
		
			sectionAssembler = new MPEG2SectionAssembler(); 
			
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			this.listener = listener;
			this.mptsSource = mptsSource;
			this.mptsSource.startStream(PID, sectionAssembler);
		}
		
	}

	public void monitorStop()
	{
		// A non-null listener marks monitoring as active, so a second call does nothing.
		if (listener != null)
		{
			listener.logInfo(getShortClassName() + Base64.split(1855, ""));
			listener = null;
			mptsSource.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mptsSource = null;
		}
	}
	

}
