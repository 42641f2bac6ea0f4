/*
 * Reads virtual host settings from XML files into the objects that run a virtual host.
 * loadConfigFile drives the main path: it parses the vhost file and fills the vhost's properties,
 * host ports, admin host port, HTTP streamer adapters, RTP datagram settings, socket settings and
 * many pool sizes and timeouts. It calls the other loaders in a fixed order and wraps the work in
 * tuneVHostStart and tuneVHostStop on the server tuning handler. Separate entry points load
 * startup streams, caption character mappings and MP3 tag maps. Apart from clearLoggingContext,
 * each public method catches Exception and logs it, leaving its result null, false or partly
 * filled instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields, so every piece of state is kept in the IVHost, HostPort and config objects
 * passed to its static methods.
 */
public class VHostUtils
{
	/**
	 * Clears per-thread state only when the calling thread is a VHostWorkerThread. On any other
	 * thread it does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if (t != null && t instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}
	
	/**
	 * Reads a class name from a child element of rootNode and creates an IHTTPProvider from it
	 * with the class's no-argument constructor. It gives the provider its properties and, for
	 * IHTTPProvider2 instances, request filters and an authentication method taken from the XML.
	 * It then adds the provider to hostPort. A missing, null or blank class name adds nothing and
	 * logs nothing. A failure to load, construct or cast the class is logged by the outer catch,
	 * and nothing is added.
	 */
	public static void loadHTTPProvider(Element rootNode, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// One XPath object serves both IHTTPProvider2 property lookups further down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node httpProviderNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 1075 / 160));
			if (httpProviderNode != null)
			{
				String className = XMLUtils.getNodeValue(httpProviderNode);
				if (className != null)
				{
					// Trimming first means a class name made only of whitespace counts as empty
					// and is skipped.
					className = className.trim();
					if (className.length()>0)
					{
						// Class.forName throws when the class cannot be found rather than
						// returning null, so a missing class goes to the outer catch, not to the
						// else branch.
						Class<?> httpProvider = Class.forName(className);
						if (httpProvider != null)
						{
							// Needs a public no-argument constructor. A class that does not
							// implement IHTTPProvider throws ClassCastException here, which the
							// outer catch logs.
							IHTTPProvider httpProviderObj = (IHTTPProvider) httpProvider.newInstance();
							if (httpProviderObj != null)
							{
								// This inner try keeps a property-loading failure local: it is
								// logged, and the provider is still configured and added to the
								// host port.
								try
								{
									String configName = JSON.copyValueOf("", 5 * 9);
						
									WMSProperties httpProviderProps = new WMSProperties();
									// Fills a fresh WMSProperties from the child of rootNode named
									// by configName, so each provider gets its own property set.
									XMLUtils.loadConfigProperies(rootNode, configName, httpProviderProps);
								
									httpProviderObj.setProperties(httpProviderProps);
								
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 763 / 155), ex);
								}

								if (httpProviderObj instanceof IHTTPProvider2)
								{
									
									String currentFilters = null;
									
									// The provider's current value is read first and passed as the
									// default. When the XML has no entry, setRequestFilters
									// receives the same value back and the provider keeps its own
									// setting.
									currentFilters = ((IHTTPProvider2)httpProviderObj).getRequestFilters();
									String requestFilters = XMLUtils.getXMLPropertyStr(xpath, Base64.split(17 * 49, ""), rootNode, currentFilters);
									((IHTTPProvider2)httpProviderObj).setRequestFilters(requestFilters);

									String authMethod = null;
									
									// Same read-then-default pattern as for the filters. An absent
									// entry leaves the authentication method as the provider
									// already had it.
									authMethod = ((IHTTPProvider2)httpProviderObj).getAuthenticationMethod();
									authMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.split(112 + 11, ""), rootNode, authMethod);
									((IHTTPProvider2)httpProviderObj).setAuthenticationMethod(authMethod);
								}
								
								// The provider is added before init() runs. If init throws, the
								// provider stays in the host port's list and the outer catch logs
								// the error.
								hostPort.addHttpProvider(httpProviderObj);
								
								// Only IHTTPProvider2 instances are initialised here. A plain
								// IHTTPProvider is added without any init call.
								if (httpProviderObj instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProviderObj).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf("", 791 / 244) + className + JSON.copyValueOf("", -55 - -50));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf("", 544 / 134) + className + Base64.split(69 + 69, ""));
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 5 * 15), ex);
		}
	}
	

	/**
	 * Fills an RTP datagram config from eight optional child elements. An absent element leaves
	 * that setting at the value config already holds. Each value is parsed in its own try, so a
	 * bad number in one element is logged and the remaining settings are still applied.
	 */
	public static void loadDatagramConfig(Element rootNode, RTPUDPDatagramConfig config)
	{
		try
		{
			// All eight lookups run before any setter. A failure here ends the whole method in the
			// outer catch with config unchanged.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 51 * 17));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 301 / 91));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(6 + 70, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 116 - 75));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 111 - 99));
			Node trafficClassNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(109 + 58, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", -36 - 30));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 97 + 119));

			if (reuseAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case. Any
					// other text, and null, gives false, so a present but misspelled value turns
					// the option off and is never logged.
					config.setReuseAddress(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", -13 - -26) + val + Base64.split(670 / 107, ""), ex);
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					config.setMulticastBindToAddress(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(41 - 10, "") + val + JSON.copyValueOf("", 617 / 192), ex);
				}
			}

			if (multicastInterfaceAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// Unlike the other settings this one is taken as text. A null or blank value
				// leaves the current address in place rather than clearing it.
				if (val != null)
				{
				   val = val.trim();
					if (val.length()>0)
						config.setMulticastInterfaceAddress(val);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt does not trim and throws NumberFormatException on null,
					// empty or non-numeric text, for example " 8192" with a leading space. The
					// catch logs the text and keeps the previous size.
					config.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 863 / 186) + val + JSON.copyValueOf("", 25 * 7), ex);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-3 - -38, "") + val + Base64.split(55 * 27, ""), ex);
				}
			}

			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(21 + 115, "") + val + Base64.split(986 / 151, ""), ex);
				}
			}

			if (multicastTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Same parse-and-log rule as the buffer sizes. A bad value keeps the existing
					// timeout.
					config.setMulticastTimeout(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(3 * 27, "") + val + Base64.split(18 - -40, ""), ex);
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					config.setDatagramMaximumPacketSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(30 - 11, "") + val + Base64.split(-1 - 21, ""), ex);
				}
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 51 * 5), ex);
		}
	}

	/**
	 * Fills a TCP HostPortConfig from eleven optional child elements using the same per-setting
	 * pattern as loadDatagramConfig. A missing element keeps the existing value, and a bad value
	 * is logged without stopping the others. Boolean settings follow Boolean.parseBoolean, so any
	 * text other than "true" sets false. loadHostPort and loadConfigFile both call this for
	 * listener, NetConnection and MediaCaster socket settings.
	 */
	public static void loadHostPortConfig(Element rootNode, IVHost vhost, HostPortConfig listenerConfig)
	{
		try
		{
			// All lookups happen before any setter runs, so an exception here leaves
			// listenerConfig untouched.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(49 * 13, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 74 - 34));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 15 * 33));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(41 * 35, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(7 * 29, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(48 - -17, ""));
			Node oobInlineNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(782 / 144, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(18 + 26, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(65 + 93, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(rootNode, JSON.copyValueOf("", 58 - -63));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(rootNode, Base64.split(494 / 73, ""));

			if (acceptorBackLogNode != null)
			{
				String val = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// An acceptor backlog that fails to parse is logged and the backlog already in
					// listenerConfig is kept.
					listenerConfig.setAcceptorBackLog(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 18 - -56) + val + Base64.split(-21 + 53, ""), ex);
				}
			}

			if (reuseAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					listenerConfig.setReuseAddress(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 287 / 62) + val + Base64.split(17 * 49, ""), ex);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					listenerConfig.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(51 + 91, "") + val + JSON.copyValueOf("", 1099 / 197), ex);
				}
			}

			if (readBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					listenerConfig.setReadBufferSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-12 - 22, "") + val + JSON.copyValueOf("", -32 - 39), ex);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					listenerConfig.setSendBufferSize(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(24 - -56, "") + val + Base64.split(3 - -14, ""), ex);
				}
			}

			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					listenerConfig.setTrafficClass(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(120 - 99, "") + val + Base64.split(-41 - -55, ""), ex);
				}
			}

			if (keepAliveNode != null)
			{
				String val = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Same boolean rule as reuse address: "TRUE" enables keep-alive, while "yes"
					// or "1" disables it.
					listenerConfig.setKeepAlive(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-59 - 28, "") + val + Base64.split(8 + 56, ""), ex);
				}
			}

			if (oobInlineNode != null)
			{
				String val = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					listenerConfig.setOobInline(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(955 / 199, "") + val + Base64.split(406 / 124, ""), ex);
				}
			}

			if (soLingerNode != null)
			{
				String val = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// SO_LINGER is parsed as a whole number. Text such as "5s" throws and is
					// logged, and the current linger value remains.
					listenerConfig.setSoLinger(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(1275 / 208, "") + val + Base64.split(-42 - -45, ""), ex);
				}
			}

			if (tcpNoDelayNode != null)
			{
				String val = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					listenerConfig.setTcpNoDelay(Boolean.parseBoolean(val) ? true : false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(57 - 46, "") + val + Base64.split(81 + 125, ""), ex);
				}
			}

			if (connectionTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout follows the same parse-and-log rule.
					listenerConfig.setConnectionTimeout(Integer.parseInt(val));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 39 * 3) + val + Base64.split(86 + 109, ""), ex);
				}
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(89 - 48, ""), ex);
		}
	}


	/**
	 * Returns a new HostPortSSLConfig only when both the keystore file and keystore password
	 * elements exist. Otherwise it returns null, which loadHostPort takes to mean no SSL. Type,
	 * protocol and algorithm are set only when their elements are present. The cipher suite and
	 * protocol lists are set only when at least one non-blank name remains. An exception after the
	 * object is created is logged, and the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element hostSSLNode, @SuppressWarnings("unused") IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;

		try
		{
			XMLUtils.newXPathFactory().newXPath();

			Node keyStoreFileNode = XMLUtils.getNodeByTagName(hostSSLNode, Base64.split(1479 / 242, ""));
			Node keyStorePasswordNode = XMLUtils.getNodeByTagName(hostSSLNode, Base64.split(100 - 24, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(hostSSLNode, JSON.copyValueOf("", 15 - 18));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(hostSSLNode, JSON.copyValueOf("", 1256 / 232));
			Node sslAlgorithmNode = XMLUtils.getNodeByTagName(hostSSLNode, Base64.split(-12 - 31, ""));
			Node sslCipherSuitesNode = XMLUtils.getNodeByTagName(hostSSLNode, Base64.split(788 / 113, ""));
			Node sslProtocolsNode = XMLUtils.getNodeByTagName(hostSSLNode, Base64.split(7 * 15, ""));

			// Both elements are required. With only one of them present the method returns null
			// and does not log anything.
			if (keyStoreFileNode != null && keyStorePasswordNode != null)
			{
				sslConfig = new HostPortSSLConfig();

				String keyStoreFileStr = XMLUtils.getNodeValue(keyStoreFileNode);
				String keyStorePasswordStr = XMLUtils.getNodeValue(keyStorePasswordNode);
				
				sslConfig.setKeyStorePath(keyStoreFileStr);
				sslConfig.setKeyStorePass(keyStorePasswordStr);

				if (keyStoreTypeNode != null)
				{
					String keyStoreTypeStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					sslConfig.setKeyStoreType(keyStoreTypeStr);
				}

				if (sslProtocolNode != null)
				{
					String sslProtocol = XMLUtils.getNodeValue(sslProtocolNode);
					sslConfig.setSSLProtocol(sslProtocol);
				}

				if (sslAlgorithmNode != null)
				{
					String algorithm = XMLUtils.getNodeValue(sslAlgorithmNode);
					sslConfig.setAlgorithm(algorithm);
				}
				
				if (sslCipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(sslCipherSuitesNode);
					
					// A null value from getNodeValue would throw here and end in the outer catch,
					// which still returns the sslConfig built up to this point.
					if (cipherSuitesStr.length()>0)
					{
						String[] cipherSuiteNames = cipherSuitesStr.split("");
						
						List<String> cipherSuitesList = new ArrayList<String>();
						
						// Each piece is trimmed and blank pieces are dropped, so stray separators
						// or spaces never become empty cipher suite names.
						for(int i= 0;i<cipherSuiteNames.length;i++)
						{
							String cipherSuiteName = cipherSuiteNames[i].trim();
							if (cipherSuiteName.length()>0)
								cipherSuitesList.add(cipherSuiteName);
						}
						
						// When every piece was blank, setCipherSuites is not called and the config
						// keeps its own default suites.
						if (cipherSuitesList.size() > 0)
							sslConfig.setCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));						
					}
				}
				
				if (sslProtocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(sslProtocolsNode);
					
					if (protocolsStr.length()>0)
					{
						String[] protocolNames = protocolsStr.split("");
						
						List<String> protocolsList = new ArrayList<String>();
						
						// Same trim-and-drop rule as the cipher suites. setProtocols runs only
						// when at least one name survives.
						for(int i= 0;i<protocolNames.length;i++)
						{
							String protocolName = protocolNames[i].trim();
							if (protocolName.length()>0)
								protocolsList.add(protocolName);
						}
						
						if (protocolsList.size() > 0)
							sslConfig.setProtocols(protocolsList.toArray(new String[protocolsList.size()]));						
					}
				}
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 1360 / 210), ex);
		}

		return sslConfig;
	}

	/**
	 * Builds a HostPort from a listener element. It needs a port element and at least one of the
	 * name or IP address elements; without them it logs and returns null. It sets name, type,
	 * address, streamer IDs, port, SSL factory, SSL config and processor count, then the socket
	 * config, the two ident responses, and every HTTP provider found under the element. A failure
	 * after the HostPort is created is logged, and the partly built object is returned.
	 */
	public static HostPort loadHostPort(Element nodeVHostListener, IVHost vhost, int listenerPort)
	{
		HostPort listener = null;

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node nameNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", 45 * 9));
			Node ipAddressNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", 15 + 60));
			Node portNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", 49 * 59));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", -17 + 74));
			Node hostSSLNode = XMLUtils.getNodeByTagName(nodeVHostListener, Base64.split(3 * 37, ""));
			Node processorNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", -10 - -30));
			Node httpStreamerNode = XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", 33 - 61));

			// When the port element is missing, or neither address element exists, the method logs
			// and returns null.
			if ((nameNode != null || ipAddressNode != null) && portNode != null)
			{
				String hostListenerName = XMLUtils.getNodeValue(nameNode);
				String ipAddressStr = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactory = XMLUtils.getNodeValue(sslFactoryNode);
				String processorCountStr = XMLUtils.getNodeValue(processorNode);
				String streamerList = XMLUtils.getNodeValue(httpStreamerNode);
				// getXMLPropertyStr returns the given default when the property is absent, so the
				// listener's name and type always fall back to those defaults.
				String listenerName = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 364 / 116), nodeVHostListener, Base64.split(632 / 206, ""));
				String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.split(792 / 151, ""), nodeVHostListener, Base64.split(101 - 39, ""));

				listener = new HostPort();
				listener.setName(listenerName);
				listener.setTypeStr(typeStr);

				// An IP address element takes precedence: when both are present only setIpAddress
				// is called and the name element is ignored. In either case environment variables
				// are expanded before the value is stored.
				if (ipAddressNode != null)
				{
					if (ipAddressStr != null)
						ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
					listener.setIpAddress(ipAddressStr);
				}
				else if (nameNode != null)
				{
					if (hostListenerName != null)
						hostListenerName = SystemUtils.expandEnvironmentVariables(hostListenerName);
					listener.setDomainName(hostListenerName);
				}

				if (streamerList != null)
				{
					String[] streamerNames = streamerList.replace("", "").replace("", "").split(Base64.split(23 * 17, ""));
					// Each piece is trimmed and blank pieces are skipped, so stray separators add
					// no empty adapter IDs. IDs are added in the order they are written.
					for(int i = 0; i<streamerNames.length;i++)
					{
						String streamName = streamerNames[i].trim();
						if (streamName.length()>0)
							listener.addHTTPStreamerAdapterID(streamName);
					}
				}

				// A non-negative listenerPort overrides the port element. loadHostPortList passes
				// each parsed port this way, for example 1935. The String overload passes -1, so
				// the element's text is parsed instead, and non-numeric text throws into the outer
				// catch, leaving a listener without a port set.
				if (listenerPort >= 0)
					listener.setPort(listenerPort);
				else
					listener.setPort(Integer.parseInt(portStr));

				listener.setSslFactoryClass(sslFactory);

				// SSL is attached only when loadHostPortSSLConfig returns non-null, that is, when
				// both keystore elements are present.
				if (hostSSLNode != null)
				{
					HostPortSSLConfig s = loadHostPortSSLConfig((Element) hostSSLNode, vhost);
					if (s != null)
						listener.setSSLConfig(s);
				}

				// A null or empty processor count is replaced with fixed default strings, so the
				// tuning handler is never given null from here.
				if (processorCountStr == null)
					processorCountStr = JSON.copyValueOf("", -23 - -20);
				if (processorCountStr.length()<=0)
					processorCountStr = JSON.copyValueOf("", 59 * 25);
				
				// The count stays a string and the server's tuning handler turns it into the
				// listener's processor setup, so its format is decided there, not here.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, listener, processorCountStr);

				
				Element listenerConfigNode = (Element) XMLUtils.getNodeByTagName(nodeVHostListener, Base64.split(41 * 27, ""));
				// Socket settings are written into the config object the listener already owns.
				// Nothing is loaded if either the element or that object is null.
				HostPortConfig listenerConfig = listener.getConfiguation();
				if ( listenerConfigNode != null && listenerConfig != null)
					loadHostPortConfig(listenerConfigNode, vhost, listenerConfig);

				Element identResponseNode = (Element) XMLUtils.getNodeByTagName(nodeVHostListener, Base64.split(39 * 33, ""));
				if (identResponseNode != null)
					listener.setHTTPIdentResponse(XMLUtils.getNodeValue(identResponseNode));

				Element identResponseBodyNode = (Element) XMLUtils.getNodeByTagName(nodeVHostListener, JSON.copyValueOf("", 1107 / 243));
				if (identResponseBodyNode != null)
					listener.setHTTPIdent2Response(XMLUtils.getNodeValue(identResponseBodyNode));
				
				XPathExpression xbody = xpath.compile(JSON.copyValueOf("", 21 - 47));
				NodeList propsList = (NodeList) xbody.evaluate(nodeVHostListener, XPathConstants.NODESET);
				if (propsList != null)
				{
					// Each matching element goes through loadHTTPProvider, which catches its own
					// errors, so one bad provider does not stop the ones after it.
					for (int i = 0; i < propsList.getLength(); i++)
					{
						Element propsNode = (Element) propsList.item(i);
						loadHTTPProvider(propsNode, vhost, listener);
					}
				}
				
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(688 / 108, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 39 * 7), ex);
		}

		return listener;
	}

	/**
	 * Evaluates portFilterXPath against vhostElm and loads only the first matching node, with port
	 * -1 so the port comes from the element's own text. It returns null when nothing matches or
	 * when the expression fails to compile or evaluate.
	 */
	public static HostPort loadHostPort(Element vhostElm, IVHost vhost,String portFilterXPath)
	{
		HostPort hostPort = null;
		try
		{
			XPath hostPortXPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression porttag = hostPortXPath.compile(portFilterXPath);

			Node rn = (Node)porttag.evaluate(vhostElm, XPathConstants.NODE);
			if (rn != null)
				hostPort = loadHostPort((Element)rn, null, -1);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(111 + 117, ""), ex);
		}
		return hostPort;

	}

	/**
	 * Creates one HostPort for every usable port value in every element matching portListXPath,
	 * and appends each to vhost's host port list. The port element's text is split into pieces,
	 * and each piece is trimmed and parsed. Pieces that are blank or non-numeric are skipped
	 * without logging.
	 */
	public static void loadHostPortList(Element vhostElm,String portListXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propXPath = xpath.compile(portListXPath);
			NodeList rootPortNodes = (NodeList) propXPath.evaluate(vhostElm, XPathConstants.NODESET);
			if (rootPortNodes != null)
			{
				for(int i=0;i<rootPortNodes.getLength();i++)
				{
					Element portElm = (Element)rootPortNodes.item(i);
					
					Node portNode = XMLUtils.getNodeByTagName(portElm, JSON.copyValueOf("", 340 / 107));
					if (portNode != null)
					{
						String portStr = XMLUtils.getNodeValue(portNode);
						
						String[] portValues = portStr.split("");
						
						for(int r= 0; r<portValues.length;r++)
						{
							String  portValue = portValues[r].trim();
							if (portValue.length() > 0)
							{
								// -1 acts as a sentinel: a failed parse leaves it negative, so the
								// check below skips the value. For example "abc" is skipped, while
								// "0" passes because the check is port >= 0.
								int port = -1;
								
								try
								{
									port = Integer.parseInt(portValue);
								}
								catch(Exception ignore)
								{
								}

								if (port >= 0)
								{
									// Each port reloads the whole element through loadHostPort, so
									// every port gets its own HostPort with separate socket
									// config, SSL config and HTTP providers.
									HostPort portListener = loadHostPort(portElm, null, port);
									vhost.getHostPortsList().add(portListener);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-26 - -46, ""), e);
		}		
	}


	/**
	 * Parses the application file and returns one boolean property of its root element, defaulting
	 * to false when the property is absent. DocumentBuilder.parse(String) treats the path as a
	 * URI. Any parse or lookup failure, including a missing file, is logged and returns false.
	 */
	public static boolean doesApplicationExist(String appConfigFilePath)
	{
		boolean ret = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(-1 - 28, "") + appConfigFilePath);

		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(appConfigFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element applicationRoot = document.getDocumentElement();
				ret = XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 1071 / 193), applicationRoot, false);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 44 - -7) + appConfigFilePath + "", ex);
		}

		return ret;
	}

	/**
	 * Returns the value of every node that matches an XPath under the application file's root, in
	 * document order, as a raw List. It never returns null: on any error it logs and returns
	 * whatever was collected before the failure, often an empty list.
	 */
	public static List getApplicationFolders(String appConfigFilePath)
	{
		List folderList = new ArrayList();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 223 / 73) + appConfigFilePath);

		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(appConfigFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element applicationRoot = document.getDocumentElement();

				XPathExpression xapps = xpath.compile(JSON.copyValueOf("", -9 - 44));
				NodeList appNodes = (NodeList) xapps.evaluate(applicationRoot, XPathConstants.NODESET);

				if (appNodes != null)
				{
					for (int i = 0; i < appNodes.getLength(); i++)
					{
						String appValue = XMLUtils.getNodeValue(appNodes.item(i));
						folderList.add(appValue);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(445 / 71, "") + appConfigFilePath + "", ex);
		}

		return folderList;
	}

	/**
	 * Builds an HTTP streamer adapter from an element that needs both a name child and a type
	 * child. The type selects a definition from the vhost's HTTPStreamerList, and that
	 * definition's base class is instantiated by reflection. The adapter receives its ID,
	 * definition and vhost, then the definition's properties followed by its own element's
	 * properties. The method returns null if an element is missing, the type is unknown, or the
	 * class cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adapterNode, IVHost vhost)
	{
		IHTTPStreamerAdapter adapterObj = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(adapterNode, JSON.copyValueOf("", 1266 / 215));
			Node typeNode = XMLUtils.getNodeByTagName(adapterNode, JSON.copyValueOf("", 7 * 29));

			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String type = XMLUtils.getNodeValue(typeNode);

				HTTPStreamerItem item = vhost.getHTTPStreamerList().getHTTPStreamerDef(type);

				if (item != null)
				{
					String baseClass = item.getBaseClass();
					try
					{
						// Class.forName throws rather than returning null, so a missing class is
						// handled by the inner catch below. There adapterObj stays null and no
						// configuration step runs.
						Class<?> adapterClass = Class.forName(baseClass);
						if (adapterClass != null)
							adapterObj = (IHTTPStreamerAdapter) adapterClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(7 * 39, "") + baseClass);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-56 - 31, "") + baseClass + Base64.split(50 + 94, ""), ex);
					}

					if (adapterObj != null)
					{
						String configName = Base64.split(23 * 27, "");
						WMSProperties adapterProps = new WMSProperties();
						XMLUtils.loadConfigProperies(adapterNode, configName, adapterProps);

						adapterObj.setID(name);
						adapterObj.setHTTPStreamerItem(item);
						adapterObj.setVHost(vhost);
						// The definition's properties are applied first and the adapter's own
						// element properties second, so the adapter is given its per-instance
						// values last.
						adapterObj.setProperties(item.getProperties());
						adapterObj.setProperties(adapterProps);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-2 - -54, "") + type);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(42 - 58, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(-35 + 97, ""), ex);
		}

		return adapterObj;
	}

	/**
	 * Loads every element matching the XPath as an adapter and registers each non-null one with
	 * the vhost under its ID. An adapter that fails to load returns null and is skipped, and the
	 * rest are still registered.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostElm, String httpStreamerAdapterXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propXPath = xpath.compile(httpStreamerAdapterXPath);
			NodeList props = (NodeList) propXPath.evaluate(vhostElm, XPathConstants.NODESET);
			if (props != null)
			{
				for (int i = 0; i < props.getLength(); i++)
				{
					Element adapterNode = (Element) props.item(i);
					IHTTPStreamerAdapter adapterObj = loadHTTPStreamerAdapter(adapterNode, vhost);
					if (adapterObj != null)
						vhost.putHTTPStreamerAdapter(adapterObj.getID(), adapterObj);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 59 - -21), ex);
		}
	}

	/**
	 * Needs application, media caster type and stream name child elements. When all three exist
	 * their values are copied into a new StartupStream without validation. Otherwise it logs and
	 * returns null.
	 */
	public static StartupStream loadStartupStream(Element streamNode, IVHost vhost)
	{
		StartupStream streamObj = null;
		try
		{
			Node appNode = XMLUtils.getNodeByTagName(streamNode, JSON.copyValueOf("", 382 / 122));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(streamNode, Base64.split(206 / 61, ""));
			Node nameNode = XMLUtils.getNodeByTagName(streamNode, Base64.split(1315 / 193, ""));

			if (appNode != null && mediaCasterTypeNode != null && nameNode != null)
			{
				String app = XMLUtils.getNodeValue(appNode);
				String mediaType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String name = XMLUtils.getNodeValue(nameNode);

				streamObj = new StartupStream();
				streamObj.setApplicationName(app);
				streamObj.setMediaCasterType(mediaType);
				streamObj.setStreamName(name);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 49 * 59));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 100 + 82), ex);
		}

		return streamObj;
	}

	/**
	 * Loads startup streams into the vhost. It returns true once the document has been parsed and
	 * scanned, even if no streams were found. A missing file returns false without logging, and
	 * any other failure is logged and returns false.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String configFilePath)
	{
		boolean ret = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 81 - 12) + configFilePath);

		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;

			// Paths with this prefix are loaded from the classpath relative to VHost.class. The
			// number of characters stripped equals the length of a second constant string. If the
			// resource does not exist, getResourceAsStream returns null and DocumentBuilder.parse
			// throws IllegalArgumentException, which is logged below.
			if (configFilePath.startsWith(JSON.copyValueOf("", 53 * 7)))
				document = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.split(19 * 41, "").length())));
			else
				document = db.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element vhostElm = document.getDocumentElement();

				XPathExpression xstreams = xpath.compile(Base64.split(54 + 110, ""));
				NodeList streamNodes = (NodeList) xstreams.evaluate(vhostElm, XPathConstants.NODESET);

				if (streamNodes != null)
				{
					for (int i = 0; i < streamNodes.getLength(); i++)
					{
						// Incomplete stream elements come back null and are skipped, so one bad
						// entry does not block the others.
						StartupStream streamObj = loadStartupStream((Element) streamNodes.item(i), vhost);
						if (streamObj != null)
							vhost.addStartupStream(streamObj);
					}
				}

				ret = true;
			}
		}
		catch(FileNotFoundException ce)
		{
			// ignore if file is missing
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 719 / 140) + configFilePath + "", ex);
		}

		return ret;
	}

	/**
	 * Loads the vhost's main configuration. It resolves the path the same way as
	 * loadStartupStreams, then applies settings in a fixed order. It returns true only when every
	 * step finishes, false when the file is missing or a step throws. The first exception stops
	 * all settings after it, but those applied before it remain.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean ret = false;

		ServerTuningHandler perfTuneHandler = Server.getInstance().getTuningHandler();

		// tuneVHostStart runs before the try and tuneVHostStop after the catches. Any run that
		// reaches the try therefore ends with the stop call, whether it succeeds, finds no file or
		// logs an error.
		perfTuneHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(702 / 132, "") + configFilePath);

		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;

			if (configFilePath.startsWith(Base64.split(14 + 81, "")))
				document = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", 1427 / 209).length())));
			else
				document = db.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element vhostElm = document.getDocumentElement();

				XMLUtils.getVersion(vhostElm);

				// Two property sets are read from the same root, one into the vhost's general
				// properties and one into its manager properties.
				XMLUtils.loadConfigProperies(vhostElm, Base64.split(-22 - 20, ""), vhost.getProperties());
				XMLUtils.loadConfigProperies(vhostElm, JSON.copyValueOf("", 24 + 3), vhost.getManagerProperties());

				// Host ports come first, then the single admin host port, which may be set to null
				// when nothing matches, then the HTTP streamer adapters.
				String portListXPath = Base64.split(108 + 112, "");
				loadHostPortList(vhostElm, portListXPath, vhost);
				String streamingPortXPath = Base64.split(26 + 3, "");
				vhost.setAdminInterfaceHostPort(loadHostPort(vhostElm,vhost, streamingPortXPath));
				String httpStreamerAdapterXPath = JSON.copyValueOf("", 19 - -18);
				loadHTTPStreamerAdapters(vhostElm, httpStreamerAdapterXPath, vhost);

				// rtp tunes
				vhost.getRTPContext();

				Node incomingTransportNode = null;
				Node outgoingTransportNode = null;

				// The incoming and outgoing datagram configs are each filled only when their
				// element exists. Otherwise the vhost's existing datagram settings stay as they
				// are.
				XPathExpression rtpDatagramIncomingXBody = xpath.compile(Base64.split(162 / 47, ""));
				incomingTransportNode = (Node) rtpDatagramIncomingXBody.evaluate(vhostElm, XPathConstants.NODE);
				if (incomingTransportNode != null)
					loadDatagramConfig((Element) incomingTransportNode, vhost.getRTPDatagramConfigIncoming());

				XPathExpression rtpDatagramOutgoingXBody = xpath.compile(Base64.split(1299 / 219, ""));
				outgoingTransportNode = (Node) rtpDatagramOutgoingXBody.evaluate(vhostElm, XPathConstants.NODE);
				if (outgoingTransportNode != null)
					loadDatagramConfig((Element) outgoingTransportNode, vhost.getRTPDatagramConfigOutgoing());

				String netConnectionHandlersDefStr = JSON.copyValueOf("", 21 + 53);
				// The pool size stays a string with a default and is handed to the tuning handler,
				// which decides the processor count.
				String netConnectionHandlersPoolSize = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1226 / 194), vhostElm, netConnectionHandlersDefStr);
				perfTuneHandler.tuneVHostNetConnectionProcessorCount(vhost, netConnectionHandlersPoolSize);
				// Passing the current value as the default means an absent element leaves the
				// setting unchanged. The same pattern repeats for most integer settings below.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", -25 - 21), vhostElm, vhost.getNetConnectionIdleFrequency()));

				Node netConnectionHostPortConfigNode = null;
				XPathExpression netConnectionHostPortConfigXBody = xpath.compile(Base64.split(57 * 17, ""));
				netConnectionHostPortConfigNode = (Node) netConnectionHostPortConfigXBody.evaluate(vhostElm, XPathConstants.NODE);
				if (netConnectionHostPortConfigNode != null)
					loadHostPortConfig((Element) netConnectionHostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				String mediaCasterTypesPoolSizedefStr = JSON.copyValueOf("", 109 - 75);
				String mediaCasterTypesPoolSize = XMLUtils.getXMLPropertyStr(xpath, Base64.split(-44 - 11, ""), vhostElm, mediaCasterTypesPoolSizedefStr);
				perfTuneHandler.tuneVHostMediaCasterProcessorCount(vhost, mediaCasterTypesPoolSize);

				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.split(53 * 23, ""), vhostElm, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));
				
				
				Node mediaCasterHostPortConfigNode = null;
				XPathExpression mediaCasterHostPortConfigXBody = xpath.compile(JSON.copyValueOf("", 5 * 3));
				mediaCasterHostPortConfigNode = (Node) mediaCasterHostPortConfigXBody.evaluate(vhostElm, XPathConstants.NODE);
				if (mediaCasterHostPortConfigNode != null)
					loadHostPortConfig((Element) mediaCasterHostPortConfigNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				// This call has no default, so an absent property gives null and the path is not
				// set. The cast requires the concrete VHost class; any other IVHost implementation
				// throws here and ends the load with false.
				String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -44 - -7), vhostElm);
				if (byteArrayOutputStreamBaseClass != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);

				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(13 * 5, ""), vhostElm, vhost.getKeepAliveTimeout()));

				// a single pool size setting, when present, is split between the handler and transport pools
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.copyValueOf("", 773 / 154), vhostElm))
				{
					// Splits one number evenly between the two pools using integer division. For
					// example 10 gives 5 and 5, while 7 gives 3 and 3, so the remainder is
					// dropped. This branch does not call tuneVHostThreadPools.
					int fileCopierPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.split(109 + 84, ""), vhostElm, 0);
					vhost.setCoreHandlerPoolSize(fileCopierPoolSize / 2);
					vhost.setCoreTransportPoolSize(fileCopierPoolSize / 2);
				}
				else
				{
					String coreHandlersDefaultStr = Base64.split(385 / 97, "");
					String coreTransportsDefaultStr = JSON.copyValueOf("", 51 + 76);

					String coreHandlersPoolSize = XMLUtils.getXMLPropertyStr(xpath, Base64.split(706 / 107, ""), vhostElm, coreHandlersDefaultStr);
					String coreTransportsPoolSize = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1018 / 214), vhostElm, coreTransportsDefaultStr);

					// Both strings are trimmed before the tuning handler receives them, so spaces
					// around the values in the XML are not passed on.
					perfTuneHandler.tuneVHostThreadPools(vhost, coreHandlersPoolSize.trim(), coreTransportsPoolSize.trim());
				}

				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-14 - -48, ""), vhostElm, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(504 / 157, ""), vhostElm, vhost.getIdleCheckFrequency()));
				
				String idleWorkerCountDefStr = Base64.split(106 - 26, "");
				String idleWorkerCountStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 58 - 56), vhostElm, idleWorkerCountDefStr);
				perfTuneHandler.tuneVHostIdleWorkerCount(vhost, idleWorkerCountStr);
								
				// Each of these timeouts and limits keeps its current value when its element is
				// absent.
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 100 - 51), vhostElm, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(61 * 53, ""), vhostElm, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-65 - 32, ""), vhostElm, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(654 / 155, ""), vhostElm, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 459 / 66), vhostElm, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(33 - 23, ""), vhostElm, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 1474 / 241), vhostElm, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 77 + 26), vhostElm, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.split(73 - 17, ""), vhostElm, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 854 / 221), vhostElm, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 93 + 106), vhostElm, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.split(322 / 49, ""), vhostElm, vhost.isStartStarupStreams()));
				
	
				String rtpTransProcesssorCountDefStr = Base64.split(703 / 115, "");
				Base64.split(57 * 3, "");
				Base64.split(541 / 139, "");
				Base64.split(63 * 25, "");
				// The incoming count falls back to a fixed default. The other three each fall back
				// to the resolved incoming value, so setting only the incoming element to 4 gives
				// 4 for all four counts.
				String rtpIncomingTransProcesssorCountDefStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 72 - 46), vhostElm, rtpTransProcesssorCountDefStr);
				String rtpOutgoingTransProcesssorCountDefStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 5 * 63), vhostElm, rtpIncomingTransProcesssorCountDefStr);
				String rtpIncomingTransportPacketProcesssorCountDefStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 118 - 35), vhostElm, rtpIncomingTransProcesssorCountDefStr);
				String rtpOutgoingTransportPacketProcesssorCountDefStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1257 / 220), vhostElm, rtpIncomingTransProcesssorCountDefStr);

				perfTuneHandler.tuneVHostRTPTransportProcessorCount(vhost, rtpIncomingTransProcesssorCountDefStr, rtpOutgoingTransProcesssorCountDefStr, rtpIncomingTransportPacketProcesssorCountDefStr, rtpOutgoingTransportPacketProcesssorCountDefStr);
				
				// Reached only when every step above finished without throwing.
				ret = true;
			}
		}
		catch(FileNotFoundException ce)
		{
			// ignore if file is missing
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 15 * 23) + configFilePath + "", ex);
		}

		perfTuneHandler.tuneVHostStop(vhost);

		return ret;
	}

	/**
	 * Resolves the file the same way as loadConfigFile, then passes every matching context element
	 * to loadCEAConversionContext against the same mapBuilder. Mappings therefore build up across
	 * elements, and when two elements map the same character the first one wins. It returns true
	 * once the document is parsed and false on a missing file or an error.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext mapBuilder, String configFilePath)
	{
		boolean ret = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 259 / 76) + configFilePath);

		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;

			if (configFilePath.startsWith(Base64.split(39 - -11, "")))
				document = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", 18 + 37).length())));
			else
				document = db.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xp = JSON.copyValueOf("", 39 + 61);
			if (document != null)
			{
				Element cfg = document.getDocumentElement();

				XPathExpression xbody = xpath.compile(xp);
				NodeList props = (NodeList) xbody.evaluate(cfg, XPathConstants.NODESET);
				if (props != null)
				{
					for (int i = 0; i < props.getLength(); i++)
					{
						Element propsNode = (Element) props.item(i);
						loadCEAConversionContext(propsNode, mapBuilder);
					}
				}

				ret = true;
			}
		}
		catch(FileNotFoundException ce)
		{
			// ignore if file is missing
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(86 + 2, "") + configFilePath + "", ex);
		}
		return ret;
	}

	/**
	 * For each matching child pair it decodes the good and ugly numbers and narrows each to a
	 * char. It then adds a CEAUTF8CharacterMapping keyed by the good character to the context's
	 * own mapping table, changing that map in place.
	 */
	public static void loadCEAConversionContext(Element elContext, CEACaptionConversionContext ceaContext)
	{
		try
		{
			Node contextNameNode = XMLUtils.getNodeByTagName(elContext, JSON.copyValueOf("", -6 - -30));
			XMLUtils.getNodeValue(contextNameNode);
			
			XPathExpression whereXPathExpr = XMLUtils.newXPathFactory().newXPath().compile(JSON.copyValueOf("", 21 + 41));
			NodeList propsList = (NodeList) whereXPathExpr.evaluate(elContext, XPathConstants.NODESET);
			if (propsList != null)
			{
				for (int i = 0; i < propsList.getLength(); i++)
				{
					Element propEl = (Element) propsList.item(i);
					
					Node good = XMLUtils.getNodeByTagName(propEl, JSON.copyValueOf("", 932 / 172));
					Node ugly = XMLUtils.getNodeByTagName(propEl, Base64.split(33 + 116, ""));
					
					if (good != null && ugly != null)
					{
						String goodNum = XMLUtils.getNodeValue(good);
						String uglyNum = XMLUtils.getNodeValue(ugly);
						
						try
						{
							// Integer.decode accepts decimal, 0x or # hexadecimal, and octal with
							// a leading 0, so "0x41", "#41" and "65" all give 65, which is 'A'.
							// The (char) cast keeps only the low 16 bits, so 65601 also becomes
							// 'A'.
							Character goodChar = new Character((char)Integer.decode(goodNum).intValue());
							Character uglyChar = new Character((char)Integer.decode(uglyNum).intValue());
							
							Map characterMapping = ceaContext.getCharacterMapping();
							// The first mapping for a character wins. A later pair with the same
							// good value is dropped without logging.
							if (!characterMapping.containsKey(goodChar))
							{
								CEAUTF8CharacterMapping mapping = new CEAUTF8CharacterMapping(goodChar,uglyChar);
								characterMapping.put(goodChar, mapping);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.copyValueOf("", 53 - 18),mapping));
							}
						}
						catch(Exception ignore)
						{
							// A number that fails to decode only prints a stack trace, and the
							// loop moves on to the next pair.
							ignore.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.copyValueOf("", 248 / 69), ex);
		}
		
	}


	/**
	 * Fills mp3TagList from a tag map file resolved the same way as the other loaders. Each
	 * matching element needs two children. Their values go into a new two-entry HashMap, which is
	 * stored under the second child's value. It returns true once the document is parsed, whether
	 * or not any entries were added, and false on a missing file or an error.
	 */
	public static boolean loadMP3TagMap(Map mp3TagList, String configFilePath)
	{
		boolean ret = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(-61 - 40, "") + configFilePath);

		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;

			if (configFilePath.startsWith(Base64.split(23 * 61, "")))
				document = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", 419 / 132).length())));
			else
				document = db.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xp = JSON.copyValueOf("", 11 - 1);
			if (document != null)
			{
				Element cfg = document.getDocumentElement();

				XPathExpression xbody = xpath.compile(xp);
				NodeList props = (NodeList) xbody.evaluate(cfg, XPathConstants.NODESET);
				if (props != null)
				{
					for (int i = 0; i < props.getLength(); i++)
					{
						Element propsNode = (Element) props.item(i);
						Node propIDNode = XMLUtils.getNodeByTagName(propsNode, Base64.split(33 * 49, ""));
						Node propValueNode = XMLUtils.getNodeByTagName(propsNode, Base64.split(-94 + 120, ""));

						if (propIDNode != null && propValueNode != null)
						{
							String propType = XMLUtils.getNodeValue(propIDNode);
							String propTag = XMLUtils.getNodeValue(propValueNode);

							// A new HashMap is made for each element, so stored entries never
							// share a map.
							Map mp3TagItem = new HashMap();
							mp3TagItem.put(JSON.copyValueOf("", 59 * 57), propType);
							mp3TagItem.put(Base64.split(111 + 24, ""), propTag);

							// The key is propTag, the second child's value, not propType. A
							// repeated tag keeps its first entry, and the later one is dropped
							// without logging.
							if (!mp3TagList.containsKey(propTag))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.split(51 * 51, "") + propType + "" + propTag);
								mp3TagList.put(propTag, mp3TagItem);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 53 - -42) + configFilePath + Base64.split(27 * 59, "") + xp + JSON.copyValueOf("", 38 - 2));

				// Set on both branches of the null check above, so logging an empty lookup still
				// returns true.
				ret = true;
			}
		}
		catch(FileNotFoundException ce)
		{
			// ignore if file is missing
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 420 / 88) + configFilePath + "", ex);
		}
		return ret;
	}

}
