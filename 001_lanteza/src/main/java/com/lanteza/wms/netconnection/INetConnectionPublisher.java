/*
 * Data source for a NetConnection: getDataStart builds the response starting a stream at a
 * timecode, and play writes to an output stream within a seek range.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.response.ResponseFunction;

public interface INetConnectionPublisher
{
	public abstract ResponseFunction getDataStart(IMediaStream stream, long timecode);

	public abstract int play(INetConnection netConnection, OutputStream outputStream, long[] seekRange);
}
