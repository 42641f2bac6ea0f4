package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;

	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}
	
	/**
	* Retrieves the recorded map of DVR time to UTC times stored in our channel manifest
	* @return a list of TimeMapRecord objects; the full time map recorded
	*/
	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		ArrayList<TimeMapRecord> tmMap = new ArrayList<TimeMapRecord>();
		
		synchronized(this)
		{
			try
			{
				for(DvrManifestEntry timeMapEntry : getRecordedIndexMap().values())
				{
					if (timeMapEntry instanceof DvrManifestTimeMapEntry)
						tmMap.add(((DvrManifestTimeMapEntry)timeMapEntry).getTimeMapping());
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 16 + 52),Base64.split(1 + 51, ""),contextStr,Integer.valueOf(type)),ex);
			}
		}
		
		return tmMap;
	}
	
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		ArrayList<DvrManifestTimeMapEntry> tmMapEntries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for(DvrManifestEntry timeMapEntry : getRecordedIndexMap().values())
				{
					if (timeMapEntry instanceof DvrManifestTimeMapEntry)
						tmMapEntries.add((DvrManifestTimeMapEntry)timeMapEntry);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-5 - 50, ""),JSON.copyValueOf("", 149 / 36),contextStr),ex);
			}
		}
		
        return tmMapEntries;
	}
	
	/**
	* Retrieve DVR time map entries starting at the time provided and ending at the current time. 
	* @param dvrTime The starting location.
	* @return A list containing the resulting DVR time map entries.
	*/
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTime)
	{
		ArrayList<DvrManifestTimeMapEntry> tmMapEntries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for(DvrManifestEntry timeMapEntry : getRecordedTimeMapTail(dvrTime, true).values())
				{
					if (timeMapEntry instanceof DvrManifestTimeMapEntry)
						tmMapEntries.add((DvrManifestTimeMapEntry)timeMapEntry);					
				}	
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(18 - 25, ""),JSON.copyValueOf("", 80 + 77),contextStr,Integer.valueOf(type),Long.valueOf(dvrTime), ex.getMessage()),ex);
			}
		}
		return tmMapEntries;
	}
	
	/**
	* Retrieve DVR time map entries between two times. 
	* @param dvrTimeStart The starting location (inclusive).
	* @param dvrTimeEnd The ending location (exclusive).
	* @return A list containing the resulting DVR time map entries.
	*/	
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTimeStart, long dvrTimeEnd)
	{
		ArrayList<DvrManifestTimeMapEntry> tmMapEntries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for(DvrManifestEntry timeMapEntry : getRecordedTimeSubMap(dvrTimeStart, true, dvrTimeEnd, false).values())
				{
					if (timeMapEntry instanceof DvrManifestTimeMapEntry)
						tmMapEntries.add((DvrManifestTimeMapEntry)timeMapEntry);					
				}	
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 24 + 115),Base64.split(-51 - -36, ""),contextStr,Integer.valueOf(type),Long.valueOf(dvrTimeStart),Long.valueOf(dvrTimeEnd),ex.getMessage()),ex);
			}
		}
		return tmMapEntries;
	}
	
	/**
	* Converts the specified UTC time value to a DVR time value. Note that UTC times are epoch times in millisecond.
	* @param timeToConvert the UTC time to convert to a DVR time in milliseconds.
	* @return the resulting DVR time;, -1 if the specified timeToConvert can not be converted to DVR time.
	*/	
	@Override
	public long utcToDvr(long timeToConvert)
	{
		long dvrTime = -1;
		// retreive the nearest mapped utc time match
		long mappedUtc = mapUTCToClosestUTC(timeToConvert);
		// get the time mapping record for this utc
		TimeMapRecord mapRec = getTimeMappingByUtc(mappedUtc);
		if (mapRec != null)
			dvrTime = mapRec.dvrTime + (mappedUtc - mapRec.utcTimecode);
		return dvrTime;
	}
	
	/**
	 * Maps a specified UTC timecode to the previously recorded UTC time map based on the time map's interval settings
	 * @param utc the UTC time to map
	 * @return the closest mapped UTC time
	 */
	public long mapUTCToClosestUTC(long utc)
	{
		long mappedUTC = utc;
		TimeMapRecord prevRecord = null;
		TimeMapRecord record = null;
		List<DvrManifestEntry> recordedEntries = getRecordedEntries();
		Iterator<DvrManifestEntry> iter = recordedEntries.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntry me = iter.next();
			if (me instanceof DvrManifestTimeMapEntry)
			{
				prevRecord = record;
				record = ((DvrManifestTimeMapEntry)me).getTimeMapping();
				if(prevRecord == null)
				{
					// check if the utc stored is larger
					// than the first available time mapping set to the lowest mapped utc value
					if (utc > record.getUtcTimecode())
						mappedUTC = utc;
					else
					{
						mappedUTC = record.getUtcTimecode();
						break;
					}
				}
				else
				{
					long prevMappedBoundary = prevRecord.utcTimecode;
					long lastUTCval = prevRecord.utcTimecode + (record.getDvrTime() - prevRecord.getDvrTime());
					if (utc >= prevMappedBoundary && utc <= lastUTCval)
					{
						// if our boundary times (finer intervals than the time map interval)
						// intersect with the specified utc value...then no recalculation is needed
						mappedUTC = utc;
						break;
					}
					if (utc > record.getUtcTimecode())
						continue;
					// specified utc is greater than the current check but closer to the previous map boundary
					else if (utc - lastUTCval < record.getUtcTimecode() - utc)
						mappedUTC = lastUTCval;
					// specified utc is greater than the previous check bu closer to the current map boundary
					else
						mappedUTC = record.getUtcTimecode();
					break;
				}
			}
		}
		
		return mappedUTC;
	}
	
	@Override
	public long toDvr(long timeValue, IDvrConstants.DvrTimeScale scale)
	{
		
		if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(timeValue);
		else if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(timeValue);
		else
			return timeValue;
	}
	
	/**
	* Convert packet time to DVR time.
	* @param packetTime  the packet time to convert to DVR time in milliseconds.
	* @return The resulting DVR time;, -1 if the specified packetTime can not be converted to DVR time.
	*
	* @see IDvrTimeMap#dvrToPt
	*/
	@Override
	public long ptToDvr(long packetTime)
	{
		long dvrTime = -1;
		// get the time mapping record for this packet time
		TimeMapRecord mapRec = getTimeMappingByPacketTime(packetTime);
		if (mapRec != null)
			dvrTime = mapRec.dvrTime + (packetTime - mapRec.packetTimecode);
		return dvrTime;
	}
	
	/**
	* Retrieves the UTC time value for the supplied dvrTime.
	* @param dvrTime a DVR time value in milliseconds, for which to retrieve its associated UTC time.
	* @return UTC time equivalent of the specified DVR time value; -1 if dvrTime can not be converted to UTC time.
	*/	
	@Override
	public long dvrToUtc(long dvrTime)
	{
		long utcTime = -1;
		// get the time mapping record for this dvrTime
		TimeMapRecord mapRec = getTimeMappingByDvrTime(dvrTime);
		if (mapRec != null)
			utcTime = mapRec.utcTimecode + (dvrTime - mapRec.dvrTime);
		return utcTime;
	}
	
	@Override
	public boolean containsTime(long tm, IDvrConstants.DvrTimeScale scale)
	{
		TimeMapRecord tr = getTimeMapping(tm, scale);
		if (tr == null)
			return false;
		return true;
	}

	/**
	* Convert DVR time to packet time.
	* @param dvrTime The DVR time to convert to packet time.
	* @return The resulting packet time in milliseconds;, -1 if the specified dvrTime can not be converted to packet time.
	*
	* @see IDvrTimeMap#ptToDvr
	*/
	@Override
	public long dvrToPt(long dvrTime)
	{
		long packetTime = -1;
		// get the time mapping record for this dvrTime
		TimeMapRecord mapRec = getTimeMappingByDvrTime(dvrTime);
		if (mapRec != null)
			packetTime = mapRec.packetTimecode + (dvrTime - mapRec.dvrTime);
		return packetTime;
	}
	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		DvrManifestTimeMapEntry tmFloorEntry = 
			(DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);
		
		if (tmFloorEntry == null)
			return null;
		return tmFloorEntry.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long tm, IDvrConstants.DvrTimeScale scale)
	{
		TimeMapRecord tr = null;
		if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			tr = getTimeMappingByDvrTime(tm);
		else if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			tr = getTimeMappingByPacketTime(tm);
		else if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			tr = getTimeMappingByUtc(tm);
		return tr;
		
	}
	
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
	{
		// do a quick search of the manifest for the matching time map, newest entries first
		List<DvrManifestEntry> recordedEntries = getRecordedEntries();
		Collections.reverse(recordedEntries);
		
		TimeMapRecord prevRecord = null;
		TimeMapRecord record = null;
		Iterator<DvrManifestEntry> iter = recordedEntries.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntry me = iter.next();
			if (me instanceof DvrManifestTimeMapEntry)
			{
				prevRecord = record;
				record = ((DvrManifestTimeMapEntry)me).getTimeMapping();
				if (prevRecord == null)
				{
					// check if the packet time stored is smaller
					if (packetTime >= record.getPacketTimecode())
						return record;
				}
				else
				{
					long prevMappedBoundary = record.getPacketTimecode();
					long prevDiff = prevRecord.getDvrTime() - record.getDvrTime();
					long lastUTCval = prevMappedBoundary + prevDiff;
					if (packetTime >= prevMappedBoundary && packetTime <= lastUTCval)
						return record;
				}
			}
		}
		return null;
	}
	
	/**
	* Get the time mapping record for the DVR stream whose UTC timecode is not greater than the
	* specified utcNow timecode. Catch the nearest map closest to utcNow.
	* @param utcNow epoch time in millisecond
	* @return time mapping record
	* 
	* @see com.lanteza.wms.dvr.DvrManifestTimeMapEntry#getTimeMapping()
	* @see com.lanteza.wms.dvr.TimeMapRecord
	*/	
	protected TimeMapRecord getTimeMappingByUtc(long utcNow)
	{
		TimeMapRecord prevRecord = null;
		List<DvrManifestEntry> recordedEntries = getRecordedEntries();
		Iterator<DvrManifestEntry> iter = recordedEntries.iterator();
		while (iter.hasNext())
		{
			DvrManifestEntry me = iter.next();
			if (me instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord curr = ((DvrManifestTimeMapEntry)me).getTimeMapping();
				if (utcNow < curr.getUtcTimecode())
					return prevRecord;
				prevRecord = curr;
			}
		}
		return prevRecord;
	}
}
