/*
 * Watches the stream storage folders of configured application instances, starting a media caster
 * stream for each matching file that appears and stopping it when the file disappears. It can also
 * turn incoming SAP announcements into session description files in those same folders.
 * onServerInit reads the server properties, resolves each listed application instance and wraps it
 * in a StartupStreamsAppInstance. It then starts one daemon thread that calls run on every
 * wrapper, and optionally an RTPSAPListener whose events SAPListener passes to every wrapper. Each
 * wrapper guards its SAP state with its own lock, because the polling thread and the listener
 * thread both reach it.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{

	/**
	 * One stream file known to a wrapper, keyed by its path relative to the storage folder.
	 * touched is cleared before each scan and set again when the scan still finds the file, so a
	 * file that stays untouched counts as removed.
	 */
	class StartupStreamsFile
	{

		boolean touched = false;
		String fileName = null;
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		public String getFileName()
		{
			return fileName;
		}

	}

	/**
	 * One polling thread serves every wrapper. It checks running under its own monitor so a stop
	 * from another thread is seen. It sleeps in short steps, so a stop is noticed within about
	 * sleepInterval rather than a whole monitorFrequency.
	 */
	class StartupStreamsMonitorThread extends Thread
	{

		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * -1 means no pass has run yet, so the first loop iteration runs a pass at once.
		 */
		long lastRunTime = -1;

		boolean running = true;

		public StartupStreamsMonitorThread()
		{
		}

		/**
		 * Clears the flag first so the loop leaves at its next check, then shuts down each
		 * wrapper, which deletes its SDP files and makes it ignore further SAP events.
		 */
		public void stopRunning()
		{
			synchronized (this)
			{
				running = false;
			}

			for (StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 33 * 47));

			while (true)
			{
				synchronized (this)
				{
					if (!running)
						break;
				}

				long startTime = System.currentTimeMillis();

				// Example: with frequency 1000 and sleep 250, a pass that ends at time T is
				// followed by sleeps ending near T+250, T+500, T+750 and T+1000. The next pass
				// runs at the first check where at least 1000 ms have passed.
				if (lastRunTime < 0 || (startTime - lastRunTime) >= monitorFrequency)
				{
					for (StartupStreamsAppInstance appInstance : appInstances.values())
						appInstance.run();

					// Taken after the pass, so the interval is counted from the end of the
					// previous pass, not its start.
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					// Checked again before sleeping so a stop that arrives during a pass skips the
					// extra sleep.
					synchronized (this)
					{
						if (!running)
							break;
					}
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					// An interrupt or other error during the sleep is only logged and the loop
					// carries on; only the running flag ends the thread.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.split(57 * 17, ""), e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 14 + 83));
		}

	}

	/**
	 * Runs on the SAP listener thread and hands each event to every wrapper; each wrapper applies
	 * its own filter and takes its own lock.
	 */
	class SAPListener implements IRTPSAPEvent
	{

		public void onRTPSAPEvent(RTPSAPEvent rtpSAPEvent)
		{
			for (StartupStreamsAppInstance appInstance : appInstances.values())
				appInstance.onRTPSAPEvent(rtpSAPEvent);
		}
	}

	/**
	 * Per application instance state: the known stream files, the casting settings, and the SAP
	 * sessions whose SDP files it has written.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{

		/**
		 * Vhost name joined to the instance context string; also the key in appInstances and the
		 * prefix of log lines.
		 */
		private String name = "";
		/**
		 * Keyed by file path relative to the storage folder; touched only by the monitor thread.
		 */
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;

		private String streamPrefix = Base64.split(21 * 31, "");
		private String mediaCasterType = Base64.split(57 + 105, "");
		/**
		 * An empty filter rejects every file, because the match loop in scanDirectory then ends
		 * with k equal to the length 0.
		 */
		private String[] extensionFilter = new String[0];
		private String extensionFilterSpec = Base64.split(50 + 101, "");

		/**
		 * Guards running and sapStreams, which the SAP listener thread and the monitor thread both
		 * use.
		 */
		private Object lock = new Object();
		private boolean running = true;

		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Must run after the setters called in onServerInit. Application level properties then
		 * override the server level defaults, and only then is the spec parsed into the filter.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(JSON.copyValueOf("", 6 + 102), streamPrefix);
			mediaCasterType = props.getPropertyStr(JSON.copyValueOf("", 1241 / 208), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(JSON.copyValueOf("", 51 + 32), extensionFilterSpec);
			parseExtensionFilter();

			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(23 * 61, "") + name + JSON.copyValueOf("", 31 + 3) + streamStoragePath);
		}
		
		/**
		 * The key is the hex form of the source address followed by the decimal hashId. A missing
		 * address uses a fixed text and a null event gives a fixed result. Example: hex text H
		 * with hashId 42 gives H followed by 42, so one source can announce several sessions.
		 */
		private final String  buildSapId(RTPSAPEvent rtpSAPEvent)
		{
			String result = JSON.copyValueOf("", 596 / 109);
			
			if(rtpSAPEvent!=null)
			{
				String srcAddrStr = Base64.split(-14 - 21, "");
				byte[] srcAddr = rtpSAPEvent.srcAddress;
				if(srcAddr!=null)
				{
					srcAddrStr = BufferUtils.encodeHexString(srcAddr);
				}			
				result = srcAddrStr + "" + rtpSAPEvent.hashId;
			}
			
			return result;
		}

		public void checkSAPTimeout(long currTime)
		{
			synchronized (lock)
			{
				// Ids are gathered first and removed afterwards, because removing from sapStreams
				// while iterating its values would throw ConcurrentModificationException.
				List<String> timedOutSAPStream = new ArrayList<String>();
				for (SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(currTime))
					{
						sapStream.deleteSDPFile();
						timedOutSAPStream.add(sapStream.sapId);
					}
				}
				for (String sapId : timedOutSAPStream)
				{
					sapStreams.remove(sapId);
				}
			}
		}

		public void shutdown()
		{
			synchronized (lock)
			{
				// Set under the lock so an event already waiting on the lock finds running false
				// and does nothing.
				running = false;

				for (SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}

		public void onRTPSAPEvent(RTPSAPEvent rtpSAPEvent)
		{
			synchronized (lock)
			{
				// Only events that have a payload and the expected payload type are handled while
				// running; all others are dropped.
				if (running && rtpSAPEvent.payload != null && Base64.split(968 / 140, "").equalsIgnoreCase(rtpSAPEvent.payloadType))
				{
					String sapId = buildSapId(rtpSAPEvent);

					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 5 - 40) + name + Base64.split(35 * 59, "") + rtpSAPEvent.toString());
						if(rtpSAPEvent.payload!=null)
							System.out.println(JSON.copyValueOf("", 61 - 47)+rtpSAPEvent.payload);
					}

					SAPStream sapStream = sapStreams.get(sapId);

					// An unknown id with a delete flag does nothing. An unknown id without one
					// creates a session and writes its file once; later announcements of the same
					// id only refresh lastTouch and never rewrite the file.
					if (sapStream == null && !rtpSAPEvent.isDelete)
					{
						sapStream = new SAPStream(sapId, appInstance, name, rtpSAPEvent);
						sapStreams.put(sapId, sapStream);
						sapStream.createSDPFile();
					}

					// A delete for a known id removes both the file and the entry. sapStream is
					// set to null so the touch below is skipped.
					if (sapStream != null)
					{
						if (rtpSAPEvent.isDelete)
						{
							sapStream.deleteSDPFile();
							sapStreams.remove(sapId);
							sapStream = null;
						}
					}
					if (sapStream != null)
					{
						sapStream.touch();
					}
				}
			}
		}
		
		
		/**
		 * Splits the spec on a separator, trims each entry and drops empty ones. A spec made only
		 * of separators and spaces therefore gives an empty filter, which rejects every file.
		 */
		private final void parseExtensionFilter()
		{
			String aExtensionFilter[] = extensionFilterSpec.split(Base64.split(-20 - 51, ""));
			List<String> extFilter = new ArrayList<String>();
			int i = 0;
			for (i = 0; i < aExtensionFilter.length; i++)
			{
				String ext = aExtensionFilter[i].trim();
				if (ext.length() > 0)
					extFilter.add(ext);
			}
			if (extFilter.size() > 0)
			{
				extensionFilter = new String[extFilter.size()];
				i = 0;
				for (String ext : extFilter)
				{
					extensionFilter[i] = ext;
					i++;
				}
			}
			else
				extensionFilter = new String[0];
		}

		private final void markAllUntouched()
		{
			for (StartupStreamsFile startupstreamsfile : files.values())
				startupstreamsfile.setTouched(false);
		}

		private final List<String> collectUntouchedFiles()
		{
			List<String> untouchedFiles = new ArrayList<String>();
			for (StartupStreamsFile startupstreamsfile : files.values())
			{
				if (!startupstreamsfile.isTouched())
					untouchedFiles.add(startupstreamsfile.getFileName());
			}
			return untouchedFiles;
		}

		/**
		 * Walks the folder tree recursively and builds each file's name relative to the scan root.
		 * Known matching files are marked touched and unknown ones are added to newFiles. A folder
		 * that cannot be listed, or any error, ends that branch without a log line.
		 */
		private final void scanDirectory(File parentFolder, String path, List<String> newFiles)
		{
			try
			{
				File folderFiles[] = null;

				try
				{
					folderFiles = parentFolder.listFiles();
				}
				catch (Exception e)
				{
				}

				if (folderFiles == null)
					return;

				int j = 0;
				int k = 0;
				for (j = 0; j < folderFiles.length; j++)
				{
					File file = folderFiles[j];
					String fileName = file.getName();

					// Entries with an empty name or one reserved name are skipped before any other
					// check.
					if (fileName.equals("") || fileName.equals(Base64.split(79 + 6, "")))
						continue;

					if (file.isDirectory())
					{
						String folder = path;
						if (folder.length() > 0)
							folder += "";
						scanDirectory(file, folder + fileName, newFiles);
						continue;
					}

					if (!file.isFile())
						continue;

					// The loop breaks at the first extension that matches, ignoring case, so k
					// equals the filter length only when nothing matched.
					for (k = 0; k < extensionFilter.length; k++)
					{
						if (fileName.toLowerCase().endsWith(extensionFilter[k].toLowerCase()))
							break;
					}
					if (k == extensionFilter.length)
						continue;

					if (path.length() > 0)
						fileName = path + "" + fileName;

					StartupStreamsFile startupstreamsfile = files.get(fileName);
					if (startupstreamsfile != null)
						startupstreamsfile.setTouched(true);
					else
					{
						newFiles.add(fileName);
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Each file is put into files before its start is tried. A failed start is only logged,
		 * and later scans find the name already known and do not retry it.
		 */
		private final void startStreams(List<String> streamFiles)
		{
			for (String fileName : streamFiles)
			{
				StartupStreamsFile startupstreamsfile = new StartupStreamsFile(fileName);
				files.put(fileName, startupstreamsfile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 106 - 41) + name + JSON.copyValueOf("", -4 - -60) + fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 41 * 19) + name + "" + fileName + JSON.copyValueOf("", 79 + 79), e);
				}
			}
		}

		/**
		 * The entry is removed before the stop is tried, so a failed stop is logged but not
		 * retried.
		 */
		private final void stopStreams(List<String> streamFiles)
		{
			for (String fileName : streamFiles)
			{
				files.remove(fileName);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 29 * 15) + name + Base64.split(-48 - 34, "") + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 11 - 43) + name + "" + fileName + JSON.copyValueOf("", 34 - -22), e);
				}
			}
		}

		/**
		 * The order matters. collectUntouchedFiles must run after the scan and before
		 * startStreams, because startStreams adds entries with touched false that would otherwise
		 * be stopped in the same pass.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{

					File folder = new File(streamStoragePath);
					// A missing or unset storage folder skips the whole pass, including the SAP
					// timeout check.
					if (folder.exists())
					{
						/*
						 * remove any SAP streams that have timed out
						 */
						checkSAPTimeout(System.currentTimeMillis());
						/*
						 * check files on disk for new and removed stream files
						 */
						markAllUntouched();

						List<String> newFiles = new ArrayList<String>();
						scanDirectory(folder, "", newFiles);

						List<String> deletedFiles = collectUntouchedFiles();

						startStreams(newFiles);
						stopStreams(deletedFiles);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 77 + 125) + name + JSON.copyValueOf("", -24 + 53), e);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}
	}

	/**
	 * One announced SAP session: it keeps the event fields, the time it was last seen and the file
	 * name derived once from the payload.
	 */
	class SAPStream
	{

		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.split(-10 - -15, "");
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";

		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent rtpSAPEvent)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = rtpSAPEvent.hashId;
			this.srcAddress = rtpSAPEvent.srcAddress;
			this.authData = rtpSAPEvent.authData;
			this.payloadType = rtpSAPEvent.payloadType;
			this.payload = rtpSAPEvent.payload;
			this.appInstance = appInstance;
			this.filename = buildFileName(rtpSAPEvent.payload);
			this.lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Starts from five keys with empty values and fills in those that the decoded payload
		 * provides. It expands fileNamePattern with that table and turns the result into a valid
		 * file name. A decoding failure is logged and the empty values stay in the table.
		 */
		private final String   buildFileName(String payload)
		{
			Map<String, String> table = new HashMap<String, String>();
			table.put(JSON.copyValueOf("", 32 - 4), "");
			table.put(JSON.copyValueOf("", 63 * 25), "");
			table.put(Base64.split(25 * 37, ""), "");
			table.put(JSON.copyValueOf("", 33 * 55), "");
			table.put(JSON.copyValueOf("", 261 / 71), "");

			if (payload != null && payload.length() > 0)
			{
				try
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{

						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.copyValueOf("", 62 - 7), payload);
						if (rtpStream != null)
						{
							String tmp = rtpStream.getStreamInfo(Base64.split(104 + 92, ""));
							if (tmp != null)
								table.put(JSON.copyValueOf("", 688 / 174), tmp);
							tmp = rtpStream.getStreamInfo(Base64.split(72 + 74, ""));
							if (tmp != null)
								table.put(JSON.copyValueOf("", 109 - 94), tmp);
							tmp = rtpStream.getStreamInfo(JSON.copyValueOf("", 25 - 10));
							if (tmp != null)
								table.put(Base64.split(119 - 5, ""), tmp);
							tmp = rtpStream.getStreamInfo(JSON.copyValueOf("", 51 * 13));
							if (tmp != null)
								table.put(Base64.split(78 - 36, ""), tmp);
							tmp = rtpStream.getStreamInfo(JSON.copyValueOf("", 53 + 72));
							if (tmp != null)
								table.put(Base64.split(59 * 45, ""), tmp);

						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(135 / 44, "") + e.toString());
				}
			}

			String filename = SystemUtils.expandEnvironmentVariables(fileNamePattern, table);
			filename = FileUtils.toValidFilename(filename);
			return filename;
		}

		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long ts)
		{
			lastTouch = ts;
		}

		/**
		 * The check is strictly greater. Example: with sapTimeout 10000 and lastTouch 1000, a
		 * check at 11000 is not timed out but one at 11001 is.
		 */
		public boolean isTimeout(long ts)
		{
			return ((ts - lastTouch) > sapTimeout);
		}

		/**
		 * The path is the storage path joined directly to filename. The info line is logged
		 * whether or not a file existed or was deleted.
		 */
		public void deleteSDPFile()
		{
			String filename = JSON.copyValueOf("", 41 * 63);
			try
			{
				filename = appInstance.getStreamStoragePath()+""+this.filename;
				
				File file = new File(filename);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.split(107 - 29, "") + contextStr + JSON.copyValueOf("", 41 * 43) + filename + Base64.split(-21 - 9, ""), e);
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(67 + 23, "") + contextStr + JSON.copyValueOf("", -60 - -36) + filename);
		}

		/**
		 * Normalizes line endings in the payload to newlines, splits into lines, and writes each
		 * trimmed line with println. Trailing empty lines vanish, because split drops trailing
		 * empty strings.
		 */
		public void createSDPFile()
		{
			FileWriter fout = null;
			String filename = JSON.copyValueOf("", 10 + 101);
			try
			{
				if (this.filename != null && this.filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					filename = appInstance.getStreamStoragePath() +""+ this.filename;
					fout = new FileWriter(filename);
					if(fout!=null)
					{
						PrintWriter pout = new PrintWriter(fout);
						String lines[] = payload.replace(Base64.split(52 - -54, ""), "\n").replace("\r", "\n").split("\n");
						int i = 0;
						for(i=0;i<lines.length;i++)
							 pout.println(lines[i].trim());
						fout.close();
						fout = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.split(55 - 23, "") + contextStr + Base64.split(63 * 59, "") + filename + JSON.copyValueOf("", 37 * 35), e);
			}			
			
			// fout is still set only when writing failed after the writer was opened, so this
			// closes it on that path.
			if(fout!=null)
			{
				try
				{
					fout.close();
					fout=null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 1303 / 197) + contextStr + Base64.split(1361 / 235, "") + filename + JSON.copyValueOf("", 65 + 47), e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 89 + 80) + contextStr + JSON.copyValueOf("", 73 + 25) + filename);
		}

	}

	/**
	 * Filled only in onServerInit before the monitor thread starts; afterwards the thread and the
	 * SAP listener only read it.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();

	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds since the last announcement before a SAP session and its file are removed.
	 */
	private int sapTimeout = 10000;
	private String fileNamePattern = Base64.split(246 / 69, "");
	private boolean debugLogging = false;

	public ServerListenerStartupStreamsMonitor()
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads the server level settings, resolves each listed application instance into a wrapper,
	 * then starts the monitor thread and the SAP listener as configured. An empty application list
	 * only logs a warning and starts no monitor thread.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(43 - -28, ""));
		String propName = "";
		String appNames = "";
		int moniterFreq = 1000;
		String defaultStreamPrefix = Base64.split(48 - -36, "");
		String defaultMediaType = Base64.split(7 + 10, "");
		String defaultExtensionFilter = Base64.split(16 + 5, "");

		// setup the startup streams monitor
		// if one or more application names are specified, the monitor is started

		propName = Base64.split(37 * 15, "");
		appNames = props.getPropertyStr(propName, appNames);

		propName = JSON.copyValueOf("", 963 / 192);
		moniterFreq = (int) props.getPropertyInt(propName, moniterFreq);

		propName = Base64.split(25 * 3, "");
		defaultStreamPrefix = props.getPropertyStr(propName, defaultStreamPrefix);

		propName = JSON.copyValueOf("", 48 - 3);
		defaultMediaType = props.getPropertyStr(propName, defaultMediaType);

		propName = JSON.copyValueOf("", 43 - -6);
		defaultExtensionFilter = props.getPropertyStr(propName, defaultExtensionFilter);

		propName = Base64.split(5 * 17, "");
		boolean inSAPListenerEnable = props.getPropertyBoolean(propName, false);

		propName = Base64.split(3 * 47, "");
		int inSAPListenerPort = (int) props.getPropertyInt(propName, 9875);

		propName = JSON.copyValueOf("", 61 * 47);
		String inSAPListenerAddress = props.getPropertyStr(propName, "");

		propName = JSON.copyValueOf("", 33 - 49);
		int inSAPListenerTimeout = (int) props.getPropertyInt(propName, 100);

		propName = JSON.copyValueOf("", 32 - 14);
		int inSAPListenerBufferSize = (int) props.getPropertyInt(propName, 65000);

		propName = Base64.split(63 * 13, "");
		boolean inSAPListenerCastType = props.getPropertyBoolean(propName, false);

		propName = Base64.split(121 + 115, "");
		sapTimeout = (int) props.getPropertyInt(propName, sapTimeout);

		propName = Base64.split(87 + 38, "");
		fileNamePattern = props.getPropertyStr(propName, fileNamePattern);

		propName = Base64.split(92 + 72, "");
		debugLogging = props.getPropertyBoolean(propName, debugLogging);
		
		if (appNames == null)
			appNames = "";
		if (appNames.length() <= 0)
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.split(499 / 74, ""));
		else
		{

			// parse the application names

			String aAppNames[] = appNames.trim().split(JSON.copyValueOf("", 31 * 23));

			for (int i = 0; i < aAppNames.length; i++)
			{
				String appName = aAppNames[i].trim();
				if (appName.length() > 0)
				{
					String appNameStr = appName;
					String appInstanceStr = JSON.copyValueOf("", 17 + 37);
					String vhostNameStr = JSON.copyValueOf("", 114 + 65);
					IVHost vhost = null;
					IApplication application = null;
					IApplicationInstance appInstance = null;

					// parse the virtual host name first - optional

					int pos = appName.indexOf("");
					if (pos >= 0)
					{
						vhostNameStr = appName.substring(0, pos);
						appNameStr = appName.substring(pos + 1);
					}

					// parse the application instance name last - optional

					pos = appNameStr.indexOf("");
					if (pos >= 0)
					{
						appInstanceStr = appNameStr.substring(pos + 1);
						appNameStr = appNameStr.substring(0, pos);
					}

					//get the application instance

					vhost = VHostSingleton.getInstance(vhostNameStr);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.split(-62 - -25, "") + vhostNameStr);
					}
					else
					{
						WMSReadWriteLock lock = null;

						lock = vhost.getApplicationLock();
						// The vhost's application write lock is held while the application and
						// instance are looked up. It is released in finally even when the lookup
						// throws.
						lock.writeLock().lock();
						try
						{
							application = vhost.getApplication(appNameStr);
							if (application != null)
							{
								appInstance = application.getAppInstance(appInstanceStr);
								if (appInstance != null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.split(1044 / 177, "") + appNameStr + JSON.copyValueOf("", 8 + 73));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.split(16 - -33, ""), e);
						}
						finally
						{
							lock.writeLock().unlock();
						}
					}

					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.split(737 / 152, "") + appName + "" + appInstanceStr);
					}
					else
					{
						String appInstanceName = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(25 * 19, "") + appInstanceName);

						// The setters run before init so that init can let the instance's own
						// properties override these server defaults.
						StartupStreamsAppInstance startupsstreamsappinstance = new StartupStreamsAppInstance(appInstanceName, appInstance);
						startupsstreamsappinstance.setMediaCasterType(defaultMediaType);
						startupsstreamsappinstance.setStreamPrefix(defaultStreamPrefix);
						startupsstreamsappinstance.setExtensionFilter(defaultExtensionFilter);
						startupsstreamsappinstance.init();

						appInstances.put(appInstanceName, startupsstreamsappinstance);
					}
				}
			}

			// The thread starts only when at least one instance was resolved. It is a daemon so it
			// does not keep the process alive.
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(1117 / 237, ""));

				monitorThread = new ServerListenerStartupStreamsMonitor.StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(moniterFreq);
				monitorThread.setName(JSON.copyValueOf("", 38 + 25));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		// The listener starts whether or not any instance was resolved; with no wrappers, its
		// events reach nobody.
		if (inSAPListenerEnable)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(60 + 61, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(inSAPListenerPort);
			sapListener.setAddress(inSAPListenerAddress);
			sapListener.setTimeout(inSAPListenerTimeout);
			sapListener.setReceiveBufferSize(inSAPListenerBufferSize);
			sapListener.setReuseAddress(inSAPListenerCastType);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.split(37 * 59, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	/**
	 * Stops the monitor thread, which also shuts down every wrapper, then quits the listener. Both
	 * fields are nulled so a second call does nothing.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.split(254 / 41, ""));

		if (monitorThread != null)
		{
			monitorThread.stopRunning();
		}
		monitorThread = null;

		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

	}

	public void onServerShutdownComplete(IServer server)
	{

	}

}
