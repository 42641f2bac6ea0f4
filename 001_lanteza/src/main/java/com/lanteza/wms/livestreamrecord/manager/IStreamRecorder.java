/*
 * Interface of one recorder of a live stream: its settings, state, segment and file progress,
 * listeners, and the actions that run it. LiveStreamRecordManager calls createRecorder, then
 * setStream and startRecorder once the stream exists. It calls switchRecorder when another stream
 * publishes under the name, splitRecorder on request, and stopRecorder on removal or unpublish.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

public interface IStreamRecorder
{
	public StreamRecorderParameters getRecorderParams();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	/**
	 * On publish, LiveStreamRecordManager restarts a recorder in state 1; on unpublish, it leaves
	 * such a recorder alone.
	 */
	public int getRecorderState();
	public String getRecorderStateString();
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public boolean isVersionFile();
	/**
	 * The listener gets IStreamRecorderActionNotify callbacks.
	 */
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public void createRecorder();
	public void startRecorder();
	public void splitRecorder();
	public void switchRecorder(IMediaStream newStream);
	public void stopRecorder();
	public void setInternalRecorder(ILiveStreamRecord internalRecorder);
	public CrontabEvent getSegmentSchedule();
	public boolean isAppendFile();
}
