/*
 * When headerNotify returns false, MPEG2SectionAssembler still delivers the completed section, but
 * flags it as rejected.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	public boolean headerNotify(MPEG2Section header);
	public void sectionNotify(MPEG2Section section, boolean rejected);
	public void adaptationHeader(AdaptationField adaptationField);
}
