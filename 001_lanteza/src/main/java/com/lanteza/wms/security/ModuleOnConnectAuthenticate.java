/*
 * Accepts or rejects each client at connect time by checking a username and password from the
 * connect parameters against a password provider. onAppStart must run first, because it sets both
 * fields from the application properties: a password file path, with variables expanded, and a
 * provider configuration. onConnect then picks a provider for each call, looks up the stored
 * password for the username and compares it byte by byte. The result decides whether the
 * connection is accepted or rejected.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	// EXAMPLE CONFIGURATION
	// Enable this module in Application.xml
	// <Module>
	// <Name>moduleOnConnectAuthenticate</Name>
	// <Description>onConnect wms.authenticate module.</Description>
	// <Class>com.lanteza.wms.security.ModuleOnConnectAuthenticate</Class>
	// </Module>
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * Set only when a password file path property was resolved; used only when providerConfig is
	 * null.
	 */
	private File passwordFile = null;

	private String providerConfig = null;
	
	public ModuleOnConnectAuthenticate()
	{
	}

	/**
	 * Reads the application properties: the password file path and the password provider configuration.
	 * If neither yields a password provider, all on connect authentication is declined.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getProperties();
		String passwordFileStr = properties.getPropertyStr(JSON.copyValueOf("", 32), AUTHPASSWORDFILEPATH);
		// The field's current value is passed as the default, so an absent property leaves it
		// unchanged (null on first start).
		providerConfig = properties.getPropertyStr(Base64.split(23, ""), providerConfig);

		if (passwordFileStr != null)
		{
			// Placeholders in the path are replaced with the vhost name, vhost home path,
			// application name and instance name before the File is built.
			Map<String, String> variableMap = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			variableMap.put(JSON.copyValueOf("", -40), vhost.getName());
			variableMap.put(Base64.split(-38, ""), vhost.getHomePath());
			variableMap.put(JSON.copyValueOf("", 1), appInstance.getApplication().getName());
			variableMap.put(Base64.split(25, ""), appInstance.getName());

			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, variableMap);
			passwordFile = new File(passwordFileStr);
		}

		if (passwordFile != null)
			getLogger().info(Base64.split(2115, "") + passwordFile.getAbsolutePath());
		
		if (providerConfig != null)
			getLogger().info(Base64.split(76, "") + providerConfig);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthenticated = false;
		String username = null;
		String passwordGot = null;

		try
		{
			// Username and password sit at indices 3 and 4, so fewer than five parameters leaves
			// isAuthenticated false and the client is rejected.
			if (params.size() > 4)
			{
				username = params.getString(3);
				passwordGot = params.getString(4);
				if (username != null && passwordGot != null)
				{
					IAuthenticateUsernamePasswordProvider passwordProvider = null;
					// The provider configuration takes precedence over the password file, and a
					// new provider is built from it on every connect, while the file provider
					// comes from the shared AuthenticationPasswordFiles instance.
					if (providerConfig != null)
					{
						passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerConfig);
					}
					else if (passwordFile != null)
					{
						passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
					}

					if (passwordProvider != null)
					{
						passwordProvider.setClient(client);
						String passwordReal = passwordProvider.getPassword(username);
						// Both sides are encoded as UTF-8 and compared with MessageDigest.isEqual,
						// whose timing does not depend on where the bytes differ; an unknown user
						// yields null and fails.
						if (passwordReal != null && MessageDigest.isEqual(passwordReal.getBytes(StandardCharsets.UTF_8), passwordGot.getBytes(StandardCharsets.UTF_8)))
						{
							isAuthenticated = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during lookup counts as a failed login rather than propagating.
			getLogger().error(JSON.copyValueOf("", 2501), e);
			isAuthenticated = false;
		}

		if (!isAuthenticated)
		{
			// Username may still be null here when too few parameters were sent.
			client.rejectConnection(JSON.copyValueOf("", 24) + client.getClientId() + JSON.copyValueOf("", 142) + username);
		}
		else
		{
			client.acceptConnection();
		}
	}
}
