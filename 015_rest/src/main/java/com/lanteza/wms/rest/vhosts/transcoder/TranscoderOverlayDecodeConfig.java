/*
 * Exposes an overlay in a template's decode section over REST with GET, PUT and DELETE, reusing
 * every overlay field of the parent class. Only the location in the XML changes. getDeclaredFields
 * hands reflective mapping the parent's fields, and getXPath puts a fixed prefix in front of each
 * inherited relative XPath. The static getObjectFromREST builds a three-key map and fetches this
 * type.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(
		text = "VHost Trancoder Overlay Decode",
		get = "Retrieves the specified Trancoder Overlay Decode configuration",
		put = "Updates the specified Trancoder Overlay Decode configuration",
		delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{
	/**
	 * Implicitly calls super(), which registers the parent's single key field.
	 */
	public TranscoderOverlayDecodeConfig()
	{
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
	}

	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put(Utils.valueOf("", 108 - 94), vhostName);
		keymap.put(Severity.getChars(52 - -62, ""), templateName);
		keymap.put(Utils.valueOf("", 234 / 59), overlayName);

		return (TranscoderOverlayDecodeConfig) getObjectFromREST(getUrl(keymap, TranscoderOverlayDecodeConfig.class), TranscoderOverlayDecodeConfig.class, clientSecurity);
	}

	/**
	 * getClass().getSuperclass() is resolved at runtime. For this class it returns
	 * TranscoderOverlayConfig's fields, which hold all the mapped overlay data, because this class
	 * declares none of its own.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * For example, the inherited "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()"
	 * becomes the fixed prefix followed by that string.
	 */
	@Override
	protected String getXPath(WMSXMLVariable xmlVar)
	{
		return Severity.getChars(37 * 43, "") + xmlVar.xpath();
	}
}
