package com.lanteza.wms.bootstrap;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * The start: takes the server's home folder (the first argument, else the system property
 * com.lanteza.wms.ServerHome), finds the configuration in its conf folder and starts the Server.
 */
public class Bootstrap
{
	public static final String PROP_SERVERHOME = "com.lanteza.wms.ServerHome";

	public static final String CONF_DIR = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String TUNE_XML = "Tune.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";

	private static String serverHome = null;

	public static void main(String[] args)
	{
		String home = args.length > 0 ? args[0] : System.getProperty(PROP_SERVERHOME);
		if (home == null || !new File(home, CONF_DIR).isDirectory())
		{
			System.err.println("usage: java " + Bootstrap.class.getName() + " <server home holding conf/> (or -D" + PROP_SERVERHOME + "=<server home>)");
			System.exit(1);
		}
		serverHome = home;

		String log4jURL = getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);

		Server.getInstance().startServer();
	}

	/**
	 * The server's home folder; the one folder serves as the install home (1) and the
	 * configuration home (2).
	 */
	public static String getServerHome(int which)
	{
		String home = serverHome != null ? serverHome : System.getProperty(PROP_SERVERHOME);
		return home == null ? null : new File(home).toPath().toAbsolutePath().normalize().toString();
	}

	/**
	 * The configuration server's URL. The setting that names it is a hidden string that no line of the code
	 * reads, so there is none.
	 */
	public static String getConfigURL()
	{
		return null;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	// file URL of a file in the conf folder, null if there is no such file
	private static String getConfFileURL(String name)
	{
		String home = getServerHome(2);
		if (home == null)
			return null;
		File file = new File(new File(home, CONF_DIR), name);
		return file.isFile() ? file.toURI().toString() : null;
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL(SERVER_XML);
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL(VHOSTS_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL(LOG4J_PROPERTIES);
	}

	/**
	 * The settings of conf/Tune.xml (the paths that ServerTuneConfig reads them by),
	 * null if there is no such file or it can't be read.
	 */
	public static BootstrapTuningConfig getTuningConfig()
	{
		BootstrapTuningConfig tuningConfig = null;
		String tuneURL = getConfFileURL(TUNE_XML);
		if (tuneURL != null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(tuneURL);
				Element root = document.getDocumentElement();
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				tuningConfig = new BootstrapTuningConfig(XMLUtils.getXMLPropertyStr(xpath, "/Root/Tune/HeapSize/text()", root),
						XMLUtils.getXMLPropertyStr(xpath, "/Root/Tune/GarbageCollector/text()", root));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Bootstrap.class).error(tuneURL, e);
			}
		}
		return tuningConfig;
	}

	/**
	 * Whether the server runs as a service. The setting that says so is a hidden string that no line of the
	 * code reads, so it does not.
	 */
	public static boolean isRunModeService()
	{
		return false;
	}

	/**
	 * The host's operating system as the JVM names it (short names for it would be hidden strings that no
	 * line of the code reads).
	 */
	public static String getNativeOS()
	{
		return System.getProperty("os.name", "");
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	/**
	 * Word size of the JVM's platform: 64 or 32.
	 */
	public static String getNativeArchitecture()
	{
		return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
	}

	/**
	 * Folder of the native libraries: the server home (the name of a folder of its own would be a hidden
	 * string that no line of the code reads).
	 */
	public static String getNativeLibPath()
	{
		String home = getServerHome(1);
		return home == null ? "." : home;
	}
}
