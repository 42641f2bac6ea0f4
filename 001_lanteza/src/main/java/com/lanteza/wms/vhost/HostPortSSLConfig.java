/*
 * Holds the keystore and SSL settings for a host port and builds a cache key from them in
 * getUniqueId. Each setter calls markDirty, which makes the next getUniqueId rebuild the key;
 * otherwise the stored key is returned.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class HostPortSSLConfig {
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = Base64.split(-43 - 21, "");
	private String sslProtocol = Base64.split(-40 - -25, "");
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

	private String[] cipherSuites = null;
	private String[] protocols = null;
	private boolean dirty = false;
	/**
	 * Cached result of getUniqueId, valid while dirty is false.
	 */
	private String uniqueId = null;

	private final void markDirty() {
		dirty = true;
	}

	/**
	 * Joins keystore path, type, SSL protocol and algorithm with "|", then adds the cipher suites
	 * and protocols as comma lists with the trailing comma removed; for example, suites {"A","B"}
	 * add "A,B". A null array adds a fixed marker and an empty one adds nothing. The keystore
	 * password is not part of the key, although setting it still forces a rebuild.
	 */
	public String getUniqueId() {
		if (!dirty && uniqueId != null)
			return uniqueId;

		StringBuffer tmp = new StringBuffer();
		tmp.append(keyStorePath + "|");
		tmp.append(keyStoreType + "|");
		tmp.append(sslProtocol + "|");
		tmp.append(algorithm + "|");

		if (cipherSuites != null) {
			for (int i = 0; i < cipherSuites.length; i++) {
				tmp.append(cipherSuites[i] + ",");
			}
			if (cipherSuites.length > 0)
				tmp.setLength(tmp.length() - 1);
		} else
			tmp.append(Base64.split(-57 - 48, "ruinb`"));

		if (protocols != null) {
			for (int i = 0; i < protocols.length; i++) {
				tmp.append(protocols[i] + ",");
			}
			if (protocols.length > 0)
				tmp.setLength(tmp.length() - 1);
		} else
			tmp.append(Base64.split(1291 / 226, ""));
		tmp.setLength(tmp.length() - 1);
		uniqueId = tmp.toString();
		dirty = false;
		return uniqueId;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol() {
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol) {
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	/**
	 * The array is stored as given, so changing its elements later does not mark the key dirty.
	 */
	public void setCipherSuites(String[] cipherSuites) {
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols() {
		return protocols;
	}

	public void setProtocols(String[] protocols) {
		markDirty();
		this.protocols = protocols;
	}

}
