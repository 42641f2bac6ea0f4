/*
 * Builds the request chain of the REST API. createInboundRoot attaches the root resource, the
 * optional diagnostic restlet and the annotated configuration and action resources that the class
 * path scan finds. It then wraps the router in the API authorization filter, the IP lists and at
 * most one authenticator. A request passes them from the outside in: authenticator, white list,
 * black list, authorization filter, router. addAuthorizedRESTAPI works only once createInboundRoot
 * has made the router.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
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

/**
 * The REST API application: it routes each configuration and action resource of the
 * REST package to its REST location, behind the licence check, the IP lists and the
 * configured authentication.
 */
public class RestletApplication extends Application
{
	public static final String DIAG_PATH = Utils.valueOf("", 6);

	/**
	 * Shared by all instances and set by the configuring constructor; the class path scan logs
	 * through it.
	 */
	static Logger log = null;

	protected RESTConfig restConfig = null;
	protected Router apiAuthorizedRouter = null;
	/**
	 * Created once by loadAuthentication and kept, so a reload swaps only the verifier of the
	 * object already in the chain.
	 */
	protected DigestAuthenticator digest = null;
	protected ChallengeAuthenticator basicAuth = null;

	public RestletApplication()
	{
		super();
	}

	public RestletApplication(RESTConfig config)
	{
		super();
		log = WMSRestLogger.getLogger();
		restConfig = config;

		// Restlet's own java.util.logging output: everything when the configuration asks for
		// Restlet debugging, else warnings and above.
		java.util.logging.Logger.getLogger("org.restlet").setLevel(config.isDebugRestlet() ? Level.ALL : Level.WARNING);
		setName(Utils.valueOf("", 36));
		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot()
	{
		apiAuthorizedRouter = new Router(getContext());

		// Must come before the wrapping below, which hands the request to digest or basicAuth;
		// without it those fields are still null when first read.
		loadAuthentication();

		apiAuthorizedRouter.attach("/", RootResource.class);
		if (restConfig.isDiagnosticURLEnable())
			apiAuthorizedRouter.attach(DIAG_PATH, new Diag(getContext()));

		// Attached with no prefix; the scan returns classes sorted by name, so the attach order is
		// the same on each start.
		for (Class<? extends ServerResource> clazz : getResourceClasses())
			addAuthorizedRESTAPI(clazz, null);

		// The innermost check: it forwards to the router, and each filter added below wraps the
		// chain built so far.
		Filter apiAuthorizationFilter = new APIAuthorizationFilter(getContext());
		apiAuthorizationFilter.setNext(apiAuthorizedRouter);
		Restlet inboundRoot = apiAuthorizationFilter;

		// filter the endpoints by the IP address of the client
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackList = new IPBlackListFilter(getContext());
			blackList.getBlockedAddresses().addAll(restConfig.getIpBlackList());
			blackList.setNext(inboundRoot);
			inboundRoot = blackList;
		}

		// Added after the black list, so it sits outside it: a client must pass the white list
		// first.
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whiteList = new IPWhiteListFilter(getContext());
			whiteList.getAllowedAddresses().addAll(restConfig.getIpWhiteList());
			whiteList.setNext(inboundRoot);
			inboundRoot = whiteList;
		}

		// Digest wins when both schemes are enabled, matching loadAuthentication, which then
		// creates only the digest authenticator.
		if (restConfig.isDigestEnabled())
		{
			digest.setNext(inboundRoot);
			inboundRoot = digest;
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			basicAuth.setNext(inboundRoot);
			inboundRoot = basicAuth;
		}

		return inboundRoot;
	}

	/**
	 * (Re)load the REST API authentication.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			// The server key passed to the authenticator is a random UUID, so it changes on every
			// application start.
			if (digest == null)
				digest = new DigestAuthenticator(null, Severity.getChars(3, ""), UUID.randomUUID().toString());

			digest.setVerifier(new HTTPVerifierWowzaDigest(digest, null, null));
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuth == null)
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.getChars(5, ""));

			basicAuth.setVerifier(new HTTPVerifierWowzaBasic());
		}

		return true;
	}

	/**
	 * Routes a REST resource to its REST location under the base URL path, behind the
	 * same checks as the resources of the REST package; the server hands in the
	 * resources that are added to it this way once the application has started.
	 */
	public boolean addAuthorizedRESTAPI(Class<?> apiClass, String baseURLPath)
	{
		// Refuses anything that is not a ServerResource, and anything before the router exists.
		if (apiAuthorizedRouter == null || !ServerResource.class.isAssignableFrom(apiClass))
			return false;

		// A null base path adds nothing; base path /ext with restLocation
		// /v2/servers/{serverName}/vhosts gives the route /ext/v2/servers/{serverName}/vhosts.
		String prefix = baseURLPath == null ? "" : baseURLPath;
		boolean attached = false;

		WMSConfig wmsConfig = apiClass.getAnnotation(WMSConfig.class);
		if (wmsConfig != null && !StringUtils.isEmpty(wmsConfig.restLocation()))
		{
			apiAuthorizedRouter.attach(prefix + wmsConfig.restLocation(), apiClass.asSubclass(ServerResource.class));
			attached = true;
		}

		// A class carrying both annotations with locations is attached twice, once for each
		// location.
		WMSAction action = apiClass.getAnnotation(WMSAction.class);
		if (action != null && !StringUtils.isEmpty(action.restLocation()))
		{
			apiAuthorizedRouter.attach(prefix + action.restLocation(), apiClass.asSubclass(ServerResource.class));
			attached = true;
		}
		return attached;
	}

	protected Filter addAPICORSHeaders()
	{
		return new APICORSHeaders(getContext());
	}

	/**
	 * The configuration and action resources of the REST package found on the class path,
	 * sorted by name.
	 */
	@SuppressWarnings("unchecked")
	protected List<Class<? extends ServerResource>> getResourceClasses()
	{
		// Names are gathered from every class path root that holds the package, from jars and from
		// plain directories; other URL protocols are skipped.
		List<String> classNames = new ArrayList<String>();
		String packageName = ConfigBase.class.getPackage().getName();
		String packagePath = packageName.replace('.', '/');
		ClassLoader classLoader = ConfigBase.class.getClassLoader();

		try
		{
			Enumeration<URL> roots = classLoader.getResources(packagePath);
			while (roots.hasMoreElements())
			{
				URL root = roots.nextElement();
				URLConnection connection = root.openConnection();
				if (connection instanceof JarURLConnection)
				{
					JarFile jar = ((JarURLConnection) connection).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements())
					{
						String entryName = entries.nextElement().getName();
						// Entries in subpackages also match; 6 is the length of .class, so
						// com/x/Foo.class becomes com.x.Foo.
						if (entryName.startsWith(packagePath + "/") && entryName.endsWith(".class"))
							classNames.add(entryName.substring(0, entryName.length() - 6).replace('/', '.'));
					}
				}
				else if ("file".equals(root.getProtocol()))
				{
					addClassNames(new File(URLDecoder.decode(root.getPath(), "UTF-8")), packageName, classNames);
				}
			}
		}
		catch (IOException e)
		{
			log.warn("RestletApplication.getResourceClasses: " + e.getMessage(), e);
		}

		// A class found under more than one root is listed, and later attached, once for each
		// root.
		Collections.sort(classNames);
		List<Class<? extends ServerResource>> classes = new ArrayList<Class<? extends ServerResource>>();
		for (String className : classNames)
		{
			// Nested classes are skipped, so a static member class such as
			// VHostsConfig.VHostInVHosts is never routed by the scan.
			if (className.contains("$"))
				continue;
			try
			{
				// Loaded without running static initializers; a class that fails to load is logged
				// and skipped rather than stopping the scan.
				Class<?> clazz = Class.forName(className, false, classLoader);
				boolean isResource = ConfigBase.class.isAssignableFrom(clazz) || ActionBase.class.isAssignableFrom(clazz);
				if (isResource && (clazz.getAnnotation(WMSConfig.class) != null || clazz.getAnnotation(WMSAction.class) != null))
					classes.add((Class<? extends ServerResource>) clazz);
			}
			catch (Throwable e)
			{
				log.warn("RestletApplication.getResourceClasses: cannot load " + className + ": " + e);
			}
		}
		return classes;
	}

	private static void addClassNames(File dir, String packageName, List<String> classNames)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;

		for (File file : files)
		{
			// Each subdirectory extends the dotted package name, so directory vhosts under package
			// com.lanteza.wms.rest gives com.lanteza.wms.rest.vhosts.
			if (file.isDirectory())
				addClassNames(file, packageName + "." + file.getName(), classNames);
			else if (file.getName().endsWith(".class"))
				classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
		}
	}
}
