/*
 * Gathers the sections of one table version and calls buildTable once all of them are present. For
 * each section header, headerNotify decides whether the body should be delivered, and starts a
 * fresh section map when the version changes. sectionNotify stores each delivered section and
 * builds the table when the map holds lastSectionNo + 1 entries. Subclasses report the built
 * table's state through tableExist and tableVersion.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public abstract boolean tableExist();
	public abstract int tableVersion();
	public abstract void buildTable();
	
	public boolean deliver = false;
	protected Map<Integer,MPEG2Section> sections = null;
	public int currentVersion = -1;
	public static final int INVALID = -1;

	
	@Override
	public boolean headerNotify(MPEG2Section header) {
		deliver = false;

		// A section that is not current is ignored. A version equal to the built table's is
		// ignored unless a collection is already under way.
		if (header.isCurrent() && (header.getVersion() != tableVersion() || sections != null)) {
			if (sections == null) {
				sections = new HashMap<Integer,MPEG2Section>();
				currentVersion = header.getVersion();
				deliver = true;
			}
			else if (header.getVersion() != currentVersion) {
				sections = new HashMap<Integer,MPEG2Section>();
				currentVersion = header.getVersion();
				deliver = true;
			}
			else if (!sections.containsKey(header.getSectionNo())) {
				deliver = true;
			}
		}
		return deliver;
	}
	
	@Override
	public void sectionNotify(MPEG2Section section, boolean rejected) {
		// put returns null only for a new section number, so a repeated section is not counted
		// twice.
		if (section.CRCIsValid() && !rejected 
				&& sections.put(section.getSectionNo(), section) == null)
		{
			// Example: last section number 2 triggers buildTable once sections 0, 1 and 2 are
			// stored.
			if (sections.size() == section.getLastSectionNo() + 1) {
				buildTable();
			}
			else if (rejected) {
				System.out.println(getShortClassName() + JSON.copyValueOf("", 9 * 15) + 
						Integer.valueOf(section.getSectionNo()).toString());
			}
			else {
				System.out.println(getShortClassName() + JSON.copyValueOf("", 71  + 100) + 
						Integer.valueOf(section.getSectionNo()).toString());
			}
		}
		deliver = false;
	}
	
	@Override
	public abstract void adaptationHeader(AdaptationField header);
	
	private String shortClassName = null;
	
	public String getShortClassName() {
		if (shortClassName == null) {
			String[] classNameFull = getClass().getName().split(JSON.copyValueOf("", 181 / 49));
			shortClassName = classNameFull[classNameFull.length - 1];
		}
		return shortClassName;
	}
}
