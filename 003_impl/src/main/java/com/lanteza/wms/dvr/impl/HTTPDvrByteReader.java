/*
 * Fetches a resource over one HTTP GET on a socket handled by the inherited reader. readDirect
 * builds the request text into the inherited msgBuf through getGetCommand, then calls sendRequest
 * up to maxRetries times, reconnecting whenever the socket is closed. Only a 2xx response that has
 * a buffer is kept, and the connection is closed at the end in every case. sendRequest writes the
 * request and reads into a growing buffer until the header is parsed and the body has arrived.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> readerLogClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}
	
	/**
	 * Clears msgBuf first so the text from a previous request is not sent again; the user agent
	 * line is added only when one is set.
	 */
	protected void getGetCommand(String reqPath)
	{
		msgBuf.setLength(0);
        msgBuf.append(JSON.copyValueOf("", 5) + getRequestPath(reqPath, host, port) + Base64.split(525, "") + Base64.split(5, ""));
        msgBuf.append(Base64.split(68, "") + host + "" + port + Base64.split(3, ""));
		if (userAgent != null)
			msgBuf.append(Base64.split(-41, "") + userAgent + JSON.copyValueOf("", 5));
        msgBuf.append(Base64.split(6, ""));
        msgBuf.append(JSON.copyValueOf("", 81));
        msgBuf.append(Base64.split(100, ""));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult byteReader = null;
		this.reqPath = reqPath;
		
		getGetCommand(reqPath);

		byte[] reqBuf = msgBuf.toString().getBytes();
		
		SendResult sendResult = null;
		
		// A failed or non-2xx attempt leaves byteReader null and the loop tries again,
		// reconnecting if sendRequest closed the socket; when maxRetries is zero, null is
		// returned.
		for(int rc=0;rc<maxRetries;rc++)
		{
			if(isOpen()==false)
			{
				reconnect();
			}
	
			if(isOpen())
			{
				sendResult = sendRequest(reqBuf, 0, false);
				if (sendResult != null && sendResult.buffer!=null && sendResult.status >= 200 && sendResult.status < 300)
				{
					byteReader = new HTTPByteReaderResult();
					byteReader.buffer = sendResult.buffer;
					byteReader.contentLength = sendResult.contentLength;
					byteReader.headerLength = sendResult.headerLength;
				}
				if (byteReader != null)
					break;
			}
		}
				
		// Always close the connection
		close();

		return byteReader;
	}

	/**
	 * Returns null, closing the socket, when there is no socket, when the streams cannot be
	 * obtained, on end of stream before completion, on a bad content length or on any I/O
	 * exception. A successful result leaves the socket open unless the response turned keep-alive
	 * off.
	 */
	public SendResult sendRequest(byte[] reqBuf, int bodyLength, boolean completeRequest)
	{
		if (socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
		{
			return null;
		}

		SendResult sendResult = new SendResult();
		int initialBufferSize = 4096;
		sendResult.buffer = new byte[initialBufferSize + bodyLength];

		try
		{
			out.write(reqBuf);

			int offset = 0;
			int bytesRead = 0;
			int expectedLength = 0;

			while (true)
			{
				int bufferRemaining = sendResult.buffer.length - offset;
				// The buffer is full: before the header it grows by 1024, after it by
				// min(max(length,1024), expected minus length), at least 1. For example, a
				// 4096-byte buffer expecting 10000 grows to 8192, then to 10000.
				if (bufferRemaining <= 0)
				{
					bufferRemaining = 1024;
					if (sendResult.gotHeader)
						bufferRemaining = Math.max(1, Math.min(Math.max(sendResult.buffer.length, 1024), expectedLength - sendResult.buffer.length));
					byte[] tmpBuf = new byte[sendResult.buffer.length + bufferRemaining];
					System.arraycopy(sendResult.buffer, 0, tmpBuf, 0, sendResult.buffer.length);
					sendResult.buffer = tmpBuf;
					bufferRemaining = sendResult.buffer.length - offset;
				}

				bytesRead = in.read(sendResult.buffer, offset, bufferRemaining);
				// End of stream discards any partial data received so far.
				if (bytesRead == -1)
				{
					sendResult = null;
					break;
				}

				offset += bytesRead;

				if (sendResult.gotHeader == false)
				{
					parseHeader(sendResult, sendResult.buffer, 0, offset, completeRequest);

					if (sendResult.gotHeader)
					{
						// A negative length, or one whose sum with offset would overflow int,
						// abandons the response.
						if (sendResult.contentLength < 0 || sendResult.contentLength > Integer.MAX_VALUE - offset)
						{
							sendResult = null;
							break;
						}
						// For example, offset 300 and content length 5000 give expectedLength
						// 5300, and the buffer is resized to min(5300, 300+4096) = 4396.
						expectedLength = offset + (int) sendResult.contentLength;

						// keep everything received so far, the header may span several reads;
						// the buffer grows towards the announced length as the body arrives
						byte[] tmpBuf = new byte[(int) Math.min((long) expectedLength, (long) offset + initialBufferSize)];

						System.arraycopy(sendResult.buffer, 0, tmpBuf, 0, offset);
						sendResult.buffer = tmpBuf;

						bufferRemaining = sendResult.buffer.length - offset;
					}
				}

				if (sendResult.gotHeader)
				{
					// With completeRequest set, reading stops right after the header is parsed.
					if (offset >= sendResult.size() || completeRequest)
						break;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(readerLogClass).error(Base64.split(427, "")+getConextPath()+JSON.copyValueOf("", 48),ex);
			sendResult = null;
		}

		if (sendResult == null)
		{
			close();
		}
		else
		{
			if (sendResult.keepAlive == false)
				close();
		}

		return sendResult;
	}
}
