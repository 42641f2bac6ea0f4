/*
 * Counts connection accepts, rejects and disconnects. It keeps totals, the number currently open,
 * the time of the last event of each kind and reject counts per reason, and it tells each
 * registered IConnectionNotify about every recorded event. Each counting entry point takes a byte
 * key, checks it with verifyKey and then XORs it in place with bytes from MediaStreamBase.sinfo
 * before recording. The accept and reject paths also transform the key when the holder refuses the
 * grab. Counters are guarded by this object's monitor and listeners by the list's own, and
 * listeners are called outside both.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two reject reasons are tracked, so reason must be 0 or 1; any other value throws
	 * ArrayIndexOutOfBoundsException in recordReject and the by-reason getters.
	 */
	private long[] rejectCountsByReason = new long[2];
	private long current = 0;
	private java.util.Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private java.util.Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private java.util.Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private java.util.Date[] lastConnectRejectedByReasonTime = new java.util.Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];
	/**
	 * Copied under its own lock before each notification, so a listener may add or remove
	 * listeners during a callback without disturbing the loop.
	 */
	private List listeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * Reference key, built once by verifyKey; the lock guards its creation and later reads.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	
	public ConnectionCounter()
	{
		super();
		resetReasonCounters();
	}
	
	private final void resetReasonCounters()
	{
		for(int r=0; r<rejectCountsByReason.length; r++)
		{
			rejectCountsByReason[r] = 0;
			lastConnectRejectedByReasonTime[r] = null;
			lastConnectRejectedByReasonStamp[r] = 0;
		}		
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}		
	}

	/**
	 * Called after the counters are updated and with this object's lock released, so listeners run
	 * on the caller's thread and can query the getters.
	 */
	private final void notifyAccepted(ConnectionHolder holder, java.util.Date time, long stamp)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)listenerList)
		{
			listener.onAcceptConnection(this, holder, time, stamp);
		}
	}

	
	private final void notifyRejected(ConnectionHolder holder, int reason, java.util.Date time, long stamp)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)listenerList)
		{
			listener.onRejectConnection(this, holder, reason, time, stamp);
		}		
	}

	private final void notifyDisconnected(ConnectionHolder holder, boolean decremented, java.util.Date time, long stamp)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)listenerList)
		{
			listener.onDisconnect(this, holder, decremented, time, stamp);
		}		
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		this.validator = validator;
	}

	/**
	 * With no validator set, every connection passes.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		if(validator == null)
			return true;
		else
			return validator.validateConnection(this, holder, key);
	}
	
	/**
	 * The holder is counted as accepted only when grabConnection(true) succeeds.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] key)
	{
		if (holder.grabConnection(true))
		{ 
			incrementAccept(holder, new java.util.Date(), System.currentTimeMillis(), key);
		}
		else
		{
			// not counted, but the key is still transformed as on the counting path
			byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 47*15))).toByteArray());
			for (int i = 0; i < key.length; i++)
			{
				// Byte i is XORed with signkey byte (i + 8) modulo its length; with a 20-byte
				// signkey, key byte 15 uses signkey byte 3.
				key[i] ^= signkey[(i + 8) % signkey.length];
			}
		}
	}

	/**
	 * The unlocked null test skips the write lock once the reference exists, and the second test
	 * under the write lock stops two first callers from both building it. Only the first
	 * ModuleConnect.lc.length bytes of the caller's key are compared, and any mismatch logs the
	 * two bytes and calls System.exit(1).
	 */
	private final void verifyKey(byte[] key)
	{
		if (this.key == null)
		{
			lock.writeLock().lock();
			try 
			{
				if (this.key == null)
				{
					this.key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, this.key, 0, ModuleConnect.lc.length);

					byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(Base64.split(-36+114, ""))).toByteArray());
					for (int i = 0; i < this.key.length; i++)
					{
						// The reference uses offset 11, while the caller-key transforms elsewhere
						// use offset 8.
						this.key[i] ^= signkey[(i + 11) % signkey.length];
					}
				}
			} 
			catch (Exception e)
			{
				//nothing
			}
			finally 
			{
				lock.writeLock().unlock();
			}
		}
		lock.readLock().lock();
		try 
		{
			for (int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (key[i] != this.key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -65-2) + key[i] + "" + this.key[i]);
					System.exit(1);
				}
			}
		} 
		catch (Exception e)
		{
			//nothing
		}
		finally 
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * The key is verified before it is transformed, so the check sees the bytes as the caller
	 * passed them; the XOR then changes the caller's array in place.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, java.util.Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(Base64.split(286/45, ""))).toByteArray());
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= signkey[(i + 8) % signkey.length];
		}

		recordAccept(holder, time, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, java.util.Date time, long stamp)
	{
		// total counts accepts plus rejects; current counts accepted connections and goes down
		// only in recordDisconnect.
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;	
		}
		
		notifyAccepted(holder, time, stamp);
	}

	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] key)
	{
		if (holder.grabConnection(false))
		{ 
			incrementReject(holder, reason, new java.util.Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 50+51))).toByteArray());
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= signkey[(i + 8) % signkey.length];
			}
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, java.util.Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(Base64.split(1410/237, ""))).toByteArray());
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= signkey[(i + 8) % signkey.length];
		}
		
		recordReject(holder, reason, time, stamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, java.util.Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// The reason indexes the two-slot arrays, so it updates both the global and the
			// per-reason last-reject fields.
			lastConnectRejectedByReasonTime[reason] = time;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyRejected(holder, reason, time, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] key)
	{
		verifyKey(key);
		byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 13-15))).toByteArray());
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= signkey[(i + 8) % signkey.length];
		}

		// The first flag decides whether a disconnect is recorded at all; the second is passed on
		// as decremented and decides whether current is lowered.
		boolean[] didDecrement = holder.releaseConnection();
		if (didDecrement[0])
		{
			java.util.Date time = new java.util.Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, didDecrement[1], time, stamp);
		}
	}

	/**
	 * Records a disconnect directly with the caller's time, stamp and flag, without going through
	 * the holder.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean decremented, java.util.Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] signkey = (((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 20+20))).toByteArray());
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= signkey[(i + 8) % signkey.length];
		}
		
		recordDisconnect(holder, decremented, time, stamp);
	}


	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean decremented, java.util.Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			// With decremented false, the times are updated and listeners are told, but current is
			// unchanged.
			if (decremented)
				current--;
		}
		
		notifyDisconnected(holder, decremented, time, stamp);
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return this.formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized java.util.Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return this.formatStamp(lastConnectRejectedStamp);
	}

	public synchronized java.util.Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return this.formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}
	
	public synchronized java.util.Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return this.formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized java.util.Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date gives a fixed placeholder; any other date is formatted with the time zone and
	 * locale from SystemUtils.
	 */
	private final String formatDate(java.util.Date theDate)
	{
		if (theDate == null)
		{
			return JSON.copyValueOf("", 35+119);
		}
		return FastDateFormat.getInstance(JSON.copyValueOf("", 27*51), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(theDate);
	}

	/**
	 * A zero stamp, meaning the event never happened, gives a placeholder. Otherwise the elapsed
	 * time is formatted, so the text changes on each call: a stamp 5000 ms old passes 5000 to
	 * stampToString.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp==0) return JSON.copyValueOf("", 650/115);
		long millis = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(millis);	
	}
}
