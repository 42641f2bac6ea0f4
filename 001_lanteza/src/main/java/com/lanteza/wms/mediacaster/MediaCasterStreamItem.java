package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the MediaCasterStreamMap: the media caster that pulls a stream, with the locks and
 * players that keep it running. The caster is created when the first lock or player arrives and is
 * shut down by the watchdog once neither is left for the keep alive time of its definition.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private boolean valid = true;
	private long idleStart = -1;
	private Object lock = new Object();
	private Object createLock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		startMediaCaster();
	}

	/**
	 * Starts the caster without holding it: it runs for the keep alive time unless it is acquired or played.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			idleStart = System.currentTimeMillis();
		}
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			if (lockCount > 0 && --lockCount == 0)
				idleStart = System.currentTimeMillis();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			if (!players.contains(player))
				players.add(player);
		}
		IMediaCaster caster = startMediaCaster();
		if (caster != null)
		{
			caster.registerPlayer(player);
			getApplicationInstance().notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			if (!players.remove(player))
				return;
			if (players.isEmpty() && lockCount == 0)
				idleStart = System.currentTimeMillis();
			caster = mediaCaster;
		}
		if (caster != null)
		{
			caster.unregisterPlayer(player);
			getApplicationInstance().notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	public void reset()
	{
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean newMediaStream)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			valid = false;
			caster = mediaCaster;
			mediaCaster = null;
		}
		if (caster != null)
		{
			caster.shutdown(newMediaStream);
			getApplicationInstance().notifyMediaCasterDestroy(caster);
		}
	}

	/**
	 * Runs the caster's watchdog; returns true once the item is shut down and is to leave the map:
	 * no lock and no player was left for the keep alive time, or the caster's watchdog asked for it.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean stop = false;
		synchronized(lock)
		{
			if (!valid)
				return true;
			caster = mediaCaster;
			if (lockCount > 0 || players.size() > 0)
				idleStart = -1;
			else
			{
				long now = System.currentTimeMillis();
				if (idleStart < 0)
					idleStart = now;
				int keepAliveTime = mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime();
				stop = now - idleStart >= keepAliveTime;
			}
		}

		if (!stop && caster != null)
			stop = caster.doWatchdog();

		if (stop)
			shutdown(false);
		return stop;
	}

	private final ApplicationInstance getApplicationInstance()
	{
		return (ApplicationInstance)streamMap.getApplicationInstance();
	}

	private final IMediaCaster startMediaCaster()
	{
		// the caster is created outside the state lock: its init reaches into the application instance
		synchronized(createLock)
		{
			synchronized(lock)
			{
				if (mediaCaster != null || !valid || mediaCasterDef == null)
					return mediaCaster;
			}

			IMediaCaster caster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getApplicationInstance(), mediaCasterId, streamExt);
			if (caster == null)
				return null;

			boolean stopped = false;
			synchronized(lock)
			{
				if (valid)
					mediaCaster = caster;
				else
					stopped = true;
			}
			getApplicationInstance().notifyMediaCasterCreate(caster);
			if (stopped)
			{
				caster.shutdown(false);
				getApplicationInstance().notifyMediaCasterDestroy(caster);
				return null;
			}
			return caster;
		}
	}
}
