/*
 * Lists the files in a virtual host's directory whose names end with a fixed suffix and exposes
 * them as name/URI pairs, and passes POST requests on to a new SMILFileConfig. The vhost name
 * reaches the object through the one-argument constructor or, for requests, through doInit, which
 * copies it from the request into the string key map. getBaseDir then reads it back through
 * getStringVariable to find the directory. loadObject appends to smileFiles without clearing it,
 * so a second call on the same instance lists each file twice.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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

@XStreamAlias("SMILFiles")

@WMSDescription( 
	text = "VHost SMIL Files", 
	get = "Retrieves the list of SMIL Files for the specified VHost", 
	post = "Adds a SMIL File to the list of SMIL Files for the specified VHost")

@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles",
	restVerbs = "GET,POST",
	xmlFilename = ""
)

public class SMILFilesConfig extends ConfigBase {

	/**
	 * Excluded from XML output and set only by the one-argument constructor.
	 */
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Raw map built by setPathMap and excluded from XML output.
	 */
	@XStreamOmitField
	protected Map pathMap;
		
	public SMILFilesConfig() {}
	
	/**
	 * The vhost name goes into the key map before initUrl runs, so the key map already holds it
	 * when the URL is built.
	 */
	public SMILFilesConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.getChars(6 - (-20), ""), vhostName);
		initUrl();
	}
	
	/**
	 * Written as "smilFiles" in JSON, and as repeated SMILFile elements with no wrapper element in
	 * XML.
	 */
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();

	public List<ShortObject> getSmileFiles() {
		return smileFiles;
	}
	
	public void setSmileFiles(List<ShortObject> smileFiles){
		this.smileFiles = smileFiles;
	}

	/**
	 * Each call replaces pathMap with a new map of three entries: the vhost name read from the key
	 * map, that vhost's directory from VHostsConfig, and a second value read from the key map.
	 */
	public void setPathMap()
	{
		String vhost = this.getStringVariable(Utils.valueOf("", 120 - 14));
		this.pathMap = new HashMap();
		this.pathMap.put(Severity.getChars(368/122, ""), vhost);
		this.pathMap.put(Utils.valueOf("", 616/202), VHostsConfig.getVHostDir(vhost));
		this.pathMap.put(Utils.valueOf("", 733/165), this.getStringVariable(Severity.getChars(27 + 24, "")));
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after the base initialization and copies one request value into the key map.
		addToStringKeyMapFromRequest(Severity.getChars(1027/161, ""));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	/**
	 * The vhost name comes from the key map, so the constructor or doInit must have stored it
	 * first; a fixed suffix is appended to the vhost directory.
	 */
	protected String getBaseDir() {
		String vhostName = getStringVariable(Severity.getChars(1350/222, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
        return baseDir + Utils.valueOf("", 23 * 55);
	}
	
	@Override
	public boolean loadObject() {
		
		String dir = getBaseDir();
		
		// File.list returns null when the path is not a directory or cannot be read, hence the
		// null check below.
		String[] smilbfiles = new File(dir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(Utils.valueOf("", -39 - 22));
			}
		});
		if (smilbfiles != null)
		{
			for (String smilfile : smilbfiles)
			{		
				// The listed name is the file name without its last five characters.
				String name = smilfile.substring(0, smilfile.length() -5);
				// Each entry's URI is this resource's restURI with the name appended directly.
				String uri = restURI + "" + name;
				
				smileFiles.add(new ShortObject(name, uri));
			}
		}
		// Returns true even when the directory is missing or empty, in which case the list stays
		// empty.
		return true;
	}
	
	@Override
	public Representation post(Representation entity) {

		// A fresh SMILFileConfig handles the POST, and its status, plus its XML error body when
		// one is set, are copied onto this response.
		SMILFileConfig createObject = new SMILFileConfig();
		Representation rtn = createObject.post(entity, getRequest());
		setStatus(createObject.getStatus());
		if (createObject.currentException != null)
			getResponse().setEntity(createObject.currentException.getXML(), MediaType.APPLICATION_XML);
	
		return rtn;
	}
	
	static public SMILFilesConfig getObjectFromREST(String uri, WMSClientSecurity security)
	{
		// Client-side helper that builds the URL from one key and the given uri, then fetches the
		// list over REST.
		return (SMILFilesConfig) getObjectFromREST(getUrl(Severity.getChars(20 - 6, ""), uri, SMILFilesConfig.class), SMILFilesConfig.class, security);
	}
}
