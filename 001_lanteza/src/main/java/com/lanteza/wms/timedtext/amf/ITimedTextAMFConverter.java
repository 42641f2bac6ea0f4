/*
 * Converts the timed text entries of one language of a representation into AMF timed text; init
 * takes the context whose application instance applies.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> ttList);
}
