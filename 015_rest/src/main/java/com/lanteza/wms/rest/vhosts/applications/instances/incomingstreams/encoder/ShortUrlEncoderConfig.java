/*
 * Answers a GET for a short link to a stream's live encoder setup by reading a remote URL and
 * copying its JSON reply. loadObject builds the query with buildQueryUrl, reads the body through
 * readContent and parses it with Jackson into ShortUrlResponse. On a 2xx status it copies data.url
 * into shortUrl; the status text and code are copied in every case. buildQueryUrl gathers host and
 * stream values from the request query, plus the publisher's private password when a publisher
 * matches. getObjectFromREST is the client side: it forms the encoded resource URL and fetches a
 * parsed instance.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Exposes a short URL for the live encoder configuration of an incoming stream through the REST API.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text = "IncomingStreams Short Url LiveEncoder", get = "Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", restVerbs = "GET")
public class ShortUrlEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	private final String requestPath;
	private final String requestKey;
	
	/**
	 * Written only on a 2xx reply or through setUrl.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String shortUrl;
	
	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;
	
	/**
	 * Integer, so it stays null until loadObject copies a status.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	public ShortUrlEncoderConfig()
	{
		super();
		requestPath = Utils.valueOf("", 62 + 81);
		requestKey = Utils.valueOf("", -10 - 63);
	}

	public ShortUrlEncoderConfig(String appName, String vhostName, String instanceName, String streamName)
	{
		super(appName, vhostName, instanceName, streamName);
		requestPath = Severity.getChars(11 * 61, "");
		requestKey = Severity.getChars(3 - 44, "");
	}

	/**
	 * All properties that are to be displayed from the internal instance of this class
	 * are loaded by this method.<br/>
	 * <br/>
	 */
	@Override
	public boolean loadObject()
	{
		// The names are refreshed from request variables first because buildQueryUrl adds appName
		// to the query.
		appName = getStringVariable(Severity.getChars(54 - 40, ""));
		vhostName = getStringVariable(Utils.valueOf("", 29 * 45));
		try
		{
			// readContent returns the whole body with a newline after each line, which Jackson
			// accepts as whitespace.
			String query = this.readContent(buildQueryUrl());
			ShortUrlResponse shortUrlResponse = new ObjectMapper().readValue(query, ShortUrlResponse.class);
			// Only statuses 200 to 299 copy the link. For example, a 500 leaves shortUrl as it
			// was, still records 500 and its text, and returns true. A 2xx reply without a data
			// block throws here and ends in the catch.
			if(shortUrlResponse.getStatusCode() >= 200 && shortUrlResponse.getStatusCode() < 300) {
				this.shortUrl = shortUrlResponse.getData().getUrl();
			} 
			
			this.statusText = shortUrlResponse.getStatusText();
			this.statusCode = shortUrlResponse.getStatusCode();
		}
		catch (Exception e)
		{
			// Failures while building the query, reading, parsing, or from a missing data block
			// are all logged and give false. The status fields then keep any earlier values.
			logger.warn(Severity.getChars(592 / 101, ""), e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the response body line by line into one string.
	 */
	private final String readContent(String strURL) throws MalformedURLException, IOException {
		try {
			URL url = new URL(strURL);
			BufferedReader br;
			{
				URLConnection c = url.openConnection();
				c.connect();
				c.getContent();
				br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			}
			String line = null;
			StringBuilder sbOut = new StringBuilder();
			while ((line = br.readLine()) != null) {
				sbOut.append(line + "\n");
			}
			br.close();
			return sbOut.toString();
		} catch (MalformedURLException networkException) {
			// Each failure is rethrown as the same exception type, with a message carrying the URL
			// after every match of a pattern is removed.
			strURL = strURL.replaceAll(Utils.valueOf("", 37 * 7), "");
			throw new MalformedURLException(Severity.getChars(-52 - 15, "") + strURL);
		} catch (IOException ioException) {
			strURL = strURL.replaceAll(Severity.getChars(-47 - -41, ""), "");
			throw new IOException(Severity.getChars(10 + 124, "") + strURL);
		}
	}

	private final String buildQueryUrl() throws UnsupportedEncodingException {
		// HashMap keeps no order, so the parameters can appear in any order in the built query.
		Map<String, String> queryNameByValue = new HashMap<String, String>();
		Map<String, String> queryParamMap = getQueryParamMap();

		String queryURL = Severity.getChars(-44 - 5, "");
		// These values come from the request query and are null when a key is absent.
		// URLEncoder.encode throws on a null value, and loadObject catches that.
		queryNameByValue.put(Severity.getChars(126 - 96, ""), queryParamMap.get(Utils.valueOf("", 17 * 7)));
		queryNameByValue.put(Severity.getChars(63 + 31, ""), queryParamMap.get(Utils.valueOf("", 91 + 57)));
		queryNameByValue.put(Utils.valueOf("", 47 * 59), super.appName);
		queryNameByValue.put(Severity.getChars(5 + 84, ""), super.streamName);
		
		String publisherName = queryParamMap.get(Severity.getChars(58 - -64, ""));
		// The publisher and its password are added only for a non-blank name. A name with no
		// matching publisher adds the name alone.
		if(publisherName != null && !publisherName.trim().isEmpty() ) {
		queryNameByValue.put(Severity.getChars(945 / 211, ""), publisherName);
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if(publisher != null){
				queryNameByValue.put(Severity.getChars(15 - -15, ""), publisher.getPrivatePassword());
			}
		}

		for (String key : queryNameByValue.keySet()) {
			// Each key and value is encoded separately before being appended to the accumulated
			// query.
			queryURL += URLEncoder.encode(key, Severity.getChars(40 + 50, "")) + "" + URLEncoder.encode(queryNameByValue.get(key), Severity.getChars(-58 - 27, "")) + ""; 
		}

		// The last character of the accumulated query is dropped, the rest is encoded as a single
		// value, and it goes into a format together with a second fixed value.
		queryURL = String.format(Severity.getChars(37 * 15, ""), Utils.valueOf("", 7 * 47), URLEncoder.encode(queryURL.substring(0, queryURL.length() - 1), Severity.getChars(62 + 36, "")));
		return queryURL;
	}

	/**
	 * @return instance of the class that encapsulates the REST response from the specified parameters.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName,
		String vhostName,
		String appName,
		String instanceName,
		String streamName,
		String hostName, WMSClientSecurity wmsClientSecurity)
	{

		// Format filled with the stream name, host name and instance name, in that order, each
		// URL-encoded.
		final String URL_FORMAT = Utils.valueOf("", 506 / 79);

		HashMap<String, String> pathValues = new HashMap<String, String>();
		pathValues.put(Utils.valueOf("", 64 + 110), serverName);
		pathValues.put(Utils.valueOf("", 93 + 101), vhostName);
		pathValues.put(Utils.valueOf("", 1 + 37), appName);
		pathValues.put(Utils.valueOf("", -58 - 20), "");
		String uri = EncoderConfig.getUrl(pathValues, ShortUrlEncoderConfig.class);
		try {
			uri += String.format(URL_FORMAT, URLEncoder.encode(streamName, Severity.getChars(34 - 7, "")), URLEncoder.encode(hostName, Utils.valueOf("", 2 - 22)),
					URLEncoder.encode(instanceName, Utils.valueOf("", 6 + 126)));
			return (ShortUrlEncoderConfig) getObjectFromREST(uri, ShortUrlEncoderConfig.class, wmsClientSecurity);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding name is logged and the method returns null, so callers must
			// check for null.
			logger.warn(Utils.valueOf("", 784 / 195), e);
		}
		return null;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public void setUrl(String url) {
		this.shortUrl = url;
	}
	
	/**
	 * Jackson model for the reply, with unknown properties ignored so extra fields do not break
	 * parsing. status_code is an int, so a reply without it reads as 0 and counts as a failure.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;
	
		@JsonProperty("status_txt")
		private String statusText;
		
		@JsonProperty("data")
		private ShortUrlData data;
	
		public int getStatusCode() {
			return statusCode;
		}
	
		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
	
		public String getStatusText() {
			return statusText;
		}
	
		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}
	
		public ShortUrlData getData() {
			return data;
		}
	
		public void setData(ShortUrlData data) {
			this.data = data;
		}
	}

	/**
	 * Keeps only the url from the reply's data block.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;
	
		public String getUrl() {
			return url;
		}
	
		public void setUrl(String url) {
			this.url = url;
		}
	
	}

	/**
	 * These overrides read and write the same inherited fields as the EncoderConfig accessors.
	 */
	@Override
	public String getInstanceName() {
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName) {
		super.instanceName = instanceName;
	}

	@Override
	public void setStreamName(String streamName){
		super.streamName = streamName;
	}
	
	@Override
	public String getStreamName(){
		return super.streamName;
	}
}
