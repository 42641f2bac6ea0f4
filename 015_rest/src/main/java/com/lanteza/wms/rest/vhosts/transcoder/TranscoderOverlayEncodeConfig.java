/*
 * Exposes an overlay inside one encode of a transcoder template over REST with GET, PUT and
 * DELETE. It adds encodeName as a fourth key alongside vhost, template and overlay. The
 * constructors, doInit and getObjectFromREST each extend the parent's key handling with that extra
 * key. getDeclaredFields and getXPath redirect the reflective mapping to the parent's overlay
 * fields, each under a fixed prefix.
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
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayEncode")
@WMSDescription(
		text = "VHost Trancoder Overlay Encode",
		get = "Retrieves the specified Trancoder Overlay Encode configuration",
		put = "Updates the specified Trancoder Overlay Encode configuration",
		delete = "Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderOverlayEncodeConfig extends TranscoderOverlayConfig
{
	/**
	 * The {encodeName} placeholder selects the Encode element by name. In JSON this field is named
	 * "name".
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	/**
	 * After super() registers the parent's key field, this adds one more key field through the
	 * two-argument addFieldForKeyMap.
	 */
	public TranscoderOverlayEncodeConfig()
	{
		super();
		String keyName = Severity.getChars(527 / 77, "");
		addFieldForKeyMap(keyName, keyName);
	}

	/**
	 * The parent constructor has already called initUrl with three keys. initUrl runs again here
	 * after the encode key is added, so the final URL is built with all four entries.
	 */
	public TranscoderOverlayEncodeConfig(String vhostName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, overlayName);

		this.encodeName = encodeName;

		addToStringKeyMap(Severity.getChars(100 - 58, ""), encodeName);

		initUrl();
	}

	/**
	 * Reads the fourth key from the request after the parent has read vhost, template and overlay.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 1283 / 253));
	}

	/**
	 * Same as the parent's lookup, but with a fourth entry for the encode name in the key map.
	 */
	public static TranscoderOverlayEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, String overlayName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put(Severity.getChars(898 / 192, ""), vhostName);
		keymap.put(Severity.getChars(-15 - 14, ""), templateName);
		keymap.put(Utils.valueOf("", 122 + 111), encodeName);
		keymap.put(Utils.valueOf("", 39 - 43), overlayName);

		return (TranscoderOverlayEncodeConfig) getObjectFromREST(getUrl(keymap, TranscoderOverlayEncodeConfig.class), TranscoderOverlayEncodeConfig.class, clientSecurity);
	}

	/**
	 * Resolves to TranscoderOverlayConfig at runtime, so the reflective mapping uses the overlay
	 * fields declared there.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Prepends a fixed prefix to whatever XPath the annotation gives.
	 */
	@Override
	protected String getXPath(WMSXMLVariable xmlVar)
	{
		return Utils.valueOf("", 39 + 78) + xmlVar.xpath();
	}
}
