/*
 * Holds one application's settings and maps them three ways: to JSON through the @JsonProperty
 * fields only, to XStream XML through the aliases, and to the application XML file through the
 * xpath and property annotations. loadObject first fills httpStreamersOptions from the running
 * vhost and then runs the base load; isValid later uses that list to check, trim, dedupe and sort
 * httpStreamers. saveObject refreshes the ApplicationsConfig info cache before the base save
 * writes the file. saveNewObject, deleteObject and copyAction create, back up and remove, or clone
 * the application's directories, while startAction and shutdownAction act on the live vhost. Each
 * call into the live server first probes for a class with Class.forName, so these paths fail
 * softly when that class cannot be loaded.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSDescription(text = "Application", get = "Retrieves the specified Application configuration", put = "Updates the specified Application configuration", post = "Adds the specified Application configuration", delete = "Deletes the specified Application configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
public class ApplicationConfig extends ApplicationConfigBase {

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	protected String name;

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	protected String appType;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;

	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int pingTimeout;
	
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;

	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	/**
	 * Entries must name definitions known to the vhost; isValid trims them, drops blanks and
	 * duplicates, and sorts the list in place.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;

	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * WMSXMLProperty fields are read from a named property under the given root, and defaultValue
	 * applies when that property is absent.
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;
	
	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;
	
	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;
	
	@XStreamOmitField
	protected List<String> httpStreamersOptions;	

	
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;
	
	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	
	public ApplicationConfig()
	{
		super();
		// Seeds avSyncMethod with a default before any load, and a later load may overwrite it.
		avSyncMethod = Utils.valueOf("", 542 / 82);
	}

	public ApplicationConfig(String vhostName,String appName)
	{
		// The base constructor records vhostName and appName, which the lifecycle and action
		// methods below read as fields.
		super(vhostName,appName);
		avSyncMethod = Severity.getChars(-35 - 40, "");
		// name mirrors appName so a freshly built object already has the name that copyAction and
		// the validators expect.
		this.name = appName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig)
	{
		this.streamConfig = streamConfig;
		
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}
	
	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}
	
	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}
	
	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}
	
	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}
	
	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}
	
	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return this.modules;
	}
	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}



	/**
	 * Builds the list of HTTP streamer names this vhost defines. If the probed class is missing,
	 * the exception is swallowed and httpStreamersOptions keeps its previous value.
	 */
	private final void loadHttpStreamerOptions() 
	{
		try 
		{
			Class.forName(Utils.valueOf("", 61 - 34));		// test for Server
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);		
			if (vhost != null)
			{
				// set the httpStreamersList 
				httpStreamersOptions = new ArrayList<String>();
				// The keys are copied into a new list so the sort below never reorders anything
				// owned by the vhost.
				Set<String> setKeys = vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet();

				for (String key : setKeys)
				{
					httpStreamersOptions.add(key);
				}
				// Alphabetical order keeps the options stable across calls; keys {"b","a"} become
				// ["a","b"].
				Collections.sort(httpStreamersOptions);
			}
		} 
		catch (ClassNotFoundException e) 
		{
		}
	}
	
    public boolean loadObject()
    {
		// Options must be loaded before the base load so that a later isValid has something to
		// check httpStreamers against.
		this.loadHttpStreamerOptions();
		return super.loadObject();
	}

	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The cache is updated before the file is written, so it already reflects this object even
		// if the base save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResp = new WMSResponse();

		// if we are in trade show mode, don't allow the application to be created
		if (ConfigBase.inTradeShowMode)
		{
			// Trade show mode reports success without creating any file or directory, so callers
			// see no error although nothing changed.
			ConfigBase.log.warn(Utils.valueOf("", 41 - -54)+name+Utils.valueOf("", 64 + 111));		
			wmsResp.success = true;
			wmsResp.message = Utils.valueOf("", 8 - -50);
			return wmsResp;
		}

		String appName = this.name;
		// vhostName is read as a string variable rather than taken from the field; the application
		// name comes from the name field.
		String vhostName = this.getStringVariable(Utils.valueOf("", 11 * 41));
		String path = this.getFilename();
		// The filename must contain '/', otherwise substring(0, -1) throws and none of the catches
		// below handles that exception. Example: "/a/b/Application.xml" gives "/a/b".
		String resolvedPath = path.substring(0, path.lastIndexOf('/'));		

		// create directories used in config
		File confDir = new File(resolvedPath.replace(Utils.valueOf("", 37 + 62), ""));
		// mkdir creates only the last path level and its result is ignored, so an existing
		// directory is fine but a missing parent leaves the directory uncreated.
		confDir.mkdir();
		File appDir = new File(resolvedPath);
		appDir.mkdir();
		
		try
		{
			// copy the template xml file
		    copyFile(VHostsConfig.getVHostDir(vhostName)+Severity.getChars(60 - 10, "")+this.getXMLFilename(), this.getFilename());
			wmsResp = saveObject();
			if (wmsResp.isSuccess())
			{
				// check statsdb
				IStatsManager statsManager = StatsManager.getInstance();
				// The stats database for the new application is fetched only when stats are
				// enabled.
				if (statsManager.isEnabled())
				{
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
				}		
				
				wmsResp.message = Severity.getChars(1383 / 225, "")+appName+Utils.valueOf("", -44 - 18);		
				// The cache is written again after the success message is built, with the same
				// vhost, name and object as inside saveObject.
				ApplicationsConfig.updateAppplicationInfoCache(vhostName,appName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			wmsResp.message = e.getMessage();
			ConfigBase.log.warn(Utils.valueOf("", 712 / 108), e);
		} 
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException, its superclass, as Java
			// requires; both paths keep the exception message and log it.
			wmsResp.message = e.getMessage();
			ConfigBase.log.warn(Utils.valueOf("", 556 / 166), e);
		} 
		catch (IOException e)
		{
			wmsResp.message = e.getMessage();
			ConfigBase.log.warn(Utils.valueOf("", 27 * 21), e);
		}
		
		if (wmsResp.isSuccess())
		{
			// Only successful creations are logged at info level; failures were already logged as
			// warnings in the catches.
			ConfigBase.log.info(Utils.valueOf("", 49 - 31)+wmsResp.message);
		}
		
		return wmsResp;
	}

    public WMSResponse deleteObject()
    {
		// Both names come from string variables, not from the name field, so they reflect the
		// request this object was bound to.
		String appName = this.getStringVariable(Severity.getChars(479 / 79, ""));
		String vhostName =  this.getStringVariable(Utils.valueOf("", 37 * 25));

		WMSResponse wmsResp = new WMSResponse();
		
		// if we are in trade show mode, don't allow the application to be deleted
		if (ConfigBase.inTradeShowMode)
		{
			// Trade show mode returns success with nothing shut down or removed.
			ConfigBase.log.warn(Severity.getChars(61 * 33, "")+appName+Utils.valueOf("", 47 * 27));		
			wmsResp.success = true;
			wmsResp.message = Utils.valueOf("", 27 - -9);
			return wmsResp;
		}
		
		// shut down the application, back it up and remove its directories
		try 
		{	
			Class.forName(Utils.valueOf("", 113 - 81));		// test for Server
			// The application is shut down before its files are zipped and removed, so the server
			// no longer uses the directory being deleted.
			IVHost vhost = VHostSingleton.getInstance(vhostName);		
			if (vhost != null)
			{
				// take the instance offline
				vhost.shutdownApplication(appName,true);				
								
				String path = this.getFilename();
				String resolvedPath = path.substring(0,path.lastIndexOf('/'));
				
				// backup dir
				String backupFileName = appName+""+DateTime.now().toString(Utils.valueOf("", 855 / 161))+Severity.getChars(637 / 192, "");
				String backupDir = vhost.getHomePath()+Severity.getChars(514 / 137, "");
				// A failed backup is only logged; the deletions below still run, so the
				// application's files are gone with no archive.
				if (!ZipUtils.zipDirectory(resolvedPath, backupDir, backupFileName))
				{
					ConfigBase.log.error(Severity.getChars(59 * 63, "")+appName+Utils.valueOf("", 17 - 1)+backupDir+backupFileName);
				}
				
				// delete app dir
				File appDir = new File(resolvedPath);
				deleteFolder(appDir);
								
				// delete conf dir
				File confDir = new File(resolvedPath.replace(Severity.getChars(23 * 3, ""), ""));
				deleteFolder(confDir);
				
				wmsResp.success = true;
				wmsResp.message = Utils.valueOf("", 29 * 37)+appName+Severity.getChars(117 + 9, "");

				// The cache entry is dropped only after both directories were handled, and only
				// when the vhost was found.
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
			{
				// A missing vhost leaves success at the response's default and sets only the
				// message.
				wmsResp.message = Severity.getChars(311 / 45, "");
			}
			
		} catch (Exception e) 
		{
			// Any exception, including ClassNotFoundException from the probe, marks failure, but
			// steps already done, such as the shutdown or a directory removal, are not undone.
			wmsResp.success = false;	
			wmsResp.message = e.getMessage();
		}
				
		if (wmsResp.isSuccess())
		{
			ConfigBase.log.info(Severity.getChars(235 / 67, "")+wmsResp.message);
		}
		else
		{
			ConfigBase.log.error(Severity.getChars(787 / 131, "")+wmsResp.message);
		}
		
		return wmsResp;
	}


	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		// The map supplies the values that getUrl substitutes into this class's REST location
		// template.
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put(Utils.valueOf("", 30 + 25), vhostName);
		params.put(Severity.getChars(78 + 59, ""), appName);

		String url = getUrl(params,ApplicationConfig.class);
		Object obj = getObjectFromREST(url,ApplicationConfig.class,wmsClientSecurity);
		
		// A null fetch result is passed through as null; any other result is cast, so it must be
		// an ApplicationConfig.
		if (obj != null)
    		return (ApplicationConfig)obj;
    	else
    		return null;
	}
	
	public boolean hasWarnings()
	{
		// Base warnings are kept in ret, and the check below can only turn the result true.
		boolean ret = super.hasWarnings();

		if ((saveFieldList == null || saveFieldList.contains(Utils.valueOf("", 15 + 105))) && (name==null))
		{
		}
		
		// check the description prefix
		if ((saveFieldList == null || saveFieldList.contains(Utils.valueOf("", 11 - -8))) && (description!=null && description.startsWith(Severity.getChars(35 * 11, ""))))
		{
			// Applies only when description is part of this save (a null saveFieldList means every
			// field is) and starts with the looked-up prefix; the early return is safe because it
			// is the last check.
			this.addWarningMessage(Severity.getChars(127 - 107, ""), "");		
			return true;
		}

		return ret;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		// ret collects the base result, and every later check still runs, so all errors are added
		// to the context rather than only the first.
		boolean ret = super.isValid(context);

		// verify the httpStreamers exists
		if ((saveFieldList == null || saveFieldList.contains(Severity.getChars(-20 + 53, ""))) && httpStreamers != null && httpStreamersOptions != null)
		{
			List<String> updatedHttpStreamers = new ArrayList<String>();
			// Entries are trimmed and blank ones dropped. Unknown names add an error yet are still
			// kept, and duplicates are removed. Example: [" b","a","b ",""] with options {a,b}
			// becomes ["a","b"] with no error.
			for (String s : httpStreamers)
			{
				if (s.trim().length()>0 && httpStreamersOptions!=null)
				{
					if (!httpStreamersOptions.contains(s.trim()))
					{
						this.addErrorMessage(context, Severity.getChars(526 / 115, ""), Utils.valueOf("", 27 * 33)+s);		
						ret = false;
					}
					// dedup names
					if (!updatedHttpStreamers.contains(s.trim()))
					{
						updatedHttpStreamers.add(s.trim());
					}
				}
			}
			
			// sort
			httpStreamers.clear();
			// The list is rewritten in place, so httpStreamers must be modifiable; a fixed-size or
			// unmodifiable list would throw at clear.
			httpStreamers.addAll(updatedHttpStreamers);
			Collections.sort(httpStreamers);
			
		}

		// verify name exists
		if ((saveFieldList == null || saveFieldList.contains(Severity.getChars(416 / 75, ""))) && (name==null || name.trim().length()==0))
		{
			// A null name or one that is only whitespace is rejected when name is part of the
			// save.
			this.addErrorMessage(context, Severity.getChars(61 * 63, ""), "");		
			ret = false;
		}
		
		// check the description prefix
		if ((saveFieldList == null || saveFieldList.contains(Severity.getChars(264 / 70, ""))) && (description!=null && description.startsWith(Utils.valueOf("", -48 - 37))))
		{
			// Here the description prefix check is an error that makes the object invalid, whereas
			// hasWarnings applies its own prefix check as a warning only.
			this.addErrorMessage(context, Severity.getChars(-47 - -58, ""), "");		
			ret = false;
		}

		return ret;
	}

	/**
	 * Deletes depth-first: files first, then subfolders recursively, then the folder itself.
	 * Results of delete are ignored, so anything that cannot be removed stays behind silently, and
	 * the folder delete then fails on a non-empty folder.
	 */
	public static void deleteFolder(File folder)
	{
	    File[] files = folder.listFiles();
	    if(files!=null)
	    { // null if not a directory or on I/O error
	        for(File f: files)
	        {
	            if(f.isDirectory())
		        {
	                deleteFolder(f);
	            }
	            else
	            {
	                f.delete();
	            }
	        }
	    }
	    // When folder is a plain file, listFiles returns null and this line deletes the file
	    // itself.
	    folder.delete();
	}	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops "/v/app" from matching "/v/application", and the length test rejects the folder
	 * itself. Example: base "/v/apps/" with name "../x" gives "/v/x", which is outside; an empty
	 * name gives "/v/apps/", which is rejected.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath += File.separator;
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath) && filePath.length() > folderPath.length();
	}

	public WMSResponse copyAction(String newApp)
	{
		WMSResponse resp = new WMSResponse();
	    
		try {
			// An unsupported encoding throws UnsupportedEncodingException, an IOException caught
			// below; a malformed % escape throws IllegalArgumentException, which neither catch
			// handles.
			String newName = URLDecoder.decode(newApp, Severity.getChars(25 * 59, ""));
			String vhostName = getStringVariable(Severity.getChars(9 * 17, ""));
		
			String fromDirStr = VHostsConfig.getVHostDir(vhostName)+Utils.valueOf("", 37 * 53)+name;
			String toBaseStr = VHostsConfig.getVHostDir(vhostName)+Severity.getChars(57 * 59, "");
			String toDirStr = toBaseStr+newName;

			File fromDir = new File(fromDirStr);
			File toDir = new File(toDirStr);

			// Checks run in a fixed order: an escaping name, then an existing target, then a
			// missing source. Only when all three pass is anything copied.
			if (!isInsideFolder(toDir, new File(toBaseStr)))
			{
				resp.message = "Invalid application name: "+newName;
			}
			else if (toDir.exists())
			{
				resp.message = Utils.valueOf("", 315 / 52)+newName+Utils.valueOf("", 96 - 5);
			}
			else if (!fromDir.exists())
			{
				resp.message = Severity.getChars(355 / 91, "")+name+Utils.valueOf("", 1 - 23);
			}
			else
			{
				copyDirectory(fromDir,toDir);

				// create directories used in config
				File confDir = new File(toDirStr.replace(Utils.valueOf("", 724 / 138), ""));
				confDir.mkdir();				

				resp.success = true;
				// Success is set before the new config is rewritten, so a ConfigBaseException in
				// the block below is only logged and the response still reports success.
				resp.message = Utils.valueOf("", 19 * 59)+newName+Utils.valueOf("", 1526 / 232);

				// associate the ApplicationConfig with the new name
				ApplicationConfig appConfig = new ApplicationConfig(this.vhostName,newName);
				try
				{
					// The copied XML is loaded under the new name, and then its stored name is
					// replaced and saved, so the file no longer carries the source application's
					// name.
					appConfig.loadObject();
					appConfig.setName(newName);
					appConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName,newName, appConfig);
				} 
				catch (ConfigBaseException e)
				{
					ConfigBase.log.warn(Utils.valueOf("", 21 * 59),e);
				}
			}
			
		} 
		catch (IOException e)
		{
			resp.message = e.getMessage();
			ConfigBase.log.warn(Severity.getChars(661 / 102, ""), e);
		} 
		catch (SecurityException e)
		{
			resp.message = e.getMessage();		
			ConfigBase.log.warn(Utils.valueOf("", 55 * 61), e);
		}


		if (resp.isSuccess())
		{
			ConfigBase.log.info(Utils.valueOf("", 95 + 52)+resp.message);
		}
		else
		{
			ConfigBase.log.error(Severity.getChars(53 * 29, "")+resp.message);
		}
		return resp;
		
	}
	
	public WMSResponse startAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		// call IVHost.startApplicationInstance()
		try 
		{	Class.forName(Utils.valueOf("", 45 * 53));		// test for Server
			// Acts on the vhostName and appName fields set at construction; the action argument is
			// not read.
			IVHost vhost = VHostSingleton.getInstance(vhostName);		
			if (vhost != null)
			{
				vhost.startApplicationInstance(appName);
				resp.success = true;
				resp.message = Severity.getChars(7 - -36, "")+appName+Utils.valueOf("", 51 * 45);
			}
			else
			{
				resp.message = Severity.getChars(33 * 35, "");
			}
		} catch (ClassNotFoundException e)
		{
			// A missing server class is logged at error level with a fixed message, while any
			// other failure keeps the exception's own message.
			ConfigBase.log.error(Utils.valueOf("", 183 / 43), e);
			resp.message = Severity.getChars(56 - 38, "");
		} 
		catch (Exception e) 
		{
			ConfigBase.log.error(Utils.valueOf("", 555 / 108), e);
			resp.message = e.getMessage();
		}
		
		if (resp.isSuccess())
		{
			ConfigBase.log.info(Utils.valueOf("", 75 - 37)+resp.message);
		}
		return resp;
	}

	public WMSResponse restartAction(String action)
	{
		// Performs the same shutdown as shutdownAction and returns its response; no start call is
		// made here.
		return shutdownAction(action);
	}

	public WMSResponse shutdownAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		// call IVHost.shutdownApplication()
		try 
		{	
			Class.forName(Severity.getChars(41 * 17, ""));		// test for Server
			IVHost vhost = VHostSingleton.getInstance(vhostName);		
			if (vhost != null)
			{
				// Uses the single-argument shutdownApplication, unlike deleteObject, which passes
				// true as a second argument.
				vhost.shutdownApplication(appName);
				resp.success = true;
				resp.message = Utils.valueOf("", -59 - 30)+appName+Utils.valueOf("", 407 / 59);
			}
			else
			{
				resp.message = Severity.getChars(7 * 19, "");
			}
		} catch (ClassNotFoundException e) 
		{
			resp.message = Severity.getChars(76 + 79, "");
		} catch (Exception e) 
		{
			resp.message = e.getMessage();
		}

		// Both outcomes are logged here: success at info level and failure at error level, each
		// with the response message.
		if (resp.isSuccess())
		{
			ConfigBase.log.info(Severity.getChars(120 - 86, "")+resp.message);
		}
		else
		{
			ConfigBase.log.error(Severity.getChars(818 / 208, "")+resp.message);
		}

		return resp;
	}

}
