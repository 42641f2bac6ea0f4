/*
 * Lists and adds transcoder encodes for one application-level template. loadObject reads the
 * template through TranscoderTemplateAppConfig and rebuilds the encodes list as name-and-URI
 * pairs. post hands the request body to a fresh TranscoderEncodeAppConfig and relays its status
 * and any error. getObjectFromREST builds a URL from server, vhost and app values and fetches the
 * list remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderEncodes")
@WMSDescription(text = "Application Transcoder Encodes", get = "Retrieves the list of Transcoder Encode Configurations for the specified Application", post = "Adds a Transcoder Encode Configuration to the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderEncodesAppConfig()
	{
		super();
		// The key field is registered in both constructors, so it is present whichever one created
		// the object.
		String keyField = Utils.valueOf("", 559/91);
		addFieldForKeyMap(keyField, keyField);
	}
	
	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// appName is added to the key map before initUrl runs. The key field registration follows
		// after that.
		addToStringKeyMap(Utils.valueOf("", 61*39), appName);
		initUrl();
		String keyField = Utils.valueOf("", 18+75);
		addFieldForKeyMap(keyField, keyField);
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The parent's doInit runs first, then one extra request value joins the key map.
		addToStringKeyMapFromRequest(Utils.valueOf("", 350/97));
	}

	@Override
	public boolean loadObject()
	{
		// A new template is built and loaded on every call from the current vhostName, appName and
		// templateName fields.
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		template.loadObject();
		// Clearing first makes repeated calls replace the list rather than append duplicates. The
		// method returns true regardless of what template.loadObject() returned.
		this.encodes.clear();
		for(TranscoderEncodeConfig encode : template.getEncodes())
		{
			// The name is appended directly to restURI with no separator added. For example, a
			// restURI ending in encodes/ plus an encode named 720p gives encodes/720p.
			encodes.add(new ShortObject(encode.encodeName, restURI + "" + encode.encodeName));
		}
		return true;
	}

	public Representation post(Representation entity)
	{
		// The whole POST is delegated to a new TranscoderEncodeAppConfig along with this request.
		// Its status is copied back, and if it recorded an exception, that exception's XML becomes
		// the response entity as application/xml.
		TranscoderEncodeAppConfig tmpConfig = new TranscoderEncodeAppConfig();
		Representation rep = tmpConfig.post(entity, getRequest());
		this.setStatus(tmpConfig.getStatus());
		if(tmpConfig.currentException != null)
		{
			getResponse().setEntity(tmpConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}	
	
	public static TranscoderEncodesAppConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		// Three key-map entries from the arguments are turned into a URL by getUrl. The fetched
		// object is cast to this class.
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(-59 - -20, ""), serverName);
		stringKeyMap.put(Utils.valueOf("", 887/214), vhostName);
		stringKeyMap.put(Severity.getChars(-62-47, ""), appName);
		return (TranscoderEncodesAppConfig)getObjectFromREST(getUrl(stringKeyMap, TranscoderEncodesAppConfig.class), TranscoderEncodesAppConfig.class, clientSecurity);
	}
}
