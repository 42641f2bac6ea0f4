/*
 * Answers a GET for an incoming stream's live encoder settings by filling an Output object that
 * holds RTMP publishing details. loadObject reads the publisher name, host and stream name from
 * the query, looks up the publisher's private password, formats an RTMP URL and stores all of
 * these in output; the video settings are left unset. getObjectFromREST is the client-side path:
 * it builds the resource URL from path values and fetches a parsed instance. getDeclaredFields
 * joins the parent's fields with those of the runtime class so that both sets are serialized.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSDescription(text = "IncomingStreams LiveEncoder", get = "Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live", restVerbs = "GET")
public class LiveEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);
	@JsonProperty("output")
	@XStreamAlias("output")
	
	private Output output;
	/**
	 * Final, so each constructor must assign it, and it is written as an XML attribute.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	public LiveEncoderConfig()
	{
		source = Severity.getChars(-2 - -37, "");
	}

	public LiveEncoderConfig(String appName, String vhostName, String instanceName, String streamName)
	{
		super(appName, vhostName, instanceName, streamName);
		source = Utils.valueOf("", 412 / 119);
	}

	/**
	 * @return instance of the class that encapsulates the REST response from the specified parameters.
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName,
													  String vhostName,
													  String appName,
													  String instanceName,
													  String streamName,
													  String hostName, WMSClientSecurity wmsClientSecurity)
	{

		// Format later filled with the instance name, stream name and host name, in that order,
		// and appended to the base URI.
		String URL_FORMAT = Severity.getChars(78 - 1, "");

		// The path values cover the server, vhost and application, plus one more key mapped to an
		// empty string. EncoderConfig.getUrl turns the map into this class's resource URI.
		HashMap<String, String> pathValues = new HashMap<String, String>();
		pathValues.put(Utils.valueOf("", 59 * 3), serverName);
		pathValues.put(Severity.getChars(34 - 46, ""), vhostName);
		pathValues.put(Severity.getChars(1545 / 228, ""), appName);
		pathValues.put(Utils.valueOf("", 360 / 97), "");
		String uri = EncoderConfig.getUrl(pathValues, LiveEncoderConfig.class);
		// The generic fetch returns a base type, so this cast depends on passing
		// LiveEncoderConfig.class as the target.
		return (LiveEncoderConfig) getObjectFromREST(uri + String.format(URL_FORMAT, instanceName, streamName, hostName), LiveEncoderConfig.class, wmsClientSecurity);
	}

	/**
	 * Adds this class's own fields to the parent class fields for serialization.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		// Parent fields come first, then fields declared on the runtime class. Because
		// this.getClass() is used, a subclass would contribute its own declared fields here
		// instead of this class's.
		Field[] superClassFields = super.getDeclaredFields();
		List<Field> fList = new ArrayList<Field>();
		for (Field f : superClassFields)
			fList.add(f);

		Field[] childClassFields = this.getClass().getDeclaredFields();
		for (Field f : childClassFields)
			fList.add(f);
		return fList.toArray(new Field[0]);
	}
	/**
	 * All properties that are to be displayed from the internal instance of this class
	 * are loaded by this method.<br/>
	 * <br/>
	 */
	@Override
	public boolean loadObject()
	{
		// appName and vhostName are refreshed from request variables before the query is read,
		// because the RTMP URL below uses appName.
		appName = getStringVariable(Utils.valueOf("", -10 - -53));
		vhostName = getStringVariable(Severity.getChars(-19 - -14, ""));
		
		try
		{
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap = getQueryParamMap();
			
			// Each of these three is null when the query lacks that key.
			String publisherName = queryMap.get(Utils.valueOf("", 384 / 94));
			String host = queryMap.get(Utils.valueOf("", 41 - -45));
			String streamName = queryMap.get(Severity.getChars(117 + 23, ""));

			String password = "";
			// When no publisher matches the name, the password stays an empty string and loading
			// still succeeds.
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if(publisher != null){
				password = publisher.getPrivatePassword();
			}
			
			String URL_FORMAT = Utils.valueOf("", 58 + 117);
	
			// The URL takes the host, the query's stream name and appName, in that order.
			String url = String.format(URL_FORMAT, host, streamName, appName);
			
			output = new Output();
			output.rtmp = new RTMP();
			// The RTMP stream field uses the inherited streamName, not the query value placed in
			// the URL, so the two can differ.
			output.rtmp.streamName = super.streamName;
			output.rtmp.url = url;
			output.rtmp.username = publisherName;
			output.rtmp.password = password;
			
			return true;
		}
		catch (Exception e)
		{
			// Any exception is logged as a warning and turns into a false result.
			logger.warn(Severity.getChars(13 * 23, ""), e);
			return false;
		}
	}
	
	/**
	 * Wrapper written as output. loadObject fills rtmp but never sets videoSettings, so that
	 * member stays null in these responses.
	 */
	@JsonAutoDetect(value = JsonMethod.GETTER)
	@XStreamAlias("output")
	public static class Output {
		
		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		
		private VideoSettings videoSettings;

		public RTMP getRtmp() {
			return rtmp;
		}

		public void setRtmp(RTMP rtmp) {
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings() {
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings) {
			this.videoSettings = videoSettings;
		}
		
		
	}
	
	/**
	 * Starts at 29.97 for the frame rate, 1080 for width and 720 for height, with bitrate 0 until
	 * a setter changes it.
	 */
	@JsonAutoDetect(value = JsonMethod.GETTER)
	@XStreamAlias("video")
	public static class VideoSettings {
		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;
		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;
		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;
		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;
		
		public double getFrameRate() {
			return frameRate;
		}
		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getBitrate() {
			return bitrate;
		}
		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
		
		
	}
	
	/**
	 * Connection details for publishing. loadObject sets the url, stream name, username and
	 * password, while backupUrl changes only through its setter.
	 */
	@JsonAutoDetect(value = JsonMethod.GETTER)
	@XStreamAlias("rtmp")
	public static class RTMP {
		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;
		
		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;
		
		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;
		
		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;
		
		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;
		
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getBackupUrl() {
			return backupUrl;
		}
		public void setBackupUrl(String backupUrl) {
			this.backupUrl = backupUrl;
		}
		public String getStreamName() {
			return streamName;
		}
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		
	}

	public Output getOutput() {
		return output;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	/**
	 * Returns a value computed on each call rather than reading the source field.
	 */
	public String getSource() {
		return Severity.getChars(33 - -40, "");
	}
	
	



}
