/*
 * Lets a reader receive counters for client-side and stream-side I/O measurements.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerfCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerfCounter);
}
