package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers the server's SSL contexts are made with: those of the platform's default trust store.
 */
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
