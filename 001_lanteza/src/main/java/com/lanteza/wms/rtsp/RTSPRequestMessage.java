/*
 * Wraps one RTSP request that sits in a caller's byte range. The constructor keeps the buffer,
 * offset and length and parses the header block at once. That parse fills a header map and the
 * method type, URI, content length, transport and session fields. Accessors then read that map, or
 * pass connection details (virtual host, session info, address, host/port) through to the
 * RtmpRequestMessage the object was built with. The static fullParseHeader and quickParseHeader
 * parse a range without creating an instance; quickParseHeader returns null until a complete
 * header block is present. The two defer flags are plain state that callers set and read.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	
	/**
	 * Ordinary headers are keyed by their lowercased name; the parts of the request line are
	 * stored under separate keys looked up through Base64.split and JSON.copyValueOf.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private String uri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block, including its closing CR LF CR LF. It stays 0 when no such
	 * terminator was found, and getBodyAsString measures the body from this point.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transport = "";
	private String session = "";
	private byte[] buffer = null;
	/**
	 * Bounds of this request inside buffer. The array is held by reference and not copied, so
	 * later changes to that range show up in getBodyAsString.
	 */
	private int offset=0,length=0;
	private RtmpRequestMessage rtmpRequest = null;
	
	private boolean defer = false;			// set when handling of this request is deferred
	private boolean lastDefer = false;		// set if this is the last deferred request for the command
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		// Parsing happens here, so every getter already sees the parsed headers.
		parseRequest(buffer,offset,length);
	}
	
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer,offset,length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	/**
	 * Compares the token with one looked-up string per method constant, using exact,
	 * case-sensitive equals. parseHeaders upper-cases the token first; any token that matches
	 * nothing yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodString)
	{
		int m = METHOD_UNKNOWN;
		
		if(methodString.equals(Base64.split(124 - 43,"")))
			m=METHOD_DESCRIBE;
		else if(methodString.equals(JSON.copyValueOf("",-5 + 29)))
			m=METHOD_ANNOUNCE;
		else if(methodString.equals(Base64.split(43 - 26,"")))
			m=METHOD_GET_PARAMETER;
		else if(methodString.equals(Base64.split(120 + 84,"")))
			m=METHOD_OPTIONS;
		else if(methodString.equals(Base64.split(127 + 68,"")))
			m=METHOD_PAUSE;
		else if(methodString.equals(JSON.copyValueOf("",692 / 104)))
			m=METHOD_PLAY;
		else if(methodString.equals(Base64.split(11 * 43,"")))
			m=METHOD_RECORD;
		else if(methodString.equals(Base64.split(100 + 6,"")))
			m=METHOD_REDIRECT;
		else if(methodString.equals(Base64.split(-28 - -4,"")))
			m=METHOD_SETUP;
		else if(methodString.equals(Base64.split(61 * 7,"")))
			m=METHOD_SET_PARAMETER;
		else if(methodString.equals(Base64.split(485 / 157,"")))
			m=METHOD_TEARDOWN;
		else if(methodString.equals(Base64.split(27 - -2,"")))
			m=METHOD_GET;
		
		return m;
	}

	/**
	 * Parses the whole range into a fresh map without touching any instance. The first line gives
	 * the full line, the upper-cased method, the URI and the version, with empty strings where
	 * tokens are missing. Each later line becomes a lowercased-name to value entry when it splits
	 * into exactly two parts. A failure on one line is logged, and parsing goes on with the next
	 * line.
	 */
	public static Map<String,String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String,String> headers = new HashMap<String,String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String message="";
		
		// normalize line endings
		try
		{
			// If decoding throws, message stays empty and the method returns an empty map.
			message = new String(buffer,offset,length,JSON.copyValueOf("",-23 - 24));
			message = message.replace(Base64.split(35 - 20,""), "\n");
			// Lone CR characters also become LF, so the split below sees one line separator.
			message = message.replace("\r", "\n");
		}
		catch(Exception pe)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",59 * 33),pe);
		}

		
		String lines[] = message.split("\n");
		if(lines!=null)
		{
			
			for(int i=0;i<lines.length;i++)
			{
				if(lines[i].length()==0)
					continue;
	
				// Only index 0 is taken as the request line. If the range begins with an empty
				// line, that line is skipped and no request-line entries are stored.
				if(i==0)
				{	// request line: METHOD URI VERSION
					try
					{
						String token[] = lines[i].split(" ");
						
						headers.put(Base64.split(414 / 90,""),lines[i]);
						headers.put(Base64.split(18 + 120,""),token[0].toUpperCase());
						// substring(1) drops the first character of the URI token; a request line
						// with a single token stores an empty string instead.
						headers.put(JSON.copyValueOf("",18 - 59),token.length>1?token[1].substring(1):"");
						headers.put(JSON.copyValueOf("",1286 / 244),token.length>2?token[2]:"");
					}
					catch(Exception pe)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.split(35 * 51,"")+lines[i]+Base64.split(35 * 23,""),pe);
					}
				}
				else
				{
					try
					{
						// Content-Length: 99
						String token[] = lines[i].split(JSON.copyValueOf("",29 * 55));
						// If the first separator does not give exactly two parts, a second split
						// is tried; lines that still give another part count are ignored.
						if(token.length!=2)
							token = lines[i].split("");
							
						if(token.length==2)
						{
							// A repeated header name overwrites the earlier value.
							headers.put(token[0].toLowerCase(),token[1]);
						}
						
					}
					catch(Exception pe)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",11 + 48)+lines[i]+Base64.split(55 * 49,""),pe);
					}
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Returns {headerLength, contentLength} once the range holds a complete header block, or null
	 * while it does not. Only the header bytes are decoded. Scanning stops at the first line whose
	 * name matches the looked-up name case-insensitively. contentLength stays 0 when no such line
	 * exists.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;
		String message="";
		
		String lines[] = null;
		String token[] = null;
		
		// get headers length
		for(int i=0;i<length-3;i++)
		{
			// Looks for CR LF CR LF; the loop bound length-3 keeps offset+i+3 inside the range, so
			// a range shorter than four bytes never matches. Example: the bytes 'A', CR, LF, CR,
			// LF match at i=1, which gives headerLength 5.
			if(buffer[offset+i]=='\r' && buffer[offset+i]=='\r' && buffer[offset+i+1]=='\n' && buffer[offset+i+2]=='\r' && buffer[offset+i+3]=='\n')
			{	// found content
				headerLength = i+4;
				break;
			}				
		}

		// no complete header block yet
		if(headerLength<=0)
			return null;

		// get headers content
		byte lineBuffer[] = new byte[headerLength];
		// Only the header bytes are copied, so body bytes are never decoded as header text.
		System.arraycopy(buffer,offset,lineBuffer,0,headerLength);
		
		try
		{
			message = new String(lineBuffer,Base64.split(39 * 39,""));
			message = message.replace(Base64.split(37 + 36,""), "\n");
			message = message.replace("\r", "\n");
		}
		catch(Exception pe)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",-49 + 109),pe);
		}
		
		lines = message.split("\n");
		if(lines!=null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if(lines[i].length()==0)
					continue;
	
				if(i==0)
				{	// request line
					continue;
				}
				else
				{	// Content-Length: 0
					try
					{
						token = lines[i].split(JSON.copyValueOf("",45 * 25));
						if(token.length!=2)
							token = lines[i].split("");
							
						if(token.length==2 && token[0].equalsIgnoreCase(JSON.copyValueOf("",11 - -32)))
						{
							// A non-numeric value throws here and is caught and logged; the loop
							// then goes on with contentLength still 0, since break is reached only
							// after a successful parse.
							contentLength=Integer.parseInt(token[1]);
							break;
						}
						
					}
					catch(Exception pe)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",3 * 55)+lines[i]+JSON.copyValueOf("",33 * 59),pe);
					}
				}
			}
		}
		return new int[] { headerLength, contentLength };
	}
	
	
	/*
	 Parses the request line and the headers. Sets the header length,
	 content length, transport and session of this request.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Both lengths are reset on each call. The header map is not cleared, however, so entries
		// from an earlier parse remain unless they are overwritten.
		headerLength = 0;
		this.contentLength = 0;
		String message="";

		String token[] = null;
		
		// get headers length
		for(int i=0;i<length-3;i++)
		{
			// This is the same terminator scan as in quickParseHeader. When it fails, the method
			// returns with the map, uri and methodType unchanged.
			if(buffer[offset+i]=='\r' && buffer[offset+i]=='\r' && buffer[offset+i+1]=='\n' && buffer[offset+i+2]=='\r' && buffer[offset+i+3]=='\n')
			{	// found content
				headerLength = i+4;
				break;
			}				
		}

		// exit if no complete header block was found
		if(headerLength<=0)
			return;

		// get headers content
		byte lineBuffer[] = new byte[headerLength];
		System.arraycopy(buffer,offset,lineBuffer,0,headerLength);
		
		String lines[] = null;
		
		try
		{
			message = new String(lineBuffer,Base64.split(47 * 39,""));
			// Unlike fullParseHeader, line breaks are not normalised here; the lines come straight
			// from splitting on a looked-up separator.
			lines = message.split(Base64.split(87 + 16,""));
		}
		catch(Exception pe)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",111 + 54),pe);
		}
		
		String req = null;
		String reqTokens[] = null;
		
		if(lines!=null)
		{
			for(int i=0;i<lines.length;i++)
			{
				// skip empty lines
				if(lines[i].length()==0)
					continue;
				

				// As in fullParseHeader, an empty first line means that no line is handled as the
				// request line.
				if(i==0)
				{	// request line: METHOD URI VERSION
					try
					{
						
						reqTokens = lines[i].split(" ");
						
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, which leaves methodType at METHOD_UNKNOWN and uri empty.
						// Tokens after the third are dropped.
						if(reqTokens.length>=3)
						{
							// convert method to uppercase
							req = reqTokens[0].toUpperCase();
														
							headers.put(Base64.split(-17 + 45,""),lines[i]);
							headers.put(Base64.split(-1 - 24,""),req);
							// Here the URI token is stored whole, unlike in fullParseHeader.
							headers.put(JSON.copyValueOf("",336 / 53),reqTokens[1]);
							headers.put(JSON.copyValueOf("",1248 / 198),reqTokens[2]);
							
							this.methodType = methodNameToType(req);

							// logger is null unless debug logging is enabled, so these calls cost
							// nothing otherwise.
							if(logger!=null)
							{
								logger.debug(Base64.split(15 - -33,"")+lines[i]);
								logger.debug(JSON.copyValueOf("",59 * 51)+req);
								logger.debug(Base64.split(61 * 3,"")+reqTokens[1]);
								logger.debug(JSON.copyValueOf("",780 / 159)+reqTokens[2]);								
							}
							
							 uri = reqTokens[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.split(282 / 70,"")+lines[i]);							
						}
					}
					catch(Exception pe)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",31 - -8)+lines[i]+Base64.split(39 - 19,""),pe);
					}

				}
				else
				{
					try
					{
						// Content-Length: 99
						token = lines[i].split(JSON.copyValueOf("",9 + 72));
						if(token.length!=2)
							token = lines[i].split("");
							
						if(token.length==2)
						{
							headers.put(token[0].toLowerCase(),token[1]);
							
							if(logger!=null)
								logger.debug(JSON.copyValueOf("",53 * 25)+token[0].toLowerCase()+Base64.split(119 + 67,"")+token[1]);
							// Three header names, compared case-insensitively, also fill the
							// contentLength, transport and session fields. A value that
							// Integer.parseInt rejects is caught below, after its map entry has
							// already been stored.
							if(token[0].equalsIgnoreCase(Base64.split(55 * 51,"")))
							{
								this.contentLength=Integer.parseInt(token[1]);
							}
							else 
							if(token[0].equalsIgnoreCase(Base64.split(94 + 72,"")))
							{
								transport = token[1];
							}
							else
							if(token[0].equalsIgnoreCase(Base64.split(23 * 35,"")))
							{
								session = token[1];
							}											
						}
					}
					catch(Exception pe)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.split(27 - 1,"")+lines[i]+JSON.copyValueOf("",1570 / 241),pe);
					}
				}
			}
		}
	}

	/**
	 * Reads the value from the header map rather than the contentLength field set by parseHeaders;
	 * a missing or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String header = headers.get(JSON.copyValueOf("",19 + 17));
		if(header!=null)
		{
			try{contentLength = Integer.parseInt(header);}catch(Exception ex){};
		}
		return contentLength;
	}
	
	/**
	 * Falls back to a fixed looked-up string when no method entry was stored.
	 */
	public String getMethodString()
	{
		String method = headers.get(Base64.split(1653 / 245,""));
		if(method==null)
			method = Base64.split(415 / 115,"");
		return method;
	}

	/**
	 * A missing header gives 0, but a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException to the caller.
	 */
	public int getCSeq()
	{
		int CSeq = 0;
		String cseq = headers.get(Base64.split(-27 - 27,""));
		if(cseq!=null)
			CSeq = Integer.parseInt(cseq);
		return CSeq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last element of the split value stored under a looked-up key, or null when that
	 * key is absent.
	 */
	public String getTrackId()
	{
		String trackStr = null;
		String uri = headers.get(JSON.copyValueOf("",43 + 3));
		if(uri!=null)
		{
			String segs[] = uri.split("");
			if(segs.length>0)
				trackStr = segs[segs.length-1];
		}
		return trackStr;
	}

	public String getBodyAsString()
	{
		String message="";
		int contentLength = this.getContentLength();
		// The body must be positive and must fit inside the range after the header block. Example:
		// with length 120 and headerLength 100, a content length of 20 copies bytes offset+100 to
		// offset+119, while a content length of 30 returns "".
		if(contentLength>0 && contentLength<=length-headerLength)
		{
			try
			{
				byte lineBuffer[] = new byte[contentLength];
				System.arraycopy(buffer, offset + headerLength, lineBuffer, 0, contentLength);
				message = new String(lineBuffer,Base64.split(19 * 9,""));
			}
			catch(Exception pe)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("",35 + 62),pe);
			}
		}
		return message;
	}
	
	/**
	 * Returns null when the RTMP request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo!=null)
			sessionId=sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	/**
	 * Does nothing when there is no session info, so the id is then lost.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo!=null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, there is no null check, so the RTMP request must have session info.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// The first line is the value stored under one looked-up key. Each other header follows as
		// key, separator and value, skipping the four keys listed here. HashMap iteration gives no
		// fixed order, and the body is appended only when getContentLength is positive.
		String suppressHeaders[] = {JSON.copyValueOf("",100 + 65), JSON.copyValueOf("",-58 - 56), JSON.copyValueOf("",11 * 25), JSON.copyValueOf("",-15 - -50)};
		List<String> suppressList = new ArrayList<String>();
		
		for(int i=0;i<suppressHeaders.length;i++)
			suppressList.add(suppressHeaders[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.copyValueOf("",20 - -14))+"\n");
		
		for (String key : headers.keySet())
		{
			if (suppressList.contains(key))
				continue;
			
			sb.append(key+Base64.split(59 * 61,"")+headers.get(key)+"\n");
		}
		
		if(this.getContentLength()>0)
		{
			sb.append(Base64.split(-9 - -63,"")+getBodyAsString()+JSON.copyValueOf("",49 * 51));
		}
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer()
	{
		return defer;
	}
	
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
