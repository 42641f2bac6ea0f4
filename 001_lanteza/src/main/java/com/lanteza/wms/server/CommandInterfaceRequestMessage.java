/*
 * Holds one decoded command request: method, path, protocol string, declared content length,
 * headers, query parameters, body and owning IoSession. Headers and query parameters are each kept
 * in two maps. One map stores the value under the name as received; the other maps the lower-cased
 * name to that stored name. Lookups therefore ignore case while the name sets keep the original
 * spelling. decodeMessage must run after setPath to fill the query maps.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {
    private String path= ""; 
    private String method = "";
    private String protocolStr = JSON.copyValueOf("", 383/113); 
    private int contentLength = 0;
    /**
     * Names differing only in case are both kept here, but the index below points to whichever was
     * set last.
     */
    private Map<String,String> headers = new HashMap<String,String>();
    private Map<String,String> headerNameIndex = new HashMap<String,String>();
    private Map<String,String> queryParams = new HashMap<String,String>();
    private Map<String,String> queryNameIndex = new HashMap<String,String>(); 
    private byte[] body = null;
    private IoSession ioSession = null;

    /**
     * Splits the text after the first '?' with HTTPUtils.splitQueryStr. A path without '?' adds
     * nothing, and any exception is swallowed, keeping entries added before it.
     */
    public void decodeMessage() {
    	// parse query string
    	try {
	    	if(path != null) {
	        	int queryStrPos = path.indexOf("?");
	        	if(queryStrPos>=0) {
	        		String queryStr = path.substring(queryStrPos+1);
	        		Map<String,String> params = HTTPUtils.splitQueryStr(queryStr);
	        		if(params != null) {
	        			Set<String> keySet = params.keySet();
	        			String name;
	        			for(Iterator<String> i =keySet.iterator(); i.hasNext();) {
	        				name = i.next();
	        				queryParams.put(name, params.get(name));
	        				queryNameIndex.put(name.toLowerCase(), name);
	        			}
	        		}
	        	}
	    	}
    	}
    	catch(Exception e) {}
    }

    public void setHeader(String name, String value) {
    	headers.put(name, value);
    	headerNameIndex.put(name.toLowerCase(), name);
    }
    
    /**
     * setHeader("Host", "a") then getHeader("HOST") looks up "host", finds "Host" and returns "a";
     * unknown names give null.
     */
    public String getHeader(String name) {
    	String value = null;
    	String headerKey = headerNameIndex.get(name.toLowerCase());
    	if(headerKey != null)
    		value = headers.get(headerKey);
    	return value;
    }
    
    public String getQueryParam(String name) {
    	String value = null;
    	String queryKey = queryNameIndex.get(name.toLowerCase());
    	if(queryKey != null)
    		value = queryParams.get(queryKey);
    	return value;
    }
    
    public Set<String> getQueryNames() {
    	Set<String> queryNames = new HashSet<String>();
    	queryNames.addAll(queryParams.keySet());
    	return queryNames;
    }
    
    /**
     * Returns a new set, so callers can change it without touching the message.
     */
    public Set<String> getHeaderNames() {
    	Set<String> headerNames = new HashSet<String>();
    	headerNames.addAll(headers.keySet());
    	return headerNames;
    }
    
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Unlike getHeaderNames this is the live map; entries put through it bypass headerNameIndex.
	 */
	public Map<String,String> getHeaderMap() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

}
