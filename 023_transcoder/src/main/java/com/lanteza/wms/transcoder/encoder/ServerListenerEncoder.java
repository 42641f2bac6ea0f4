/*
 * Runs a native VOD encoder session on a background thread that starts when the server
 * initializes. The listener holds one EncoderThread and starts it from onServerInit; the other
 * lifecycle callbacks do nothing. Inside the thread, initializeSession creates the native instance
 * and forwards its log statements to the server log. When the instance was created, it may answer
 * a license challenge, then sets the native library path and initializes the instance. run hands
 * control to the native encoder loop and then destroys the instance, but only when a nonzero
 * handle was obtained.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		private long sessionHandle = 0;					// session handle used by native interface
		private Map<String, String> contextLabels = new HashMap<String, String>();	// maps context index/type to context label
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();	// native handler for the VOD transcoder session
		
		/**
		 * Fetches log statements for the current session handle from the native side and sends
		 * each to the TranscoderSession logger by numeric level: 1 debug, 2 info, 3 warn, 4 error,
		 * 5 fatal. Any other level is not logged at all.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			nativeSession.getLogStatements(sessionHandle, logStatements);
			
		    if (logStatements.size() > 0 ){
			    WMSLogger l = WMSLoggerFactory.getLogger(TranscoderSession.class);
			    for (TranscoderLogStatement stmtT : logStatements)
			    {
					String contextName = JSON.copyValueOf("", 5 * 15);
					// A negative contextType means the statement has no context, so the prefix set
					// above is kept and no label lookup is done.
					if (stmtT.contextType >= 0) {
						contextName = JSON.copyValueOf("", 47 + 75);
						String key = null;
						// The key is the type and index joined as text, so type 2 with index 3
						// gives "23".
						key = stmtT.contextType + "" + stmtT.contextIndex;
						String name = null;
						// Reads the map under its own monitor, which pairs with any writer that
						// also synchronizes on contextLabels.
						synchronized(contextLabels)
		    			{
							name = contextLabels.get(key);
						}
						if (name != null)
							contextName += "" + name;
					}
					
			    	// Prepends a fixed prefix and replaces a placeholder inside the statement with
			    	// the context name built above, so the logged line carries the context label.
			    	stmtT.statement = Base64.split(990 / 206, "") + stmtT.statement.replace(Base64.split(55 * 39, ""), contextName);
			    	switch (stmtT.level) {
			    		case 1:
							l.debug(stmtT.statement);
			    			break;
			    		case 2:
			    			l.info(stmtT.statement);
			    			break;
			    		case 3:
			    			l.warn(stmtT.statement);
			    			break;
			    		case 4:
			    			l.error(stmtT.statement);
			    			break;
			    		case 5:
			    			l.fatal(stmtT.statement);
			    			break;
			    	}
			    }
		    }
		}
		
		private final void initializeSession()
		{
			try {
				sessionHandle = nativeSession.createInstance();
				// Logs are fetched before the zero check, so native messages about a failed
				// creation still reach the log.
				doNativeLogging();
				// A zero handle means creation failed; run tests the same field and skips the
				// encoder loop.
				if (sessionHandle == 0){
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.copyValueOf("", -38 - 53));
				} else {
					// The challenge step runs only when this string lookup succeeds; otherwise
					// setup goes straight to the library path and initInstance.
					if(RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),(String)MediaStreamBase.sinfo.get("")).indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(34 - -47,""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(147))  ) >= 0) {
						// answer the native license challenge
						TranscoderLongByReference webdata = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(sessionHandle, webdata);
						byte[] key = com.lanteza.util.BufferUtils.decodeHexString( RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte [] webdatab = com.lanteza.util.BufferUtils.longToByteArray((long) webdata.value);
						// The challenge value is handled as 8 bytes. Byte 3 picks where the XOR
						// starts in those 8 bytes, and byte 5 picks where it starts in the 16-byte
						// key. Both offsets are read before the loop, so later changes to those
						// bytes do not move them. With 16 rounds wrapping modulo 8, each challenge
						// byte is XORed twice: a challengeOffset of 10 starts at byte 2.
						int challengeOffset= webdatab[3] &0xff;
						int keyOffset= webdatab[5] &0xff;
						for(int i = 0;i<16;i++)
							webdatab[(challengeOffset+i)%8] = (byte) (webdatab[(challengeOffset+i)%8] ^  key[(keyOffset+i)%16]);
						nativeSession.setLicenseResponse(sessionHandle,com.lanteza.util.BufferUtils.byteArrayToLong(webdatab));
					}

					nativeSession.setNativeLibPath(sessionHandle, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(sessionHandle);
				}
			}
			catch (Exception e) {
				// Any setup exception is only logged. If createInstance had already returned a
				// nonzero handle, run still enters the encoder loop.
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.copyValueOf("", 225 / 40), e);
			}
		}
		
		@Override
		public void run()
		{
			initializeSession();
			if (sessionHandle != 0){
				// destroyInstance is called only after vodEncoderRun returns.
				nativeSession.vodEncoderRun(sessionHandle);
				nativeSession.destroyInstance(sessionHandle);
			}
		}
	}
	/**
	 * One thread per listener. Thread.start may be called only once, so a second onServerInit on
	 * the same listener would throw IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();
	

	public void onServerCreate(IServer arg0)
	{
	}

	public void onServerInit(IServer arg0)
	{
		encoderThread.start();
	}

	
	public void onServerShutdownStart(IServer arg0)
	{
	}

	public void onServerShutdownComplete(IServer arg0)
	{
		
	}

	@Override
	public void onServerConfigLoaded(IServer arg0) {
		
	}
}
