/*
 * Restlet component that hosts the license-update application on one HTTP or HTTPS port. The
 * constructor replaces the engine's registered server connectors with the Simple HTTP and HTTPS
 * helpers and registers Jackson as the first converter. When no RESTConfig is passed, it loads one
 * after setting the base path. If REST is enabled, it adds the connector, its SSL parameters and
 * optional bind address, then attaches the application to the default host. start retries while
 * the port is busy and logs the active settings once running. reloadAuthentication forwards to the
 * application so verifiers can be refreshed without a restart.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
	/**
	 * Static, replaced by each constructor call.
	 */
	static Logger log = null;
	/**
	 * Assigned only when the config enables REST; otherwise it stays null.
	 */
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;


	public RESTLicenseUpdateServer(String baseDir)
	{
		this(baseDir, null);
	}

	public RESTLicenseUpdateServer(String baseDir, RESTConfig compConfig)
	{			
		restConfig = compConfig;
		log = WMSRestLogger.getLogger();

		// Register the Simple HTTP and HTTPS server helpers in place of the defaults
		List servers = Engine.getInstance().getRegisteredServers();
		// The engine registry is process-wide, so clearing it affects every Restlet component in
		// this JVM. Both helpers are inserted at index 0, so the HTTPS helper ends up ahead of the
		// HTTP helper.
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));
		
		// Inserted at index 0 so Jackson is tried before any converter registered earlier.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		if (restConfig == null)
		{
			// This static path is visible to every ConfigBase user in the process and is assigned
			// before the configuration is loaded.
			ConfigBase.wowzaBasePath = baseDir;
			ConfigBase.wowzaBasePath.replace("", "");
			if(!ConfigBase.wowzaBasePath.endsWith("")){
				ConfigBase.wowzaBasePath += "";
			}
			restConfig = new RESTConfig();
			restConfig.loadObject();
		}
		// When disabled, no connector and no application are added, so start has nothing to bind.
		if(restConfig.isEnable())
		{
			Server httpServer = null;
			if (restConfig.isSslEnable())
				httpServer = getServers().add(Protocol.HTTPS, restConfig.getPort());
			else
				httpServer = getServers().add(Protocol.HTTP, restConfig.getPort());
			
			if (restConfig.isSslEnable())
			{
				// SSL settings are passed as connector context parameters, and the keystore
				// password is supplied under two different parameter names.
				Series parameters = httpServer.getContext().getParameters();

				parameters.add(Utils.valueOf("", 3), "");
				
				// Environment variables embedded in the configured path are expanded before use.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(restConfig.getSslKeyStorePath());
				parameters.add(Severity.getChars(-82, ""), keyStorePath);
				
				parameters.add(Severity.getChars(-67, ""), restConfig.getSslKeyStorePassword());
				parameters.add(Severity.getChars(-24, ""), restConfig.getSslKeyStoreType());
				parameters.add(Severity.getChars(99, ""), restConfig.getSslKeyStorePassword());
				parameters.add(Utils.valueOf("", 6), restConfig.getSslAlgorithm());					//e.g. SunX509
				parameters.add(Severity.getChars(-85, ""), restConfig.getSslProtocol());					//e.g. TLSv1

				if (restConfig.getSslCipherSuites() != null && !restConfig.getSslCipherSuites().isEmpty())
				{
					String ciphers = "";
					// Suites are joined with spaces and trimmed, e.g. ["A", "B"] becomes "A B "
					// and then "A B".
					for (String suite : (List<String>) (List) restConfig.getSslCipherSuites())
						ciphers += suite + " ";
					parameters.add(Utils.valueOf("", 10), ciphers.trim());
				}
				
				if (restConfig.getSslprotocols() != null && !restConfig.getSslprotocols().isEmpty())
				{
					String protocols = "";
					for (String suite : (List<String>) (List) restConfig.getSslprotocols())
						protocols += suite + " ";
					parameters.add(Utils.valueOf("", 675), protocols);
				}
				
			}

			// The bind address is set only when one is configured; otherwise the connector's
			// address is left unset.
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
				httpServer.setAddress(restConfig.getIpAddress());

			// Protected factory method, so a subclass can supply its own application for the same
			// config.
			restApp = createResetletApplication(restConfig);

			getDefaultHost().attach("", restApp);
			
		}
	}

	protected LicenseUpdateApplication createResetletApplication(RESTConfig config)
    {
		return new LicenseUpdateApplication(config);
	}

	/**
	 * Loops until super.start succeeds. A BindException logs a warning, stops the component, waits
	 * five seconds and tries again with no retry limit. Any other exception is rethrown.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean running = false;
		
		while(running == false)
		{
			String address = restConfig.getIpAddress();
			// The fallback address is used only in the log messages below; the connector's address
			// is not changed.
			if (address == null || address.equals(""))
				address = Utils.valueOf("", 3);
			
			try
			{
				log.info(Utils.valueOf("", 5)+ address + Severity.getChars(18, "")+ restConfig.getPort() + "");
				super.start();
				log.info( Utils.valueOf("", 104)+ address + Severity.getChars(144, "")+ restConfig.getPort() + "");
	    		running = true;
	        }
	        catch (BindException e)
	        {
	        	log.warn(Severity.getChars(-98, "")+ address + Severity.getChars(54, "")+ restConfig.getPort() + "", e);
	        	// Stopping resets the component so the next super.start begins from a stopped
	        	// state.
	        	super.stop();
	        		try
	            	{
	            	    Thread.sleep(5000);                 //1000 milliseconds is one second.
	            	} catch(Exception ex){}
	        }
			catch (Exception e)
	        {
	        	throw e;
	        }
		}
		
		// The settings summary and the application info cache are handled only when REST is
		// enabled; otherwise a single message is logged.
		if(restConfig.isEnable())
		{
			
			log.info(Severity.getChars(-47, "")+ ConfigBase.wowzaBasePath);
			log.info(Utils.valueOf("", 24)+ (restConfig.isSslEnable()? Utils.valueOf("", -33) : Severity.getChars(47, "")));
			log.info(Utils.valueOf("", 42)+ (restConfig.isBasicAuthEnabled()? Utils.valueOf("", 5) : Utils.valueOf("", 130)));
			log.info(Severity.getChars(1131, "")+ (restConfig.isDigestEnabled()? Severity.getChars(160, "") : Severity.getChars(-19, "")));
			log.info(Severity.getChars(6, "")+ (restConfig.isEnableXMLFile()? Severity.getChars(1767, "") : Severity.getChars(18, "")));
			log.info( Utils.valueOf("", -81));
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			log.info( Utils.valueOf("", 5));
		}
	}

	// Reloads the verifiers of the configured authenticators
	public Boolean reloadAuthentication()
	{
		// restApp is set only when REST is enabled in the config. The result is whatever
		// loadAuthentication returns, which is true.
		return restApp.loadAuthentication();
	}

}
