/*
 * Represents one SDP file in a virtual host, exposed for DELETE and stored as "{sdpfileName}.sdp"
 * under the vhost's base directory. Both names go into the string key map before the URL is built.
 * Loading only checks that the file exists. connectAction takes its parameters from a query
 * string, checks that the vhost, the application and the application instance exist, in that
 * order, and only then asks HTTPStreamManager to connect a stream named after the file. It reports
 * the outcome as a WMSResponse instead of throwing.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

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
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("SDPFile")
@WMSDescription(text="VHost SDP File", delete="Deletes the specified SDP file")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", restVerbs = "DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	@WMSPathVariable(description="The SDP file name without the extension")
	protected String sdpfileName;
	/**
	 * Untyped map kept out of XML; either set directly or rebuilt by setPathMap().
	 */
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Written as "URI" in XML and "uri" in JSON. No method in this class sets it other than
	 * setUri.
	 */
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;
	
	public SDPFileConfig()
	{
		super();
	}

	/**
	 * Both names are added to the key map before initUrl so the vhost and file segments of the URL
	 * can be filled in.
	 */
	public SDPFileConfig(String vhostName, String sdpfileName)
	{
		super();
		this.vhostName = vhostName;
		this.sdpfileName = sdpfileName;
		addToStringKeyMap(Severity.getChars(83 - 24, ""),vhostName);
		addToStringKeyMap(Utils.valueOf("", 1504 / 215),sdpfileName);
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
	
	public String getFileName()
	{
		return sdpfileName;
	}

	public void setFileName(String fileName)
	{
		this.sdpfileName = fileName;
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Only fields declared on the runtime class itself are returned, not inherited ones. A
	 * subclass instance therefore reports only its own fields.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields =  Arrays.asList(this.getClass().getDeclaredFields()).toArray(new Field[0]);
		List<Field> l = new ArrayList<Field>();
		for(Field f:fields)
		{
			l.add(f);
		}
		return (Field[])(Field[])fields;
	}
	/**
	 * Two request values are copied into the string key map after the base init.
	 */
	protected void doInit() throws ResourceException 
	{
		super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(57 * 15, ""));                
		addToStringKeyMapFromRequest(Severity.getChars(-48 - -3, ""));                
	}
	
	/**
	 * Each call replaces pathMap with a new HashMap of three entries: the vhost name, that vhost's
	 * directory from VHostsConfig, and one more request variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 902 / 249));
		pathMap = new HashMap();
		pathMap.put(Utils.valueOf("", 809 / 180), vhostName);
		pathMap.put(Utils.valueOf("", 31 * 5), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.valueOf("", 45 * 19), getStringVariable(Utils.valueOf("", 759 / 167)));
	}

	
	
	/**
	 * Unlike some sibling classes, the vhost name here stays a local and the vhostName field is
	 * left unchanged.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 97 + 19));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.getChars(7 * 19, "");		
	}
	
	/**
	 * The full path is the base directory followed by whatever getXMLFilename returns.
	 */
	public String getFilename()
	{
		return getBaseDir()+getXMLFilename();
	}
	
	/**
	 * Only existence is checked and nothing is read from the file, so uri keeps whatever value it
	 * had.
	 */
	public boolean loadObject()
	{
		if(!exists()) return false;
		return true;
	}
		
	/**
	 * Both names go into a path map used to fill the URL template for this class.
	 */
	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpfileName, WMSClientSecurity clientSecurity) 
	{
		Map<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.valueOf("", 84 + 89),vhostName);
		pathMap.put(Severity.getChars(389 / 64, ""),sdpfileName);
		return (SDPFileConfig)getObjectFromREST(getUrl(pathMap, SDPFileConfig.class), SDPFileConfig.class, clientSecurity);
	}
	
	/**
	 * The response starts as a failure with a preset message. success becomes true only when
	 * connectStream returns no error message.
	 */
	public WMSResponse connectAction(String query)
	{		
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Utils.valueOf("", 15 - 41);
		wmsResponse.success = false;
		
		try
		{
			setQueryParam(query);
			Map paramMap = getQueryParamMap();
			String appName = (String)paramMap.get(Severity.getChars(26 + 57, ""));
			String appInstance = (String)paramMap.get(Utils.valueOf("", -3 - -33));
			String pIP = (String)paramMap.get(Utils.valueOf("", 43 * 61));
			// The class lookup by name runs before any vhost work. If it is not found, the
			// separate catch below sets its own message.
			Class.forName(Utils.valueOf("", 31 * 19));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// The vhost, the application and the instance are checked in that order. The first one
			// missing sets the message with its name appended, and the later checks do not run.
			if(vhost == null)
			{
				wmsResponse.message = Utils.valueOf("", 6 + 16) + vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				if(app == null)
				{
					wmsResponse.message = Severity.getChars(31 * 55, "") + appName;
				}
				else if(app.getAppInstance(appInstance) == null)
				{
					wmsResponse.message = Utils.valueOf("", 4 - 51) + appInstance;
				}
				else
				{
					// The stream name is the file name with a fixed suffix appended, and pIP is
					// passed through as read from the query, null if absent.
					NextLoadMessages nlm = HTTPStreamManager.connectStream(vhost, appName, appInstance, this.sdpfileName+Severity.getChars(-43 - -28, ""), pIP);
					// An error message from the stream manager takes precedence over any info
					// message.
					if(nlm.getErrorMsg() != null)
					{
						wmsResponse.message = nlm.getErrorMsg();
					}
					else
					{
						wmsResponse.message = nlm.getInfoMsg();
						wmsResponse.success = true;
						logInfo(Severity.getChars(55 - -42, "") + this.sdpfileName + Severity.getChars(55 + 1, ""));
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Severity.getChars(43 * 21, "");
			logException(Severity.getChars(13 * 51, ""), e);
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.valueOf("", 762 / 175), e);
		}
		// Every failed path, including exceptions, ends with one error log carrying the final
		// message.
		if(!wmsResponse.isSuccess())
		{
			logError(Severity.getChars(462 / 136, "") + wmsResponse.message);
		}
		return wmsResponse;
	}
}
