package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

/**
 * An RTMP connection this server opens to another server. The connection runs through the
 * virtual host's NetConnectionConnection and NetConnectionSessionHandler; what is to be sent
 * (calls, pings) is queued on the response functions and goes out with the next service of the
 * session, what comes in is handed to the call results, the registered callbacks and the streams.
 */
public class NetConnection extends Client implements INetConnection
{
	private int netConnectionId = 0;
	private int clientId = -1;
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private long lastIdlePingTime = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		super(appInstance.getVHost(), -1);
		this.netConnectionId = netConnectionId;
		setAppInstance(appInstance);
	}

	public IoSession connect(String host, int port, boolean isSecure, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		return connect(host, port, isSecure, sslConfig, connectTimeout, handshakeResult, null);
	}

	/**
	 * Opens the connection; the handshake starts when the session opens and handshakeResult is
	 * called once it is done. Returns the session, or null where the connection failed.
	 */
	public IoSession connect(String host, int port, boolean isSecure, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult, String localAddress)
	{
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		setSSL(isSecure);
		setHandshake(0);
		NetConnectionConnection connection = ((VHost)getVHost()).getNetConnectionConnection();
		IoSession session = connection.connect(this, host, port, isSecure, sslConfig, connectTimeout, null, localAddress);
		setIoSession(session);
		return session;
	}

	public IoSession getSession()
	{
		return getIoSession();
	}

	public void close()
	{
		IoSession session = getIoSession();
		if (session != null)
			session.close();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	@Override
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		return getAppInstance().getStreams();
	}

	@Override
	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void call(String name, INetConnectionCallResult result, Object... params)
	{
		sendCall(name, 0, result, null, params);
	}

	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		sendCall(name, stream == null ? 0 : stream.getSrc(), result, null, params);
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectParams, Object... params)
	{
		sendCall("connect", 0, result, connectParams, params);
	}

	/**
	 * Queues a command: name, transaction id (that of the result handler, else 0), command object
	 * and arguments, for the stream src (0 for the connection).
	 */
	private void sendCall(String name, int src, INetConnectionCallResult result, AMFDataObj commandObj, Object[] params)
	{
		double index = 0;
		if (result != null)
			index = callResults.add(result);

		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(name, index);
		if (commandObj != null)
			response.setBody(2, commandObj);
		response.setRetAMFNumber(3);
		response.setSrc(src);
		response.setTimecode(0);
		AMFData[] data = AMFUtils.convertParams(params);
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
				response.addBody(data[i]);
		}
		getRespFunctions().add(response);
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized (callbacks)
		{
			callbacks.put(name, callback);
		}
	}

	/**
	 * A command the other server sends on the connection: handed to the callback registered
	 * under its name.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		String name = message.getString(0);
		INetConnectionCallback callback = null;
		synchronized (callbacks)
		{
			callback = callbacks.get(name);
		}
		if (callback != null)
			callback.onCallback(this, function, message);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: no callback: " + name);
	}

	/**
	 * Sends a ping (user control event 6) whose answer, or its timeout, goes to result.
	 */
	public int ping(INetConnectionPingResult result)
	{
		long now = System.currentTimeMillis();
		int pingId = (int)(now - getConnectTime());
		pingResults.add(now, pingId, result);

		byte[] message = new byte[6];
		BufferUtils.intToByteArray(6, message, 0, 2);
		BufferUtils.intToByteArray(pingId, message, 2, 4);
		ResponseFunction response = new ResponseFunction(this);
		response.setType(4);
		response.setRetAMFNumber(2);
		response.addBytes(message);
		getRespFunctions().add(response);
		return pingId;
	}

	@Override
	public void handlePingResult(int pingId, boolean pongReceived)
	{
		pingResults.handleResult(this, pingId, pongReceived);
	}

	@Override
	public void checkPingTimeout()
	{
		IoSession session = getIoSession();
		long bytesWaiting = (session == null ? 0 : IoSessionWriteTracker.getMessageBytesWaiting(session));
		if (bytesWaiting == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	@Override
	public void doIdle()
	{
		lastIdlePingTime = System.currentTimeMillis();
		super.doIdle();
	}

	/**
	 * Runs the idle handling where it is due and did not run: while data keeps coming the session
	 * does not go idle on its own.
	 */
	public void checkLastIdlePing()
	{
		if (idleHandler == null || getIoSession() == null)
			return;
		if ((System.currentTimeMillis() - lastIdlePingTime) >= getIdleFrequency())
			doIdle();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	@Override
	public void registerStream(IMediaStream stream)
	{
		super.registerStream(stream);
		synchronized (streams)
		{
			streams.add(stream);
		}
	}

	@Override
	public void unregisterStream(IMediaStream stream)
	{
		super.unregisterStream(stream);
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	/**
	 * The incoming data at hand is worked off: tells the streams it went to.
	 */
	public void packetComplete()
	{
		List<IMediaStream> list = null;
		synchronized (streams)
		{
			list = new ArrayList<IMediaStream>(streams);
		}
		if (targetStream != null && !list.contains(targetStream))
			list.add(targetStream);
		for (IMediaStream stream : list)
			stream.packetComplete();
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}
}
