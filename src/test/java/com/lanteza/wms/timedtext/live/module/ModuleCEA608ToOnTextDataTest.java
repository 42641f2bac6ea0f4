package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleCEA608ToOnTextDataTest
{
	@Test
	public void streamHandlerSendsTheConfiguredLanguageAndTrack()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		// every property name of the module is a hidden string (blank), so the one blank key sets language and track
		appInstance.getProperties().setProperty("", "7");
		final List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData()
		{
			protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
			{
				return new CEA608LiveSEIMessageDecoder(stream)
				{
					public void addCaptionListener(ICEA608CaptionListener listener)
					{
						listeners.add(listener);
					}
				};
			}
		};
		module.onAppStart(appInstance);
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		module.onStreamCreate(stream);

		ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler handler = (ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler)listeners.get(0);
		assertEquals("7", handler.getLanguageID());
		assertEquals(7, handler.getTrackNumber());
	}
}
