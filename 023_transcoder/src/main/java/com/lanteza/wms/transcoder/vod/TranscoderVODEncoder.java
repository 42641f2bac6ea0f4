/*
 * Wraps one native transcoder instance, known by a handle, for video-on-demand encoding. The
 * constructor creates and sets up the native instance. encodeVideo and getVideoCodecConfig then
 * pass settings and packets to it, and after each native call doNativeLogging moves the native log
 * queue into the server logger. A running/active flag pair, guarded by lock, tracks the lifecycle,
 * and release hands the encoder back to its owning context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	/**
	 * running starts true and active starts false; every read and write of either flag happens
	 * under lock.
	 */
	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	/**
	 * A value of zero means native creation failed; both encode methods return -1 without calling
	 * native code unless this is positive.
	 */
	private long handle = 0;
	private TranscoderSessionNative session = new TranscoderSessionNative();
	
	/**
	 * Keys are the context type followed by the context index, joined as text; access is
	 * synchronized on the map itself.
	 */
	private Map<String, String> contexts = new HashMap<String, String>();
	private TranscoderVODContext context = null;
	
	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		initialize();
	}
	
	public void release()
	{
		context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
    	// Both flags are cleared in one locked step, so a reader never sees one changed without
    	// the other.
    	synchronized(lock)	
    	{
    		active = false;
    		running = false;
    	}
	}
	

	public boolean isRunning()
	{
		synchronized(lock)	
		{
			return running;
		}		
	}

	public boolean isActive()
	{
		synchronized(lock)	
		{
			return active;
		}
	}
	
	public void activate()	
	{
		synchronized(lock)	
		{
			active = true;
		}    
	}
	
	/**
	 * Each pending native statement gets a header, with a context name appended when contextType
	 * is non-negative and its key is found. A marker in the text is then replaced by that header,
	 * and the line is logged by level: 1 debug, 2 info, 3 warn, 4 error, 5 fatal; any other level
	 * is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		session.getLogStatements(handle, statements);
		if (statements.size() > 0)
		{
			WMSLogger contextLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : statements)
			{
				String contextHeader = Base64.split(45 * 3, "");
				if (statement.contextType >= 0)
				{
					contextHeader = JSON.copyValueOf("", 81 + 37);
					String contextName = null;
					// Plain concatenation can collide: type 2 with index 17 and type 21 with index
					// 7 both give "217".
					String contextKey = statement.contextType + "" + statement.contextIndex;
					
					synchronized(contexts)
					{
						contextName = contexts.get(contextKey);
					}
					
					if (contextName != null)
						contextHeader = contextHeader + "" + contextName;
				}
				
				statement.statement = JSON.copyValueOf("", 37 * 49) + statement.statement.replace(JSON.copyValueOf("", 447 / 104), contextHeader);
				switch (statement.level)
				{
					case 1:
						contextLogger.debug(statement.statement);
						break;
					case 2:
						contextLogger.info(statement.statement);
						break;
					case 3:
						contextLogger.warn(statement.statement);
						break;
					case 4:
						contextLogger.error(statement.statement);
						break;
					case 5:
						contextLogger.fatal(statement.statement);
				}
			}
		}
	}
	
	private final void initialize()
	{
		try
		{
			this.handle = session.createInstance();
			// Logs are drained right after creation, so native messages explaining a failed
			// creation are still reported.
			doNativeLogging();
			// A zero handle only logs a warning; the object stays usable, but its encode calls
			// return -1.
			if (this.handle == 0)
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.copyValueOf("", 18 - 5));
			else
			{
				String lseed=(String)MediaStreamBase.sinfo.get("");
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lseed).indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 55 * 5))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
				{
					TranscoderLongByReference vodTranscoder = new TranscoderLongByReference();
					session.getLicenseChallenge(handle, vodTranscoder);
					byte[] challengeBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] responseBytes = BufferUtils.longToByteArray(vodTranscoder.value);
					
					// mix the key bytes into the challenge value to build the license response
					int p2i=responseBytes[3]&0xff;
					int p2l=responseBytes[5]&0xff;
					int n;
					for(n=0;n<16;n++)
						responseBytes[(n+p2i)%8]^=challengeBytes[(n+p2l)%16];
	
					session.setLicenseResponse(handle, BufferUtils.byteArrayToLong(responseBytes));
				}
				
				// The library path is set before initInstance is called.
				session.setNativeLibPath(handle, Bootstrap.getNativeLibPath()); 
				session.initInstance(handle);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.copyValueOf("", 50 - 16), e);
		}
	}
	
	public void deactivate()	
	{
		synchronized(lock)	
		{
			active = false;
		}    
	}
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings transcoderSettings, List<TranscoderPacket> audioPackets, List<TranscoderPacket> videoPackets)
	{	
		// -1 also comes back when the native call throws; otherwise the native return value is
		// passed through unchanged.
		long ret = -1;
		if (handle <= 0)
			return ret;
		
		try
		{				
			// Audio packets are copied into an array, but video packets go to native code as the
			// list itself.
			ret = session.vodTranscoderTranscodeFrames(handle, transcoderSettings, audioPackets.toArray(new TranscoderPacket[audioPackets.size()]), videoPackets);
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.split(70 + 96, ""), e);
		}

		return ret;
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket configPacket)
    {
        long ret = -1;
        if (handle <= 0)
            return ret;
        
        try
        {
            ret = session.vodTranscoderGetCodecConfig(handle, transcoderSettings, configPacket);
            doNativeLogging();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.split(629 / 160, ""), e);
        }

        return ret;
    }
}
