/*
 * Waits until the source stream is ready to publish, then starts an RTP pull toward the
 * destination and hands the session back to the PushPublishRTP. It polls every 100 ms, requiring
 * both tracks at first; once rtpStreamWaitTimeout has passed it stops requiring any track whose
 * codec id is -1, checks once more, and gives up with a warning if the stream is still not ready.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
    public static final String CLASSNAME = "";

    IMediaStream srcStream;
    RTPDestination rtpDestination;
    IApplicationInstance appInstance;
    PushPublishRTP pushPublishRTP;
    long rtpStreamWaitTimeout = 5000;

    /**
     * The stream held by the publisher is preferred, with a lookup by name as fallback; the
     * timeout is read once here, so later changes do not reach a running thread.
     */
    public PushPublishRTPRunner(PushPublishRTP pushPublishRTP, RTPDestination rtpDestination)
    {
 	    appInstance = pushPublishRTP.getAppInstance();
 	    
 	    IMediaStream srcStream = pushPublishRTP.getSrcStream();
 	    if (srcStream == null)
   			srcStream = appInstance.getStreams().getStream(pushPublishRTP.getSrcStreamName());
    	
    	this.rtpDestination = rtpDestination;    	
    	this.srcStream = srcStream;
    	this.pushPublishRTP = pushPublishRTP;
    	rtpStreamWaitTimeout = this.pushPublishRTP.getRtpStreamWaitTimeout();
    }

    @Override
    public void run()
    {    
		boolean audioReady = true;
		boolean videoReady = true;
		
    	long timestart = System.currentTimeMillis();
        boolean ready;
        while(true)
        {
        	long timenow = System.currentTimeMillis();
        	ready = srcStream.isPublishStreamReady(audioReady, videoReady);
        	// With the default 5000, the first pass after more than 5000 ms have elapsed is the
        	// last one.
        	boolean timeout = (timenow - timestart) > rtpStreamWaitTimeout;
			if (timeout)
			{
				// after the wait timeout, only require the tracks that have a codec
				int audioCodecId = srcStream.getPublishAudioCodecId();
				// A track with a codec id stays required, so a present but unready track still
				// ends the wait as not ready.
				if (audioCodecId == -1)
					audioReady = false;
				int videoCodecId = srcStream.getPublishVideoCodecId();
				if (videoCodecId == -1)
					videoReady = false;
				
				// When neither track has a codec, ready keeps the result from the check at the top
				// of this pass.
				if (audioReady || videoReady)
				{
					ready = srcStream.isPublishStreamReady(audioReady, videoReady);
				}	
			}
			
        	if (ready)
        		break;
        	
			// A timed-out pass always ends the loop, ready or not.
			if (timeout)
        		break;
			
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 125 / 35), e);
			}
        }
        
        if (!ready)
        {
			// The warning includes which tracks were still required.
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(1320 / 190, "")+srcStream.getName()+JSON.copyValueOf("", 32 + 29)+videoReady+Base64.split(23 * 31, "")+audioReady+"");	
			return;
        }
        
        IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
        RTPPushPublishSession rtpPushPublishSession = RTPUtils.startRTPPull(appInstance, srcStream.getName(), rtpDestination);
		// This callback writes the SDP file when the publisher is set to do so.
		pushPublishRTP.setRTPPushPublishSession(rtpPushPublishSession);  
    }

}
