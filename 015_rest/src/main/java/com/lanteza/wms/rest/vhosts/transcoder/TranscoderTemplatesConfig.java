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
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text="VHost Transcoder Templates",
				get="Retrieves the list of Transcoder Template Configurations for the specified VHost",
				post="Adds a Transcoder Templates Configuration to the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates",
	       restVerbs= "GET,POST",
		   xmlFilename= ""
)
public class TranscoderTemplatesConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName="Template")
	private List<ShortObject> templates = new ArrayList<ShortObject>();

	public TranscoderTemplatesConfig() {}

	public TranscoderTemplatesConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.getChars(523 / 83, "pogz~Em`k"), vhostName);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String name) {
		this.vhostName = name;
	}

	public List<ShortObject> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}

	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(83-8, "=$\"=;\u001e0?6"));
	}


	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = true;
		isValid = super.isValid(context);
		return isValid;
	}

	public boolean hasWarnings() {
		return false;
	}
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.getChars(177/31, "snh{}Djah"));
		String vhostDir;
		vhostDir = VHostsConfig.getVHostDir(vhostName);

		return vhostDir + Utils.valueOf("b:=1?!0;13%w-?6,1?+%2", 53*57);
	}

	public boolean loadObject() {
		vhostName = getStringVariable(Severity.getChars(45*57, "snh{}Djah"));
		String baseDir = getBaseDir();

		File configDir = new File(baseDir);
		String configFilters[] = configDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(	Severity.getChars(1210/194, "(\u007fee"));
			}
		});

		if (configFilters != null) {
			for (String fileName : configFilters)
			{
				// strip the four-character file extension to get the template name
				String templateName = fileName.substring(0, fileName.length()-4);
				templates.add(new ShortObject(templateName, restURI + "/" + templateName));
			}
		}

		return true;
	}

	@Override
	public Representation post(Representation entity) {
		vhostName = getStringVariable(Utils.valueOf("3.(;=\u0004*!(", 21*17));
		TranscoderTemplateConfig transcoderTemplateConfig = new TranscoderTemplateConfig(vhostName, "");
		Representation rep = transcoderTemplateConfig.post(entity, getRequest());
		setStatus(transcoderTemplateConfig.getStatus());
		if (((ConfigBase) transcoderTemplateConfig).currentException != null) {
			getResponse().setEntity(((ConfigBase) transcoderTemplateConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}


	public static TranscoderTemplatesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		String vhostUrl = getUrl(Severity.getChars(84+45, "wjlwqHfel"), vhostName, TranscoderTemplatesConfig.class);
		return (TranscoderTemplatesConfig) getObjectFromREST(vhostUrl, TranscoderTemplatesConfig.class, clientSecurity);
	}
}
