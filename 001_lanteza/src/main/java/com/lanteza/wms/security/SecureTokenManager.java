package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The secure tokens of one virtual host: the token templates, the tokens handed out and the
 * clients holding them, and the tokens validated for HTTP, RTSP and RTMP sessions by session id.
 */
public class SecureTokenManager
{
	private static final Map<IVHost, SecureTokenManager> instances = new WeakHashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<Integer, SecureToken> clientTokens = new HashMap<Integer, SecureToken>();
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	private SecureTokenManager()
	{
	}

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public void registerClient(IClient client, SecureToken secureToken)
	{
		synchronized (clientTokens)
		{
			clientTokens.put(client.getClientId(), secureToken);
		}
	}

	/**
	 * Frees the token the client holds. A token is presented once, so it leaves the token list too.
	 */
	public void unregisterClient(IClient client)
	{
		SecureToken secureToken = null;
		synchronized (clientTokens)
		{
			secureToken = clientTokens.remove(client.getClientId());
		}
		if (secureToken == null)
			return;

		secureToken.setClient(null);
		synchronized (tokenList)
		{
			tokenList.remove(secureToken.getTokenId());
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		synchronized (sessions)
		{
			sessions.put(sessionId, secureToken);
		}
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void removeSession(String sessionId)
	{
		synchronized (sessions)
		{
			sessions.remove(sessionId);
		}
	}
}
