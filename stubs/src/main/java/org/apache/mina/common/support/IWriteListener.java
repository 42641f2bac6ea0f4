/*
 * Stand-in for an outside class that no package registry serves: a listener told of each write
 * request of a session as it is queued, as its bytes go out, and when it is complete.
 * IoSessionWriteTracker calls it; mina-core 1.1.7 has no such hook.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest request);

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
