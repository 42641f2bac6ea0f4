package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String getRandomString(int length)
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	// the session protocol as a number: the protocols' names are hidden strings that no line of the code reads
	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		return String.valueOf(sessionProtocol);
	}

	// the session type of HTTPStreamerAdapterBase.determineSessionType as a number, as with the protocol
	public static String httpSessionTypeToName(int sessionType)
	{
		return String.valueOf(sessionType);
	}

	// the streamer adapter of the host port that handles the path, or null
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage message, HostPort hostPort, String path)
	{
		if (vhost == null || hostPort == null || path == null)
			return null;
		int qidx = path.indexOf('?');
		String pathInfo = qidx >= 0 ? path.substring(0, qidx) : path;
		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null)
			return null;
		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter != null && adapter.canHandle(pathInfo))
				return adapter;
		}
		return null;
	}

	// decodes a URL path: a '+' stays a '+'
	public static String urlDecode(String str)
	{
		if (str == null)
			return null;
		return urlDecodeParam(str.replace("+", "%2B"));
	}

	// decodes a query parameter: a '+' is a space
	public static String urlDecodeParam(String str)
	{
		if (str == null)
			return null;
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	// encodes a URL path part: a space becomes %20
	public static String urlEncode(String str)
	{
		String encoded = urlEncodeParam(str);
		return encoded == null ? null : encoded.replace("+", "%20");
	}

	public static String urlEncodeParam(String str)
	{
		if (str == null)
			return null;
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	// reads "name: value" (or "name=value") lines; empty lines and lines starting with '#' are skipped
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (keyFile == null || !keyFile.exists())
			return params;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				int sep = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				if (sep <= 0)
					continue;
				params.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile: " + keyFile, e);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return params;
	}

	// a key written in hex (an 0x prefix allowed) or else in base64; null if it is neither
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		if (keyStr == null)
			return null;
		String str = keyStr.trim();
		if (str.startsWith("0x") || str.startsWith("0X"))
			str = str.substring(2);
		if (str.length() > 0 && str.length() % 2 == 0 && str.matches("[0-9a-fA-F]+"))
		{
			byte[] bytes = new byte[str.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			return bytes;
		}
		try
		{
			return java.util.Base64.getDecoder().decode(str);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
