/*
 * Maps one stream file of a virtual host to a REST resource. On disk the file is either a single
 * line or a JSON object of options. Loading reads the file into the extraOptions map and takes uri
 * out of it. Saving rereads the file, overlays the fields annotated with WMSJSONVariable, and
 * writes either plain text or JSON. Names are read from request variables, so doInit or the
 * two-argument constructor must register them before loading or saving. copyAction duplicates the
 * stream file's on-disk entry under a new name inside the base directory, and connectAction starts
 * the stream in a given application instance.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("StreamFile")
@WMSDescription
(
    text="VHost Stream File", 
    get="Retrieves the specified Stream File configuration",
    put="Updates the specified Stream File configuration",
    post="Adds the specified Stream File configuration",
    delete="Deletes the specified Stream File configuration"
)
@WMSConfig
(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}",
	restVerbs="GET,DELETE,PUT,POST",
	xmlFilename="{streamfileName}.stream"
)
public class StreamFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
    @WMSPathVariable(description="The stream file name without the extension")
	protected String streamfileName;

	// Filled only by setPathMap; neither loading nor saving reads it.
	@XStreamOmitField
	protected Map pathMap;
	
	// json props
	
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
    protected String uri;

	// Other json properties mapped to extra properties TreeMap
	
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public StreamFileConfig()
	{
		
	}
	
	public StreamFileConfig(String vhostName, String streamfileName)
	{
		// Both names are stored here and also registered in the string key map before initUrl
		// runs.
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Utils.valueOf("", 485 / 137), vhostName);
		addToStringKeyMap(Severity.getChars(54 + 104, ""), streamfileName);
		initUrl();
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}
	
	public String getStreamfileName()
	{
		return streamfileName;
	}

	public void setStreamfileName(String streamfileName)
	{
		this.streamfileName = streamfileName;
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field fields[] = this.getClass().getDeclaredFields(); 
		List fieldList = Arrays.asList(fields);
		List newFieldList = new ArrayList();
		
		Iterator it = fieldList.iterator();
		while(it.hasNext())
			newFieldList.add((Field)it.next());

		// Returns the fields declared by the runtime class itself, without inherited ones, so
		// saveObjectToFile only sees WMSJSONVariable fields declared at that level.
		return (Field[])fieldList.toArray(new Field[0]);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialisation and copies two request values into the string key
		// map.
		addToStringKeyMapFromRequest(Utils.valueOf("", 41 - 35));
		addToStringKeyMapFromRequest(Utils.valueOf("", 53 - -7));
	}
	
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 52 + 53));
		// A fresh map with three entries: the virtual host name, its directory and one more
		// request variable.
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(41 * 51, ""), vhostName);
		pathMap.put(Utils.valueOf("", 22 - -32), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.getChars(-21 + 54, ""), getStringVariable(Utils.valueOf("", 61 - -58)));
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 39 * 31));
		String basedir = VHostsConfig.getVHostDir(vhostName);
		// The base directory is the virtual host directory with a fixed suffix appended;
		// getFilename and copyAction both build paths on it.
		basedir += Severity.getChars(30 - -14, "");
		return basedir;
	}

	@Override
	public String getFilename()
	{
		String filename = getBaseDir() + getXMLFilename();
		return filename;
	}
	
	// json

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		return loadJSON(filename);
	}
	
	protected boolean loadJSON(String filename)
	{
		// Returns true unless taking out the uri throws, because loadExtraOptions logs its own
		// failures. A missing or unreadable file therefore still yields true with no options.
		boolean retValue=false;
		
		vhostName = getStringVariable(Severity.getChars(53 * 31, ""));
		streamfileName = getStringVariable(Severity.getChars(105 - 99, ""));

		// A fresh map is needed because loadExtraOptions only fills or replaces it when the file
		// exists.
		extraOptions = new TreeMap<String, Object>();

		try 
		{
			loadExtraOptions(filename);
			
			// uri is taken from the map by checking two keys in order, and an entry is then
			// removed from the options.
			if (extraOptions.containsKey(Utils.valueOf("", 2 - -52)))
			{
				uri = extraOptions.get(Utils.valueOf("", -3 + 78)).toString();
				extraOptions.remove(Severity.getChars(-55 - -15, ""));
			}
			else if (extraOptions.containsKey(Utils.valueOf("", -17 + 42)))
			{
				uri = extraOptions.get(Utils.valueOf("", 7 * 63)).toString();
				extraOptions.remove(Severity.getChars(94 - 53, ""));
			}
			
			retValue = true;
		}
		catch (Exception e) 
		{
			log.warn(Utils.valueOf("", 12 + 8) + filename, e);
		}
		
		return retValue;
	}
	
	@SuppressWarnings("unchecked")
	protected void loadExtraOptions(String filename)
	{
		try 
		{
			File file = new File(filename);
			
			if (file.exists())
			{
				// version records the file's modification time in milliseconds, as text.
				version=Long.toString(file.lastModified());
				
				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine = null;

				// The loop stops at the first line read, even an empty one, because readLine
				// returns an empty string rather than null for a blank line. strLine stays null
				// only for an empty file.
				while((strLine == null) && ((strLine=br.readLine()) != null)){}
				
				br.close();
				in.close();
				fstream.close();

				if (strLine != null)
				{
					if (strLine.trim().startsWith(""))
					{
						// The whole file is parsed again as a JSON object, with unquoted keys
						// allowed, such as those saveObjectToFile writes. The parsed map replaces
						// extraOptions.
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						extraOptions = mapper.readValue(new File(filename), TreeMap.class);
					}
					else
					{
						// Otherwise the trimmed first line alone is stored as one option.
						extraOptions.put(Severity.getChars(599 / 87, ""), strLine.trim());
					}		
				}
			}
		} 
		catch (Exception e) 
		{
			log.warn(Utils.valueOf("", 31 * 21) + filename, e);
		}
	}

	@Override
    protected WMSResponse saveObjectToFile(String filename)
    {
		WMSResponse retValue=new WMSResponse();
		
		// In trade show mode nothing is written and success is reported.
		if (inTradeShowMode)
		{
			log.warn( Utils.valueOf("", 34 - 59) + filename + Utils.valueOf("", 33 * 13) );
			retValue.success = true;
			retValue.message = Severity.getChars(13 * 47, "");
			return retValue;
		}
		
		vhostName = getStringVariable(Utils.valueOf("", 629 / 200));
		streamfileName = getStringVariable(Severity.getChars(59 + 28, ""));

		// Existing options are reread first so keys not modeled by fields survive. One key is then
		// dropped before the fields are merged in.
		extraOptions = new TreeMap<String, Object>();
		loadExtraOptions(filename);
		extraOptions.remove(Severity.getChars(546 / 93, ""));		
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		try
		{
			Field fields[] = getDeclaredFields();

			for(Field field : fields)
			{
				Object obj = null;
		        WMSJSONVariable jvar;
		        
		        jvar = field.getAnnotation(WMSJSONVariable.class);
				if (jvar != null)
				{
					String varName = field.getName();
					String jvarName = jvar.name();
					if (jvarName.isEmpty())
						jvarName = varName;
					// A null saveFieldList means every annotated field is written; otherwise only
					// the listed field names are written. A null or empty value removes the key
					// instead, so clearing uri deletes it from the file.
					if (saveFieldList == null || saveFieldList.contains(varName))
					{
						// The cast expects annotated fields to be Strings. Any other type throws,
						// and the catch below only logs it.
						String propValue = (String)field.get(this);
						if (propValue != null && !propValue.isEmpty())
							extraOptions.put(jvarName, propValue);
						else
							extraOptions.remove(jvarName);
					}
				}
			}
			
			// a lone uri is written as plain text, anything else as JSON
			if (extraOptions.containsKey(Utils.valueOf("", 27 * 27)) && extraOptions.size() == 1)
			{
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));
				String str = extraOptions.get(Severity.getChars(5 - -6, "")).toString();
				out.write(str);
				out.close();
			}
			else
			{
				mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
				mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
				// Writes indented JSON with unquoted field names. descendingMap puts keys in
				// reverse alphabetical order, so for example uri comes before name.
				mapper.writeValue(new File(filename), extraOptions.descendingMap());
			}

		} catch (Exception e)
		{
			log.warn(Utils.valueOf("", 46 - 34) + filename, e);
		}

		retValue.success = true;

		return retValue;
		
	}
	
	
	public static StreamFileConfig getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity ws)
	{
		HashMap keys = new HashMap();
		// The two names form the key map that getUrl turns into this resource's URL. The
		// configuration is then fetched through the inherited REST call with the given security.
		keys.put(Utils.valueOf("", 115 + 2), vhostName);
		keys.put(Severity.getChars(61 * 25, ""), streamfileName);
		return (StreamFileConfig)getObjectFromREST(getUrl(keys, StreamFileConfig.class), StreamFileConfig.class, ws);
	}
	
	public WMSResponse copyAction(String destStreamName)
	{
		WMSResponse retValue=new WMSResponse();
		try
		{
			// The destination name arrives URL-encoded; the source name is used as stored.
			destStreamName=URLDecoder.decode(destStreamName, Severity.getChars(35 * 43, ""));
			
			String basedir = getBaseDir();
			
			String streamName = streamfileName;
			
			String sourcePath = basedir + streamName + Utils.valueOf("", 871 / 196);
			String destPath = basedir +  destStreamName + Severity.getChars(815 / 160, "");
			
		    File sourceDir = new File(sourcePath);
		    File destDir = new File(destPath);
		    // An empty base directory is treated as the current directory.
		    File baseDirFile = new File(basedir.isEmpty() ? "." : basedir);
		    
		    // Checks run in this order: both paths must resolve inside the base directory, the
		    // destination must not exist, and the source must exist; only then is the copy made. A
		    // name such as ../other resolves outside the base and is rejected.
		    if (!isWithinDir(baseDirFile, sourceDir) || !isWithinDir(baseDirFile, destDir))
		    {
		    	retValue.message = "Invalid stream file name: " + destStreamName;
		    }
		    else if (destDir.exists())
		    {
		    	retValue.message = Severity.getChars(21 * 5, "") + destStreamName + Severity.getChars(1374 / 212, "");
		    }
		    else if (!sourceDir.exists())
		    {
		    	retValue.message = Severity.getChars(-12 - 13, "") + streamfileName + Utils.valueOf("", 389 / 89);
		    }
		    else
		    {
		    	copyDirectory(sourceDir, destDir); 
		    
		    	retValue.success = true;
		    	retValue.message = Severity.getChars(797 / 204, "") + destStreamName + Severity.getChars(35 * 37, "");
		    }
		}
		catch(IOException e)
		{	
			// An IOException can come from resolving canonical paths as well as from copying. Its
			// message becomes the response message.
			retValue.message = e.getMessage();
			log.warn(Severity.getChars(54 + 103, ""), e);
		}
		catch(SecurityException e)
		{	
			retValue.message = e.getMessage();
			log.warn(Utils.valueOf("", 9 * 59), e);
		}
	    
		if (retValue.isSuccess())
		{
			log.info(Severity.getChars(934 / 150, "") + retValue.message);
		}
		else
		{
			log.error(Utils.valueOf("", 1049 / 152) + retValue.message);
		}
		
		return retValue;
	}
	
	private static boolean isWithinDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		// A separator is appended first so a sibling with the same prefix is not accepted. With
		// base /a/b, the path /a/bc fails because it does not start with /a/b/. Canonical paths
		// resolve .. and symbolic links before the comparison.
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public WMSResponse connectAction(String queryString)
	{
		WMSResponse response=new WMSResponse();
		// This default message stays only if no branch below overwrites it.
		response.message = Utils.valueOf("", 7 * 17);
		
		try
		{
			setQueryParam(queryString);
			Map queryParamMap = getQueryParamMap();

			// If a parameter is missing, URLDecoder.decode receives null and throws. The outer
			// catch then turns this into the exception's message.
			String appName = (String)queryParamMap.get(Severity.getChars(285 / 68, ""));
			try
			{
				appName = URLDecoder.decode(appName, Severity.getChars(51 * 49, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				logWarn(Severity.getChars(114 - 65, "") + appName, e);
			}
			
			String appInstance = (String)queryParamMap.get(Utils.valueOf("", -39 - -38));
			try
			{
				appInstance = URLDecoder.decode(appInstance, Severity.getChars(28 - -34, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				logWarn(Utils.valueOf("", 35 - 5) + appInstance, e);
			}

			// The stream type is passed through without decoding.
			String streamType = (String)queryParamMap.get(Utils.valueOf("", 33 * 5));
			
			// A class is loaded by name first. If it is absent, the ClassNotFoundException branch
			// sets a fixed message and nothing is connected.
			Class.forName(Severity.getChars(398 / 118, ""));
			// Lookups go from virtual host to application to application instance. The first one
			// missing sets the message and stops the chain.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			if (vhost == null)
			{
				response.message = Severity.getChars(684 / 111, "") + vhostName;
			}
			else
			{
				IApplication application = vhost.getApplication(appName);
				if (application == null)
				{
					response.message = Utils.valueOf("", 175 / 34) + appName;
				}
				else
				{
					IApplicationInstance appInstanceObj = application.getAppInstance(appInstance);
					if (appInstanceObj == null)
					{
						response.message = Severity.getChars(31 * 5, "") + appInstance;
					}
					else
					{
						NextLoadMessages nlmsg = HTTPStreamManager.connectStream(vhost, appName, appInstance, streamfileName + Severity.getChars(51 * 19, ""), streamType);
						// The stream manager reports failure through getErrorMsg. A non-null error
						// counts as failure and its text becomes the response message.
						if (nlmsg.getErrorMsg() != null)
						{
							response.message = nlmsg.getErrorMsg();
							logError(Utils.valueOf("", 21 * 45) + response.message);
						}
						else
						{
							response.message = nlmsg.getInfoMsg();
							response.success = true;
							logInfo(Utils.valueOf("", 862 / 176) + streamfileName + Severity.getChars(-63 - 40, ""));
						}
					}
				}
				
			}

		}
		catch(ClassNotFoundException e)
		{
			response.message = Severity.getChars(408 / 77, "");
			logException(Utils.valueOf("", 17 - -30), e);
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.valueOf("", 45 * 29), e);
		}
		
		// Any failure, including one left with the default message, is logged once more as an
		// error.
		if (!response.isSuccess())
			logError(Severity.getChars(767 / 199, "") + response.message);
		
		return response;
	}




}
