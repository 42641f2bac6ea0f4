/*
 * Maps one named Encode entry in a vhost's transcoder template XML file to REST. Each annotated
 * field is read and written through an XPath that selects the Encode element whose Name equals
 * {encodeName}. The overlays are a keyed list under that Encode's Video/Overlays node. exists
 * checks first that the template file is on disk, then loads the parent template and looks for an
 * encode with the same name. deleteObject removes the node, except in trade show mode, where it
 * only reports success. Instances sort by encodeName.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text = "VHost Trancoder Encode",
get = "Retrieves the specified Trancoder Encode configuration", 
put = "Updates the specified Trancoder Encode configuration", 
post = "Adds the specified Trancoder Encode configuration", 
delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	/**
	 * Set by the constructor. getBaseDir also overwrites it with the value from the string
	 * variables.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	/**
	 * Both the serialized name and the value that the {encodeName} placeholder in every XPath here
	 * selects on. exists and compareTo both rely on it.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;
	/**
	 * An int, so a missing GPUID element leaves it at 0.
	 */
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;
	
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;
	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;
	
	/**
	 * Each overlay is found under Overlays by its Overlay/Name and keyed as overlayName.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	/**
	 * Registers all three names before initUrl so the URL template can be filled. The overlay
	 * field keys are added afterwards and do not feed into the URL.
	 */
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Utils.valueOf("", 1728 / 253), vhostName);
		addToStringKeyMap(Severity.getChars(3 - 4, ""), templateName);
		addToStringKeyMap(Utils.valueOf("", 652 / 163), encodeName);
		initUrl();

		String overlayKey = Severity.getChars(114 - 12, "");
		addFieldForKeyMap(overlayKey, overlayKey);
		String overlayTextKey = Utils.valueOf("", -2 - 34);
		addFieldForKeyMap(overlayTextKey, overlayTextKey);
		String overlayImageKey = Utils.valueOf("", 20 + 17);
		addFieldForKeyMap(overlayImageKey, overlayImageKey);
	}

	/**
	 * Registers only field keys: template, encode and overlay. It sets no names and builds no URL,
	 * so doInit must supply those from the request.
	 */
	public TranscoderEncodeConfig()
	{
		super();
		String templateKey = Utils.valueOf("", 67 - 58);
		addFieldForKeyMap(templateKey, templateKey);
		String encodeKey = Utils.valueOf("", 45 + 113);
		addFieldForKeyMap(encodeKey, encodeKey);
		String overlayKey = Severity.getChars(40 - -2, "");
		addFieldForKeyMap(overlayKey, overlayKey);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Pulls three key values out of the request, matching the three names the other
		// constructor registers directly.
		addToStringKeyMapFromRequest(Severity.getChars(377 / 99, ""));
		addToStringKeyMapFromRequest(Utils.valueOf("", 25 + 26));
		addToStringKeyMapFromRequest(Utils.valueOf("", 988 / 150));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getEncodeName() {
		return encodeName;
	}

	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public int getGPUID() {
		return GPUID;
	}

	public void setGPUID(int gPUID) {
		GPUID = gPUID;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource() {
		return followSource;
	}

	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getFitMode() {
		return fitMode;
	}

	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getSourceRectangle() {
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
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
	

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) 
	{
		boolean result = super.isValid(constraintContext);
		return result;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Two steps. First, false if the template file is missing or getFilename throws (the exception
	 * is swallowed). Then the parent template is loaded and its encodes are scanned by name. For
	 * example, if the file exists and holds encodes "720p" and "360p", asking for "480p" returns
	 * false. Each listed encode must have a non-null name, because equals is called on it.
	 */
	@Override
	protected boolean exists()
	{
		boolean result = false;
		
		try {
			String filename = getFilename();
			result = new File(filename).exists();
		}
		catch (Exception e) {
		}
		if (result == false)
			return result;
		
		result = false;
		TranscoderTemplateConfig tTemplate = getNewTemplate(templateName);
		if (tTemplate.loadObject()) {
			Iterator<TranscoderEncodeConfig> eit = tTemplate.getEncodes().iterator();
			while (eit.hasNext()) {
				TranscoderEncodeConfig te = eit.next();
				if (te.encodeName.equals(encodeName)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Protected factory, so a subclass can change which template object exists loads.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	/**
	 * Puts the three names into a key map and builds the URL from it, where the other
	 * getObjectFromREST methods pass a single name.
	 */
	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		HashMap stringKeyMap = new HashMap();
		stringKeyMap.put(Severity.getChars(60 + 86, ""), vhostName);
		stringKeyMap.put(Severity.getChars(57 * 3, ""), templateName);
		stringKeyMap.put(Severity.getChars(102 + 3, ""), encodeName);
		return (TranscoderEncodeConfig) getObjectFromREST(getUrl(stringKeyMap, TranscoderEncodeConfig.class), TranscoderEncodeConfig.class, clientSecurity);
	}

	/**
	 * String order is lexicographic and case-sensitive, so "1080p" sorts before "720p" because '1'
	 * is less than '7'. A null encodeName on either side throws.
	 */
	@Override
	public int compareTo(TranscoderEncodeConfig o)
	{
		return encodeName.compareTo(o.encodeName);
	}
	
	/**
	 * Has a side effect: it replaces the vhostName field with the value read from the string
	 * variables before building the directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.valueOf("", 30 - 20));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Severity.getChars(-19 + 55, "");
		return baseDir;
	}

	/**
	 * The file path is the vhost directory plus the XML file name, which the class annotation
	 * declares as {templateName}.xml. Every encode of one template therefore shares one file.
	 */
	@Override
	public String getFilename()
	{
		String filename = getBaseDir() + "" + getXMLFilename();
		
		return filename;
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	@Override
	public WMSResponse deleteObject()
	{
        WMSResponse response = new WMSResponse();

		// In trade show mode, logs a warning naming the vhost and returns success with a message,
		// leaving the XML untouched.
		if(inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 519 / 101) + getStringVariable(Utils.valueOf("", 54 - 44)) + Severity.getChars(1546 / 243, ""));
			response.success = true;
			response.message = Severity.getChars(27 * 7, "");
			
			return response;
		}
        
        // Removes this encode's node from the template XML. On failure, only the message is set
        // and success is not set.
        if (removeNode(Severity.getChars(3 * 37, "")))
        {
            response.success = true;
        }
        else
		{
            response.message = Severity.getChars(100 + 13, "");
		}
		
		return response;
	}

}
