/*
 * Holds the settings of the REST interface: whether it is on, where it listens, how clients
 * authenticate, SSL key store and protocol options, address allow and deny lists, debug switches
 * and a separate documentation server. Most fields carry an XPath annotation under
 * /Root/Server/RESTInterface. loadObject first runs the base class load and, only when that
 * succeeds, turns the two free-text authentication settings into boolean flags and copies the
 * debug switches into static state on ConfigBase and ActionBase. Read the auth flags only after
 * loadObject has run, because before that they hold their field defaults.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@WMSConfig(
		restVerbs="",
		restLocation="",
		xmlFilename="Server.xml"
)
@XStreamAlias("RESTConfig")
public class RESTConfig extends ConfigBase {
	public final static boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public final static String XPATH_RESTINTERFACE_ENABLED = "";
	public final static boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public final static String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";

	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = false;

	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.getChars(356 / 51, "");

	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	/**
	 * Derived flags with no XML binding: loadObject clears both and then sets at most one from
	 * authenticationMethod, so the true default on digestEnabled only lasts until loadObject runs.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;

	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Utils.valueOf("", 97 + 121);

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.valueOf("", 47 * 45);

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.getChars(507 / 97, "");

	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;	

	/**
	 * Kept out of XStream output by XStreamOmitField and mapped by root and name through
	 * WMSXMLProperty rather than by an XPath.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;

	/**
	 * loadObject copies this into the static inTradeShowMode on both ConfigBase and ActionBase, so
	 * it affects the whole process, not just this instance.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	
	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = false;
	
	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;
	
	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;
	
	/**
	 * Derived in the same way as the main auth flags, from
	 * documentationServerAuthenticationMethod; they have no XML binding of their own.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	protected boolean documentationServerDigestEnabled = true;
	
	/**
	 * No XML binding; after a successful loadObject it is overwritten with
	 * Bootstrap.isServerURLConfig().
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	
	/**
	 * The allow list is created here, so getIpWhiteList returns a non-null list of three entries
	 * right after construction.
	 */
	public RESTConfig() {
		super();
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Severity.getChars(64 - 17, ""));
		ipWhiteList.add(Utils.valueOf("", -55 - -17));
		ipWhiteList.add(Utils.valueOf("", 88 + 85));
	}
	
	public boolean isEnable() {
		return enable;
	}

	public boolean isEnableXMLFile() {
		return enableXMLFile;
	}	
	
	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled() {
		return digestEnabled;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() {
		return diagnosticURLEnable;
	}
	
	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}

	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	public List<String> getIpWhiteList() {
		return ipWhiteList;
	}

	public List<String> getIpBlackList() {
		return ipBlackList;
	}

	public boolean isDebugRestlet() {
		return debugRestlet;
	}

	public void setDebugRestlet(boolean debugRestlet) {
		this.debugRestlet = debugRestlet;
	}
	
	public boolean isDocumentationServerEnable() {
		return documentationServerEnable;
	}
	
	public boolean isDocumentationBasicAuthEnable() {
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable() {
		return documentationServerDigestEnabled;
	}
	
	public int getDocumentationPort() {
		return documentationServerPort;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}
	
	@Override
	public boolean loadObject() {
		// The base load runs first, and its result decides whether the derived flags and static
		// switches below are refreshed.
		boolean rc = super.loadObject();
		// All four auth flags are cleared before the success check, so a failed load leaves
		// authentication flags false instead of at their field defaults.
		basicAuthEnabled = false;
		digestEnabled = false;
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;
		if(rc) {
			if (authenticationMethod != null) {
				// Lowercasing makes the match case-insensitive, and the else-if means the main
				// server gets basic or digest but never both.
				if (authenticationMethod.toLowerCase().equals(Severity.getChars(832 / 129, ""))) { {
					basicAuthEnabled = true;
				}} else if (authenticationMethod.toLowerCase().equals(Utils.valueOf("", 978 / 165))) {
					digestEnabled = true;
				}
			}
			if (documentationServerAuthenticationMethod != null) {
				// Checked as two independent ifs rather than an else-if chain, each comparing the
				// lowercased value against its own constant.
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Severity.getChars(-26 - -2, ""))) {
					documentationServerBasicAuthEnabled = true;
				}
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Utils.valueOf("", 115 - 35))) {
					documentationServerDigestEnabled = true;
				}				
			}
			
			// These are static, so the last RESTConfig to load successfully sets trade-show mode
			// and debug logging for every config and action in the process.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if (debugRESTTradeShowMode) {
				logInfo(Utils.valueOf("", 3 + 16));
			}
			ConfigBase.logDebugInfo = debugRESTEnabled;
			
			this.setCentralConfig(Bootstrap.isServerURLConfig());
			
		}
		// Returns the base result unchanged; on false, nothing below the clearing step has run.
		return rc;
	}

}
