package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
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

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and creates it with its no-argument constructor. Any failure, such
	 * as an unknown class, no accessible constructor or a class of the wrong type, is logged and
	 * null is returned.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerClass)
	{
		IAuthenticateUsernamePasswordProvider authProvider = null;
		try
		{
			Class<?> cls = Class.forName(providerClass);
			if(cls != null)
				authProvider = (IAuthenticateUsernamePasswordProvider) cls.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.copyValueOf("", 7*37)+providerClass+"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.copyValueOf("", 15*29)+providerClass+JSON.copyValueOf("", 888/189),e);
		}
		return authProvider;
	}
	
	private static String unquoteValue(String pragmaValue)
	{
		return unquoteValue(pragmaValue,false);
	}
	
	/**
	 * Removes the first and last characters when the value starts with a double quote or when
	 * unquote is true. Because && binds tighter than ||, a forced unquote strips any value: "abc"
	 * with unquote true gives "b". Values of two or fewer characters become empty, so "\"\"" gives
	 * "".
	 */
	private static String unquoteValue(String pragmaValue,boolean unquote)
	{
		String retval;
		
		if (pragmaValue.length()>0 && pragmaValue.charAt(0) == '"' || unquote)
		{
			if (pragmaValue.length()>2)
				retval=pragmaValue.substring(1, pragmaValue.length()-1);
			else
				retval=new String();
		}
		else
		{
			retval = pragmaValue; 
		}

		return retval;
	}
	
	/**
	 * Pairs without '=' and pairs whose trimmed name is empty are skipped. Names are lowercased,
	 * so a later pair whose name differs only by case replaces an earlier one in the HashMap.
	 */
	public static Map<String, String> parseAuthenticationValues(String authenticateHeader)
	{
		Map<String,String> pragmaMap = new HashMap<String, String>();
		String[] pragmas = HTTPUtils.splitPragmas(authenticateHeader);
		
		for(int p=0;p<pragmas.length;p++)
		{
			String pragma = pragmas[p];
			int separatorIndex = pragma.indexOf('=');
			if (separatorIndex >= 0)
			{
				String name = pragma.substring(0, separatorIndex).trim();
				// Splits at the first '=' only, so a=b=c gives name a and value b=c.
				String value = pragma.substring(separatorIndex+1).trim();
				
				name = name.toLowerCase();
				
				if (name.length()>0)
				{
					String unquotedValue;
					
					if (com.lanteza.util.Base64.split(-22-16, "").equals(name))
					{
						unquotedValue = unquoteValue(value,true);
					}
					else
					{
						unquotedValue = unquoteValue(value);
					}

					pragmaMap.put(name, unquotedValue);
				}
			}
		} 
		
		return pragmaMap;
	}

	
	/**
	 * Returns 1 only when the lowercased name matches the one recognised format name, and 0 for
	 * anything else. A null name throws from toLowerCase.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int id = 0;
		if (name.toLowerCase().equals(com.lanteza.util.Base64.split(59*55, "")))
			id = 1;
		return id;
	}

	/**
	 * Reverse of passwordFileFormatNameToId: id 1 maps to one name, and every other id falls to
	 * the default name.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		String name;
		switch (id)
		{
			case 1:
				name = JSON.copyValueOf("", 105-45);
				break;
			default:
				name = JSON.copyValueOf("", 53*19);
		}
		return name;
	}
	
	/**
	 * An item element is used only when it has both a name child and a user name child. The
	 * description is optional, and properties come from a second XPath evaluated relative to each
	 * item element.
	 */
	private static void loadAuthenticationItems(AuthenticationList authItemList, Element element)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = com.lanteza.util.Base64.split(-24-10, "");
			XPathExpression authItemExpr = xpath.compile(expression);
			XPathExpression authProperties = xpath.compile(JSON.copyValueOf("", -52 - -9));
			
			NodeList nodes = (NodeList)(authItemExpr.evaluate(element, XPathConstants.NODESET));
			if(nodes!=null)
			{	 
				for (int i=0;i<nodes.getLength();i++)
				{
					Element authItemNode = (Element)nodes.item(i);
					
					Node nameNode=XMLUtils.getNodeByTagName(authItemNode, com.lanteza.util.Base64.split(3*39, ""));
					Node userNameNode=XMLUtils.getNodeByTagName(authItemNode, JSON.copyValueOf("", 29-13));
					Node descNode=XMLUtils.getNodeByTagName(authItemNode, com.lanteza.util.Base64.split(49*5, ""));

					if (nameNode!=null && userNameNode!=null)
					{
						String name=XMLUtils.getNodeValue(nameNode);
						String userName=XMLUtils.getNodeValue(userNameNode);
						String description=null;
						if (descNode!=null)
							description=XMLUtils.getNodeValue(descNode);
						
						String baseName=name;
						// A name already in the list is retried as the base name plus 1, 2, and so
						// on until one is free. For example, "admin" with "admin" and "admin1"
						// taken becomes "admin2".
						if (authItemList.exists(name))
						{
							for(int n=1;;n++)
							{
								name=baseName+""+n+"";
								if (!authItemList.exists(name))
									break;
							}
						}
						
						AuthenticationItem authItem = new AuthenticationItem(name,userName);
						if (description!=null)
							authItem.setDescription(description);
						
						WMSProperties props = authItem.getProperties();
						NodeList propNodes = (NodeList)(authProperties.evaluate(authItemNode, XPathConstants.NODESET));
						if(propNodes!=null)
							XMLUtils.loadConfigProperies(propNodes, props);
						
						authItemList.put(name, authItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(com.lanteza.util.Base64.split(255/40, "")+expression+com.lanteza.util.Base64.split(31+120, ""));
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but items added before the failure stay in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("", 109-35),e);
		}		
	}

	/**
	 * A path that starts with a certain prefix is read as a classpath resource through VHost.class
	 * after its leading characters are removed. Any other path is parsed directly as a file or
	 * URI.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean result=false;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			if (configFilePath.startsWith(JSON.copyValueOf("", 406/71)))
			{
				doc = db.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", -35-7).length())));
			}
			else
			{
				doc = db.parse(configFilePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc!=null)
			{
				Element rootNode = doc.getDocumentElement();
				// The version is read but its value is not used here.
				XMLUtils.getVersion(rootNode);
				
				AuthenticationList authItemList = vhost.getAuthenticationList();
				loadAuthenticationItems(authItemList,rootNode);
				
				result=true;
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file returns false without a log entry. Every other failure is logged in
			// the catch below and also returns false.
			result=false;
		}				
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(com.lanteza.util.Base64.split(2 - -48, "")+configFilePath+com.lanteza.util.Base64.split(107+7, ""),e);
		}			
		return result;
	}

}
