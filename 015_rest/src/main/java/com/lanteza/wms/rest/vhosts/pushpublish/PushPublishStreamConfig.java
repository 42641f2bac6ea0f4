/*
 * Exposes one push-publish source stream of a virtual host as a REST resource, stored as one line
 * of a text map file in that host's directory. Fields marked with WMSJSONVariable are copied by
 * reflection to and from a lenient JSON object on the line whose first piece equals
 * sourceStreamName. Loading first parses that line into extraOptions and then moves each known key
 * into its field, so only unknown keys stay in the map. Saving reloads the line, overlays
 * non-default field values, and rewrites the file; deleting rewrites it without the line, holding
 * readWriteLockObj.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("PushPublishStream")
@WMSDescription(get = "Retrieves the specified PushPublish Stream configuration", put = "Updates the specified PushPublish Stream configuration", post = "Adds the specified PushPublish Stream configuration", delete = "Deletes the specified PushPublish Stream configuration", text = "VHost PushPublish Stream")
@WMSConfig(xmlFilename = "PushPublishMap.txt", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE")

public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig> {
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Has no WMSJSONVariable, so it is never a key inside the JSON object; it only identifies the
	 * line.
	 */
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name = "profile")
	protected String profile;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name = "streamName")
	protected String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name = "host")
	protected String host;

	/**
	 * Ports are kept as text, so a value read from the map file is stored exactly as it was
	 * written.
	 */
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name = "port")
	protected String port;

	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name = "application")
	protected String applicationName;

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name = "applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name = "userName")
	protected String userName;

	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name = "password")
	protected String password;

	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name = "akamai.network")
	protected String akamai_network;

	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name = "akamai.streamId")
	protected String akamai_streamId;

	/**
	 * The initializer must match defaultBoolean. saveObjectToFile omits a value equal to the
	 * annotation default, so a mismatch would write this key for every untouched stream.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name = "akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
	protected boolean akamai_sendToBackupServer = false;

	/**
	 * Defaults to true, unlike the other flags. A saved line gets this key only when the flag is
	 * switched off.
	 */
	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name = "akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
	protected boolean akamai_HDNetwork = true;

	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name = "akamai.hostId")
	protected String akamai_hostId;

	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name = "akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name = "adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name = "cupertino.renditions")
	protected String cupertino_renditions;

	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name = "sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
	protected boolean sendStreamCloseCommands = false;

	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name = "sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
	protected boolean sendOriginalTimecodes = false;

	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name = "originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name = "videoPort")
	protected String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name = "audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name = "streamWaitTimeout")
	protected String streamWaitTimeout;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name = "rtpWrap")
	protected String rtpWrap;

	/**
	 * The initializer and defaultInt must stay equal. A value of 63 is left out of the saved line,
	 * while 64 is written as "64".
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name = "timeToLive", hasDefault = true, defaultInt = 63)
	protected int timeToLive = 63;

	/**
	 * Has no WMSJSONVariable, so the reflection loops skip it. It holds the parsed JSON of this
	 * stream's line. After loading, it keeps only the keys that match no field, and it is null
	 * when none remain.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name = "debugLog", hasDefault = true, defaultBoolean = false)
	protected boolean debugLog = false;

	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name = "debugPackets", hasDefault = true, defaultBoolean = false)
	protected boolean debugPackets = false;

	/**
	 * Only registers two field-map keys. Instances made this way get their vhost and stream names
	 * later, from doInit or getStringVariable.
	 */
	public PushPublishStreamConfig() {
		String firstKey = Severity.getChars(574 / 182, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.getChars(450 / 87, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Records both names and adds the REST key-map entries before calling initUrl, so those
	 * entries are in place when the URL is set up.
	 */
	public PushPublishStreamConfig(String vhostName, String streamName) {
		this.vhostName = vhostName;
		this.sourceStreamName = streamName;

		// map for REST version
		addToStringKeyMap(Severity.getChars(499 / 128, ""), vhostName);
		addToStringKeyMap(Severity.getChars(313 / 55, ""), streamName);

		initUrl();

		String firstKey = Utils.valueOf("", 1172 / 238);
		addFieldForKeyMap(firstKey, firstKey);

		String secondKey = Utils.valueOf("", 41 + 58);
		addFieldForKeyMap(secondKey, secondKey);
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceStreamName() {
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName) {
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String application) {
		this.applicationName = application;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		this.videoPort = videoPort;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(String audioPort) {
		this.audioPort = audioPort;
	}

	public String getRtpWrap() {
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap) {
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String targetApplicationInstance) {
		this.applicationInstance = targetApplicationInstance;
	}

	public String getAkamai_network() {
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network) {
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId() {
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId) {
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer() {
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork() {
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands() {
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout) {
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets() {
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.valueOf("", -18 - 40));
		addToStringKeyMapFromRequest(Utils.valueOf("", 840 / 248));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Replaces vhostName with the request variable each time it is called, so getFilename and
	 * deleteObject act on the host named in the request, not on the value set by the constructor.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.getChars(29 * 51, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.valueOf("", 21 + 74);
	}

	@Override
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	protected boolean exists() {
		boolean success = false;
		PushPublishStreamsConfig streamsConfig = new PushPublishStreamsConfig(vhostName);
		success = streamsConfig.loadObject();
		if (success) {
			success = false;
			if (streamsConfig.getSourceStreams() != null) {
				// The loop does not stop at the first match; duplicate ids still give true.
				for (ShortObject streamShort : streamsConfig.getSourceStreams()) {
					if (streamShort.getId().equals(sourceStreamName)) {
						success = success | true;
					}
				}
			}
		}

		return success;
	}

	@Override
	protected boolean loadObjectFromFile(String filename) {
		loadExtraOptions(filename);

		try {
			for (Field field : getDeclaredFields()) {
				Object fieldObject = null;
				WMSJSONVariable annotation;
				if ((annotation = field.getAnnotation(WMSJSONVariable.class)) != null) {
					String annotationName = annotation.name();
					String fieldName = field.getName().replace("", "");

					// if the annotation name was left off, then use the java
					// field name
					if (annotationName.isEmpty())
						annotationName = fieldName;

					// When PushPublishUtils returns null, the field counts as missing. Otherwise
					// the entry is taken out of extraOptions, so it will not survive as an
					// unmanaged option.
					String keyMapString = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), annotationName);
					Object keyMapObj = null;
					if (keyMapString != null)
						keyMapObj = extraOptions.remove(keyMapString);

					if (keyMapObj != null) {
						// Values are parsed from their text form. For {"timeToLive":"32"}, the
						// result is "32", which Integer.parseInt turns into 32. A non-numeric
						// value throws, and the catch below ends the whole loop.
						String keyMapStr = keyMapObj + "";
						if (field.getType() == int.class) {
							field.setInt(this, Integer.parseInt(keyMapStr));
						} else if (field.getType() == long.class) {
							field.setLong(this, Long.parseLong(keyMapStr));
						} else if (field.getType() == String.class) {
							field.set(this, keyMapStr);
						} else if (field.getType() == boolean.class) {
							// Boolean.parseBoolean yields true only for "true" in any letter case.
							// Every other text, such as "yes" or "1", sets false.
							field.setBoolean(this, Boolean.parseBoolean(keyMapStr));
						}

						// Also drops any entry stored under the annotation name itself, in case it
						// differs from the key found above.
						extraOptions.remove(annotationName);
					} else {
						super.missingVariables.add(fieldName);
					}
				}
			}

			// An empty leftover map is turned into null, so callers can tell that no unmanaged
			// options exist.
			if (extraOptions.size() == 0)
				extraOptions = null;
		} catch (Exception e) {
			logException(Utils.valueOf("", -48 - 7), e);
		}

		return true;
	}

	/**
	 * Sets version to the file's modification time, then scans the lines. Blank lines and lines
	 * beginning with '-' or '#' are skipped. If several lines match sourceStreamName, the last one
	 * wins. If the file is missing, extraOptions is left as it was. Errors are logged, not thrown.
	 */
	private final void loadExtraOptions(String filename) {
		boolean success = false;
		try {
			File f = new File(filename);
			if (!f.exists()) {
				success = false;
			} else {
				version = f.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;

				// Read File Line By Line

				while ((strLine = br.readLine()) != null) {
					String trimmedLine = strLine.trim();
					if ((trimmedLine.length() == 0) || (trimmedLine.charAt(0) == '-') || (trimmedLine.charAt(0) == '#'))
						continue;

					String[] optionsSplit = trimmedLine.split("");
					if (optionsSplit.length > 1) {
						if (optionsSplit[0].equals(sourceStreamName)) {
							// The mapper accepts unquoted field names and single quotes, so
							// hand-edited lines such as {profile:'rtmp'} still parse.
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							extraOptions = mapper.readValue(optionsSplit[1], HashMap.class);
							success = true;
						}
					}

				}
				br.close();

				success = true;
			}
		} catch (Exception e) {
			logException(Severity.getChars(23 * 51, ""), e);
		}

	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		return super.saveNewObject();
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename) {

		WMSResponse response = new WMSResponse();
		// In this mode nothing is written, yet success is reported with a message, so callers see
		// the same result as after a real save.
		if (inTradeShowMode) {
			log.warn(Severity.getChars(-33 - 44, "") + filename + Severity.getChars(66 + 51, ""));
			response.success = true;
			response.message = Severity.getChars(73 + 43, "");
			return response;
		}

		// Names come from the request variables, not from the fields, so the line written matches
		// the resource path.
		vhostName = getStringVariable(Severity.getChars(241 / 56, ""));
		sourceStreamName = getStringVariable(Severity.getChars(60 - -11, ""));

		// Setup the extraOptions to load any unmanaged keys
		extraOptions = new HashMap<String, Object>();
		loadExtraOptions(filename);
		extraOptions.remove(Severity.getChars(50 + 34, ""));

		ObjectMapper mapper = new ObjectMapper();
		try {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				Object fieldObject = null;
				WMSJSONVariable annotation;
				if ((annotation = field.getAnnotation(WMSJSONVariable.class)) != null) {
					String fieldName = field.getName();
					String annotationName = annotation.name();

					if (annotationName.isEmpty())
						annotationName = fieldName;

					// When saveFieldList is set, only fields named in it are written. The others
					// keep whatever value the existing line held.
					if (saveFieldList != null && !saveFieldList.contains(fieldName))
						continue;

					// don't bother checking for object type, we only support
					// non-array values (objects and arrays are converted to
					// strings)
					String fieldStringValue = null;
					if (field.get(this) != null)
						fieldStringValue = field.get(this).toString();
					// A null or empty field is not written, so the value the line already had for
					// that key is kept.
					if (fieldStringValue == null || fieldStringValue.isEmpty() == true)
						continue;

					// check if the default value has been selected if the
					// annotation for it exists
					boolean needsToBeSaved = annotation.hasDefault() ? false : true;
					if (needsToBeSaved == false) {
						if (field.getType() == int.class) {
							if (annotation.defaultInt() != field.getInt(this))
								needsToBeSaved = true;
						} else if (field.getType() == long.class) {

						} else if (field.getType() == String.class) {

						} else if (field.getType() == boolean.class) {
							if (annotation.defaultBoolean() != field.getBoolean(this))
								needsToBeSaved = true;
						}
					}

					if (needsToBeSaved)
						extraOptions.put(annotationName, fieldStringValue);
				}
			}

			// The whole new line is built before the file is read, so every matching line is
			// replaced with the same text.
			String newLine = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);
			String newLineStr = System.getProperty(Utils.valueOf("", 10 - 15));
			String ret = "";

			File f = new File(filename);
			// For a missing file, the content is just the new line, with no trailing separator.
			if (!f.exists()) {
				f.createNewFile();

				ret = newLine;
			} else {
				boolean alreadyExists = false;

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;

				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					// Lines that are kept are written back trimmed, so leading and trailing
					// spaces, including those on comment lines, are lost on every save.
					String trimmedLine = strLine.trim();
					if ((trimmedLine.length() != 0) && (trimmedLine.charAt(0) != '-') && (trimmedLine.charAt(0) != '#')) {
						String[] optionsSplit = trimmedLine.split("");
						if (optionsSplit.length > 1) {
							if (optionsSplit[0].equals(sourceStreamName)) {
								alreadyExists = true;
								trimmedLine = newLine;
							}
						}
					}

					ret += trimmedLine + newLineStr;
				}
				br.close();

				// If no line matched, the new line is appended after the last separator.
				if (!alreadyExists) {
					ret += newLine;
				}

			}

			// write the file to disk
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));
			out.write(ret);
			out.close();

			response.success = true;
		} catch (Exception e) {
			// On failure, the error is logged and the response comes back without success having
			// been set here.
			log.error(Utils.valueOf("", 105 + 78) + filename, e);
		}

		return response;
	}

	@Override
	public WMSResponse deleteObject() {

		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			logWarn(Utils.valueOf("", 17 + 43) + sourceStreamName + Utils.valueOf("", 41 * 61));
			response.success = true;
			response.message = Utils.valueOf("", 63 - -6);
			return response;
		}

		synchronized (readWriteLockObj) {
			try {
				String newLineStr = System.getProperty(Severity.getChars(-49 - -48, ""));
				String ret = "";
				FileInputStream fstream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;

				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					String trimmedLine = strLine.trim();
					if ((trimmedLine.length() != 0) && (trimmedLine.charAt(0) != '-') && (trimmedLine.charAt(0) != '#')) {
						String[] optionsSplit = trimmedLine.split("");
						if (optionsSplit.length > 1) {
							if (optionsSplit[0].equals(sourceStreamName)) {
								// A null marks the line to skip; blank and comment lines never
								// reach this branch, so they are always kept.
								trimmedLine = null;
							}
						}
					}
					if (trimmedLine != null)
						ret += trimmedLine + newLineStr;
				}
				br.close();

				// write the file to disk
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				out.write(ret);
				out.close();

				response.success = true;
			} catch (Exception e) {
				log.error(Utils.valueOf("", 5 * 39) + sourceStreamName, e);
			}
		}
		return response;
	}

	/**
	 * Builds the resource URL from the two path values and fetches it through the inherited REST
	 * call. The cast assumes the server returns this class.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String pushStreamName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.valueOf("", 31 - -46), vhostName);
		keyMap.put(Severity.getChars(83 - 66, ""), pushStreamName);
		String url = getUrl(keyMap, PushPublishStreamConfig.class);

		PushPublishStreamConfig object = (PushPublishStreamConfig) getObjectFromREST(url, PushPublishStreamConfig.class, clientSecurity);
		return object;
	}

	@Override
	public int compareTo(PushPublishStreamConfig compareTo) {
		return sourceStreamName.compareTo(compareTo.sourceStreamName);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj.getClass() == PushPublishStreamConfig.class) {
			return (sourceStreamName.equals(((PushPublishStreamConfig) obj).sourceStreamName));
		} else if (obj.getClass() == String.class) {
			return (sourceStreamName.equals((String) obj));
		} else {
			return false;
		}
	}
}
