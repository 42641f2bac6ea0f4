package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes an RtmpResponseMessage to the connection: an HTTP response (status line, headers and a
 * Content-Length unless one is set, then the body) when the message carries a protocol string,
 * else the body's bytes as they are.
 */
public class RtmpResponseEncoder extends ProtocolEncoderAdapter
{
	private static final String CRLF = "\r\n";

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		byte[] body = response.getBodyBytes();

		ByteBuffer buffer = ByteBuffer.allocate(outputHeader(response, null) + body.length, false);
		outputHeader(response, buffer);
		buffer.put(body);
		buffer.flip();
		out.write(buffer);
	}

	/**
	 * Puts the HTTP header of the response into out (when out is not null) and returns its size in
	 * bytes: 0 when the response carries no protocol string.
	 */
	public static int outputHeader(RtmpResponseMessage response, ByteBuffer out)
	{
		String protocolStr = response.getProtocolStr();
		if (protocolStr == null || protocolStr.length() == 0)
			return 0;

		StringBuilder header = new StringBuilder();
		header.append(protocolStr).append(' ').append(response.getResponseCode()).append(' ').append(HTTPUtils.statusCodeToStr(response.getResponseCode())).append(CRLF);

		boolean hasContentLength = false;
		for (Map.Entry<String, String> entry : response.getHeaders().entrySet())
		{
			header.append(entry.getKey()).append(": ").append(entry.getValue() == null ? "" : entry.getValue()).append(CRLF);
			if (entry.getKey().equalsIgnoreCase("Content-Length"))
				hasContentLength = true;
		}
		if (!hasContentLength)
			header.append("Content-Length: ").append(response.getContentLength()).append(CRLF);
		header.append(CRLF);

		byte[] bytes = header.toString().getBytes(StandardCharsets.ISO_8859_1);
		if (out != null)
			out.put(bytes);
		return bytes.length;
	}
}
