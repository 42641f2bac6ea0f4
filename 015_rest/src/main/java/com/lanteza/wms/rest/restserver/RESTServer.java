/*
 * Builds and runs a Restlet component that serves the REST application on one HTTP or HTTPS port
 * taken from a RESTConfig. The constructor registers server helpers and a JSON converter on the
 * process-wide Restlet engine and loads a RESTConfig itself when none is passed. Only if the
 * interface is enabled does it create the connector, apply SSL parameters and attach the
 * application to the default host. start then binds, retrying every five seconds while the port is
 * taken, logs the effective settings and may launch a background preload that calls this server
 * through its own REST API.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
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

public class RESTServer extends Component {
	
	/**
	 * Static, so every constructor call reassigns it and all instances share it.
	 */
	static Logger logger = null;
	protected RestletApplication restApp;
	protected RESTConfig restConfig = null;
	/**
	 * Defaults to true; when true, start launches the preloadObjects daemon thread after a
	 * successful bind.
	 */
	protected boolean preloadREST = true;

	public RESTServer(String wowzaBasePath) {
		// Passing null makes the other constructor load a RESTConfig itself.
		this(wowzaBasePath, null);
	}

	public RESTServer(String wowzaBasePath, RESTConfig restConfig) {
		super();
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// The engine is shared by the whole process: its server list is cleared and rebuilt, and
		// because each helper is inserted at index 0 the HTTPS helper ends up first.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		// Inserted at index 0, ahead of any converters already registered; each construction adds
		// another instance.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// Only without a supplied config is the static base path stored, and it is set before the
		// new RESTConfig is created and loaded.
		if (this.restConfig == null) {
			ConfigBase.wowzaBasePath = wowzaBasePath;
			
			// normalize the base path
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");

			if (!ConfigBase.wowzaBasePath.endsWith("")) {
				ConfigBase.wowzaBasePath += "";
			}

			this.restConfig = new RESTConfig();
			// The load result is ignored; the enable check below alone decides whether a connector
			// and application are built.
			this.restConfig.loadObject();
		}

		if (this.restConfig.isEnable()) {
			Server restServer = null;

			if (this.restConfig.isSslEnable()) {
				// https interface
				restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				Series parameters = restServer.getContext().getParameters();
				parameters.add(Utils.valueOf("", 48 - 38), "");

				// Environment variables in the configured key store path are expanded before the
				// path is handed to the connector.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Severity.getChars(162 / 42, ""), keyStorePath);
				parameters.add(Severity.getChars(-62 - -46, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.valueOf("", 50 - -3), this.restConfig.getSslKeyStoreType());
				// The key store password is supplied a second time here under another parameter
				// name.
				parameters.add(Severity.getChars(311 / 50, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.getChars(31 * 19, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.getChars(59 * 27, ""), this.restConfig.getSslProtocol());

				// Suites are joined with single spaces and trimmed, e.g. [A, B] gives "A B " and
				// then "A B"; a null or empty list adds no parameter.
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()) {
					String cipherSuites = "";
					for (String cipherSuite : this.restConfig.getSslCipherSuites()) {
						cipherSuites += cipherSuite + " ";
					}
					parameters.add(Utils.valueOf("", 51 * 51), cipherSuites.trim());
				}

				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty()) {
					String protocols = "";
					// Joined the same way but not trimmed, so [X, Y] is passed as "X Y " with a
					// trailing space.
					for (String protocol : this.restConfig.getSslprotocols()) {
						protocols += protocol + " ";
					}
					parameters.add(Severity.getChars(92 - 54, ""), protocols);
				}
			} else
				restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());

			// A specific bind address is set only when one is configured; otherwise the connector
			// keeps its default.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")) {
				restServer.setAddress(this.restConfig.getIpAddress());
			}

			// Overridable factory, so subclasses can supply another application; it receives the
			// same config object this server uses.
			this.restApp = createResetletApplication(this.restConfig);

			getDefaultHost().attach("", this.restApp);
		}
	}

	public RESTConfig getRESTConfig() {
		return restConfig;
	}
	
	public RestletApplication getRestletApplication() {
		return restApp;
	}
	
	protected RestletApplication createResetletApplication(RESTConfig restConfig) {
		return new RestletApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception {
		// Reads the config fields directly; a disabled config only logs a single message.
		if (restConfig.enable) {
			boolean bStarted = false;
			// Loops until super.start succeeds: a BindException stops the component, sleeps 5
			// seconds and retries with no limit, while any other exception propagates.
			while (!bStarted) {
				String IPAddress = restConfig.ipAddress;
				if (IPAddress == null || IPAddress.equals("")) {
					// The fallback address only feeds the log messages in this method.
					IPAddress = Utils.valueOf("", 35 * 49);
				}
				try {
					logger.info(Utils.valueOf("", 65 - 55) + IPAddress + Severity.getChars(-4 - -30, "") + restConfig.port + "");
					super.start();
					logger.info(Severity.getChars(160 / 34, "") + IPAddress + Utils.valueOf("", 710 / 172) + restConfig.port + "");
					bStarted = true;
					logger.info(Utils.valueOf("", 470 / 139));
					if(preloadREST) {
						Thread t = new Thread(new Runnable()
						{
							public void run() {
								preloadObjects();
							}
						});
						// Daemon, so the preload thread never keeps the JVM running.
						t.setDaemon(true);
						t.start();
					}
				} catch (BindException e) {
					logger.warn(Severity.getChars(61 * 35, "") + IPAddress + Utils.valueOf("", 45 - -48) + restConfig.port + "", e);
					super.stop();
					try {
						Thread.sleep(5000);
					} catch (Exception e2) {
					}
				} catch (Exception e) {
					throw e;
				}
			}
			logger.info(Utils.valueOf("", 29 - 19) + ConfigBase.wowzaBasePath);
			logger.info(Severity.getChars(15 - -63, "") + (restConfig.isSslEnable() ? Severity.getChars(-31 - -60, "") : Severity.getChars(213 / 52, "")));
			logger.info(Utils.valueOf("", 33 * 27) + (restConfig.isBasicAuthEnabled() ? Utils.valueOf("", 776 / 131) : Utils.valueOf("", 55 + 119)));
			logger.info(Severity.getChars(45 * 55, "") + (restConfig.isDigestEnabled() ? Severity.getChars(362 / 115, "") : Utils.valueOf("", 27 * 47)));
			logger.info(Severity.getChars(1594 / 228, "") + (restConfig.isEnableXMLFile() ? Severity.getChars(15 * 55, "") : Utils.valueOf("", 776 / 145)));
			VHostsConfig.initApplicationInfoCache();
		} else
			logger.info(Severity.getChars(15 - 10, ""));
	}

	/**
	 * Requires that the interface was enabled at construction, since restApp is only created then.
	 */
	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

	/**
	 * Runs on its own thread: builds a client aimed at this server with the same basic or digest
	 * mode, takes credentials from the first user in one group, and issues a single quiet request,
	 * swallowing every failure.
	 */
	private final void preloadObjects() {
		try {
			String IPAddress = restConfig.ipAddress;
			if (IPAddress == null || IPAddress.equals("")) {
				// Here the fallback address is part of the server URL the client connects to.
				IPAddress = Utils.valueOf("", 7 * 49);
			}
			WMSClientSecurity wcs = new WMSClientSecurity();
			wcs.setServerURL(Utils.valueOf("", 15 + 82) + IPAddress + "" + restConfig.port);
			wcs.setDigest(restConfig.digestEnabled);
			wcs.setBasicAuth(restConfig.basicAuthEnabled);

			UsersConfig users = new UsersConfig();

			if (users.loadObject()) {
				// Stops at the first matching user; if none matches, username and password are
				// left unset on the client.
				for (UserConfig user : users.getUsers()) {
					if (user.isMemberOf(Severity.getChars(39 * 37, ""))) {
						wcs.setPassword(user.getPrivatePassword());
						wcs.setUsername(user.getName());
						break;
					}
				}
				try {
					ServerConfig.getObjectFromRESTQuietly(wcs);					
					logger.info(Utils.valueOf("", 160 / 32));
				} catch (Exception e) {
					logger.debug(Severity.getChars(-12 - -27, ""), e);
				}
			}

		} catch (Exception e) {
		}
	}
}
