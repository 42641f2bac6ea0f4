package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodes")
@WMSDescription(
		text = "VHost Transcoder Encodes",
		get = "Retrieves the list of Transcoder Encode Configurations for the specified VHost",
		post = "Adds a Transcoder Encode Configuration to the specified VHost"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes",
		restVerbs = "GET,POST",
		xmlFilename = "{templateName}.xml"
		)
public class TranscoderEncodesConfig extends ConfigBase
{
	@XStreamOmitField
	public String vhostName;
	
	@XStreamOmitField
	public String templateName;

	@JsonProperty("encodes")
	@XStreamImplicit(itemFieldName = "Encode")
	protected List<ShortObject> encodes;

	// constructor for REST
	public TranscoderEncodesConfig()
	{
		super();
		encodes = new ArrayList<ShortObject>();
		String key1 = Severity.getChars(58 + 38, "6)-00\u000b'*-");
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.getChars(45 * 51, "#=4*7=);\u0011alg");
		
		addFieldForKeyMap(key2, key2);
		
	}

	public TranscoderEncodesConfig(String vhostName, String templateName)
	{
		super();
		encodes = new ArrayList<ShortObject>();
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Utils.valueOf("nquhhS\u007fr%", -60 - 12), vhostName);
		addToStringKeyMap(Utils.valueOf("c}tjw}i{Q!,'", 11 * 5), templateName);
		initUrl();
	
		
		String key1 = Severity.getChars(61 * 45, "ortoiP~-$");
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.valueOf(";5<\"?5!3\u001994?", -58 - -9);
		addFieldForKeyMap(key2, key2);
		
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(699 / 151, "rmit|Gkfi"));
		addToStringKeyMapFromRequest(Severity.getChars(87 - 71, "dt\u007fcxtbrVxw~"));
		
		
		String key1 = Severity.getChars(1024/196, "snh{}Djah");
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.getChars(26 - -30, "l|wkp|jz\u000e /&");
		addFieldForKeyMap(key2, key2);
		
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes)
	{
		this.encodes = encodes;
	}

	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext)
	{
		return super.isValid(paramConstraintValidatorContext);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	public boolean loadObject()
	{
		TranscoderTemplateConfig config = new TranscoderTemplateConfig(vhostName, templateName);
		config.loadObject();
		encodes.clear();
		List<TranscoderEncodeConfig> encodeList = config.getEncodes();
		for (TranscoderEncodeConfig encodeConfig : encodeList)
		{
			encodes.add(new ShortObject(encodeConfig.encodeName, restURI + "/" + encodeConfig.encodeName));
		}
		return true;
	}

	public Representation post(Representation entity)
	{
		Representation ret = null;
		TranscoderEncodeConfig config = new TranscoderEncodeConfig();
		ret = config.post(entity, getRequest());
		setStatus(config.getStatus());
		if (config.currentException != null)
		{
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return ret;
	}


	public static TranscoderEncodesConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.valueOf("{f`ce\\ryp", 21*57), vhostName);
		keyMap.put(Severity.getChars(-29 - -37, "|lg{`lzj^p\u007fv"), templateName);
		String url = getUrl(keyMap, TranscoderEncodesConfig.class);
		
		return (TranscoderEncodesConfig) getObjectFromREST(url, TranscoderEncodesConfig.class, security);
	}
	
}
