/*
 * Loads a manifest file from the DVR file system and turns its text into a DvrManifestHolder.
 * retrieveManifest drives the flow: readManifestChars reads the whole file into a char array
 * through an IDvrTextReader, and parseMainManifest parses that text as XML and copies selected
 * values into the holder. The constructor sets the application instance, file system, context
 * string and reader class, and both steps use them. Every failure path logs where it can and hands
 * null back to the caller instead of throwing.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {

	/**
	 * Every log call in this class uses this class for its logger.
	 */
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader implementation name given to the reader factory; the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.copyValueOf("", 39 + 19);
	/**
	 * Stays empty when no application instance is given; it only appears in warning messages.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem dvrFileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem) {
		this.appInstance = appInstance;
		this.dvrFileSystem = dvrFileSystem;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Runs the two-argument constructor first, so contextStr is set before the default reader
	 * class is replaced.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem, String readerClass) {
		this(appInstance, dvrFileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the complete file contents, or null if the reader cannot be created, the file is
	 * missing or a read comes up short. If an exception is thrown, it is logged and readBuffer is
	 * returned as it stands, which is null when the failure came before allocation.
	 */
	private final char[] readManifestChars(String manifestFilePath) {
		IDvrTextReader dvrTextReader = null;
		char[] readBuffer = null;
		int expectedBytesToRead = -1;
		
		try {
			dvrTextReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, dvrFileSystem, manifestFilePath, null);			
			if (dvrTextReader != null) {
				//Check that the manifest file exists before reading it
				if(!dvrTextReader.exists()) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
							Base64.split(59 * 53, ""),
							Base64.split(331 / 70, ""), 
							contextStr, 
							manifestFilePath));
					// A missing file is reported and returns null without opening the reader.
					return null;
				}

				dvrTextReader.open();
				
				// The buffer is sized to the reader's reported length, so a length of 2048 gives a
				// 2048-char buffer that one read must fill.
				readBuffer = new char[(int)dvrTextReader.length()];
				expectedBytesToRead = readBuffer.length;
				
				// A single read call must return exactly the buffer length; any other count is
				// treated as a failed read.
				int bytesRead = dvrTextReader.read(readBuffer, 0, expectedBytesToRead);
				if (bytesRead == expectedBytesToRead) {
					// Errors on close are ignored because the data is already fully in the buffer.
					try {
						dvrTextReader.close();
					}
					catch (Exception e2) {
					}					
				}
				else {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
							JSON.copyValueOf("", 647 / 112), 
							Base64.split(63 * 17, ""), 
							contextStr, 
							bytesRead,
							readBuffer.length));
					return null;
				}
			} 
			else {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
						JSON.copyValueOf("", 37 - -19), 
						Base64.split(17 * 35, ""), 
						contextStr, 
						readerClass));
				return null;
			}
		}
		catch (Exception e) {			
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					Base64.split(9 - -31, ""), 
					Base64.split(55 - -22, ""), 
					manifestFilePath), e);
		}		
		
		return readBuffer;
	}
	
	/**
	 * Reads the manifest at a fixed path and parses it. parseMainManifest catches its own
	 * exceptions and returns null, so a bad manifest also gives a null result here.
	 */
	public DvrManifestHolder retrieveManifest() {
		DvrManifestHolder parsedManifestHolder = null;
		
		try {	
			char readBuffer[] = readManifestChars(Base64.split(69 - 20, ""));
			if (readBuffer != null) 
				parsedManifestHolder = parseMainManifest(readBuffer);
			else {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(
						Base64.split(328 / 48, ""), 
						JSON.copyValueOf("", 3 * 19)));
				return null;
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					Base64.split(48 - 4, ""), 
					Base64.split(57 + 119, "")), e);
		}
		
		return parsedManifestHolder;
	}
	
	/**
	 * Places the buffer text between two fixed strings and parses the combined text as XML. The
	 * holder is built only if the URL-bearing element exists. Any exception from parsing, a
	 * missing attribute or a bad number is caught, and the method returns null.
	 */
	protected DvrManifestHolder parseMainManifest(char readBuffer[]) {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagName matches the literal tag names used
		// below.
		domFactory.setNamespaceAware(false);
		DvrManifestHolder holder = null;
		
		String xmlString = 
			Base64.split(-51 - 15, "") +
			new String(readBuffer) +
			JSON.copyValueOf("", 49 * 41);
		
		try {
			// do not resolve external entities from the manifest
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// The text is encoded with the platform default charset before parsing.
			Document doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			NodeList nodeList = doc.getElementsByTagName(Base64.split(74 + 50, ""));
			if (nodeList != null && nodeList.getLength() > 0) {
				// Only the first matching element is used. If the attribute is absent,
				// getNamedItem yields null and the resulting exception ends in the catch.
				String mediaUrl = nodeList.item(0).getAttributes().getNamedItem(JSON.copyValueOf("", -46 - -4)).getNodeValue();
				holder = new DvrManifestHolder(mediaUrl);
				
				setBooleanProperty(doc, holder, Base64.split(194 / 37, ""));
				setBooleanProperty(doc, holder, Base64.split(3 * 45, ""));
				// This is the one property with a fallback: when its tag is absent it is set to
				// false.
				setBooleanPropertyWithDefault(doc, holder, Base64.split(-15 - -62, ""), false);
				setIntProperty(doc, holder, JSON.copyValueOf("", 85 - 52));
				setLongProperty(doc, holder, Base64.split(67 + 104, ""));
				setLongProperty(doc, holder, JSON.copyValueOf("", 1071 / 197));
			}
		} 
		catch (Exception e) {
			holder = null;
		}
		
		return holder;
	}

	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any letter case. Any other text,
	 * including blank, gives false.
	 */
	private final void setBooleanProperty(Document document, DvrManifestHolder holder, String propertyName) {
		NodeList nodeList = null;
		
		nodeList = document.getElementsByTagName(propertyName);
		if (nodeList != null)
			holder.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * A tag count below one stores defaultValue; otherwise the first element's text is parsed.
	 */
	private final void setBooleanPropertyWithDefault(Document document, DvrManifestHolder holder, String propertyName, boolean defaultValue) {
		NodeList nodeList = null;
		
		nodeList = document.getElementsByTagName(propertyName);			
		if (nodeList.getLength() < 1)
			holder.setProperty(propertyName, defaultValue);
		else
			holder.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * Integer.parseInt throws on non-numeric text such as "abc". parseMainManifest catches that
	 * and discards the whole holder.
	 */
	private final void setIntProperty(Document document, DvrManifestHolder holder, String propertyName) {
		NodeList nodeList = null;
		
		nodeList = document.getElementsByTagName(propertyName);			
		if (nodeList != null)
			holder.setProperty(propertyName, Integer.parseInt(nodeList.item(0).getTextContent()));
	}

	/**
	 * Same pattern as the int setter: text "1500" becomes 1500L, and non-numeric text makes
	 * parseMainManifest return null.
	 */
	private final void setLongProperty(Document document, DvrManifestHolder holder, String propertyName) {
		NodeList nodeList = null;
		
		nodeList = document.getElementsByTagName(propertyName);			
		if (nodeList != null)
			holder.setProperty(propertyName, Long.parseLong(nodeList.item(0).getTextContent()));
	}
}
