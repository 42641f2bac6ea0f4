/*
 * Serves one SMIL file of a virtual host as a REST configuration object and maps it to and from
 * its XML file. Loading fills the scalar fields through the base class, then builds one
 * SMILFileStreamConfig per matched stream element and records each one's position. Saving empties
 * or creates the container element and writes every entry of the streams list back into it. The
 * file lives in a fixed subdirectory of the virtual host directory. copyAction duplicates it
 * there, and connectAction asks HTTPStreamManager to connect it as a stream in an application
 * instance.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(
		text = "VHost SMIL File",
		get = "Retrieves the specified SMIL File configuration",
		put = "Updates the specified SMIL File configuration",
		post = "Adds the specified SMIL File configuration",
		delete = "Deletes the specified SMIL File configuration"		
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs="GET,DELETE,PUT,POST", xmlFilename="{smilfileName}.smil")
public class SMILFileConfig extends ConfigBase{
	
	/**
	 * Names that identify the file rather than its content, so they are kept out of XStream
	 * serialization.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	@WMSPathVariable(description = "The SMIL file name without the extension")
	protected String smilfileName;
	
	/**
	 * Filled by setPathMap with lookup values under fixed keys, including the virtual host
	 * directory.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Read from and written to the title attribute of the root smil element through the XPath in
	 * WMSXMLVariable.
	 */
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;
	
	/**
	 * Rebuilt on each load; on save its order decides the order of the child elements written to
	 * the file.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;
	
	public SMILFileConfig(){}

	/**
	 * Stores both names and registers them in the string key map, calling initUrl last, once both
	 * keys are present.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Utils.valueOf("", 39 * 27), vhostName);
		addToStringKeyMap(Utils.valueOf("", 505 / 116), smilfileName);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}	
	
	public String getSmilfileName() {
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}

	/**
	 * Returns only the fields declared by this class itself, not inherited ones, through
	 * reflection on the runtime class.
	 */
	@Override
	protected Field[] getDeclaredFields() 
	{
		List<Field> jsonFields = new ArrayList<Field>();
		List<Field> DeclaredFields = Arrays.asList(this.getClass().getDeclaredFields());
	    for (Field field : DeclaredFields){
	    	jsonFields.add(field);
	    }
		return (Field[])(Field[])DeclaredFields.toArray();
	}

	/**
	 * After the base setup, copies two values from the request into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.valueOf("",-27 - 59));
		addToStringKeyMapFromRequest(Utils.valueOf("",25 - -58));
	}

	/**
	 * Builds a fresh three-entry map holding the virtual host name, its directory from
	 * VHostsConfig and one more request variable; an earlier map is replaced, not merged.
	 */
	public void setPathMap()
	{
    	String vhostName = getStringVariable(Utils.valueOf("",-75 + 104));
    	pathMap = new HashMap();
    	pathMap.put(Severity.getChars(-20 - 45, ""), vhostName);
    	pathMap.put(Utils.valueOf("",102 + 2), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Severity.getChars(-40 - -20, ""), getStringVariable(Severity.getChars(200 / 31, "")));
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Always reports no warnings, whatever the loaded content.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Resolves the virtual host directory from a request variable and appends a fixed subdirectory
	 * part; getFilename and copyAction both build their paths on it.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.valueOf("",840 / 122));
		String vhostDir =  VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.getChars(54 - 41, "");
	}

	/**
	 * With the WMSConfig pattern {smilfileName}.smil, the path is the base directory followed by
	 * that file name.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	/**
	 * Names are refreshed from request variables, and streams is reset to an empty list before the
	 * base load, so a reload never appends to an earlier load's entries. If an XPath expression
	 * fails, a warning is logged, the base result is still returned and streams keeps whatever
	 * entries were added so far.
	 */
	@Override
	protected boolean loadXMLDocument(Document doc, String filename) 
	{
		this.vhostName = getStringVariable(Severity.getChars(388 / 60, ""));
		this.smilfileName = getStringVariable(Utils.valueOf("",903 / 199));
		
		streams = new ArrayList<SMILFileStreamConfig>();
				
		boolean retval = super.loadXMLDocument(doc, filename);
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		Element docNode = doc.getDocumentElement();

		try
		{
			// Each matched stream element below the root becomes one entry, in document order.
			NodeList streamNodes = (NodeList)xpath.compile(Utils.valueOf("",1399 / 229)).evaluate(docNode, XPathConstants.NODESET);
			if (streamNodes != null) 
			{
				for(int i=0;i<streamNodes.getLength();i++)
				{
		            String title = null;
		            String description = "";
		            Node paramNode = streamNodes.item(i);

		            // Probe the stream node's parameters; the values read here are not kept
		            Node firstParamNode = (Node)xpath.compile(Severity.getChars(286 / 87, "")).evaluate(paramNode, XPathConstants.NODE);
		            if (firstParamNode != null) {
		            	firstParamNode.getFirstChild().getNodeValue();
		            }
		            Node secondParamNode = (Node)xpath.compile(Severity.getChars(-38 - 10, "")).evaluate(paramNode, XPathConstants.NODE);
		            if (secondParamNode != null) {
		            	secondParamNode.getFirstChild().getNodeValue();
		            }
		            else {
			            Node fallbackParamNode = (Node)xpath.compile(Utils.valueOf("",956 / 239)).evaluate(paramNode, XPathConstants.NODE);
			            if (fallbackParamNode != null) {
			            	fallbackParamNode.getFirstChild().getNodeValue();
			            }		            	
		            }
		            
		            // The element's own name is passed in, and updateXML later names each rebuilt
		            // element after the entry's getType.
		            SMILFileStreamConfig streamEntry = new SMILFileStreamConfig(vhostName, smilfileName, paramNode.getNodeName());
		            streamEntry.loadXMLNode(paramNode, filename);
		            // The REST URI is cleared for these embedded entries, and the index is the
		            // match position, e.g. the third matched element gets 2.
		            streamEntry.setRestURI(null);
		            streamEntry.setIdx(i);
		            streams.add(streamEntry);
		        }						
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.getChars(57 * 39, "")+filename, e);
		}
				
		return retval;
	}
	
	/**
	 * Base fields are written first. The container element is then emptied by removing its first
	 * child until none is left, or created under the root when the lookup finds nothing. Emptying
	 * it makes the file hold exactly the current streams list instead of the old elements plus the
	 * new ones.
	 */
	@Override
	protected boolean updateXML(Document doc)
	{
		boolean retval = super.updateXML(doc);		
		
		Node containerNode = null;
		
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element docNode = doc.getDocumentElement();

			containerNode = (Node)xpath.compile(Severity.getChars(23 + 3, "")).evaluate(docNode, XPathConstants.NODE);
			if (containerNode != null)
			{
				Node child;
				while ((child = containerNode.getFirstChild()) != null) {
					containerNode.removeChild(child);
				}
			}
			else
			{
				containerNode = createNewNode(doc, docNode, Utils.valueOf("",510 / 152));
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.valueOf("",-24 - 55), e);
		}

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
		
			if (getStreams() != null)
			{
				for(SMILFileStreamConfig streamEntry : getStreams())
				{
					// Each entry is written into its own scratch document whose root is named by
					// the entry type. It is then deep-copied into doc with importNode, because a
					// DOM node from one document cannot be appended to another directly.
					Document streamNodeDoc = builder.newDocument();
					streamNodeDoc.appendChild(streamNodeDoc.createElement(streamEntry.getType()));
					streamEntry.updateXML(streamNodeDoc);
					containerNode.appendChild(doc.importNode(streamNodeDoc.getFirstChild(), true));
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Severity.getChars(1478 / 226, ""), e);
		}
		
		return retval;
	}
	
    /**
     * Fills the two path variables, expands the class's REST location into a URL and fetches the
     * object through the base helper with the given security.
     */
    public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity security)
    {
    	Map pathMap = new HashMap();
    	pathMap.put(Utils.valueOf("",84 + 40), vhostName);
    	pathMap.put(Utils.valueOf("",-14 - 52), smilfileName);
    	String restUrl = getUrl(pathMap, SMILFileConfig.class);
    	return (SMILFileConfig)ConfigBase.getObjectFromREST(restUrl, SMILFileConfig.class, security);
    }

    /**
     * Copies this SMIL file under a new name in the same directory. The target name is
     * URL-decoded, both paths get the same fixed suffix, and both must stay inside the base
     * directory. An existing target or a missing source only sets a failure message; only a
     * finished copy sets success. IO and security exceptions put their message into the response,
     * and the outcome is logged as info or error.
     */
    public WMSResponse copyAction(String targetSmilFileName)
    {
    	WMSResponse ret = new WMSResponse();
    	try
    	{
    		targetSmilFileName = URLDecoder.decode(targetSmilFileName, Severity.getChars(37 + 76, ""));
    		String smilDir = getBaseDir();
    		String sourceDirStr = smilDir + smilfileName + Utils.valueOf("",23 + 92);
    		String targetDirStr = smilDir + targetSmilFileName + Severity.getChars(86 - 59, "");
    		File sourceDir = new File(sourceDirStr);
    		File targetDir = new File(targetDirStr);
    		File baseDir = new File(smilDir);
    		
    		if(!isInsideDir(baseDir, sourceDir))
    		{
    			throw new IOException("Invalid SMIL file name: " + smilfileName);
    		}
    		if(!isInsideDir(baseDir, targetDir))
    		{
    			throw new IOException("Invalid SMIL file name: " + targetSmilFileName);
    		}
    		
    		if(targetDir.exists())
    		{
    			ret.message = Severity.getChars(818 / 161, "") + targetSmilFileName + Severity.getChars(570 / 122, "");
    		}
    		else if(!sourceDir.exists())
			{
				ret.message = Utils.valueOf("",55 + 104) + smilfileName + Severity.getChars(2 + 51, "");
			}
			else
			{
	    		copyDirectory(sourceDir, targetDir);
	    		ret.success = true;
	    		ret.message = Severity.getChars(53 * 49, "") + targetSmilFileName + Severity.getChars(61 * 21, "");
			}
    	}
    	catch (IOException e)
    	{
    		ret.message = e.getMessage();
        	log.warn(Utils.valueOf("",244 / 67), e);
    	}
    	catch (SecurityException e)
    	{
    		ret.message = e.getMessage();
        	log.warn(Utils.valueOf("",-34 - -4), e);
    	}
    	
        if(ret.isSuccess())
        	log.info(Utils.valueOf("",271 / 57)+ret.message);
        else
        	log.error(Severity.getChars(29 * 27, "")+ret.message);
        
    	return ret;
    }
    
    /**
     * Compares canonical paths, so . and .. segments are resolved first. The separator is appended
     * to the base before the prefix test. With base /data/smil, the file /data/smilx/a is rejected
     * because it does not start with /data/smil/, and the base itself is rejected too.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException
    {
    	String basePath = baseDir.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	if (!basePath.endsWith(File.separator))
    		basePath = basePath + File.separator;
    	return filePath.startsWith(basePath);
    }

    /**
     * Connects this SMIL file as a stream in the application instance named by the query. The
     * response starts as a failure and becomes a success only when the virtual host, the
     * application and the instance all exist and HTTPStreamManager returns no error. Each missing
     * level sets its own message, and any exception ends the attempt with its message.
     */
    public WMSResponse connectAction(String query)
    {
    	WMSResponse ret = new WMSResponse();

    	ret.message = Utils.valueOf("",47 * 47);
    	ret.success = false;
		try {
			
			this.setQueryParam(query);
			Map queryMap = this.getQueryParamMap();

			// Both names are URL-decoded; on an encoding failure the raw value is kept and only a
			// warning is logged.
			String appName = (String)queryMap.get(Utils.valueOf("",25 - 50));
			try
			{
				appName = URLDecoder.decode(appName,Severity.getChars(287 / 81, ""));				
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.valueOf("",15 * 61)+appName, e);
			}
			String appInstanceName = (String)queryMap.get(Utils.valueOf("",9 * 57));
			try
			{
				appInstanceName = URLDecoder.decode(appInstanceName,Utils.valueOf("",81 - 19));				
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.getChars(118 - 49, "")+appInstanceName, e);
			}
			
			// The template name is passed on as read, without decoding.
			String templateName = (String)queryMap.get(Utils.valueOf("",61 * 5));

	    	// A class must be loadable by name before connecting; otherwise the
	    	// ClassNotFoundException branch sets its own message.
	    	Class.forName(Severity.getChars(991 / 209, ""));

	    	IVHost vHost = VHostSingleton.getInstance(vhostName);
	    	if(vHost == null)
	    	{
	    		ret.message = Utils.valueOf("",215 / 31)+vhostName;
	    	}
	    	else
	    	{
	    		IApplication appLive = vHost.getApplication(appName);
	    		if(appLive == null)
		    	{
		    		ret.message = Severity.getChars(121 + 3, "")+appName;
		    	}
		    	else
		    	{
		    		// The instance is only checked for existence; connectStream receives the
		    		// names, not this object.
		    		if(appLive.getAppInstance(appInstanceName) == null)
			    	{
			    		ret.message = Severity.getChars(361 / 59, "")+appInstanceName;
			    	}
			    	else
			    	{
			    		// The file name is wrapped in a fixed prefix and suffix to form the stream
			    		// name. An error message from the manager takes precedence over its info
			    		// message.
			    		NextLoadMessages msgs = HTTPStreamManager.connectStream(vHost, appName, appInstanceName, Severity.getChars(86 + 10, "")+smilfileName+Utils.valueOf("",-14 - 54), templateName);
			    		if(msgs.getErrorMsg() != null)
			    		{
			    			ret.message = msgs.getErrorMsg();
			    		}
			    		else
			    		{
			    			ret.message = msgs.getInfoMsg();
			    			ret.success = true;
			    			logInfo(Utils.valueOf("",1215 / 195)+smilfileName+Severity.getChars(7 * 59, ""));
			    		}
			    	}
		    	}
	    	}
		}
		catch (ClassNotFoundException e) {
			ret.message = Utils.valueOf("",-35 - -53);
			logException(Severity.getChars(75 + 96, ""), e);
		}
		catch (Exception e) {
			ret.message = e.getMessage();
			logException(Utils.valueOf("",511 / 159), e);
		}

		if(!ret.isSuccess())
        	logError(Severity.getChars(41 * 33, "")+ret.message);
    	
        return ret;
    }

}
