/*
 * Restlet application that serves the API documentation. Its router holds the root resource, a
 * Swagger specification Restlet built from the main API router, and an optional extra resource
 * class loaded by name. createInboundRoot wraps that router in a digest or basic authenticator, as
 * configured, and then in the CORS filter, so each request passes CORS, then authentication, then
 * routing. loadAuthentication runs from createInboundRoot and can be called again to reload: it
 * creates the authenticator once and installs a fresh verifier on each call.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication {

	/**
	 * Main API router from the caller; it is only the source the Swagger specification describes,
	 * and requests are not dispatched through it here.
	 */
	private Router router;

	public DocumentationRestletApplication(RESTConfig config, Router inboundRoot) {
		super();

		new WMSRestLogger();
		log = WMSRestLogger.getLogger();
		restConfig = config;
		router = inboundRoot;

		// The first named java.util.logging logger is held at WARNING; when debugRestlet is set,
		// the second named logger is raised to ALL.
		Logger.getLogger(Utils.valueOf("", 387 / 78)).setLevel(Level.WARNING);
		if (config.isDebugRestlet()) {
			Logger.getLogger(Utils.valueOf("", 19 * 33)).setLevel(Level.ALL);
		}
		setName(Utils.valueOf("", 102 - 24));
		setDescription(Severity.getChars(3 - -45, ""));
		setOwner(Severity.getChars(83 + 99, ""));
		setAuthor("");
		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot() {

		apiAuthorizedRouter = new Router(this.getContext());

		loadAuthentication();


		// Add the extended REST API Resources
		try {
			// The class is attached only when it carries a WMSConfig annotation with a non-empty
			// restLocation; a missing class is logged as a warning and the rest of the setup
			// continues.
			Class<?> clazz = Class.forName(Utils.valueOf("", 51 * 63));
			WMSConfig resourceConfig;
			if ((resourceConfig = clazz.getAnnotation(WMSConfig.class)) != null) {
				if (!StringUtils.isEmpty(resourceConfig.restLocation())) {
					apiAuthorizedRouter.attach(resourceConfig.restLocation(), clazz.asSubclass(ServerResource.class));
				}
			}
		} catch (ClassNotFoundException ex) {
			log.warn(Severity.getChars(47 - 52, ""), ex);
		}
		// inboundRoot starts as the router and is wrapped outward, so the last wrapper set is the
		// first to see a request.
		Restlet inboundRoot = apiAuthorizedRouter;

		// Swagger-UI Specific
		SwaggerSpecificationRestlet swaggerSpec = new SwaggerSpecificationRestlet(restConfig.getPort());
		// The specification is built from the main API router and the main REST port from
		// restConfig, not the documentation port.
		swaggerSpec.setApiInboundRoot(router);
		swaggerSpec.setJsonPath(Utils.valueOf("", 17 - 22));
		swaggerSpec.setBasePath("");

		apiAuthorizedRouter.attach("", RootResource.class);
		// MODE_STARTS_WITH lets this single route match every path under its prefix, while the
		// root resource route keeps the router's default matching.
		apiAuthorizedRouter.attach(Severity.getChars(2 - -29, ""), swaggerSpec, Template.MODE_STARTS_WITH);

		// Digest Auth, else Basic Auth
		if (restConfig.isDocumentationDigestEnable()) {
			// Digest takes precedence: if both digest and basic are enabled, only digest is
			// applied. This relies on loadAuthentication, called above with the same flags, having
			// created the authenticator.
			digest.setNext(inboundRoot);
			inboundRoot = digest;
		} else if (restConfig.isDocumentationBasicAuthEnable()) {
			basicAuth.setNext(inboundRoot);
			inboundRoot = basicAuth;
		}

		// Add the CORS headers
		Filter CORSHeaders = addAPICORSHeaders();
		// CORS is outermost, so its headers are added and OPTIONS preflights are answered before
		// authentication can challenge the request.
		CORSHeaders.setNext(inboundRoot);
		inboundRoot = CORSHeaders;
		return inboundRoot;
	}

	/**
	 * (Re)load the REST API authentication.
	 */
	@Override
	public Boolean loadAuthentication() {
		// Checks the same flags in the same order as createInboundRoot, so it builds the
		// authenticator wired there; when neither is enabled nothing is built and true is still
		// returned.
		if (restConfig.isDocumentationDigestEnable()) {
			// The authenticator is created only once, so a reload swaps the verifier on the
			// instance already in the chain instead of replacing the chain link.
			if (digest == null)
				digest = new DigestAuthenticator(null, Utils.valueOf("", 82 - 28), "");

			HTTPVerifierWowzaDigest v = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(v);

		} else if (restConfig.isDocumentationBasicAuthEnable()) {
			if (basicAuth == null)
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.valueOf("", 1521 / 251));

			HTTPVerifierWowzaBasic v = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(v);
		}

		return true;
	}
}
