package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(
		text = "VHost Advanced Transcoder Encode",
		get = "Retrieves the Advanced Transcoder Encode configuration",
		put = "Updates the Advanced Transcoder Encode configuration"
		)

@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "{templateName}.xml"
		)
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	public String templateName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="skipFrameCount", hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_preset", hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_rateControl", hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;

	// constructor for REST
	public TranscoderEncodeConfigAdv()
	{
		super();
		String key1 = Utils.valueOf("0/':>\u0005- +", 127 - 57);
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.valueOf("p`kwdh~nBlcj",840/172);
		addFieldForKeyMap(key2, key2);
		String key3 = Severity.getChars(53 * 55, "&*&)#-\u0007+&)");
		addFieldForKeyMap(key3, key3);
		
	}

	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;		
		addToStringKeyMap(Utils.valueOf("ihnqwJdkb", -52 - 45), vhostName);
		addToStringKeyMap(Severity.getChars(33 * 31, "+elroeqcIido"), templateName);
		addToStringKeyMap(Utils.valueOf("`hdgmoEm`k", -41 -(-46)), encodeName);
		initUrl();
		
		
		String key1 = Severity.getChars(292/73, "rmit|Gkfi");
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.valueOf("wahvki}oEm`k", 335/86);
		addFieldForKeyMap(key2, key2);
		String key3 = Utils.valueOf("`hdgmoEm`k", 1098 / 189);
		addFieldForKeyMap(key3, key3);
		
	}

	protected void subConstructor(boolean setRoot)
	{
		super.subConstructor(setRoot);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("snh{}Djah", 762/129));
		addToStringKeyMapFromRequest(Utils.valueOf("k%,2/%1#\t)$/", -55 - 10));
		addToStringKeyMapFromRequest(Severity.getChars(243/61, "fjficmGkfi"));
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}
	
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}	

	protected boolean exists()
	{
		boolean ret = false;
		try
		{
			String filename = getFilename();
			File f = new File(filename);
			ret = f.exists();
		}
		catch (Exception e)
		{
		}

		if (ret)
		{
			ret = false;
			TranscoderTemplateConfig newTemplate = getNewTemplate(templateName);
			if (newTemplate.loadObject())
			{
				for(TranscoderEncodeConfig transcodeEncodeConfig : newTemplate.getEncodes())
				{
					if (transcodeEncodeConfig.encodeName.equals(encodeName))
					{
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.getChars(40 - 46, ",33.*\u0011alg"));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.getChars(13 * 61, "6ni}sm|oegq+qcjxek\u007fi~");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext)
	{
		return super.isValid(paramConstraintValidatorContext);
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

	protected boolean updateXML(Document paramDocument)
	{
		boolean ret = super.updateXML(paramDocument);

		ensureVariableElement(paramDocument, Utils.valueOf("jscikVxjxhM`~e`|x", 1023/231), "Long");
		ensureVariableElement(paramDocument, Utils.valueOf("(1-')\u0014<?+<5%", 53 - -17), "Long");

		return ret;
	}

	// Appends a child holding valueType to the element two levels above the field's XML node, unless one is already there.
	private final boolean ensureVariableElement(Document doc, String fieldName, String valueType)
	{
		try
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			Element docElement = doc.getDocumentElement();			
			Field field = getClass().getField(fieldName);
			field.setAccessible(true);

			WMSXMLVariable configProperty;
			if ((configProperty = (WMSXMLVariable) field.getAnnotation(WMSXMLVariable.class)) != null)
			{
				String xPathStr = getXPath(configProperty);

				xPathStr = resolveVariables(xPathStr);

				XPathExpression xPathExpression = xPath.compile(xPathStr);

				Node node = (Node) xPathExpression.evaluate(docElement, XPathConstants.NODE);
				if (node != null)
				{
					Node parentNode = node.getParentNode().getParentNode();
					if (parentNode.hasChildNodes())
					{
						boolean hasField = false;
						NodeList childNodes = parentNode.getChildNodes();
						childNodes.getLength();
						for (int i = 0; i < childNodes.getLength(); i++)
						{							
							if(childNodes.item(i).getNodeName().equals(Utils.valueOf("W}uc", 694/189)))
							{
								hasField = true;
							}
						}
						if(!hasField)
						{
							Node newNode = doc.createElement(Utils.valueOf("[iaw", 47 - 32));
							newNode.appendChild(doc.createTextNode(valueType));
							parentNode.appendChild(newNode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}


	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String serverName, WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.valueOf("%<:%#\u001687>", 57+58), vhostName);
		keyMap.put(Severity.getChars(45 + 51, "4$/3($2\"\u0006('."), templateName);
		keyMap.put(Severity.getChars(33 * 19, "6:693=\u0017;69"), encodeName);
		String url = getUrl(keyMap, TranscoderEncodeConfigAdv.class);

		
		return (TranscoderEncodeConfigAdv) getObjectFromREST(url, TranscoderEncodeConfigAdv.class, security);
	}
	
	
}
