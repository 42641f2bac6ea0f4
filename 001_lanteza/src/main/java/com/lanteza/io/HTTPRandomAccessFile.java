/*
 * Reads a remote HTTP resource over one kept-alive socket as if it were a file with a movable
 * pointer. open() parses the URL, connects, sends a header-only request and stores the reported
 * content length. Each read sends a ranged request for the bytes from filePointer onward on the
 * same socket, then moves filePointer forward. sendRequest() loops on the socket until
 * parseHeaders() has found the end of the header and header plus body have arrived, or until the
 * buffer is full. Read errors are printed and give zeroed results rather than exceptions.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Extra room, on top of the body, that each read buffer reserves for the response headers.
	 */
	public static final int MAXHEADERSIZE = 2048;		
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";    
	
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		/**
		 * Starts at 500, so a reply whose status line never parses is treated as an error by
		 * open().
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * Total bytes expected for one reply; sendRequest() stops reading once it has this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}		
	}

	private String host = null;
	private int port = 80;
	private String path = "";
	
	private Socket socket = null;	
	private InputStream inputStream = null;
	private OutputStream outputStream  = null;
	private long contentLength = 0;
	private java.util.Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	private boolean doReconnect = false;
	/**
	 * Date patterns handed to DateUtils.parseDate() for the modification-date field read in
	 * parseHeaders().
	 */
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat =  FastDateFormat.getInstance(JSON.copyValueOf("", 1622 / 239), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[]{Base64.split(23 + 25, "")};
	}    
	
	public void open(String location) throws IOException
	{
		System.out.println(JSON.copyValueOf("", 1144 / 170)+location);
		URL locationUrl = new URL(location);
		host = locationUrl.getHost();
		// getPort() is -1 when the URL names no port, which leaves port at 80.
		if(locationUrl.getPort() > 0)
			port = locationUrl.getPort();
		if(locationUrl.getPath() != null)
			path = locationUrl.getPath();
		socketAddress = new InetSocketAddress(host, port);
		
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.split(45 - 7, "")+path+JSON.copyValueOf("", 51 * 57)+JSON.copyValueOf("", 44 + 21));

		requestBuffer.append(Base64.split(47 * 45, "")+host+JSON.copyValueOf("", 57 + 58));
		requestBuffer.append(JSON.copyValueOf("", 42 - -10));
		requestBuffer.append(JSON.copyValueOf("", -17 - -64));
		requestBuffer.append(JSON.copyValueOf("", 1002 / 161));

		SendResult response = sendRequest(requestBuffer.toString().getBytes(), true);  
		if(response.status == 404)
			throw new IOException(JSON.copyValueOf("", 59 - 43)+response.status+Base64.split(-20 - -13, "")+location);
		
		// Any status of 300 or above fails here, including the 404 case already handled; status
		// values below 200 pass.
		if(response.status >= 300)
			throw new IOException(Base64.split(-20 - -34, "")+response.status+JSON.copyValueOf("", -8 - 1)+location);
		
		contentLength = response.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
		try
		{
			if(socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e) {}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(JSON.copyValueOf("", 3 * 23)+socketAddress);
		
		// Any earlier socket is closed first, so reconnect() replaces the connection rather than
		// leaking it.
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(socketAddress);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	private final void reconnect()		
	{
		try
		{
			connect();
		}
		catch(Exception e) {}
	}

	/**
	 * Scans for the first CR LF CR LF. headerLength counts through those four bytes, so 40 header
	 * bytes plus the terminator give 44. The status is taken from the first line's second word.
	 * One field is read as the content length and, when headersOnly, another as the modification
	 * date; values that fail to parse keep their previous settings.
	 */
	private final void parseHeaders(SendResult response, byte[] msgBuf, int msgOffset, int msgLength, boolean headersOnly)
	{		
		try
		{
			for(int i = 0; i < msgLength; i++)
			{
				if(msgBuf[i+msgOffset] == 0x0d && (i+3 < msgLength) && (msgBuf[i+msgOffset] == 0x0d && msgBuf[i+msgOffset+1] == 0x0a && msgBuf[i+msgOffset+2] == 0x0d) && msgBuf[i+msgOffset+3] == 0x0a)
				{
					response.gotHeader = true;
					response.headerLength = (i+4);

					String header = new String(msgBuf, msgOffset, (int)response.headerLength);

					do
					{
						// Leading CR and LF bytes are stripped so that the status line ends up as
						// the first record.
						String scanByte = header.substring(0, 1);
						if(scanByte.equals("\n") || scanByte.equals("\r"))
							header = header.substring(1);
						else
							break;
						if(header.length() == 0)
							break;
					}
					while(true);

					String records[] = header.replace(Base64.split(53 * 43, ""), "\n").replace("\r", "\n").split("\n"); 
					for(int j = 0; j < records.length; j++)
					{
						if(records[j].length() == 0)
							continue;
						if(j == 0)
						{
							String statusRecords[] = records[j].split(" ");
							if(statusRecords.length > 1)
							{
								try
								{
									response.status = Integer.parseInt(statusRecords[1]);
								}
								catch(Exception e) {}
							}
						}
						else
						{
							int colonPos = records[j].indexOf("");
							if(colonPos >= 0)
							{
								String field = records[j].substring(0, colonPos).trim();
								String value = records[j].substring(colonPos+1).trim();
								if(field.equalsIgnoreCase(JSON.copyValueOf("", 7 * 3)))
								{
									try
									{
										response.contentLength = Long.parseLong(value);
									}
									catch(Exception e) {}
								}
								else if(headersOnly && field.equalsIgnoreCase(Base64.split(19 * 33, "")))
								{
									try
									{
										lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
									}
									catch(Exception e) {}
								}
							}
						}
					}
					// Stops at the first terminator, so body bytes that happen to match it are not
					// parsed as headers.
					break;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.copyValueOf("", 82 + 66)+e.toString());
		}
	}

	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}

	/**
	 * The headers arrive in the same buffer ahead of the body, so tmpBuf gets MAXHEADERSIZE extra
	 * bytes. With bytesToRead 1000 and a 300-byte header, tmpBuf holds 3048 bytes, the body starts
	 * at 300, and at most 1000 bytes are copied out.
	 */
	public long read(byte[] buf, int startOffset, int bytesToRead)
	{
		byte[] tmpBuf = new byte[bytesToRead + MAXHEADERSIZE];
		long[] readResults = readDirect(tmpBuf, 0, bytesToRead);
		long bytesRead = readResults[1];
		if(bytesRead > bytesToRead)
			bytesRead = bytesToRead;
		// Keeps the copy inside tmpBuf whatever header length and content length the reply
		// reported.
		if(readResults[0] < 0 || readResults[0] > tmpBuf.length)
			bytesRead = 0;
		else if(bytesRead > tmpBuf.length - readResults[0])
			bytesRead = tmpBuf.length - readResults[0];
		if(bytesRead > 0)
			System.arraycopy(tmpBuf, (int)readResults[0], buf, startOffset, (int)bytesRead);
		return bytesRead;
	}

	/**
	 * Returns {headerLength, contentLength}, both 0 if an exception occurs before a reply is
	 * parsed. filePointer moves by the reported content length, capped at bytesToRead.
	 */
	public long[] readDirect(byte[] buf, int startOffset, int bytesToRead)
	{
		long bytesRead = 0;
		long[] readMsgResults = new long[2];
		try
		{
			if(doReconnect)
				reconnect();
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.split(204, "")+path+Base64.split(597 / 97, "")+JSON.copyValueOf("", 1327 / 247));
			requestBuffer.append(JSON.copyValueOf("", 3 * 37)+host+JSON.copyValueOf("", 63 * 9));
			// The range end is inclusive: filePointer 0 and bytesToRead 500 ask for bytes 0
			// through 499.
			requestBuffer.append(Base64.split(580 / 84, "")+filePointer+""+(filePointer + bytesToRead - 1)+Base64.split(1364 / 237, ""));
			requestBuffer.append(JSON.copyValueOf("", -64 - -24));
		
			SendResult response = sendRequest(requestBuffer.toString().getBytes(), buf, startOffset, bytesToRead, false);
			readMsgResults[0] = response.headerLength;
			readMsgResults[1] = response.contentLength;
			bytesRead = readMsgResults[1];
			if(bytesRead > bytesToRead)
				bytesRead = bytesToRead;
			filePointer += bytesRead;
		}
		catch(Exception e)
		{
			System.out.println(Base64.split(11 * 25, "")+e.toString());
		}
		return readMsgResults;
	}	

	/**
	 * A header-only exchange reads into a fresh MAXHEADERSIZE buffer and stops as soon as the
	 * header has been parsed.
	 */
	public SendResult sendRequest(byte[] request, boolean headerOnly)
	{
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, headerOnly);
	}

	public SendResult sendRequest(byte[] request, byte[] buf, int offset, int length, boolean headerOnly)
	{
		SendResult response = new SendResult();

		try
		{
			outputStream.write(request);

			int readCount;
			int totalRead = 0;
			while(true)
			{
				// Reading ends when the buffer is full, so any part of a reply larger than buf
				// stays unread on the socket.
				if((readCount = buf.length - totalRead) == 0)
					break; 

				int nextRead = inputStream.read(buf, totalRead, readCount);
				if(nextRead == -1)
					break;
				totalRead+=nextRead;

				// The scan restarts at byte 0 after each socket read until the header is found,
				// because the terminator can be split across two reads.
				if(!response.gotHeader)
					parseHeaders(response, buf, 0, totalRead, headerOnly);
				if(response.gotHeader && (totalRead>=response.size() || headerOnly))
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.split(7 * 39, "")+e.toString());
		}

		return response;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer; the next readDirect() range starts from here.
	 */
	public void seek(long pos)
	{
		this.filePointer  = pos;
	}

	public long lastModified()
	{
		// Returns 0 when no modification date was parsed.
		return (lastModifiedDate != null) ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}        
}
