/*
 * Runs on every log call and turns cumulative byte counters and a duration, held as
 * WMSLoggerFactory global log values, into increments since the previous log line for the same
 * client or stream. Each call first clears five global values. Then, for one event value, it keys
 * state by client protocol and session id, and for another by protocol, session id and stream
 * source. The first call for a key records the totals and publishes zero increments, later calls
 * publish the differences, and a matching action drops the key. Any exception, such as a missing
 * or mistyped global value, ends the call silently, possibly after some values were already
 * removed or put.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	/**
	 * These constants are empty strings, and onLog does not refer to them.
	 */
	public static final String FD_cs_bytes_inc							= "";
	public static final String FD_sc_bytes_inc							= "";
	public static final String FD_cs_stream_bytes_inc					= "";
	public static final String FD_sc_stream_bytes_inc					= "";
	public static final String FD_x_duration_inc						= "";

	/**
	 * Holds the last totals seen for one client. Each setter stores the new total and returns the
	 * difference from the previous one, clamped to zero when the total goes down. Example: with
	 * 1000 stored, 1500 returns 500 and stores 1500, and a later 200 returns 0 and stores 200.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
	
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setCSBytes(long csBytes)
		{
			long csBytes_inc = (csBytes-this.csBytes);
			this.csBytes = csBytes;
			if (csBytes_inc < 0)
				csBytes_inc = 0;
			return csBytes_inc;
		}
		
		public long setSCBytes(long scBytes)
		{
			long scBytes_inc = (scBytes-this.scBytes);
			this.scBytes = scBytes;
			if (scBytes_inc < 0)
				scBytes_inc = 0;
			return scBytes_inc;
		}
		
		public double setDuration(double duration)
		{
			double duration_inc = (duration-this.duration);
			this.duration = duration;
			if (duration_inc < 0)
				duration_inc = 0;
			// Rounds to three decimals: 2.34567 minus 1.0 gives 1.34567, Math.round(1345.67) gives
			// 1346, and the result is 1.346.
			return (double)Math.round(duration_inc*1000)/1000;
		}
	}
	
	/**
	 * Applies the same store-and-difference arithmetic as ClientLogInfo, per stream key.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
	
		public StreamLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long csBytes)
		{
			long csBytes_inc = (csBytes-this.csBytes);
			this.csBytes = csBytes;
			if (csBytes_inc < 0)
				csBytes_inc = 0;
			return csBytes_inc;
		}
		
		public long setStreamSCBytes(long scBytes)
		{
			long scBytes_inc = (scBytes-this.scBytes);
			this.scBytes = scBytes;
			if (scBytes_inc < 0)
				scBytes_inc = 0;
			return scBytes_inc;
		}
		
		public double setDuration(double duration)
		{
			double duration_inc = (duration-this.duration);
			this.duration = duration;
			if (duration_inc < 0)
				duration_inc = 0;
			return (double)Math.round(duration_inc*1000)/1000;
		}
	}
	
	/**
	 * An entry lives from the first log line for its key until the matching terminating action,
	 * and a key that never sees that action stays in its map.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();
	
	@Override
	public void onLog(Level category, String clientId, IMediaStream stream, String event, String action, int status, String message)
	{
		
		try
		{
			// The Base64.split(3, "") value cleared here is also compared with event below and
			// used as the default stream id.
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(3, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 5));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(5, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 28));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(48, ""));
			
			if (event.equals(Base64.split(3, "")))
			{
				String clientProtocol = (String)WMSLoggerFactory.getGlobalLogValue(Base64.split(123, ""));
				// The session id is cast to Integer, so a null or differently typed value throws,
				// and the catch ends the call.
				String clientSessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.split(106, ""))).toString();
				String key = clientProtocol + "" + clientSessionId;
				
				long csBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.split(107, ""))).longValue();
				long scBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("", -55))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.split(5, ""))).doubleValue();
				
				ClientLogInfo clientLogInfo = clientLogInfos.get(key);
				long csBytes_inc = 0,scBytes_inc = 0;
				double duration_inc = 0;
				// On the first sighting only the totals are stored, so all three published
				// increments are zero.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
					clientLogInfos.put(key, clientLogInfo);
				}
				else
				{
					csBytes_inc = clientLogInfo.setCSBytes(csBytes);
					scBytes_inc = clientLogInfo.setSCBytes(scBytes);
					duration_inc = clientLogInfo.setDuration(duration);
				}
								
				// The increments are published as global log values under three keys.
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 2491), new Long(csBytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 103), new Long(scBytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.split(127, ""), new Double(duration_inc));

				// Dropping the state means the next call for this key starts over with zero
				// increments.
				if (action.equals(JSON.copyValueOf("", 49)))
				{
					clientLogInfos.remove(key);
				}
				
			}
			else if (event.equals(JSON.copyValueOf("", 4)))
			{
				// A missing protocol falls back to a fixed string, and a missing session id falls
				// back to another.
				String clientProtocol = (String)WMSLoggerFactory.getGlobalLogValue(Base64.split(4, ""));
				if (clientProtocol == null)
					clientProtocol = Base64.split(6, "");

				String clientSessionId = "";
				if (WMSLoggerFactory.getGlobalLogValue(Base64.split(345, "")) != null)
					clientSessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.split(435, ""))).toString();
				else
					clientSessionId = JSON.copyValueOf("", 1647);

				String streamId = Base64.split(3, "");
				// With no stream the default id is used, so all stream-less calls for one client
				// share a key.
				if (stream != null)
					streamId = stream.getSrc()+"";

				String key = clientProtocol + "" + clientSessionId + "" + streamId;
				
				// The three totals are cast without null checks, so a missing or differently typed
				// value throws, and the catch ends the call.
				long streamCSBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.split(42, ""))).longValue();
				long streamSCBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.split(3843, ""))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("", 435))).doubleValue();
				
				StreamLogInfo streamLogInfo = streamLogInfos.get(key);
				long streamCSBytes_inc = 0,streamSCBytes_inc = 0;
				double duration_inc = 0;
				// On the first sighting only the stream's totals are stored, and the three
				// published increments stay zero.
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(streamCSBytes,streamSCBytes,duration);
					streamLogInfos.put(key, streamLogInfo);
				}
				else
				{
					streamCSBytes_inc = streamLogInfo.setStreamCSBytes(streamCSBytes);
					streamSCBytes_inc = streamLogInfo.setStreamSCBytes(streamSCBytes);
					duration_inc = streamLogInfo.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 106), new Long(streamCSBytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.split(-5, ""), new Long(streamSCBytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 583), new Double(duration_inc));

				// When this action arrives, the stream's state is removed, so a later call for the
				// key starts from zero again.
				if (action.equals(JSON.copyValueOf("", 4)))
				{
					streamLogInfos.remove(key);
				}
				
			}
		}
		catch (Exception e) {}
		
	}

}
