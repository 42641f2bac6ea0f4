/*
 * Serves GET and PUT of one application's security settings at its REST location, with all loading
 * and saving coming from ApplicationConfigBase. This class adds only the location, verbs, file
 * name, XStream alias and description. With JsonAutoDetect NONE, Jackson serializes only annotated
 * members.
 */
package com.lanteza.wms.rest.vhosts.applications.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * The security configuration of an Application, kept in its Application.xml file.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SecurityConfig")
@WMSDescription(text = "Application Security", get = "Retrieves the Security configuration for the specified Application", put = "Updates the Security configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class SecurityConfig extends ApplicationConfigBase
{
	public SecurityConfig()
	{
		super();
	}
}
