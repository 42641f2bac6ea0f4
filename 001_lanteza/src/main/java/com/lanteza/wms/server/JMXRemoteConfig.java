/*
 * Plain holder for remote JMX settings: RMI connection and registry ports, bind IP address, RMI
 * server host name, password and access file paths, plus SSL, enabled and authenticate flags.
 * Fields are package-private, so classes in this package can set them directly as well as through
 * the setters.
 */
package com.lanteza.wms.server;

public class JMXRemoteConfig {
	
	/**
	 * Defaults of 8084 for the connection port and 8085 for the registry port stay until a setter
	 * changes them.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = com.lanteza.util.Base64.split(295/60, "");
	/**
	 * Host name and both file paths start null.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public String getAccessFile() {
		return accessFile;
	}

	public void setAccessFile(String accessFile) {
		this.accessFile = accessFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Accessors spell it SSL while the field is ssl.
	 */
	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getPasswordFile() {
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile) {
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort() {
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort) {
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName() {
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName) {
		this.rmiServerHostName = rmiServerHostName;
	}

}
