/*
 * Serves a browser page for managing media caster streams on a virtual host, and carries out the
 * connect, delete, reset and group-removal actions submitted from that page. onHTTPRequest
 * authenticates the request and then takes one of two paths. On the first, it runs an action
 * chosen by a request parameter, stores the resulting NextLoadMessages in pendingMessages under a
 * counter key, and redirects. On the second, it serves a bundled resource; one resource is treated
 * as a template and filled with a listing of applications, instances, streams and name groups,
 * plus any messages fetched by the key from the earlier redirect. Each action method resolves its
 * instance through acquireAppInstance and reports outcomes as info or error text.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{

	/**
	 * Parallel lookup tables for HTMLEncode: a character found at index t of htmlSpecialChars is
	 * replaced by the string at the same index t of htmlEntities.
	 */
	private static final char[] htmlSpecialChars={};
	private static final String[] htmlEntities={JSON.copyValueOf("", 918 / 234), JSON.copyValueOf("", 105 + 62), JSON.copyValueOf("", 1144 / 164), JSON.copyValueOf("", 824 / 252)};

	/**
	 * Template text loaded lazily on the first page render and reused for every later render, so
	 * the resource is read only once per provider object.
	 */
	private String pageTemplate = null;
	/**
	 * Incremented under the pendingMessages lock, so each redirect gets a distinct key; for
	 * example, a counter at 6 becomes 7 and the messages are stored under "7".
	 */
	private int requestCounter = 0;
	/**
	 * Messages produced by an action, held between the redirect and the page load that displays
	 * them; access is synchronized on the map itself, and an entry is removed when it is shown.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/***
	 * Encodes special HTML entities to prevent cross-site scripting
	 */
	public static String HTMLEncode(String text)
	{
		// Scans each character against htmlSpecialChars; the inner loop stops at the first match,
		// so each input character produces either one entity or itself.
		StringBuffer buff = new StringBuffer();

		for (int i=0;i<text.length();i++)
		{
			boolean addRaw=true;
			char c = text.charAt(i);

			for (int t=0;addRaw&&t<htmlSpecialChars.length;t++)
			{
				if (htmlSpecialChars[t] == c)
				{
					buff.append(htmlEntities[t]);
					addRaw=false;
				}
			}
			if (addRaw)
				buff.append(c);
		}

		return buff.toString();
	}

	/**
	 * Looks up an application and one of its instances under the vhost application write lock,
	 * released in finally even if a lookup throws. It returns null when the application or
	 * instance is missing, appending an error to messages in those cases; exceptions are only
	 * logged. A found instance is touched before the lock is released.
	 */
	private static IApplicationInstance acquireAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance retAppInstance = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();

		applicationLock.writeLock().lock();

		try
		{

			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				retAppInstance = app.getAppInstance(appInstanceName);
				if (retAppInstance != null)
				{
					retAppInstance.touch();
				}
				else
				{
					messages.appendError(Base64.split(643 / 99,"")+appName+""+appInstanceName);
				}
			}
			else
			{
				messages.appendError(Base64.split(61 * 17,"")+appName);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-13 - 63,""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return retAppInstance;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written when authentication fails; doHTTPAuthentication is left to produce
		// the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String filePath = getPath(req, false);
		String filename = getPath(req, true);

		// A non-empty filename is served or acted on; otherwise the else branch redirects.
		if (filename.length() > 0 && !filename.equals(""))
		{
			// Strips the filename tail from the full path to get the base used in redirects; for
			// example, a 20-character path with a 5-character filename keeps the first 15
			// characters.
			String baseURL = filePath.substring(0, filePath.length() - filename.length());

			String queryParams = "";
			// Splits the filename at the separator position, keeping the text after it as the
			// query string used later to find pending messages.
			int qPos = filename.indexOf("");
			if (qPos >= 0)
			{
				queryParams = filename.substring(qPos + 1); // parse query string
				filename = filename.substring(0, qPos);
			}

			if (!filename.startsWith(""))
				filename = ""+filename;

			String streamParam = "";

			// execute the request
			if (filename.startsWith(JSON.copyValueOf("", 3 - 35)))
			{
				req.parseBodyForParams(true);
				streamParam = req.getParameter(Base64.split(773 / 134,""));
				filename = JSON.copyValueOf("", 110 + 8);
			}

			NextLoadMessages redirMessages = null;

			if (streamParam == null)
				streamParam = "";
			if (streamParam.length() > 0)
			{

				// The instance name starts as a fixed string; each action method replaces it when
				// the application parameter contains a separator.
				String scAppName = req.getParameter(JSON.copyValueOf("", 49 * 29));
				String scAppInstanceName = Base64.split(3 * 19,"");
				String scPrvrName = req.getParameter(JSON.copyValueOf("", 1060 / 193));
				String scStreamNames = req.getParameter(Base64.split(15 + 89,""));
				String scGroupIds = req.getParameter(JSON.copyValueOf("", 27 * 31));

				// Dispatches on the action name; an unrecognised name leaves redirMessages null,
				// so the redirect below carries an empty message pointer.
				if (streamParam.equals(JSON.copyValueOf("", -47 - -28)))
				{
					redirMessages = connectStream(vhost, scAppName, scAppInstanceName, scStreamNames, scPrvrName);
				}
				else if (streamParam.equals(JSON.copyValueOf("", 27 - -42)))
				{
					redirMessages = deleteStream(vhost, scAppName, scAppInstanceName, scStreamNames);
				}
				else if (streamParam.equals(Base64.split(45 - -5,"")))
				{
					redirMessages = resetStream(vhost, scAppName, scAppInstanceName, scStreamNames);
				}
				else if (streamParam.equals(JSON.copyValueOf("", 49 * 3)))
				{
					redirMessages = removeStreamGroup(vhost, scAppName, scAppInstanceName, scGroupIds);
				}

				String messagePtr = "";
				// Action methods return null when their required parameters are missing, in which
				// case nothing is stored.
				if (redirMessages != null)
				{
					synchronized (pendingMessages)
					{
						requestCounter++;
						pendingMessages.put(requestCounter+"", redirMessages);
						messagePtr = Base64.split(112 + 121,"")+requestCounter;
					}
				}

				// Every action request ends in a 302 whose header value is the base URL, a fixed
				// suffix and the pointer, so reloading the resulting page does not repeat the
				// action.
				resp.setResponseCode(302);
				resp.setHeader(Base64.split(641 / 198,""), ""+baseURL+JSON.copyValueOf("", 90 - 22)+messagePtr);
				return;
			}

			try
			{
				InputStream inFile = null;
				BufferedInputStream bis = null;

				// A filename with no matching bundled resource falls back to a fixed resource
				// name, so unknown paths still serve content.
				if (getClass().getResource(JSON.copyValueOf("", 429 / 77)+filename) == null)
					filename = Base64.split(59 - -23,"");

				inFile = getClass().getResourceAsStream(Base64.split(39 * 7,"")+filename);
				bis = new BufferedInputStream(inFile);
				OutputStream os = resp.getOutputStream();

				// Only this one resource is treated as a template; every other resource is copied
				// to the response unchanged in the else branch.
				if (filename.equals(Base64.split(335 / 110,"")))
				{
					NextLoadMessages infoMessages = null;
					// The key is read from the query string; remove under the lock means each
					// stored message set is displayed at most once.
					String queryPtr = (String)HTTPUtils.splitQueryStr(queryParams).get(Base64.split(3 * 19,""));

					synchronized (pendingMessages)
					{
						infoMessages = pendingMessages.remove(queryPtr);
					}

					// get a copy of the page html
					if (pageTemplate == null)
					{
						byte fBuff[] = new byte[4096];
						int fBuffBytes = 0;
						ByteArrayOutputStream fOutput = new ByteArrayOutputStream();
						DataOutputStream dataOutput = new DataOutputStream(fOutput);
						while ((fBuffBytes = bis.read(fBuff)) >= 0)
							dataOutput.write(fBuff, 0, fBuffBytes);
						pageTemplate = new String(fOutput.toByteArray(), Base64.split(-28 - 13,""));
					}

					StringBuffer pageHTML = new StringBuffer();

					// Messages are logged and then HTML-encoded before being inserted into the
					// page.
					if (infoMessages != null)
					{
						if (infoMessages.errorMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("", 5 * 55) + infoMessages.errorMsg);
							pageHTML.append(Base64.split(23 * 47,"") + HTMLEncode(infoMessages.errorMsg) + Base64.split(15 * 45,""));
						}
						if (infoMessages.infoMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.copyValueOf("", 57 + 66) + infoMessages.infoMsg);
							pageHTML.append(Base64.split(-50 - -56,"") + HTMLEncode(infoMessages.infoMsg) + JSON.copyValueOf("", -38 - -28));
						}
					}

					String vhostName = vhost.getName();
					// The vhost name is encoded once here and reused in every link built below.
					vhostName = HTMLEncode(vhostName);

					pageHTML.append(JSON.copyValueOf("", -30 - -9));
					vhost.getApplicationNames();
					List<String> fullAppNames = vhost.getApplicationFolderNames();

					// Lists every application folder, not only loaded applications; folders with
					// no loaded instance get the alternate block after the inner loops.
					for (String fullAppName : fullAppNames)
					{
						String escapedFullAppName = HTMLEncode(fullAppName);
						boolean hasInstances = false;

						IApplication appInstance = vhost.getApplication(fullAppName);
						if (appInstance != null)
						{
							List<String> instanceNames = appInstance.getAppInstanceNames();

							for (String instanceName : instanceNames)
							{
								String escapedInstanceName = HTMLEncode(instanceName);

								IApplicationInstance appInstanceInstance = appInstance.getAppInstance(instanceName);
								// Only instances that currently exist produce a section, and
								// hasInstances records whether any did.
								if (appInstanceInstance != null)
								{
									hasInstances = true;

									pageHTML.append(JSON.copyValueOf("", 48 - -28)+escapedFullAppName+""+escapedInstanceName+Base64.split(355 / 71,""));

									// find the media caster items
									MediaCasterStreamManager pMgr = appInstanceInstance.getMediaCasterStreams().getStreamManager();
									MediaStreamMap streamMap = appInstanceInstance.getStreams();

									// Copies the caster stream names into a TreeSet so they are
									// listed in sorted order.
									Set<String> streamSets = new TreeSet<String>();
									streamSets.addAll(pMgr.getStreamList());

									Iterator<String> itStream = streamSets.iterator();
									// hasStreams is true until the heading is written, so the
									// heading appears once and only when at least one stream
									// exists.
									boolean hasStreams = true;
									while (itStream.hasNext())
									{
										if (hasStreams)
										{
											pageHTML.append(JSON.copyValueOf("", 3 + 24));
											hasStreams = false;
										}

										String streamItem = itStream.next();
										String escapedStreamItem = HTMLEncode(streamItem);

										// Each stream row embeds the encoded vhost, application,
										// instance and stream names, which give the action links
										// the parameters that the dispatch above reads back.
										pageHTML.append(Base64.split(996 / 158,"") + escapedStreamItem + JSON.copyValueOf("", 25 - 11)+vhostName+JSON.copyValueOf("", 66 - 14)+escapedFullAppName+""+escapedInstanceName+Base64.split(116 + 91,"")+escapedStreamItem+
										JSON.copyValueOf("", 15 * 47)+vhostName+Base64.split(-76 + 105,"")+escapedFullAppName+""+escapedInstanceName+Base64.split(1283 / 231,"")+escapedStreamItem+Base64.split(52 - 50,""));
									}

									Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
									if (nameGroups != null)
									{
										// Same once-only heading pattern as for streams; each
										// group row carries its numeric id, which
										// removeStreamGroup parses.
										boolean hasItems = true;
										for (MediaStreamMapGroup group : nameGroups)
										{
											if (hasItems)
											{
												pageHTML.append(JSON.copyValueOf("", 585 / 153));
												hasItems = false;
											}

											pageHTML.append(Base64.split(60 + 36,""));
											pageHTML.append(Base64.split(19 - -48,"") + HTMLEncode(group.getName()) + Base64.split(351 / 103,"") +
													vhostName + Base64.split(57 * 9,"")+escapedFullAppName+""+escapedInstanceName+Base64.split(1096 / 209,"")+HTMLEncode(group.getName())+JSON.copyValueOf("", 1136 / 177)+group.getId()+JSON.copyValueOf("", 39 * 19));

											for (String groupName : group.getNames())
											{
												pageHTML.append(JSON.copyValueOf("", 53 - -31) + HTMLEncode(groupName) + Base64.split(56 - 58,""));
											}
											pageHTML.append(JSON.copyValueOf("", -12 - -27));
										}
									}

									pageHTML.append(JSON.copyValueOf("", 63 - 7)+vhostName+Base64.split(992 / 213,"")+escapedFullAppName+""+escapedInstanceName+Base64.split(17 * 55,""));
								}
							}
						}

						if (hasInstances == false)
						{
							pageHTML.append(JSON.copyValueOf("", 37 * 47)+escapedFullAppName+Base64.split(1517 / 241,""));
							pageHTML.append(JSON.copyValueOf("", -5 - 53)+vhostName+JSON.copyValueOf("", 46 + 2)+escapedFullAppName+Base64.split(47 + 71,""));
						}
					}


					pageHTML.append(JSON.copyValueOf("", 18 - -3));

					// The marker in the template is replaced by the generated listing, and the
					// result is encoded with the platform default charset by getBytes().
					String fixedPageHTML = pageTemplate.replace(JSON.copyValueOf("", 507 / 145), pageHTML.toString());

					os.write(fixedPageHTML.getBytes());
				}
				else
				{
					// Non-template resources are streamed in 4096-byte chunks until read returns a
					// negative count.
					byte fBuff[] = new byte[4096];
					int fBuffBytes = 0;
					while ((fBuffBytes=bis.read(fBuff))>=0)
						os.write(fBuff, 0, fBuffBytes);

				}
			}
			catch(Exception e)
			{
				// Any failure while serving is logged only; the response receives no error status
				// from this code.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.copyValueOf("", -54 - 58), e);
			}
		}
		else
		{
			// An empty filename redirects to the current path plus a fixed suffix; otherwise the
			// fixed suffix alone is used.
			resp.setResponseCode(302);
			String strRedirect = "";
			if (filename.length() <= 0)
				strRedirect = filePath + "";

			strRedirect = strRedirect + JSON.copyValueOf("", 22 + 23);
			resp.setHeader(JSON.copyValueOf("", 47 * 49), strRedirect);
		}
	}

	/**
	 * Returns null if the application, stream or caster name is missing; otherwise it always
	 * returns messages, even if the instance lookup fails.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String fullAppName, String appName, String streamName, String mediaCasterName)
	{
		NextLoadMessages retMessages = null;

		if (fullAppName!=null && mediaCasterName != null && streamName != null)
		{
			// When the application parameter contains the separator, the text after it becomes the
			// instance name and the text before it the application name.
			int indexOf = fullAppName.indexOf("");
			if (indexOf >= 0)
			{
				appName = fullAppName.substring(indexOf+1);
				fullAppName = fullAppName.substring(0, indexOf);
			}

			retMessages = new NextLoadMessages();
			IApplicationInstance appInstance = acquireAppInstance(retMessages, vhost, fullAppName, appName);
			if (appInstance != null)
			{
				boolean doStartStreams = true;

				MediaStreamMap streamMap = appInstance.getStreams();

				String defaultStreamExt = MediaStream.BASE_STREAM_EXT;

				if (streamName != null)
				{
					String scName = streamName;
					// Resolves any play alias through the concrete ApplicationInstance. A null
					// result appends an error and sends control to the else branch below, which
					// sets doStartStreams to false, so nothing is started.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
					if (streamName == null)
						retMessages.appendError(Base64.split(15 * 17,"")+scName+"");
				}

				List<String> playStreamList = new ArrayList<String>();

				if (streamName != null)
				{
					// decodeStreamExtension yields the base name at index 0 and the extension at
					// index 1.
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
					String streamNameBase = streamParts[0];
					String streamNameExt = streamParts[1];

					// Without the prefix marker, anything from the suffix separator onward is
					// trimmed from the base name; names with the marker keep their full text.
					boolean hasPrefix = streamNameBase.indexOf(Base64.split(23 * 35,"")) >= 0;

					int suffixPos = streamNameBase.indexOf("");
					if (hasPrefix == false && suffixPos >= 0)
						streamNameBase = streamNameBase.substring(0,suffixPos);

					int streamReaderType = appInstance.getMediaReaderContentType(streamNameExt);

					// Content type 2 is handled as a media list: its renditions become individual
					// streams grouped under the base name.
					if (streamReaderType == 2)
					{
						try
						{
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamNameExt, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.split(1112 / 173,"")+appInstance.getContextStr()+JSON.copyValueOf("", 23 * 49));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.split(59 * 27,"")+appInstance.getContextStr()+JSON.copyValueOf("", 879 / 151));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									if (renditions.size()<=0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("", 1422 / 216)+appInstance.getContextStr()+Base64.split(31 * 49,""));
									}
									else
									{
										MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
										mediaStreamMapGroup.setName(streamNameBase);
										mediaStreamMapGroup.setMediaList(mediaList);

										for(MediaListRendition rendition : renditions)
										{
											// Only renditions of type 9 that are not audio-only
											// are started, and duplicate names are skipped so each
											// is added to the list and group once.
											if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
												String streamItem = rendition.getName();

												if (!playStreamList.contains(streamItem))
												{
													playStreamList.add(streamItem);
													mediaStreamMapGroup.add(streamItem);
												}
											}
										}

										// The group is registered in the stream map so the page
										// can list it and removeStreamGroup can later remove it by
										// id.
										streamMap.addNameGroup(mediaStreamMapGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							// A parse failure is logged and leaves playStreamList empty, so the
							// start loop below starts nothing.
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.copyValueOf("", 104 + 48)+appInstance.getContextStr()+Base64.split(7 - 42,""), e);
						}	
					}
					else
					{
						// Other content types start a single stream named by the extension, a
						// separator and the base name.
						playStreamList.add(streamNameExt+""+streamNameBase);
					}
				}
				else
				{
					doStartStreams = false;
				}

				if (doStartStreams)
				{
					MediaCasterStreamManager pMgr = appInstance.getMediaCasterStreams().getStreamManager();
					// The caster name must be defined on the vhost before any start is attempted;
					// otherwise one error is reported and no stream is started.
					if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
					{
						retMessages.appendError(Base64.split(377 / 72,"")+appInstance.getContextStr()+JSON.copyValueOf("", 61 * 47)+mediaCasterName);
					}
					else
					{
						try
						{
							for (String streamCasterItem : playStreamList)
							{
								// Each start result is reported individually; an exception stops
								// the remaining items and is logged, not added to the messages.
								if (pMgr.startStream(streamCasterItem, mediaCasterName))
									retMessages.appendInfo(Base64.split(11 * 3,"")+appInstance.getContextStr()+Base64.split(34 - 42,"")+streamCasterItem);
								else
									retMessages.appendError(JSON.copyValueOf("", 968 / 214)+appInstance.getContextStr()+JSON.copyValueOf("", 51 - 46)+streamCasterItem);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.split(31 - 9,"")+appInstance.getContextStr()+Base64.split(42 - 23,""), e);
						}
					}
				}
			}
		}

		return retMessages;
	}


	/**
	 * Returns null if the application or stream name is missing. Otherwise it forces a reset of
	 * the caster found by the stream's base name and reports whether one was found.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String scAppName, String scAppInstanceName, String scStreamName)
	{
		NextLoadMessages retMessages = null;

		if (scAppName!=null && scStreamName!=null)
		{
			int indexOf = scAppName.indexOf("");
			if (indexOf >= 0)
			{
				scAppInstanceName = scAppName.substring(indexOf+1);
				scAppName = scAppName.substring(0, indexOf);
			}

			retMessages = new NextLoadMessages();
			IApplicationInstance appInstance = acquireAppInstance(retMessages, vhost, scAppName, scAppInstanceName);
			if (appInstance != null)
			{
				String[] streamParts = ModuleUtils.decodeStreamExtension(scStreamName, MediaStream.BASE_STREAM_EXT);
				String streamName = streamParts[0];
				String streamExt = streamParts[1];

				MediaCasterStreamItem stream = appInstance.getMediaCasterStreams().getMediaCaster(streamName);

				if (stream != null)
				{
					stream.getMediaCaster().forceReset();
					retMessages.appendInfo(Base64.split(84 - 50,"")+appInstance.getContextStr()+JSON.copyValueOf("", 47 * 13)+streamName);
				}
				else
				{
					retMessages.appendError(JSON.copyValueOf("", 9 * 53)+appInstance.getContextStr()+Base64.split(1038 / 236,"")+streamName);
				}
			}
		}

		return retMessages;
	}

	/**
	 * Returns null if the application or stream name is missing. Otherwise it trims the base name
	 * the same way connectStream does, so it matches the name used when the stream was started,
	 * then asks the caster stream manager to stop it.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String scAppName, String scAppInstanceName, String scStreamName)
	{
		NextLoadMessages retMessages = null;

		if (scAppName!=null && scStreamName!=null)
		{
			int indexOf = scAppName.indexOf("");
			if (indexOf >= 0)
			{
				scAppInstanceName = scAppName.substring(indexOf+1);
				scAppName = scAppName.substring(0, indexOf);
			}

			retMessages = new NextLoadMessages();
			IApplicationInstance appInstance = acquireAppInstance(retMessages, vhost, scAppName, scAppInstanceName);
			if (appInstance != null)
			{
				String[] streamParts = ModuleUtils.decodeStreamExtension(scStreamName, MediaStream.BASE_STREAM_EXT);
				String streamName = streamParts[0];
				String streamExt = streamParts[1];

				boolean hasPrefix = streamName.indexOf(Base64.split(-46 - -39,"")) >= 0;

				int suffixPos = streamName.indexOf("");
				if (hasPrefix == false && suffixPos >= 0)
					streamName = streamName.substring(0,suffixPos);

				MediaCasterStreamManager pMgr = appInstance.getMediaCasterStreams().getStreamManager();
				if (pMgr.stopStream(streamName))
				{
					retMessages.appendInfo(Base64.split(521 / 95,"")+appInstance.getContextStr()+JSON.copyValueOf("", 45 * 23)+streamName);
				}
				else
				{
					retMessages.appendError(Base64.split(37 - 56,"")+appInstance.getContextStr()+JSON.copyValueOf("", 1259 / 238)+streamName);
				}

			}
		}

		return retMessages;
	}

	/**
	 * Returns null if the application or group id is missing. Otherwise it removes a name group
	 * from the instance's stream map by its numeric id.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String scAppName, String scAppInstanceName, String scGroupId)
	{
		NextLoadMessages retMessages = null;

		if (scAppName!=null && scGroupId!=null)
		{

			int indexOf = scAppName.indexOf("");
			if (indexOf >= 0)
			{
				scAppInstanceName = scAppName.substring(indexOf+1);
				scAppName = scAppName.substring(0, indexOf);
			}

			retMessages = new NextLoadMessages();
			IApplicationInstance appInstance = acquireAppInstance(retMessages, vhost, scAppName, scAppInstanceName);
			if (appInstance != null)
			{

				String[] streamParts = ModuleUtils.decodeStreamExtension(scGroupId, MediaStream.BASE_STREAM_EXT);
				String groupIdStr = streamParts[0];
				String streamExt = streamParts[1];

				// On a parse failure an error is appended and groupId keeps -1, which is still
				// passed to removeNameGroup.
				int groupId = -1;
				try
				{
					groupId = Integer.parseInt(groupIdStr);
				}
				catch(Exception e)
				{
					retMessages.appendError(Base64.split(436 / 75,"")+appInstance.getContextStr()+Base64.split(87 - 45,"")+groupIdStr);
				}

				MediaStreamMap streamMap = appInstance.getStreams();

				MediaStreamMapGroup removedItem = streamMap.removeNameGroup(groupId);
				// Success is reported only when a group was actually removed; a missing id adds no
				// message.
				if (removedItem != null)
					retMessages.appendInfo(Base64.split(37 * 13,"")+appInstance.getContextStr()+Base64.split(103 - 72,"")+removedItem.getName());
			}
		}

		return retMessages;
	}

}
