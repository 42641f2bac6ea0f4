/*
 * Keeps the stream-name groups of one transcoder stream in a map keyed by name, and starts them.
 * init sends each group that has members and is already ready. It hands groups that are not yet
 * ready to a daemon DelayStart thread, which polls them until they become ready or a timeout runs
 * out. The map is guarded by lock, and addNameGroup gives that same lock to each added group. Most
 * methods copy the map under the lock and then work on the copy, so calls into groups run outside
 * it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	/**
	 * Keyed by the group's name at the moment it was added. Renaming a group later leaves it under
	 * its old key.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Set only when init leaves some groups waiting. Both shutdown and the thread itself set it
	 * back to null.
	 */
	protected DelayStart delayStart = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			list.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayList = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup member : list)
		{
			// Each group is initialized before its first readiness check. A group with no members
			// is neither sent nor queued for delay.
			member.init(liveStreamTranscoder, transcoderStream);
			TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
			member.checkRediness(status);
			if(member.getMemberCount() > 0)
			{
				if(status.isReady())
					member.send(liveStreamTranscoder);
				else
				{
					delayList.add(member);
				}
			}
		}
		
		if(delayList.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(JSON.copyValueOf("", 1477 / 230) + liveStreamTranscoder.getContextStr() + "");
			// Daemon, so a thread left polling does not keep the JVM alive.
			delayStart.setDaemon(true);
			delayStart.groups = delayList;
			// Replaces the thread's default timeout of 5 seconds with the transcoder's configured
			// value.
			delayStart.timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}	
	}
	
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int pollInterval = 75;
		long timeout = 1000 * 5;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		@Override
		public void run()
		{
			long timerStart = -1;
			do
			{
				long now = System.currentTimeMillis();
				// The timeout clock starts after more than 2 audio and more than 2 video packets,
				// or after more than 15 of either type alone, which covers streams with only one
				// media type. For example, 0 audio and 16 video packets start it.
				if(timerStart < 0)
				{
					TranscoderSession _transcoderSession = transcoder.getTranscodingSession();
					if(_transcoderSession != null)
					{
						if(_transcoderSession.getMediaPacketsAudioProcessed()>2 && _transcoderSession.getMediaPacketsVideoProcessed()>2) 
							timerStart = now;
						else if(_transcoderSession.getMediaPacketsAudioProcessed()>15 || _transcoderSession.getMediaPacketsVideoProcessed()>15)
							timerStart = now;
					}
				}
			
				List<TranscoderStreamNameGroup>removeList = new ArrayList<TranscoderStreamNameGroup>();				
				List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
				list.addAll(groups);
				for(TranscoderStreamNameGroup member : list)
				{
					// A new status is made on each pass, because flags only accumulate and would
					// otherwise keep a group not ready forever.
					TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
					member.checkRediness(status);
					if(status.isReady())
					{
						member.send(transcoder);
						removeList.add(member);
					}
					else if(timerStart >= 0 && (now - timerStart) > timeout)
					{
						if(status.isBitrateOk())
						{
							member.send(transcoder);
							removeList.add(member);
						}
					}
					
					if(!running)
						break;
				}
	
				// Sent groups are dropped, so later passes and the timeout log skip them.
				for(TranscoderStreamNameGroup member : removeList)
					groups.remove(member);
				
				// Example: with timeout 5000 and the clock started at 10000, a pass at now 15076
				// logs each group left with its status and ends the thread without sending them.
				if(timerStart >= 0 && (now - timerStart) > timeout)
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
						group.checkRediness(status);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.copyValueOf("", 617 / 98)+transcoder.getContextStr()+Base64.split(-25 - -54, "")+group.getName()+JSON.copyValueOf("", 20 + 77)+status+"");
					}

					break;
				}
				
				if(groups.size() <= 0)
					break;
				
				if(!running)
					break;
				
				try
				{
					// An interrupt is swallowed, so only running or the exits above end the loop.
					Thread.sleep(pollInterval);
				}
				catch (Exception e)
				{}
				
			} while(running);
			
			delayStart = null;
		}
	};
	
	/**
	 * Only asks the poller to stop. The thread notices at its next check, up to one poll interval
	 * later, and shutdown does not wait for it.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		if(delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			list.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup member : list)
			member.shutdown(liveStreamTranscoder);
	}
	
    /**
     * A group with the same name replaces the earlier one. Giving it the container's lock makes
     * group and container synchronize on one monitor.
     */
    public void addNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
    	synchronized(lock)
        {
    		members.put(streamNameGroup.getName(), streamNameGroup);
    		streamNameGroup.setLock(lock);
        }
    }
    
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
    	TranscoderStreamNameGroup member = null;
    	synchronized(lock)
        {
    		member = members.remove(streamNameGroup.getName());
        }
    	return member;
    }

    public TranscoderStreamNameGroup removeNameGroup(String name)
    {
    	TranscoderStreamNameGroup member = null;
    	synchronized(lock)
        {
    		member = members.remove(name);
        }
    	return member;
    }

    public TranscoderStreamNameGroup getNameGroup(String name)
    {
    	TranscoderStreamNameGroup member = null;
    	synchronized(lock)
        {
    		member = members.get(name);
        }
    	return member;
    }

    /**
     * Both listing methods return new collections, so callers may change them without touching the
     * map.
     */
    public Set<String> getNameGroupNames()
    {
    	Set<String> nameSet = new HashSet<String>();
    	synchronized(lock)
        {
    		nameSet.addAll(members.keySet());
        }
    	return nameSet;
    }

    public List<TranscoderStreamNameGroup> getNameGroups()
    {
    	List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
        {
    		list.addAll(members.values());
        }
    	return list;
    }
}
