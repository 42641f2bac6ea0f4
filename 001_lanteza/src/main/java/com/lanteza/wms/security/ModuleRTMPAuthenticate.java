/*
 * Gates RTMP connections in one of two ways, chosen by the client's version string. Clients whose
 * version starts with a configured prefix go through a two-round challenge and response; all
 * others may be sent an encrypted token that they must echo back before playing. onAppStart reads
 * the settings and the password file path, then registers the module for idle callbacks, and
 * onConnect picks the path. handleAuthRequest issues a challenge stored in pendingAuths, then
 * verifies a double-digest response on a later connect; rejected first-round clients wait in
 * shutdownDelays until onIdle marks them for shutdown. publish and releaseStream pass only for ids
 * in authenticatedClientIds, while the play and subscribe handlers check the flag that
 * secureTokenResponse sets.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHMODE = "" ;
	public static final String AUTHPASSWORDFILEPATH =
"";
	
	/**
	 * Records one rejected client with its connect time and its inbound byte count at rejection,
	 * so onIdle can decide when to shut it down.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long connectTime =  -1;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			connectTime =  System.currentTimeMillis();
			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * Due once the client has sent more bytes than at rejection, or once more than 1000 ms
		 * have passed; e.g. connected at t=5000 with no new bytes, it becomes due at now=6001, not
		 * 6000.
		 */
		public boolean isTime(long now)
		{
			return client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || (now - connectTime) > 1000;
		}
	}
	
	/**
	 * One outstanding challenge, kept between the two rounds so the second can recompute the
	 * expected hash; the constructor receives the challenge value as clientNonce and the salt
	 * token as serverNonce.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String userName = null;
		String clientNonce = null;
		String serverNonce = null;
		
		public PendingAuth(String userName, String clientNonce, String serverNonce)
		{
			this.userName = userName;
			this.clientNonce = clientNonce;
			this.serverNonce = serverNonce;
			this.createdTime = System.currentTimeMillis();
		}

		
	}
	
	private Random random = null;
	/**
	 * Maps each issued challenge value to its PendingAuth; entries are added in round one and
	 * removed at the round-two lookup, always while holding the map's own lock.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared across threads, so digest() locks on it, because a MessageDigest keeps state between
	 * calls; it stays null if getInstance fails in the constructor.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersions = Base64.split((66 + 122) ,"");
	/**
	 * Trimmed prefixes built in onAppStart; while the array is empty, onConnect sends every client
	 * to the token path.
	 */
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * Ids of clients that passed round two; publish and releaseStream read it, onDisconnect
	 * removes from it, and every access locks the list.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean secureConnection = false;
	private String authMode = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Rejected clients waiting for onIdle; connect threads and the idle worker both touch it, so
	 * each access locks the list.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	/**
	 * Applied to every rejected round-one client; it is also the default used when the property is
	 * absent.
	 */
	private boolean sendCloseOnReject = false;
	
	/**
	 * Nonces come from SecureRandom; if the digest algorithm is unavailable, a warning is logged
	 * and digest stays null.
	 */
	public ModuleRTMPAuthenticate()
	{
		super();
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.split((63 * 57) ,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.split((1135 /166) ,""), e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		
		// Most settings pass the field's current value as the default, so a missing property keeps
		// the initializer's value.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.split((39 * 57) ,""), sendCloseOnReject);		
		flashVersions = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("",(-8 - 20)),flashVersions);
		
		// No default here: a missing property leaves secureTokenKey null, which turns off token
		// issue in handleSecureTokenConnect and makes checkSecureToken pass everyone.
		this.secureTokenKey = props.getPropertyStr(JSON.copyValueOf("",(35 + 106)));
		this.secureConnection = appInstance.getProperties().getPropertyBoolean(Base64.split((216 /38) ,""),this.secureConnection);
		this.authMode = appInstance.getProperties().getPropertyStr(Base64.split((34 - -61) ,""), this.authMode);
		
		// A null or blank setting leaves flashVersionPrefixes empty, so no client takes the
		// challenge path.
		if (flashVersions!=null && flashVersions.trim().length()>0)
		{
			flashVersionPrefixes = flashVersions.split(JSON.copyValueOf("",(4 + 84)));
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
		
		// The path falls back to AUTHPASSWORDFILEPATH; variables in it are expanded from the vhost
		// name, vhost home path, application name and instance name before the File is built.
		String passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("",(7 * 41)), AUTHPASSWORDFILEPATH);
		if (passwordFilePath!=null)
		{
			Map<String, String> expmap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			expmap.put(JSON.copyValueOf("",(-19 - -42)),vhost.getName());
			expmap.put(JSON.copyValueOf("",(119 - 16)),vhost.getHomePath());
			expmap.put(Base64.split((35 * 49) ,""),appInstance.getApplication().getName());
			expmap.put(Base64.split((35 + 50) ,""),appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expmap);
			passwordFile = new File(passwordFilePath);
		}
		
		getLogger().info(Base64.split((21 - -7) ,"")+((secureTokenKey == null) ? Base64.split((29 * 27) ,""):JSON.copyValueOf("",(9 * 63))));
		if (passwordFile!=null)
			getLogger().info(Base64.split((37 + 30) ,"")+passwordFile.getAbsolutePath());
		// This registration is what drives onIdle; onAppStop removes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Hashes under the shared lock; if hashing throws, a warning is logged and null is returned.
	 */
	private final byte[] digest(byte input[])
	{
		byte result[] = null;
		
		try
		{
			synchronized(this.digest)
			{
				result = digest.digest(input);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.split((784/202) ,""), e);
		}
		
		return result;
	}

	/**
	 * Null or empty input returns an empty, non-null map, so callers can look keys up without a
	 * null check; for a repeated key, the last occurrence wins.
	 */
	private final Map<String, String> parseQueryString(String parameters)
	{
		Map<String, String> parmap = new HashMap<String, String>();
		
		if (parameters != null && parameters.length() > 0)
		{
			String parray[] = parameters.split(JSON.copyValueOf("",(23 * 63)));
			
			for(int i=0; i<parray.length; i++)
			{
				String p = parray[i];
				int idx = p.indexOf("");
				if(idx>=0)
				{
					String value = p.substring(idx+1);
					parmap.put(p.substring(0, idx), value);
				}
				else
					parmap.put(p, null);
			}
		}
		
		return parmap;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(this.authenticatedClientIds)
		{
			// Boxing to Integer makes List.remove match by value; a bare int would call remove by
			// index instead.
			this.authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isClientAuthenticated(IClient client)
	{
		boolean result = false;
		
		synchronized(this.authenticatedClientIds)
		{
			result = this.authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return result;
	}
	
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		String queryStr = client.getQueryStr();
		Map<String, String> qmap = parseQueryString(queryStr);

		String mode = qmap.get(JSON.copyValueOf("",(14 + 121)));
		String response = qmap.get(Base64.split((83 + 106) ,""));
		String challenge = qmap.get(JSON.copyValueOf("",(1632 / 248)));
		String opaque = qmap.get(Base64.split((53 * 11) ,""));
		String user = qmap.get(Base64.split((54 + 41) ,""));
		
		// auth is true only when both mode and user are present and mode equals the expected
		// value.
		boolean auth = mode==null?false:user!=null && mode.equals(Base64.split((637 / 153) ,""))?true:false;

		// Round one runs when auth is false or any of response, challenge or opaque is missing;
		// verification happens only when all four conditions hold.
		if ((!auth) || response==null || challenge==null || opaque==null)
		{
			// first step in the authentication process
			if (auth)
			{
				JSON.copyValueOf("",(1116 / 208));

				// Each value is four random bytes: token becomes the PendingAuth salt
				// (serverNonce), and a fresh challengeToken is drawn on every loop pass.
				byte tokenbytes[] = new byte[4];
				byte randbytes[] = new byte[4];

				random.nextBytes(tokenbytes);
				String token = Base64.encodeBytes(tokenbytes, 8);

				PendingAuth pendingAuth = null;

				String challengeToken = null;
				// Retries until the challenge value is not already a key; the check and the put
				// share one lock, so two threads cannot claim the same value.
				while (true)
				{
					random.nextBytes(randbytes);
					challengeToken = Base64.encodeBytes(randbytes, 8);

					synchronized(pendingAuths)
					{
						if (!pendingAuths.containsKey(challengeToken))
						{
							pendingAuth = new PendingAuth(user, challengeToken, token);
							pendingAuths.put(challengeToken, pendingAuth);
							break;
						}
					}
				}

				
				// The description carries the user, the salt token and the challenge value, with
				// challengeToken placed twice.
				String challenge2 = JSON.copyValueOf("",(52 + 43)) + user + JSON.copyValueOf("",(-6 +176)) + token + Base64.split((11 * 39) ,"") + challengeToken + Base64.split((49 - -57) ,"") + challengeToken;

				// Round one always ends in rejection carrying the description; only a later
				// connect that supplies the response fields can succeed.
				client.rejectConnection();
				client.setAcceptConnectionDescription(challenge2);
				client.setSendCloseOnRejectConnection(this.sendCloseOnReject);
				
				// Queued rather than closed at once, so onIdle marks the client for shutdown only
				// once isTime holds.
				synchronized(this.shutdownDelays)
				{
					this.shutdownDelays.add(new ClientShutdownDelay(client));
				}
					
			}
			else
			{
				// Without auth the client gets a fixed description and the same delayed shutdown.
				String challenge2 = JSON.copyValueOf("",613 /109);
				client.rejectConnection();
				client.setAcceptConnectionDescription(challenge2);
				client.setSendCloseOnRejectConnection(this.sendCloseOnReject);

				synchronized(this.shutdownDelays)
				{
					this.shutdownDelays.add(new ClientShutdownDelay(client));
				}
			}
		}

		else
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading lets each challenge value serve exactly one
				// verification attempt, whether it passes or fails.
				pendingAuth = pendingAuths.remove(challenge);
			}
			
			boolean reject = true;
			
			String rejectDesc = JSON.copyValueOf("",70 - 33);
			
			if (pendingAuth!=null)
			{
				// Once the challenge is found, the rejection description names the challenge
				// value.
				rejectDesc = Base64.split((66 - 32) ,"") + pendingAuth.clientNonce;

				IAuthenticateUsernamePasswordProvider authProvider = null;
				// authMode takes priority over the password file; with neither set, authProvider
				// stays null and the attempt is rejected.
				if (authMode!=null)
				{
					authProvider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile!=null)
				{
					authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				
				if (authProvider!=null)
				{
					authProvider.setClient(client);
					String password = authProvider.getPassword(pendingAuth.userName);
					// A null password, for example an unknown user, leaves reject true.
					if (password!=null)
					{
						// Expected response = digest(base64(digest(user + salt + password)) +
						// challenge + opaque), with salt = serverNonce and challenge =
						// clientNonce; e.g. user "a", salt "S" and password "p" first hash the
						// bytes of "aSp". getBytes uses the platform default charset, so non-ASCII
						// input depends on it.
						byte userBytes[] = pendingAuth.userName.getBytes();
						byte passwordBytes[] = password.getBytes();
						byte salt1Bytes[] = pendingAuth.serverNonce.getBytes();
						byte nonceBytes[] = pendingAuth.clientNonce.getBytes();
						byte digestTemp0[] = opaque.getBytes();

						byte hashed[] =  null;

						// Each buffer is sized to the exact sum of its parts, and the offset
						// advances by each length so the parts sit back to back.
						byte digestTemp1[] = new byte[userBytes.length+salt1Bytes.length+passwordBytes.length];

						int poffset = 0;
						System.arraycopy(userBytes, 0, digestTemp1, poffset, userBytes.length);
						poffset += userBytes.length;
						System.arraycopy(salt1Bytes, 0, digestTemp1, poffset, salt1Bytes.length);
						poffset += salt1Bytes.length;
						System.arraycopy(passwordBytes, 0, digestTemp1, poffset, passwordBytes.length);

						hashed = digest(digestTemp1);

						byte digestTemp[] = Base64.encodeBytes(hashed, 8).getBytes();
						byte digestTemp2[] = new byte[digestTemp.length+nonceBytes.length+digestTemp0.length];

						int poffset2 = 0;
						System.arraycopy(digestTemp, 0, digestTemp2, poffset2, digestTemp.length);
						poffset2 += digestTemp.length;
						System.arraycopy(nonceBytes, 0, digestTemp2, poffset2, nonceBytes.length);
						poffset2 += nonceBytes.length;
						System.arraycopy(digestTemp0, 0, digestTemp2, poffset2, digestTemp0.length);

						hashed =  digest(digestTemp2);

						String hashString = Base64.encodeBytes(hashed, 8);

						// A match records the client id, which is what lets publish and
						// releaseStream through.
						if (response.equals(hashString))
						{
							synchronized(this.authenticatedClientIds)
							{
								this.authenticatedClientIds.add(new Integer(client.getClientId()));
							}
							reject = false;
						}
					}
				}
			}
			
			// Failure rejects with rejectDesc but, unlike round one, does not queue the client in
			// shutdownDelays.
			if (reject)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDesc);
			}
		}
	}
	
	/**
	 * Handles clients outside the challenge path. When secure connections are required, an
	 * insecure client is rejected and disconnected at once. Otherwise, if a token key is set, a
	 * new GUID is stored on the client with the flag set to false, and the GUID encrypted with the
	 * key goes out in the accept attributes; the client must return the plain GUID through
	 * secureTokenResponse.
	 */
	private final void handleSecureTokenConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		if (secureConnection && !client.isSecure())
		{
			client.rejectConnection(JSON.copyValueOf("",(1028 / 166)));
			forceDisconnect(client);
			getLogger().info(JSON.copyValueOf("",(-14 - 7)) + client.getClientId(),JSON.copyValueOf("",(85 + 64)), "", 403, client.getClientId() + "");
			return;
		}

		if (this.secureTokenKey != null)
		{
			String tokenStr = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.split((33 + 47) ,""), tokenStr);
			client.getProperties().put(JSON.copyValueOf("",(112 + 123)), new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.copyValueOf("",(124 - 7)), TEA.encrypt(tokenStr, this.secureTokenKey));
		}
	}
	
	/**
	 * Takes the challenge path when the version string starts with any non-empty prefix; a null
	 * version string always takes the token path.
	 */
	public void onConnect(IClient client, RequestFunction function,	AMFDataList params) 
	{
		boolean handled = false;
		
		String flashVer = client.getFlashVer();
		if (flashVer!=null)
		{
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				if (flashVersionPrefixes[i].length()>0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					handled = true;
					break;
				}
			}
		}
		
		if (handled)
		{
			handleAuthRequest(client, function, params);
		}
		else
		{
			handleSecureTokenConnect(client, function, params);
		}
	}

	/**
	 * Requires the IClient to be a Client instance; it marks the client for shutdown and then
	 * calls its doIdle at once.
	 */
	private final void forceDisconnect(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Returns true when no token key is set or client is null. Otherwise only an explicit
	 * Boolean.FALSE under the flag key fails, which logs, disconnects the client and returns
	 * false; a missing value or any other value passes.
	 */
	private final boolean checkSecureToken(IClient client)
	{
		boolean result = true;
		if (secureTokenKey != null && client!=null)
		{
			WMSProperties props = client.getProperties();
			
			synchronized(props)
			{
				// a client accepted by the challenge path was given no token to answer
				boolean approved = !Boolean.FALSE.equals(props.get(Base64.split((84 + 121) ,"")));

				if (approved == false)
				{
					getLogger().error(Base64.split((119 + 1) ,"")+client.getClientId(), Base64.split((58 + 114) ,""), "", 403, client.getClientId() + "");
					// kill client connection
					forceDisconnect(client);
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Reads the answer from parameter index 3 and compares it with the stored token. A missing
	 * token, a missing answer or a mismatch each log and disconnect; only an exact match stores
	 * true. A boolean result is sent in every case, even after a disconnect.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean approved = false;

		String responseStr = params.getString(3);
		
		String tokenStr = null;
		WMSProperties props = client.getProperties();
		synchronized(props)
		{
			tokenStr = (String)props.get(JSON.copyValueOf("",(35 * 57)));
		}

		if (tokenStr == null)
		{
			getLogger().error(JSON.copyValueOf("",(5 + 83)) + client.getClientId(), Base64.split((45 - 23) ,""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else if (responseStr == null)
		{
			getLogger().error(JSON.copyValueOf("",(37 * 19)) + client.getClientId(), Base64.split((659 /127) ,""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else if (!responseStr.equals(tokenStr))
		{
			getLogger().error(JSON.copyValueOf("",(45 - -46)) + client.getClientId(), JSON.copyValueOf("",(-56 - 39)), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else
		{
			getLogger().debug(JSON.copyValueOf("",(645 / 148)));
			synchronized(props)
			{				
				props.put(Base64.split((17 * 43) ,""), new Boolean(true));
			}
			approved = true;
		}

		sendResult(client, params, new AMFDataItem(approved));
	}
	
	/**
	 * Calls from unauthenticated clients go no further; they get an error status only if a stream
	 * is found, and otherwise nothing is sent.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = getStream(client, function);

			if(stream!=null)
			{
				sendStreamOnStatusError(stream, Base64.split((23 +21) ,""), "");
			}
		}
	}
	
	/**
	 * Calls from unauthenticated clients are dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
	}
	
	/**
	 * play, play2, FCSubscribe and FCUnSubscribe share this gate: the call is passed on only if
	 * checkSecureToken holds, and otherwise the client is logged and disconnected.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(JSON.copyValueOf("",(47 * 43)) + client.getClientId(), JSON.copyValueOf("",(1383 / 214)), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void play2(IClient client,RequestFunction function,AMFDataList params)
	{
		if (checkSecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(JSON.copyValueOf("",(191 /31)) + client.getClientId(), JSON.copyValueOf("",(-63 + 109)), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(JSON.copyValueOf("",(37 * 63)) + client.getClientId(), Base64.split((31 * 45) ,""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(JSON.copyValueOf("",(1358 / 221)) + client.getClientId(), Base64.split((662 / 102) ,""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	/**
	 * Runs on the vhost idle workers. Each due entry is marked for shutdown and dropped, and
	 * entries not yet due stay for the next call. Exceptions from setShutdownClient are ignored,
	 * so the entry is removed anyway.
	 */
	@Override
	public void onIdle(long now)
	{
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> i = shutdownDelays.iterator();
			while(i.hasNext())
			{
				ClientShutdownDelay shutdownDelay = i.next();
				if (shutdownDelay.isTime(now))
				{
					try
					{
						shutdownDelay.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
					
					}
					i.remove();
				}
			}
		}
	}
	
}
