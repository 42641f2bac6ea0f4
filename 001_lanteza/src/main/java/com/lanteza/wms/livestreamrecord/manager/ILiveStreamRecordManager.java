/*
 * Starts, stops, splits and looks up live stream recorders, one per stream name within each
 * application instance. In LiveStreamRecordManager, starting a recorder under a name that is in
 * use stops the old one, and the map and list getters return copies.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public interface ILiveStreamRecordManager
{
	public void init(IVHost vhost);
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
}
