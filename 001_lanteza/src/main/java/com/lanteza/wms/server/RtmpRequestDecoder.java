/*
 * Decodes requests arriving on a MINA session into RtmpRequestMessage objects, keeping
 * per-connection state in an RtmpSessionInfo stored as a session attribute. decodable first
 * classifies a new connection by its first four bytes, using the signature list built in the
 * constructor. For header-carrying protocols it parses headers once through parseHeaders, then
 * waits until enough bytes or a finished chunked body is buffered. decode then copies the
 * session's parsed fields into a new message, attaches the whole buffer as its body, marks the
 * buffer consumed and resets the session's header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{

	static public byte PACKETDECODE_RTSPINTERLEAVECHAR = 0x24;  	// '$'
	
	/**
	 * Distinct four-byte prefixes, each packed big-endian into an int; a new connection whose
	 * first four bytes match one is classified as protocol 32, any other as 1.
	 */
	List<Integer> signatures = new ArrayList<Integer>();
	/**
	 * Builds the signature list: each source string is cut or padded with spaces to exactly four
	 * characters, and its bytes are packed into one int.
	 */
	public RtmpRequestDecoder()
	{
		String[] nslist;
		nslist = new String[]{
				JSON.copyValueOf("", -36 - -4),
				Base64.split(69 + 62, ""),
				JSON.copyValueOf("", 41 * 19),
				Base64.split(33 * 53, ""),
				JSON.copyValueOf("", 330 / 70),
				JSON.copyValueOf("", 19 * 33),
				Base64.split(7 * 39, ""),
				JSON.copyValueOf("", 23 + 39),
				Base64.split(-60 - -15, ""),

				JSON.copyValueOf("", 50 + 5),
				Base64.split(37 - -58, ""),
				Base64.split(-2 + 106, ""),
				JSON.copyValueOf("", 19 * 39),
				JSON.copyValueOf("", 239 / 47),
				Base64.split(17 - -19, ""),
				Base64.split(19 * 41, ""),
				JSON.copyValueOf("", 33 * 63),
				JSON.copyValueOf("", -32 - 27),
				JSON.copyValueOf("", -15 - -22),
				Base64.split(50 + 80, ""),
				JSON.copyValueOf("DEL", 565 / 104),
				Base64.split(72 + 9, ""),
				Base64.split(51 * 21, ""),
				Base64.split(-1 + 15, ""),
				Base64.split(-42 - 60, ""),
				Base64.split(43 * 21, ""),
				JSON.copyValueOf("", 437 / 117),
				JSON.copyValueOf("", 41 * 21),
				Base64.split(109 + 27, "")
		};
		for(int i=0;i<nslist.length;i++)
		{
			String ns = nslist[i];
			if (ns.length() > 4)
				ns = ns.substring(0, 4);
			while(ns.length() < 4)
				ns = ns + " ";
			byte[] nsbytes = ns.getBytes();
			int sig = 0;
			for(int c=0;c<nsbytes.length;c++)
				sig = (sig << 8) | (byte)(0xFF & nsbytes[c]);
			Integer sigobject = new Integer(sig);
			// Duplicate packed values are skipped, so each appears once.
			if (!signatures.contains(sigobject))
				signatures.add(sigobject);
		}
	}

	/**
	 * Only logs a fixed message when decoding ends; nothing is written to out.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.split(-11 - 47, ""));
	}

	/**
	 * Returns NEED_DATA to wait for more bytes and OK when decode may run. Any exception, such as
	 * a missing session attribute causing a NullPointerException, ends in NOT_OK, as does a
	 * protocol value that no case handles.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(648 / 134, ""));

			int clientProtocol = sessionInfo.getProtocol();
			// Protocol 0 means the connection is not classified yet; classification runs once, on
			// the first call with at least four bytes, and is stored on the session.
			if (clientProtocol == 0)
			{
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;

				int sig = 0;
				// Uses absolute get(c), so the buffer position is not moved before decode runs.
				for(int c=0;c<4;c++)
					sig = (sig << 8) | (byte)(0xFF & in.get(c));
				Integer sigobject = new Integer(sig);
				if (signatures.contains(sigobject))
					clientProtocol = 32;
				else
					clientProtocol = 1;

				sessionInfo.setProtocol(clientProtocol);
			}

			// Protocols 1, 4, 34, 38, 39 and 40 accept whatever is buffered as the content; 3, 32,
			// 33 and 37 need a header and possibly a chunked body first.
			switch(clientProtocol)
			{
				case 1:
				case 4:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// A chunked body already in progress is scanned from offset 0. Result 2 waits
					// for data, 0 or 3 mark the message done, and any other result still returns
					// OK with the full buffer length.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						int processResult = chunkedInfo.processBytes(in, 0);
						switch (processResult)
						{
							case 2:
								return MessageDecoderResult.NEED_DATA;
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
						}

						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					else
					{
						// parseHeaders returns without touching the session while no CR LF CR LF
						// terminator is buffered, so parsing is retried on each call until one
						// arrives.
						if (!sessionInfo.gotHeader())
						{
							parseHeaders(session, in);
						}

						if (sessionInfo.gotHeader())
						{
							if (sessionInfo.inChunkedMessage())
							{
								RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
								// Here the buffer still holds the header bytes, so chunk scanning
								// starts after them.
								int processResult = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
								switch (processResult)
								{
									case 2:
										return MessageDecoderResult.NEED_DATA;
									case 0:
									case 3:
										sessionInfo.setChunkedMsgDone(true);
										break;
								}
							}
						}

						int protocol = sessionInfo.getProtocol();
						if (sessionInfo.gotHeader())
						{
							// Protocols 38 and 39, set by parseHeaders, are complete at once
							// because their content length is already everything buffered.
							if (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39)
								return MessageDecoderResult.OK;
						}
					}

					return MessageDecoderResult.NEED_DATA;
				}

				case 34:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 38:
				case 39:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 40:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Strips only leading CR and LF characters, one at a time; "\r\n\r\nX" becomes "X", and a
	 * string of only line breaks becomes empty.
	 */
	private static String trimHeaderString(String headerStr)
	{
		// drop leading line breaks
		while (headerStr.length() > 0)
		{
			String firstChar = headerStr.substring(0, 1);
			if (!firstChar.equals("\n") && !firstChar.equals("\r"))
				break;
			headerStr = headerStr.substring(1);
		}
		return headerStr;
	}

	/**
	 * Finds the first CR LF CR LF; headerLength is its index plus 4, so a terminator starting at
	 * index 20 gives 24. The request line supplies method, path and protocol string, and the
	 * remaining lines supply a fixed set of name/value headers that are stored on the session.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in)
	{
		int len = in.limit();
		int headerLength = -1;
		for (int c=0; c<len; c++)
		{
			if (in.get(c) != '\r')
				continue;
			if (!(c+3 < len && in.get(c) == '\r') || in.get(c+1) != '\n' || in.get(c+2) != '\r' || in.get(c+3) != '\n')
				continue;

			headerLength = c+4;

			break;
		}

		if (headerLength < 0)
			return;

		byte[] bytes = new byte[headerLength];
		// A relative read: it copies headerLength bytes from the current position and advances the
		// position by that much.
		in.get(bytes);
		String headerStr = new String(bytes);
		headerStr = trimHeaderString(headerStr);
		headerStr = headerStr.replace(Base64.split(90 + 48, ""), "\n");
		// All line endings become \n so one split yields one header per element; the blank
		// elements that doubled breaks leave are skipped below.
		headerStr = headerStr.replace("\r", "\n");
		String[] headers = headerStr.split("\n");
		int contentLength = 0;
		String requestPath = "";
		String protocolStr = Base64.split(1119 / 254, "");
		String userAgent = null;
		String contentType = "";
		String accept = "";
		String transferEncoding = "";
		boolean isChunked = false;
		String method = "";
		for (int i=0; i<headers.length; i++)
		{
			if (headers[i].length() == 0)
				continue;

			// Element 0 is the request line, split on spaces; any missing part keeps its default.
			if (i == 0)
			{
				String[] firstLine = headers[i].split(" ");
				if(firstLine.length > 0)
					method = firstLine[0];
				if(firstLine.length > 1)
				{
					requestPath = firstLine[1];
					if (requestPath.length() >= 1)
						if (requestPath.startsWith(""))
							requestPath = requestPath.substring(1);
				}
				if(firstLine.length > 2)
					protocolStr = firstLine[2];
				continue;
			}

			String[] header = headers[i].split(JSON.copyValueOf("", 29 * 35));
			// Only lines that split into exactly two parts are used.
			if (header.length == 2)
			{
				if (header[0].equalsIgnoreCase(Base64.split(370 / 61, "")))
				{
					try
					{
						// An unparseable length leaves contentLength at 0.
						contentLength = Integer.parseInt(header[1].trim());
					}
					catch (Exception e){}
				}
				else if (header[0].equalsIgnoreCase(Base64.split(-15 - 51, "")))
					userAgent = header[1];
				else if (header[0].equalsIgnoreCase(JSON.copyValueOf("", -57 - 37)))
					contentType = header[1];
				else if (header[0].equalsIgnoreCase(Base64.split(118 + 90, "")))
					accept = header[1];
				else if (header[0].equalsIgnoreCase(Base64.split(719 / 172, "")))
				{
					transferEncoding = header[1];
					// Chunked encoding is detected by a substring match on the trimmed,
					// lower-cased value.
					if(transferEncoding.trim().toLowerCase().indexOf(Base64.split(13 * 41, ""))>=0)
						isChunked = true;
				}
			}
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 5 + 14));
		sessionInfo.setHeaderLength(headerLength);
		sessionInfo.setContentLength(contentLength);
		sessionInfo.setPath(requestPath);
		sessionInfo.setUserAgent(userAgent);
		sessionInfo.setProtocolStr(protocolStr);
		sessionInfo.setContentType(contentType);
		sessionInfo.setAccept(accept);
		sessionInfo.setMethod(method);

		// A chunked-info object is created only for one method combined with chunked transfer
		// encoding; decodable then feeds body bytes to it.
		if (method.equalsIgnoreCase(Base64.split(50 - -57, "")) && isChunked)
		{
			RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
			sessionInfo.setChunkedInfo(chunkedInfo);
		}

		// Both special cases set header length 0 and content length to all buffered bytes, so the
		// header bytes count as content.
		if (contentType.equals(Base64.split(17 * 37, "")) && method.equals(Base64.split(16-60, "")))
		{
			sessionInfo.setProtocol(39);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(len);
		}
		else if (accept.equals(JSON.copyValueOf("", 1386 / 238)) && method.equals(Base64.split(39 * 17, "")))
		{
			sessionInfo.setProtocol(38);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(len);
		}

	}

	/**
	 * Returns NEED_DATA instead of writing when populateMessage fails, which happens on any
	 * exception while copying session state.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage m = decodeMessage(session, in);
		if (m == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(m);

		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (populateMessage(session, in, message))
			return message;
		else
			return null;
	}

	/**
	 * Copies the session's parsed fields onto the message, lets decodeHeader refine the protocol
	 * for header-based protocols, and writes the result back to the session.
	 */
	private final boolean populateMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(37 - 61, ""));

			int clientProtocol = sessionInfo.getProtocol();

			message.setProtocol(clientProtocol);
			
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());

			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());

			// Raises the MINA buffer's reference count, because the message keeps the buffer as
			// its body after this call returns.
			in.acquire();
			message.setBody(in);

			switch(clientProtocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean isChunked = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(isChunked);

					// A chunked continuation with no new header skips header decoding and keeps
					// the protocol already on the session.
					if (isChunked && sessionInfo.getHeaderLength() <= 0)
						break;

					message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null, sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());

					if (message.getProtocol() == 3)
					{
						int cid = message.getClientId();
						// Non-positive ids leave the session's client id unchanged.
						if (cid > 0)
							sessionInfo.setClientId(cid);
					}
					break;
				}
				case 34:
				case 38:
				case 39:
				{
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}

				case 40:
				{
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}

			}

			// Marks every byte consumed, so the demux decoder does not see the same bytes again.
			in.position(in.limit());

			// Clears per-request header state so the next request's headers are parsed afresh.
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

}
