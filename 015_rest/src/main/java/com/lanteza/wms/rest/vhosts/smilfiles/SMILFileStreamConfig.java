/*
 * Models one stream entry of a SMIL file as a configuration bean that is exposed as JSON,
 * serialized with XStream, and read from and written to the SMIL XML. Attribute-backed fields are
 * bound through WMSXMLVariable xpaths, and child param elements through the WMSXMLList params
 * list. loadXMLNode first lets the base class load the node, then copies values into the flat
 * fields from extra xpath lookups and from matching params, with params winning. updateXML goes
 * the other way: it rebuilds the params list from the flat fields and only then hands the document
 * to the base writer.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The xmlFilename pattern holds a smilfileName placeholder before the .smil extension.
 * JsonMethod.NONE turns off getter and setter detection, so only fields marked with JsonProperty
 * appear in JSON.
 */
@WMSConfig(xmlFilename="{smilfileName}.smil")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
public class SMILFileStreamConfig extends ConfigBase {

	/**
	 * Fields marked XStreamOmitField and lacking JsonProperty, from here through pathMap, stay out
	 * of both the XStream and the JSON output and are kept only on the object.
	 */
	@XStreamOmitField
	protected boolean removed;
	@XStreamOmitField
	protected int orgIdx;
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilfileName;
	/**
	 * A raw map that is null until the setter or the no-argument setPathMap fills it.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;
	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@src")
	protected String src;
	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@systemLanguage")
	protected String systemLanguage;

	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@systemBitrate")
	protected String systemBitrate;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@width")
	protected String width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@height")
	protected String height;

	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@begin")
	protected String begin;

	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@dur")
	protected String dur;

	// the following values are stored as <param> children of the stream element
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;

	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;

	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;

	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;

	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;

	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;

	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;

	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;

	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;

	/**
	 * Starts as an empty list, so the indexOf calls in loadXMLNode and the add calls in updateXML
	 * never meet a null list unless setParams replaces it. The WMSXMLList annotation maps entries
	 * to param child elements keyed by their name attribute.
	 */
	@XStreamOmitField
	@WMSXMLList(
		xpath="param",
		keyxpath="/@name",
		keyName="name"
	)
	protected List<SMILFileParamConfig> params = new ArrayList<SMILFileParamConfig>();

	/**
	 * Registers no keys and does not call initUrl, so only the type default is set. The other
	 * constructor is needed for an instance tied to a virtual host and a SMIL file.
	 */
	public SMILFileStreamConfig() {
		super();
		type = Utils.valueOf("", 81 + 36);
	}

	/**
	 * Builds an instance for a given virtual host, SMIL file and stream type. The three values go
	 * into the string key map, five field names are each registered under their own name, and
	 * initUrl runs only after all of them are in place. The type field ends up holding the
	 * argument, because that assignment comes after the fixed one.
	 */
	public SMILFileStreamConfig(String vhostName, String smilfileName, String type) {
		super();
		this.type = Severity.getChars(23 * 27, "");
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		this.type = type;

		addToStringKeyMap(Severity.getChars(45 * 11, ""), vhostName);
		addToStringKeyMap(Severity.getChars(17 - -34, ""), smilfileName);
		addToStringKeyMap(Utils.valueOf("", 341 / 80), type);

		String fieldName = Utils.valueOf("", 54 - -4);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", 69 + 22);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", 49 * 61);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", 37 * 17);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.getChars(-9 - -42, "");
		addFieldForKeyMap(fieldName, fieldName);

		initUrl();
	}

	/**
	 * Restlet runs this when the resource is initialised. The base init goes first, then five key
	 * values are copied from the request into the string key map, and five field names are
	 * registered under their own names. This mirrors the second constructor, but takes its values
	 * from the request instead of from arguments.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 45 * 37));
		addToStringKeyMapFromRequest(Severity.getChars(6 + 10, ""));
		addToStringKeyMapFromRequest(Utils.valueOf("", 11 - 49));
		addToStringKeyMapFromRequest(Utils.valueOf("", 37 * 19));
		addToStringKeyMapFromRequest(Utils.valueOf("", 210 / 41));

		String fieldName = Utils.valueOf("", 5 + 79);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", 984 / 145);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", 6 + 22);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.valueOf("", -65 - -34);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.getChars(935 / 212, "");
		addFieldForKeyMap(fieldName, fieldName);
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

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getOrgIdx() {
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx) {
		this.orgIdx = orgIdx;
	}

	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getDur() {
		return dur;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId() {
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId) {
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly() {
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly) {
		this.videoOnly = videoOnly;
	}

	public String getNgrp() {
		return ngrp;
	}

	public void setNgrp(String ngrp) {
		this.ngrp = ngrp;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId() {
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId) {
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly) {
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream() {
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream) {
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}

	public String getWowzaCaptionIngestType() {
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType) {
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}
	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	/**
	 * Replaces pathMap with a new map of three entries: the virtual host id read from a string
	 * variable, the directory VHostsConfig.getVHostDir returns for that id, and a second string
	 * variable. Any earlier map, including one passed to the other setter, is dropped.
	 */
	public void setPathMap() {
		String vhostId = getStringVariable(Utils.valueOf("", 19 * 41));
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(6 - -49, ""), vhostId);
		pathMap.put(Utils.valueOf("", 28 + 14), VHostsConfig.getVHostDir(vhostId));
		pathMap.put(Utils.valueOf("", 687 / 213), getStringVariable(Utils.valueOf("", -66 - 8)));
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSystemLanguage() {
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage) {
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate) {
		this.systemBitrate = systemBitrate;
	}

	public List<SMILFileParamConfig> getParams() {
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params) {
		this.params = params;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public String getKeyFrameOnly() {
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly) {
		this.keyFrameOnly = keyFrameOnly;
	}

	/**
	 * Adds no checks of its own; validity is whatever the base class reports.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}

	/**
	 * Always reports no warnings, whatever the field values.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * The virtual host, SMIL file, type, src and system language are set from string variables
	 * before the base load runs on xmlNode. The version the base sets is then cleared.
	 */
	@Override
	public boolean loadXMLNode(Node xmlNode, String metaDataPath) {
		vhostName = getStringVariable(Severity.getChars(341 / 56, ""));
		smilfileName = getStringVariable(Severity.getChars(-3 - -13, ""));
		type = getStringVariable(Utils.valueOf("", 57 * 37));
		src = getStringVariable(Utils.valueOf("", 61 * 41));
		systemLanguage = getStringVariable(Utils.valueOf("", 3 * 19));

		// The base result gates the rest: on false every override step below is skipped and false
		// is returned.
		boolean rc = super.loadXMLNode(xmlNode, metaDataPath);
		version = null;

		if (rc) {
			// values found in the node are taken first; a matching param overrides them
			String nodeValue = getNodeValue(xmlNode, Utils.valueOf("", 59 + 59));
			if(nodeValue!=null) {
				this.systemLanguage=nodeValue;
			}
			// The probe carries only a name, so this lookup relies on SMILFileParamConfig.equals
			// matching a stored entry against it. When a match is found, the param's value
			// replaces the node value. For example, an attribute giving one language and a param
			// giving another leaves the param's language in the field.
			int foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(50 - -11, "")));
			if (foundIdx >= 0) {
				this.systemLanguage = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Severity.getChars(1311 / 213, ""));
			if(nodeValue!=null) {
				this.systemBitrate=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(11 * 51, "")));
			if (foundIdx >= 0) {
				this.systemBitrate = params.get(foundIdx).value;
			}

			// For these fields two xpath lookups run in turn, and a non-null second result
			// replaces the first before the param check has the last word. A lookup that finds
			// nothing leaves the field as it was rather than setting it to null.
			nodeValue = getNodeValue(xmlNode, Severity.getChars(817 / 138, ""));
			if(nodeValue!=null) {
				this.videoBitrate=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", 50 - 59));
			if(nodeValue!=null) {
				this.videoBitrate=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Utils.valueOf("", 21 * 21)));
			if (foundIdx >= 0) {
				this.videoBitrate = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Severity.getChars(911 / 204, ""));
			if(nodeValue!=null) {
				this.videoCodecId=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Severity.getChars(6 - 35, ""));
			if(nodeValue!=null) {
				this.videoCodecId=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Utils.valueOf("", 3 - -35)));
			if (foundIdx >= 0) {
				this.videoCodecId = params.get(foundIdx).value;
			}

			// videoOnly has no xpath lookup: it changes only when a matching param exists and
			// otherwise keeps its earlier value.
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(35 * 45, "")));
			if (foundIdx >= 0) {
				this.videoOnly = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", 105 + 18));
			if(nodeValue!=null) {
				this.audioOnly=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", -44 - -12));
			if(nodeValue!=null) {
				this.audioOnly=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Utils.valueOf("", 6 + 1)));
			if (foundIdx >= 0) {
				this.audioOnly = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Severity.getChars(47 * 17, ""));
			if(nodeValue!=null) {
				this.ngrp=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Severity.getChars(498 / 95, ""));
			if(nodeValue!=null) {
				this.ngrp=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(579 / 96, "")));
			if (foundIdx >= 0) {
				this.ngrp = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", -54 - 49));
			if(nodeValue!=null) {
				this.audioBitrate=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Severity.getChars(19 * 55, ""));
			if(nodeValue!=null) {
				this.audioBitrate=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Utils.valueOf("", 109 - 8)));
			if (foundIdx >= 0) {
				this.audioBitrate = params.get(foundIdx).value;
			}

			// Like videoOnly, keyFrameOnly is taken only from params.
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(30 - 56, "")));
			if (foundIdx >= 0) {
				this.keyFrameOnly = params.get(foundIdx).value;
			}

			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", 674 / 114));
			if(nodeValue!=null) {
				this.audioCodecId=nodeValue;
			}
			nodeValue = getNodeValue(xmlNode, Utils.valueOf("", 11 * 29));
			if(nodeValue!=null) {
				this.audioCodecId=nodeValue;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(23 * 21, "")));
			if (foundIdx >= 0) {
				this.audioCodecId = params.get(foundIdx).value;
			}

			// The two caption fields are likewise taken only from params, with no xpath lookup.
			foundIdx = params.indexOf(new SMILFileParamConfig(Utils.valueOf("", 785 / 187)));
			if (foundIdx >= 0) {
				this.isWowzaCaptionStream = params.get(foundIdx).value;
			}
			foundIdx = params.indexOf(new SMILFileParamConfig(Severity.getChars(7 * 21, "")));
			if (foundIdx >= 0) {
				this.wowzaCaptionIngestType = params.get(foundIdx).value;
			}
		}
		return rc;
	}
	@Override
	protected boolean updateXML(Document xmlDoc) {
		// systemBitrate is cleared before writing, so the value the base writer sees for it is
		// null, and the object keeps null afterwards.
		systemBitrate = null;
		{
			// drop the generated params before rebuilding them from the fields
			removeParamNamed(Severity.getChars(59 * 47, ""));
			// Each call removes at most the first entry with that name. Clearing these nine names
			// first keeps repeated saves from appending a second copy next to the one left from
			// the last save.
			removeParamNamed(Severity.getChars(706 / 132, ""));
			removeParamNamed(Utils.valueOf("", 73 - 66));
			removeParamNamed(Severity.getChars(15 - -19, ""));
			removeParamNamed(Utils.valueOf("", 229 / 36));
			removeParamNamed(Utils.valueOf("", 67 + 11));
			removeParamNamed(Utils.valueOf("", 25 + 28));
			removeParamNamed(Severity.getChars(82 - 45, ""));
			removeParamNamed(Severity.getChars(56 - -25, ""));
		}

		// tmp is reused as a variable only; each add appends a freshly built param object.
		SMILFileParamConfig tmp = null;

		// Value-carrying params are added only for non-null, non-empty fields, so setting a field
		// to an empty string removes its param instead of writing an empty one.
		if(videoBitrate!=null && !videoBitrate.isEmpty()) {
			tmp = new SMILFileParamConfig(Utils.valueOf("", 726 / 158));
			tmp.value = videoBitrate;
			tmp.valuetype = Utils.valueOf("", 3 - -18);
			params.add(tmp);
		}

		if(videoCodecId!=null && !videoCodecId.isEmpty()) {
			tmp = new SMILFileParamConfig(Severity.getChars(12 + 61, ""));
			tmp.value = videoCodecId;
			tmp.valuetype = Severity.getChars(71 + 58, "");
			params.add(tmp);
		}

		// Flag params are written only when the field, lower-cased, equals a fixed literal. The
		// written value is also a fixed literal, not the field, so any other value drops the param
		// on save.
		if(videoOnly!=null && !videoOnly.isEmpty() && videoOnly.toLowerCase().equals(Severity.getChars(15 * 13, ""))){
			tmp = new SMILFileParamConfig(Severity.getChars(25 * 9, ""));
			tmp.value = Severity.getChars(25 * 17, "");
			tmp.valuetype = Utils.valueOf("", 29 + 50);
			params.add(tmp);
		}

		if(audioBitrate!=null && !audioBitrate.isEmpty()) {
			tmp = new SMILFileParamConfig(Severity.getChars(39 * 3, ""));
			tmp.value = audioBitrate;
			tmp.valuetype = Utils.valueOf("", 57 + 107);
			params.add(tmp);
		}

		if(audioCodecId!=null && !audioCodecId.isEmpty()) {
			tmp = new SMILFileParamConfig(Utils.valueOf("", -20 - 33));
			tmp.value = audioCodecId;
			tmp.valuetype = Utils.valueOf("", 1118 / 170);
			params.add(tmp);
		}

		// audioOnly, keyFrameOnly and isWowzaCaptionStream follow the same flag rule as videoOnly.
		if(audioOnly!=null && !audioOnly.isEmpty() && audioOnly.toLowerCase().equals(Utils.valueOf("", -15 - -57))) {
			tmp = new SMILFileParamConfig(Severity.getChars(7 * 23, ""));
			tmp.value = Utils.valueOf("", 37 * 51);
			tmp.valuetype = Severity.getChars(325 / 57, "");
			params.add(tmp);
		}
		if(keyFrameOnly!=null && !keyFrameOnly.isEmpty() && keyFrameOnly.toLowerCase().equals(Severity.getChars(51 * 41, ""))) {
			tmp = new SMILFileParamConfig(Utils.valueOf("", 114 + 47));
			tmp.value = Severity.getChars(-1 - -4, "");
			tmp.valuetype = Utils.valueOf("", 16 - 40);
			params.add(tmp);
		}

		if(isWowzaCaptionStream!=null && !isWowzaCaptionStream.isEmpty() && isWowzaCaptionStream.toLowerCase().equals(Utils.valueOf("", 17 * 53))) {
			tmp = new SMILFileParamConfig(Severity.getChars(37 * 27, ""));
			tmp.value = Utils.valueOf("", -2 - -9);
			tmp.valuetype = Severity.getChars(117 + 32, "");
			params.add(tmp);
		}
		if(wowzaCaptionIngestType!=null && !wowzaCaptionIngestType.isEmpty()) {
			tmp = new SMILFileParamConfig(Utils.valueOf("", 1748 / 252));
			tmp.value = wowzaCaptionIngestType;
			tmp.valuetype = Utils.valueOf("", -21 - -44);
			params.add(tmp);
		}

		// The base writer runs last, after the params list holds the rebuilt entries, so what it
		// writes reflects the current field values.
		return super.updateXML(xmlDoc);
	}
	/**
	 * Resolves variables in the pattern, then evaluates it against xmlNode as a single node, using
	 * a new XPath on each call. It returns that node's DOM value, which is set for attribute and
	 * text nodes and null for elements. It also returns null when nothing matches or the
	 * expression fails; a failure is logged as a warning with the resolved pattern.
	 */
	protected String getNodeValue(Node xmlNode, String xPattern) {
		String rc=null;
		Node node;
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			xPattern = resolveVariables(xPattern);
			node = (Node) xpath.compile(xPattern).evaluate(xmlNode, XPathConstants.NODE);
			if (node!=null) {
				rc=node.getNodeValue();
			}
		}
		catch (XPathExpressionException e) {
			log.warn(Utils.valueOf("", 55 * 53)+xPattern, e);
		}
		return rc;
	}
	/**
	 * Removes the first param whose name equals paramName. The loop breaks right after the
	 * removal, because continuing a for-each over the ArrayList this field starts with would throw
	 * ConcurrentModificationException once the list has changed. Every entry needs a non-null
	 * name, since equals is called on it. Always returns true, whether or not an entry was found.
	 */
	private final boolean removeParamNamed(String paramName) {
		for (SMILFileParamConfig paramConfig : params) {
			if (paramConfig.name.equals(paramName)) {
				params.remove(paramConfig);
				break;
			}
		}
		return true;
	}
}
