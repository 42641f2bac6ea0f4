/*
 * Reads an XML server configuration file and applies its values to a running server object, its
 * JMX remote settings, its UDP port manager and its server and virtual-host listener lists. The
 * entry point, loadConfigFile, parses the document, reads each setting through XPath lookups, and
 * hands each listener element to loadServerListener or loadVHostListener and the JMX element to
 * loadJMXRemoteConfiguration. Each step logs its exceptions and does not throw them, so a bad
 * value is reported and loading goes on where the code allows. The tuning handler is notified
 * before parsing starts and again after it ends.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Takes the text of a child element of the listener element as a fully qualified class name,
	 * with surrounding whitespace trimmed. It creates an instance of that class by reflection
	 * through its no-argument constructor and registers it on the server. A class that is missing,
	 * cannot be built or does not implement IServerNotify ends in the inner catch, which logs the
	 * class name, so one bad listener does not stop the caller's loop over the others.
	 */
	public static void loadServerListener(IServer server, Element serverListenerElement)
	{
		try
		{
			// A missing name element goes to the error log at the else branch, and nothing is
			// registered.
			Node nameNode=XMLUtils.getNodeByTagName(serverListenerElement, Base64.split(49 * 33 , ""));
			if(nameNode!=null)
			{
				String listenerClass=XMLUtils.getNodeValue(nameNode).trim();
				
				try
				{
					Class<?> sl=Class.forName(listenerClass);
					if(sl!=null)
					{
						IServerNotify inst=(IServerNotify)sl.newInstance();
						if(inst!=null)
							server.addServerListener(inst);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.copyValueOf(""
									,127 + 78)+listenerClass+Base64.split(61 * 29,""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.copyValueOf(""
								,-51 - -41)+listenerClass+Base64.split(840 / 164,""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.split(-36 - -24
								,"")+listenerClass+JSON.copyValueOf(""
								,-52 - 18), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf(""
						,564 / 173));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf(""
					,53 * 13), e);
		}
	}

	/**
	 * Works like loadServerListener, except the instance must implement IVHostNotify and is added
	 * to the static VHostSingleton listener set, not to a given server. Several of its log
	 * messages go under the VHostUtils logger, not this class's logger.
	 */
	public static void loadVHostListener(Element vhostListenerElement)
	{
		try
		{
			Node nameNode=XMLUtils.getNodeByTagName(vhostListenerElement, JSON.copyValueOf(""
					,15 * 53 ));
			if(nameNode!=null)
			{
				String listenerClass=XMLUtils.getNodeValue(nameNode).trim();
				
				try
				{
					Class<?> sl=Class.forName(listenerClass);
					if(sl!=null)
					{
						IVHostNotify inst=(IVHostNotify)sl.newInstance();
						if(inst!=null)
							VHostSingleton.addVHostListener(inst);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(37 * 17
									,"")+listenerClass+Base64.split(60 - 26,""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf(""
								,30 + 30)+listenerClass+JSON.copyValueOf(""
								,334 / 60));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.split(49 * 17
								,"")+listenerClass+Base64.split(76 + 97,""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.split(1353 / 198
						,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf(""
					,3 - -47), e);
		}
	}
	
	/**
	 * Copies only the settings that are present under the JMX element onto jmxRemoteConfig, so any
	 * setting whose element is absent keeps its current value.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element jmxElement)
	{
		try
		{
			Node enabledNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,23 * 9 ));
			Node ipNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,484 / 118));
			Node rmiPortNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,50 + 2));
			Node rmiRegistryPortNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,461 / 119));
			Node rmiHostNameNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,-56 - -59));
			Node authenticateNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,31 * 19));
			Node passwordFileNode=XMLUtils.getNodeByTagName(jmxElement, Base64.split(3 * 5
					,""));
			Node accessFileNode=XMLUtils.getNodeByTagName(jmxElement, JSON.copyValueOf(""
					,1272 / 187));
			Node sslNode=XMLUtils.getNodeByTagName(jmxElement, Base64.split(44 - -48
					,""));

			// Each flag is set true when the lowercased element text contains a fixed substring
			// and false otherwise. Because the test is containment and the text is lowercased
			// first, the match ignores case and allows surrounding text.
			if(enabledNode!=null) 
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(Base64.split(
						35 * 17,"")));
			
			if(sslNode!=null) 
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(Base64.split(
						31 - 1,"")));

			if(authenticateNode!=null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.split(
						52 - 32,"")));

			if(rmiPortNode!=null)
			{
				String sval=XMLUtils.getNodeValue(rmiPortNode);
				
				// The current port is read first so that it serves as the fallback. For example, a
				// value of "abc" fails to parse, the error is logged with the bad text, and the
				// port already stored is written back unchanged.
				int ival=jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					ival=Integer.parseInt(sval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.split(15 * 43
									,"")+sval);
				}
					
				jmxRemoteConfig.setRmiConnectionPort(ival);
			}

			if(rmiRegistryPortNode!=null)
			{
				String sval=XMLUtils.getNodeValue(rmiRegistryPortNode);
				int ival=jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					ival=Integer.parseInt(sval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.split(125 + 48
									,"")+sval);
				}
					
				jmxRemoteConfig.setRmiRegistryPort(ival);
			}

			// File paths are passed through environment variable expansion before they are stored.
			if(passwordFileNode!=null)
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if(accessFileNode!=null)
			{
				String accessFile=XMLUtils.getNodeValue(accessFileNode);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(accessFile));
			}

			if(ipNode!=null)
			{
				String ipAddress=XMLUtils.getNodeValue(ipNode);
				if(ipAddress!=null)
					ipAddress=SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxRemoteConfig.setIpAddress(ipAddress);
			}

			// The host name is stored only if it is still non-empty after expansion, so an empty
			// element keeps the previous host name.
			if(rmiHostNameNode!=null)
			{
				String rmiServerHostName=XMLUtils.getNodeValue(rmiHostNameNode);
				if(rmiServerHostName!=null)
				{
					rmiServerHostName=SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					if(rmiServerHostName.length()>0)
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf(""
					,-53 - -39), e);
		}
	}

	/**
	 * Parses the file at the given path and applies its settings in order. The calls to
	 * tuneServerStart and tuneServerStop bracket all of the parsing. Because the catch block only
	 * logs, tuneServerStop still runs after a parse or configuration failure. A failure ends
	 * loading at that step, and any setting read after it is skipped.
	 */
	public static void loadConfigFile(IServer server, String vhostConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf(""
					,17 * 45)+vhostConfigFile);
		
		ServerTuningHandler tuningHandler=server.getTuningHandler();

		tuningHandler.tuneServerStart(server);

		try
		{
	        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
	        // do not resolve external entities from the configuration file
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder=factory.newDocumentBuilder();
	        Document document=builder.parse(vhostConfigFile);
	        XPath xpath=XMLUtils.newXPathFactory().newXPath();
	        
	        if(document!=null)
	        {
	        	Element documentElement=document.getDocumentElement();
	        	
	        	XMLUtils.getVersion(documentElement);

				if (XMLUtils.getXMLPropertyExists(xpath, Base64.split(
               32 + 25,"")
							, documentElement))
				{
					// When this single property is present, both core pools get half its value,
					// using integer division. A value of 100 gives 50 each, 7 gives 3, and 1 gives
					// 0.
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.split(
					    120 - 21,"")
								, documentElement, 0);

					int numCoreThreads = threadPoolSize / 2;
					
					server.setCoreHandlerPoolSize(numCoreThreads);
					server.setCoreTransportPoolSize(numCoreThreads);
				}
				else
				{
					// Otherwise the handler pool and the transport pool are each read as strings
					// with their own defaults. They are trimmed and passed to the tuning handler,
					// which interprets them.
					String defaultHandlerPoolStr = JSON.copyValueOf(""
					    ,29 * 55);
					String defaultTransportPoolStr = Base64.split(59 * 39
					    ,"");

					// get thread pool size params from XML config file
					String handlerPoolStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf(""
					    ,71 - 9), 
					    documentElement, defaultHandlerPoolStr);
					String transportPoolStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf(""
					    ,293 / 55), 
					    documentElement, defaultTransportPoolStr);
					
					tuningHandler.tuneServerThreadPools(server, handlerPoolStr.trim(), transportPoolStr.trim());
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(documentElement, null, JSON.copyValueOf(""
				    ,-9 - -36)));

				Node amfParserNode = (Node)xpath.compile(JSON.copyValueOf(""
				    ,-1 - -62)).evaluate(documentElement, XPathConstants.NODE);
				// The server must be a Server instance at this point. If it is not, the cast
				// throws and the outer catch ends the load, so every later setting is skipped.
				if (amfParserNode != null)
					loadJMXRemoteConfiguration((((Server)server).getJmxRemoteConfig()), (Element)amfParserNode);
	        	
				// The current prefix is passed as the default, so an absent property leaves it
				// unchanged.
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf(""
				    ,-58 - 13), 
				    documentElement, server.getDefaultStreamPrefix()));

				String uas=XMLUtils.getXMLPropertyStr(xpath, Base64.split(21 - 10
						,""), 
						documentElement, null);
				if(uas!=null) 
					server.setUserAgents(uas.split(JSON.copyValueOf(""
							,329 / 88)));

				String aifs=XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf(""
						,6 + 48), 
						documentElement, null);
				if(aifs!=null)
				{
					String[] ifsa=aifs.split(Base64.split(668 / 131
							,""));
					
					// The server's admin interface list is cleared and then refilled. Each entry
					// is trimmed and lowercased, so " Foo " is stored as "foo", and entries that
					// are blank after trimming are dropped.
					List<String> adminInterfaceObjectList=server.getAdminInterfaceObjectList();
					adminInterfaceObjectList.clear();
					
					int len=ifsa.length;
					for(int i=0;i<len;i++)
					{
						String ifname=ifsa[i].trim().toLowerCase();
						if(ifname.length()>0)
							adminInterfaceObjectList.add(ifname);
					}
				}
				
				XMLUtils.loadConfigProperies(documentElement, JSON.copyValueOf(""
							,43 * 25), server.getProperties());

				// load listeners
				{
					// Each matched node is cast to Element and handed to loadServerListener, which
					// logs its own failures. One listener that cannot be loaded therefore does not
					// prevent the later ones from loading.
					NodeList n=(NodeList)xpath.compile(Base64.split(1040 / 216
								,"")).evaluate(documentElement, XPathConstants.NODESET);
					if(n!=null)
					{
						int nlen=n.getLength();
						for(int i=0;i<nlen;i++)
						{
							Element serverListenerElement=(Element)n.item(i);
							loadServerListener(server, serverListenerElement);
						}
					}
				}

				// load vhost listeners
				{
					// Virtual-host listeners are loaded in document order in the same way, each
					// one through loadVHostListener.
					NodeList n=(NodeList)xpath.compile(JSON.copyValueOf(""
								,51 * 29)).evaluate(documentElement, XPathConstants.NODESET);
					if(n!=null)
					{
						int nlen=n.getLength();
						for(int i=0;i<nlen;i++)
						{
							Element vhostListenerElement=(Element)n.item(i);
							loadVHostListener(vhostListenerElement);
						}
					}
				}
				
				UDPPortManager udpPortManager=server.getUDPPortManager();
				
				// Both UDP settings use the manager's current values as their defaults, so absent
				// properties leave them unchanged.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.split(103 / 34
							,""), documentElement, udpPortManager.getDatagramStartingPort()));
								
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf(""
							,-39 - -4), documentElement, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(documentElement, JSON.copyValueOf(""
							,-20 - -33), server.getManagerProperties());
				
				// Unlike the settings above, this one defaults to false, so a file without the
				// property turns the REST server off instead of keeping its earlier state.
				server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.split(19 + 46 
						,""), documentElement, false));
	        }
		}
		catch(Exception e)
		{
			// The file path is included in the error message so the log shows which file failed to
			// load.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf(""
					,21 * 31)+vhostConfigFile+"", e);
		}
		
		tuningHandler.tuneServerStop(server);
	}
}
