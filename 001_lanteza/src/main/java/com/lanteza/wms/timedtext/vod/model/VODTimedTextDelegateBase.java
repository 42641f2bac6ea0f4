/*
 * Creates the VOD timed text providers for one media reader and picks which provider serves each
 * caption language. After init stores the reader, context and required interface,
 * initializeTimedTextProviders runs a three-stage pipeline. The stages create providers from the
 * application's enabled list, keep those supporting supportedInterface, then keep those that can
 * provide timed text. The result is stored with setTimedTextProviders. Later calls such as
 * indexTimedText and determineCaptionLanguages read that stored list, choosing at most
 * maximumLanguagesSupported languages, each mapped to the first matching provider in list order.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate 
{
	private final static Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class;

	
	/**
	 * Current provider list; setTimedTextProviders replaces the object, and the loops below lock
	 * on the list object itself.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	
	/**
	 * An empty string means no defaults are configured, which makes determineCaptionLanguages take
	 * each provider's first supported language instead; a null value makes it select nothing.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Caps the entries in the map returned by determineCaptionLanguages; with the default of 1
	 * only the first language chosen is kept.
	 */
	protected int maximumLanguagesSupported = 1;
	
	protected boolean debugLanguageSelection=false;
	protected boolean debugProviderDetermination=false;

	/**
	 * Interface every stored provider must support; it is only replaced when init receives a
	 * non-null class, so subclasses must set it when init gets null.
	 */
	protected Class<?> supportedInterface = null;
	
	public VODTimedTextDelegateBase()
	{
	}

	/**
	 * A null class keeps the existing supportedInterface rather than clearing it.
	 */
	@Override
	public void init(IMediaReader mr, TimedTextMediaReaderContext ctx, Class<?> c)
	{
		this.mediaReader = mr;
		this.ctx = ctx;
		if (c!=null)
			supportedInterface = c;
	}

	/**
	 * If any stage yields nothing, an empty list is still stored, so earlier providers are
	 * discarded.
	 */
	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> timedTextProviders = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		if (availableProviders != null && !availableProviders.isEmpty())
		{
			List<IVODTimedTextProvider> providersMatchingInterface = findProvidersThatSupportInterface(availableProviders);
			if (providersMatchingInterface != null && !providersMatchingInterface.isEmpty())
				timedTextProviders = narrowAndOrderProviders(providersMatchingInterface);
		}
		setTimedTextProviders(timedTextProviders);			
	}
	
	/**
	 * Provider order follows the configured list, which matters later because the first matching
	 * provider wins. Names that are blank, have no definition, are vetoed by the subclass or yield
	 * a null instance are skipped. An exception is logged as a warning, and the providers
	 * collected before it are still returned.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();
		
		try
		{
			VODTimedTextProviderItem ttpi = null;
			IVHost vhost = null;

			TimedTextProviderConfiguration ttpc = null;
			if (ctx!=null && ctx.appInstance!=null)
			{
				// retrieve the list of enabled VOD timed text providers for the application
				String timedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();
				if (timedTextProviderList!=null  &&  timedTextProviderList.length()>0)
				{
					// odds are that if there are no providers listed, that we won't get this far, but...
					vhost = ctx.appInstance.getVHost();
					if (vhost!=null)
					{
						// get a valid configuration object, and split up the list of names
						ttpc = vhost.getTimedTextProviderConfig();

						// get an array of the enabled providers
						String[] providerNames = timedTextProviderList.replace("", "").replace("", "").split(Base64.split(984/153,""));
						
						// Each name is trimmed before lookup, so padding around separators does
						// not prevent a match.
						for (int i = 0; i < providerNames.length; i++) 
						{
							// for each enabled provider name, see if it is available
							String providerName = providerNames[i].trim();
							if (providerName.length() <= 0)
								continue;

							// get the configuration item for the provider
							ttpi = ttpc.getVODTimedTextProviderDef(providerName);
							if (ttpi == null)
								continue;
							
							// Subclass hook runs before the provider is created, so a rejected
							// provider is never instantiated.
							if(! shouldCreateTimedTextProvider(providerName, ttpi) )
								continue; //pre-condition/check failed

							// save the new provider
							IVODTimedTextProvider expectedProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, ttpi);
							if (expectedProvider != null)
							{
								availableProviders.add(expectedProvider);
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(95+52,""),e);
		}
			
		if (debugProviderDetermination)
		{
			if (availableProviders.isEmpty())
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(666/214,""),Base64.split(-13-(-3),""),getContext()));
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(10+112,""),
						Base64.split(756/148,""),getContext(),describeProviders(availableProviders)));
		}
		
		return availableProviders;
	}
	
	/**
	 * Stream context string used in log lines, or an empty string when there is no context or
	 * stream.
	 */
	protected String getContext()
	{
		return this.ctx != null && this.ctx.stream != null ? this.ctx.stream.getContextStr() : "";
	}
	
	/**
	 * Preserves input order and calls supportsInterface on every provider even if
	 * supportedInterface is null.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providersToSearch)
	{
		List<IVODTimedTextProvider> matchingProviders = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider p : providersToSearch)
		{
			if(p.supportsInterface(supportedInterface))
				matchingProviders.add(p);
		}
		
		if (debugProviderDetermination)
		{
			if (matchingProviders.isEmpty())
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(38+4,""),JSON.copyValueOf("",55*3),getContext(),supportedInterface.getName()));
			else 
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-62-(-27),""),
							Base64.split(43*9,""),getContext(),supportedInterface.getName(),describeProviders(matchingProviders)));
		}
		
		return matchingProviders;
	}
	
	/**
	 * Only filters by canProvideTimedText; input order is kept unchanged, so no reordering happens
	 * here.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providersToNarrowAndOrder)
	{
		List<IVODTimedTextProvider> narrowedProviders = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider p : providersToNarrowAndOrder)
		{
			if(p.canProvideTimedText() )
				narrowedProviders.add(p);
		}

		if (debugProviderDetermination)
		{
			if (narrowedProviders.isEmpty())
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(35*29,""),Base64.split(13*11,""),getContext()));
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-20-(-36),""),
						Base64.split(41*11,""),getContext(),describeProviders(narrowedProviders)));
		}
		
		return narrowedProviders;
	}
	
	/**
	 * Lets subclasses filter out candidate providers before they are created.
	 * @param providerName name of the configured provider
	 * @param ttpd configuration item of the provider
	 * @return true if the provider should be created
	 */
	abstract protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem ttpd); 
	
	/**
	 * Indexes providers in list order while holding the list lock; a failure in one provider is
	 * logged as an error and the remaining providers are still indexed.
	 */
	@Override
	public void indexTimedText()
	{
		synchronized (this.providers) 
		{
			if(this.providers==null || this.providers.isEmpty())
				return;

			for(IVODTimedTextProvider ttp : this.providers)
			{
				try
				{
					ttp.indexTimedText();
				}	
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("",37*45), JSON.copyValueOf("",365/59), getContext(), e.getMessage()), e);
				}
			}
		}	
		
	}
	
	/**
	 * Copies the given elements into a new list, so later changes to the caller's list do not
	 * affect this delegate.
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return this.providers;
	}

	/**
	 * Matches by runtime type with isInstance and keeps the provider order.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> c)
	{
		List<IVODTimedTextProvider> matches = new ArrayList<IVODTimedTextProvider>();
		synchronized (this.providers) 
		{
			for(IVODTimedTextProvider ttp : this.providers)
			{
				if(c.isInstance(ttp))
					matches.add(ttp);
			}
		}
		return matches;
	}
	
/**
 * Same type filter as above, additionally requiring supportsLanguage for the given code.
 */
@Override
public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> c, String language)
{
	List<IVODTimedTextProvider> matches = new ArrayList<IVODTimedTextProvider>();
	synchronized (this.providers) 
	{
		for(IVODTimedTextProvider ttp : this.providers)
		{
			if(c.isInstance(ttp) )
				if(ttp.supportsLanguage(language))
					matches.add(ttp);
		}
	}		
	return matches;
}

	/*****
	 * 
	 * @param ttr
	 * @param requiredImplementationClass This is the external service we want the timed text provider to implement
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest ttr, Class<?> requiredImplementationClass)
	{
		//output
		Map<String, IVODTimedTextProvider> map = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		//collect (all) providers that implement the required service
		List<IVODTimedTextProvider> possibleProviders = this.getTimedTextProviders(requiredImplementationClass);
		
		//abort if none found
		if(possibleProviders==null || possibleProviders.isEmpty()){
			if(this.debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(74+46,""),Base64.split(1104/164,""),getContext()));
			// No provider implements the required class, so the empty ordered map is returned and
			// no language handling runs.
			return map;
		}
		
		if(this.debugLanguageSelection)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							JSON.copyValueOf("",11*35),
							JSON.copyValueOf("",7*33),
									getContext(),
									describeProviders(possibleProviders))
					);

		// Languages named in the request take priority over any configured defaults.
		if(ttr!=null && !CollectionUtils.isEmpty(ttr.getLanguageIDs()) ){

			List<String> requestedLanguageCodes = ttr.getLanguageIDs();

			if(this.debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(63*57,""),
						JSON.copyValueOf("",90+14), 
						getContext(), 
						ttr.getLanguageUrlRequestName(), 
						ttr.getLanguageRequestStr(), 
						ttr));
				

			/**** Select the specified languages ****/ 
			map = selectProvidersByLanguage(requestedLanguageCodes, requiredImplementationClass);
			
			
			
		}else if( "".equals(this.captionDefaultLanguages) ){
			//No default languages configured: take the first supported language of each provider
			
			if(this.debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-51-(-11),""),
						JSON.copyValueOf("",63-(-40)),getContext(),this.captionDefaultLanguages));
			
			
			// Each provider contributes only its first supported language, and the map keeps
			// insertion order. Example: providers A [en, fr], B [en] and C [de] with a cap of 2
			// give en from A; B is skipped because en is taken; de comes from C, and the loop
			// stops.
			for(IVODTimedTextProvider provider : possibleProviders){
					
				List<String> supportedLanguageIDs = provider.getSupportedLanguageIDs();
				
				if( supportedLanguageIDs==null || supportedLanguageIDs.isEmpty()  ){
					if(this.debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(48-52,""),
								Base64.split(-55-4,""),
								getContext(), provider.getName()));
					continue;
				}
				
				{
					if(this.debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",1073/204), 
																				   JSON.copyValueOf("",672/175), 
																				   getContext(), 
																				   provider.getName(), 
																				   StringUtils.toStringList(supportedLanguageIDs)));					

				}
				
				//Add the first supported language from this provider
				{
					// Only index 0 is tried; if it is already taken, the provider's other
					// languages are never considered.
					String languageCodeStr = supportedLanguageIDs.get(0);
					if(map.containsKey(languageCodeStr)){
						if(this.debugLanguageSelection)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",55-7),
									Base64.split(124+84,""),
									getContext(), languageCodeStr, provider.getName()));						
						continue;
					}
					
					
					map.put(languageCodeStr, provider); 
					if(this.debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",74-2),
								Base64.split(31*11,""),
								getContext(), languageCodeStr, provider.getName()));
				}

				// The cap is checked only after a language is added; the duplicate path continues
				// past this check.
				if (map.size()>=this.maximumLanguagesSupported) {
					if(this.debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",273/47),
								Base64.split(290/46,""),
								getContext()));
					break;
				}				

			}

			 		
			
		}else if( org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages)){
			//Use the configured default languages
			List<String> requestedLanguageCodes = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);

			// The configured default list is parsed into codes and then resolved exactly like
			// requested languages.
			if(this.debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",15*41),
						JSON.copyValueOf("",1413/248),
						getContext(),this.captionDefaultLanguages, StringUtils.toStringList(requestedLanguageCodes)));


			/**** Select the specified languages ****/ 
			map = selectProvidersByLanguage(requestedLanguageCodes, requiredImplementationClass);
			
		}
		
		return map;
		
	}

	/**
	 * Resolves codes in request order to the first provider that has the required type and
	 * supports the language. Because the result is a TreeMap, keys come back sorted even though
	 * the cap applies in request order. Example: a request of [fr, de, en] with a cap of 2 selects
	 * fr and then de; en is never reached, and the map iterates de before fr.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> requestedLanguageCodes, Class<?> requiredImplementationClass)
	{
		Map<String, IVODTimedTextProvider> selectedProviders = new TreeMap<String, IVODTimedTextProvider>();
		for(String languageCodeStr : requestedLanguageCodes)
		{
			List<IVODTimedTextProvider> validProviders = this.getVODTimedTextProviders(requiredImplementationClass, languageCodeStr);

			// Codes with no supporting provider are skipped and do not count toward the cap.
			if(validProviders==null || validProviders.isEmpty()){
				if(this.debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",85+70),
							Base64.split(114-72,""),
							getContext(),languageCodeStr));
				continue;
			}
			
			// A code repeated in the request keeps its first provider.
			if(selectedProviders.containsKey(languageCodeStr)) {
				if(this.debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-60-63,""),
							Base64.split(15*35,""),
							getContext(),languageCodeStr));
				continue;
			}

			// The loop exists only to take the first element; it breaks after one put.
			for(IVODTimedTextProvider useProvider : validProviders)
			{// Will always just use the first one
				selectedProviders.put(languageCodeStr, useProvider);
				if(this.debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(86+95,""),
							JSON.copyValueOf("",-30-15),
							getContext(),languageCodeStr, useProvider.getName()));
				break;
			}

			// Stops once the map holds maximumLanguagesSupported entries, so any remaining
			// requested codes are ignored.
			if (selectedProviders.size()>=this.maximumLanguagesSupported) {
				if(this.debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",59*33),JSON.copyValueOf("",-11-(-49)),getContext()));
				break;
			}
			
		}
		
		return selectedProviders;
	}
	
	/**
	 * Builds a log-friendly list of provider names; a null list and an empty list each return a
	 * fixed message instead.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> providersList)
	{
		if (providersList == null)
			return Base64.split(510/110,"");
		else if (providersList.size() == 0)
			return JSON.copyValueOf("",38+76);
		
		String names[] = new String[providersList.size()];
		for (int x = 0; x < providersList.size(); x++)
			names[x] = providersList.get(x).getName();
		
		return ""+ StringUtils.toStringList(names) +"";
	}
}
