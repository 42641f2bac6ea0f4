/*
 * Exposes fixed build metadata through static getters. The build date is made from a constant
 * millisecond value, and the project and version strings come from library lookups.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo {
    private static Date buildDate = new Date(1411759504185L);
    
    public final static Date getBuildDate() {
        return buildDate;
    }

    public final static int getBuildNumber() {
        return 12721;
    }

    private static String project = JSON.copyValueOf("", 810/137);

    public final static String getProject() {
        return project;
    }

    private static String version = com.lanteza.util.Base64.split(27*35, "");

    public final static String getVersion() {
        return version;
    }	
}
