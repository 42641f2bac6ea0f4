/*
 * Assembles the program association table from PID 0 and tells listeners when a new one is built.
 * monitorStart creates a section assembler, registers itself with it and asks the transport to
 * route PID 0 to it. headerNotify passes on only sections with table id 0. buildTable then turns
 * the inherited sections into a table, and monitorStop undoes the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0;
	
	/**
	 * Null until the first successful build; tableExist and tableVersion read it.
	 */
	public ProgramAssociationTable PAT = null;

	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();

	protected boolean deliverSection = false;

	private MPEG2MPTS mpegTransport = null;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private MPEG2SectionAssembler sectionAssembler = null;

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		for(IMPEG2StreamListener listener: listeners )
		{
			listener.adaptationFieldAvailable(adaptationField);
		}
	}


	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Only interested in the PAT
		if( section.getTableID() == 0 )
			return super.headerNotify(section);
		return false;
	}

	@Override
	public boolean tableExist()
	{
		return PAT != null;
	}

	@Override
	public int tableVersion()
	{
		if( this.PAT != null )
			return this.PAT.version;

		return -1;
	}

	@Override
	public void buildTable()
	{
		try
		{
			// Sections are cleared only after a successful build; on IllegalArgumentException they
			// and the previous PAT stay as they were.
			ProgramAssociationTable newPAT = new ProgramAssociationTable(sections);

			sections = null;

			for(IMPEG2StreamListener listener: listeners)
			{
				// Listeners are called before PAT is replaced, so tableVersion still reports the
				// old version during these callbacks.
				listener.patAvailable( newPAT );
			}
			PAT = newPAT;
		}
		catch( IllegalArgumentException e )
		{
			for(IMPEG2StreamListener listener: listeners)
			{			
				listener.logError(String.format(JSON.copyValueOf("", -67 + 95), getShortClassName(), e.toString()));
			}
		}
	}


	/**
	 * A null listener is ignored. Each call creates a new section assembler, which replaces the
	 * transport's PID 0 processor.
	 */
	public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS mpegTransport )
	{
		if( listener == null )
			return;
		

		listeners.add(listener);
		listener.logInfo( this.getShortClassName()  + JSON.copyValueOf("", 21 * 23));

		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin( 8 );
		sectionAssembler.listeners.add( this );
		this.mpegTransport = mpegTransport;
		this.mpegTransport.startStream( PAT_PID, sectionAssembler );
	}


	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Acts only for a listener that was registered, and stops PID 0 on the transport.
		if( listeners.remove(listener) )
		{
			listener.logInfo( this.getShortClassName()  + JSON.copyValueOf("", 790 / 205));
			mpegTransport.stopStream( PAT_PID );
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpegTransport = null;
		}
	}

}
