/*
 * Extends MINA's SocketSessionConfigImpl so that its inherited socket options can be copied onto
 * other MINA configs: reuse address, buffer sizes, traffic class, keep-alive, out-of-band inline,
 * linger and no-delay. It adds an acceptor backlog, a connection timeout in milliseconds and a
 * read buffer size. configureSocketAcceptor and configureSocketConnector set their own options,
 * then call applySessionConfig on the config's session settings. When debug logging is on, each
 * copied value is logged before and after.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;
import org.apache.mina.transport.socket.nio.SocketSessionConfigReadBuffer;

public class HostPortConfig extends SocketSessionConfigImpl {
	/**
	 * Passed to the acceptor's setBacklog.
	 */
	private int acceptorBackLog = 100;
	/**
	 * Milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Applied through SocketSessionConfigReadBuffer.setReadBufferSize.
	 */
	private int readBufferSize = 65000;

	/**
	 * Copies each option from this object onto the target in a fixed order. The log is set to null
	 * when debug is off, so the message strings are not built. An exception from any setter is
	 * logged and stops the copy, so the options after it keep their old values.
	 */
	private final void applySessionConfig(SocketSessionConfig config) {
		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!log.isDebugEnabled())
			log = null;
		try {
			if (log != null)
				log.debug(Base64.split(15 * 7, "") + config.isReuseAddress() + JSON.copyValueOf("", 27 * 45) + this.isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (log != null)
				log.debug(JSON.copyValueOf("", 61 * 23) + config.getReceiveBufferSize() + Base64.split(31 * 3, "") + getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());

			if (log != null)
				log.debug(JSON.copyValueOf("", 71 + 19) + SocketSessionConfigReadBuffer.getReadBufferSize(config) + JSON.copyValueOf("", 481 / 79) + getReadBufferSize());
			// The read buffer size is set through the SocketSessionConfigReadBuffer helper rather
			// than a setter on the config.
			SocketSessionConfigReadBuffer.setReadBufferSize(config, getReadBufferSize());

			if (log != null)
				log.debug(JSON.copyValueOf("", 35 * 53) + config.getSendBufferSize() + JSON.copyValueOf("", 111 + 6) + getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());

			if (log != null)
				log.debug(JSON.copyValueOf("", 16 + 62) + config.getTrafficClass() + Base64.split(1128 / 170, "") + getTrafficClass());
			config.setTrafficClass(getTrafficClass());

			if (log != null)
				log.debug(Base64.split(11 * 35, "") + config.isKeepAlive() + Base64.split(93 + 105, "") + this.isKeepAlive());
			config.setKeepAlive(isKeepAlive());

			if (log != null)
				log.debug(JSON.copyValueOf("", 46 + 69) + config.isOobInline() + JSON.copyValueOf("", 21 - 16) + this.isOobInline());
			config.setOobInline(isOobInline());

			if (log != null)
				log.debug(Base64.split(106 + 70, "") + config.getSoLinger() + Base64.split(392 / 76, "") + this.getSoLinger());
			config.setSoLinger(getSoLinger());

			if (log != null)
				log.debug(Base64.split(51 * 25, "") + config.isTcpNoDelay() + JSON.copyValueOf("", 1057 / 250) + this.isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.copyValueOf("", 15 - -40), e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig config) {
		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!log.isDebugEnabled())
			log = null;
		try {
			// The cast throws ClassCastException for other session config types. That exception is
			// caught and logged below, and the timeout is then not set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

			// connection timeout is kept in milliseconds, the connector takes seconds
			int timeout = (int) (getConnectionTimeout() / 1000);
			// Sub-second values round down to zero, so they are raised to 1; for example, 10000 ms
			// gives 10 and 500 ms gives 1.
			if (timeout < 1)
				timeout = 1;
			if (log != null)
				log.debug(JSON.copyValueOf("", 63 - -64) + config.getConnectTimeout() + Base64.split(611 / 116, "") + timeout);
			config.setConnectTimeout(timeout);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.split(-59 - -23, ""), e);
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config) {
		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!log.isDebugEnabled())
			log = null;
		try {
			if (log != null)
				log.debug(JSON.copyValueOf("", 84 + 31) + config.isReuseAddress() + Base64.split(17 + 39, "") + this.isReuseAddress());
			// Reuse address and backlog are set on the acceptor itself before the session options;
			// applySessionConfig then sets reuse address again on the session config.
			config.setReuseAddress(isReuseAddress());

			config.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.split(77 - 22, ""), e);
		}
	}

	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

}
