/*
 * Loads an application instance's XML configuration and also runs a console license prompt.
 * loadConfigFile parses the file and fills the instance in a fixed order: property groups through
 * XMLUtils.loadConfigProperies, then modules through loadModules, access settings through
 * loadAccessSettings, single values, the media caster validator, RTP, domain, transcoder, DVR and
 * timed text settings. Nearly every single value is read with the instance's current getter value
 * as its default, so an element missing from the file keeps what the instance already holds. gs,
 * unrelated to loading, reads keys from standard input until Server.decodeSS accepts one, then
 * writes it to a file under the server home.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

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
 * Only static methods and no state. The loaders catch and log their own exceptions instead of
 * passing them to the caller, and gs ends the JVM with status 10 on its setup failures.
 */
public class ApplicationUtils
{
	
	/**
	 * Returns true only when MediaStreamBase.sinfo maps the key passed here to a non-null value; a
	 * missing key or a null value gives false.
	 */
	public static boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the server home, refuses service mode, checks that an existing license file is
	 * writable, then loops on the console. licenseKey is only echoed as the previous entry before
	 * each prompt and is overwritten by each rejected line. Every failure before the loop exits
	 * with status 10.
	 */
	public static void gs(String licenseKey)
	{
		String licenseLine = "";
		// A null home and a home path that does not exist both log an error and exit with status
		// 10, so the code after this block can rely on appDir naming an existing path.
		String appDir = Bootstrap.getServerHome(2);
		if (appDir == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 9 * 55) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.split(47 * 5, ""));
			System.exit(10);
		}
		else
		{
			File appFile = new File(appDir);
			if (appFile.exists() == false)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 54 - 52) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.copyValueOf("", 59 * 53));
				System.exit(10);
			}
		}
		// The license file sits in a subdirectory of the home, and its name comes from
		// RTMPRequestAdapter.fN applied to ModuleConnect.getN(0). The same value appears in the
		// home error messages above.
		String licenseFileName = appDir + File.separatorChar + Base64.split(694 / 205, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licenseFile = new File(licenseFileName);
		
		try
		{
			// In service mode the method prints and logs a message and exits with status 10 before
			// any prompt, because the loop below waits on standard input.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(JSON.copyValueOf("", 32 + 69));
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 83 + 24));
				System.exit(10);
			}

			// An existing file that cannot be written makes the method print its path and exit
			// with status 10 before prompting. A file that does not exist yet passes, and
			// PrintWriter creates it at the write step.
			if (licenseFile.exists())
			{
				if (licenseFile.canWrite() == false)
				{
					System.out.println(Base64.split(40 + 125, ""));
					System.out.println(Base64.split(61 * 37, "") + licenseFile.getPath());
					System.out.println(JSON.copyValueOf("", 705 / 129));
					WMSLoggerFactory.getLogger(null).error(Base64.split(268 / 79, ""));
					System.exit(10);
				}
			}

			// Prompt on the console until a valid key is entered.
			while (true)
			{
				InputStreamReader consoleReader = new InputStreamReader(System.in);
				BufferedReader consoleInput = new BufferedReader(consoleReader);
				// On the first pass this shows the caller's key, and only when it is non-empty.
				// After a rejected entry it shows that rejected line.
				if (licenseKey.length() > 0)
					System.out.println(JSON.copyValueOf("", 106 + 5) + licenseKey);
				System.out.println(Base64.split(65 + 38, ""));
				System.out.println(Base64.split(39 * 21, ""));
				// When standard input ends, readLine returns null and the length check throws. The
				// catch below logs that, and the write step then throws as well, which leads to
				// the exit with status 10.
				licenseLine = consoleInput.readLine();
				// A line is accepted only when it has at least 35 characters and Server.decodeSS
				// returns true. Shorter lines never reach decodeSS; a 20-character line, for
				// example, just loops again with that line echoed.
				if (licenseLine.length() >= 35)
					if (Server.decodeSS(licenseLine))
						break;
				licenseKey = licenseLine;
			}
		}
		catch (Exception e)
		{
			// After this catch, execution goes on to the write step with licenseLine as it was
			// last set; the method does not exit here.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 62 + 45), e);
		}

		try
		{
			// Writing happens only for a non-empty line, which after a normal loop exit is the
			// accepted key. PrintWriter on a File truncates it, so the file ends up holding that
			// single line.
			if (licenseLine.length() > 0)
			{
				PrintWriter fout = new PrintWriter(licenseFile);
				fout.println(licenseLine);
				fout.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(73 + 59, ""));
			System.out.println(Base64.split(83 + 122, "") + licenseFile.getPath());
			System.out.println(JSON.copyValueOf("", 283 / 55));
			try
			{
				// Any write failure prints the path and waits 10 seconds, then logs an error and
				// exits with status 10.
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 63 + 86));
			System.exit(10);
		}
	}

	/**
	 * Registers one module for each element matched by the module XPath under root. An element
	 * needs both the name and class child tags, and one lacking either is skipped silently. Each
	 * module is added to the application through ModuleUtils and recorded as a ModuleItem in the
	 * instance's ModuleList under its final name.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// The XPath text is kept in its own variable so the error message below can include
			// it.
			String xpathStr = JSON.copyValueOf("", 243 / 76);
			XPathExpression xpathExpr = xpath.compile(xpathStr);
			NodeList moduleListNode = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);

			if (moduleListNode != null)
			{
				for (int i = 0; i < moduleListNode.getLength(); i++)
				{
					// Each match is cast to Element. A non-element match throws, the outer catch
					// ends the loop, and modules after it are not loaded.
					Element moduleNode = (Element) moduleListNode.item(i);

					Node nameAttr = XMLUtils.getNodeByTagName(moduleNode, Base64.split(-19 - 52, ""));
					Node classAttr = XMLUtils.getNodeByTagName(moduleNode, Base64.split(10 + 19, ""));
					Node descAttr = XMLUtils.getNodeByTagName(moduleNode, JSON.copyValueOf("", 469 / 79));
					Node componentAttr = XMLUtils.getNodeByTagName(moduleNode, Base64.split(29 * 13, ""));

					ModuleList moduleList = appInstance.getModuleList();

					if (nameAttr != null && classAttr != null)
					{
						String moduleName = XMLUtils.getNodeValue(nameAttr);
						String moduleClass = XMLUtils.getNodeValue(classAttr);
						String moduleDesc = null;
						String moduleComponent = null;
						Object moduleInstance = null;

						if (descAttr != null)
							moduleDesc = XMLUtils.getNodeValue(descAttr);

						if (componentAttr != null)
							moduleComponent = XMLUtils.getNodeValue(componentAttr);

						// A duplicate name gets the first numeric suffix from 1 upward whose
						// combined name is still free. For example, if the name and its suffix-1
						// form are both registered, the loop stops at 2 and the module is stored
						// under the suffix-2 form.
						if (moduleList.exists(moduleName))
						{
							int modIdx = 1;
							while (true)
							{
								String tmpName = moduleName + "" + modIdx + "";
								if (!moduleList.exists(tmpName))
								{
									moduleName = tmpName;
									break;
								}
								modIdx++;
							}
						}

						// Without a component, the module is added straight to the application and
						// the returned instance is kept. With a component, addComponentModuleToApp
						// is used and moduleInstance stays null, so the ModuleItem records no
						// instance.
						if (moduleComponent == null)
						{
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
						}

						// The item keeps the class as read; description and component are set only
						// when their tags were present.
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);

						moduleItem.setInstance(moduleInstance);

						// The item is stored under the possibly suffixed name, so the exists
						// checks for later elements see it and further duplicates keep getting new
						// suffixes.
						moduleList.put(moduleName, moduleItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.split(25 * 61, "") + xpathStr + Base64.split(37 + 67, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", 9 - -17), e);
		}
	}

	/**
	 * Reads up to six access values from the first node matched by accessXPath. Each value
	 * replaces the instance's setting only when its tag is present, and absent tags keep the
	 * current value. When no node matches, nothing changes and nothing is logged.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element root, String accessXPath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpathExpr = xpath.compile(accessXPath);
			// XPathConstants.NODE yields the first match or null. The cast throws if that match is
			// not an element, and the catch at the end logs it.
			Element accessNode = (Element) xpathExpr.evaluate(root, XPathConstants.NODE);

			if (accessNode != null)
			{
				String sharedObjectRead = XMLUtils.getNodeValueByTagName(accessNode, JSON.copyValueOf("", 50 - 15));
				if (sharedObjectRead != null)
				{
					appInstance.setSharedObjectReadAccess(sharedObjectRead);
				}

				String sharedObjectWrite = XMLUtils.getNodeValueByTagName(accessNode, JSON.copyValueOf("", 126 - 90));
				if (sharedObjectWrite != null)
				{
					appInstance.setSharedObjectWriteAccess(sharedObjectWrite);
				}

				String streamRead = XMLUtils.getNodeValueByTagName(accessNode, JSON.copyValueOf("", 57 * 19));
				if (streamRead != null)
				{
					appInstance.setStreamReadAccess(streamRead);
				}

				String streamWrite = XMLUtils.getNodeValueByTagName(accessNode, JSON.copyValueOf("", 26 + 87));
				if (streamWrite != null)
				{
					appInstance.setStreamWriteAccess(streamWrite);
				}

				String streamAudioSample = XMLUtils.getNodeValueByTagName(accessNode, Base64.split(756 / 123, ""));
				if (streamAudioSample != null)
				{
					appInstance.setStreamAudioSampleAccess(streamAudioSample);
				}

				String streamVideoSample = XMLUtils.getNodeValueByTagName(accessNode, Base64.split(29 * 23, ""));
				if (streamVideoSample != null)
				{
					appInstance.setStreamVideoSampleAccess(streamVideoSample);
				}

				// The debug dump shows what the instance holds after this step, defaults included,
				// not only the values read from the file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(204 / 32, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(-51 - -60, "") + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(15 + 66, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 3 * 39) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(683 / 178, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.split(44 - 36, "") + appInstance.getStreamVideoSampleAccess());
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", 36 - -55), e);
		}
	}

	/**
	 * Parses configFileName and applies its settings to appInstance in the order below. Any
	 * exception, including a parse failure, skips all remaining steps and is logged with the file
	 * name. Settings applied before the failure stay in place, and the caller gets no sign of
	 * whether the load finished.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 47 + 101) + configFileName);

		try
		{
			Document doc = null;
			// The feature calls have their own try, so a parser that lacks either feature still
			// loads the file, only without that feature turned off.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the config file.
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			// DocumentBuilder.parse with a String treats it as a URI, so configFileName must be a
			// URI or a path the parser can resolve.
			doc = db.parse(configFileName);

			// This one XPath object serves all the single-value lookups below, and each lookup
			// takes root as its context.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc == null)
				return;

			// Read the config file version.
			Element root = doc.getDocumentElement();
			// From here on, each property group is loaded into the map the instance returns for
			// it. Each single value is read with the instance's current value as default, so
			// elements missing from the file leave those values unchanged.
			XMLUtils.getVersion(root);

			//Load Properties.
			XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 37 * 25), appInstance.getProperties());

			//Load Stream Properties.
			XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 32 - 10), appInstance.getStreamProperties());

			//Load MediaCaster Properties.
			XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 47 + 26), appInstance.getMediaCasterProperties());

			//Load MediaReader Properties.
			XMLUtils.loadConfigProperies(root, Base64.split(59 - -19, ""), appInstance.getMediaReaderProperties());

			//Load MediaWriter Properties.
			XMLUtils.loadConfigProperies(root, Base64.split(64 + 63, ""), appInstance.getMediaWriterProperties());

			//Load RTP Properties
			XMLUtils.loadConfigProperies(root, Base64.split(17 * 43, ""), appInstance.getRTPProperties());

			//Load LiveStreamPacketizer Properties.
			XMLUtils.loadConfigProperies(root, Base64.split(1373 / 247, ""), appInstance.getLiveStreamPacketizerProperties());

			//Load HTTPStreamer Properties.
			XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 3 * 9), appInstance.getHTTPStreamerProperties());

			//Load Manager Properties.
			XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 37 * 17), appInstance.getManagerProperties());

			//Load Modules.
			loadModules(appInstance, root);

			//Load Access Settings.
			loadAccessSettings(appInstance, root, JSON.copyValueOf("", 112 - 93));

			//Load Client Idle Freq.
			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(90 + 50, ""), root, appInstance.getClientIdleFrequency()));

			//Load stream type.
			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 19 * 51), root, appInstance.getStreamType()));

			//HTTP Streamer List.
			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.split(33 * 55, ""), root, appInstance.getHTTPStreamerList()));

			//Live Stream Packetizer List.
			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.split(628 / 152, ""), root, appInstance.getLiveStreamPacketizerList()));

			//Transcoder Streamer List.
			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.split(-59 - 56, ""), root, appInstance.getLiveStreamTranscoderList()));

			//Max Storage Dir Depth.
			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.split(10 + 39, ""), root, appInstance.getMaxStorageDirDepth()));

			//Stream Storage Dir.
			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 765 / 190), root, appInstance.getStreamStorageDir()));

			//Stream Key Dir.
			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 36 - 18), root, appInstance.getStreamKeyDir()));

			//RSO Storage Dir.
			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.split(46 - 28, ""), root, appInstance.getRsoStorageDir()));

			//Accept New Connections.
			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.split(33 * 43, ""), root, appInstance.isAcceptConnection()));

			//Application Timeout.
			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(1477 / 234, ""), root, appInstance.getApplicationTimeout()));

			//Ping Timeout.
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 428 / 91), root, appInstance.getPingTimeout()));

			//Validation Freq.
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-2 - -22, ""), root, appInstance.getValidationFrequency()));

			//Maximum Pending Write Bytes.
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 38 - 56), root, appInstance.getMaximumPendingWriteBytes()));

			//Maximum Pending Read Bytes.
			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 8 - -40), root, appInstance.getMaximumPendingReadBytes()));

			//Maximum Set Buffer Time.
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 1012 / 145), root, appInstance.getMaximumSetBufferTime()));

			//Repeater Origin URL and Query String.
			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.split(20 - -40, ""), root, appInstance.getRepeaterOriginUrl()));
			// The query string is read separately from the origin URL, so a file may set one and
			// leave the other at its current value.
			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.split(37 * 53, ""), root, appInstance.getRepeaterQueryString()));

			//RTP Max RTCP Wait Time.
			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.split(495 / 146, ""), root, appInstance.getRTPMaxRTCPWaitTime()));

			//RTP Idle Frequeny.
			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-44 - 7, ""), root, appInstance.getRTPIdleFrequency()));

			//RTSP Session Timeout.
			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(11 * 53, ""), root, appInstance.getRTSPSessionTimeout()));

			//RTSP Maximum Pending Write Byte.
			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-51 - 39, ""), root, appInstance.getRTSPMaximumPendingWriteBytes()));

			//RTSP Bind IP Address.
			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 63 * 43), root, appInstance.getRTSPBindIpAddress()));

			//RTSP Connection IP Address.
			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 468 / 70), root, appInstance.getRTSPConnectionIpAddress()));

			//RTSP Connection Address Type.
			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.split(1104 / 239, ""), root, appInstance.getRTSPConnectionAddressType()));

			//RTSP Origin IP Address.
			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 51 * 29), root, appInstance.getRTSPOriginIpAddress()));
			
			//RTSP Origin Address Type.
			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1 - -42), root, appInstance.getRTSPOriginAddressType()));

			// media cache source filters
			{
				// With a null default, an absent element yields null and the filter list is left
				// untouched.
				String streamFilterList = XMLUtils.getXMLPropertyStr(xpath, Base64.split(33 * 51, ""), root, null);
				if (streamFilterList != null)
				{
					List streamSourceFilters = appInstance.getMediaCacheFilters();
					
					streamFilterList = streamFilterList.replace("", "");
					
					// The value is split on a separator and each piece is trimmed. Blank pieces,
					// such as those from doubled or trailing separators, are dropped. Each
					// remaining piece becomes one MediaCacheSourceFilter added to the instance's
					// filter list.
					String[] list = streamFilterList.split(JSON.copyValueOf("", 649 / 160));
					for(int i=0; i < list.length; i++)
					{
						String filter = list[i].trim();
						if (filter.length() > 0)
							streamSourceFilters.add(new MediaCacheSourceFilter(filter));
					}

				}
			}

			// RTSP/RTP Transport Mode
			{
				String transportMode = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 404 / 70), root, null);
				if (transportMode != null)
				{
					// Matching is by lowercase prefix, checked in the order below, and sets mode
					// 2, 1 or 3. A value that matches none logs a warning with the file name and
					// the value, and the mode stays unchanged.
					transportMode = transportMode.toLowerCase();
					if (transportMode.startsWith(JSON.copyValueOf("", 669 / 113)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (transportMode.startsWith(JSON.copyValueOf("", 1254 / 193)) || transportMode.startsWith(JSON.copyValueOf("", 31 * 49)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (transportMode.startsWith(Base64.split(38 + 48, "")) || transportMode.startsWith(Base64.split(12 + 87, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.split(9 + 91, "") + configFileName + Base64.split(27 - 7, "") + transportMode);
				}
			}

			//MediaCaster Validator
			{
				// The validator is built only when this flag is true; its default is false, so a
				// file without the element gets no validator. Each setting below falls back to the
				// validator's own default value.
				if (XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 29 * 27), root, false))
				{
					MediaCasterStreamValidator mediaCasterValidator = new MediaCasterStreamValidator(appInstance);

					mediaCasterValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 7 * 63), root, mediaCasterValidator.isResetNameGroups()));

					//Stream Start Timeout.
					mediaCasterValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 41 * 5), root, mediaCasterValidator.getStreamStartTimeout()));

					//Stream Timeout.
					mediaCasterValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(77 - 2, ""), root, mediaCasterValidator.getStreamTimeout()));

					//Video Start Timeout.
					mediaCasterValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", -7 - -31), root, mediaCasterValidator.getVideoStartTimeout()));

					//Video Timeout.
					mediaCasterValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 60 - 21), root, mediaCasterValidator.getVideoTimeout()));

					//Audio Start Timeout.
					mediaCasterValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(53 * 5, ""), root, mediaCasterValidator.getAudioStartTimeout()));

					//Audio Timeout.
					mediaCasterValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.split(86 - 51, ""), root, mediaCasterValidator.getAudioTimeout()));

					//Video TC Tolerance Enable
					mediaCasterValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.split(41 * 29, ""), root, mediaCasterValidator.isVideoTCToleranceEnable()));

					//Video TC Positive Tolerance
					mediaCasterValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.split(814 / 214, ""), root, mediaCasterValidator.getVideoTCPosTolerance()));

					//Video TC Negative Tolerance
					mediaCasterValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.split(489 / 85, ""), root, mediaCasterValidator.getVideoTCNegTolerance()));

					//Audio TC Tolerance Enable
					mediaCasterValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.split(569 / 156, ""), root, mediaCasterValidator.isAudioTCToleranceEnable()));

					//Audio TC Positive Tolerance
					mediaCasterValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 102 - 86), root, mediaCasterValidator.getAudioTCPosTolerance()));

					//Audio TC Negative Tolerance
					mediaCasterValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.split(96 + 101, ""), root, mediaCasterValidator.getAudioTCNegTolerance()));

					//Data TC Tolerance Enable
					mediaCasterValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 713 / 169), root, mediaCasterValidator.isDataTCToleranceEnable()));

					//Data TC Positive Tolerance
					mediaCasterValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.split(1276 / 246, ""), root, mediaCasterValidator.getDataTCPosTolerance()));

					//Data TC Negative Tolerance
					mediaCasterValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 1645 / 250), root, mediaCasterValidator.getDataTCNegTolerance()));

					//AV Sync Tolerance Enable
					mediaCasterValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 7 - 30), root, mediaCasterValidator.isAVSyncToleranceEnable()));

					//AV Sync Tolerance
					mediaCasterValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.split(63 * 39, ""), root, mediaCasterValidator.getAVSyncTolerance()));

					//Debug Log.
					mediaCasterValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.split(426 / 138, ""), root, mediaCasterValidator.isDebugLog()));

					// The validator is attached to the instance first and initialised afterwards,
					// once all of its settings are in place.
					appInstance.setMediaCasterValidator(mediaCasterValidator);

					mediaCasterValidator.init();
				}
			}

			// RTP Authentication Method
			{
				// This combined value sets both the publish and play methods. The publish-only and
				// play-only values read further down run later and override it for their side.
				String authMeth = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 63 * 5), root);
				if (authMeth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMeth);
					appInstance.setRTPPlayAuthenticationMethod(authMeth);
				}
			}

			// RTPIncomingDatagramPort.
			{
				String portRangeStr = JSON.copyValueOf("", 93 + 19);
				// The port element's presence is checked apart from its text. When the element is
				// absent, every port is allowed.
				Node portRangeNode = (Node) xpath.compile(portRangeStr).evaluate(root, XPathConstants.NODE);

				if (portRangeNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String portRange = XMLUtils.getXMLPropertyStr(xpath, portRangeStr, root, null);
					if (portRange != null)
					{
						portRange = portRange.replace("", "");

						// The list is split on a separator, and each trimmed, non-empty entry is
						// parsed on its own.
						String[] list = portRange.split(Base64.split(147 / 33, ""));
						for(int i=0; i < list.length; i++)
						{
							String portItem = list[i].trim();
							if (portItem.length() > 0)
							{
								if (portItem.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
									continue;
								}

								int sepIndex = portItem.indexOf("");
								if (sepIndex >= 0)
								{
									String sp = portItem.substring(0, sepIndex).trim();
									String ep = portItem.substring(sepIndex + 1).trim();

									int startPort = -1;
									try
									{
										startPort = Integer.parseInt(sp);
									}
									catch (Exception e)
									{
									}

									int endPort = -1;
									try
									{
										endPort = Integer.parseInt(ep);
									}
									catch (Exception e)
									{
									}

									// A side that does not parse as an integer stays at -1, and
									// the whole entry is dropped without any log message.
									if (startPort >= 0 && endPort >= 0)
									{
										appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
									}

								}
								else
								{
									int port = -1;
									try
									{
										port = Integer.parseInt(portItem);
									}
									catch (Exception e)
									{
									}
									if (port >= 0)
									{
										appInstance.addRTPIncomingDatagramPortRange(port, port);
									}
								}

							}
						}

					}
				}
			}

			// RTP Publish Authentication Method
			{
				// Read after the combined method, so this value wins for publishing whenever both
				// are present.
				String authMeth = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 5 - 59), root);
				if (authMeth != null)
					appInstance.setRTPPublishAuthenticationMethod(authMeth);
			}

			// RTP Play Authentication Method
			{
				// Likewise read after the combined method, so this value wins for playing.
				String authMeth = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 9 * 29), root);
				if (authMeth != null)
					appInstance.setRTPPlayAuthenticationMethod(authMeth);
			}

			// RTP AV Sync Method
			{
				// The configured name is turned into an id by RTPStream.avSyncNameToId before it
				// is stored.
				String method = XMLUtils.getXMLPropertyStr(xpath, Base64.split(118 + 30, ""), root);
				if (method != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(method));

			}

	          // Allow Domains

	          {
	            // With a null default, an absent element skips the whole domain block.
	            String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.split(362 / 111, ""), root, null);
	            if (allowDomains != null)
	            {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 21 * 51) + allowDomains);

	              // A blank value is logged at debug level but not applied.
	              if (allowDomains.trim().length() > 0)
	              {
	                boolean allowDomainsEnabled = true;

	                // A system property can turn domain checks off. When it is unset, the domains
	                // are parsed. When it is set, only a trimmed lowercase value equal to one of
	                // two accepted strings keeps them on; any other value logs a warning with the
	                // file and the domain list instead of parsing them.
	                String allowDomainsEnabledStr = System.getProperty(JSON.copyValueOf("", 40 - 31));
	                if (allowDomainsEnabledStr != null)
	                {
	                  allowDomainsEnabled = (allowDomainsEnabledStr.trim().toLowerCase().equals(JSON.copyValueOf("", 115 - 81)) || allowDomainsEnabledStr.trim().toLowerCase().equals(JSON.copyValueOf("", 9 * 27))) ? true : false;
	                }

	                if (allowDomainsEnabled)
	                {
						appInstance.parseAllowDomains(allowDomains);
	                }
	                else
	                {
	                  WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.copyValueOf("", 47 * 23) + configFileName +
	                      JSON.copyValueOf("", 84 + 114) +
	                      allowDomains);
	                }
	              }
	            }
	          }

			//Transcoder Settings.
			{
				// Transcoder values go to the application's transcoder context, each defaulting to
				// the context's current value. The presence check at the end only logs an error
				// naming the file, and loading goes on.
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();

				//Template Name.
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.split(47 * 35, ""), root, transcoderContext.getTemplateName()));

				//Profile Dir.
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 60 + 57), root, transcoderContext.getProfileDir()));

				//Template Dir.
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.split(9 * 59, ""), root, transcoderContext.getTemplateDir()));

				//Load Transcoder Settings.
				XMLUtils.loadConfigProperies(root, Base64.split(829 / 131, ""), appInstance.getTranscoderProperties());

				// Log an error when this property is present.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.split(9 * 43, ""), root))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", 60 - 2) + configFileName + Base64.split(449 / 145, "") + configFileName + "");
			}

			//DVR Settings.
			{
				// The DVR recorder list is stored on the instance, while the other DVR values go
				// to its DVR context, each defaulting to the current value there.
				DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();

				//DVR Recorder List.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.split(10 - -23, ""), root, appInstance.getDvrRecorderList()));

				//Store Name.
				dvrContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.split(34 + 5, ""), root, dvrContext.getStoreName()));

				//Storage Dir.
				dvrContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 106 + 33), root, dvrContext.getStorageDir()));

				//Archive Strategy.
				dvrContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -21 - 40), root, dvrContext.getArchiveStrategy()));
				
				//Window Duration.
				dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 659 / 147), root, dvrContext.getWindowDuration()));

				//Repeater Chunk Origin URL.
				dvrContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.split(1008 / 228, ""), root, dvrContext.getRepeaterChunkOriginUrl()));
				
				//Load DVR Properties.
				XMLUtils.loadConfigProperies(root, Base64.split(33 * 37, ""), appInstance.getDvrProperties());
			}

			//Timed Text Settings.
			{
				//VOD Timed Text Provider List.
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 430 / 80), root, appInstance.getVODTimedTextProviderList()));

				//Load Timed Text Properties.
				XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 28 - -45), appInstance.getTimedTextProperties());
			}

			//Stream Recorder Settings.
			{
				//Load Stream Recorder Properties.
				XMLUtils.loadConfigProperies(root, Base64.split(-3 - 6, ""), appInstance.getStreamRecorderProperties());
			}

		}
		catch (Exception e)
		{
			// The exception is passed to the logger, so its stack trace is recorded together with
			// the file name.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", -10 - 28) + configFileName + JSON.copyValueOf("", 471 / 87), e);
		}
	}

}
