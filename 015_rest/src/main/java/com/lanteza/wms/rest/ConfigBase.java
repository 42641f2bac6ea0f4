/*
 * Serves subclasses' annotated fields as configuration stored in XML files, both as a Restlet
 * server resource (GET, PUT, POST, DELETE) and as a client that fetches or pushes the same objects
 * to remote endpoints. A request typically runs through these steps. First, a fresh instance of
 * the concrete class is made by reflection. Its stringKeyMap is filled from the URI template and
 * request attributes, and setFieldsFromKeyMap copies those values into fields. loadObject then
 * reads the XML through XPath into fields, recursing into nested WMSConfig fields and WMSXMLList
 * lists, and the object is returned through XStream or Jackson. Writes go from getObject through
 * callValidation, saveObject and updateXML to saveDocumenttoFile. All file access shares the
 * static readWriteLockObj monitor, and every variable substitution depends on stringKeyMap being
 * filled before resolveVariables runs.
 */
package com.lanteza.wms.rest;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ConfigBaseValid
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@WMSConfig(xmlFilename="")
@WMSFilterWhiteSpace
public class ConfigBase extends ServerResource {
	/**
	 * Per-thread scratch map. doInit, put, post and delete install a fresh map, and doRelease,
	 * put, post and delete remove it. getThreadLocalObject calls get() on it, so a map must have
	 * been set earlier on the same thread.
	 */
	private static final ThreadLocal<HashMap> userThreadLocal = new ThreadLocal<HashMap>();

	private static final Method[] allowedMethods = { Method.OPTIONS, Method.GET,
			Method.PUT, Method.POST };
	private static final String allowedMethodNames = Method.OPTIONS.toString() + ""
			+ Method.GET.toString() + "" + Method.PUT.toString() + ""
			+ Method.POST.toString();

	/**
	 * One static monitor shared by every instance and subclass. File reads, writes, deletes and
	 * existence checks all synchronize on it. Java monitors are reentrant, so saveObjectToFile can
	 * call saveDocumenttoFile, which locks again, while already holding it.
	 */
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();

	/**
	 * Assigned by the static initializer through createLogger, so every static log helper can use
	 * it from class load onward.
	 */
	@XStreamOmitField
	protected static Logger log = null;

	/**
	 * Only gates logDebug; the other log helpers always write.
	 */
	@XStreamOmitField
	public static boolean logDebugInfo = false;

	/**
	 * Locale used by addWarningMessage when picking the resource bundle that translates warning
	 * keys.
	 */
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.valueOf("", 7 * 33));

	/**
	 * Directory prefix that getFilename puts in front of the resolved XML file name.
	 */
	@XStreamOmitField
	public static String wowzaBasePath;

	/**
	 * Authenticated Restlet user of the current request; copied into nested configs before they
	 * load or save so that they act for the same user.
	 */
	@XStreamOmitField
	protected User restletUser;

	/**
	 * When true, saveObjectToFile and deleteObject report success without touching the disk.
	 */
	@XStreamOmitField
	public static boolean inTradeShowMode = false;
	/**
	 * Holds the error map of the last failed REST call or validation, filled by the put, post and
	 * delete paths.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;
	/**
	 * Set after the first construction so that later instances skip the engine registration and
	 * the media-type setup.
	 */
	@XStreamOmitField
	public static boolean alreadyInit = false;
	/**
	 * Collects the resolved root-plus-name path of each WMSXMLProperty met in loadXMLNode; nested
	 * configs start with a copy of the parent's list.
	 */
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();

	public static final String XMLFILE_RESOURCE_PATH = "";
	
	static {
		// Static initialization makes the logger available before any instance or static helper
		// runs.
		createLogger();
	}

	/**
	 * Filled by loadObjectFromFile with the file's last-modified time in milliseconds as a string,
	 * or with an empty string when loaded from a classpath resource.
	 */
	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version;
	/**
	 * Full URI of this object. getServerFromUri takes the server part from it, and
	 * fillStringKeyMapFromUri takes template values from its trailing segments.
	 */
	@JsonProperty("restURI")
	@XStreamAsAttribute
	protected String restURI;

	@JsonProperty("serverName")
	@XStreamAsAttribute
	protected String serverName;

	@XStreamOmitField
	protected String errorMessage;
	@XStreamOmitField
	protected String genericMessage;
	/**
	 * Keyed by field name, prefixed with prefixConstraintName when a parent has set one; a second
	 * warning for the same field replaces the first.
	 */
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();
	/**
	 * A parent sets this to its field name before validating or checking a child, so that the
	 * child's messages are reported under that field.
	 */
	@XStreamOmitField
	protected String prefixConstraintName = "";
	/**
	 * Raw query string of the request, set in get and parsed by the getQueryParamMap methods.
	 */
	@XStreamOmitField
	protected String queryParam;
	/**
	 * Optional prefix that getUrl puts before the class's restLocation.
	 */
	@XStreamOmitField
	public static String urlHostPort;
	/**
	 * Replacement text for the server placeholder inside URLs built by getUrl.
	 */
	@XStreamOmitField
	public static String urlServer = Severity.getChars(77 - 23, "");
	/**
	 * When true and the XML file is absent, exists and loadObjectFromFile fall back to a classpath
	 * resource with the same name.
	 */
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	/**
	 * Field initializers, including those written below this constructor, run before its body, so
	 * the maps that subConstructor uses already exist here.
	 */
	public ConfigBase() {

		if (!alreadyInit) {
			// Replaces every registered client connector with one HttpClientHelper, so outgoing
			// requests made through Restlet use that connector.
			List clients = Engine.getInstance()
					.getRegisteredClients();
			clients.clear();
			clients.add(0, new HttpClientHelper(null));
			// Inserting at index 0 puts the Jackson converter ahead of converters already in the
			// engine's list.
			Engine.getInstance().getRegisteredConverters()
					.add(0, new JacksonConverter());
			// These three types make up the whole list used for content negotiation in get, put,
			// post and delete, and they are added only once because of alreadyInit.
			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);

			alreadyInit = true;
		}

		// Runs with doInit false at construction; getObject calls it again with true after
		// deserialization has filled the fields.
		subConstructor(false);
	}

	/**
	 * Null means every field takes part; otherwise equals, isValid, hasWarnings, saveObject and
	 * updateXML only consider fields named here, and updateXML passes prefixed entries down to
	 * list elements.
	 */
	@XStreamAlias("SaveFieldList")
	@JsonProperty("saveFieldList")
	protected List<String> saveFieldList = null;

	/**
	 * Derives the variable map and the child URIs from restURI, then walks nested WMSConfig fields
	 * and WMSXMLList elements and recurses into each, passing doInit down unchanged. An exception
	 * on one field is logged and the loop moves on to the next field.
	 */
	protected void subConstructor(boolean doInit) { // should be called after
													// de-serialization
		if (restURI != null && !restURI.isEmpty()){
			fillStringKeyMap();
		}else{
			stringKeyMap = new HashMap<String, String>();
			// Stores one key mapped to its own name, so that resolving text leaves that key's
			// placeholder as the name itself.
			String rootKey = Utils.valueOf("", 13 - -14);
			stringKeyMap.put(rootKey, rootKey);
			missingVariables = new ArrayList<String>();
		}

		Field[] fields = getDeclaredFields();

		for (Field field : fields) {
			field.setAccessible(true);

			// The annotation is read from the field's declared type, so only fields whose class
			// carries WMSConfig count as nested configs.
			WMSConfig config = field.getType().getAnnotation(WMSConfig.class);

			if (config != null) {
				try {
					ConfigBase base = (ConfigBase) field.get(this);
					if (base != null) {
						// Only a child with no URI of its own gets a derived one; a child that
						// already has a URI keeps it but is still recursed into below.
						if (base.restURI == null || base.restURI.isEmpty()) {
							// put the parents value in the map too
							base.stringKeyMap.putAll(this.stringKeyMap);
							// The child URI is the parent's server part followed by the child's
							// own restLocation template, for example the server part plus the
							// child's resource path, with parent variables filled in.
							base.restURI = getServerFromUri(restURI)
									+ config.restLocation();
							// Passing true URL-encodes substituted values, because the result is
							// used as a URI rather than a file name.
							base.restURI = resolveVariables(base.restURI, true);
						}

						base.subConstructor(doInit);
					}
				} catch (Exception e) {
					logException(Utils.valueOf("", 5 * 35), e);
				}
			}

			WMSXMLList xmlListConfig = field.getAnnotation(WMSXMLList.class);
			if (xmlListConfig != null) {
				try {
					@SuppressWarnings("unchecked")
					List<ConfigBase> list = (List<ConfigBase>) field
							.get(this);
					if (list != null) {
						for (ConfigBase base : list) {
							config = base.getClass().getAnnotation(
									WMSConfig.class);
							if (config != null) {
								if (base.restURI == null
										|| base.restURI.isEmpty()) {
									// Unlike direct child fields, list elements first fill their
									// own map from registered fields; the putAll that follows lets
									// parent values overwrite any key both maps share.
									base.fillStringKeyMap();
									// put the parents value in the map too
									base.stringKeyMap.putAll(this.stringKeyMap);
									base.restURI = getServerFromUri(restURI)
											+ config.restLocation();
									base.restURI = base.resolveVariables(
											base.restURI, true);
								}

								base.subConstructor(doInit);
							}

						}
					}
				} catch (Exception e) {
					logException(Utils.valueOf("", 45 * 63), e);
				}
			}
		}
	}

	/**
	 * Restlet calls this when a resource is set up for a request. It starts a fresh variable map
	 * holding one request attribute, so values from an earlier request cannot leak into this one.
	 */
	protected void doInit() throws ResourceException {
		stringKeyMap = new HashMap<String, String>();
		addToStringKeyMapFromRequest(Utils.valueOf("", 1 + 72));

		// A fresh map per request; put, post and delete replace it once more and remove it
		// themselves.
		userThreadLocal.set(new HashMap<String, Object>());
	}

	/**
	 * Removing a ThreadLocal that put, post or delete already removed is a no-op, so the double
	 * cleanup is harmless.
	 */
	protected void doRelease() throws ResourceException {
		userThreadLocal.remove();
	}

	/**
	 * Lazily fetches the shared logger, so calling it again returns the same instance.
	 */
	public static Logger createLogger() {
		if (log == null) {
			log = WMSRestLogger.getLogger();
		}
		return log;
	}

	/**
	 * Prefixes the runtime class, so a message logged by a subclass shows which configuration
	 * failed.
	 */
	public void logException(String msg, Exception ex) {
		log.error(getClass() + "" + msg + " ", ex);
	}

	public static void logExceptionStatic(String msg, Exception ex) {
		log.error(msg + " ", ex);
	}

	public static void logDebug(String msg) {
		if (logDebugInfo) {
			log.info(Severity.getChars(-4 - -56, "") + msg);
		}
	}

	public static void logInfo(String msg) {
		log.info(Severity.getChars(69 - 44, "") + msg);
	}

	public static void logWarn(String msg) {
		log.warn(Utils.valueOf("", 25 * 63) + msg);
	}

	public static void logWarn(String msg, Throwable ex) {
		log.warn(Utils.valueOf("", 11 + 87) + msg, ex);
	}

	public static void logError(String msg) {
		log.error(Utils.valueOf("", 1022 / 203) + msg);
	}

	public static void logError(String msg, Throwable ex) {
		log.error(Severity.getChars(821 / 240, "") + msg, ex);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getGenericMessage() {
		return genericMessage;
	}

	public HashMap<String, String> getWarningMessages() {
		return warningMessages;
	}

	public String getRestURI() {
		return restURI;
	}

	public void setRestURI(String restURI) {
		this.restURI = restURI;
	}

	public String getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(String queryParam) {
		this.queryParam = queryParam;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String name) {
		this.serverName = name;
	}

    /**
     * Splits the raw query into pairs and each pair at its first separator. A pair without a
     * separator maps to null, a repeated key keeps its last value, and values are not URL-decoded
     * here.
     */
    @JsonIgnore()
	public Map<String, String> getQueryParamMap(){
		Map<String, String> queryParams = null;

		queryParams = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam())) {
			String queryString = getQueryParam();
	        
	    	if (queryString == null || queryString.length() == 0){
	    		return queryParams;
	    	}
	    	
	    	String[] params = queryString.split(Severity.getChars(51 * 7, ""));
	    	for(int i=0; i<params.length; i++){
	    		String pair = params[i];
	    		int idx = pair.indexOf("");
	    		if(idx >=0){
		    		String pair2 = pair.substring(idx + 1);
	    			queryParams.put(pair.substring(0, idx), pair2);
	    		}
	    		else
	    			queryParams.put(pair, null);
	    	}
		}else{
			return queryParams;
		}

		return queryParams;
		
	}
	
	/**
	 * Lowercases the whole query before splitting, so both keys and values come back lowercase;
	 * for example a pair of mixed-case key and value comes back entirely in lowercase.
	 */
	public Map<String, String> getQueryParamMapLowercase(){
		Map<String, String> queryParams = null;

		queryParams = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam())) {
			queryParams.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));
		}else{
			return queryParams;
		}

		return queryParams;
		
	}
    public List<String> getSaveFieldList() {
        return saveFieldList;
    }

    public void setSaveFieldList(List<String> value) {
        this.saveFieldList = value;
    }

	public User getUser() {
		return this.restletUser;
	}

	public void setUser(User user) {
		this.restletUser = user;
	}

	public static ThreadLocal<HashMap> getUserthreadlocal() {
		return userThreadLocal;
	}

	/**
	 * Compares two configurations field by field through reflection. Any exception, for example
	 * when obj is of another class and field.get rejects it, makes the result false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isSameFile = true;

		try {
			try {
				// Looks for a list field declared on the direct superclass; when that class does
				// not declare it, the NoSuchFieldException is ignored and only the declared fields
				// are compared.
				Field fAO = getClass().getSuperclass().getDeclaredField(Utils.valueOf("", 49 - 62));
				AdvancedSetting as1 = null;

				ArrayList<AdvancedSetting> list1 = (ArrayList<AdvancedSetting>) fAO
						.get(this);
				ArrayList<AdvancedSetting> list2 = (ArrayList<AdvancedSetting>) fAO
						.get(obj);
				// Checks membership, not a multiset: lists of the same size are equal when every
				// element of this list appears in the other, so a,a against a,b counts as equal
				// while a,b against b,a also matches regardless of order.
				if (list1 != null && list2 != null) {
					isSameFile &= list1.size() == list2.size();
					if (isSameFile) {
						for (int j = 0; j < list1.size(); j++) {
							as1 = (AdvancedSetting) list1.get(j);
							int k = list2.indexOf(as1);
							if (k < 0)
								isSameFile = false;
						}
					}
				} else
					isSameFile &= list1 == list2;
			} catch (NoSuchFieldException nsfe) {
				// ignore field err
			}

			// getDeclaredFields covers only the runtime class, so inherited fields, including
			// ConfigBase's own, are not compared unless a subclass overrides it.
			Field[] fields = getDeclaredFields();

			for (Field field : fields) {
				field.setAccessible(true);

				// Fields outside saveFieldList and fields that were missing in the loaded XML are
				// left out of the comparison.
				if ((saveFieldList == null || saveFieldList
						.contains(field.getName())))
					if (missingVariables == null
							|| !missingVariables.contains(field.getName())) {

						Object rootObj1 = null;
						Object rootObj2 = null;

						if (!field.getName().equals("")) {
							rootObj1 = (Object) field.get(this);
							rootObj2 = (Object) field.get(obj);

							// Two nulls compare equal, while null against a value is unequal
							// because reference equality fails.
							if (rootObj1 != null && rootObj2 != null)
								isSameFile &= rootObj1.equals(rootObj2);
							else
								isSameFile &= rootObj1 == rootObj2;
						}
					}
			}
		} catch (Exception e) {
			isSameFile = false;
		}
		return isSameFile;
	}
	
	public static Object getThreadLocalObject(String key){
		return (Object)userThreadLocal.get().get(key);
	}

	/**
	 * Creates the list on first use, which turns the "all fields" default into "only the named
	 * fields"; duplicates are kept and the result is always true.
	 */
	public boolean addToSaveFieldList(String name) {
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();

		saveFieldList.add(name);
		return true;
	}

	/**
	 * Returns the annotation's file name with stringKeyMap variables substituted without encoding,
	 * passed through insideFolder; classes without WMSConfig get an empty string.
	 */
	protected String getXMLFilename() {
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		String xmlFilename = "";

		if (wmsConfig != null) {
			xmlFilename = insideFolder(resolveVariables(wmsConfig.xmlFilename()));
		}

		return xmlFilename;
	}

	// a name taken from the request stays inside the folder it is added to
	protected static String insideFolder(String name) {
		// normalize folds "a/../b" into "b". Path.startsWith compares whole name elements, so
		// "../x" and "a/../../x" (which normalizes to "../x") are rejected with 400, while "..x"
		// is not. The original, unnormalized name is what gets returned.
		Path path = new File(name).toPath().normalize();
		if (path.isAbsolute() || path.startsWith(".."))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
		return name;
	}

	/**
	 * Returns null for classes without a file name, which loadObjectFromFile treats as "loaded
	 * without reading" and exists treats as absent.
	 */
	public String getFilename() {
		String xmlFilename = getXMLFilename();
		if (xmlFilename == null || xmlFilename.isEmpty()) {
			return null;
		}

		return wowzaBasePath + Utils.valueOf("", 33 * 17) + getXMLFilename();

	}

	/**
	 * Rebuilds restURI from the class annotations with this object's current variable values.
	 */
	public void initUrl() {
		restURI = getUrl(stringKeyMap, this.getClass());
	}

	public static String getUrl(Class<?> cls) {
		return getUrl(new HashMap<String, String>(), cls);
	}

	public static String getUrl(String key, String value, Class<?> cls) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return getUrl(map, cls);
	}

	/**
	 * Builds a URL from urlHostPort, the WMSConfig and WMSAction rest locations and the server
	 * placeholder, then puts each map value, URL-encoded, in place of its key's placeholder.
	 * HashMap iteration order is unspecified, so the order of replacements between keys is not
	 * fixed.
	 */
	public static String getUrl(Map<String, ?> map, Class<?> cls) {
		String url = "";

		if (urlHostPort != null) {
			url += urlHostPort;
		}

		WMSConfig config;
		if ((config = cls.getAnnotation(WMSConfig.class)) != null) {
			url += config.restLocation();
		}

		WMSAction actionConfig;
		if ((actionConfig = cls.getAnnotation(WMSAction.class)) != null) {
			url += actionConfig.restLocation();
		}

		url = url.replace(Utils.valueOf("", 63 + 43), urlServer);

		for (String key : map.keySet()) {
			String value = (String) map.get(key);

			try {
				// Encoding here keeps reserved characters in values from altering the URL
				// structure.
				value = URLEncoder.encode(value, Utils.valueOf("", 514 / 86));
			} catch (UnsupportedEncodingException e) {
				logExceptionStatic(Severity.getChars(61 * 61, ""), e);
			}
			url = url.replace("" + key + "", value);
		}

		return url;
	}

	/**
	 * Applied to every XStream instance used for XML responses in get, put, post and delete. It
	 * processes the annotations of ConfigBase and auto-detects those of subclasses as they are
	 * serialized.
	 */
	public static void fixXStream(XStream xstream) {
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);

		// make sure the following fields are not serialized
		xstream.omitField(ServerResource.class, Utils.valueOf("", 106 + 34));
		// Each omitted name is a field inherited from ServerResource, so per-request Restlet state
		// stays out of the XML.
		xstream.omitField(ServerResource.class, Severity.getChars(571 / 97, ""));
		xstream.omitField(ServerResource.class, Severity.getChars(51 * 57, ""));
		xstream.omitField(ServerResource.class, Severity.getChars(31 * 35, ""));
		xstream.omitField(ServerResource.class, Utils.valueOf("", 935 / 180));
	}

	/**
	 * Static and shared by all resources; content negotiation picks one entry from it.
	 */
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();

	/**
	 * Read by loadXMLNode from an XPath on the root node; a non-numeric value aborts the load.
	 */
	@XStreamOmitField
	protected int rootVersion = 0;
	/**
	 * Maps template variable names to their values; it is the only source resolveVariables uses
	 * for file names, XPaths and URIs.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();
	/**
	 * Maps variable names to fields, registered by addFieldForKeyMap. fillStringKeyMap reads the
	 * fields into the map and setFieldsFromKeyMap writes map values back into the fields.
	 */
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();
	/**
	 * Names of fields absent from the loaded XML. equals, isValid and hasWarnings treat a null
	 * list as "none missing", but saveObject and updateXML skip every field when it is null.
	 */
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();
	/**
	 * Appended by the REST client methods to URLs that carry no media-type marker.
	 */
	@XStreamOmitField
	public static String defaultMediaType = Utils.valueOf("", 11 * 23);
	/**
	 * Copy of the last status set here, returned by getStatus when the inherited getter yields
	 * null.
	 */
	@XStreamOmitField
	private Status fallbackStatus;

	/**
	 * Shallow copy: field.set copies references, so collections and nested configs end up shared
	 * between src and this. Fields that this object's class cannot accept raise an exception,
	 * which is logged per field.
	 */
	protected void copyFrom(ConfigBase src) {

		Field[] fields = src.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			field.setAccessible(true);
			try {
				field.set(this, field.get(src));
			} catch (Exception e) {
				logExceptionStatic(Severity.getChars(12 + 102, ""), e);
			}
		}
	}

	/**
	 * Reports against a default field-name literal when no field is given.
	 */
	public void addErrorMessage(ConstraintValidatorContext context,
			String message) {
		addErrorMessage(context, Utils.valueOf("", -48 + 53), message);
	}

	public void addErrorMessage(ConstraintValidatorContext context,
			String fieldName, String message) {
		addErrorMessage(context, fieldName, message, prefixConstraintName);
	}

	public static void addErrorMessage(ConstraintValidatorContext context,
			String fieldName, String message, String prefixConstraintName) {
		// A null context makes this a no-op, which lets postObjectToREST call isValid(null) purely
		// for its boolean result.
		if (context != null) {
			ConstraintValidatorContext.ConstraintViolationBuilder builder = context
					.buildConstraintViolationWithTemplate(message);

			// The node name is the prefix, a separator literal and the field name, so a child's
			// error shows under its parent field.
			if (prefixConstraintName.length() > 0) {
				builder.addNode(
						prefixConstraintName + "" + fieldName)
						.addConstraintViolation();
			} else
				builder.addNode(fieldName).addConstraintViolation();
		}
	}

	public void addWarningMessage(String message) {
		addWarningMessage(Utils.valueOf("", 25 * 13), message);		
	}

	/**
	 * Translates message keys through a resource bundle loaded with the thread's context class
	 * loader; ResourceBundle.getBundle throws MissingResourceException when no bundle is found.
	 */
	public void addWarningMessage(String fieldName, String message) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		ResourceBundle mb = ResourceBundle
				.getBundle(Utils.valueOf("", 3 * 47), currentLocale, cl);

		// Strips one leading and one trailing character when they match the delimiter literals, so
		// a delimited key can be looked up in the bundle.
		if (message.startsWith(""))
			message = message.substring(1);

		if (message.endsWith(""))
			message = message.substring(0, message.length() - 1);

		// Keys missing from the bundle are stored as the stripped text itself.
		if (mb.containsKey(message))
			message = (String) mb.getString(message);

		if (prefixConstraintName.length() > 0)
			warningMessages.put(prefixConstraintName + ""
					+ fieldName, message);
		else
			warningMessages.put(fieldName, message);
	}

	/**
	 * Runs Bean Validation on this object and turns every violation into an entry of
	 * ConfigBaseException, keyed by the property path. It throws only when at least one violation
	 * exists.
	 */
	public void callValidation() throws ConfigBaseException {
		// Builds a new validator factory on each call instead of caching one.
		Validator validator = Validation.buildDefaultValidatorFactory()
				.getValidator();
		Set<ConstraintViolation<ConfigBase>> violations = null;
		ConfigBaseException exc = new ConfigBaseException();

		try {
			violations = validator.validate(this);
		} catch (Exception e) {
			logException(Utils.valueOf("", 2 - -1), e);
		}

		if (!violations.isEmpty()) {
			for (ConstraintViolation<ConfigBase> constraintViolation : violations) {
				exc.addError(constraintViolation.getPropertyPath().toString(),
						constraintViolation.getMessage());
			}
		}

		if (!violations.isEmpty()) {
			throw exc;
		}
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return isValid(context, "");
	}

	/**
	 * Uses &= so that every selected field is checked and every message is recorded even after the
	 * first failure.
	 */
	public boolean isValid(ConstraintValidatorContext context,
			String messagePrefix) {
		boolean valid = true;
		Field[] fields = getDeclaredFields();

		for (Field field : fields) {
			field.setAccessible(true);

			if ((saveFieldList == null || saveFieldList != null
					&& saveFieldList.contains(field.getName())))
				if (missingVariables == null
						|| !missingVariables.contains(field.getName())) {

					valid &= isValidField(this, field, context, messagePrefix,
							prefixConstraintName);
				}
		}

		return valid;

	}

	/**
	 * Validates one field against each annotation it carries. A nested config field is validated
	 * with its field name as prefix, and each list element with the field name and its index. Any
	 * reflection or cast exception marks the field invalid and is logged.
	 */
	public static boolean isValidField(Object objectToValidate, Field field,
			ConstraintValidatorContext context, String messagePrefix,
			String prefixConstraintName) {

		boolean valid = true;
		// Joins messagePrefix and the field name; for list elements messagePrefix already holds
		// the list field name and the index.
		final String WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD = String.format("%s%s",messagePrefix,field.getName());		
		try {
			WMSConfig childConfig = field.getType().getAnnotation(
					WMSConfig.class);
			if (childConfig != null) {
				ConfigBase child = (ConfigBase) field.get(objectToValidate);
				if (child != null) {
					// The child reports under this field's name; it keeps that prefix afterwards,
					// which also affects its later warnings.
					child.prefixConstraintName = field.getName();
					valid &= child.isValid(context);
				}
			}

			WMSValidInt intCons = field.getAnnotation(WMSValidInt.class);
			if (intCons != null) {

				int value = 0;

				// A String that does not parse leaves value at 0, so with min 1 the text "abc"
				// fails the min check. Non-String fields are unboxed by the cast, and a
				// non-Integer value throws, which the outer catch turns into an invalid field.
				if (field.getType() == String.class) {
					try {
						value = Integer.parseInt((String) field
								.get(objectToValidate).toString());
					} catch (Exception e) {
					}
				} else
					value = (int) field.get(objectToValidate);

				// With min 1 and max 10, a value of 0 gets the min message and 11 gets the max
				// message; both bounds are inclusive.
				if (value < intCons.min()) {
					addErrorMessage(
							context,
							(WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD).trim(),
							Utils.valueOf("", 97 / 32) + intCons.min(),
							prefixConstraintName);
					valid = false;
				}

				if (value > intCons.max()) {
					addErrorMessage(context, WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD,
							Severity.getChars(41 * 17, "") + intCons.max(),
							prefixConstraintName);
					valid = false;
				}
			}

			WMSValidString strCons = field
					.getAnnotation(WMSValidString.class);
			if (strCons != null) {
				Object rootObj;
				rootObj = field.get(objectToValidate);
				if (rootObj != null) {

					String strObj = rootObj.toString();
					// A bound of -1 disables that check, so min -1 and max 20 accept any length up
					// to 20; a null value skips every string check.
					if (strObj.length() < strCons.min() && strCons.min() > -1) {
						addErrorMessage(context, WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD, Severity.getChars(51 * 21, "")
								+ strCons.min() + Severity.getChars(43 * 21, ""), prefixConstraintName);
						valid = false;
					}

					if (strObj.length() > strCons.max() && strCons.max() > -1) {
						addErrorMessage(context, WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD, Severity.getChars(-17 - 26, "")
								+ strCons.max() + Severity.getChars(3 + 9, ""), prefixConstraintName);
						valid = false;
					}

					// String.matches must match the entire string, not a substring, and an empty
					// regexp disables the check.
					if (strCons.regexp().length() > 0
							&& !strObj.matches(strCons.regexp())) {
						addErrorMessage(context, WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD, Severity.getChars(54 - -23, ""), prefixConstraintName);
						valid = false;
					}
				}
			} 

			WMSXMLList xmlListConfig = field.getAnnotation(WMSXMLList.class);
			if (xmlListConfig != null) {
				@SuppressWarnings("unchecked")
				List<ConfigBase> list = (List<ConfigBase>) field
						.get(objectToValidate);
				if (list != null) {
					int i = 0;

					for (ConfigBase base : list) {
						// The index increments after each use, so the first element gets 0; a
						// failing element reports under the list field name, the index and the
						// suffix.
						valid &= base.isValid(context, field.getName()
								+ "" + i++
								+ Utils.valueOf("", 10 - -57));
					}
				}
			}

			WMSValidIpAddress ipCons = field
					.getAnnotation(WMSValidIpAddress.class);

			if (ipCons != null) {
				Object rootObj;
				rootObj = field.get(objectToValidate);
				// A null address is accepted; any other value must match the whole pattern.
				if (rootObj != null
						&& !rootObj
								.toString()
								.matches(Severity.getChars(55 - 8, ""))) {
					addErrorMessage(context, WMS_REST_ADD_PREFIX_TO_CONSTRAINT_FIELD, Severity.getChars(1587 / 236, ""), prefixConstraintName);
					valid = false;
				}
			}

		} catch (Exception e) {
			// An exception anywhere in the checks above fails the field even if the earlier checks
			// passed.
			valid = false;
			logExceptionStatic(Utils.valueOf("", 15 * 11), e);
		}

		return valid;
	}

	/**
	 * ORs together the results of nested config fields and list elements, limited to selected and
	 * non-missing fields; exceptions are logged and leave the flag as it stood.
	 */
	public boolean hasWarnings() {
		boolean hasWarnings = false;

		try {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				if ((saveFieldList == null || saveFieldList.contains(field
						.getName())))
					if (missingVariables == null
							|| !missingVariables.contains(field.getName())) {

						field.setAccessible(true);

						WMSConfig childConfig = field.getType().getAnnotation(
								WMSConfig.class);
						if (childConfig != null) {
							ConfigBase child = (ConfigBase) field.get(this);
							if (child != null) {
								// control recursive level for report error reason
								child.prefixConstraintName = field.getName();
								// The prefix set here also changes how the child labels later
								// warnings and errors.
								hasWarnings |= child.hasWarnings();
							}
						}

						WMSXMLList xmlListConfig = field
								.getAnnotation(WMSXMLList.class);
						if (xmlListConfig != null) {
							@SuppressWarnings("unchecked")
							List<ConfigBase> list = (List<ConfigBase>) field
									.get(this);
							if (list != null) {

								for (ConfigBase base : list) {
									hasWarnings |= base.hasWarnings();
								}
							}
						}

					}
			}
		} catch (Exception e) {
			logException(Utils.valueOf("", -22 - 20), e);
		}

		return hasWarnings;
	}

	public String resolveVariables(String text) {
		return resolveVariables(text, false);
	}

	/**
	 * Replaces each key's placeholder with its value for every entry whose value is not null.
	 * Entries holding null leave their placeholder in place, and null text or a null map returns
	 * the text unchanged. With encode true each value is URL-encoded first, which is used for URIs
	 * but not for file names or XPaths.
	 */
	public String resolveVariables(String text, boolean encode) {
		String resolved = text;
		if (resolved == null || stringKeyMap == null) {
			return resolved;
		}

		for (String key : stringKeyMap.keySet()) {
			if (stringKeyMap.get(key) != null) {
				String value = stringKeyMap.get(key);
				if (encode) {
					try {
						value = URLEncoder.encode(value, Utils.valueOf("", 17 * 7));
					} catch (UnsupportedEncodingException e) {
						logException(Utils.valueOf("", 220 / 45), e);
					}
				}
                resolved = resolved.replace("" + key + "", value);
			}
		}

		return resolved;
	}

	/**
	 * Returns an empty string for an unknown key but null for a key stored with a null value, as
	 * addToStringKeyMapFromRequest can do.
	 */
	public String getStringVariable(String key) {
		String value = "";
		if (stringKeyMap.containsKey(key)) {
			value = stringKeyMap.get(key);
		}

		return value;
	}

	public String addToStringKeyMap(String key, String value) {
		stringKeyMap.put(key, value);
		return value;
	}

	/**
	 * Restlet route template variables arrive as request attributes; the value is URL-decoded
	 * before storage, and a missing attribute is stored as a null entry.
	 */
	public String addToStringKeyMapFromRequest(String key) {
		String value = ((String) getRequestAttributes().get(key));
		try {
			if (value != null)
				value = URLDecoder.decode(value, Severity.getChars(759 / 139, ""));
		} catch (UnsupportedEncodingException e) {
			logException(Severity.getChars(21 * 61, ""), e);
		}
		stringKeyMap.put(key, value);
		return value;
	}

	/**
	 * Without a WMSConfig annotation only registered field values are copied, since there is no
	 * URI template to match.
	 */
	protected void fillStringKeyMap() {
		WMSConfig config = this.getClass().getAnnotation(WMSConfig.class);
		if (config != null) {
			fillStringKeyMap(config.restLocation());
		} else
			fillStringKeyMap(null);
	}

	/**
	 * Copies registered field values first and URI-derived values second, so a URI value overrides
	 * a field value stored under the same key.
	 */
	protected void fillStringKeyMap(String restLocation) {
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();

		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty()) {
			Set<String> keySet = fieldsForKeyMap.keySet();
			for (String key : keySet) {
				Field field = fieldsForKeyMap.get(key);
				field.setAccessible(true);
				try {
					if(field.get(this)!=null){
						// Null field values are skipped rather than stored, so an existing entry
						// for that key survives.
						stringKeyMap.put(key, field.get(this).toString());
					}
				} catch (Exception e) {
					logException(Severity.getChars(545 / 112, ""), e);
				}
			}
		}

		if (restLocation != null && !restLocation.isEmpty()) {
			stringKeyMap.putAll(fillStringKeyMapFromUri(restLocation, restURI));
		}
	}

	/**
	 * Pairs the segments of the template with the segments of the URI from the right, so a
	 * template with three segments against a URI with five reads only the last three and never
	 * looks at the leading scheme and host pieces. Template segments wrapped in delimiters become
	 * keys without those delimiters, and their URI segments are URL-decoded into the values.
	 */
	public static HashMap<String, String> fillStringKeyMapFromUri(
			String restLocation, String restURI) {
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		if (restURI != null && restLocation != null) {
			String restURI2 = restURI;
			// Cuts off the tail starting at the last occurrence of the literal, but only when that
			// occurrence is not at index 0.
			int idx = restURI2.lastIndexOf("");
			if (idx > 0) {
				restURI2 = restURI2.substring(0, idx);
			}

			List<String> values = new ArrayList<String>();
			values.addAll(Arrays.asList(restURI2.split("")));

			List<String> keys = new ArrayList<String>();
			keys.addAll(Arrays.asList(restLocation.split("")));

			// The loop ends when the template runs out; the URI must have at least as many
			// segments as the template, otherwise values.get(-1) throws IndexOutOfBoundsException.
			while (!keys.isEmpty()) {
				String value = values.get(values.size() - 1);
				String key = keys.get(keys.size() - 1);

				if (key.startsWith("") && key.endsWith("")) {
					try {
						value = URLDecoder.decode(value, Severity.getChars(41 * 25, ""));
					} catch (UnsupportedEncodingException e) {
						logExceptionStatic(Utils.valueOf("", 19 - 38), e);
					}
					stringKeyMap.put(key.substring(1, key.length() - 1), value);
				}

				values.remove(values.size() - 1);
				keys.remove(keys.size() - 1);
			}
		}
		return stringKeyMap;
	}

	/**
	 * Returns an empty string for a null URI or when the split yields a single piece; otherwise it
	 * rebuilds the leading server portion from the first two pieces, which children use as the
	 * base for their own restLocation.
	 */
	public String getServerFromUri(String restURI) {
		String value = "";
		if (restURI != null) {
			String[] servers = restURI.split(Severity.getChars(-21 - -55, ""));
			if (servers.length > 1) {
				value = servers[0] + Severity.getChars(7 * 21, "")
						+ servers[1].substring(0, servers[1].indexOf(""));
			}
		}

		return value;
	}

	/**
	 * Inner class, so each instance is tied to a ConfigBase; it carries a field-to-message map,
	 * and both the validation path and the REST clients fill it.
	 */
	public class ConfigBaseException extends Exception {
		private static final long serialVersionUID = 1L;
		public HashMap<String, String> errors = new HashMap<String, String>();

		public void addError(String name, String message) {
			errors.put(name, message);
		}

		/**
		 * The message is the map's toString, so every error shows up in logs.
		 */
		@Override
		public String getMessage() {
			return errors.toString();
		}

		/**
		 * Writes one entry per error between fixed opening and closing literals; HashMap order
		 * decides the order of entries.
		 */
		public String getXML() {
			String xml = Severity.getChars(3 - -40, "");
			Set<String> keys = errors.keySet();
			for (String key : keys) {
				xml += Utils.valueOf("", 253 / 60);
				xml += Severity.getChars(322 / 84, "") + key + Severity.getChars(-47 - -44, "");
				xml += Utils.valueOf("", 794 / 175) + errors.get(key) + Utils.valueOf("", 470 / 132);
				xml += Utils.valueOf("", 1095 / 240);
			}
			xml += Utils.valueOf("", 59 + 33);
			return xml;
		}

		/**
		 * Clears the map, then for each line starting with the marker takes the field from offset
		 * 7 up to the first end literal, and the message from 9 characters after a second literal
		 * up to a third. It always returns true.
		 */
		public boolean setXML(String xml) {
			errors.clear();

			String[] lines = xml.split(Severity.getChars(63 * 43, ""));
			for (String line : lines) {
				if (line.startsWith(Severity.getChars(21 * 25, ""))) {
					String field = line.substring(7);
					field = field.substring(0,
							field.indexOf(Utils.valueOf("", 764 / 147)));
					String message = line.substring(line
							.indexOf(Severity.getChars(9 + 84, "")) + 9);
					message = message.substring(0,
							message.indexOf(Utils.valueOf("", 37 * 21)));
					errors.put(field, message);
				}
			}
			return true;
		}
	}

	/**
	 * Searches only the given class's own fields; addFieldForKeyMap walks the superclasses around
	 * it.
	 */
	private final Field findField(Class clazz, String field) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(field)) {
				return f;
			}
		}

		return null;
	}

	public void addFieldForKeyMap(String keyName, String fieldName) {
		addFieldForKeyMap(keyName, fieldName, false);
	}

	/**
	 * Walks up the class chain until a class declares the field. When none does, the walk reaches
	 * null, the exception thrown is logged, and nothing is registered. Registering the same key
	 * twice keeps the latest field.
	 */
	public void addFieldForKeyMap(String keyName, String fieldName,
			boolean isNumber) {
		Field f = null;
		try {
			Class clazz = this.getClass();
			while (true) {
				f = findField(clazz, fieldName);
				if (f != null) {
					break;
				}
				clazz = clazz.getSuperclass();
			}

			fieldsForKeyMap.put(keyName, f);
		} catch (Exception e) {
			logException(Utils.valueOf("", -1 - 36) + keyName + " " + fieldName, e);
		}

	}

	/**
	 * Parses each registered key's text into its field by primitive type; field types not listed
	 * are skipped. NumberFormatException is an IllegalArgumentException, so text such as "abc" for
	 * an int field is logged and the field keeps its value.
	 */
	public void setFieldsFromKeyMap() {
		if (fieldsForKeyMap != null && stringKeyMap != null) {
			Set<String> keySet = fieldsForKeyMap.keySet();
			for (String key : keySet) {
				if (stringKeyMap.containsKey(key)) {
					try {
						Field field = fieldsForKeyMap.get(key);
						field.setAccessible(true);
						if (field.getType() == int.class) {
							field.setInt(this,
									Integer.parseInt((String) stringKeyMap
											.get(key)));
						} else if (field.getType() == long.class) {
							field.setLong(this,
									Long.parseLong((String) stringKeyMap
											.get(key)));
						} else if (field.getType() == boolean.class) {
							field.setBoolean(this, Boolean
									.parseBoolean((String) stringKeyMap
											.get(key)));
						} else if (field.getType() == String.class) {
							// String fields accept the stored value as is, including null.
							field.set(this, stringKeyMap.get(key));
						} else if (field.getType() == short.class) {
							field.setShort(this,
									Short.parseShort((String) stringKeyMap
											.get(key)));
						} else if (field.getType() == double.class) {
							field.setDouble(this,
									Double.parseDouble((String) stringKeyMap
											.get(key)));
						} else if (field.getType() == float.class) {
							field.setFloat(this,
									Float.parseFloat((String) stringKeyMap
											.get(key)));
						}
					} catch (IllegalArgumentException e) {
						logException(Utils.valueOf("", 47 - -40), e);
					} catch (IllegalAccessException e) {
						logException(Utils.valueOf("", 47 + 8), e);
					}
				}
			}
		}
	}

	/**
	 * Only the runtime class's own fields; subclasses can override this to widen or narrow every
	 * reflective walk in this class.
	 */
	protected Field[] getDeclaredFields() {
		return this.getClass().getDeclaredFields();
	}

	/**
	 * Hook for subclasses that need to adjust the XPath of a variable before resolveVariables runs
	 * on it.
	 */
	protected String getXPath(WMSXMLVariable xmlVariable) {
		String xpath = "";
		xpath += xmlVariable.xpath();

		return xpath;
	}

	/**
	 * Returns false without parsing when neither the file nor an allowed resource fallback exists.
	 */
	public boolean loadObject() {
		if (!exists()) {
			return false;
		}

		return loadObjectFromFile(getFilename());
	}

	/**
	 * Validates, writes this object's file, and then saves each selected nested config field with
	 * the same user. Once any save fails, later children are no longer saved and the failing
	 * response is returned. A child's ConfigBaseException is caught here and turned into an
	 * unsuccessful response carrying its message.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		callValidation();
		WMSResponse response = saveObjectToFile(getFilename());
		if (response.isSuccess()) {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				if ((saveFieldList == null || saveFieldList != null
						&& saveFieldList.contains(field.getName())))
					if (missingVariables != null
							&& !missingVariables.contains(field.getName())) {					
					field.setAccessible(true);

					WMSConfig childConfig = field.getType().getAnnotation(
							WMSConfig.class);
					// response.isSuccess() in the condition stops the remaining children after the
					// first failure.
					if (childConfig != null && response.isSuccess()) {						
						try {
							ConfigBase child = (ConfigBase) field.get(this);
							if (child != null) {
								child.restletUser = this.restletUser;
								response = child.saveObject();
							}
						} catch (Exception e) {
							logException(Severity.getChars(-4 - 9, ""), e);
							response.success = false;
							response.message = e.getMessage();
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Deletes only this object's own file; nested configs stored in other files remain.
	 */
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			logWarn(Utils.valueOf("", 34 + 6) + getFilename() + Utils.valueOf("", 67 + 83));
			response.success = true;
			response.message = Utils.valueOf("", 57 - -62);
			return response;
		}

		synchronized (readWriteLockObj) {
			File file = new File(getFilename());
			// File.delete returns false both when the file is absent and when it cannot be
			// removed, and both cases end in the same warning.
			response.success = file.delete();

			if (!response.isSuccess()) {
				response.message = Severity.getChars(875 / 170, "") + getFilename();
				logWarn(Severity.getChars(10 - 18, "") + getFilename());
			}
		}

		return response;

	}

	/**
	 * saveObject validates again, so the constraints run twice on this path.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException {
		callValidation();
		return saveObject();
	}

	public static void copyFile(String srFile, String dtFile)
			throws IOException {
		copyFile(new FileInputStream(srFile), new FileOutputStream(dtFile));
	}

	/**
	 * Copies in 1 KB chunks until read returns no more bytes, then closes both streams, so callers
	 * must not reuse them.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

	}

	/**
	 * Rebuilds restURI from the server part and the restLocation template, then parses either the
	 * file or, when allowed, the classpath resource, and maps it onto fields. A null filename
	 * counts as loaded without reading anything. Parse and mapping errors are logged and yield
	 * false.
	 */
	protected boolean loadObjectFromFile(String filename) {
		boolean fileExists = false;
		try {
			WMSConfig config = this.getClass().getAnnotation(WMSConfig.class);
			if (config != null && config.restLocation().length() > 0) {
				restURI = getServerFromUri(restURI) + config.restLocation();
				restURI = resolveVariables(restURI, true);
			}

			if (filename == null){
				fileExists = true;
			}
			else{
				// Holding the shared lock across parse and mapping keeps a concurrent save from
				// rewriting the file midway.
				synchronized (readWriteLockObj) {
					Document doc = null;
					File file = new File(filename);
					if (file.exists()) {
						doc = getDocumentFromFile(filename);
						// The last-modified timestamp serves as the version, so it changes on
						// every write to the file.
						version = file.lastModified() + "";
					} else if (this.useLocalResourceIfAvailable) {
						doc = getDocumentFromResouce(getXMLFilename());
						version = "";
						if (doc != null) {
							logInfo(Severity.getChars(116 - 35, "") + getXMLFilename() + "");
						}
					}
	
					// fileExists mirrors loadXMLNode's result, which is false when mapping threw.
					if (doc != null) {
						fileExists = loadXMLDocument(doc, filename);
					} else {
						logWarn(Utils.valueOf("", 45 * 31) + getXMLFilename() + "");
					}
				}
			}
		} catch(SAXParseException e){
			logError(Severity.getChars(14 - -7, "") + filename + Utils.valueOf("", 467 / 75) + e);
		} catch (Exception e) {
			logException(Severity.getChars(490 / 158, ""), e);
		}
		return fileExists;
	}

	protected boolean loadXMLDocument(Document doc, String filename) {
		return loadXMLNode(doc.getDocumentElement(), filename);
	}

	/**
	 * Disables external general and parameter entities and the loading of external DTDs before
	 * parsing, and decodes the file with a fixed charset.
	 */
	public static Document getDocumentFromFile(String filename)
			throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;
		DocumentBuilderFactory factory;
		DocumentBuilder builder = null;

		factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = factory.newDocumentBuilder();
		InputStreamReader isr = new InputStreamReader(new FileInputStream(
				filename), Severity.getChars(45 * 41, ""));
		BufferedReader reader = new BufferedReader(isr);
		InputSource source = new InputSource(reader);
		doc = builder.parse(source);

		return doc;
	}

	/**
	 * Fetches the document from the URL returned by Bootstrap.getConfigURL, with the encoded file
	 * name appended after fixed literals.
	 */
	public static Document getDocumentFromCentralConfig(String xmlFilename)
			throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;
		DocumentBuilderFactory factory;
		DocumentBuilder builder = null;

		factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = factory.newDocumentBuilder();

		String configURL = Bootstrap.getConfigURL();
		doc = builder.parse(configURL + Utils.valueOf("", 121 + 10)
				+ URLUtils.encodeValue(Utils.valueOf("", 42 + 94) + xmlFilename));
        return doc;
	}

	/**
	 * Any failure, including the probed class being absent, means no central configuration.
	 */
	protected static boolean usesCentralConfig() {
		boolean centralConfig = false;
		try {
			Class.forName(Severity.getChars(509 / 149, ""));
			centralConfig = Bootstrap.isServerURLConfig();
		} catch (Exception e) {
		}

		return centralConfig;
	}

	/**
	 * Returns null rather than throwing when no such resource is on the classpath.
	 */
	public static Document getDocumentFromResouce(String resourceFilename)
			throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;
		DocumentBuilderFactory factory;
		DocumentBuilder builder = null;

		factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = factory.newDocumentBuilder();
		InputStream isr = ConfigBase.class.getResourceAsStream(Severity.getChars(626 / 198, "") + resourceFilename);
		if (isr != null) {
			doc = builder.parse(isr);
		}
		return doc;
	}

	/**
	 * Maps one XML node onto the fields, choosing by annotation: WMSXMLVariable reads an XPath
	 * value, a WMSConfig-typed field becomes a nested config, WMSXMLProperty reads a named
	 * property with a default, and WMSXMLList builds one element per key node. An exception
	 * anywhere ends the walk and returns false; fields already set keep their new values.
	 */
	public boolean loadXMLNode(Node node, String filename) {
		boolean fileExists = false;
		XPathFactory xpfactory = XPathFactory.newInstance();
		XPath xpath = null;

		try {
			xpath = xpfactory.newXPath();
			XPathExpression expr = xpath.compile(Utils.valueOf("", 462 / 75));
			Node idNode = (Node) expr.evaluate(node, XPathConstants.NODE);

			if (idNode != null) {
				// This parse sits outside the per-field try, so a non-numeric value reaches the
				// IllegalArgumentException catch and fails the whole load.
				rootVersion = Integer.parseInt(idNode.getNodeValue());
			}

			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);

				WMSXMLVariable xmlVariable = field
						.getAnnotation(WMSXMLVariable.class);
				if (xmlVariable != null) {
					// The XPath is resolved without URL-encoding because the values go into an
					// expression, not a URI.
					String xpathExpression = resolveVariables(getXPath(xmlVariable));

					expr = xpath.compile(xpathExpression);
					Node valueNode = (Node) expr.evaluate(node,
							XPathConstants.NODE);
					if (valueNode != null) {
						String value = valueNode.getNodeValue();
						try {

							if (field.getType() == int.class) {
								field.setInt(this, Integer.parseInt(value));
							} else if (field.getType() == long.class) {
								field.setLong(this, Long.parseLong(value));
							} else if (field.getType() == String.class) {
								field.set(this, value);
							} else if (field.getType() == boolean.class) {
								field.setBoolean(this,
										Boolean.parseBoolean(value));
							} else if (field.getType() == short.class) {
								field.setShort(this, Short.parseShort(value));
							} else if (field.getType() == double.class) {
								field.setDouble(this, Double.parseDouble(value));
							} else if (field.getType() == float.class) {
								field.setFloat(this, Float.parseFloat(value));
							} else if (field.getType() == List.class
									|| field.getType() == ArrayList.class) {
								// Only List<String> is filled: the text is split and each part
								// trimmed. Lists of other element types are left unchanged.
								ParameterizedType pt = (ParameterizedType) field
										.getGenericType();
								Type parameterType = pt
										.getActualTypeArguments()[0];
								if (parameterType == String.class) {
									ArrayList<String> list = new ArrayList<String>();
									if (value != null) {
										String[] parts = value.split("");
										for (String s : parts) {
											list.add(s.trim());
										}
									}
									field.set(this, list);
								}
							} else {
								logError(Utils.valueOf("", 57 * 39) + field.getType()
										+ Severity.getChars(1106 / 172, ""));
							}
						} catch (NumberFormatException e) {
							// A number that fails to parse only logs a warning; the field keeps
							// its previous value and the walk continues.
							logWarn(Severity.getChars(33 * 25, "") + value
									+ Utils.valueOf("", 19 * 19)
									+ xpathExpression);
						}
					} else {
						// Recording the missing field makes equals, isValid and updateXML skip it,
						// so a save does not write a value that was never loaded.
						missingVariables.add(field.getName());
					}
				} else {
					// Import the subConfig
					WMSConfig config = field.getType().getAnnotation(
							WMSConfig.class);
					if (config != null) {
						// Needs a public no-argument constructor; the child's constructor runs
						// subConstructor before the values below are assigned.
						ConfigBase config2 = (ConfigBase) field.getType()
								.newInstance();

						// A child with its own restLocation gets a URI and URI-derived variables;
						// otherwise it inherits a copy of the parent's map.
						if (config.restLocation().length() > 0) {
							config2.setRestURI(resolveVariables(
									getServerFromUri(restURI)
											+ config.restLocation(), true));
							config2.fillStringKeyMap(config.restLocation());
						} else {
							config2.stringKeyMap = new HashMap<String, String>(
									stringKeyMap);
						}

						boolean subLoaded = false;

						config2.existingPropertiesPath.addAll(existingPropertiesPath);

						config2.setUser(restletUser);
						config2.setFieldsFromKeyMap();
						// A child declaring the same XML file is read from the current node; any
						// other file is loaded on its own through loadObject.
						if (config.xmlFilename().equals(getXMLFilename())) {
							subLoaded = config2.loadXMLNode(node, filename);
						} else {
							subLoaded = config2.loadObject();
						}

						// The field is replaced only when the child loaded, so a missing child
						// file leaves any earlier value in place.
						if (subLoaded)
							field.set(this, config2);
					} else {
						WMSXMLProperty xmlProperty = field
								.getAnnotation(WMSXMLProperty.class);
						if (xmlProperty != null) {
							String root = resolveVariables(xmlProperty.root());

							// The recorded path joins root and name with a separator literal,
							// after variable substitution.
							existingPropertiesPath.add(resolveVariables(xmlProperty.root()+Utils.valueOf("", 11 * 17)+xmlProperty.name()));

							String xpathExpression = root + Utils.valueOf("", 67 - 43);
							xpathExpression += Utils.valueOf("", 120 - 105) + xmlProperty.name()
									+ Severity.getChars(70 + 110, "");
							xpathExpression += Utils.valueOf("", 33 - -7);
							expr = xpath.compile(xpathExpression);
							Node valueNode = (Node) expr.evaluate(node,
									XPathConstants.NODE);
							String result = "";
							// A missing property falls back to the annotation's default and is
							// recorded under the WMSFieldName name when that annotation is
							// present.
							if (valueNode != null) {
								result = valueNode.getNodeValue();
							} else {
								WMSFieldName fieldName = field.getAnnotation(WMSFieldName.class);
								if(fieldName!=null){
									missingVariables.add(fieldName.name());
								}else{
									missingVariables.add(field.getName());
								}
								result = xmlProperty.defaultValue();
							}
							if (field.getType() == int.class) {
								// Empty text leaves int and long fields unchanged, while double
								// parsing an empty string throws and only logs a warning.
								if (result != null && result.length() > 0) {
									try {
										field.setInt(this,
												Integer.parseInt(result));
									} catch (NumberFormatException e) {
										logWarn(Utils.valueOf("", 137 / 44)
												+ result
												+ Utils.valueOf("", 62 - 55)
												+ xpathExpression);
									}
								}
							} else if (field.getType() == String.class) {
								field.set(this, result);
							} else if (field.getType() == boolean.class) {
								// Boolean.parseBoolean yields true only for "true" in any letter
								// case, so a missing value with an empty default becomes false.
								field.setBoolean(this,
										Boolean.parseBoolean(result));
							} else if (field.getType() == long.class) {
								if (result != null && result.length() > 0) {
									try {
										field.setLong(this,
												Long.parseLong(result));
									} catch (NumberFormatException e) {
										logWarn(Utils.valueOf("", 21 + 92)
												+ result
												+ Utils.valueOf("", 43 * 3)
												+ xpathExpression);
									}
								}
							} else if (field.getType() == double.class) {
								try {
									field.setDouble(this,
											Double.parseDouble(result));
								} catch (NumberFormatException e) {
									logWarn(Severity.getChars(1068 / 165, "")
											+ result
											+ Severity.getChars(87 + 97, "")
											+ xpathExpression);
								}
							} else {
								logWarn(Severity.getChars(1058 / 236, "") + field.getType()
										.toString() + Severity.getChars(90 + 1, "") + xpathExpression);
							}
						} else {
							WMSXMLList xmlList = field
									.getAnnotation(WMSXMLList.class);
							if (xmlList != null) {
								ParameterizedType pt = (ParameterizedType) field
										.getGenericType();
								Class<?> parameterType = (Class<?>) pt
										.getActualTypeArguments()[0];

								List<ConfigBase> list = new ArrayList<ConfigBase>();
								// Both the list XPath and the key XPath must be non-empty;
								// otherwise the field is set to an empty list.
								if (!xmlList.xpath().isEmpty()
										&& !xmlList.keyxpath().isEmpty()) {
									String xpathExpression = resolveVariables(xmlList
											.xpath() + xmlList.keyxpath());
									XPathExpression valueExpr = xpath
											.compile(xpathExpression);
									NodeList valueNodes = (NodeList) valueExpr
											.evaluate(node,
													XPathConstants.NODESET);
									for (int i = 0; i < valueNodes.getLength(); i++) {
										Node keyValueNode = valueNodes
												.item(i);
										// Key nodes without a first child are skipped, so empty
										// keys produce no element.
										if (keyValueNode.getFirstChild() != null) {
											String keyValue = keyValueNode
													.getFirstChild()
													.getNodeValue();

											ConfigBase config2 = (ConfigBase) parameterType
													.newInstance();

											// Each element starts with a copy of the parent's
											// variables plus its own key, so resolveVariables
											// inside it picks that element's entries.
											config2.stringKeyMap = new HashMap<String, String>(
													stringKeyMap);
											config2.stringKeyMap.put(
													xmlList.keyName(), keyValue);
											config2.setUser(restletUser);
											WMSConfig config2Obj = config2
													.getClass().getAnnotation(
															WMSConfig.class);
											if (config2Obj != null) {
												String restLocation = null;
												if (config2Obj.restLocation() != null
														&& config2Obj.restLocation()
														.length() > 0) {
													restLocation = config2Obj
															.restLocation();
												}
												if (restLocation != null) {
													config2.setRestURI(config2
															.resolveVariables(
																	getServerFromUri(restURI)
																			+ restLocation,
																	true));
												}
											}

											if (config2.getXMLFilename()
													.equals(getXMLFilename())) {
												config2.loadXMLNode(node,
														filename);
											} else {
												config2.getXMLFilename();
												getXMLFilename();
												config2.loadObject();
											}

											// Elements are added whether or not their own load
											// succeeded.
											list.add(config2);
										}
									}
								}
								// Replaces the list wholesale, so elements set before the load are
								// dropped.
								field.set(this, list);
							}
						}
					}
				}
			}
			fileExists = true;
		} catch (IllegalArgumentException iae) {
			logException(Utils.valueOf("", 32 - 27), iae);
		} catch (IllegalAccessException iae) {
			logException(Utils.valueOf("", 1159 / 211), iae);
		} catch (Exception e) {
			logException(Severity.getChars(13 * 47, ""), e);
		}
		return fileExists;
	}

	/**
	 * Reads the existing file or starts an empty document, applies updateXML and writes the
	 * result, all under the shared lock; success is set only after the write completes. An
	 * exception's message is copied into the response.
	 */
	protected WMSResponse saveObjectToFile(String filename) {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			logWarn(Severity.getChars(14 - 42, "") + filename + Utils.valueOf("", 47 * 37));
			response.success = true;
			response.message = Utils.valueOf("", -26 - 15);
			return response;
		}

		try {
			Document doc = null;
			DocumentBuilderFactory factory;
			DocumentBuilder builder = null;
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			synchronized (readWriteLockObj) {
				// Starting from the existing file preserves nodes that no field maps to.
				if (new File(filename).exists()) {
					doc = getDocumentFromFile(filename);
				} else {
					doc = builder.newDocument();
				}

				if (doc != null) {
					// Writing happens only when updateXML completed without a reflection or XPath
					// error.
					if (updateXML(doc)) {
						saveDocumenttoFile(doc, filename);
						response.success = true;
						response.message = Severity.getChars(965 / 213, "");
					}
				}
			}
		} catch (Exception ex) {

			response.message = ex.getMessage();
			logException(Severity.getChars(1043 / 251, ""), ex);
		}

		return response;
	}

	/**
	 * Serializes to memory first, then rewrites the file; FileOutputStream truncates the old
	 * content when it opens.
	 */
	protected void saveDocumenttoFile(Document doc, String filename)
			throws IOException {
		// Settings: lines up to 255 characters wide, 4-space indentation and no document type
		// declaration.
		OutputFormat format = new OutputFormat();
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);

		StringWriter stringOut = new StringWriter();

		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.serialize(doc);

		// Reformatting runs before the lock is taken, so the lock is held only for the file write.
		String content = normalizeIndentation(stringOut.toString());

		synchronized (readWriteLockObj) {
			FileOutputStream fos = new FileOutputStream(filename);
			OutputStreamWriter writer = new OutputStreamWriter(fos, Utils.valueOf("", -6 - -39));
			writer.write(content);
			writer.close();
		}
	}

	/**
	 * Rewrites the serializer output line by line. The first line becomes a fixed literal, each
	 * leading indentation unit is turned into a tab, and lines containing the marker are rebuilt
	 * around their element name. Lines are joined with a system property value, and the output
	 * ends with that value.
	 */
	private final String normalizeIndentation(String content) {
		String ls = System.getProperty(Severity.getChars(135 / 40, ""));
		String[] lines = content.split("\n");
		String newContent = "";

		int i = 0;
		for (String line : lines) {
			if (i == 0) {
				newContent += Utils.valueOf("", -30 - -63);
			} else {
				String normalizedLine = line;
				int idx = line.indexOf("");
				if (idx > 0) {
					String indent = line.substring(0, idx).replace(Utils.valueOf("", 7 + 119), "\t");
					normalizedLine = indent + line.substring(idx);
					// The element name lies between the previous occurrence of another literal and
					// the marker; one specific name also gets a line break and the same
					// indentation added.
					idx = normalizedLine.indexOf(Severity.getChars(1011 / 204, ""));
					if (idx >= 0) {

						String xmlName = normalizedLine.substring(
								normalizedLine.lastIndexOf("", idx) + 1, idx);
						String[] nameParts = xmlName.split(" ");

						if (xmlName.equals(Severity.getChars(-56 - 43, ""))) {
							normalizedLine = normalizedLine.replace(""
									+ xmlName + Utils.valueOf("", 38 + 94), "" + xmlName + "" + ls
									+ indent + Utils.valueOf("", 19 * 9) + nameParts[0]
									+ "");
						} else
							normalizedLine = normalizedLine.replace(""
									+ xmlName + Severity.getChars(61 + 24, ""), "" + xmlName + Utils.valueOf("", 1408 / 241)
									+ nameParts[0] + "");
					}
				}
				newContent += normalizedLine;
			}
			newContent += ls;

			i++;
		}
		return newContent;
	}

	/**
	 * Returns true when the file exists. For a non-POST request with a missing file it also
	 * accepts a classpath resource, if that fallback is enabled. A POST never uses the fallback,
	 * so creating a file is not blocked by a bundled default.
	 */
	protected boolean exists() {
		boolean exists = false;

		try {
			synchronized (readWriteLockObj) {
				String filename = getFilename();

				if (filename != null) {
					exists = new File(filename).exists();
				}

				if (exists) {
					// A POST hitting an existing file only logs a warning here; post then answers
					// with a conflict.
					if(getRequest()!=null &&  getRequest().getMethod() == Method.POST){
						logWarn(Severity.getChars(59 * 25, "") + filename + Utils.valueOf("", 43 - 52));
					}
				} else if (!(getRequest()!=null &&  getRequest().getMethod() == Method.POST)) {
					if (this.useLocalResourceIfAvailable) {
						exists = ConfigBase.class.getResourceAsStream(Severity.getChars(542 / 102, "")+getXMLFilename()) != null;
						if (!exists) {
							logWarn(Utils.valueOf("", 50 - -32) + getXMLFilename() + Severity.getChars(-42 - -24, ""));
						}
					} else {
						logWarn(Utils.valueOf("", 220 / 39) + filename + Severity.getChars(42 - 2, ""));
					}
				}
			}
		} catch (Exception e) {
			logException(Utils.valueOf("", 83 + 68), e);
		}
		return exists;
	}

	/**
	 * Ignores serverName and delegates to exists.
	 */
	protected boolean exists(String serverName) {
		return exists();
	}

	/**
	 * Writes the selected fields into doc through their XPaths. Variables set text nodes,
	 * properties create or remove property entries, and lists rebuild their container from the
	 * current elements. Nested config fields are skipped because saveObject writes them to their
	 * own files. IllegalArgument, IllegalAccess and XPath exceptions are logged and return false;
	 * other runtime exceptions reach the caller.
	 */
	protected boolean updateXML(Document doc) {
		boolean fileUpdated = false;

		if (doc != null) {
			try {
				XMLUpdate.UpdateXMLDocument(doc, getXMLFilename());
				XPathFactory xpfactory = XPathFactory.newInstance();
				XPath xpath = xpfactory.newXPath();
				XPathExpression expr;
				Element rootNode = doc.getDocumentElement();

				Field[] fields = getDeclaredFields();
				for (Field field : fields) {
					// Requires a non-null missingVariables, so an object whose list was cleared to
					// null writes none of its fields.
					if ((saveFieldList == null || saveFieldList != null
							&& saveFieldList.contains(field.getName()))
							&& (missingVariables != null
							&& !missingVariables.contains(field.getName()))) {

						field.setAccessible(true);
						WMSXMLVariable xmlVariable = field
								.getAnnotation(WMSXMLVariable.class);
						if (xmlVariable != null) {
							Object rootObj;
							rootObj = field.get(this);

							String xpathExpression = resolveVariables(getXPath(xmlVariable));
							expr = xpath.compile(xpathExpression);

							// An empty document gets its root element named after the second piece
							// of the XPath split.
							if (rootNode == null) {
								Node newDoc = doc.createElement(xpathExpression
										.split("")[1]);
								doc.appendChild(newDoc);
								rootNode = doc.getDocumentElement();
							}

							Node fieldNode = (Node) expr.evaluate(rootNode,
									XPathConstants.NODE);
							if (fieldNode == null) {
								// For expressions starting with the marker literal, a node is
								// created only when the value is non-empty; for other expressions
								// a node is always created.
								if (xpathExpression.startsWith("")) {
									if (rootObj != null
											&& !rootObj.toString().isEmpty()) {
										fieldNode = createNewNode(doc,
												rootNode, xpathExpression);
									}
								} else {
									fieldNode = createNewNode(doc, rootNode,
											xpathExpression);
								}
							}

							if (rootObj != null && fieldNode != null) {
								String value = rootObj.toString();
								if (field.getType() == List.class
										|| field.getType() == ArrayList.class) {
									// A list's toString looks like "[a, b]", so dropping the first
									// and last character stores "a, b".
									value = value.substring(1,
											value.length() - 1);
								}
								fieldNode.setNodeValue(value);
							}

						} else if (field.getType().getAnnotation(
								WMSConfig.class) == null) {
							// Nested config types are excluded here because their content goes to
							// their own file in saveObject.
							WMSXMLProperty xmlProperty = field
									.getAnnotation(WMSXMLProperty.class);
							if (xmlProperty != null) {
								Object rootObj;
								rootObj = field.get(this);

								String root = resolveVariables(xmlProperty.root());
								String xpathExpression = root
										+ Severity.getChars(55 * 15, "");
								xpathExpression += Severity.getChars(45 * 3, "")
										+ xmlProperty.name() + Severity.getChars(25 * 47, "");
								expr = xpath.compile(xpathExpression + Utils.valueOf("", 684 / 134));

								// For an empty document, the properties path is created first and
								// its topmost ancestor becomes the document root.
								if (rootNode == null) {
									Node newDoc = createNewNode(doc,
											rootNode, xmlProperty.root()).getParentNode();
									while (newDoc.getParentNode() != null) {
										newDoc = newDoc.getParentNode();
									}
									doc.appendChild(newDoc);
									rootNode = doc.getDocumentElement();
								}

								Node fieldNode = (Node) expr.evaluate(
										rootNode, XPathConstants.NODE);
								// A missing property is created with a type name chosen from the
								// field's type, and any other type gets the default literal.
								if (fieldNode == null) {
									String type = Severity.getChars(32 - -46, "");
									if (field.getType() == int.class)
										type = Utils.valueOf("", 595 / 143);
									else if (field.getType() == String.class)
										type = Severity.getChars(890 / 247, "");
									else if (field.getType() == boolean.class)
										type = Severity.getChars(1323 / 247, "");
									else if (field.getType() == long.class)
										type = Severity.getChars(629 / 111, "");
									else if (field.getType() == double.class)
										type = Severity.getChars(605 / 155, "");

									fieldNode = createNewProperty(doc,
											rootNode, xmlProperty, type);
								}

								if (rootObj != null) {
									if (rootObj.toString().equals(
											xmlProperty.defaultValue())) {
										// a default value removes the whole property
										fieldNode = fieldNode
												.getParentNode();
										// The text node's parent is the value element and its
										// parent the property element, so two hops reach the
										// element that gets removed together with its preceding
										// whitespace.
										fieldNode = fieldNode
												.getParentNode();
										Node propertiesNode = fieldNode
												.getParentNode();
										Node previousSibling = fieldNode
												.getPreviousSibling();
										if (previousSibling != null
												&& previousSibling
														.getNodeType() == Node.TEXT_NODE) {
											if (previousSibling
													.getNodeValue().trim()
													.length() == 0)
												propertiesNode
														.removeChild(previousSibling);
										}
										propertiesNode
												.removeChild(fieldNode);

									} else
										fieldNode.setNodeValue(rootObj
												.toString());
								}
							} else {
								WMSXMLList xmlList = field
										.getAnnotation(WMSXMLList.class);
								// Lists without an XPath are not written at all, so existing XML
								// for them remains.
								if (xmlList != null
										&& !xmlList.xpath().isEmpty()) {
									expr = xpath
											.compile(resolveVariables(xmlList
													.xpath()));
									Node fieldNode = (Node) expr.evaluate(
											rootNode, XPathConstants.NODE);

									List<Node> nodes = new ArrayList<Node>();
									// Detaching every child first means any child that no current
									// element claims is dropped, which is how removing an element
									// from the list deletes it from the file.
									if (fieldNode != null) {
										nodes = removeChildNodes(
												fieldNode, false);
									}

									List<ConfigBase> xmlListObj;
									xmlListObj = ((List<ConfigBase>) field
											.get(this));
									if (xmlListObj != null) {
										for (ConfigBase cb : xmlListObj) {
											WMSConfig scopeWMSConfig = cb.getClass().getAnnotation(WMSConfig.class);
											if(scopeWMSConfig!=null){
												// Elements without their own restLocation inherit
												// the parent's variables before filling their own.
												if (scopeWMSConfig
														.restLocation().isEmpty()) {
													cb.stringKeyMap.putAll(stringKeyMap);
												}
												cb.fillStringKeyMap();
											}

											// Reattaches the old XML of the element whose key
											// matches; new elements have no match and create their
											// nodes through their own updateXML call below.
											Node node = getNode(nodes, xmlList.keyxpath(),cb.getStringVariable(xmlList.keyName()));

											if (node != null) {
												fieldNode.appendChild(node);
											}
											if (saveFieldList != null) {
												for (String s : saveFieldList) {
													// An entry made of the field name, one character and
													// a rest passes the rest to each element, so a
													// selection on the list narrows down to fields
													// inside its elements.
													if (s.startsWith(field
															.getName() + ""))
														cb.addToSaveFieldList(s.substring(field.getName().length() + 1));
												}
											}
											cb.updateXML(doc);
										}
									}
								}
							}
						}
					}
				}

				fileUpdated = true;
			} catch (IllegalArgumentException iae) {
				logException(Utils.valueOf("", -15 - -10), iae);
			} catch (IllegalAccessException iae) {
				logException(Severity.getChars(45 * 17, ""), iae);
			} catch (XPathExpressionException xpee) {
				logException(Severity.getChars(13 - 9, ""), xpee);
			}
		}

		return fileUpdated;
	}

	/**
	 * Detaches every child, including whitespace text nodes, and returns their deep clones in
	 * document order; whitespace-only text just before a child is dropped without being returned.
	 * The NodeList is live, so its length shrinks with each removal and the loop ends when the
	 * node is empty.
	 */
	public static List<Node> removeChildNodes(Node node, boolean withDescendant) {

		List<Node> nodes = new ArrayList<Node>();
		NodeList children = node.getChildNodes();
		int totalChildNodes = children.getLength();
		while (children.getLength() > 0) {
			Node child = children.item(0);

			// With withDescendant the grandchildren are removed before cloning, so the clones come
			// back without their subtrees.
			if (withDescendant && child.hasChildNodes()) {
				removeChildNodes(child, withDescendant);
			}
			Node previousSibling = child.getPreviousSibling();
			if (previousSibling != null) {
				if (previousSibling.getNodeType() == Node.TEXT_NODE) {
					if (previousSibling.getNodeValue().trim().length() == 0)
						node.removeChild(previousSibling);
				}
			}

			node.removeChild(child);
			nodes.add(child.cloneNode(true));
		}

		return nodes;
	}

	/**
	 * Returns the first node whose child named by the last step of keyxpath equals matchValue, or
	 * null. For keyxpath "a/b/name" the step tested is "name". An expression that fails to compile
	 * or evaluate is logged and null is returned.
	 */
	public Node getNode(List<Node> nodes, String keyxpath,
			String matchValue) {
		Node resultNode = null;

		XPathFactory xpfactory = XPathFactory.newInstance();
		XPath xpath = xpfactory.newXPath();
		String matchField = keyxpath.substring(keyxpath.lastIndexOf('/') + 1);
		try {

			for (Node node : nodes) {
				// Text nodes in the list always evaluate to false, so only elements can match.
				boolean matched = ((Boolean) xpath.evaluate(matchField + Utils.valueOf("", -51 - 14)
						+ matchValue + "", (Object) node, XPathConstants.BOOLEAN)).booleanValue();

				if (matched) {
					resultNode = node;
					break;
				}
			}
		} catch (XPathExpressionException xpee) {
			logException(Utils.valueOf("", 66 + 64), xpee);
		}
		return resultNode;
	}

	public static boolean removeXPath(String filename, String xpathExpression) {
		try {
			Document doc = null;
			synchronized (readWriteLockObj) {
				if (new File(filename).exists()) {
					doc = getDocumentFromFile(filename);
					if (doc != null) {
						XPathFactory xpfactory = XPathFactory.newInstance();
						XPath xpath = xpfactory.newXPath();
						Element rootNode = doc.getDocumentElement();

						XPathExpression expr = xpath.compile(xpathExpression);
						NodeList nodeList = (NodeList) expr.evaluate(rootNode,
								XPathConstants.NODESET);
					}
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Creates a property entry for the annotation's root and name and returns the empty text node
	 * that will hold the value.
	 */
	protected Node createNewProperty(Document doc, Element rootNode,
			WMSXMLProperty xmlProperty, String type) {
		return createNewProperty(doc, rootNode, xmlProperty.root(),
				xmlProperty.name(), type);
	}

	protected Node createNewProperty(Document doc, Element rootNode,
			String root, String name, String type) {
		Node returnNode = null;
		try {
			XPathFactory xpfactory = XPathFactory.newInstance();
			XPath xpath = xpfactory.newXPath();
			String xpathExpression;
			XPathExpression expr;

			Node propertiesNode;
			xpathExpression = root + Utils.valueOf("", 625 / 157);
			xpathExpression += Severity.getChars(53 * 13, "") + name + Utils.valueOf("", 102 - 15);
			expr = xpath.compile(resolveVariables(xpathExpression + Utils.valueOf("", 8 + 26)));

			propertiesNode = (Node) expr.evaluate(rootNode,
					XPathConstants.NODE);

			// When the value element exists already but has no text, a new empty text node is
			// added to it and returned.
			if (propertiesNode != null) {
				returnNode = doc.createTextNode("");
				propertiesNode.appendChild(returnNode);

			} else {
				xpathExpression = resolveVariables(root
						+ Severity.getChars(111 + 61, ""));
				propertiesNode = (Node) xpath.compile(xpathExpression).evaluate(
						rootNode, XPathConstants.NODE);
				// The properties container is created along its whole path when it does not exist
				// yet.
				if (propertiesNode == null) {
					propertiesNode = createNewNode(doc, rootNode,
							xpathExpression);
				}
				// The new entry gets three children: the name text, an empty text node inside the
				// second element that is returned, and the type text.
				Node propertyNode = doc.createElement(Utils.valueOf("", 5 * 23));

				Node nameNode = doc.createElement(Utils.valueOf("", 78 + 26));
				nameNode.appendChild(doc.createTextNode(name));
				propertyNode.appendChild(nameNode);

				// the returned empty text node receives the value later
				Node valueNode = doc.createElement(Severity.getChars(70 - 11, ""));
				returnNode = doc.createTextNode("");
				valueNode.appendChild(returnNode);
				propertyNode.appendChild(valueNode);

				Node typeNode = doc.createElement(Utils.valueOf("", 27 * 3));
				typeNode.appendChild(doc.createTextNode(type));
				propertyNode.appendChild(typeNode);

				propertiesNode.appendChild(propertyNode);
			}
		} catch (XPathExpressionException xpee) {
			logException(Utils.valueOf("", 1018 / 155), xpee);
		}
		return returnNode;

	}

	/**
	 * Finds the node for an XPath, or creates it by recursing on the parent path and adding an
	 * attribute, a text node or an element for the last step. Returns null for an empty
	 * expression, or when an XPath error is logged.
	 */
	protected Node createNewNode(Document doc, Element rootNode,
			String xpathExpression) {
		Node newNode = null;

		try {
			if (xpathExpression.length() == 0)
				return newNode;

			XPathFactory xpfactory = XPathFactory.newInstance();
			XPath xpath = xpfactory.newXPath();
			XPathExpression expr;

			expr = xpath.compile(xpathExpression);

			Node existingNode = null;
			if (rootNode != null) {
				existingNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
			}

			if (existingNode == null) {
				String newNodeName;
				String[] attributes = null;
				int parentSlashIndex = xpathExpression.lastIndexOf("");
				int attribSlash = xpathExpression.lastIndexOf("");
				int tryIndex = 0;
				if(attribSlash>0){
					tryIndex = xpathExpression.lastIndexOf("",attribSlash-1);
				}
				// When the last step's predicate itself contains a separator, the split point
				// moves one step further left so that the predicate stays with its step.
				if (tryIndex < parentSlashIndex && parentSlashIndex < attribSlash) {
					parentSlashIndex = xpathExpression.lastIndexOf("", parentSlashIndex - 1);
				}
				// A single-step expression becomes an attribute on rootNode or an element under
				// the document's first child.
				if (parentSlashIndex < 0) {
					Node newDoc = null;
					if (xpathExpression.startsWith("")) {
						newDoc = doc.createAttribute(xpathExpression
								.substring(1));
						((Element) rootNode).setAttributeNode((Attr) newDoc);
					} else {
						newNodeName = xpathExpression;
						if (newNodeName.contains(""))
							newNodeName = newNodeName.substring(0, newNodeName.indexOf(""));

						newDoc = doc.createElement(newNodeName);
						doc.getFirstChild().appendChild(newDoc);
					}

					newNode = newDoc;
				} else {
					String leftXpath = xpathExpression.substring(0,parentSlashIndex);
					String rightPart = xpathExpression.substring(parentSlashIndex + 1);
					newNodeName = rightPart;
					// The predicate is split into name=value pairs, which are added further down.
					if(rightPart.contains("")){
						String rightPartAttribs = rightPart.substring(rightPart.indexOf("")+1, rightPart.lastIndexOf(""));
						attributes = rightPartAttribs.split(Severity.getChars(28 - 22, ""));
						newNodeName = rightPart.substring(0,rightPart.indexOf(""));
					}

					Node leftNode = createNewNode(doc, rootNode, leftXpath);
					expr.evaluate(rootNode, XPathConstants.NODE);

					if (newNodeName.startsWith("")) {
						Node newAtt = doc.createAttribute(newNodeName.substring(1));
						leftNode.getAttributes().setNamedItem(newAtt);
						newNode = newAtt;
					} else {
						if (rootNode != null) {
							// Creating the parent path may already have produced the target, so
							// the full expression is tried again before a new node is made.
							newNode = (Node) xpath.compile(xpathExpression).evaluate(rootNode, XPathConstants.NODE);
							if (newNode == null) { // else the node exists already
								if (newNodeName
										.endsWith(Severity.getChars(767 / 200, ""))) {
									newNode = doc
											.createTextNode((String) "");
								} else {
									newNode = doc.createElement((String) newNodeName);
								}
							}
						} else {
							if (newNodeName.endsWith(Utils.valueOf("", 98 + 1))) {
								newNode = doc.createTextNode((String) "");
							} else {
								newNode = doc.createElement((String) newNodeName);
							}
						}

						if(attributes != null){
							for(int i=0;i<attributes.length;i++){
								String[] nameValuePair = attributes[i].split("");
								if(nameValuePair.length > 1){
									String attribName = nameValuePair[0].trim();
									// Each pair becomes a child element named by its name and
									// holding its value as text, so a later evaluation of the same
									// predicate can find the node.
									String attribValue = (attributes[i].substring(attributes[i].indexOf('=')+1)).trim();
									attribValue = attribValue.replace("", "");
									Element attributedNode =  doc.createElement(attribName);
									attributedNode.appendChild(doc.createTextNode(attribValue));
									newNode.appendChild(attributedNode);
								}
							}
						}

						// With no parent node the new node stays unattached.
						if (leftNode != null) {
							leftNode.appendChild(newNode);
						}
					}
				}
			} else {
				newNode = existingNode;
			}

		} catch (XPathExpressionException xpee) {
			logException(Severity.getChars(749 / 148, ""), xpee);
		}

		return newNode;
	}

	/**
	 * Removes the first node matching the resolved XPath, together with whitespace text just
	 * before it, and rewrites the file; true only when a node was removed and the file written.
	 */
	public boolean removeNode(String xpathExpression){
		boolean fileUpdated = false;

		Document doc = null;
		try {
			String filename = getFilename();
			synchronized (readWriteLockObj) {
				if (new File(filename).exists()) {
					doc = getDocumentFromFile(filename);
					if (doc != null) {
						XPathFactory xpfactory = XPathFactory.newInstance();
						XPath xpath = xpfactory.newXPath();
						Element rootNode = doc.getDocumentElement();

						XPathExpression expr = xpath.compile(resolveVariables(xpathExpression));

						Node fieldNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
						if (fieldNode != null) {
							Node parentNode = fieldNode.getParentNode();
							Node previousSibling = fieldNode.getPreviousSibling();
							if (previousSibling != null) {
								if (previousSibling.getNodeType() == Node.TEXT_NODE) {
									if (previousSibling.getNodeValue().trim().length() == 0)
										parentNode.removeChild(previousSibling);
								}
							}
							parentNode.removeChild(fieldNode);
							saveDocumenttoFile(doc, filename);
							fileUpdated = true;
						}
					}
				}
			}
		} catch (XPathExpressionException xpee) {
			logException(Utils.valueOf("", 6 - 25), xpee);
		} catch (ParserConfigurationException e) {
			logException(Severity.getChars(17 * 25, ""), e);
		} catch (SAXException e) {
			logException(Severity.getChars(-29 - -28, ""), e);
		} catch (IOException e) {
			logException(Severity.getChars(39 * 31, ""), e);
		} catch (TransformerFactoryConfigurationError e) {
			logWarn(Utils.valueOf("", 645 / 134), e);
		}

		return fileUpdated;
	}

	public String getChildRestName() {
		return Utils.valueOf("", -3 - -30);
	}

	/**
	 * Deserializes a request or response body by its exact media type. Any type other than JSON
	 * and XML logs a warning and returns null.
	 */
	public static ConfigBase getObject(Representation entity, Class<?> valueType) throws IOException {
		ConfigBase value = null;

		if (entity.getMediaType().equals(MediaType.APPLICATION_JSON)) {
			value = (ConfigBase) new JacksonRepresentation(entity, valueType)
					.getObject();
			// Field values arrive only after construction, so subConstructor runs again to derive
			// child URIs and maps from them.
			value.subConstructor(true);
		} else if (entity.getMediaType().equals(MediaType.APPLICATION_XML)) {
			XstreamRepresentation xmlRep = new XstreamRepresentation(entity, valueType);
			// The type restriction is applied before getObject reads the body.
			restrictXStreamTypes(xmlRep.getXstream(), valueType);
			value = (ConfigBase) xmlRep.getObject();
			value.subConstructor(true);
		} else {
			logWarn(Utils.valueOf("", 17 * 9) + entity.getMediaType() + "");
			return null;
		}

		// Afterwards the map is refilled from restLocation and the deserialized restURI, so URI
		// values override registered field values.
		WMSConfig wmsConfig = value.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {
			value.fillStringKeyMap(wmsConfig.restLocation());
		}
		return value;
	}

	/**
	 * Starts from no permitted types and then allows null, primitives, arrays, String, any
	 * Collection or Map type, any subtype of the target class and every class in this package and
	 * its subpackages; XStream's "**" wildcard spans subpackages.
	 */
	private static void restrictXStreamTypes(XStream xstream, Class<?> valueType) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(valueType);
		xstream.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
	}

	/**
	 * Fetches and deserializes one object with GET. An exact ResourceException propagates, while
	 * any other failure is logged with the HTTP status and yields null.
	 */
	public static ConfigBase getObjectFromREST(String url, Class<?> valueType, WMSClientSecurity clientSecurity)
			throws ResourceException {
		ConfigBase obj = null;
		WMSClientResource client = null;
		int status = 0;

		// The server URL is prepended only when the URL does not start with the literal and
		// clientSecurity supplies a server URL.
		if (!(url.toLowerCase().startsWith(Utils.valueOf("", 57 * 59)) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			url = clientSecurity.getServerURL() + url;
		}

		try {
			// URLs that already carry the media-type marker are used as they are; otherwise the
			// default media type is appended with one of two joiners.
			if (url.contains(Severity.getChars(5 * 11, "")))
				client = new WMSClientResource(url, clientSecurity);
			else if (url.contains(""))
				client = new WMSClientResource(url+Severity.getChars(-25 - 40, "")+ConfigBase.defaultMediaType, clientSecurity);
			else{
				client = new WMSClientResource(
						url+ Severity.getChars(13 + 83, "") + ConfigBase.defaultMediaType, clientSecurity);
			}
			Representation rep = client.get();
			obj = getObject(rep, valueType);
		} catch (Exception ex) {
			if (client != null && client.getStatus() != null) {
				status = client.getStatus().getCode();
			}
			// Only the exact class is rethrown, so subclasses of ResourceException are logged and
			// end as null.
			if (ex.getClass() == ResourceException.class) {
				ResourceException rex = (ResourceException) ex;
				throw rex;
			}
			logExceptionStatic(valueType.getName() + Severity.getChars(13 * 59, "") + url + Utils.valueOf("", 611 / 172) + status, ex);
		}

		if (obj == null) {
			if (client != null && client.getStatus() != null) {
				status = client.getStatus().getCode();
			}
			logWarn(valueType.getName() + Severity.getChars(-50 - -25, "") + url + Utils.valueOf("", 41 * 23) + status + Utils.valueOf("", 37 - -58));
		}

		return obj;
	}

	/**
	 * Like getObjectFromREST, but returns a WMSResponse and never throws; it is null on failure or
	 * on an unsupported response media type.
	 */
	public static WMSResponse callActionFromREST(String url, WMSClientSecurity clientSecurity) {
		WMSResponse obj = null;
		WMSClientResource client = null;

		if (!(url.toLowerCase().startsWith(Utils.valueOf("", 96 - 46)) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			url = clientSecurity.getServerURL() + url;
		}

		try {
			if (url.contains(Severity.getChars(551 / 144, "")))
				client = new WMSClientResource(url, clientSecurity);
			else if (url.contains(""))
				client = new WMSClientResource(url + Severity.getChars(25 * 37, "")
						+ ConfigBase.defaultMediaType, clientSecurity);
			else
				client = new WMSClientResource(
						url+ Severity.getChars(66 + 25, "")+ ConfigBase.defaultMediaType, clientSecurity);
			Representation rep = client.get();
			if (rep != null) {
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
					obj = (WMSResponse) new XstreamRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				} else if (rep.getMediaType()
						.equals(MediaType.APPLICATION_JSON)) {
					obj = (WMSResponse) new JacksonRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				}
			}
		} catch (Exception ex) {
			logExceptionStatic(Severity.getChars(59 * 13, ""), ex);
		}

		return obj;
	}

	/**
	 * Sends this object with PUT to its own restURI and parses the WMSResponse. restURI must be
	 * set, because it is read before any check.
	 */
	public WMSResponse putObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {
		WMSResponse obj = new WMSResponse();
		WMSClientResource client = null;

		String uri = restURI;

		if (!(uri.toLowerCase().startsWith(Severity.getChars(58 - 55, "")) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			uri = clientSecurity.getServerURL() + uri;
		}

		if (uri.contains(Utils.valueOf("", 41 + 113)))
			client = new WMSClientResource(uri, clientSecurity);
		else if (uri.contains(""))
			client = new WMSClientResource(uri + Severity.getChars(60 - 31, "") + ConfigBase.defaultMediaType, clientSecurity);
		else
			client = new WMSClientResource(
					uri + Utils.valueOf("", -62 - -14) + ConfigBase.defaultMediaType, clientSecurity);
		try {
			Representation rep = client.put(this);
			if (rep != null) {
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
					obj = (WMSResponse) new XstreamRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				} else if (rep.getMediaType()
						.equals(MediaType.APPLICATION_JSON)) {
					obj = (WMSResponse) new JacksonRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				}
			}
		} catch (ResourceException e) {
			// The server's error body is parsed into currentException before the exception is
			// rethrown, so callers can read field errors afterwards.
			Representation repException = client.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				currentException.setXML(repException.getText());
			} catch (IOException e2) {
			}
			throw e;
		} catch (IOException ex) {
			// IOException does not propagate; it ends up in the returned message.
			obj.message = ex.toString();
			logException(Utils.valueOf("", 49 * 19), ex);
		}

		return obj;
	}

	/**
	 * POSTs to the parent collection, meaning restURI cut at its last separator, with the query
	 * part put back on.
	 */
	public WMSResponse postObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {
		String uri = restURI;

		if (!(uri.toLowerCase().startsWith(Severity.getChars(43 * 51, "")) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			uri = clientSecurity.getServerURL() + uri;
		}

		String query = "";
		if (uri.contains("")) {
			query = uri.substring(uri.indexOf(""));
		}

		String parentUrl = getParentUrl(uri)+ query;
		return postObjectToREST(parentUrl, clientSecurity);
	}
	
	/**
	 * Everything before the last occurrence of the literal; the URI must contain it, otherwise
	 * substring throws.
	 */
	protected String getParentUrl(String uri) {
		return uri.substring(0, uri.lastIndexOf(""));		
	}

	/**
	 * Validates locally with a null context, so no messages are recorded. An invalid object is
	 * never sent, and the response gets a fixed message instead.
	 */
	public WMSResponse postObjectToREST(String url, WMSClientSecurity clientSecurity) throws ResourceException {
		WMSResponse obj = new WMSResponse();
		WMSClientResource client = null;

		if (!(url.toLowerCase().startsWith(Severity.getChars(1311 / 192, "")) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			url = clientSecurity.getServerURL() + url;
		}

		if (isValid(null)) {
			try {
				if (url.contains(Utils.valueOf("", 21 - 57)))
					client = new WMSClientResource(url, clientSecurity);
				else if (url.contains(""))
					client = new WMSClientResource(url + Utils.valueOf("", 122 + 121) + ConfigBase.defaultMediaType, clientSecurity);
				else
					client = new WMSClientResource(
							url + Severity.getChars(937 / 184, "") + ConfigBase.defaultMediaType, clientSecurity);
				Representation rep = client.post(this);
				if (rep != null) {
					if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
						obj = (WMSResponse) new XstreamRepresentation<WMSResponse>(
								rep, WMSResponse.class).getObject();
					} else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON)) {
						obj = (WMSResponse) new JacksonRepresentation<WMSResponse>(
								rep, WMSResponse.class).getObject();
					}
				}
			} catch (ResourceException e) {
				Representation repException = client.getResponseEntity();
				try {
					currentException = new ConfigBaseException();
					currentException.setXML(repException.getText());
				} catch (IOException e2) {
				}
				throw e;
			} catch (IOException e) {
				obj.message = e.getMessage();
				logException(Utils.valueOf("", 325 / 66), e);
			}
		} else {
			obj.message = Severity.getChars(1018 / 226, "");
		}

		return obj;
	}

	/**
	 * Sends DELETE to restURI. When the error response has no body, the exception message is
	 * parsed instead.
	 */
	public WMSResponse deleteObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {
		WMSResponse obj = new WMSResponse();
		WMSClientResource client = null;

		String uri = restURI;

		if (!(uri.toLowerCase().startsWith(Severity.getChars(27 * 23, "")) || clientSecurity == null || clientSecurity.getServerURL() == null)) {
			uri = clientSecurity.getServerURL() + uri;
		}

		try {
			if (uri.contains(Utils.valueOf("", -50 - 32)))
				client = new WMSClientResource(uri, clientSecurity);
			else if (uri.contains(""))
				client = new WMSClientResource(uri + Utils.valueOf("", 74 + 8) + ConfigBase.defaultMediaType, clientSecurity);
			else
				client = new WMSClientResource(
						uri + Severity.getChars(-53 - -25, "") + ConfigBase.defaultMediaType, clientSecurity);

			Representation rep = client.delete();
			if (rep != null) {
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
					obj = (WMSResponse) new XstreamRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				} else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON)) {
					obj = (WMSResponse) new JacksonRepresentation<WMSResponse>(
							rep, WMSResponse.class).getObject();
				}
			}
		} catch (ResourceException e) {
			Representation repException = client.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				if (repException != null)
					currentException.setXML(repException.getText());
				else
					currentException.setXML(e.getMessage());
			} catch (IOException e2) {
			}
			throw e;
		} catch (IOException ex) {
			obj.message = ex.getMessage();
			logException(Severity.getChars(119 - 25, ""), ex);
		}

		return obj;
	}

	/**
	 * Keeping a copy lets getStatus report the status even when the inherited getter returns null.
	 */
	@Override
	public void setStatus(Status status) {
		this.fallbackStatus = status;
		super.setStatus(status);
	}

	@Override
	public Status getStatus() {
		if (super.getStatus() == null)
			return fallbackStatus;
		return super.getStatus();
	}

	public Representation get() {
		return get(getRequest());
	}

	/**
	 * Serves GET with a fresh instance of the concrete class, so the routed resource itself is
	 * never loaded. Status starts at 400 and only a successful load with a negotiated type turns
	 * it into 200. A failed load gives 404, and an unexpected exception gives 500.
	 */
	public Representation get(Request request) {
		logDebug(Utils.valueOf("", 37 * 9) + request.getResourceRef().toString());

		WMSConfig wmsConfig = null;
		if ((wmsConfig = this.getClass().getAnnotation(WMSConfig.class)) != null) {
			wmsConfig.restVerbs();
			// Classes whose WMSConfig verbs lack this verb answer 405 without touching any file.
			if (!wmsConfig.restVerbs().contains(Severity.getChars(276 / 59, ""))) {
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.valueOf("", 51 * 17) + request.getResourceRef().toString());
				return null;
			}
		}

		Representation rep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		restletUser = request.getClientInfo().getUser();
		try {
			ConfigBase configobj = (ConfigBase) this.getClass().newInstance();
			configobj.restletUser = this.restletUser;
			// The copy carries the variables doInit took from the request, which loadObject needs
			// to resolve the file name.
			configobj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			configobj.setRestURI(request.getResourceRef().toString());
			if(request.getResourceRef().getQuery()!=null)
				configobj.setQueryParam(request.getResourceRef().getQuery(true));
			configobj.setFieldsFromKeyMap();
			boolean objLoaded = configobj.loadObject();

			if (objLoaded) {
				MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				// getPreferredMediaType returns an entry of supportedMediaTypes, which holds
				// exactly these constants, so comparing with == works; null or anything else gets
				// 415.
				if (mediaType == MediaType.APPLICATION_XML
						|| mediaType == MediaType.TEXT_XML) {
					rep = new XstreamRepresentation<ConfigBase>(configobj);
					XStream xstream = ((XstreamRepresentation<ConfigBase>) rep).getXstream();

					fixXStream(xstream);
					setStatus(Status.SUCCESS_OK);
				} else if (mediaType == MediaType.APPLICATION_JSON) {
					rep = new JacksonRepresentation<ConfigBase>(configobj);
					setStatus(Status.SUCCESS_OK);
				} else {
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.valueOf("", 53 * 31)
							+ request.getOriginalRef().toString());
				}
			} else {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.valueOf("", 15 * 55) + request.getResourceRef().toString());
			}
		} catch (InstantiationException e) {
			logException(Utils.valueOf("", 1042 / 201), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (IllegalAccessException e) {
			logException(Severity.getChars(881 / 250, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (Exception ex) {
			logException(Utils.valueOf("", 97 - 27), ex);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		return rep;
	}

	public Representation put(Representation entity) {
		return put(entity, getRequest());
	}

	/**
	 * Updates an existing configuration from the body. The parsed object gets a URI and variables
	 * from the request if it lacks them, must already exist (else 404), and is saved. Validation
	 * failures return the error XML with 400. The 200 status only says a response object exists;
	 * its success flag travels in the body.
	 */
	public Representation put(Representation entity, Request request) {
		logDebug(Utils.valueOf("", 1037 / 197) + request.getResourceRef().toString());
		WMSConfig wmsConfig = null;
		if ((wmsConfig = this.getClass().getAnnotation(WMSConfig.class)) != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Severity.getChars(-55 - -40, ""))) {
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.valueOf("", 43 * 15) + request.getResourceRef().toString());
				return null;
			}
		}

		// Replaces the map doInit installed, so anything stored during initialization is
		// discarded.
		userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		restletUser = request.getClientInfo().getUser();

		try {
			// A body of an unsupported type yields null here and ends as 404.
			ConfigBase configobj = getObject(entity, this.getClass());
			if (configobj != null) {
				configobj.restletUser = restletUser;

				if (configobj.getRestURI() == null
						|| configobj.getRestURI().isEmpty()) {
					configobj.setRestURI(request.getResourceRef().toString());
					configobj.fillStringKeyMap();
				}

				// Registered fields are set from the variables before exists, since the file name
				// may depend on them.
				configobj.setFieldsFromKeyMap();
				if (configobj.exists(Utils.valueOf("", 41 * 23))) {
					WMSResponse wmsResponse = configobj.saveObject();
					if (wmsResponse != null) {
						MediaType mediaType = request.getClientInfo()
								.getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML
								|| mediaType == MediaType.TEXT_XML) {
							rep = new XstreamRepresentation<WMSResponse>(
									wmsResponse);
							fixXStream(((XstreamRepresentation<WMSResponse>) rep)
									.getXstream());
							setStatus(Status.SUCCESS_OK);
						} else if (mediaType == MediaType.APPLICATION_JSON) {
							rep = new JacksonRepresentation<WMSResponse>(
									wmsResponse);
							setStatus(Status.SUCCESS_OK);
						} else {
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Utils.valueOf("", 57 - -6)
									+ mediaType.toString() + Utils.valueOf("", 561 / 122)
									+ request.getResourceRef().toString());
						}
					} else {
						setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Severity.getChars(9 * 25, "")
								+ request.getResourceRef().toString());
					}
				} else {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Utils.valueOf("", 98 + 96)
							+ request.getResourceRef().toString());
				}
			} else {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.getChars(607 / 191, "")
						+ request.getResourceRef().toString());
			}
		} catch (ConfigBaseException e) {
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.getChars(1236 / 182, "")
					+ request.getResourceRef().toString());
		} catch (IOException e) {
			logException(Severity.getChars(5 * 55, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (Exception ex) {
			logException(Severity.getChars(81 + 119, ""), ex);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		// Cleanup runs on every path that got past the verb check, because all exceptions are
		// caught above.
		userThreadLocal.remove();
		return rep;
	}

	public Representation post(Representation entity) {
		return post(entity, getRequest());
	}

	/**
	 * Creates a new configuration: the file must not exist yet (else 409), and saveNewObject
	 * validates and writes it with 201. A body that fails to parse leaves the preset 400.
	 */
	public Representation post(Representation entity, Request request) {
		logDebug(Utils.valueOf("", 61 * 25) + request.getResourceRef().toString());

		WMSConfig wmsConfig = null;
		if ((wmsConfig = this.getClass().getAnnotation(WMSConfig.class)) != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Utils.valueOf("", 1386 / 227))) {
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.getChars(27 * 23, "") + request.getResourceRef().toString());
				return null;
			}
		}

		userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		restletUser = request.getClientInfo().getUser();

		try {
			ConfigBase configobj = getObject(entity, this.getClass());

			if (configobj != null) {
				configobj.restletUser = restletUser;
				if (configobj.getRestURI() == null
						|| configobj.getRestURI().isEmpty()) {
					configobj.setRestURI(request.getResourceRef().toString());
					configobj.fillStringKeyMap();
				}

				configobj.setFieldsFromKeyMap();
				// Setting the request lets exists recognise the POST and skip the classpath
				// fallback.
				configobj.setRequest(request);
				if (!configobj.exists(Utils.valueOf("", 120 + 89))) {
					configobj.setFieldsFromKeyMap();
					WMSResponse wmsResponse = configobj.saveNewObject();
					if (wmsResponse != null) {
						MediaType mediaType = request.getClientInfo()
								.getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML
								|| mediaType == MediaType.TEXT_XML) {
							rep = new XstreamRepresentation<WMSResponse>(
									wmsResponse);
							fixXStream(((XstreamRepresentation<WMSResponse>) rep)
									.getXstream());
							setStatus(Status.SUCCESS_CREATED);
						} else if (mediaType == MediaType.APPLICATION_JSON) {
							rep = new JacksonRepresentation<WMSResponse>(
									wmsResponse);
							setStatus(Status.SUCCESS_CREATED);
						} else {
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.getChars(1278 / 185, "")
									+ mediaType.toString() + Severity.getChars(-43 - -24, "")
									+ request.getResourceRef().toString());
						}
					} else {

						// A null response only logs a warning and leaves the preset 400 status.
						logWarn(Utils.valueOf("", 102 + 113)
								+ request.getResourceRef().toString());
					}
				} else {
					setStatus(Status.CLIENT_ERROR_CONFLICT);
					logWarn(Severity.getChars(33 * 31, "")
							+ request.getResourceRef().toString());
				}
			}
		} catch (IOException e) {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Utils.valueOf("", 20 - 29), e);
		} catch (ConfigBaseException e) {
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.getChars(12 - 14, "")
					+ request.getResourceRef().toString());
		} catch (Exception ex) {
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.valueOf("", 1060 / 249), ex);
		}

		userThreadLocal.remove();
		return rep;
	}

	public Representation delete() {
		return delete(getRequest());
	}

	/**
	 * Checks existence with a fresh instance built from the request URI, then deletes through this
	 * resource, whose variables doInit filled. A missing file answers 404 and any exception 500.
	 */
	public Representation delete(Request request) {
		logDebug(Severity.getChars(234 / 59, "")
				+ request.getResourceRef().toString());

		WMSConfig wmsConfig = null;
		if ((wmsConfig = this.getClass().getAnnotation(WMSConfig.class)) != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Utils.valueOf("", -54 - 32))) {
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.getChars(19 * 61, "") + request.getResourceRef().toString());
				return null;
			}
		}

		userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		restletUser = request.getClientInfo().getUser();
		try {
			ConfigBase configobj = (ConfigBase) this.getClass().newInstance();
			configobj.restletUser = this.restletUser;
			configobj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			configobj.setRestURI(request.getResourceRef().toString());
			configobj.setFieldsFromKeyMap();

			if (configobj.exists()) {
				// Taking the resolved URI and setting fields from this resource's own map make
				// getFilename in deleteObject point at the same file the check found.
				this.restURI = configobj.restURI;
				this.setFieldsFromKeyMap();
				WMSResponse wmsResponse = this.deleteObject();
				if (wmsResponse != null) {
					MediaType mediaType = request.getClientInfo()
							.getPreferredMediaType(supportedMediaTypes);
					if (mediaType == MediaType.APPLICATION_XML
							|| mediaType == MediaType.TEXT_XML) {
						rep = new XstreamRepresentation<WMSResponse>(
								wmsResponse);
						fixXStream(((XstreamRepresentation<WMSResponse>) rep)
								.getXstream());
						setStatus(Status.SUCCESS_OK);
					} else if (mediaType == MediaType.APPLICATION_JSON) {
						rep = new JacksonRepresentation<WMSResponse>(
								wmsResponse);
						setStatus(Status.SUCCESS_OK);
					} else {
						setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Utils.valueOf("", 993 / 213)
								+ mediaType.toString() + Utils.valueOf("", 119 - 17)
								+ request.getResourceRef().toString());
					}
				} else {
					logWarn(Severity.getChars(1222 / 238, "")
							+ request.getResourceRef().toString());
				}
			} else {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.valueOf("", 63 - 52)
						+ request.getResourceRef().toString());
			}
		} catch (Exception e) {
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.valueOf("", 254 / 48), e);
		}

		userThreadLocal.remove();
		return rep;
	}

	/**
	 * Copies a file or a directory tree recursively. mkdir creates only one level, so the target's
	 * parent must exist, and existing target files are overwritten.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists())
				targetLocation.mkdir();

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(
						targetLocation, children[i]));
			}
		} else {
			copyFile(new FileInputStream(sourceLocation),
					new FileOutputStream(targetLocation));
		}
	}
}
