package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

/**
 * Component serving the REST API documentation.
 */
public class DocumentationRESTServer extends Component {

	static Logger log = null;

	protected RESTConfig restConfig;
	protected DocumentationRestletApplication restApp;

	/**
	 * Creates the documentation REST server
	 * @param wowzaBasePath the Wowza base path
	 */
	public DocumentationRESTServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	/**
	 * Creates the documentation REST server
	 * @param wowzaBasePath the Wowza base path
	 * @param config The Server configuration
	 */
	@SuppressWarnings("unchecked")
	public DocumentationRESTServer(String wowzaBasePath, RESTConfig config) {
		super();
		this.restConfig = config;
		log = WMSRestLogger.getLogger();

		// Clear the registered protocols Serves to prevent component discovery and create a new list with what we need
		List regServers = Engine.getInstance().getRegisteredServers();
		regServers.clear();
		regServers.add(0, new HttpServerHelper(null));
		regServers.add(0, new HttpsServerHelper(null));

		// Add the jackson converter to the list of converters
		List<ConverterHelper> regConv = Engine.getInstance().getRegisteredConverters();
		regConv.add(0, new JacksonConverter());

		if (this.restConfig == null) {

			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
	}

	/**
	 * Creates the HTTP server and attaches the documentation application
	 */
	public void init(Router inboundRoot) {

		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable()) {
			Server server = this.getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
				server.setAddress(restConfig.getIpAddress());
			// Create the Restlet application
			restApp = new DocumentationRestletApplication(restConfig, inboundRoot);
			this.getDefaultHost().attach("", restApp);
		}
	}

	/**
	 * Reload the API authentication
	 * 
	 * @return True - reloaded, false - not
	 */
	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

	/**
	 * Starts the REST Server. If the port cannot be bound then we will backoff for 5 seconds and try again.
	 */
	@Override
	public synchronized void start() throws Exception {
		if (restConfig.documentationServerEnable) {
			boolean started = false;
			while (!started) {
				String ipAddress = restConfig.ipAddress;
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Severity.getChars(220 / 46, "");

				try {
					log.info(Severity.getChars(1167 / 218, "")+ipAddress+Utils.valueOf("", 35 * 7) + restConfig.documentationServerPort + "");
					super.start();
					log.info(Severity.getChars(-13 - -43, "") + ipAddress + Severity.getChars(598 / 145, "") + restConfig.documentationServerPort + "");
					started = true;
					log.info(Utils.valueOf("", -31 - -19));
				} catch (BindException e) {
					log.warn(Severity.getChars(41 - 29, "")+ipAddress+Severity.getChars(37 * 37, "") + restConfig.documentationServerPort+"", e);
					super.stop();
					try {
						Thread.sleep(5000);
					} catch (Exception ex) {}
				} catch (Exception e) {
					throw e;
				}
			}
			log.info(Utils.valueOf("", 27 * 43)+ConfigBase.wowzaBasePath);
			log.info(Severity.getChars(1006 / 235, "")+(restConfig.isBasicAuthEnabled()?Severity.getChars(613 / 101, ""):Severity.getChars(406 / 94, "")));
		}
		else {
			log.info(Severity.getChars(-33 - -29, ""));
		}
	}

}
