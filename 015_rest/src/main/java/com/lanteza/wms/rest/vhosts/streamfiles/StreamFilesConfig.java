/*
 * Lists the stream files of one virtual host as a REST resource, and hands new stream files off to
 * StreamFileConfig. The vhost constructor registers the vhost name as a key, then builds this
 * resource's URL. doInit adds the same kind of key from the incoming request. loadObject resolves
 * the vhost directory from the stored variables, lists the files that end in a fixed suffix, and
 * adds each one to streamFiles as a name plus a URL.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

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
@XStreamAlias("StreamFiles")
@WMSDescription(text = "VHost Stream Files",
get = "Retrieves the list of Stream Files for the specified VHost", 
post = "Adds a Stream File to the list of Stream Files for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesConfig extends ConfigBase
{
	/**
	 * Set only by the vhost constructor. The no-arg constructor leaves it null, and loadObject and
	 * setPathMap do not read it; they read string variables instead.
	 */
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Raw map that only setPathMap fills. It is left out of XML output.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * The serialized result of loadObject: one ShortObject per stream file found, in the order the
	 * directory listing returns them.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName="StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();
	
	/**
	 * Registers the vhost name before initUrl is called, so the URL can be built from it.
	 */
	public StreamFilesConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.getChars(63 * 3, ""), vhostName);
	    initUrl();	
	}
	
	public StreamFilesConfig()
	{
	}

	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}

	/**
	 * Each call builds a new map with three entries and drops the old one: the vhost name, that
	 * vhost's directory from VHostsConfig, and a second string variable. The vhost name comes from
	 * getStringVariable, not from the vhostName field.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.getChars(17 * 37, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(12 + 99, ""), vhostName);
		pathMap.put(Utils.valueOf("", -61 - 19), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.valueOf("", 63 * 23), getStringVariable(Utils.valueOf("", 463 / 88)));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies a key from the request into the key map after the base setup, so that requests
		// served by the no-arg instance can still resolve the vhost.
		addToStringKeyMapFromRequest(Utils.valueOf("", 23 * 9));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) 
	{
		boolean result = super.isValid(constraintContext);
		return result;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Appends a fixed suffix to the directory VHostsConfig reports for the vhost name read from
	 * the string variables.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.getChars(53 + 97, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Severity.getChars(7 - 6, "");
		return baseDir;
	}
	
	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
    	if(baseDir == null)
    		return false;
		
		File configFolder = new File(baseDir);
		// File.list returns null when the path is not a directory or cannot be read, which the
		// null check below handles.
		String[] files = configFolder.list(new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        return name.endsWith(Utils.valueOf("", 110 + 54));
		    }
		});
		
		if(files != null)
		{
			for(String filename : files)
			{
				// strip the 7-character file extension
				String streamFileName = filename.substring(0, filename.length()-7);
				// Each entry pairs the name without its suffix with restURI followed directly by
				// that name. Entries are appended without clearing the list, so a second call adds
				// every file again.
				streamFiles.add(new ShortObject(streamFileName, restURI+""+streamFileName));
			}
		}
		
		return true;
	}
	
	/**
	 * Builds a fresh StreamFileConfig to handle the add, hands it the entity and the current
	 * request, and copies its status onto this response.
	 */
	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig streamFileConfig = new StreamFileConfig();
		Representation returnRep = streamFileConfig.post(entity, getRequest());
		setStatus(streamFileConfig.getStatus());

		// When the delegate recorded an exception, its XML becomes the response entity.
		if(streamFileConfig.currentException != null)
			getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return returnRep;
	}

	/**
	 * Builds this class's URL for the given vhost, fetches the resource over REST and casts the
	 * result.
	 */
	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		return (StreamFilesConfig) getObjectFromREST(getUrl(Utils.valueOf("", 53 - -53), vhostName, StreamFilesConfig.class), StreamFilesConfig.class, clientSecurity);
	}

}
