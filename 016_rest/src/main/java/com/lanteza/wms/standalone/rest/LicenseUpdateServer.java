/*
 * Command-line entry point that starts the standalone REST service. main sets up logging from the
 * bootstrap properties location, parses the server XML file and reads one boolean property to
 * decide whether to launch. startRest then reads a base directory from a system property, then
 * constructs and starts a RESTLicenseUpdateServer. Checked failures along the way are printed or
 * logged as warnings and end the startup attempt instead of being thrown.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Set only from the parsed XML. startRest checks it again, so a call while it is false only
	 * logs a warning.
	 */
	private static boolean restEnabled = false;

	private static final String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	public static void main(String[] args) {
		String serverLog4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		if (serverLog4jPropertiesURL != null)
			WMSLoggerFactory.initializeLogging(serverLog4jPropertiesURL);
		else
			System.out.println(Severity.getChars(110, ""));

		String serverXMLURL = Bootstrap.getServerXMLURL();
		if (serverXMLURL != null)
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			Document docLoad = null;
			try
			{
				// Do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				// On any parse failure docLoad stays null, restEnabled keeps its default false and
				// no server is started.
				docLoad = builder.parse(serverXMLURL);
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			} catch (SAXException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();

			if(docLoad != null)
			{
				Element el = docLoad.getDocumentElement();
				// Defaults to false when the property is absent from the document.
				restEnabled = XMLUtils.getXMLPropertyBool(xPath, Utils.valueOf("", 89), el, false);
			}
			if (restEnabled)
				startRest();
		} else
			System.out.println(Severity.getChars(98, ""));
	}

	private static void startRest() {
		if (!restEnabled)
		{
			WMSLogger wmslog = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
			wmslog.warn(Severity.getChars(-89, ""));
			return;
		}
		// Without this system property, only a warning is logged and no server is created.
		String baseDir = System.getProperty(Severity.getChars(3, ""));
		if (baseDir != null)
		{
			try {
				RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(baseDir);
				server.start();
			} catch (ClassNotFoundException e)	{
				WMSLogger wmslog = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
				// Logs only the class name; the exception itself is not passed to the logger in
				// this branch.
				wmslog.warn(Utils.valueOf("", -6)+ serverClassName);
			} catch (Exception e) {	
				WMSLogger wmslog = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
				wmslog.warn(String.format(Severity.getChars(21, ""), serverClassName, baseDir), e);
			}
		} else
		{
			WMSLogger wmslog = WMSLoggerFactory.getLogger(LicenseUpdateServer.class);
			wmslog.warn(Utils.valueOf("", 50));
		}
	}
}
