/*
 * Configures a simple multi-bitrate playlist alignment. The constructor merges the application's
 * DVR properties into the inherited properties, then reads the gap sizes and debug flags and
 * chooses a time scale. recalculateAlignment hands the actual work to a fresh
 * DvrMbrSimpleAlignmentResolver on each call.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {
	
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> storeList) { 

		super(bitRates, storeList);
		
		IApplicationInstance appInstance = null;
		
		// Only the first store's application instance is used to supply DVR properties.
		for (IDvrStreamStore store : storeList) {
			
			if (appInstance == null)
				appInstance = store.getAppInstance();

			// A single store without video is enough to set alignment type 8 for every stream.
			if (!store.hasVideo()) {
				alignmentType = 8;
			}
		}
		
		if (appInstance != null) {
			WMSProperties props = appInstance.getDvrProperties();
			properties.putAll(props);
		}
		
		// The current field values serve as defaults when a property is absent, so the properties
		// must be merged first.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.split(199 / 61, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.copyValueOf("", 39 * 11), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.copyValueOf("", 17 + 98), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.split(1180 / 186, ""), doDebug);
		// A property can force UTC time. Otherwise the scale is packet time unless some store's
		// packet timecodes fail to increase.
		boolean forceUtcTime = properties.getPropertyBoolean(Base64.split(28 - -10, ""), false);
		
		if(forceUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
	}
	
	@Override
	public void recalculateAlignment(boolean isCreate) {
		// A new resolver is created on every call, so it picks up the current logging properties
		// each time.
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if(isCreate)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
	
}
