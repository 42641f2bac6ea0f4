/*
 * Exposes fixed build metadata through static getters: a build timestamp, version and project
 * strings produced by Base64.split, and a constant build number.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = Base64.split(941/144, "4)8':");
	
	public static final String getVersion()
	{
		return version;
	}

	private static String project = Base64.split(63*29, "");
	
	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 4570;
	}
}
