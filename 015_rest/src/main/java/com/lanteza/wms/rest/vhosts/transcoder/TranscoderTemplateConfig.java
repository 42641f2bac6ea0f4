/*
 * Maps one transcoder template, stored as an XML file under the vhost's directory, to a REST
 * resource with GET, PUT, POST and DELETE; it is also the object that template actions load.
 * Scalar fields bind to XPath locations in the file, and encodes, stream name groups and overlays
 * bind to keyed lists. The file path comes from getBaseDir, which rereads the vhost name from the
 * string variables, followed by getXMLFilename. copyAction makes a renamed copy of a template on
 * disk after path-containment and existence checks, then saves the copy with an empty description.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")

@WMSDescription(
	text="VHost Trancoder Template", 
	get="Retrieves the specified Trancoder Template configuration", 
	put="Updates the specified Trancoder Template configuration",
	post="Adds the specified Trancoder Template configuration",
	delete="Deletes the specified Trancoder Template configuration")
	
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}",
	restVerbs="GET,PUT,POST,DELETE",
	xmlFilename="{templateName}.xml")

public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
	/**
	 * Not serialized; getBaseDir overwrites it on each call.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
    @XStreamAlias("Name")
	public String templateName;
	
	@JsonProperty("description")
    @XStreamAlias("Description")
   @WMSXMLVariable (xpath = "/Root/Transcode/Description/text()")
    public String description;
	
    @JsonProperty("implementation")
    @XStreamAlias("Implementation")
    @WMSXMLVariable (xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
    public String implementation;

    @JsonProperty("deinterlace")
    @XStreamAlias("Deinterlace")
    @WMSXMLVariable (xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
    public boolean deinterlace;
    
    /**
     * Each keyed list is matched by the name element at keyxpath and exposed under keyName; all
     * three stay null until a load fills them.
     */
    @JsonProperty("encodes")
    @XStreamAlias("Encodes")
    @WMSXMLList(
    		xpath = "/Root/Transcode/Encodes", 
    		keyxpath = "/Encode/Name", 
    		keyName = "encodeName")
    protected List<TranscoderEncodeConfig> encodes=null;
    
    @JsonProperty("streamNameGroups")
    @XStreamAlias("StreamNameGroups")
    @WMSXMLList(
    		xpath = "/Root/Transcode/StreamNameGroups", 
    		keyxpath = "/StreamNameGroup/Name", 
    		keyName = "groupName")
    protected List<TranscoderStreamNameGroupConfig> streamNameGroups=null;
    
    @JsonProperty("overlays")
    @XStreamAlias("Overlays")
    @WMSXMLList(
    		xpath = "/Root/Transcode/Decode/Video/Overlays", 
    		keyxpath = "/Overlay/Name", 
    		keyName = "overlayName")
    protected List<TranscoderOverlayDecodeConfig> decodeOverlays=null;
    
	/**
	 * Leaves the string key map empty, so doInit must supply the keys before any file path can be
	 * built.
	 */
	public TranscoderTemplateConfig()
	{
		super();
	}
    
	public TranscoderTemplateConfig(
			String vhostName, 
			String templateName) 
	{
		super();
        this.vhostName = vhostName;
        this.templateName = templateName;
        
        // The keys are added before initUrl runs, as in the other configs in this package.
        this.addToStringKeyMap(Severity.getChars(652 / 171, ""), vhostName);
        this.addToStringKeyMap(Severity.getChars(122 / 32, ""), templateName);
        
        this.initUrl();
    }
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 23 + 77));
		addToStringKeyMapFromRequest(Utils.valueOf("", 3 + 11));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays() {
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays) {
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() {
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes() {
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes) {
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {

		return super.isValid(cvc);
	}
	

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	protected String getBaseDir() {
		// Side effect: vhostName is reset from the string variables every time, so getFilename,
		// saveNewObject and copyAction all use the current value. The result is the vhost
		// directory plus a fixed suffix.
		vhostName = (String) getStringVariable(Utils.valueOf("", 14 - 18));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.valueOf("", 17 + 109);
	}

	@Override
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename();
	}
	
	public WMSResponse saveNewObject()
			throws ConfigBaseException {
		// mkdirs also creates missing parents, so the superclass can write the new file into a
		// directory that did not yet exist.
		String baseDir = getBaseDir();
		File baseDirFile = new File(baseDir);
		if (!baseDirFile.exists())
			baseDirFile.mkdirs();
		return super.saveNewObject();
	}
	
	public boolean loadObject()
	{
		// templateName is refreshed from the key map before loading, so a value set through
		// setTemplateName is replaced here.
		templateName = (String) super.stringKeyMap.get(Severity.getChars(29 * 39, ""));
		return super.loadObject();
	}

	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.valueOf("", 59 * 51), vhostName);
		stringKeyMap.put(Severity.getChars(761 / 160, ""), templateName);
        String url = ConfigBase.getUrl(stringKeyMap, TranscoderTemplateConfig.class);
	    return (TranscoderTemplateConfig) ConfigBase.getObjectFromREST(url, TranscoderTemplateConfig.class, security);
	}

	@Override
	public int compareTo(TranscoderTemplateConfig o) {
		// Case-sensitive ordering by template name using String.compareTo.
		return templateName.compareTo(o.templateName);
	}


	public WMSResponse copyAction(String newName)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// Decoding comes before path building, so an encoded separator becomes a real one and
			// is then caught by the isInsideDir check.
			newName = URLDecoder.decode(newName, Utils.valueOf("", 35 * 27));
			String srcFileName = getBaseDir() + "" + templateName + Utils.valueOf("", 3 * 35);

			String destFileName = getBaseDir() + "" + newName + Severity.getChars(15 * 35, "");
          
			File directoryToCopy = new File(srcFileName);
			File newDirectory  = new File(destFileName);
			File templatesDir = new File(getBaseDir());
          
			// Checks run in this order: containment for both paths, then whether the destination
			// exists, then whether the source is missing. A name such as "../x", which resolves
			// outside the templates directory, fails the first check.
			if (!isInsideDir(templatesDir, directoryToCopy) || !isInsideDir(templatesDir, newDirectory)) {
				response.message = "Invalid template name: " + newName;
			} else if (newDirectory.exists()) {
				response.message = Utils.valueOf("", 287 / 53) + newName + Utils.valueOf("", 19 * 57);
			} else if (!directoryToCopy.exists()) {
				response.message = Severity.getChars(15 * 39, "") + templateName + Severity.getChars(-41 - 59, "");
			} else {
				copyDirectory(directoryToCopy, newDirectory);
				response.success = true;
				response.message = Utils.valueOf("", 107 - 75) + newName + Severity.getChars(470 / 134, "");

				// The copied file keeps its old description until this save clears it; the field
				// key is added to the save list so saveObject writes that field.
				TranscoderTemplateConfig newTC = getNewTemplate(newName);
				newTC.setDescription("");
				newTC.addToSaveFieldList(Utils.valueOf("", 50 - 23));
				try {
					newTC.saveObject();
				} catch (ConfigBaseException cbe) {
					// A failed save is only logged; the response still reports success because the
					// copy itself worked.
					log.warn(Utils.valueOf("", 895 / 154), cbe);
				}
			}
		}
          catch(IOException e)
          {
                // IOException can also come from getCanonicalPath inside isInsideDir, and its
                // message becomes the response message.
                response.message = e.getMessage();
                log.warn(Severity.getChars(45 * 33, ""), e);
          }
          catch (SecurityException e)
          {
  			response.message = e.getMessage();
  			log.warn(Severity.getChars(82 + 31, ""), e);
		}
		
        if (response.isSuccess())
        	log.info(Severity.getChars(37 * 15, "") + response.message);
 	    else
 	    	log.error(Severity.getChars(-51 - 29, "") + response.message);
        
		return response;
	}
	
	/**
	 * Builds the copy's config for the same vhost under the new name; subclasses may override it.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String newName) {
		return new TranscoderTemplateConfig(vhostName, newName);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding a trailing
	 * separator stops a sibling such as "/t/templates2" from matching the base "/t/templates". The
	 * base directory itself gives false, because its path lacks that separator.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

}
