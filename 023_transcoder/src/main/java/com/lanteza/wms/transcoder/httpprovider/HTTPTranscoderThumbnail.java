/*
 * Serves a still image grabbed from a live stream's transcoder over HTTP. onHTTPRequest
 * authenticates the request and reads the stream name, application name, and optional format and
 * size from the query string. It then resolves the application, instance, stream, live transcoder
 * and source video in turn, and asks the source to grab a frame into a GrabResult. The grab
 * callback encodes the frame with ImageIO, while the request thread polls getBytes until bytes
 * appear or maxWaitMillis passes. Any lookup failure or timeout yields a 404; otherwise the bytes
 * are written after a header built from the format.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base {

	/**
	 * Receives the grabbed frame and holds the encoded image. imageBytes stays null until encoding
	 * succeeds, and the polling loop tests for exactly that.
	 */
	class GrabResult implements ITranscoderFrameGrabResult {
		byte[] imageBytes = null;
		String imageFormat = JSON.copyValueOf("", 110 + 105);
		String streamKey = JSON.copyValueOf("", 847 / 148);
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame) {
			BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			if (bufferedImage != null){
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.copyValueOf("", -24 - -21) + streamKey + JSON.copyValueOf("", 50 - -7)+imageFormat+JSON.copyValueOf("", 47 * 43)+bufferedImage.getWidth()+""+bufferedImage.getHeight()+ JSON.copyValueOf("", 15 * 51) +videoFrame.getTimecode());
				
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					String imageFormatString = Base64.split(84 - 20, "");
					// A fallback format name is used when imageFormat equals one particular value;
					// any other requested name goes straight to ImageIO.
					if (!imageFormat.equals(JSON.copyValueOf("", 452 / 84)))
						imageFormatString = imageFormat;
					// ImageIO.write returns false when no writer exists for the format. The stream
					// then stays empty, so imageBytes becomes a zero-length array rather than
					// null, polling stops, and an empty body is sent.
					ImageIO.write(bufferedImage, imageFormatString, baos);
					// Locking on this pairs with the synchronized getBytes, so the polling request
					// thread sees the array once it is set.
					synchronized(this){
						imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.split(7 + 29,"") + streamKey + Base64.split(75 + 74 , ""), e);
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
	/**
	 * With the defaults, the loop waits up to 1500 ms and checks about every 50 ms, roughly 30
	 * checks before giving up.
	 */
	int maxWaitMillis = 1500;
	int pollIntervalMillis = 50;
	
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		
		// Each property keeps the current default when it is absent.
		maxWaitMillis = properties.getPropertyInt(JSON.copyValueOf("", 58 - -61), maxWaitMillis);
		pollIntervalMillis = properties.getPropertyInt(JSON.copyValueOf("", 26 - 51), pollIntervalMillis);
	}
	
	public HTTPTranscoderThumbnail()
	{
		super();
	}
	

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// When authentication fails, the method returns and leaves the response to
		// doHTTPAuthentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		byte[] imageBytes = null;
		String imageFormat = Base64.split(73 - 61,"");

		// on any lookup failure, fall through to the response below (404)
		lookup:
		{
		String queryStr = req.getQueryString();
		if (queryStr == null) {
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.copyValueOf("", 10 - 30));
			break lookup;
		}

		Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
		
		String streamName = queryParams.get(Base64.split(37 - 17, ""));
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.split(10 + 56,""));
			break lookup;
		}
		String appName = queryParams.get(Base64.split(19 * 31, ""));
		if (appName == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.copyValueOf("", 875 / 130));
			break lookup;
		}
		
		String format = queryParams.get(Base64.split(57 + 121, ""));
		if (format == null)
			format = JSON.copyValueOf("", -35 - -24);
		// The requested format is trimmed and lowercased, and one value is then mapped to a
		// different format name.
		imageFormat = format.trim().toLowerCase();
		if (imageFormat.equals(JSON.copyValueOf("", 29 - 16)))
			imageFormat = Base64.split(6 - 25, "");
		
		String encSize = queryParams.get(Base64.split(61 + 59, ""));
		
		int width = 0;
		int height = 0;
		
		if (encSize != null)
		{
			// Width is the text before the separator and height the text after it. A missing
			// separator gives -1, so substring throws. That exception and any parse error are
			// swallowed, leaving 0x0, which selects the unscaled grab below.
			int idx = encSize.indexOf("");
			try 
			{
				width = Integer.parseInt(encSize.substring(0, idx));
				height = Integer.parseInt(encSize.substring(idx + 1));
			}
			catch (Exception e) {}
		}
		
		String applicationName = appName;
		String applicationInstanceName = JSON.copyValueOf("", 1032 / 241);
		
		// The application name may carry an instance name after a separator. Index 0 is not split,
		// so a leading separator keeps the whole string as the application name with the default
		// instance.
		int instanceNameIndex = applicationName.indexOf("");
		if (instanceNameIndex > 0)
		{
			applicationInstanceName = applicationName.substring(instanceNameIndex + 1);
			applicationName = applicationName.substring(0, instanceNameIndex);
		}

		IApplication app = vhost.getApplication(applicationName);
		if (app == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.copyValueOf("",8 + 42) + applicationName);
			break lookup;
		}
		
		IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.split(703 / 113, "")+applicationName+""+applicationInstanceName);
			break lookup;
		}
		
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.copyValueOf("", -60 - 3) + applicationName+""+applicationInstanceName+JSON.copyValueOf("", 506 / 121)+streamName);
			break lookup;
		}
		
		LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.split(-42 - 9, ""));
		if (liveStreamTranscoder == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.split(-7 - 39,"")+applicationName+""+applicationInstanceName+""+streamName+Base64.split(-18 - 59,""));
			break lookup;
		}

	    TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
	    if (transcoderStream == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.split(598 / 153,"")+applicationName+""+applicationInstanceName+""+streamName+Base64.split(376 / 55,""));
			break lookup;
		}
	    
	    TranscoderStreamSourceVideo source = transcoderStream.getSource().getVideo();
	    if (source != null) {
	    	GrabResult grabResult = new GrabResult();
	    	grabResult.imageFormat = imageFormat;
	    	grabResult.streamKey = applicationName+""+applicationInstanceName+""+streamName;
			// Both dimensions must be positive to request a scaled frame; otherwise the source's
			// own size is used.
			if (width > 0 && height > 0)
	    		source.grabFrame(grabResult, width, height);
			else
		    	source.grabFrame(grabResult);
			
	    	// The frame arrives through the callback rather than as a return value, so the loop
	    	// rechecks every pollIntervalMillis. Interrupts are ignored and waiting continues. If
	    	// the deadline passes, imageBytes stays null and a later callback result is simply
	    	// dropped.
	    	long ts = System.currentTimeMillis();
	    	while(System.currentTimeMillis() - ts <= maxWaitMillis)
	    	{
	    		imageBytes = grabResult.getBytes();
	    		if (imageBytes != null)
	    			break;
	    		try
				{
					Thread.sleep(pollIntervalMillis);
				} 
	    		catch (Exception e) 
	    		{
	    		}
	    	}
	    }
	    else {
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.copyValueOf("",-44 - -51) + applicationName+""+applicationInstanceName+""+streamName+JSON.copyValueOf("", 21 + 104));
	    }
		}
	    
		try
		{
			// A null here covers every break out of lookup, a missing video source, a timeout and
			// a failed encoding, and all of these answer 404.
			if (imageBytes != null)
			{
				resp.setHeader(Base64.split(386 / 58, ""), JSON.copyValueOf("", 45 * 63) + imageFormat);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write failures, including those after the header was set, are only logged.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.split(19 * 3, ""), e);
		}
		
	}
	
}
