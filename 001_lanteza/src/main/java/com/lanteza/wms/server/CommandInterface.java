/*
 * Handles request messages on a MINA connection: each message is optionally authenticated,
 * dispatched by a query parameter to a command from the server's command handler, and answered on
 * the same session. Authentication joins the method, path, protocol, date header, content length
 * and admin GUID, hashes them, and compares the hex result with a header token. The same hash and
 * GUID derive a key that decrypts the request body and later encrypts the response body. The date
 * tolerance and the validation switch are read from server properties once, in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class CommandInterface extends IoHandlerAdapter 
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	
	/**
	 * Default allowed gap, in milliseconds, between the request's date header and the local clock.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer	server = null; 
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean validateRequests = true;
	/**
	 * FastDateFormat is thread-safe, so this single instance serves every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.copyValueOf("", 47*61), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();	
		// The current field values are passed as defaults, so the fields keep 60000 ms and
		// validation on unless the properties supply other values.
		messageDateTolerance = props.getPropertyInt(JSON.copyValueOf("", 50+8), messageDateTolerance);
		validateRequests = props.getPropertyBoolean(Base64.split(898/171, ""), validateRequests);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		IoSessionWriteTracker.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000);
	}

	public void sessionClosed(IoSession session) throws Exception 
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	
	public String getHTTPDate()
	{
		return this.dateFormat.format(new Date())+JSON.copyValueOf("", 432/91);
	}
	
	/**
	 * Digests the admin GUID concatenated directly with the hex request hash and keeps the first
	 * 16 bytes as the cipher key. Returns null, after logging, if the digest cannot be computed.
	 */
	private static byte[] deriveKey(String _serverGuid, String _hash)
	{
		byte[] decodedKey = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.copyValueOf("", 741/125));
			byte[] hashMd5 = md.digest((_serverGuid+""+_hash).getBytes(JSON.copyValueOf("", 51*45)));
			if (hashMd5 != null)
			{
				decodedKey = new byte[16];
				System.arraycopy(hashMd5, 0, decodedKey, 0, decodedKey.length);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.split(57*27, ""), e);
		}
		return decodedKey;
	}

	/**
	 * Returns the hex form of the digest, or null on failure. isAuthorized compares it character
	 * for character with the header token, so its letter case must match what clients send.
	 */
	private static String hexDigest(String str)
	{
		String hashMD5Hex = null;
		byte[] hashMD5 = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.copyValueOf("", 192/32));
			hashMD5 = md.digest(str.getBytes(Base64.split(41*43, "")));
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", -13 - -41), e);
		}
		if (hashMD5 != null)
			hashMD5Hex = BufferUtils.encodeHexString(hashMD5);
		return hashMD5Hex;
	}

	/**
	 * A new SimpleDateFormat is built per call because that class is not thread-safe.
	 */
	public static String httpDate()
	{
		SimpleDateFormat df = new SimpleDateFormat(JSON.copyValueOf("", 70+77),Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(Base64.split(50-16, "")));
		return df.format(new Date())+JSON.copyValueOf("", -56-33);
	}

	/**
	 * Returns null, after logging, when the text does not parse; isAuthorized then rejects the
	 * request.
	 */
	public static Date parseHTTPDate(String httpDate)
	{
		Date ret = null;
		SimpleDateFormat df = new SimpleDateFormat(JSON.copyValueOf("", 17*49),Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(JSON.copyValueOf("", 126-64)));
		try
		{
			ret = df.parse(httpDate);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", 49-6)+httpDate+Base64.split(18 - -34, ""), e);
		}
		return ret;
	}

	/**
	 * Keys the cipher directly with the derived bytes. Any failure, such as bad padding or a wrong
	 * key, is logged and yields null.
	 */
	private static byte[] decryptBody(byte[] _keyb, byte[] body_r)
	{
		byte[] decodedBody = null;

		try
		{
			SecretKeySpec skeyspec = new SecretKeySpec(_keyb, JSON.copyValueOf("", 23-3));
			Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 43*55));
			cipher.init(Cipher.DECRYPT_MODE, skeyspec);
			byte[] decrypted = cipher.doFinal(body_r);
			decodedBody = decrypted;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", -51-30), e);
		}

		return decodedBody;
	}

	private static byte[] encryptBody(byte[] _keyb, byte[] body_r)
	{
		byte[] encodedBody = null;

		try
		{
			SecretKeySpec skeyspec = new SecretKeySpec(_keyb, JSON.copyValueOf("", 519/81));
			Cipher cipher = Cipher.getInstance(Base64.split(63*23, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
			byte[] encrypted = cipher.doFinal(body_r);
			encodedBody = encrypted;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.split(138/41, ""), e);
		}

		return encodedBody;
	}

	/**
	 * Each nested check needs the previous value to be present. Any missing value, exception or
	 * mismatch leaves authorized false.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		boolean authorized = false;
		try
		{
			String _serverGuid = ((Server)this.server).getAdminGUID();
			if (_serverGuid != null)
			{
				String _method = req.getMethod();
				if (_method != null)
				{
					String _uri = req.getPath();
					if (_uri != null)
					{
						String _protocol = req.getProtocolStr();
						if (_protocol != null)
						{
							String _httpDate = req.getHeader(JSON.copyValueOf("", 1373/201));
							if (_httpDate != null)
							{
								long _bodySize = req.getContentLength();
								boolean canPass = true;
								Date currentDate = new Date();
								Date msgDate = parseHTTPDate(_httpDate);
								if (msgDate != null)
								{
									long dateDiff = Math.abs(currentDate.getTime() - msgDate.getTime());
									// A tolerance of zero or less turns the age check off. With
									// 60000, a date 61000 ms away from now, in either direction,
									// fails.
									if (messageDateTolerance > 0 && dateDiff > messageDateTolerance)
									{
										canPass = false;
									}
									if (canPass)
									{
										String reqToHash = _method+(char)10+_uri+(char)10+_protocol+(char)10+_httpDate+(char)10+_bodySize+(char)10+_serverGuid;
										String _hashed = hexDigest(reqToHash);
										byte[] _keyb = deriveKey(_serverGuid, _hashed);
										// The key is set on the response before the header check,
										// so from this point on messageReceived encrypts any
										// response body, even if authorization then fails.
										if (res != null)
											res.setEncryptionKey(_keyb);

										String _authHeader = req.getHeader(Base64.split(1290/221, ""));
										if (_authHeader != null)
										{
											_authHeader = _authHeader.trim();

											// The value is split on single spaces and only the
											// second token is compared. A one-token value, or two
											// spaces between tokens, leaves an empty or missing
											// second token and fails.
											String[] _authHeaderVal = _authHeader.split(" ");
											if (_authHeaderVal != null && _authHeaderVal.length >= 2)
											{
												if (_authHeaderVal[1].equals(_hashed))
												{
													boolean bodyOK = true;
													// Only a positive content length requires a
													// decryptable body. On success the request body is
													// replaced by the plaintext before any command sees
													// it.
													if (_bodySize > 0)
													{
														bodyOK = false;
														if (_keyb != null)
														{
															byte[] body_r = req.getBody();
															if (body_r != null)
															{
																byte[] decodedBody = decryptBody(_keyb, body_r);
																if (decodedBody != null)
																{
																	req.setBody(decodedBody);
																	bodyOK = true;
																}
															}
														}
													}
													if (bodyOK)
													{
														authorized = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.split(-6 - -39, ""), e);
		}
		return authorized;
	}

	public void messageReceived(IoSession session, Object message) 
	{
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		CommandInterfaceRequestMessage req = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage res = null;

		req.setIoSession(session);
		res = new CommandInterfaceResponseMessage();

		// With validation off, every request passes and no key is ever set, so responses go out
		// unencrypted.
		boolean isAuthenticated = true;
		if (this.validateRequests)
			isAuthenticated = isAuthorized(req, res);
		if (!isAuthenticated)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 116+111));
			// Authentication failures answer 404, the same code as a missing or unknown command.
			res.setResponseCode(404);
		} 
		else 
		{
			String queryFn = req.getQueryParam(JSON.copyValueOf("", 78+87));
			if (queryFn == null) 
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.split(114-68, ""));
				res.setResponseCode(404);
			}
			else
			{
				// The name is lower-cased before lookup, so commands must be registered under
				// lower-case names to be reached from here.
				String queryFnLC = queryFn.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(queryFnLC, req);
				
				if (command == null) 
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 33+5)+queryFnLC);
					res.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(req, res);
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.split(30-50, ""), e);
						// A command exception is logged and becomes a 500 response rather than
						// closing the session.
						res.setResponseCode(500);
					}
				}
			}
			
		}
		
		// The body is encrypted only when both a body and a key exist. If encryption fails, the
		// plain body is sent unchanged.
		if (res != null)
		{
			byte[] body = res.getBody();
			byte[] key = res.getEncryptionKey();
			if (body != null && key != null)
			{
				byte[] bodyEnc = encryptBody(key, body);
				if (bodyEnc != null)
					res.setBody(bodyEnc);
			}
		
			try
			{
				session.write(res);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.split(465/120, ""), e);
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		// Any exception on the session closes the connection.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}
	
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}

}
