/*
 * Holds the CEA-608 command words that share one start time as a timed-text entry whose text is
 * null. It can render them as a short summary or as an SCC-style line: the start time in SCC time
 * units followed by each formatted command. hasParseableCommands lets callers tell entries
 * carrying a nonzero word apart from entries with none.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry {

	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTimeMs, long endTimeMs, CEA608Command[] ccCommands) {
		super(startTimeMs, endTimeMs, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands() {
		return ccCommands;
	}

	@Override
	public String toString() {
		// ArrayUtils.getLength returns 0 for a null array, so the summary still works when no
		// commands were given.
		return String.format(JSON.copyValueOf("", 56 - 26), startTime, endTime, ArrayUtils.getLength(ccCommands));
	}

	public String getSCCRepresentation() {
		StringBuilder sb = new StringBuilder();
		sb.append(TimedTextConversionUtils.timeToSCCTimeUnits(this.startTime));
		// ccCommands must be non-null here, unlike in hasParseableCommands, which checks for null
		// first.
		for (int i = 0; i < ccCommands.length; i++) {
			sb.append(String.format(JSON.copyValueOf("", -19 - -43), ccCommands[i]));
		}
		return sb.toString();
	}

	public boolean hasParseableCommands() {
		boolean hasParseable = false;
		if (ccCommands != null && ccCommands.length != 0) {
			for (int i = 0; i < ccCommands.length; i++) {
				// The first command whose getCommandNoParity value is nonzero ends the scan. Null
				// or empty arrays, or arrays of only zero words, give false.
				if (ccCommands[i].getCommandNoParity() != 0x00) {
					hasParseable = true;
					break;
				}
			}
		}
		return hasParseable;
	}

}
