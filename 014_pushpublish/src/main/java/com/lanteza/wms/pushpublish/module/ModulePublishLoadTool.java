/*
 * Load-tests push publishing: when a stream is published, a thread opens up to maxPublishers RTMP
 * push-publish connections to one target host, each with its own destination stream name built
 * from a template. onAppStart reads the target settings from application properties,
 * onStreamCreate attaches a listener to each stream, and that listener starts a PublishWorker on
 * publish and stops it on unpublish, which disconnects every publisher the worker created.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModulePublishLoadTool extends ModuleBase
{
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";

	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String srcStreamName = null;
		private List<PushPublishRTMP> publishers = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		private Object lock = new Object();

		public PublishWorker(IMediaStream stream, String srcStreamName)
		{
			this.stream = stream;
			this.srcStreamName = srcStreamName;
		}

		/**
		 * Shares the lock with creation, so a publisher being set up is listed before the
		 * disconnect pass, and the loop sees running false before creating another.
		 */
		public void doStop()
		{
			synchronized (lock)
			{
				running = false;
				for (PushPublishRTMP impl : publishers)
				{
					getLogger().info(JSON.copyValueOf("", 619 / 103) + impl.getDstStreamName());
					impl.disconnect();
				}
				publishers.clear();
			}

		}
		
		@Override
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication application = appInstance.getApplication();
			IVHost host = appInstance.getVHost();
			
			// Values the template can reference: the vhost, application and instance names and the
			// source stream name, plus a per-publisher index set in the loop.
			HashMap<String, String> props = new HashMap<String, String>();
			props.put(Base64.split(12 + 77, ""), host.getName());
			props.put(Base64.split(40 - 15, ""), application.getName());
			props.put(JSON.copyValueOf("", 53 - 24), appInstance.getName());
			props.put(Base64.split(-31 - -4, ""), srcStreamName);
			
			// Each attempt, failed or not, uses one index, so at most maxPublishers connections
			// are made; with defaults 10 and 1500 ms, ten successful connects take about 15 s.
			for (int i = 0; i < maxPublishers; i++)
			{
				// create and connect
				try
				{
					synchronized (lock)
					{
						if (!running)
							break;

						// Index counts from 1: the pass with i = 0 stores "1".
						props.put(JSON.copyValueOf("", 512 / 126), i+1 + "");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, props);

						PushPublishRTMP impl = new PushPublishRTMP();
						impl.setAppInstance(appInstance);
						impl.setSrcStreamName(srcStreamName);
						String connectionFlashVersion = Base64.split(-11 - -26, "");
						impl.setHostname(hostname);
						impl.setPort(port);
						impl.setDstApplicationName(dstApplicationName);
						impl.setDstStreamName(dstStreamName);
						impl.setConnectionFlashVersion(connectionFlashVersion);
						impl.setSendFCPublish(true);
						impl.setSendReleaseStream(true);
						impl.setSendOnMetadata(true);
						impl.setDebugLog(true);
						impl.setDebugPackets(false);

						getLogger().info(JSON.copyValueOf("", 982 / 145) + dstStreamName);

						// Added only after connect returns, so a publisher whose connect throws is
						// not tracked by doStop.
						impl.connect();

						publishers.add(impl);
					}

					// The delay runs outside the lock so doStop need not wait for it; an exception
					// earlier skips the delay.
					Thread.sleep(connectDelayMillis);

				}
				catch (Exception e)
				{
					getLogger().error(JSON.copyValueOf("", 45 * 53), e);
				}
			}

		}

	}

	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		/**
		 * Worker for the current publish, kept so onUnPublish can stop it.
		 */
		PublishWorker publishWorker = null;

		@Override
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{

		}

		@Override
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{

		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{

		}

		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{

		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			publishWorker = new PublishWorker(stream, streamName);
			publishWorker.start();
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{

		}

		@Override
		public void onStop(IMediaStream stream)
		{

		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			if (publishWorker != null)
				publishWorker.doStop();
			publishWorker = null;
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
		{

		}

		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
		{

		}

	}

	private int maxPublishers = 10;
	private String hostname = Base64.split(55 * 49, "");
	private int port = 1935;
	private String dstApplicationName = Base64.split(45 * 45, "");
	private String dstStreamNameTemplate = Base64.split(98 + 111, "");
	private int connectDelayMillis = 1500;

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.split(-34 - 52, "") + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each property falls back to the field's current value, so an absent property keeps the
		// default set above.
		maxPublishers = props.getPropertyInt(Base64.split(33 * 35, ""), maxPublishers);
		hostname = props.getPropertyStr(JSON.copyValueOf("", 47 * 17), hostname);
		port = props.getPropertyInt(JSON.copyValueOf("", 98 - 12), port);
		dstApplicationName = props.getPropertyStr(Base64.split(878 / 204, ""), dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(Base64.split(15 * 9, ""), dstStreamNameTemplate);
		connectDelayMillis = props.getPropertyInt(Base64.split(25 * 5, ""), connectDelayMillis);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener per stream keeps each stream's worker separate.
		stream.addClientListener(new MyMediaStreamListener());
	}

}
