package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * A connection this server opens to another RTMP server (push publishing, live stream
 * repeating): the server is the client here, so the request and response state of IClient
 * carries the other direction.
 */
public interface INetConnection extends IClient
{
	public int getNetConnectionId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();

	public NetConnectionCallResults getCallResults();
	public void call(String name, INetConnectionCallResult result, Object... params);
	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectParams, Object... params);
	public void registerCallback(String name, INetConnectionCallback callback);
	public void handleCallback(RequestFunction function);

	public int ping(INetConnectionPingResult result);
	public void checkLastIdlePing();
	public long getLastIdlePingTime();

	public INetConnectionCallResult getHandshakeResult();
	public void setHandshakeResult(INetConnectionCallResult handshakeResult);
	public INetConnectionIdle getIdleHandler();
	public void setIdleHandler(INetConnectionIdle idleHandler);
	public INetConnectionPublisher getPublishHandler();
	public void setPublishHandler(INetConnectionPublisher publishHandler);

	public void packetComplete();
	public void close();
}
