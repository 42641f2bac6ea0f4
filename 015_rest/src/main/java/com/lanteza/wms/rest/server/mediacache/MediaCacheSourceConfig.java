/*
 * Represents one media cache source as a REST-managed configuration object whose fields map,
 * through XPath annotations, onto a MediaCacheSource element chosen by its Name in the media cache
 * XML file. The base class reads and writes those annotated fields. The name-keyed checks in
 * exists and isValid each load a fresh MediaCacheConfig and scan its source list. When updateXML
 * finds no element at its lookup, it swaps the matching node for a deep copy of a per-type
 * template read from disk or a bundled resource, then runs itself again.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JSON auto-detection is set to NONE, so only the JsonProperty-annotated fields are bound and the
 * getters and setters below are not used for JSON.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources/{sourceName}",restVerbs="GET,POST,PUT,DELETE",xmlFilename="MediaCache.xml")
@WMSDescription(
		text="Server MediaCache Source",
		get="Retrieves the specified MediaCache Source configuration",
		put="Updates the specified MediaCache Source configuration",
		post="Adds the specified MediaCache Source configuration",
		delete="Deletes the specified MediaCache Source configuration")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig>
{
	/**
	 * This constructor leaves name null, so name must be set before compareTo, exists or isValid
	 * run, since each of them dereferences it.
	 */
	public MediaCacheSourceConfig()
	{
		super();
		this.addFieldForKeyMap(Utils.valueOf("", 27 * 23), "");
	}

	public MediaCacheSourceConfig(String name)
	{
		this.name = name;
		// The name goes into the string key map before initUrl runs, and a field key mapped to an
		// empty string is added last.
		this.addToStringKeyMap(Utils.valueOf("", 23 * 45), this.name);
		this.initUrl();
		this.addFieldForKeyMap(Utils.valueOf("", -38 - -34), "");
	}

	@Override
	protected boolean exists()
	{
		// Two stages: the XML file must exist on disk, then a freshly loaded MediaCacheConfig must
		// list a source with an equal name. Any exception from getFilename or the file check
		// leaves result false.
		boolean result = false;

		try
		{
			String filename = getFilename();
			File file = new File(filename);
			result = file.exists();
		}
		catch (Exception e)
		{
		}

		if (result)
		{
			result = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				// The loop keeps scanning after a match, so duplicate names just set true again.
				for(MediaCacheSourceConfig sourceConfig : mediaCacheConfig.getMediaCacheSources())
				{
					if(sourceConfig.name.equals(this.name))
						result = true;
				}
			}
		}

		return result;
	}

	public static MediaCacheSourceConfig getObjectFromREST(String name, WMSClientSecurity wmsClientSecurity)
	{
		// Builds the resource URL from a key string and the source name, then fetches and casts;
		// the class literal passed in is the cast target.
		String url = ConfigBase.getUrl(Utils.valueOf("", 105 - 28), name, MediaCacheSourceConfig.class);
		return (MediaCacheSourceConfig)ConfigBase.getObjectFromREST(url, MediaCacheSourceConfig.class, wmsClientSecurity);
	}

	@Override
	public int compareTo(MediaCacheSourceConfig o)
	{
		// Case-sensitive String order: "Zeta" sorts before "alpha" because 'Z' (90) is below 'a'
		// (97).
		return this.name.compareTo(o.name);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base result and can only turn it false. A ClassNotFoundException from
		// the forName call skips the prefix check and returns the base result.
		boolean isValid = super.isValid(context);

		try
		{
			Class.forName(Severity.getChars(1155 / 243, ""));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				if(mediaCacheConfig.getMediaCacheSources() != null)
				{
					// another source may not use the same prefix
					for(MediaCacheSourceConfig source : mediaCacheConfig.getMediaCacheSources())
					{
						// Skipping the entry with this name lets an update keep its own prefix.
						// Example: updating A with prefix "x" passes, but adding B with prefix "x"
						// fails while A exists.
						if(!source.name.equals(this.name))
						{
							if(source.prefix.equals(this.prefix))
							{
								// One error is added per conflicting source, so two other sources
								// sharing the prefix give two messages.
								this.addErrorMessage(context, Severity.getChars(53 * 33, ""), "");
								isValid = false;
							}
						}

					}
				}
			}
		}
		catch (ClassNotFoundException e) {
		}


		return isValid;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		// The template step runs only if the base write succeeded, and the method returns only
		// that base result.
		boolean result = super.updateXML(document);

		if(result)
		{
			XPath xPath =  XPathFactory.newInstance().newXPath();
			Element rootNode = document.getDocumentElement();

			try
			{
				// The lookup path is two fixed strings around the source name, passed through
				// resolveVariables.
				String xpath = this.resolveVariables(Severity.getChars(40 - -14, "")+this.name+Severity.getChars(35 * 49, ""));
				Node sourceNode = null;
				sourceNode = (Node) xPath.compile(xpath).evaluate(rootNode, XPathConstants.NODE);

				if (sourceNode == null)
				{
					// replace the new source node with a copy of the template for its type
					Node tNode = getTemplateNode(this.type);
					// With no template for this type, a warning is logged and the XML is left as
					// the base call wrote it.
					if(tNode == null)
						log.warn(Severity.getChars(2 + 67, "")+this.type);
					else
					{
						// The node to replace comes from a second path built the same way; if it
						// is absent, nothing changes.
						Node rNode = (Node) xPath.compile(this.resolveVariables(Utils.valueOf("", 28 + 60)+this.name+Severity.getChars(440 / 77, ""))).evaluate(rootNode, XPathConstants.NODE);
						if(rNode != null)
						{
							Node parent = rNode.getParentNode();
							parent.removeChild(rNode);

							// adoptNode receives a deep clone, so the node in the template
							// document is not moved. A new element holding this.name is inserted
							// as its first child.
							Node adoptedNode = document.adoptNode(tNode.cloneNode(true));
							Node nNode = document.createElement(Severity.getChars(1144 / 229, ""));
							nNode.appendChild(document.createTextNode(this.name));
							adoptedNode.insertBefore(nNode,adoptedNode.getFirstChild());

							// The copy goes under the same parent the removed node had, and
							// updateXML runs again on the changed document. Its result is not
							// used.
							parent.appendChild(adoptedNode);
							this.updateXML(document);
						}
					}
				}
			}
			catch (XPathExpressionException e) {
				// A compile or evaluate failure is logged with the query and does not change the
				// returned result.
				log.warn(Severity.getChars(37 - 51, "")+this.getQuery(),e);
			}
		}

		return result;
	}

	// loads the template from the conf folder, falling back to the bundled resource
	private final Node getTemplateNode(String type)
	{
		Node retNode = null;

		// The path joins wowzaBasePath with two fixed strings.
		String filename = wowzaBasePath+Utils.valueOf("", 1058 / 234)+Utils.valueOf("", 11 * 51);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		try
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// ok is always false at the first test, so that branch depends only on whether the
			// file exists.
			boolean ok = false;
			Document document = null;
			File file = new File(filename);
			if (!ok && file.exists())
			{
				// A parse failure is swallowed here and falls through to the bundled resource.
				try {
					document = documentBuilder.parse(filename);
					ok = true;
				}catch(Exception e) {}
				if (ok)
					log.info(Utils.valueOf("", 48 - -5));
			}

			if (!ok)
			{
				try {
					// The resource is the fallback. Its failure is swallowed too, which leaves ok
					// false.
					document = this.getDocumentFromResouce(Severity.getChars(99 + 19, ""));
					ok = true;
				}catch(Exception e) {}
			}

			if (!ok)
			{
				// With neither source readable, a warning is logged and null is returned.
				log.warn(Severity.getChars(51 * 5, ""));
			}
			else
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				Element rootNode = document.getDocumentElement();
				// retNode is the template node matched by type, or null when none matches.
				retNode = (Node) xPath.compile(this.resolveVariables(Severity.getChars(-3 + 17, "")+type+Utils.valueOf("", 806 / 238))).evaluate(rootNode, XPathConstants.NODE);

				// A second node keyed by type is detached before returning. The document is parsed
				// anew on each call, so this removal touches only that copy.
				Node pNode = (Node) xPath.compile(this.resolveVariables(Utils.valueOf("", 35 + 74)+type+Utils.valueOf("", 9 * 61))).evaluate(rootNode, XPathConstants.NODE);
				if(pNode != null)
				{
					pNode.getParentNode().removeChild(pNode);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup and XPath failures are logged and lead to a null return.
			log.warn(Utils.valueOf("", 32 + 32)+this.getQuery(),e);
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.getChars(52 - -12, "")+this.getQuery(),e);
		}

		return retNode;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade show mode nothing is removed, yet the response reports success with a message
		// after a warning is logged.
		if(inTradeShowMode)
		{
		    log.warn(Severity.getChars(27 * 51, "")+this.getStringVariable(Severity.getChars(13 * 19, ""))+Utils.valueOf("", -60 - 48));
		    response.success = true;
		    response.message = Utils.valueOf("", 61 * 19);
		    return response;
		}
		
		// removeNode gets a fixed string. On failure only the message is set, and success is not
		// assigned here.
		if(this.removeNode(Severity.getChars(-57 - 59, "")))
			response.success = true;
		else
			response.message = Severity.getChars(37 * 9, "");

		return response;
	}

	/**
	 * The {sourceName} placeholder in each path below picks the MediaCacheSource element by its
	 * Name child.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	/**
	 * Both time-to-live values are plain longs with no range or ordering check in this class.
	 */
	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;

	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;

	/**
	 * These four fields use WMSXMLProperty: a named property under the source element with a
	 * default. The fields above map straight to child text. An absent isAmazonS3 reads as false.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="isAmazonS3",defaultValue="false")
	protected boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="s3BucketNameInDomain",defaultValue="false")
	protected boolean s3BucketNameInDomain;
	
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsAccessKeyId",defaultValue="")
	protected String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsSecretAccessKey",defaultValue="")
	protected String awsSecretAccessKey;

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After base initialisation, a string key taken from the request is added to the key map.
		this.addToStringKeyMapFromRequest(Severity.getChars(55 - 12, ""));
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBasePath()
	{
		return this.basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getReaderClass()
	{
		return this.readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive()
	{
		return this.maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return this.minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru()
	{
		return this.isPassThru;
	}

	public void setPassThru(boolean isPassThru)
	{
		this.isPassThru = isPassThru;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isAmazonS3()
	{
		return this.isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain()
	{
		return this.s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId()
	{
		return this.awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return this.awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings, whatever validation found.
		return false;
	}

}
