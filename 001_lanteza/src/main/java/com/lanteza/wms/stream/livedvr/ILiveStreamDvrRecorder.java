/*
 * Declares a live DVR recorder for one stream, set up by init from a recorder definition and fed
 * packets through handlePacket. startRecording returns the IDvrStreamManager it works with, and
 * touch, onIdle and a stream timeout track whether it is active. Recording can be stopped, paused
 * and resumed, each call returning a boolean, and audio, video and data recording are queried
 * separately.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public void run();
	public IMediaStream getAndSetStartStream(IMediaStream ms);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void onIdle(long idleTimerFiredAt);
	public void shutdown();
	public boolean isActive();
	public void touch(long time);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeoutMilliseconds);
	public LicenseHolder getLicenseHolder();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setRecordData(boolean recordData);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
}
