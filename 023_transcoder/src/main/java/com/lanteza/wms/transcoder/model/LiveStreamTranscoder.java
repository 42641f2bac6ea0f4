package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/// \class LiveStreamTranscoder
/// \ingroup WowzaTranscoders	
/// \brief The live stream transcoder class.
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	private TranscoderSession transcodingSession = new TranscoderSession();

	private TranscoderStream transcodingStream = new TranscoderStream();

	private int videoDecodingBuffers = 2;

	private int videoEncodingBuffers = 2;

	private int audioDecodingBuffers = 1;

	private int audioEncodingBuffers = 2;

	private long streamNameGroupDelayStartTimeout = 5000;

	private boolean sortPackets = true;

	private int sortBufferSize = 750;

	private int sortFlushInterval = 75;

	private String templateName = null;

	private String templateDir = null;
	
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	private double sourceStreamFrameRate = 29.97;
	
	private double sourceStreamMaxFrameRate = 80;

	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private IMediaStream stream = null;
	
	private boolean addTranscoderInfoToOnMetadata = true;
	
	private boolean extractSEIDataFromDecodedStream = true;
	
	private int transcoderType = 1;
	
	/// \brief The live stream transcoder class constructor.
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String keyStr = (String)MediaStreamBase.sinfo.get("");
			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),keyStr);
			
			if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 29-4))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	
			if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", -22-44))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/// \brief Static method to check whether the transcoder appears to be available on this platform.
    /// \return a boolean indicating if the transcoder appears to be available. 
 	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/// \brief 	Static method to check whether the transcoder appears to be available on this platform.
    /// \param logWhenNotAvailable This flag indicates whether to log when a transcoder is not available.
    /// \return a boolean indicating if the transcoder appears to be available. 	
	public static boolean isTranscoderAvailable(boolean logWhenNotAvailable)
	{
		boolean isNativeLibraryAvailable = false;
		
		String correctOSArch = System.getProperty(JSON.copyValueOf("", 207/37));
		
		String expectedOSArch = System.getProperty(Base64.split(-58-1, ""));
		if (expectedOSArch == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				expectedOSArch = Base64.split(125+40, "");
			else if (SystemUtils.IS_OS_LINUX) 
				expectedOSArch = Base64.split(41*7, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				expectedOSArch = Base64.split(590/158, "");
		}
		
		if
		(
				correctOSArch != null && expectedOSArch != null && 
				(expectedOSArch.equals(Base64.split(-35-(-31), "")) || expectedOSArch.equals(Base64.split(61*59, ""))) && 
				correctOSArch.equals(JSON.copyValueOf("", 461/101))
		)
		{
			isNativeLibraryAvailable = true;
		}
		
		if (logWhenNotAvailable && !isNativeLibraryAvailable)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(JSON.copyValueOf("", 180/39) + expectedOSArch + JSON.copyValueOf("", 37*13) + correctOSArch);
		}
		
		return isNativeLibraryAvailable;
	}
	
	/// \brief Called to initialize a transcoder process based on a application instance and a live stream transcoder item.
    /// \param streamName This string specifies the name of the stream to transcode.
    /// \param stream This parameter specifies which IMediaStream in which to transcode. 
 	/// \param transcodeType This string specifies the type of default name to create.
	/// \param appInstance This parameter specifies which application instance on which to setup the transcoder.
	/// \param lstItem This parameter specifies what item to configure the transcoder on.
	@Override
	public void init(String streamName, IMediaStream stream, String transcodeType, IApplicationInstance appInstance, LiveStreamTranscoderItem lstItem)
	{
		notifyInitStart(streamName, transcodeType, appInstance, lstItem);
		
		super.init(streamName, stream, transcodeType, appInstance, lstItem);
		
		this.stream = stream;
		
		LiveStreamTranscoderApplicationContext appCfg = appInstance.getTranscoderApplicationContext();
		templateName = appCfg.getTemplateName();
		templateDir = appCfg.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
        Map<String,String> enhashMap = new HashMap<String,String>();
		enhashMap.put(JSON.copyValueOf("", 126-95), vhost.getName());
		enhashMap.put(Base64.split(59*53, ""), vhost.getHomePath());
		enhashMap.put(JSON.copyValueOf("", 92-75), appInstance.getApplication().getName());
		enhashMap.put(JSON.copyValueOf("", 73-23), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, enhashMap);
		
		notifyInitBeforeLoadTemplate();
		String[] templateList = templateName.split("");
		for (int i=0;i<templateList.length;i++)
		{
			
			String fileName = templateList[i].trim();
			
			if (fileName.length() <= 0)
				continue;
			
			fileName = fileName.replace(JSON.copyValueOf("", 65+48), streamName);
			
			String url = null;
			if (url == null)
			{
				if (fileName.indexOf(JSON.copyValueOf("", 9-19)) >= 0)
				{
					url = fileName;
				}
				else
				{
					String fname = templateDir + ""+fileName;
					if (new File(fname).exists())
					{
						url = URLUtils.pathToFileURL(fname);
					}
				}
			}
			
			// fall back to the configuration server, if one is set
			if (url == null)
			{
				String cbURL = Bootstrap.getConfigURL();
				
				if (cbURL != null)
				{
					String appName = appInstance.getApplication().getName();
					String url2 = URLUtils.appendParamsToUrl(cbURL, Base64.split(43*51, "")+URLUtils.encodeValue(vhost.getName())+Base64.split(-33-(-53), "")+URLUtils.encodeValue(JSON.copyValueOf("", -23-(-56)))+JSON.copyValueOf("", 3*43)+URLUtils.encodeValue(appName)+Base64.split(-54-(-35), "")+URLUtils.encodeValue(fileName));
					if (TranscoderStreamUtils.doesTemplateExist(url2))
					{
						url = URLUtils.appendParamsToUrl(cbURL, Base64.split(-4-(-5), "")+URLUtils.encodeValue(vhost.getName())+Base64.split((796)/(232), "")+URLUtils.encodeValue(Base64.split(35*9, ""))+Base64.split(35+66, "")+URLUtils.encodeValue(appName)+JSON.copyValueOf("", 49-29)+URLUtils.encodeValue(fileName));
					}
				}
			}
			
			if (url != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.split(41+75, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 16+10)+url);
				if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, url))
					break;
			}
		}
		notifyInitAfterLoadTemplate();
		
        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.split(44-(-7), "")+appInstance.getContextStr()+""+streamName+Base64.split(38+59, "")+transcodingStream.toString());
		}

		videoDecodingBuffers = super.properties.getPropertyInt(Base64.split((744)/(133), ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.split(-35-(-3), ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.split(37*55, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.copyValueOf("", 43-30), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(Base64.split(878/227, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.split(78-25, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(JSON.copyValueOf("", -59-(-22)), sortFlushInterval);

		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.copyValueOf("", 50+97), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.split(63*29, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.copyValueOf("", 11*49), sourceStreamMaxFrameRate);
		
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.split(-46-17, ""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.split(3*33, ""), extractSEIDataFromDecodedStream);
		
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}

    /// \brief 	This method returns a boolean indicating if the transcoder template was loaded.
    /// \return a boolean indicating whether or not the template was loaded.
	 public boolean isTemplateLoaded()
     {
           return !transcodingStream.isEmpty();
     }
	
    public String getContextStr()
    {
    	return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
    }
    
    /// \brief Returns the decoder implementation for the given audio codec, defaulting to the template's source setting.
    /// \param wowzaRtmpCodecType This integer specifies the RTMP audio codec type.
    /// \return an integer indicating the decoder implementation to use.
	public int getDecoderAudioImplementation(int wowzaRtmpCodecType)
	{
		int defaultImp = 0;
		int srcImp = transcodingStream.getSource().getAudio().getImplementation();
		String codecTypeStr = Base64.split((654)/(209), "") + FLVUtils.audioCodecToString(wowzaRtmpCodecType) + JSON.copyValueOf("", (1538)/(245));
		return super.properties.getPropertyInt(codecTypeStr, srcImp);
	}

    /// \brief 	Returns the decoder implementation for the given video codec, defaulting to the template's source setting.
    /// \param wowzaRtmpCodecType This integer specifies the RTMP video codec type.
    /// \return an integer indicating the decoder implementation to use.
	public int getDecoderVideoImplementation(int wowzaRtmpCodecType)
	{
		int defaultImp = 0;
		int srcImp = transcodingStream.getSource().getVideo().getImplementation();
		String codecTypeStr = JSON.copyValueOf("", 43*39)+FLVUtils.videoCodecToString(wowzaRtmpCodecType)+Base64.split(7*25, "");
		return super.properties.getPropertyInt(codecTypeStr, srcImp);
	}
	
    /// \brief 	This method gets the transcoder session in which this transcoder manages. 
    /// \return a TranscoderSession instance.
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

    /// \brief This method gets the transcoding stream in which this transcoder manages.
    /// \return a TranscoderStream instance.
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

    /// \brief This method is called to process a packet comming in from the source stream of the stream being transcoded.
    /// \param stream This parameter specifies which IMediaStream in which to process the packet.
    /// \param packet This parameter specifies which AMFPacket in which to process.
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/// \brief This method is called when the onMetadata is captured and parsed for a stream that needs to be transcoded.
    /// \param stream This parameter specifies which IMediaStream to process
    /// \param packet This parameter specifies which AMFPacket in which to process.
    /// \param ts This long value specifies the timestamp that was returned.
    /// \param isTranscoderSessionReset This parameter is a boolean specifying whether this is used for a new transcoding session.
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long ts, boolean isTranscoderSessionReset)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, ts, isTranscoderSessionReset);
	}

    /// \brief This method is called when the resetStream() on a stream is called.
    /// \param stream This parameter specifies which IMediaStream in which to reset the stream.
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

    /// \brief 	This method closes the transcoder. 
    /// \param stream This parameter specifies which IMediaStream which is transcoding in order to close.
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

    /// \brief 	This method shuts down the transcoder. 
    /// \param stream This parameter specifies which IMediaStream in which is transcoding in order to shutdown.
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

    /// \brief 	This method gets the video decoding buffers. 
    /// \return an integer indicating the total video decoding buffers. 	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

    /// \brief 	This method sets the video decoding buffers. 
    /// \param videoDecodingBuffers This is an integer indicating the total video decoding buffers. 	
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

    /// \brief 	This method gets the video encoding buffers. 
    /// \return an integer indicating the total video encoding buffers. 
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

    /// \brief 	This method sets the video encoding buffers. 
    /// \param videoEncodingBuffers This is an integer indicating the total video encoding buffers. 
	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

    /// \brief 	This method gets the audio decoding buffers. 
    /// \return an integer indicating the total audio decoding buffers. 
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

    /// \brief 	This method sets the audio decoding buffers. 
    /// \param audioDecodingBuffers This is an integer indicating the total audio decoding buffers. 
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

    /// \brief 	This method gets the audio encoding buffers. 
    /// \return an integer indicating the total audio encoding buffers. 
	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

    /// \brief 	This method sets the audio encoding buffers. 
    /// \param audioEncodingBuffers This is an integer indicating the total audio encoding buffers. 
	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

    /// \brief 	This method gets a boolean indicating if the audio and video packets are sorted. 
    /// \return a boolean indicating audio and video packets sorted.  
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	/// \brief This method sets a flag indicating that audio and video packets are to be sorted.
	/// \param sortPackets This booelean indicating if audio and video packets should be sorted. 
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

    /// \brief 	This method gets the sort buffer size (in milliseconds).
    /// \return an integer indicating the buffer size in milliseconds. 	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	/// \brief This method sets the sort buffer size (in milliseconds).
	/// \param sortBufferSize This integer indicating the buffer size in milliseconds. 
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	/// \brief This method returns the sort flush interval.
    /// \return an integer indicating the sort flush interval.
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	/// \brief This method sets the sort flush interval.
    /// \param sortFlushInterval This integer value indicates the sort flush interval.
	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	/// \brief This method returns the template filename used for a given live stream transcoder.
    /// \return a string indicating the template name.
	public String getTemplateName()
	{
		return templateName;
	}

	/// \brief This method sets the template filename used for a given live stream transcoder.
    /// \param templateName This string indicates the template name used by a live stream transcoder.
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	/// \brief This method returns the path of the template file used for a given live stream transcoder.
    /// \return a string indicating the template path.
	public String getTemplateDir()
	{
		return templateDir;
	}

	/// \brief This method sets the template file path used for a given live stream transcoder.
    /// \param templateDir This string indicates the template path used by the live stream transcoder.
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

    /// \brief This method allows someone to add an ILiveStreamTranscoderActionNotify listener.
    /// \param listener This parameter expects an ILiveStreamTranscoderActionNotify event listener instance.
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

    ///\brief This method allows someone to remove an ILiveStreamTranscoderActionNotify listener.
	///\param listener This parameter is an ILiveStreamTranscoderActionNotify instance.
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}
	
    ///\brief 	This method returns a copy of the registered action listeners, or null if there are none. 
    ///\return a list with ILiveStreamTranscoderActionNotify interfaces.
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		synchronized(actionListeners)
		{
			List<ILiveStreamTranscoderActionNotify> list = null;
			
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
			
			return list;
		}
	}
	
	/// \brief This method is called at the start of the transcoder initialization.
	public void notifyInitStart(String streamName, String extension, IApplicationInstance appInstance, LiveStreamTranscoderItem lstItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitStart(this, streamName, extension, appInstance, lstItem);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(29*25, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called at the end of the transcoder initialization.
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(-57-33, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called before a stream being transcoded is shutdown.
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onShutdownStart(this);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(1672/243, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called after a stream being transcoded has been shutdown.
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onShutdownStop(this);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(130/41, ""), e);
				}
			}
		}
	}
	
    /// \brief This method is called when a stream being transcoded is reset.
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 29*35), e);
				}
			}
		}
	}
	
    /// \brief This method is called during the live stream transcoder initialization, before the template is loaded.	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(4-39, ""), e);
				}
			}
		}
	}

    /// \brief This method is called during the live stream transcoder initialization, after the template is loaded.	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split((1041)/(178), ""), e);
				}
			}
		}
	}
	
	/// \brief This method notifies listeners of the calculated source video bitrate.
	/// \param sourceVideoBitRateInBytes This long indicates the video stream bitrate.
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitRateInBytes)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onCalculateSourceVideoBitrate(this, sourceVideoBitRateInBytes);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(29*57, ""), e);
				}
			}
		}
	}

	/// \brief This method notifies listeners of the calculated source audio bitrate.
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitRateInBytes)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onCalculateSourceAudioBitrate(this, sourceAudioBitRateInBytes);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(907/203, ""), e);
				}
			}
		}
	}
	
    /// \brief This method is called when a transcoder session destination is created.
    /// \param dest This parameter is a TranscoderSessionDestination instance.
	public void notifySessionDestinationCreate(TranscoderSessionDestination dest)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionDestinationCreate(this, dest);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(21*33, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called when a session video encoder is created.
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeCreate(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", -36-23), e);
				}
			}
		}
	}	

	/// \brief This method is called when a session audio encoder is created.
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeCreate(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 58-(-58)), e);
				}
			}
		}
	}	
	
	/// \brief This method is called when a session data encoder is created.
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionDataEncodeCreate(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 19-36), e);
				}
			}
		}
	}		
		
	/// \brief This method is called when a session video encoder is initialized.
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeInit(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(9*49, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called when a session audio encoder is initialized.
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(54+12, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called when a session data encoder is initialized.
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionDataEncodeInit(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(7*5, ""), e);
				}
			}
		}
	}
	
	/// \brief This method is called when a session video encoder is set up.
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeSetup(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 49*17), e);
				}
			}
		}
	}

	/// \brief This method is called when a session audio encoder is set up.
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode enc)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this, enc);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 472/68), e);
				}
			}
		}
	}

	/// \brief This method notifies listeners of the codec info of a session video encoder.
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode enc, MediaCodecInfoVideo vidInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, enc, vidInfo);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(92+61, ""), e);
				}
			}
		}
	}
	
	/// \brief This method notifies listeners of the codec info of a session audio encoder.
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode enc, MediaCodecInfoAudio audInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, enc, audInfo);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split((536)/(175), ""), e);
				}
			}
		}
	}
	
	/// \brief This method notifies listeners of the codec info of the decoded source video.
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo vidInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, vidInfo);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", (1294)/(213)), e);
				}
			}
		}
	}	
	
	/// \brief This method notifies listeners of the codec info of the decoded source audio.
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, audInfo);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 15*43), e);
				}
			}
		}
	}		
		
	/// \brief This method notifies listeners that a stream name group was registered.
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(-22-63, ""), e);
				}
			}
		}
	}
	
	/// \brief This method notifies listeners that a stream name group was unregistered.
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 33*9), e);
				}
			}
		}
	}

	/// \brief Returns a long that indicates the start delay timeout value (in ms).  The default value is 5000 milliseconds.
	/// \return a long integer value.
	public long getStreamNameGroupDelayStartTimeout()
	{
		return this.streamNameGroupDelayStartTimeout;
	}

	/// \brief This method gets the frame rate used from the source stream to be transcoded.
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	/// \brief This method sets the frame rate from the source stream to be transcoded.
    /// \param sourceStreamFrameRate This double value indicates the frame rate of the source stream.
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	/// \brief This method gets the maximum frame rate setting for the source stream.
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	/// \brief This method sets the maximum frame rate setting for the source stream.
	public void setSourceStreamMaxFrameRate(double maxFrameRate)
	{
		sourceStreamMaxFrameRate = maxFrameRate;
	}
	
	/// \brief This method returns the internal license holder for the transcoder.
	/// \return an instance of a LicenseHolder instance.
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/// \brief This method returns whether the given transcoder session is active.
	/// \param transcoderSessionId This long value is the unique identifier to lookup.
	/// \return a boolean indicating if the transcoder is active.
	public boolean isTranscoderActive(long transcoderSessionId)
	{
		return transcodingSession.isSessionActive(transcoderSessionId);
	}

	/// \brief This method returns the source stream associated with this transcoder.
    /// \return an IMediaStream instance.
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/// \brief This method configures the source stream for this transcoder.
	/// \param stream This parameter is an IMediaStream instance of the source transcoding stream.
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/// \brief This method returns a flag indicating if the transcoding information about the transcoder should be added to the onMetaData.
	/// \return a boolean indicating if transcoding information should be added to the onMetaData
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}
	
	/// \brief This method sets a flag indicating if transcoding information about the transcoder should be added to the onMetaData.
	/// \param addTranscoderInfoToOnMetadata This parameter is a boolean indicating if transcoding information should be added to the onMetaData
	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	/// \brief This method returns the transcoder type.
	/// \return an integer indicating the transcoder type to use.
	public int getTranscoderType()
	{
		return transcoderType;
	}
	
	/// \brief This method sets the transcoder type.
	/// \param transcoderType This parameter is an integer indicating the transcoder type.
	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}
	
	/// \brief Returns a flag that indicates if SEI data is collected for a given transcoding stream.
	/// \return a boolean that indicates if SEI data is collected for the stream.
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}
	
	/// \brief Sets a flag that indicates if SEI data should be collected for a given transcoding stream.
	/// \param extractSEIDataFromDecodedStream This boolean flag indictaing if SEI should be extractged.
	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
	
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}
}
