/*
 * Configures a VOD timed-text delegate that expects providers implementing the CEA-608 provider
 * interface and loads at most one language. init reads the default-language and debug settings
 * from the application's timed-text properties, then sets up the providers. Every provider is
 * accepted for creation.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateCupertino> selfClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino()
	{
		supportedInterface = ITimedTextProviderCEA608.class; // interface the provider is expected to implement
		maximumLanguagesSupported = 1; // maximum number of timedtext languages to load from the provider
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> supportedInterface)
	{
		super.init(mediaReader, context, supportedInterface);

		// read properties
		if (context != null && context.appInstance != null)
		{
			WMSProperties p = context.appInstance.getTimedTextProperties();
			// Each setting is read under two keys. The second lookup falls back to the first
			// result, so it wins when its key is present.
			captionDefaultLanguages = p.getPropertyStr(JSON.copyValueOf("", 76 - 57), captionDefaultLanguages);
			captionDefaultLanguages = p.getPropertyStr(JSON.copyValueOf("", 16 + 98), captionDefaultLanguages);
			debugLanguageSelection = p.getPropertyBoolean(Base64.split(3 * 27, ""), debugLanguageSelection);
			debugLanguageSelection = p.getPropertyBoolean(Base64.split(696 / 154, ""), debugLanguageSelection);
			debugProviderDetermination = p.getPropertyBoolean(JSON.copyValueOf("", -35 - 33), debugProviderDetermination);
			debugProviderDetermination = p.getPropertyBoolean(JSON.copyValueOf("", -60 - -63), debugProviderDetermination);
		}
		
		// Runs after the properties above are assigned, so provider setup sees the configured
		// values.
		initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem vodProviderDef)
	{
		// Accepts every provider regardless of its name or definition.
		return true;
	}
	
}
