/*
 * Drives one outbound RTMP connection per call: first the client side of the handshake, then
 * decoding incoming messages and writing queued responses and published media. The connection's
 * handshake counter holds the state. At 0 the opening bytes are sent, at 1 the server's reply is
 * awaited, and any other value handles message traffic. Handshake bytes that arrive in pieces are
 * kept as left-over data on the connection, and readPayload joins them until enough has arrived.
 * Each call also sets the output stream's protocol and session from the connection, so output is
 * framed the way the handshake settled it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection inc, RtmpRequestMessage request, RtmpResponseMessage response)
	{

		try
		{
			int handshake = inc.getHandshake();

			// State 0: nothing has been sent yet, so the client's opening bytes are written and
			// the request body is not read at all.
			if (handshake == 0)
			{
				OutputStream output = response.getOutputStream();
				// RTMP
				byte[] clientHandshake = new byte[1537];
				// The first byte is the RTMP version 3. The remaining 1536 bytes come from one of
				// two stored handshake tables, chosen by whether the server initiates WOWZ
				// connections.
				clientHandshake[0] = 3;

				IServer server = Server.getInstance();
				if (((Server) server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.copyValueOf("", 83 + 52) + server.isInitiateWOWZConnections());

                if(server.isInitiateWOWZConnections())
                	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
                else
                	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
                
                output.write(clientHandshake);

				inc.setHandshake(1);
				return;
			}

			int bytesAvailable = request.getContentLength();
			int bodyOffset = request.getHeaderLength();
			ByteBuffer input = request.getBody();
			
			NetConnection netConnection = (NetConnection)inc;
			// Counted before the state checks, so handshake bytes also add to the inbound total
			// that later drives acknowledgements.
			netConnection.incrementTotalInBytes(bytesAvailable);

			byte[] data = null;

			if (handshake == 1)
			{
				if (bytesAvailable == 0)
					return;

				data = readPayload(inc, input, bodyOffset, bytesAvailable);

				// A complete server reply is 1 + 1536 + 1536 = 3073 bytes (version byte plus two
				// 1536-byte blocks). With less, the bytes are stored and the next call appends to
				// them, e.g. 2000 now and 1073 on the next packet.
				if (data.length < 3073)
				{
					inc.setLeftOverData(data, 0, data.length);
					return;
				}

				OutputStream output = response.getOutputStream();
				// Read from offset 1, past the version byte. A value of 1 or more switches both
				// the connection and the output stream to protocol 4 with a new WOWZ session
				// before the reply is written.
				int wowzServerVersion = WOWZUtils.getWOWZServerVersion(data, 1);

				if (((Server) Server.getInstance()).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.split(18 + 10, "")+wowzServerVersion);

				if (wowzServerVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzServerVersion,0);
					inc.setProtocol(4);
					inc.setWowzSession(wowzSession);
					
					IFasterByteArrayOutputStream.setProtocol(output, 4);
					IFasterByteArrayOutputStream.setWOWZSession(output, wowzSession);

					output.write(RequestConnectHandshake.generateWOWZClientHandshake(data, 1));
				}
				else
				{
					output.write(RequestConnectHandshake.generateClientHandshake(data, 1));
				}
				
				inc.setHandshake(2);
				// Zeroing the count skips message processing for this packet, which is required
				// because readPayload has already released input.
				bytesAvailable = 0;
				// The handshake callback is told of completion with null request arguments.
				INetConnectionCallResult handshakeResult = inc.getHandshakeResult();
				if(handshakeResult != null)
					handshakeResult.onResult(inc,null,null);
			}

			if (bytesAvailable > 0)
			{
				inc.setLastValidateTime(System.currentTimeMillis());

				List reqFunctionList = new ArrayList();

				NetConnectionProcessData.processNextRequest(inc, input, bodyOffset, bytesAvailable, reqFunctionList);

				if (reqFunctionList.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.copyValueOf("", -13 - -10) + reqFunctionList.size());

				inc.packetComplete();

				inc.checkPingTimeout();

				inc.checkLastIdlePing();

				long bytesReceived = inc.getTotalInBytes();

				// When the inbound total passes the next threshold, an RTMP acknowledgement
				// (message type 3) carrying the total as 4 bytes is queued, and the threshold is
				// advanced before queuing.
				if (bytesReceived > inc.getNextConfirmBytesReceived())
				{
					inc.incrementNextConfirmBytesReceived();
					long confirmBytes = bytesReceived;
					byte[] longBytes = BufferUtils.longToByteArray(confirmBytes, 4);
					ResponseFunction respFunction = new ResponseFunction(inc);
					respFunction.setType(3);
					respFunction.setRetAMFNumber(2);
					respFunction.addBytes(longBytes);
					inc.getRespFunctions().add(respFunction);
				}

				inc.setLastValidateTime(System.currentTimeMillis());
			}

			int outBytesAvailable = 0;

			OutputStream output = response.getOutputStream();
			// Set on every call because the handshake may have switched the connection to protocol
			// 4 after earlier output was configured.
			IFasterByteArrayOutputStream.setProtocol(output, inc.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(output, inc.getWowzSession());

			ResponseFunctions respFunctions = inc.getRespFunctions();
			// Pending responses, including any acknowledgement queued above, are written in chunks
			// of the connection's send chunk size.
			if (respFunctions.isPending())
				outBytesAvailable += respFunctions.output(output, inc.getSendChunkSize());

			INetConnectionPublisher publisher = inc.getPublishHandler();
			if (publisher != null)
			{
				long[] statsx = new long[8];
				// Bytes the publisher writes are counted both as media output and in the total
				// output.
				int outBytesAvail = publisher.play(inc, output, statsx);
				outBytesAvailable += outBytesAvail;
				netConnection.incrementMediaOutBytes(outBytesAvail,1L);
			}
			netConnection.incrementTotalOutBytes(outBytesAvailable);
		}
		catch (Exception e)
		{
			// Every failure is logged and swallowed, so the caller never sees an exception, and
			// any handshake state already changed stays changed.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.copyValueOf("", 41 * 37), e);
		}

	}

	/**
	 * Joins any stored left-over bytes with this request's body, left-over first, and clears the
	 * stored copy so it is used only once. The body is read from bodyOffset and the buffer is then
	 * released, so callers must not read input afterwards.
	 */
	private static byte[] readPayload(INetConnection inc, ByteBuffer input, int bodyOffset, int bytesAvailable)
	{
		byte[] data = null;
		byte[] leftOver = inc.getLeftOverData();
		inc.clearLeftOverData();
		if (leftOver != null)
		{
			data = new byte[bytesAvailable + leftOver.length];
			System.arraycopy(leftOver, 0, data, 0, leftOver.length);
			input.position(bodyOffset);
			input.get(data, leftOver.length, bytesAvailable);
		}
		else
		{
			data = new byte[bytesAvailable];
			input.position(bodyOffset);
			input.get(data);
		}

		input.release();

		return data;
	}

}
