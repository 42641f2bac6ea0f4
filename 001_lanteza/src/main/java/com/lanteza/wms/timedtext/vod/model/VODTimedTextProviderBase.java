/*
 * Shared base for video-on-demand timed-text providers. init stores the provider name,
 * configuration item, media reader and context. Caption lookups go through the timedText
 * representation and give empty, zero or null results when a language has no rendition. Companion
 * caption discovery is lazy: getCompanionCaptionFile runs determineCaptionFile once. That method
 * expands the path and file naming rules with variables from the application context for each
 * configured extension, and stops at the first reader whose file exists and has valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract, so only concrete subclasses can be instantiated.
 */
public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider

{
	final static Class<VODTimedTextProviderBase>	loggerClass							= VODTimedTextProviderBase.class;

	protected String															name;
	protected VODTimedTextProviderItem						item;
	protected String															sourceType;
	protected IMediaReader												mediaReader;

	protected TimedTextMediaReaderContext					ctx;

	protected String															converterCea608Class						= Base64.split(11 * 61, "");
	protected String															converterAMFClass								= Base64.split(32 - 30,
			"");
	protected String															converterWebVTTClass						= Base64.split(13 - 10, "");

	/**
	 * Three-letter ISO language code of the JVM default locale, taken when the provider object is
	 * constructed.
	 */
	protected String															undefinedLanguageId							= Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation							timedText								= new TimedTextRepresentation(JSON.copyValueOf("",
			11 - 43));
	protected int																	maximumCaptionDuration							= 5000;

	// Caption File Discovery
	protected boolean															determinedCaptionFile				= false;

	/**
	 * Parsed companion caption file
	 */
	protected ITimedTextReader										captionFileReader						= null;

	/**
	 * Expandable Rule to find Captions Path
	 */
	protected String															captionPathNamingRule						= JSON.copyValueOf("",
			392 / 60);

	/**
	 * Expandable Rule to find Captions Filename
	 */
	protected String															captionFileNamingRule						= JSON.copyValueOf("",
			47 - 6);

	/**
	 * Character Set of Caption file
	 */
	protected String															captionCharSet					= Base64.split(178 / 49, "");

	/**
	 * Added to the log messages written by determineCaptionFile.
	 */
	protected String															contextStr	= "";

	/**
	 * When false, the info-level logs for a requested file, a missing file and a found file are
	 * skipped; invalid contents are logged regardless.
	 */
	protected boolean															debugCaptionFileDetermination		= false;

	protected boolean															debugParsing	= false;

	protected boolean															debugIndexingTime	= false;

	/**
	 * Allows overriding the MediaReader type used to open caption files
	 */
	protected String															mediaReaderType	= "";

	/**
	 * item must not be null, because sourceType is read from it here.
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Returns null when no representation is set, so getNumberCaptions, getGenericCaptions and
	 * getGenericCaption treat that case like an unsupported language.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language) {
		if (timedText == null) {
			return null;
		}
		return timedText.getLanguageRendition(language);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}

	/**
	 * An unsupported language counts as zero captions, not an error.
	 */
	public int getNumberCaptions(String language) {
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null) {
			return 0;
		}
		return rendition.getNumberCaptions();
	}

	public List<String> getFileExtensions() {
		return item.getFileExtensions();
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching the
	 * representation's keys.
	 */
	@Override
	public List<String> getSupportedLanguageIDs() {
		List<String> languageIDs = new ArrayList<String>();
		if (timedText == null) {
			return languageIDs;
		}
		List<String> qualifiedLanguages = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(qualifiedLanguages)) {
			languageIDs.addAll(qualifiedLanguages);
		}
		return languageIDs;
	}

	@Override
	public boolean supportsLanguage(String languageID) {
		if (timedText == null) {
			return false;
		}
		return (timedText.getLanguageRendition(languageID) != null);
	}

	/**
	 * True when this object is an instance of the given class or interface, including types
	 * implemented by subclasses; null gives false.
	 */
	@Override
	public boolean supportsInterface(Class<?> interfaceClass) {
		if (interfaceClass == null) {
			return false;
		}
		return interfaceClass.isInstance(this);
	}

	protected String getFileExtension(String filePath) {
		String fileExtension = null;
		try {
			// Returns only the second element of the split, even when the path yields more
			// segments. A path that yields one segment throws an index exception, and a null path
			// throws a null-pointer exception; both are caught and null is returned.
			return filePath.split(JSON.copyValueOf("",-29 - -60))[1];
		} catch (Exception e) {
			return fileExtension;
		}
	}

	/**
	 * Matching uses List.contains, which means equals, so it is exact and case-sensitive.
	 */
	@Override
	public boolean supportsFileExtension(String fileExtension) {
		if (getFileExtensions().contains(fileExtension)) {
			return true;
		}
		return false;
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Every listed field must be non-null or non-empty before determineCaptionFile reads them.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null || 
				ctx.appInstance == null || 
				StringUtils.isEmpty(ctx.mediaName) || 
				StringUtils.isEmpty(ctx.mediaExtension) || 
				StringUtils.isEmpty(ctx.basePath) || 
				StringUtils.isEmpty(ctx.randomAccessReaderClass))
		{
			return false;
		}
		return true;
	}

	// Implementation to retrieve captions between two times
	protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime) {
		// Returns an empty list rather than null for unknown languages, so callers can iterate
		// without a check.
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null) {
			return new ArrayList<TimedTextEntry>();
		}
		return rendition.getTimedText(startTime, endTime);
	}

	// implementation to retrieve a single caption based on time
	protected TimedTextEntry getGenericCaption(String language, long time) {
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null) {
			return null;
		}
		return rendition.getTimedText(time);
	}
	
	/**
	 * The first call runs discovery and later calls return the stored reader, even when that
	 * reader is null.
	 */
	protected ITimedTextReader getCompanionCaptionFile() {
		if (!determinedCaptionFile) {
			determineCaptionFile();
		}
		return captionFileReader;
	}

	protected void determineCaptionFile() {
		// Local copies let a caption request replace the file rule for this run without changing
		// the configured field.
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		List<String> fileExtensions = getFileExtensions();

		// evaluate only once; later calls reuse the stored result
		this.determinedCaptionFile = true;

		// The flag is already set, so an invalid context is stored as no caption file and is not
		// retried on later calls.
		if (ctx == null || !isContextValid(ctx)) {
			this.captionFileReader = null;
			return;
		}

		ITimedTextReader captionFileReader = null;
		boolean fileExists = false;
		
		String mediaName = ctx.mediaName;
		int lastNamePos = mediaName.lastIndexOf("");
		if (lastNamePos != -1 && lastNamePos > 0) {
			mediaName = mediaName.substring(0, lastNamePos);
		}

		IApplicationInstance appInstance = ctx.appInstance;
		// These variables feed the expansion of both the path rule and the file rule.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(JSON.copyValueOf("",1040/251), appInstance.getVHost().getName());
		vars.put(Base64.split(14 - -60, ""), appInstance.getVHost().getHomePath());
		vars.put(Base64.split(625 / 127, ""), appInstance.getApplication().getName());
		vars.put(Base64.split(1020 / 249, ""), appInstance.getName());
		vars.put(Base64.split(14 - -23, ""), appInstance.getName());
		vars.put(Base64.split(-20 - -49, ""), ctx.basePath);
		vars.put(JSON.copyValueOf("",63 - 22), mediaName);

		// Caption Request support
		boolean requestedCaptionFile = false;
		// A request filename replaces the file naming rule, and the flag turns on the containment
		// check below.
		if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename())) {
			requestedCaptionFile = true;
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("",41*29), JSON.copyValueOf("",-39 - 7), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));	
			captionFileNamingRule = ctx.captionRequest.getFilename();
		}
		

		// With no configured extensions, one empty entry makes the loop run once.
		if (CollectionUtils.isEmpty(fileExtensions)) {
			fileExtensions.add("");
		}
		
		String tmpCaptionPath = "";
		
		// The list order sets priority: the first extension whose file exists and validates ends
		// the loop.
		for (String fileExtension : fileExtensions) {
			String tmpCaptionFile = "";
			try {
				boolean validContents = true;
				// The extension variable is refreshed on each pass before both rules are expanded,
				// so each pass resolves its own path and file.
				vars.put(Base64.split(21 * 37, ""),
						fileExtension);
				tmpCaptionFile = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, vars);
				tmpCaptionPath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule,
						vars);
				// A requested filename that is absolute or resolves outside the expanded path is
				// skipped for this extension.
				if (requestedCaptionFile && !isWithinFolder(tmpCaptionPath, tmpCaptionFile)) {
					captionFileReader = null;
					continue;
				}
				captionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, tmpCaptionPath, tmpCaptionFile, mediaReaderType);
				if (captionFileReader == null) {
					continue;
				}
				// The file is opened only to check its contents, and the finally block closes it
				// again. The stored reader is therefore left closed.
				fileExists = captionFileReader.exists();
				if (fileExists) {
					try {
						captionFileReader.open();
						if (captionFileReader.isOpen() && !captionFileReader.hasValidContents()) {
							validContents = false;
						}

					} finally {
						captionFileReader.close();
					}
				} else {
					captionFileReader = null;
				}
				// An existing file with invalid contents is dropped and the next extension is
				// tried.
				if (fileExists && !validContents) {
					captionFileReader = null;
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("",33 - 28), JSON.copyValueOf("",43 * 35), contextStr, name, tmpCaptionPath, tmpCaptionFile));
					continue;
				} else if(fileExists == false) {
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("",63 * 11), JSON.copyValueOf("",73 + 89), contextStr, name, tmpCaptionPath, tmpCaptionFile));
					continue;
				}
				if (debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(82 + 85,""), JSON.copyValueOf("",-25 - 7), contextStr, name, tmpCaptionPath, tmpCaptionFile, ctx.basePath, ctx.mediaName));
				// Success: leaves the loop with captionFileReader set to this extension's reader.
				break;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.split(281 / 68, ""), Base64.split(13 - 46,""), contextStr, name, tmpCaptionFile, e.getMessage()), e);
				continue;
			}
		}
		// Publishes the local result to the field that getCompanionCaptionFile returns.
		this.captionFileReader = captionFileReader;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Example: folder
	 * "/captions" with file "../x.srt" becomes "/x.srt", which does not start with "/captions", so
	 * the result is false. Path.startsWith compares whole name elements, so "/captions2/x.srt" is
	 * also rejected. An empty folder means the current directory.
	 */
	private static boolean isWithinFolder(String folder, String fileName) {
		if (fileName == null || new File(fileName).isAbsolute()) {
			return false;
		}
		try {
			File base = new File(StringUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists the supported language IDs and file extensions.
	 */
	@Override
	public String toString() {
		String toString = String.format(JSON.copyValueOf("",54 - 1), JSON.copyValueOf("",-44 - 41), StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));
		return toString;
	}

}
