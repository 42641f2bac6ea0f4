package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * The REST information resource of the licence update server.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
}
