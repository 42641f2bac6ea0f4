/*
 * Counts licensed connections as the plain counter does, but every accept, reject and disconnect
 * call also carries a key byte array that is checked and changed in place. validateNewConnection
 * asks an optional ILicenseValidator whether to admit a connection; acceptConnection and
 * rejectConnection then ask the LicenseHolder to take the connection and either record the event
 * or only transform the key. disconnect releases the holder's connection and records it when the
 * holder reports one was held. Each recorded event updates the counters under the instance lock
 * and then notifies registered ILicenseNotify listeners outside that lock. verifyLicenseBytes
 * lazily builds one reference byte array and ends the process when a supplied key disagrees with
 * it.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountsByReason[] = new long[2];
	
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	
	/**
	 * Set through the synchronized setter; while it is null every new connection is admitted.
	 */
	private ILicenseValidator validator = null;
	
	/**
	 * Guarded by its own monitor rather than the instance lock, so listener changes never wait on
	 * counter updates.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;

		reset();
	}

	private final void reset()
	{
		for(int i=0; i<rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] key)
	{
		// With no validator installed the connection is always admitted.
		if (validator == null)
			return true;
		
		return validator.validateLicense(this, licenseHolder, key);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] key)
	{
		// grabConnection(true) decides whether this holder records an acceptance; when it
		// declines, the key is still transformed so the caller's bytes change on both paths.
		if (licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder,new Date(),System.currentTimeMillis(), key);
		}
		else
		{
			byte[] bss = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(67, "1v"))).toByteArray();
			for(int i=0; i<key.length; i++)
			{
				// Each key byte i is XORed with bss[(i+8)%bss.length]; with a three-byte bss, byte
				// 0 uses bss[2] and byte 1 uses bss[0].
				key[i] ^= bss[(i+8)%bss.length];
			}			
		}
	}
	
	private final void verifyLicenseBytes(byte[] bytes)
	{
		// Double-checked build: the outer check skips the write lock once the array exists, and
		// the inner check stops a second thread from rebuilding it after waiting for the lock.
		if (licenseBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (licenseBytes == null)
				{
					// The reference is a copy of ModuleConnect.lc XORed with
					// bss[(i+11)%bss.length], so the shared array itself is never altered.
					licenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseBytes, 0, ModuleConnect.lc.length);
					byte bss[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("q5",3))).toByteArray();
					for(int i=0; i<licenseBytes.length; i++)
					{
						licenseBytes[i] ^= bss[(i+11)%bss.length];
					}
				}
			}
			catch(Exception ex)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes of the supplied key are compared, under
			// the read lock so comparisons run concurrently.
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if (bytes[i] != licenseBytes[i])
				{
					// A mismatch logs both differing bytes and then terminates the JVM with status
					// 1.
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("\\//,&'1/(&\n%>\"9+=p4*: o",63) + bytes[i] + ":" + licenseBytes[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Reference bytes for verifyLicenseBytes; null means not yet built, and reads and writes go
	 * through the lock below.
	 */
	private byte[] licenseBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder,Date d, long nowms, byte[] key)
	{
		// The key is verified as received, before the XOR below changes it; swapping these steps
		// would compare transformed bytes.
		verifyLicenseBytes(key);
		
		byte bss[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(5, "w4"))).toByteArray();
		for(int i=0; i<key.length; i++)
		{
			key[i] ^= bss[(i+8)%bss.length];
		}
		
		// Counters are updated only after the key has been verified and transformed.
		recordAccept(licenseHolder,d,nowms);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder,Date d, long nowms)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = d;
			lastConnectAcceptedStamp = nowms;
			
			total++;
			totalAccepted++;
			current++;
		}
		
		// Listeners are called after the synchronized block, so callbacks never run while holding
		// the counter's monitor.
		notifyAccept(licenseHolder,d,nowms);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder,int reason, byte[] key)
	{
		// grabConnection(false) plays the same role for rejections as grabConnection(true) does
		// for acceptances.
		if (licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder,reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] bss = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(5, "w4"))).toByteArray();
			for(int i=0; i<key.length; i++)
			{
				key[i] ^= bss[(i+8)%bss.length];
			}			
		}		
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder,int reason, Date d, long nowms, byte[] key)
	{
		verifyLicenseBytes(key);
		
		byte bss[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("`!",-78))).toByteArray();
		for(int i=0; i<key.length; i++)
		{
			key[i] ^= bss[(i+8)%bss.length];
		}
		
		recordReject(licenseHolder,reason,d,nowms);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder,int reason, Date d, long nowms)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = d;
			lastConnectRejectedStamp = nowms;
			
			lastConnectRejectedByReasonTime[reason] = d;
			lastConnectRejectedByReasonStamp[reason] = nowms;
			
			// Same two-slot limit as the counts array: a reason other than 0 or 1 throws after the
			// overall rejected time has been set.
			rejectCountsByReason[reason]++;
						
			total++;
			totalRejected++;
		}
		
		notifyReject(licenseHolder,reason,d,nowms);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] key)
	{
		verifyLicenseBytes(key);
		
		byte bss[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(855, "%j"))).toByteArray();
		for(int i=0; i<key.length; i++)
		{
			key[i] ^= bss[(i+8)%bss.length];
		}
		
		// disc[0] tells whether the holder released a connection; disc[1] is passed on as
		// isAccepted, so current falls only for a released accepted connection.
		boolean disc[] = licenseHolder.releaseConnection();
		if(disc[0]==true)
		{
			Date d = new Date(); long nowms=System.currentTimeMillis();
			recordDisconnect(licenseHolder, disc[1], d, nowms);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean isAccepted, Date d, long nowms, byte[] key)
	{
		verifyLicenseBytes(key);
		
		byte bss[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.split(3, "q6"))).toByteArray();
		for(int i=0; i<key.length; i++)
		{
			key[i] ^= bss[(i+8)%bss.length];
		}
		
		recordDisconnect(licenseHolder,isAccepted,d,nowms);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean isAccepted, Date d, long nowms)
	{
		synchronized(this)
		{
			lastDisconnectTime = d;
			lastDisconnectStamp = nowms;
			
			// As in the plain counter, only accepted connections lower current, so each accepted
			// connection must be disconnected exactly once.
			if (isAccepted)
			{
				current--;
			}
		}
		
		notifyDisconnect(licenseHolder, isAccepted, d, nowms);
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
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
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
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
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
	
	private final String formatDate(Date text)
	{
		// Null dates produce a fixed string rather than a formatted value.
		if(text == null)
			return Base64.split(4, "j`pbz");
		
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.split(6, "CBM%*FA@.k0hkjm5^_\"tw!on>E"), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String textValue = sdf.format(text);
		
		return textValue;
	}
	
	private final String formatStamp(long stamp)
	{
		// Zero marks an event that has not happened, so elapsed time is not computed from it.
		if (stamp == 0)
			return Base64.split(35, "mascu");
		
		// Elapsed milliseconds since the stamp; a stamp from 2000 ms ago gives stampToString 2000.
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
	
	/**
	 * @return	license type for counter
	 */
	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify v)
	{
		synchronized(licenseListeners)
		{
			// The list allows duplicates, so a listener added twice is notified twice and remove
			// drops one occurrence per call.
			licenseListeners.add(v);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify v)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(v);
		}		
	}

	private final void notifyAccept(LicenseHolder licenseHolder, Date d, long nowms)
	{
		ArrayList<ILicenseNotify> tmp = null;
		
		synchronized(licenseListeners)
		{
			// Listeners are copied under the list lock and called on the copy, so a callback may
			// add or remove listeners without a ConcurrentModificationException.
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify j: tmp)
			j.onAcceptLicense(this, licenseHolder, d, nowms);
	}

	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date d, long nowms)
	{
		ArrayList<ILicenseNotify> tmp = null;
		
		synchronized(licenseListeners)
		{
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		// Every notify method uses the same copy-then-call pattern, and the callbacks receive the
		// counter itself as their first argument.
		for(ILicenseNotify j: tmp)
			j.onRejectLicense(this, licenseHolder, reason, d, nowms);
	}

	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean isAccepted, Date d, long nowms)
	{
		ArrayList<ILicenseNotify> tmp = null;
		
		synchronized(licenseListeners)
		{
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		// Disconnect notifications are sent for both accepted and unaccepted connections, with
		// isAccepted telling them apart.
		for(ILicenseNotify j: tmp)
			j.onDisconnect(this, licenseHolder, isAccepted, d, nowms);
		
	}

}
