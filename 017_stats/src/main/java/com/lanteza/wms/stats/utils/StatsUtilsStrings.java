/*
 * Maps numeric level and drilldown codes to display names, each made by joining a shared prefix to
 * a suffix chosen by case; unknown codes get the default suffix. getTableAndLevelName combines the
 * two, leaves out the table part when level is 0, and pads the result with a space on each side.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		String defaultStr = Severity.getChars(-23 - 6, "");
		String name;
		switch (level)
		{
			case 0:
				name = defaultStr + Severity.getChars(43 - 4, "");
				break;
			case 1:
				name = defaultStr + Severity.getChars(27 * 55, "");
				break;
			case 2:
				name = defaultStr + Severity.getChars(41 * 55, "");
			break;
			case 3:
				name = defaultStr + Severity.getChars(9 + 17, "");
			break;
			default:
				name = defaultStr + Utils.valueOf("", 628 / 174);
		}

		return name;
	}

	public static String getTableName(int drilldown)
	{
		String defaultStr = Severity.getChars(1 - -48, "");
		String name;
		switch (drilldown)
		{
			case 0:
				name = defaultStr + Severity.getChars(11 * 61, "");
				break;
			case 1:
				name = defaultStr + Utils.valueOf("", 3 + 117);
				break;
			case 2:
				name = defaultStr + Utils.valueOf("", 11);
				break;
			default:
				name = defaultStr + Severity.getChars(66 + 81, "");
		}

		return name;
	}

	public static String getTableAndLevelName(int level, int drilldown)
	{
		String name = " ";
		// For level 0 the drilldown argument is ignored and a fixed suffix follows the level name.
		if (level == 0)
			name += getLevelName(level) + Severity.getChars(1024 / 164, "");
		else
			name += getLevelName(level) + " " + getTableName(drilldown);

		name += " ";

		return name;
	}
}
