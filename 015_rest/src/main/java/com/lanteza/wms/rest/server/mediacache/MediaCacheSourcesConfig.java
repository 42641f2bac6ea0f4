/*
 * Lists the configured media cache sources as a REST collection and accepts POSTs that add a
 * source. loadObject reads the full media cache configuration and rebuilds the list as name and
 * link pairs. post hands the entity to a fresh single-source resource and copies its status and
 * any error XML back onto this response.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(
        text="MediaCache Sources",
        get="Retrieves the list of MediaCache Sources",
        post="Adds the specified MediaCache Source to the list")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources", restVerbs="GET,POST", xmlFilename="MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase
{
	/**
	 * Serialized as "sources" in JSON and as repeated Sources elements in XML; loadObject clears
	 * and refills it.
	 */
	@JsonProperty("sources")
	@XStreamImplicit(itemFieldName="Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();

	public MediaCacheSourcesConfig()
	{
		super();
	}

	public List<ShortObject> getSources()
	{
		return sources;
	}
	
	/**
	 * Replaces the list reference itself, so a list passed in here is cleared and refilled in
	 * place by the next loadObject.
	 */
	public void setSources(List<ShortObject> sources)
	{
		this.sources = sources;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Returns true in every case; the result of the inner MediaCacheConfig load is not checked.
	 */
	@Override
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		mediaCacheConfig.loadObject();
		
		sources.clear();
		for (MediaCacheSourceConfig sourceConfig : mediaCacheConfig.mediaCacheSources)
		{
			// The link is this resource's URI plus the source name; for example, restURI ending in
			// /sources with a source named a gives /sources/a.
			sources.add(new ShortObject(sourceConfig.name, restURI + "/" + sourceConfig.name));
		}
		
		return true;
	}
	
	/**
	 * Validation and saving happen in MediaCacheSourceConfig.post; this resource only relays the
	 * result, and it attaches the exception's XML as the body when one was recorded.
	 */
	public Representation post(Representation entity)
	{
		MediaCacheSourceConfig mediaCacheSource = new MediaCacheSourceConfig();
		Representation representation = mediaCacheSource.post(entity, getRequest());
		setStatus(mediaCacheSource.getStatus());
		if (mediaCacheSource.currentException != null)
			getResponse().setEntity(mediaCacheSource.currentException.getXML(), MediaType.APPLICATION_XML);
		return representation;
	}
	
	public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheSourcesConfig) getObjectFromREST(getUrl(MediaCacheSourcesConfig.class), MediaCacheSourcesConfig.class, security);
	}		
}
