/*
 * Builds the Restlet application for the standalone REST service. The constructor sets logging
 * levels, metadata and a custom status service. createInboundRoot attaches resources to a router,
 * either one class loaded by name (central config) or a fixed list of four classes, at the
 * restLocation given by their WMSConfig or WMSAction annotation. It then wraps the router,
 * innermost first, in the API authorization filter, optional IP blacklist and whitelist filters
 * and optional authenticators, so a request meets them in reverse order. loadAuthentication must
 * run before that wrapping, because it creates the authenticator the chain later uses.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application {
	/**
	 * Static but reassigned by every constructor call, so all instances share the last logger
	 * fetched.
	 */
	static Logger log = null;
	private ChallengeAuthenticator basicAuthenticator = null;
    private DigestAuthenticator digestAuthenticator = null;
	RESTConfig config = null;

	public LicenseUpdateApplication(RESTConfig config)
	 {
		super();
		log = WMSRestLogger.getLogger();
		this.config = config;
		// A java.util.logging logger looked up by name is limited to WARNING. When Restlet
		// debugging is configured, a second named logger is opened to every level instead.
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Severity.getChars(315, ""));
		logger.setLevel(Level.WARNING);
		if (config.isDebugRestlet())
		{
			 logger = java.util.logging.Logger.getLogger(Severity.getChars(4, ""));
		     logger.setLevel(Level.ALL);	
		}	
		this.setName(Utils.valueOf("", 36));
		this.setDescription(Severity.getChars(6, ""));
		this.setOwner(Severity.getChars(17, ""));
		this.setAuthor("");
		// Error responses from this application are produced by this status service rather than
		// Restlet's default one.
		this.setStatusService(new WowzaStatusService());

	}
	@Override
	public Restlet createInboundRoot() {
   
		Diag diagServerResource = new Diag(this.getContext());
		Router router = new Router(this.getContext());
		Router unsecuredRouter = new Router(this.getContext());
	
		// Must precede the chain assembly below, which calls setNext on the authenticator fields
		// this method fills in.
		loadAuthentication();
		router.attach("", RootResource.class);
		// Attached as one instance built with this application's context, not by class like the
		// other routes.
		router.attach(Utils.valueOf("", 6), diagServerResource);
		if (config.isCentralConfig())
		{
			log.warn(Utils.valueOf("", 549));
			Class<?> clazz;
			try {
				// If the class cannot be found, only a warning is logged and the application keeps
				// just the root and diag routes. A class without WMSConfig is skipped.
				clazz = Class.forName(Severity.getChars(343, ""));
				WMSConfig wmsConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
				if(wmsConfig != null)
				{
					router.attach(wmsConfig.restLocation(), clazz.asSubclass(ServerResource.class));
				}
			} catch (ClassNotFoundException e1) {
				log.warn(Utils.valueOf("", 6), e1);
			}
		}
		else
		{
			try {
				  int attachedCount = 0;
				  // A class carrying both annotations is attached at both locations. attachedCount
				  // counts classes loaded, not routes attached, so with this four-entry list it
				  // ends at 4 unless Class.forName throws, which leaves the loop and skips the
				  // count check.
				  for (String className: new String[]{UserConfig.class.getCanonicalName(), ServerLicensesConfig.class.getCanonicalName(), 
						  LicenseUpdateRESTInfoConfig.class.getCanonicalName(), LicenseUpdateServerAction.class.getCanonicalName()}) {
					  Class<?> clazz = Class.forName(className);
					  
					  WMSConfig wmsConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
					  if(wmsConfig != null)
					  {
						  
						  router.attach(wmsConfig.restLocation(), clazz.asSubclass(ServerResource.class));
					  }
					  WMSAction action = (WMSAction) clazz.getAnnotation(WMSAction.class);
					  if(action != null)
					  {
						  router.attach(action.restLocation(), clazz.asSubclass(ServerResource.class));
					  }
					  attachedCount++;
				  }
				  if (attachedCount == 0)
				  {
					  log.warn(Utils.valueOf("", 135));
				  }
			  } catch (ClassNotFoundException e) {
				  log.warn(Utils.valueOf("", 3), e);
			  }
		}

		// Built first, it sits directly in front of the router and is the last check a request
		// passes.
		Filter apiAuthorizationFilter = getAPIAuthorizationFilter();
       	apiAuthorizationFilter.setNext(router);
       	Filter curRouter= apiAuthorizationFilter;

		// Filters used to filter endpoints based on IP address
    	if (config.getIpBlackList() != null && !config.getIpBlackList().isEmpty())
    	{
    		IPBlackListFilter blackList = new IPBlackListFilter(getContext());
    		// The raw double cast lets a list of unspecified element type be iterated as strings.
    		// A non-string element would raise ClassCastException here.
    		for(String ipAddress : (List<String>) (List) config.getIpBlackList()) {
    			blackList.getBlockedAddresses().add(ipAddress);
    		}	
    		blackList.setNext(curRouter);
    		curRouter = blackList;
    	}	
    	
    	// Built after the blacklist, the whitelist wraps it, so an address is checked against the
    	// whitelist first.
    	if (config.getIpWhiteList() != null && !config.getIpWhiteList().isEmpty())
    	{
			IPWhiteListFilter whiteList = new IPWhiteListFilter(getContext());
    		for(String ipAddress : (List<String>) (List) config.getIpWhiteList()) {
    			whiteList.getAllowedAddresses().add(ipAddress);
    		}
    		whiteList.setNext(curRouter);
    		curRouter = whiteList;
    	}
    	
    	// If Digest authentication is enabled, use it
        if(config.isDigestEnabled())
        {
        	// Each enabled authenticator wraps everything built so far, making it the first stage
        	// a request reaches.
        	digestAuthenticator.setNext(curRouter);
        	curRouter = digestAuthenticator;
        }
        
        // If Basic Authentication is enabled, use it
        if(config.isBasicAuthEnabled())
        {
        	basicAuthenticator.setNext(curRouter);
        	curRouter = basicAuthenticator;
        }
        
        // The outermost stage. With no IP lists and no authentication enabled, this is the
        // authorization filter itself.
        return curRouter;
	}
	/**
	 * Protected so a subclass can supply a different authorization filter.
	 */
	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Authenticators are created once and reused, but each call installs a fresh verifier; the
	 * server's reloadAuthentication relies on this. Digest takes precedence, so with digest
	 * enabled the basic authenticator is not set up here. Always returns true.
	 */
	public Boolean loadAuthentication() {

		if (config.isDigestEnabled())
		{
			if (digestAuthenticator == null)
        	{
				// Created with a null context, unlike the basic authenticator, which receives the
				// application context.
				digestAuthenticator = new DigestAuthenticator(null, Severity.getChars(3, ""), "");
        	}
			HTTPVerifierWowzaDigest digestAuthVer = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
        	digestAuthenticator.setVerifier(digestAuthVer);
		}
		else if (config.isBasicAuthEnabled())
		{
	        
			if (basicAuthenticator == null) 
        	{
		        basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.getChars(5, ""));
		    }
        	HTTPVerifierWowzaBasic wowzaVerifier = new HTTPVerifierWowzaBasic();
		 	
        	basicAuthenticator.setVerifier(wowzaVerifier);
        }
		
		return true;
	}
}
