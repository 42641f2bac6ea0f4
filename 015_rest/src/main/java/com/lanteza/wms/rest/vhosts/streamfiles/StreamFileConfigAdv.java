/*
 * Exposes one stream file's advanced settings as a GET/PUT resource and stores them in a file
 * under the virtual host directory. Each annotated field binds one setting to a JSON key. loadJSON
 * reads the file into a sorted option map, copies matching entries into those fields by
 * reflection, lists absent fields in missingVariables, and leaves unknown keys in extraOptions.
 * saveObjectToFile re-reads the file, applies the documented settings from advancedSettingsList to
 * that map, and writes it back as one raw value or as indented JSON. The static getObjectFromREST
 * helpers build this resource's URL from a key map and fetch an instance remotely.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is switched off and every field carries XStreamOmitField, so neither
 * library serializes these fields on its own; the settings move only through the reflection in
 * loadJSON and the map written by saveObjectToFile.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFileAdv")
@WMSDescription(text = "VHost Advanced Stream File", get = "Retrieves the Advanced Stream File configuration",
		put = "Updates the Advanced Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv",
		restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	/**
	 * Set by the two-argument constructor, and reassigned from a request string variable at the
	 * start of every load and save.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description="The stream file name without the .stream extension")
	protected String streamfileName;

	/**
	 * Raw untyped map that only setPathMap fills, with three entries.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Filled by the reflection loop in loadJSON and possibly overwritten by a special-case key
	 * check that runs after it.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="uri")
	@WMSJSONVariable(name="uri")
	protected String uri;

	/**
	 * Parsed with Integer.parseInt in loadJSON, so a non-numeric value in the file throws and
	 * makes the whole load report failure.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="streamTimeout", hasDefault=true, defaultInt=12000)
	@WMSJSONVariable(name="streamTimeout")
	protected int streamTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Common", name="reconnectWaitTime", hasDefault=true, defaultInt=3000)
	@WMSJSONVariable(name="reconnectWaitTime")
	protected int reconnectWaitTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsAudioPID", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="mpegtsAudioPID")
	protected String mpegtsAudioPID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsVideoPID", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="mpegtsVideoPID")
	protected String mpegtsVideoPID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsProgramID", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="mpegtsProgramID")
	protected String mpegtsProgramID;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsAudioLanguage", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="mpegtsAudioLanguage")
	protected String mpegtsAudioLanguage;

	/**
	 * Unlike most neighbours this setting declares no default; the value is parsed with
	 * Long.parseLong, so a value such as 1.5 fails the load.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsAudioBitrate", hasDefault=false)
	@WMSJSONVariable(name="mpegtsAudioBitrate")
	protected long mpegtsAudioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsVideoBitrate", hasDefault=false)
	@WMSJSONVariable(name="mpegtsVideoBitrate")
	protected long mpegtsVideoBitrate;

	/**
	 * Read with Boolean.parseBoolean, so any stored text other than a case-insensitive "true"
	 * becomes false rather than raising an error.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsAudioIsAligned", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsAudioIsAligned")
	protected boolean mpegtsAudioIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsVideoIsAligned", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsVideoIsAligned")
	protected boolean mpegtsVideoIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsAdjustBFrameTimecodes", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsAdjustBFrameTimecodes")
	protected boolean mpegtsAdjustBFrameTimecodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsDropIncompleteVideoFrames", hasDefault=true, defaultBoolean=true)
	@WMSJSONVariable(name="mpegtsDropIncompleteVideoFrames")
	protected boolean mpegtsDropIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsLogIncompleteVideoFrames", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsLogIncompleteVideoFrames")
	protected boolean mpegtsLogIncompleteVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsMapTimeToSystemTime", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsMapTimeToSystemTime")
	protected boolean mpegtsMapTimeToSystemTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsMapTimeToSystemTimeWindow", hasDefault=true, defaultLong=2000)
	@WMSJSONVariable(name="mpegtsMapTimeToSystemTimeWindow")
	protected long mpegtsMapTimeToSystemTimeWindow;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MPEG-TS", name="mpegtsImportAC3", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="mpegtsImportAC3")
	protected boolean mpegtsImportAC3;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtpTransportMode", hasDefault=true, defaultString="udp")
	@WMSJSONVariable(name="rtpTransportMode")
	protected String rtpTransportMode;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspValidationFrequency", hasDefault=true, defaultLong=15000)
	@WMSJSONVariable(name="rtspValidationFrequency")
	protected long rtspValidationFrequency;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspFilterUnknownTracks", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="rtspFilterUnknownTracks")
	protected boolean rtspFilterUnknownTracks;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspStreamAudioTrack", hasDefault=true, defaultBoolean=true)
	@WMSJSONVariable(name="rtspStreamAudioTrack")
	protected boolean rtspStreamAudioTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspStreamVideoTrack", hasDefault=true, defaultBoolean=true)
	@WMSJSONVariable(name="rtspStreamVideoTrack")
	protected boolean rtspStreamVideoTrack;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtpDebugSession", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="rtpDebugSession")
	protected boolean rtpDebugSession;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtpIgnoreProfileLevelId", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="rtpIgnoreProfileLevelId")
	protected boolean rtpIgnoreProfileLevelId;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtpIgnoreSPropParameterSets", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="rtpIgnoreSPropParameterSets")
	protected boolean rtpIgnoreSPropParameterSets;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspBindIpAddress", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="rtspBindIpAddress")
	protected String rtspBindIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspRemoveUserInfo", hasDefault=true, defaultBoolean=true)
	@WMSJSONVariable(name="rtspRemoveUserInfo")
	protected boolean rtspRemoveUserInfo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspSessionTimeout", hasDefault=true, defaultInt=8000)
	@WMSJSONVariable(name="rtspSessionTimeout")
	protected int rtspSessionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTSP", name="rtspConnectionTimeout", hasDefault=true, defaultInt=8000)
	@WMSJSONVariable(name="rtspConnectionTimeout")
	protected int rtspConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="lsrSecureTokenOriginSharedSecret", hasDefault=true, defaultString="")
	@WMSJSONVariable(name="lsrSecureTokenOriginSharedSecret")
	protected String lsrSecureTokenOriginSharedSecret;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="lsrCallFCSubscribe", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="lsrCallFCSubscribe")
	protected boolean lsrCallFCSubscribe;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="lsrRemoveDefaultAppInstance", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="lsrRemoveDefaultAppInstance")
	protected boolean lsrRemoveDefaultAppInstance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LiveStreamRepeater", name="lsrResetOnStreamNotFound", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="lsrResetOnStreamNotFound")
	protected boolean lsrResetOnStreamNotFound;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="shoutcastCharacterEncoding", hasDefault=true, defaultString="8859_1")
	@WMSJSONVariable(name="shoutcastCharacterEncoding")
	protected String shoutcastCharacterEncoding;

	/**
	 * The JSON name is empty, so loadJSON falls back to the field name shoutcastMP3GroupCount as
	 * the lookup key.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="", hasDefault=true, defaultInt=1)
	@WMSJSONVariable(name="")
	protected int shoutcastMP3GroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="shoutcastAACGroupCount", hasDefault=true, defaultInt=1)
	@WMSJSONVariable(name="shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="SHOUTcast-Icecast", name="shoutcastSetTimecodesBasedOnSystemClock", hasDefault=true, defaultBoolean=false)
	@WMSJSONVariable(name="shoutcastSetTimecodesBasedOnSystemClock")
	protected boolean shoutcastSetTimecodesBasedOnSystemClock;

	/**
	 * Sorted map of every option found in the file. Each load and save rebuilds it, and after
	 * loadJSON it keeps only the keys that no annotated field or special case consumed.
	 */
	@XStreamOmitField
	protected TreeMap<String,Object> extraOptions;
	
	/**
	 * The identifier fields stay null here; loadJSON and saveObjectToFile fill them later from
	 * request variables.
	 */
	public StreamFileConfigAdv()
	{
		super();
		initUrl();
	}

	/**
	 * Both identifiers are registered in the string key map before initUrl runs, so they are
	 * already present when the URL is initialised.
	 */
	public StreamFileConfigAdv(String vhostName, String streamfileName)
	{
		super();
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Severity.getChars(90 - 68, ""), vhostName);
		addToStringKeyMap(Severity.getChars(683 / 132, ""), streamfileName);
		initUrl();
	}

	/**
	 * Each construction starts with a fresh, empty list of paths for undocumented properties.
	 */
	@Override
	protected void subConstructor(boolean createDefaultObject)
	{
		super.subConstructor(createDefaultObject);
		pathsForUndocumentedProperties = new ArrayList<String>();
	}

	/**
	 * After base initialisation, two values from the incoming request are copied into the string
	 * key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(1226 / 249, ""));
		addToStringKeyMapFromRequest(Severity.getChars(7 * 27, ""));
	}

	/**
	 * Replaces pathMap with a new map. It holds one looked-up string variable, the vhost directory
	 * that VHostsConfig.getVHostDir derives from that same value, and a second string variable.
	 */
	public void setPathMap()
	{
		String vhostName = (String) getStringVariable(Severity.getChars(88 + 79, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.valueOf("", 9 * 51), vhostName);
		pathMap.put(Severity.getChars(61 * 17, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.getChars(116 - 18, ""), getStringVariable(Utils.valueOf("", 25 * 3)));
	}

	/**
	 * Concatenates the vhost directory found from a request variable with a fixed suffix;
	 * getFilename appends getXMLFilename() to this result.
	 */
	protected String getBaseDir()
	{
		String vhostsDir = VHostsConfig.getVHostDir((String) getStringVariable(Severity.getChars(8 - 26, "")));
		return vhostsDir + Severity.getChars(9 - 48, "");
	}

	public String getFilename()
	{
		return getBaseDir() +  getXMLFilename();
	}

	/**
	 * Loading is delegated entirely to loadJSON.
	 */
	protected boolean loadObjectFromFile(String filePath)
	{
		return loadJSON(filePath);
	}
	
	/**
	 * Returns true only when the field-binding steps finish without an exception; a parse or
	 * reflection error is logged together with the file path, and false is returned.
	 */
	protected boolean loadJSON(String filePath)
	{
		boolean success = false;

		vhostName = (String) getStringVariable(Severity.getChars(323 / 53, ""));
		streamfileName = (String) getStringVariable(Utils.valueOf("", 30 + 11));

		// Reset first so options from an earlier load cannot survive; readExtraOptions may swap in
		// a whole new map.
		extraOptions = new TreeMap<String,Object>();
		
		try
		{
			readExtraOptions(filePath);
			
			// Visits each field from getDeclaredFields() that carries WMSJSONVariable; fields
			// without it, such as pathMap and extraOptions, are skipped.
			for (Field field : getDeclaredFields())
			{
				WMSJSONVariable wmsJSONVariable;
				if ((wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String name = wmsJSONVariable.name();
					String fieldName = field.getName();
					if (name.isEmpty()) name = fieldName;

					// A key present in the file sets the field; an absent key records the field
					// name in missingVariables and leaves the field at its current value.
					if (extraOptions.containsKey(name))
					{
						String strValue = extraOptions.get(name).toString();
						// Only int, long, String and boolean fields are converted. A field of any
						// other type is left unset, but its key is still removed below.
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(strValue));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(strValue));
						else if (field.getType() == String.class)
							field.set(this, strValue);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(strValue));

						// Removing consumed keys is what leaves extraOptions holding only options
						// this class does not model.
						extraOptions.remove(name);
					}
					else
					{
						missingVariables.add(fieldName);
					}

				}
			}
			
			// After the reflection loop, these blocks each test, read and remove a key computed by
			// its own call and copy the value into uri or one of the MPEG-TS string fields.
			if (extraOptions.containsKey(Utils.valueOf("", 119 + 43)))
			{
				uri = extraOptions.get(Severity.getChars(60 + 81, "")).toString();
				extraOptions.remove(Utils.valueOf("", 692 / 214));
			}

			if (extraOptions.containsKey(Utils.valueOf("", 85 - 83)))
			{
				mpegtsProgramID = extraOptions.get(Utils.valueOf("", 109 + 116)).toString();
				extraOptions.remove(Utils.valueOf("", 123 - 56));
			}

			if (extraOptions.containsKey(Utils.valueOf("", -45 - -63)))
			{
				mpegtsVideoPID = extraOptions.get(Utils.valueOf("", 8 - -25)).toString();
				extraOptions.remove(Utils.valueOf("", 47 * 3));
			}

			if (extraOptions.containsKey(Severity.getChars(25 - -62, "")))
			{
				mpegtsAudioPID = extraOptions.get(Utils.valueOf("", 1139 / 236)).toString();
				extraOptions.remove(Severity.getChars(17 * 45, ""));
			}

			if (extraOptions.containsKey(Utils.valueOf("", -7 - 41)))
			{
				mpegtsAudioLanguage = extraOptions.get(Severity.getChars(17 * 51, "")).toString();
				extraOptions.remove(Severity.getChars(95 + 108, ""));
			}

			// Reached only when no step above threw.
			success = true;
		}
		catch (Exception e)
		{
			log.warn(Severity.getChars(45 * 53, "") + filePath, e);
		}
		return success;
	}	

	/**
	 * Leaves extraOptions and version untouched when the file does not exist. Exceptions are
	 * logged and swallowed, so callers continue with whatever map is present.
	 */
	private final void readExtraOptions(String filePath)
	{
		try
		{
			File f = new File(filePath);
			if (f.exists())
			{
				// The version string is the file's last-modified time in milliseconds, converted
				// to text.
				version = f.lastModified() + "";
				FileInputStream fstream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fstream);
				// Only the first line is read, to choose between JSON parsing and a single raw
				// value; the streams are closed before the file is reopened.
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine = br.readLine(); //only the first line is inspected

				br.close();
				in.close();
				fstream.close();

				if (strLine != null)
				{
					if (strLine.trim().startsWith(""))
					{
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						// The whole file is parsed again by Jackson with unquoted field names
						// allowed, and the result replaces extraOptions entirely.
						extraOptions = mapper.readValue(new File(filePath), TreeMap.class);						
					}
					else
					{
						// The trimmed first line is stored as the single entry under a computed
						// key.
						extraOptions.put(Utils.valueOf("", 569 / 102), strLine.trim());
					}
				}
			}
		}
		catch (Exception e)
		{
			log.warn(Severity.getChars(758 / 130, "") + filePath, e);
		}
	}
	
	/**
	 * Always returns a response with success set to true. When inTradeShowMode is true, nothing is
	 * written; a warning is logged and a message is attached.
	 */
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode !=true)
		{

			vhostName = (String) getStringVariable(Severity.getChars(729 / 184, ""));
			streamfileName = (String) getStringVariable(Utils.valueOf("", 67 + 29));

			// Re-reading the existing file first means keys that advancedSettingsList does not
			// manage are carried into the rewritten file unchanged.
			extraOptions = new TreeMap<String,Object>();
			readExtraOptions(filePath);
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

			try
			{
				// Only documented settings change the map: an enabled setting puts its value, and
				// a disabled one removes its key. For example, disabling streamTimeout drops it
				// from the file.
				for(AdvancedSetting setting : advancedSettingsList)
				{
					if (setting.documented)
					{
						if (setting.enabled)
							extraOptions.put(setting.name,setting.value);
						else
							extraOptions.remove(setting.name);
					}
				}
				
				// When that computed key is the only entry left, its value alone overwrites the
				// file as plain text (append is false), matching the single-line form
				// readExtraOptions accepts.
				if (extraOptions.containsKey(Utils.valueOf("", 15 + 76)) && extraOptions.size()==1)
				{
					BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath),false));
					out.write(extraOptions.get(Severity.getChars(-9 - 49, "")).toString());
					out.close();
				}
				else
				{
					// Otherwise the map is written as indented JSON with unquoted field names, in
					// descending key order via descendingMap().
					mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
					mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
					mapper.writeValue(new File(filePath), extraOptions.descendingMap());
				}
			}
			catch (Exception e)
			{
				// Errors are logged with the file path, and control then falls through to the
				// success response.
				log.warn(Severity.getChars(539 / 154, "") + filePath, e);
			}
		}
		else
		{
			log.warn(Severity.getChars(34 + 4, "") + filePath + Severity.getChars(51 * 51, ""));
			response.success=true;
			response.message=Utils.valueOf("", 567 / 147);
			return response;
		}
		response.success=true;
		return response;
	}

	/**
	 * Adds nothing to the base behaviour beyond delegating.
	 */
	@Override
	public void initAdvancedSettings(boolean createDefaultObject)
	{
		super.initAdvancedSettings(createDefaultObject);
	}


    /**
     * Builds a two-entry key map from the arguments, expands it into this class's URL with getUrl,
     * then fetches and casts the result.
     */
    public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity clientSecurity)
    {
    	HashMap<String, String> stringKeyMap = new HashMap();
    	stringKeyMap.put(Severity.getChars(324 / 84, ""), vhostName);
    	stringKeyMap.put(Severity.getChars(-87 + 92, ""), streamfileName);
        return ((StreamFileConfigAdv)getObjectFromREST(getUrl(stringKeyMap, StreamFileConfigAdv.class), StreamFileConfigAdv.class, clientSecurity));
    }

    /**
     * Same as the other overload, but a non-null, non-empty subAction is appended to the URL
     * directly, with no separator added.
     */
    public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfileName, String subAction, WMSClientSecurity clientSecurity)
    {
    	HashMap<String, String> stringKeyMap = new HashMap();
    	stringKeyMap.put(Utils.valueOf("", 23 - 48), vhostName);
    	stringKeyMap.put(Severity.getChars(-14 - 7, ""), streamfileName);
    	String url = getUrl(stringKeyMap, StreamFileConfigAdv.class);
        if(subAction!=null && subAction.isEmpty()==false )
        		url +=  ""+subAction;
        return ((StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, clientSecurity));
    }
}
