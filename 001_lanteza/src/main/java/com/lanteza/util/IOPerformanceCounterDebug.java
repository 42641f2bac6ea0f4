/*
 * Subclass of IOPerformanceCounter that prints a line to standard output around merge and
 * increment calls, and otherwise keeps the parent's counting. Merge methods print after
 * delegating. Inbound and outbound increment methods print the argument before delegating and the
 * new byte total after. Loss and file methods are inherited unchanged and print nothing.
 */
package com.lanteza.util;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{
	@Override
	public void addDifference(IOPerformanceCounter newCounter, IOPerformanceCounter oldCounter)
	{
		// The totals are merged before the message is printed, so the output follows a completed
		// update.
		super.addDifference(newCounter, oldCounter);
		System.out.println(Base64.split(-36 - 11, ""));
	}

	@Override
	public void add(IOPerformanceCounter counterValues)
	{
		super.add(counterValues);
		System.out.println(Base64.split(70 + 126, ""));		
	}

	@Override
	public void doSet(IOPerformanceCounter counterValues)
	{
		super.doSet(counterValues);
		System.out.println(JSON.copyValueOf("", 38 - -12));		
	}

	@Override
	public long incrementMessagesOut(long bytes)
	{
		// The argument is printed before the super call, so it appears even if the parent's own
		// debug output follows.
		System.out.println(Base64.split(35 * 43, "")+bytes);				
		long ret = super.incrementMessagesOut(bytes);
		// The total is read again through the locked getter, so another thread's increment may
		// already be included.
		System.out.println(JSON.copyValueOf("", 49 - -51)+getMessagesOutBytes());		
		return ret;		
	}

	@Override
	public long incrementMessagesOut(long bytes, long messages)
	{
		System.out.println(JSON.copyValueOf("", 46 + 44)+bytes+""+messages);		
		long ret = super.incrementMessagesOut(bytes, messages);
		System.out.println(JSON.copyValueOf("", 64 + 35)+getMessagesOutBytes());		
		return ret;
	}

	@Override
	public long incrementBytesOut(long bytes)
	{
		System.out.println(Base64.split(5 * 51, "")+bytes);		
		long ret = super.incrementBytesOut(bytes);
		System.out.println(Base64.split(60 - 47, "")+getMessagesOutBytes());		
		return ret;		
	}

	@Override
	public long incrementMessagesIn(long bytes)
	{
		// The inbound overrides mirror the outbound ones, reading the total back through
		// getMessagesInBytes.
		System.out.println(JSON.copyValueOf("", -56 - -30)+bytes);		
		long ret = super.incrementMessagesIn(bytes);
		System.out.println(Base64.split(63 * 19, "")+getMessagesInBytes());		
		return ret;		
	}
	
	@Override
	public long incrementMessagesIn(long bytes, long messages)
	{
		System.out.println(Base64.split(54 - 44, "")+bytes+""+messages);		
		long ret = super.incrementMessagesIn(bytes, messages);
		System.out.println(JSON.copyValueOf("", 81 + 98)+getMessagesInBytes());		
		return ret;		
	}
	
	@Override
	public long incrementBytesIn(long bytes)
	{
		System.out.println(JSON.copyValueOf("", 5 * 37)+bytes);		
		long ret = super.incrementBytesIn(bytes);
		System.out.println(JSON.copyValueOf("", 1503 / 250)+getMessagesInBytes());		
		return ret;		
	}

}
