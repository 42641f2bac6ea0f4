/*
 * Lists the SDP files of a virtual host for GET. On a load, the vhost's base directory is scanned
 * for names ending in one fixed suffix, and each is added as a ShortObject named by the file name
 * minus its last four characters and linked under restURI. POST is handed to a new SDPFileConfig,
 * whose status and any exception XML are copied onto this response. The base directory is derived
 * from a request variable through VHostsConfig.getVHostDir.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSDescription(text="VHost SDP Files", get="Retrieves the list of SDP Files for the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles", restVerbs = "GET", xmlFilename = "")
public class SDPFilesConfig extends ConfigBase
{	
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Each entry is written inline as an "SDPFile" element in XML and under "sdpFiles" in JSON.
	 */
	@JsonProperty("sdpFiles")
	@XStreamImplicit(itemFieldName="SDPFile")
	private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();

	public SDPFilesConfig()
	{
		super();
	}

	
	/**
	 * The vhost name is placed in the string key map before initUrl so the list URL can be built.
	 */
	public SDPFilesConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.valueOf("", 389 / 63),vhostName);		
		initUrl();
	}
	
	public List<ShortObject> getSdpFiles()
	{
		return sdpFiles;
	}

	public void setSdpFiles(List<ShortObject> sdpFiles)
	{
		this.sdpFiles = sdpFiles;
	}
	
	/**
	 * Each call builds a new HashMap with the vhost name, its directory and one more request
	 * variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 51 + 69));
		pathMap = new HashMap();
		pathMap.put(Utils.valueOf("", 44 + 44), vhostName);
		pathMap.put(Severity.getChars(1305 / 201, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.valueOf("", 53 * 61), getStringVariable(Severity.getChars(15 * 29, "")));
	}
	
	protected void doInit() throws ResourceException 
	{
		super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(16 - -33, ""));                
	}
	
	/**
	 * Validation adds nothing beyond the base class, and hasWarnings always reports false.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 78 + 124));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.valueOf("", 9 * 5);		
	}
	
	/**
	 * Always returns true. When the directory is missing or cannot be listed, list returns null
	 * and no entries are added. Entries are appended to sdpFiles as it stands.
	 */
	public boolean loadObject()
	{
		String baseFolder = getBaseDir();
		File dirFile = new File(baseFolder);
		FilenameFilter filter = new FilenameFilter() {		    
			public boolean accept(File dir, String name) 
		    { 
				return name.endsWith(Utils.valueOf("", 25 + 66));
		    }
		};
		String[] paths = dirFile.list(filter);    	    	
		if(paths != null)
		{
		    for(String dirName:paths)
		    {
		    	// drop the four-character file extension
		    	String fileName;
		    	// Example: a matched name of 10 characters keeps its first 6 as the file name.
		    	fileName = dirName.substring(0, dirName.length() - 4);
				sdpFiles.add(new ShortObject(fileName,restURI+""+fileName));
		    }
		}
		return true;
	}
	
	/**
	 * The delegate runs with this request. Its status is copied over, and if it recorded an
	 * exception the response body becomes that exception's XML.
	 */
	public Representation post(Representation entity)
	{
		SDPFileConfig sdpfile = new SDPFileConfig();
		Representation retr = sdpfile.post(entity,this.getRequest());
		this.setStatus(sdpfile.getStatus());
		if(sdpfile.currentException != null)
		{getResponse().setEntity(sdpfile.currentException.getXML(),MediaType.APPLICATION_XML);}
		return retr;
	}

	/**
	 * Client-side fetch: the URL is built from the vhost name, and the result is cast to this
	 * class.
	 */
	public static SDPFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) 
	{
		return (SDPFilesConfig)getObjectFromREST(getUrl(Utils.valueOf("", -42 - -61), vhostName, SDPFilesConfig.class), SDPFilesConfig.class, clientSecurity);
	}

}
