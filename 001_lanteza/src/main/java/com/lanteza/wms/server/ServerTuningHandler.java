/*
 * Derives suggested thread-pool sizes, processor counts and media cache limits from the host's
 * core count and heap size, and applies either those suggestions or explicitly configured values
 * to the server, virtual hosts, host ports and media cache configuration. Each getSuggested method
 * scales the effective core count, or for byte limits the heap figure, and clamps the result into
 * a fixed MIN/MAX pair of constants. Each tune method takes a configured string. When it equals
 * that method's marker value, the suggestion is used; otherwise the string is parsed as a number,
 * and a parse failure leaves a fallback in place. The tuning info is read once in the constructor
 * and shared by every calculation. Because init is the only place that can turn logging on, tune
 * methods called before init log nothing.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

/*
 * This class is called at specific points on the server boot/run cycle
 * so that configuration may be adjusted based on the host system capabilities.
 * 
 */

public class ServerTuningHandler
{
	public static final String		VAR_AUTOTUNE									= "";
	
	/**
	 * Bounds for the suggested counts: each getSuggested method clamps its scaled core count so it
	 * is at least the MIN and at most the MAX of the matching pair.
	 */
	public static final int			MAX_THREADS_HANDLER								= 600;
	public static final int			MAX_THREADS_TRANSPORT							= 400;
	public static final int			MIN_THREADS_HANDLER								= 120;
	public static final int			MIN_THREADS_TRANSPORT							= 80;

	public static final int			MAX_HOSTPORT_ADMIN_PROCESSORS					= 4;
	public static final int			MIN_HOSTPORT_ADMIN_PROCESSORS					= 2;
	public static final int			MAX_HOSTPORT_STREAMING_PROCESSORS				= 24;
	public static final int			MIN_HOSTPORT_STREAMING_PROCESSORS				= 4;

	public static final int			MAX_IDLEWORKERS_WORKERS							= 24;
	public static final int			MIN_IDLEWORKERS_WORKERS							= 4;

	public static final int			MAX_NETCONNECTION_PROCESSORS					= 32;
	public static final int			MIN_NETCONNECTION_PROCESSORS					= 6;

	public static final int			MAX_MEDIACASTERS_PROCESSORS						= 32;
	public static final int			MIN_MEDIACASTERS_PROCESSORS						= 6;

	public static final int			MAX_RTP_INCOMING_PROCESSORS						= 24;
	public static final int			MIN_RTP_INCOMING_PROCESSORS						= 4;
	public static final int			MAX_RTP_OUTGOING_PROCESSORS						= 24;
	public static final int			MIN_RTP_OUTGOING_PROCESSORS						= 4;
	
	public static final int			MAX_MEDIACACHE_THREADS_WRITER					= 24;
	public static final int			MIN_MEDIACACHE_THREADS_WRITER					= 4;
	public static final int			MAX_MEDIACACHE_THREADS_READAHEAD				= 12;
	public static final int			MIN_MEDIACACHE_THREADS_READAHEAD				= 2;

	/**
	 * Byte limits expressed in MiB multiples, for example 1000 × 1,048,576 = 1,048,576,000 bytes,
	 * and used as clamps for the heap-derived suggestions.
	 */
	public static final long		MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE		= 1000l * (1024l * 1024l);			// 1000MB
	public static final long		MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE		= 500l * (1024l * 1024l);			// 500MB

	public static final long		MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE	= 50l * (1024l * 1024l);			// 50MB
	public static final long		MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE	= 25l * (1024l * 1024l);			// 25MB

	/**
	 * Heap amount assumed for each usable core: getEffectiveCoreCount divides the heap figure by
	 * this, so a heap figure of 4000 gives 8 cores' worth.
	 */
	public static final long		ESTIMATE_MEG_PER_CORE							= 500l;

	/**
	 * Host capability snapshot taken in the constructor; every core- and heap-based suggestion
	 * reads from it.
	 */
	BootstrapSystemTuningInfo		systemTuningInfo								= null;
	/**
	 * When true, each tune method logs the value it applied just before setting it.
	 */
	boolean							debugLogging									= false;

	public ServerTuningHandler()
	{
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	public void init(IServer server)
	{
		// Reads a boolean server property, using the current value (false) as the default when the
		// property is absent.
		debugLogging = server.getProperties().getPropertyBoolean(Base64.split(5 - -49, ""), debugLogging);

		// A debug-enabled logger forces logging on even when the property says false.
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}
	
	/**
	 * Limits usable cores by heap: min(cores, round(heap / 500)). For example, 16 cores with a
	 * heap figure of 2000 gives round(4.0) = 4, so the result is 4.
	 */
	public int getEffectiveCoreCount()
	{
		int effectiveCores = (int) Math.min(systemTuningInfo.getCores(), (long) Math.round(systemTuningInfo.getHeapMemory() / (double) ESTIMATE_MEG_PER_CORE));
		// A heap figure under 250 rounds to 0, for example 200 / 500 = 0.4 rounds to 0, so this
		// floor keeps every later multiple above zero before clamping.
		if (effectiveCores < 1)
			effectiveCores = 1;
		return effectiveCores;
	}

	/**
	 * Allows 60 handler threads per effective core, clamped to 120..600: 1 core gives 60, raised
	 * to 120; 4 cores give 240; 12 cores give 720, cut to 600.
	 */
	public int getSuggestedServerHandlerThreadCount()
	{
		int defaultCount = getEffectiveCoreCount() * 60;
		if (defaultCount > MAX_THREADS_HANDLER)
			defaultCount = MAX_THREADS_HANDLER;
		if (defaultCount < MIN_THREADS_HANDLER)
			defaultCount = MIN_THREADS_HANDLER;
		return defaultCount;
	}

	/**
	 * The virtual-host handler suggestion is 0, so the marker value in tuneVHostThreadPools sets
	 * the pool size to 0.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	/**
	 * Allows 40 transport threads per core, clamped to 80..400: 3 cores give 120, and 1 core gives
	 * 40, raised to 80.
	 */
	public int getSuggestedServerTransportThreadCount()
	{
		int defaultCount = getEffectiveCoreCount() * 40;
		if (defaultCount > MAX_THREADS_TRANSPORT)
			defaultCount = MAX_THREADS_TRANSPORT;
		if (defaultCount < MIN_THREADS_TRANSPORT)
			defaultCount = MIN_THREADS_TRANSPORT;
		return defaultCount;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	/**
	 * One admin processor per core, kept between 2 and 4, so 8 cores still give 4.
	 */
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int defaultCount = getEffectiveCoreCount() * 1;
		if (defaultCount > MAX_HOSTPORT_ADMIN_PROCESSORS)
			defaultCount = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (defaultCount < MIN_HOSTPORT_ADMIN_PROCESSORS)
			defaultCount = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return defaultCount;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// Shifting left by one doubles the cores: 1 core gives 2, raised to 4; 8 give 16; 16 give
		// 32, cut to 24.
		int defaultCount = getEffectiveCoreCount() << 1;
		if (defaultCount > MAX_HOSTPORT_STREAMING_PROCESSORS)
			defaultCount = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (defaultCount < MIN_HOSTPORT_STREAMING_PROCESSORS)
			defaultCount = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return defaultCount;
	}

	public int getSuggestedIdleWorkerCount()
	{
		// Two idle workers per core, clamped to 4..24.
		int defaultCount = getEffectiveCoreCount() << 1;
		if (defaultCount > MAX_IDLEWORKERS_WORKERS)
			defaultCount = MAX_IDLEWORKERS_WORKERS;
		if (defaultCount < MIN_IDLEWORKERS_WORKERS)
			defaultCount = MIN_IDLEWORKERS_WORKERS;
		return defaultCount;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// Shifting left by two quadruples the cores: 1 core gives 4, raised to 6; 5 give 20; 10
		// give 40, cut to 32.
		int defaultCount = getEffectiveCoreCount() << 2;
		if (defaultCount > MAX_NETCONNECTION_PROCESSORS)
			defaultCount = MAX_NETCONNECTION_PROCESSORS;
		if (defaultCount < MIN_NETCONNECTION_PROCESSORS)
			defaultCount = MIN_NETCONNECTION_PROCESSORS;
		return defaultCount;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		// Four caster processors per core, clamped to 6..32, with the same arithmetic as the net
		// connection count.
		int defaultCount = getEffectiveCoreCount() << 2;
		if (defaultCount > MAX_MEDIACASTERS_PROCESSORS)
			defaultCount = MAX_MEDIACASTERS_PROCESSORS;
		if (defaultCount < MIN_MEDIACASTERS_PROCESSORS)
			defaultCount = MIN_MEDIACASTERS_PROCESSORS;
		return defaultCount;
	}

	/**
	 * Two per core, clamped to 4..24; the result serves both the unicast and the multicast
	 * incoming counts.
	 */
	public int getSuggestedRTPIncomingCount()
	{
		int defaultCount = getEffectiveCoreCount() << 1;
		if (defaultCount > MAX_RTP_INCOMING_PROCESSORS)
			defaultCount = MAX_RTP_INCOMING_PROCESSORS;
		if (defaultCount < MIN_RTP_INCOMING_PROCESSORS)
			defaultCount = MIN_RTP_INCOMING_PROCESSORS;
		return defaultCount;
	}

	/**
	 * Two per core, clamped to 4..24; the result serves both the unicast and the multicast
	 * outgoing counts.
	 */
	public int getSuggestedRTPOutgoingCount()
	{
		int defaultCount = getEffectiveCoreCount() << 1;
		if (defaultCount > MAX_RTP_OUTGOING_PROCESSORS)
			defaultCount = MAX_RTP_OUTGOING_PROCESSORS;
		if (defaultCount < MIN_RTP_OUTGOING_PROCESSORS)
			defaultCount = MIN_RTP_OUTGOING_PROCESSORS;
		return defaultCount;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		// Two writer threads per core, clamped to 4..24.
		int defaultCount = getEffectiveCoreCount() << 1;
		if (defaultCount > MAX_MEDIACACHE_THREADS_WRITER)
			defaultCount = MAX_MEDIACACHE_THREADS_WRITER;
		if (defaultCount < MIN_MEDIACACHE_THREADS_WRITER)
			defaultCount = MIN_MEDIACACHE_THREADS_WRITER;
		return defaultCount;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// The unscaled core count, clamped to 2..12, so 1 core gives 2 read-ahead threads.
		int defaultCount = getEffectiveCoreCount();
		if (defaultCount > MAX_MEDIACACHE_THREADS_READAHEAD)
			defaultCount = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (defaultCount < MIN_MEDIACACHE_THREADS_READAHEAD)
			defaultCount = MIN_MEDIACACHE_THREADS_READAHEAD;
		return defaultCount;
	}

	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// One twentieth of the heap figure, clamped to the 500 MiB..1000 MiB byte range: a heap
		// figure of 16,000,000,000 gives 800,000,000, which is kept as is.
		long defaultSize = systemTuningInfo.getHeapMemory() / 20;
		if (defaultSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			defaultSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (defaultSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			defaultSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return defaultSize;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// One fortieth of the heap figure, clamped to the 25 MiB..50 MiB byte range.
		long defaultSize = systemTuningInfo.getHeapMemory() / 40;
		if (defaultSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			defaultSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (defaultSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			defaultSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return defaultSize;
	}

	/**
	 * Empty lifecycle hooks: calling any of them has no effect in this class.
	 */
	public void tuneServerStart(IServer server)
	{

	}

	public void tuneServerStop(IServer server)
	{

	}

	public void tuneVHostStart(IVHost vhost)
	{

	}

	public void tuneVHostStop(IVHost vhost)
	{

	}

	public void tuneMediaCacheStart(MediaCacheConfig cfg)
	{

	}

	public void tuneMediaCacheStop(MediaCacheConfig cfg)
	{

	}

	/**
	 * Sets the server's core transport and handler pool sizes. For each of the two strings, the
	 * marker value picks the suggestion and any other text is parsed as an integer.
	 */
	public void tuneServerThreadPools(IServer server, String transportThreadCountStr, String handlerThreadCountStr)
	{
		// Both fallbacks start from the server's current transport pool size and are kept only
		// when parsing fails.
		int transportThreadCount = server.getCoreTransportPoolSize();
		int handlerThreadCount = server.getCoreTransportPoolSize();
		boolean autotune = false;

		// An exact, case-sensitive match with the marker selects the core-based suggestion instead
		// of parsing.
		if (Base64.split(1315 / 193, "").equals(transportThreadCountStr))
		{
			transportThreadCount = getSuggestedServerTransportThreadCount();
			autotune = true;
		}
		else
			try
			{
				// Integer.parseInt throws NumberFormatException on null or non-numeric text; the
				// empty catch then keeps the fallback.
				transportThreadCount = Integer.parseInt(transportThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (JSON.copyValueOf("", 48 - 42).equals(handlerThreadCountStr))
		{
			handlerThreadCount = getSuggestedServerHandlerThreadCount();
			autotune = true;
		}
		else
			try
			{
				handlerThreadCount = Integer.parseInt(handlerThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.split(120 + 1, "")
					+handlerThreadCount+Base64.split(55 * 3, "")+transportThreadCount);
		}

		// Both sizes are always written, even when neither string parsed, in which case the
		// initial fallbacks are applied.
		server.setCoreTransportPoolSize(transportThreadCount);
		server.setCoreHandlerPoolSize(handlerThreadCount);
	}

	/**
	 * The same flow as tuneServerThreadPools, applied to one virtual host. Both suggestions are 0
	 * here, so a marker match sets that pool size to 0.
	 */
	public void tuneVHostThreadPools(IVHost vhost, String transportThreadCountStr, String handlerThreadCountStr)
	{
		int transportThreadCount = vhost.getCoreTransportPoolSize();
		int handlerThreadCount = vhost.getCoreTransportPoolSize();
		boolean autotune = false;

		if (Base64.split(552 / 82, "").equals(transportThreadCountStr))
		{
			transportThreadCount = getSuggestedVHostTransportThreadCount();
			autotune = true;
		}
		else
			try
			{
				transportThreadCount = Integer.parseInt(transportThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (Base64.split(37 * 45, "").equals(handlerThreadCountStr))
		{
			handlerThreadCount = getSuggestedVHostHandlerThreadCount();
			autotune = true;
		}
		else
			try
			{
				handlerThreadCount = Integer.parseInt(handlerThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 48 - 9)
					+vhost.getName()
					+Base64.split(1086 / 158, "")+handlerThreadCount+Base64.split(1139 / 192, "")+transportThreadCount);

		}

		vhost.setCoreTransportPoolSize(transportThreadCount);
		vhost.setCoreHandlerPoolSize(handlerThreadCount);
	}

	/**
	 * Sets four UDP transport processor counts, each defaulting to 4 when its string does not
	 * parse. The incoming and the outgoing suggestions are each shared by unicast and multicast.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingCountStr, String unicastOutgoingCountStr, String multicastIncomingCountStr, String multicastOutgoingCountStr)
	{
		int unicastIncomingCount = 4;
		int unicastOutgoingCount = 4;
		int multicastIncomingCount = 4;
		int multicastOutgoingCount = 4;

		boolean autotune = false;

		if (JSON.copyValueOf("", 626 / 97).equals(unicastIncomingCountStr))
		{
			unicastIncomingCount = getSuggestedRTPIncomingCount();
			autotune = true;
		}
		else
			try
			{
				unicastIncomingCount = Integer.parseInt(unicastIncomingCountStr);
			}
			catch (Exception e)
			{
			}

		if (Base64.split(43 + 33, "").equals(multicastIncomingCountStr))
		{
			multicastIncomingCount = getSuggestedRTPIncomingCount();
			autotune = true;
		}
		else
			try
			{
				multicastIncomingCount = Integer.parseInt(multicastIncomingCountStr);
			}
			catch (Exception e)
			{
			}

		if (Base64.split(-43 - -35, "").equals(unicastOutgoingCountStr))
		{
			unicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autotune = true;
		}
		else
			try
			{
				unicastOutgoingCount = Integer.parseInt(unicastOutgoingCountStr);
			}
			catch (Exception e)
			{
			}

		if (JSON.copyValueOf("", 149 / 40).equals(multicastOutgoingCountStr))
		{
			multicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autotune = true;
		}
		else
			try
			{
				multicastOutgoingCount = Integer.parseInt(multicastOutgoingCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 23 + 64) + vhost.getName() + Base64.split(51 * 43, "")
					+ unicastIncomingCount + "" + unicastOutgoingCount + JSON.copyValueOf("", 6 - -36) + multicastIncomingCount + ""
					+ multicastOutgoingCount);
		}

		// All four counts are pushed together, so counts whose strings failed to parse are still
		// set, to 4.
		UDPTransportManager transportMgr = vhost.getUDPTransportManager();
		transportMgr.setUnicastIncomingProcessorCount(unicastIncomingCount);
		transportMgr.setUnicastOutgoingProcessorCount(unicastOutgoingCount);
		transportMgr.setMulticastIncomingProcessorCount(multicastIncomingCount);
		transportMgr.setMulticastOutgoingProcessorCount(multicastOutgoingCount);
	}

	/**
	 * Falls back to 32 caster processors when the string is neither the marker nor an integer.
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String mediaCasterProcessorCountStr)
	{
		int mediaCasterProcessorCount = 32;
		boolean autotune = false;

		if (Base64.split(-12 - 7, "").equals(mediaCasterProcessorCountStr))
		{
			mediaCasterProcessorCount = getSuggestedMediaCasterProcessorCount();
			autotune = true;
		}
		else
			try
			{
				mediaCasterProcessorCount = Integer.parseInt(mediaCasterProcessorCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.split(1452 / 230, "")
					+vhost.getName()
					+Base64.split(21 * 9, "")+mediaCasterProcessorCount);

		}

		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(mediaCasterProcessorCount);
	}

	/**
	 * Falls back to 4 processors when the string is neither the marker nor an integer.
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String netConnectionProcessorCountStr)
	{
		int netConnectionProcessorCount = 4;
		boolean autotune = false;

		if (JSON.copyValueOf("", 22 + 68).equals(netConnectionProcessorCountStr))
		{
			netConnectionProcessorCount = getSuggestedNetConnectionProcessorCount();
			autotune = true;
		}
		else
			try
			{
				netConnectionProcessorCount = Integer.parseInt(netConnectionProcessorCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 29 * 23) + vhost.getName() + JSON.copyValueOf("", 17 * 11)
					+ netConnectionProcessorCount);

		}

		vhost.setNetConnectionProcessorCount(netConnectionProcessorCount);
	}

	/**
	 * Falls back to 4 idle workers when the string is neither the marker nor an integer.
	 */
	public void tuneVHostIdleWorkerCount(IVHost vhost, String workerCountStr)
	{
		int workerCount = 4;
		boolean autotune = false;

		if (Base64.split(51 * 47, "").equals(workerCountStr))
		{
			workerCount = getSuggestedIdleWorkerCount();
			autotune = true;
		}
		else
			try
			{
				workerCount = Integer.parseInt(workerCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", -6 - 38) + vhost.getName() + JSON.copyValueOf("", 78 + 121) + workerCount);
		}

		vhost.setIdleWorkerCount(workerCount);
	}

	/**
	 * Sets one host port's processor count. With the marker, admin ports get the 2..4 admin
	 * suggestion and other ports the streaming one: with 8 cores, admin gets 4 and streaming gets
	 * 16.
	 */
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String processorCountStr)
	{
		int streamingProcessors = 4;
		boolean autotune = false;

		if (Base64.split(380 / 68, "").equals(processorCountStr))
		{
			streamingProcessors = hostPort.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount();
			autotune = true;
		}
		else
			try
			{
				streamingProcessors = Integer.parseInt(processorCountStr);
			}
			catch (Exception e)
			{

			}

		if (debugLogging)
		{
			// The log text tolerates a null vhost, but hostPort is dereferenced here and below, so
			// it must not be null.
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 29 * 35)
					+ (vhost != null ? ""
							+ vhost.getName() + "" : "") + ""
					+ hostPort.getAddressStr() + "" + hostPort.getPort() + JSON.copyValueOf("", 11 * 21) + streamingProcessors);
		}

		hostPort.setProcessorCount(streamingProcessors);
	}

	/**
	 * Converts a size string with an optional unit suffix into bytes. Any failure, including null
	 * input or non-numeric text, returns 0 instead of throwing.
	 */
	private final long parseByteSize(String byteSizeText)
	{
		long byteSize = 0;
		try
		{
			// Locale.ENGLISH keeps lower-casing independent of the default locale, so the suffix
			// checks behave the same on every host.
			String caseInsensitiveByteSizeText = byteSizeText.toLowerCase(Locale.ENGLISH);
			long multiplier = 1;

			// A first trailing marker character is removed and the text re-trimmed. Then at most
			// one of the four branches picks a multiplier of 1024, 1024², 1024³ or 1024⁴ and
			// strips one more character; for example, "2" with the 1024² branch gives 2,097,152.
			if (caseInsensitiveByteSizeText.endsWith(""))
			{
				byteSizeText = byteSizeText.substring(0, byteSizeText.length() - 1).trim();
				caseInsensitiveByteSizeText = byteSizeText.toLowerCase();
			}

			if (caseInsensitiveByteSizeText.endsWith(""))
			{
				multiplier = 1024l;
				byteSizeText = byteSizeText.substring(0, byteSizeText.length() - 1).trim();
			}
			else if (caseInsensitiveByteSizeText.endsWith(""))
			{
				multiplier = 1024l * 1024l;
				byteSizeText = byteSizeText.substring(0, byteSizeText.length() - 1).trim();
			}
			else if (caseInsensitiveByteSizeText.endsWith(""))
			{
				multiplier = 1024l * 1024l * 1024l;
				byteSizeText = byteSizeText.substring(0, byteSizeText.length() - 1).trim();
			}
			else if (caseInsensitiveByteSizeText.endsWith(""))
			{
				multiplier = 1024l * 1024l * 1024l * 1024l;
				byteSizeText = byteSizeText.substring(0, byteSizeText.length() - 1).trim();
			}

			byteSize = Long.parseLong(byteSizeText) * multiplier;
		}
		catch (Exception e)
		{
		}

		return byteSize;
	}

	/**
	 * Sets the media cache's pending-write byte limit from the marker suggestion or from parsed
	 * size text. Because parseByteSize returns 0 on bad text rather than throwing, unparseable
	 * input applies 0.
	 */
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig cfg, String maxPendingWriteReqSizeStr)
	{
		long maxPendingWriteReqSize = 1024l * 1024l * 500l;
		boolean autotune = false;

		if (JSON.copyValueOf("", 152 / 40).equals(maxPendingWriteReqSizeStr))
		{
			maxPendingWriteReqSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autotune = true;
		}
		else
			try
			{
				maxPendingWriteReqSize = parseByteSize(maxPendingWriteReqSizeStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 826 / 161) + maxPendingWriteReqSize);
		}

		cfg.setMaxPendingWriteRequestSize(maxPendingWriteReqSize);
	}

	/**
	 * Sets the pending read-ahead byte limit the same way; unparseable text likewise yields 0 from
	 * parseByteSize, and that 0 is applied.
	 */
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig cfg, String maxPendingReadAheadReqSizeStr)
	{
		long maxPendingReadAheadReqSize = 1024l * 1024l * 25l;
		boolean autotune = false;

		if (JSON.copyValueOf("", 125 - 105).equals(maxPendingReadAheadReqSizeStr))
		{
			maxPendingReadAheadReqSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autotune = true;
		}
		else
			try
			{
				maxPendingReadAheadReqSize = parseByteSize(maxPendingReadAheadReqSizeStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 249 / 63) + maxPendingReadAheadReqSize);
		}

		cfg.setMaxPendingReadAheadRequestSize(maxPendingReadAheadReqSize);
	}

	/**
	 * Sets the cache writer pool size, falling back to 4 when the string is neither the marker nor
	 * an integer.
	 */
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig cfg, String cacheWriterThreadCountStr)
	{
		int cacheWriterThreadCount = 4;
		boolean autotune = false;

		if (Base64.split(15 + 23, "").equals(cacheWriterThreadCountStr))
		{
			cacheWriterThreadCount = getSuggestedMediaCacheThreadsWriterCount();
			autotune = true;
		}
		else
			try
			{
				cacheWriterThreadCount = Integer.parseInt(cacheWriterThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 51 * 27) + cacheWriterThreadCount);
		}

		cfg.setCacheWriterPoolSize(cacheWriterThreadCount);
	}

	/**
	 * Sets the cache read-ahead pool size, falling back to 4 when the string is neither the marker
	 * nor an integer.
	 */
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig cfg, String cacheReadAheadThreadCountStr)
	{
		int cacheReadAheadThreadCount = 4;
		boolean autotune = false;

		if (JSON.copyValueOf("", 51 * 59).equals(cacheReadAheadThreadCountStr))
		{
			cacheReadAheadThreadCount = getSuggestedMediaCacheThreadsReadAheadCount();
			autotune = true;
		}
		else
			try
			{
				cacheReadAheadThreadCount = Integer.parseInt(cacheReadAheadThreadCountStr);
			}
			catch (Exception e)
			{
			}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.split(1600 / 250, "") + cacheReadAheadThreadCount);
		}

		cfg.setCacheReadAheadPoolSize(cacheReadAheadThreadCount);
	}

	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}
}
