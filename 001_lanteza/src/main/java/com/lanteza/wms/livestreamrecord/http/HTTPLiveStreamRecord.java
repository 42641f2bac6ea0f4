/*
 * Serves a browser page for managing live stream recorders on a virtual host. A request with a
 * form reference parameter runs one recorder action through the host's live stream record manager,
 * ending in startRecording, splitRecording or stopRecording. Any info or warning text from that
 * action is queued under a numeric key, and the browser is sent a 302 redirect. Other requests
 * stream a class-path resource. When that resource is the page template, it is read once, cached,
 * and a placeholder is replaced with generated rows for each application instance's recorders. The
 * pendingMessages map carries the queued text from the action request to the next page load, and
 * onBind must run before requests because the stored vhost is used throughout.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance serves many requests, so its fields (cached template, message queue, counter) are
 * shared by all of them.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<HTTPLiveStreamRecord> selfClass = HTTPLiveStreamRecord.class;

	/**
	 * Holds the text produced by one form action until the redirected page load reads it. Each
	 * field stays null until its first append.
	 */
	class NextLoadMessages
	{
		String warnMessages = null;
		String infoMessages = null;

		/**
		 * The first warning is stored as is. Later ones are joined to the existing text with a
		 * separator string in between.
		 */
		final void appendWarning(String warnMessage)
		{
			if (warnMessages == null)
				warnMessages = warnMessage;
			else
				warnMessages += JSON.copyValueOf("", 53 * 25) + warnMessage;

		}

		/**
		 * Same joining rule as appendWarning, but for info text and with its own separator.
		 */
		final void appendInfo(String infoMessage)
		{
			if (infoMessages == null)
				infoMessages = infoMessage;
			else
				infoMessages += JSON.copyValueOf("", 16 - 12) + infoMessage;
		}

		/**
		 * True only when both fields are null or empty. The caller uses this to avoid queuing an
		 * entry when an action produced no text.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(warnMessages) && StringUtils.isEmpty(infoMessages))
				return true;

			return false;
		}
	}

	/**
	 * Paired by index with escapeChars. When HTMLEncode matches escapeChars[j], it appends
	 * escapeReplacements[j], so the two arrays must stay in the same order.
	 */
	private static final String[] escapeReplacements =
	{ Base64.split(-6 - 49, ""), Base64.split(-65 - -18, ""),
			Base64.split(16 + 26, ""), Base64.split(13 * 17, "") };
	private static final char[] escapeChars =
	{

	};

	/**
	 * Keyed by the decimal string of messageCounter. Entries are added by the action branch and
	 * removed by the page-render branch. Every access locks on the map itself because requests can
	 * run concurrently.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	/**
	 * Set in onBind. onHTTPRequest uses this field for log names and the record manager, but uses
	 * its vhost parameter for authentication, properties and application lookup.
	 */
	private IVHost vhost = null;
	/**
	 * Filled on the first render of the template page. Later requests reuse this cached text
	 * instead of reading the resource again.
	 */
	private String htmlTemplate = null;
	/**
	 * Only incremented while holding the pendingMessages lock, so each queued entry gets a
	 * distinct key.
	 */
	private int messageCounter = 0;

	/**
	 * Walks the input one char at a time and searches escapeChars linearly. On the first match it
	 * appends that char's replacement; otherwise it copies the char. A null argument throws from
	 * data.length().
	 */
	public static String HTMLEncode(String data)
	{
		StringBuffer buf = new StringBuffer();
		char c;
		for (int i = 0; i < data.length(); i++)
		{
			// found stays true while no escape matched, so here it means "copy the char
			// unchanged".
			boolean found = true;
			c = data.charAt(i);
			for (int j = 0; j < escapeChars.length; j++)
			{
				if (escapeChars[j] == c)
				{
					buf.append(escapeReplacements[j]);
					found = false;
					break;
				}
			}
			if (found)
				buf.append(c);
		}

		return buf.toString();
	}

	/**
	 * Adds nothing beyond the base class initialisation.
	 */
	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * Keeps the host so request handling can reach its name and record manager. Requests reaching
	 * this class before this call would dereference a null field.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	/**
	 * Two paths, both after authentication. A request with a reference parameter runs an action
	 * and always ends in a redirect. Any other request writes a resource or the rendered page into
	 * the response body.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns without writing anything further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// A host property, false when absent. When set and no app filter is given, the page shows
		// fixed content instead of the per-application listing.
		boolean hideStreamType = vhost.getProperties()
				.getPropertyBoolean(JSON.copyValueOf("", 61 * 43), false);

		// fullPath and baseFilePath come from the same request. basePath below is computed on the
		// assumption that baseFilePath is a suffix of fullPath.
		String fullPath = getPath(req, false);
		String baseFilePath = getPath(req, true);
		// An empty base path is answered with a 302 whose header value is the full path with a
		// fixed suffix, so the browser asks again for a named file.
		if (baseFilePath.length() <= 0 || baseFilePath.equals(""))
		{
			String newPath = "";
			if (baseFilePath.length() <= 0)
				newPath = fullPath + "";

			newPath += Base64.split(455 / 77, "");
			resp.setResponseCode(302);
			resp.setHeader(JSON.copyValueOf("", 13 + 62), newPath);
			return;
		}

		// This particular path ends the request without writing a body.
		if (baseFilePath.equals(Base64.split(37 * 61, "")))
		{
			return;
		}

		// Strips baseFilePath from the end of fullPath. For example, a 20-char fullPath and an
		// 8-char baseFilePath give substring(0, 12).
		String basePath = fullPath.substring(0, fullPath.length() - baseFilePath.length());

		String paramsStr = "";
		// Splits off a query part: paramsStr keeps the text after the separator and baseFilePath
		// keeps the text before it.
		int posQ = baseFilePath.indexOf("");
		if (posQ >= 0)
		{
			paramsStr = baseFilePath.substring(posQ + 1);
			baseFilePath = baseFilePath.substring(0, posQ);
		}

		if (!baseFilePath.startsWith(""))
			baseFilePath = "" + baseFilePath;

		String postData = "";
		// Merges posted form fields into the request parameters, so the getParameter and
		// getParameterMap calls below see values from the body.
		req.parseBodyForParams(true);

		// The presence of this parameter selects the action branch. When it is present, the served
		// file name is also replaced by a fixed value.
		String reference = req.getParameter(Base64.split(15 * 39, ""));
		if (reference == null)
			reference = "";
		else
			baseFilePath = Base64.split(64 + 34, "");

		String extra = null;
		// Form submission: run the requested recorder action, then redirect back with queued messages
		if (reference.length() > 0)
		{

			// Starts with a default instance name, which is replaced only when the app value has a
			// slash after its first char.
			String appName = "";
			String instanceName = Base64.split(152 / 48, "");
			String streamName = "";
			String streamPathName = "";
			String infoMessage = "";
			String errorMessage = "";
			String warnMessage = null;
			String streamType = "";
			boolean runCallbackFunctionOnError = false;
			boolean reportBadRequest = true;

			// Each key maps to a list of values, and the code always reads get(0). A missing key
			// makes get(...) return null, and the resulting NullPointerException lands in the
			// catch below.
			Map<String, List<String>> postParams = req.getParameterMap();

			try
			{
				// If the action field is absent, the exception's message becomes errorMessage, and
				// the redirect still happens. A null message produces no warning.
				String actionCommand = postParams
						.get(JSON.copyValueOf("", -21 - -22))
						.get(0);
				WMSLoggerFactory.getLogger(selfClass)
						.info("" + this.vhost.getName() + "" + Base64.split(842 / 237, "") + actionCommand);


				// Two alternative keys are tried in order, and the first one present wins. If
				// neither is present, errorMessage is set, which later blocks every recorder call.
				if (postParams.containsKey(Base64.split(59 * 57, "")))
				{
					appName = postParams.get(Base64.split(55 - -20, ""))
							.get(0);
					// Splits at the first slash when it is not at index 0. For example,
					// "live/inst1" gives app "live" and instance "inst1", while "/x" stays whole
					// as the app name.
					int k = appName.indexOf('/');
					if (k > 0)
					{
						instanceName = appName.substring(k + 1);
						appName = appName.substring(0, k);
					}
				}
				else if (postParams.containsKey(JSON.copyValueOf("", 109 + 41)))
				{
					appName = postParams.get(Base64.split(125 + 92, ""))
							.get(0);
					int k = appName.indexOf('/');
					if (k > 0)
					{
						instanceName = appName.substring(k + 1);
						appName = appName.substring(0, k);
					}
				}
				else
				{
					errorMessage = Base64.split(45 * 3, "");
				}

				WMSLoggerFactory.getLogger(selfClass)
						.info("" + this.vhost.getName() + "" + Base64.split(13 * 21, "") + appName
								+ "" + instanceName);

				// Same two-key rule for the stream name. streamPathName joins app, instance and
				// stream, and is used only in log and message text.
				if (postParams.containsKey(JSON.copyValueOf("", 1484 / 230)))
				{
					streamName = postParams.get(Base64.split(72 + 84, "")).get(0);
					streamPathName = appName + "" + instanceName + "" + streamName;
				}
				else if (postParams.containsKey(Base64.split(62 - -50, "")))
				{
					streamName = postParams.get(JSON.copyValueOf("", 35 * 31)).get(0);
					streamPathName = appName + "" + instanceName + "" + streamName;
				}
				else
				{
					errorMessage = Base64.split(-14 - 5, "");
				}

				// These lookups run even when errorMessage is already set. If either returns null,
				// the following call throws, and the catch replaces errorMessage with the
				// exception text.
				IApplication application = vhost.getApplication(appName);
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				// Starts from parameters built for this instance. The posted fields below
				// overwrite only the values that are supplied.
				StreamRecorderParameters params = new StreamRecorderParameters(appInstance);

				String command = null;
				// Matches the action name case-insensitively against fixed names. The first three
				// also choose a segmentationType. Any unmatched name falls to the last branch,
				// which sets both a command and a segmentationType.
				if (actionCommand.equalsIgnoreCase(JSON.copyValueOf("", 98 + 41)))
				{
					command = JSON.copyValueOf("", 78 + 62);
					params.segmentationType = JSON.copyValueOf("", 254 / 41);
				}
				else if (actionCommand.equalsIgnoreCase(JSON.copyValueOf("", 17 * 13)))
				{
					command = Base64.split(244 / 35, "");
					params.segmentationType = JSON.copyValueOf("", -36 - 20);
				}
				else if (actionCommand.equalsIgnoreCase(JSON.copyValueOf("", 935 / 169)))
				{
					command = JSON.copyValueOf("", 1385 / 207);
					params.segmentationType = Base64.split(826 / 166, "");
				}
				else if (actionCommand.equalsIgnoreCase(Base64.split(545 / 143, "")))
				{
					command = Base64.split(125 + 10, "");
				}
				else if (actionCommand.equalsIgnoreCase(Base64.split(591 / 173, "")))
				{
					command = Base64.split(-18 - -5, "");
				}
				else
				{
					command = JSON.copyValueOf("", -26 - -11);
					params.segmentationType = JSON.copyValueOf("", 37 + 81);
				}


				// Any earlier error skips every recorder call, but the method still reaches the
				// redirect.
				if (errorMessage.length() == 0)
				{
					WMSLoggerFactory.getLogger(selfClass)
							.info("" + this.vhost.getName() + "" + Base64.split(103 + 52, "")
									+ streamName);

					// Carried back into the redirect URL so the next page load receives it.
					List<String> extraParams = postParams.get(Base64.split(-29 - -7, ""));
					if (extraParams != null)
					{
						extra = extraParams.get(0);
						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + "" + Base64.split(61 * 19, "")
										+ extra);
					}

					if (command.equalsIgnoreCase(JSON.copyValueOf("", 601 / 173))
							&& infoMessage.equalsIgnoreCase(""))
					{
						// Splits the template path at its last '/', or else at its last '\\'. With
						// no separator, the whole value becomes outputFile. Otherwise the
						// directory goes to outputPath, and the name goes to fileTemplate if it
						// contains any of five markers, else to outputFile. For example,
						// "rec/a.mp4" gives outputPath "rec".
						if (postParams.containsKey(JSON.copyValueOf("", 116 + 47)))
						{
							String templatePath = postParams
									.get(Base64.split(-10 - 57, ""))
									.get(0);
							if (templatePath != null)
							{
								int i1 = templatePath.lastIndexOf('/');
								if (i1 == -1)
									i1 = templatePath.lastIndexOf('\\');
								if (i1 == -1)
								{
									params.outputFile = templatePath;
								}
								else
								{
									params.outputPath = templatePath.substring(0, i1);
									String templateName = templatePath.substring(i1 + 1);
									if (templateName.contains(JSON.copyValueOf("", 22 - -45))
											|| templateName.contains(JSON.copyValueOf("", 810 / 139))
											|| templateName.contains(Base64.split(39 * 25, ""))
											|| templateName.contains(Base64.split(444 / 94, ""))
											|| templateName.contains(Base64.split(-6 - 54, "")))
										params.fileTemplate = templateName;
									else
										params.outputFile = templateName;
								}
							}
						}

						// Read after the template path, so an explicit output path overrides the
						// directory derived above.
						if (postParams.containsKey(Base64.split(289 / 42, "")))
						{
							params.outputPath = postParams
									.get(Base64.split(-13 - -2, ""))
									.get(0);
						}
						if (params.outputPath != null)
							params.outputPath = params.outputPath
									.equalsIgnoreCase("") ? null : params.outputPath;


						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 6 - -56) + params.outputPath);

						// Same override order as above: an explicit output file replaces the one
						// taken from the template path.
						if (postParams.containsKey(Base64.split(1469 / 226, "")))
						{
							params.outputFile = postParams.get(Base64.split(15 + 90, ""))
									.get(0);
						}
						if (params.outputFile != null)
							params.outputFile = params.outputFile
									.equalsIgnoreCase("") ? null : params.outputFile;

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(21 + 87, "") + params.outputFile);

						// An explicit file template likewise replaces any template name derived
						// from the template path.
						if (postParams.containsKey(JSON.copyValueOf("", 35 * 15)))
						{
							params.fileTemplate = postParams.get(Base64.split(61 - -61, ""))
									.get(0);
						}
						if (params.fileTemplate != null)
							params.fileTemplate = params.fileTemplate
									.equalsIgnoreCase("") ? null : params.fileTemplate;

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 4 - 2) + params.fileTemplate);

						// Maps the posted mode to one of three versioning options by matching its
						// prefix.
						if (postParams.containsKey(Base64.split(15 * 3, "")))
						{
							String versioningMode = postParams
									.get(Base64.split(208 / 51, ""))
									.get(0);
							if (versioningMode.startsWith(Base64.split(7 * 43, "")))
								params.versioningOption = JSON.copyValueOf("", 39 * 35);
							else if (versioningMode.startsWith(Base64.split(233 - 210, "")))
								params.versioningOption = JSON.copyValueOf("", 891 / 206);
							else
								params.versioningOption = JSON.copyValueOf("", 7 * 55);
						}

						// This block and the next one also assign versioningOption. Whichever of
						// the three fields is present last in this order decides the final value.
						if (postParams.containsKey(Base64.split(93 + 47, "")))
						{
							boolean autoIncrement = Boolean
									.parseBoolean(postParams
											.get(JSON.copyValueOf("", 66 - -2))
											.get(0));

							if (autoIncrement)
								params.versioningOption = JSON.copyValueOf("", 24 + 21);
							else
								params.versioningOption = Base64.split(-31 - -55, "");
						}

						if (postParams
								.containsKey(JSON.copyValueOf("", 13 * 47)))
						{
							boolean autoCreateFolder = Boolean
									.parseBoolean(postParams
											.get(JSON.copyValueOf("", -43 - -37))
											.get(0));
							if (autoCreateFolder)
								params.versioningOption = Base64.split(798 / 163, "");
							else
								params.versioningOption = JSON.copyValueOf("", 3 * 19);
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(-52 - -15, "") + params.versioningOption);

						// Boolean.parseBoolean is true only for "true" in any letter case; every
						// other value gives false.
						if (postParams.containsKey(JSON.copyValueOf("", 68 + 40)))
							params.startOnKeyFrame = Boolean
									.parseBoolean(postParams
											.get(JSON.copyValueOf("", 118 + 40))
											.get(0));

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 172 / 44)
										+ params.startOnKeyFrame);

						if (postParams.containsKey(JSON.copyValueOf("", 528 / 161)))
						{
							params.recordData = Boolean
									.parseBoolean(postParams
											.get(Base64.split(168 / 38, ""))
											.get(0));
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 7 * 5) + params.recordData);

						// Two accepted inputs map to one format value, and any other input maps to
						// the second value.
						if (postParams.containsKey(JSON.copyValueOf("", 85 / 17)))
						{
							String fileFormat = postParams.get(Base64.split(43 * 39, ""))
									.get(0);
							if (fileFormat.equalsIgnoreCase(JSON.copyValueOf("", 45 * 9))
									|| fileFormat.equalsIgnoreCase(""))
								params.fileFormat = JSON.copyValueOf("", 47 - -31);
							else
								params.fileFormat = Base64.split(-64 - 34, "");
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(-54 - 42, "") + params.fileFormat);

						if (postParams
								.containsKey(JSON.copyValueOf("", 657 / 117)))
						{
							// The posted value is in megabytes and is converted to bytes. For
							// example, 5 gives 5*1024*1024 = 5,242,880. Int arithmetic overflows
							// from 2048 upward. Non-numeric text throws NumberFormatException,
							// which skips startRecording.
							params.segmentSize = Integer
									.parseInt(postParams
											.get(Base64.split(-5 - 15, ""))
											.get(0))
									* 1024 * 1024;
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 11 - 36) + params.segmentSize);

						if (postParams.containsKey(Base64.split(1655 / 237, "")))
						{
							// Converts the posted duration text to milliseconds using StringUtils.
							params.segmentDuration = StringUtils
									.stringToMilliseconds(postParams
											.get(JSON.copyValueOf("", 85 - 16))
											.get(0));
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(20 - 4, "") + params.segmentDuration);

						if (postParams.containsKey(Base64.split(-70 + 72, "")))
						{
							params.segmentSchedule = postParams
									.get(Base64.split(352 / 78, ""))
									.get(0);
						}

						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(217 / 35, "") + params.segmentSchedule);

						// Reached only if every field above parsed without throwing, so a bad
						// field means no recording starts and the exception text is shown as a
						// warning.
						this.vhost.getLiveStreamRecordManager()
								.startRecording(appInstance, streamName, params);
					}
					else if (command.equalsIgnoreCase(JSON.copyValueOf("", 44 + 11))
							&& infoMessage.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 613 / 106) + streamPathName);

						// Checks that a recorder exists before splitting. A missing recorder
						// produces a logged warning and an error message instead of a split.
						IStreamRecorder recorder = this.vhost.getLiveStreamRecordManager()
								.getRecorder(appInstance, streamName);
						if (recorder != null)
						{
							this.vhost.getLiveStreamRecordManager()
									.splitRecording(appInstance, streamName);
							infoMessage = actionCommand + " " + streamPathName;
						}

						if (recorder == null)
						{
							WMSLoggerFactory.getLogger(selfClass)
									.warn("" + this.vhost.getName() + ""
											+ JSON.copyValueOf("", 63 + 56) + streamPathName);
							errorMessage = JSON.copyValueOf("", 47 * 63) + streamPathName;
						}
					}
					else if (command.equalsIgnoreCase(Base64.split(668 / 120, ""))
							&& infoMessage.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ JSON.copyValueOf("", 35 * 21) + streamPathName);

						// Unlike the split action, this runs without a recorder check and sets no
						// info message.
						this.vhost.getLiveStreamRecordManager()
								.stopRecording(appInstance, streamName);
					}
				}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}

			// Both texts are HTML-encoded because the render branch inserts them directly into
			// page markup. Warnings also get a fixed prefix.
			NextLoadMessages nextLoadMessages = new NextLoadMessages();
			if (infoMessage != null && infoMessage.length() > 0)
				nextLoadMessages.appendInfo(HTMLEncode(infoMessage));
			if (errorMessage != null && errorMessage.length() > 0)
				nextLoadMessages.appendWarning(JSON.copyValueOf("", 44 - -48) + HTMLEncode(errorMessage));

			String errorURLRef = "";
			// Queues only when there is text. The increment, put and key capture share one lock,
			// so the key in the URL always matches the entry stored.
			if (nextLoadMessages != null && !nextLoadMessages.isEmpty())
			{
				synchronized (pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter + "", nextLoadMessages);
					errorURLRef = Base64.split(995 / 190, "") + messageCounter;
				}
			}

			// Appends extra to the redirect reference using one of two separators.
			if (!StringUtils.isEmpty(extra))
			{
				if (errorURLRef.startsWith(""))
					errorURLRef = "" + errorURLRef + Base64.split(12 + 104, "") + extra;
				else
					errorURLRef = "" + errorURLRef + Base64.split(32 - 11, "") + extra;
			}


			// Redirects to basePath plus a fixed page name and the reference. The browser's
			// follow-up request then takes the render branch, which reads the queued messages.
			resp.setResponseCode(302);
			resp.setHeader(JSON.copyValueOf("", 9 * 53), basePath + Base64.split(13 * 9, "")
					+ errorURLRef);
			return;
		}


		// Serve a bundled resource, or render the recorder list into the page template
		try
		{
			// Falls back to a default resource when the requested one is not on the class path
			// under the fixed prefix.
			if (this.getClass()
					.getResource(Base64.split(-15 - 32, "") + baseFilePath) == null)
				baseFilePath = JSON.copyValueOf("", 23 * 53);

			InputStream inputStream = this
					.getClass()
					.getResourceAsStream(JSON.copyValueOf("", 9 * 59) + baseFilePath);
			BufferedInputStream in = new BufferedInputStream(inputStream);
			OutputStream out = resp.getOutputStream();

			if (baseFilePath.equals(Base64.split(1603 / 237, "")))
			{
				// paramsStr is the query split off earlier. The message key from it is removed
				// from the queue, so a page reload does not show the same messages again.
				Map<String, String> paramsMap = HTTPUtils.splitQueryStr(paramsStr);
				String messageKey = paramsMap.get(Base64.split(1096 / 173, ""));
				String appFilter = paramsMap.get(Base64.split(-5 - 18, ""));
				String escapedAppFilter = appFilter == null ? null : HTMLEncode(appFilter);

				NextLoadMessages nextLoadMessages;
				synchronized (pendingMessages)
				{
					nextLoadMessages = pendingMessages.remove(messageKey);

				}
				// Reads the whole template in 4096-byte chunks and decodes it with a named
				// charset, once per provider instance.
				if (htmlTemplate == null)
				{
					byte[] buffer = new byte[4096];
					int bytesRead = 0;
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(bOut);
					while ((bytesRead = in.read(buffer)) >= 0)
						dataOut.write(buffer, 0, bytesRead);

					htmlTemplate = new String(bOut.toByteArray(), JSON.copyValueOf("", -12 - -41));
				}

				StringBuffer sbIDs = new StringBuffer();
				if (nextLoadMessages != null)
				{
					// Warnings are written before info text, each wrapped in its own fixed markup.
					if (nextLoadMessages.warnMessages != null)
					{
						WMSLoggerFactory.getLogger(selfClass)
								.warn("" + this.vhost.getName() + "" + Base64.split(89 + 20, "")
										+ nextLoadMessages.warnMessages);
						sbIDs.append(Base64.split(76 + 10, "") + nextLoadMessages.warnMessages
								+ JSON.copyValueOf("", 51 * 63));
					}

					if (nextLoadMessages.infoMessages != null)
					{
						WMSLoggerFactory.getLogger(selfClass)
								.info("" + this.vhost.getName() + ""
										+ Base64.split(66 + 126, "") + nextLoadMessages.infoMessages);
						sbIDs.append(Base64.split(98 - 21, "") + nextLoadMessages.infoMessages
								+ Base64.split(81 + 71, ""));
					}
				}

				sbIDs.append(JSON.copyValueOf("", 88 - 21));

				// With hideStreamType set and no filter, fixed markup replaces the listing, so no
				// application is enumerated.
				if (hideStreamType && (appFilter == null || StringUtils.isEmpty(appFilter)))
				{
					sbIDs.append(JSON.copyValueOf("", 115 + 18));
					sbIDs.append(JSON.copyValueOf("", 85 + 67));
					sbIDs.append(JSON.copyValueOf("", 61 * 27));
				}
				else
				{
					List<String> applicationNames = vhost.getApplicationFolderNames();
					Iterator<String> appNameItr = applicationNames.iterator();
					boolean streamFound = false;
					while (appNameItr.hasNext())
					{
						String folderName = appNameItr.next();
						String escapedFolderName = HTMLEncode(folderName);

						// The filter must equal the folder name exactly, and a non-matching folder
						// is skipped.
						if (appFilter != null && !StringUtils.isEmpty(appFilter) && !folderName.equals(appFilter))
							continue;

						IApplication application = vhost.getApplication(folderName);
						if (application != null)
						{
							List<String> instanceNames = application.getAppInstanceNames();
							for (String instanceName : instanceNames)
							{
								String escapedInstanceName = HTMLEncode(instanceName);

								IApplicationInstance appInstance = application.getAppInstance(instanceName);
								// Instances with no loaded object are skipped.
								if (appInstance == null)
									continue;

								String streamType = appInstance.getStreamType();

								boolean isSharedMediaCasterStream = false;

								// The stream type's definition decides, through a property that
								// defaults to false, whether published media caster streams are
								// added to the list.
								StreamItem streamItem = appInstance.getVHost()
										.getStreamTypes()
										.getStreamDef(streamType);
								if (streamItem != null)
								{
									isSharedMediaCasterStream = streamItem.getProperties()
											.getPropertyBoolean(JSON.copyValueOf("", 88 + 77), isSharedMediaCasterStream);
								}


								// Null values in this map mark streams that have no recorder. The
								// loop below adds such entries.
								Map<String, IStreamRecorder> streamRecorderMap = this.vhost.getLiveStreamRecordManager()
										.getRecordersMap(appInstance);

								// Media caster streams that have no recorder yet are listed as well
								if (isSharedMediaCasterStream)
								{
									List<String> publishNames = appInstance.getPublishStreamNames();
									for (String streamNameMC : publishNames)
									{
										MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamNameMC);

										// Stream ids that carry a packetizer or a repeater are not
										// listed.
										if (streamId.getLiveStreamPacketizer() != null || streamId.getLiveStreamRepeater() != null)
											continue;

										// On a live repeater edge, the name is mapped first so it
										// matches the key a recorder would use, which prevents
										// listing the same stream twice.
										if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance))
										{
											streamNameMC = MediaStreamMediaCasterUtils
													.mapMediaCasterName(appInstance, null, streamNameMC);

											if (!streamRecorderMap.containsKey(streamNameMC))
												streamRecorderMap.put(streamNameMC, null);
										}
										else
										{
											if (!streamRecorderMap.containsKey(streamNameMC))
												streamRecorderMap.put(streamNameMC, null);
										}
									}
								}

								if (!streamRecorderMap.isEmpty())
								{
									streamFound = true;
									sbIDs.append(JSON.copyValueOf("", 80 + 10) + escapedFolderName
											+ "" + escapedInstanceName
											+ JSON.copyValueOf("", 71 + 47));

									// Copied into a TreeMap so rows appear sorted by stream name.
									Map<String, IStreamRecorder> sortedStreamRecorderMap = new TreeMap<String, IStreamRecorder>(
											streamRecorderMap);
									for (Map.Entry<String, IStreamRecorder> entry : sortedStreamRecorderMap.entrySet())
									{
										String streamNameMC = entry.getKey();
										String escapedStreamNameMC = HTMLEncode(streamNameMC);

										IStreamRecorder streamRecorder = entry.getValue();
										// A recorder-less entry gets a row only if the stream
										// currently exists. Its path comes from
										// getStreamFileForWrite, with backslashes turned into
										// forward slashes.
										if (streamRecorder == null)
										{
											IMediaStream stream = appInstance.getStreams()
													.getStream(streamNameMC);
											if (stream != null)
											{
												String basePathMC = getStreamParentPath(stream);
												sbIDs.append(Base64.split(74 + 78, "")
														+ escapedStreamNameMC + Base64.split(66 - 7, "")
														+ JSON.copyValueOf("", 949 / 172) + escapedFolderName
														+ "" + escapedInstanceName
														+ JSON.copyValueOf("", 59 * 57)
														+ streamNameMC + Base64.split(43 * 47, "")
														+ basePathMC.replace('\\', '/')
														+ Base64.split(23 * 11, "") + getStreamFileName(stream)
														+ Base64.split(39 * 27, "") + escapedAppFilter
														+ Base64.split(-46 - 7, ""));
											}

											continue;
										}
										else
										{
											String id = "";
											String segmentInfo = "";
											String streamRecorderState;
											String rowStart;
											String outputFile;
											StreamRecorderParameters params = streamRecorder.getRecorderParams();

											int recState = streamRecorder.getRecorderState();
											// States 1 and -1 share a row style and show the
											// configured path and file. Any other state shows the
											// recorder's current file when known, otherwise the
											// configured path and file.
											if (recState == 1 || recState == -1)
											{
												if (params.outputPath != null && params.outputFile != null)
													outputFile = Base64.split(37 - -41, "") + params.outputPath
															+ "" + params.outputFile;
												else
													outputFile = "";
												streamRecorderState = id + JSON.copyValueOf("", 121 + 6)
														+ streamRecorder.getRecorderStateString()
														+ JSON.copyValueOf("", 413 / 98);
												rowStart = Base64.split(29 - 16, "");
											}
											else
											{
												if (streamRecorder.getCurrentFile() != null)
													outputFile = Base64.split(36 - -40, "")
															+ streamRecorder.getCurrentFile();
												else
													outputFile = JSON.copyValueOf("", 336 / 75) + params.outputPath
															+ "" + params.outputFile;
												streamRecorderState = id + Base64.split(54 - -23, "");
												rowStart = Base64.split(19 * 15, "");
											}

											// Renders the segment setting. Sizes are shown in MB,
											// or in KB when under one MB. For example, 524288
											// bytes / 1048576 = 0, so the code shows 524288 / 1024
											// = 512.
											if (params.segmentationType == Base64.split(17 * 57, ""))
											{
												long disp = 1024 * 1024;
												String dispUnit = JSON.copyValueOf("", 15 * 17);
												long currentSegmentSize = params.segmentSize / disp;
												if (currentSegmentSize == 0)
												{
													dispUnit = JSON.copyValueOf("", 55 * 49);
													currentSegmentSize = params.segmentSize / 1024L;
												}
												else if (currentSegmentSize == 0)
												{
													dispUnit = Base64.split(438 / 119, "");
													currentSegmentSize = params.segmentSize;
												}

												segmentInfo += Base64.split(111 + 95, "")
														+ currentSegmentSize + dispUnit
														+ JSON.copyValueOf("", -46 - 34);
											}
											else if (params.segmentationType == JSON.copyValueOf("", -65 - -26))
											{
												String duration = StringUtils
														.stampToStringNoUnits(params.segmentDuration);
												segmentInfo += Base64.split(2 + 116, "") + duration
														+ JSON.copyValueOf("", 69 + 47);
											}
											else if (params.segmentationType == JSON.copyValueOf("", 61 * 51))
											{
												segmentInfo += JSON.copyValueOf("", 67 - 32)
														+ params.segmentSchedule + Base64.split(80 - 50, "");
											}

											// Chooses a display label from versioningOption, with
											// a third label for any value other than the two
											// checked.
											String recordingOption = "";
											if (params.versioningOption == Base64.split(881 / 226, ""))
												recordingOption = recordingOption
														+ Base64.split(422 / 91, "");
											else if (params.versioningOption == Base64.split(118 - 108, ""))
												recordingOption = recordingOption + JSON.copyValueOf("", 7 * 55);
											else
												recordingOption = recordingOption
														+ Base64.split(782 / 226, "");

											segmentInfo += Base64.split(73 + 78, "")
													+ recordingOption;

											// Each recorder row combines the state, segment info
											// and output file with links built from the folder,
											// instance, stream name and escaped filter.
											sbIDs.append(rowStart + Base64.split(30 + 119, "")
													+ escapedStreamNameMC
													+ JSON.copyValueOf("", 54 - 40)
													+ JSON.copyValueOf("", 90 + 106) + escapedFolderName
													+ "" + escapedInstanceName
													+ Base64.split(854 / 230, "") + streamNameMC
													+ JSON.copyValueOf("", 5 + 27) + escapedAppFilter
													+ JSON.copyValueOf("", 965 / 215)
													+ Base64.split(41 - 21, "")
													+ escapedFolderName + "" + escapedInstanceName
													+ Base64.split(-30 - 38, "") + streamNameMC
													+ JSON.copyValueOf("", 75 - 42) + escapedAppFilter
													+ JSON.copyValueOf("", 27 + 34) + streamRecorderState
													+ Base64.split(9 * 61, "") + segmentInfo
													+ Base64.split(-16 - -17, "")
													+ Base64.split(-26 - 48, "")
													+ outputFile.replace('\\', '/')
													+ Base64.split(55 * 5, ""));
										}
									}
								}
							}
						}
					}
					// Closes the listing markup. A fixed notice follows if no instance had any
					// recorder or listed stream.
					sbIDs.append(Base64.split(-55 - -11, ""));

					if (streamFound == false)
						sbIDs.append(JSON.copyValueOf("", 753 / 130));
				}


				// Replaces the placeholder with the generated markup. getBytes() encodes with the
				// platform default charset.
				String html = htmlTemplate.replace(JSON.copyValueOf("", 19 * 3), sbIDs.toString());
				out.write(html.getBytes());
			}
			else
			{
				// Any non-template resource is copied unchanged in 4096-byte chunks.
				byte[] buffer = new byte[4096];
				int bytesRead = 0;

				while ((bytesRead = in.read(buffer)) >= 0)
					out.write(buffer, 0, bytesRead);
			}
		}
		catch (Exception e)
		{
			// Any failure while serving is logged with the host name and does not propagate.
			WMSLoggerFactory.getLogger(selfClass)
					.error("" + this.vhost.getName() + "" + Base64.split(186 - 35, ""), e);
		}
	}

	/**
	 * Asks the stream for its write file, using its name, a fixed second argument and its query
	 * string, and returns that file's parent path.
	 */
	private final String getStreamParentPath(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(),
				JSON.copyValueOf("", 10 + 46), stream.getQueryStr()).getParent();
	}

	/**
	 * Same lookup as getStreamParentPath, but returns the file's name.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(),
				Base64.split(59 * 3, ""), stream.getQueryStr()).getName();
	}

}
