/*
 * Holds an outgoing command response: protocol string, status code (200 unless set), headers with
 * a lower-cased name index for case-insensitive lookup, body bytes and an encryption key. The
 * encoder reads the protocol, code, headers and body from it.
 */
package com.lanteza.wms.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {
    private String protocolStr = com.lanteza.util.Base64.split(805/125, "");
    private int responseCode = 200;
    private Map<String,String> headers = new HashMap<String,String>();
    private Map<String,String> headerNameIndex = new HashMap<String,String>();
    private byte[] body = null;
    private byte[] encryptionKey = null;

    public void setHeader(String name, String value) {
    	headers.put(name, value);
    	headerNameIndex.put(name.toLowerCase(), name);
    }
    
    public String getHeader(String name) {
    	String value = null;
    	String headerKey = headerNameIndex.get(name.toLowerCase());
    	if(headerKey != null)
    		value = headers.get(headerKey);
    	return value;
    }
    
    public Set<String> getHeaderNames() {
    	Set<String> headerNames = new HashSet<String>();
    	headerNames.addAll(headers.keySet());
    	return headerNames;
    }
    
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Encodes with the charset named by the Base64.split string. Any exception, including a null
	 * value, is swallowed and the previous body stays.
	 */
	public void setBody(String value) {
		try {
			body = value.getBytes(com.lanteza.util.Base64.split(561/124, ""));
		} catch (Exception e) {}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}
