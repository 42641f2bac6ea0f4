/*
 * Full alignment variant. The constructor loads settings from the application's DVR properties,
 * sets alignment type 8 when any store lacks video, and picks the time scale. recalculateAlignment
 * builds a new resolver over this object to create or update the alignment.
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

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	
	private boolean useUtcTimeScale = false;

	public DvrMbrPlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores) {
		super(bitrates, stores);

		IApplicationInstance appInstance = null;
		// The application instance comes from the first store that returns one, but every store is
		// still checked for video.
		for (IDvrStreamStore store : stores) {
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			//Any stream without video content changes the alignment type
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null) {
			WMSProperties passedPropertyFile = appInstance.getDvrProperties();
			// DVR properties are merged in before the reads below, and the current field values
			// serve as defaults when a key is absent.
			properties.putAll(passedPropertyFile);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.copyValueOf("", 7 * 51), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.copyValueOf("", 46 - 43), minimumUtcTimeGapSize);
		// This flag is read before doDebug, so its default is the inherited doDebug value rather
		// than the configured one.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.copyValueOf("", 8 - -42), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.copyValueOf("", -34 - 61), doDebug);

		useUtcTimeScale = properties.getPropertyBoolean(Base64.split(32 + 91, "") , useUtcTimeScale);

		// The UTC property forces the UTC scale; otherwise the scale is chosen from the stores.
		if (useUtcTimeScale)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment(boolean create) {
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		
		// When UTC is not forced, the time scale is chosen again from the current ordered stores
		// before each resolution.
		if(!useUtcTimeScale)
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());
		
		// true rebuilds the alignment through createAlignment; false applies updateAlignment to
		// the existing one.
		if (create) {
			alignmentResolver.createAlignment();
		} else {
			alignmentResolver.updateAlignment();
		}
	}
}
