package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;
import java.util.Map;
import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public int getSplitType();
	public long getSegmentSize();
	public long getSegmentDuration();
	public long getCurrentSize();
	public long getCurrentDuration();
	public CrontabEvent createSegmentSchedule(String cronSpec, ICrontabEventHandler eventHandler, boolean dayOfMonthOR);
	public CrontabEvent getSegmentSchedule();
	public int getSegmentNumber();
	public String getBaseFilePath();
	public String getCurrentFile();
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getFilePath();
	public void setFilePath(String filePath);
	public String getStreamName();
	public DateTime getStartTime();
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isAppendFile();
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinutiy);
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public int getRecorderState();
	public String getErrorString();
	public void startRecording(IMediaStream stream, boolean startOnKeyFrame);
	public void startRecording(IMediaStream stream, String fileFormat, boolean appendFile);
	public void startRecording(IMediaStream stream, String fileFormat, boolean appendFile, Map<String, Object> recordingSettings);
	public void startRecording(IMediaStream stream, String fileFormat, boolean appendFile, Map<String, Object> recordingSettings, int splitType);
	public void startRecordingSegmentBySize(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, long maxSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, long maxDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, String schedule);
	public void stopRecording();
	public void splitRecordingNow();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public void onCronEvent(CrontabEvent event);
	public void onPublish();
	public void onUnPublish();
}
