/*
 * Holds the instance and stream names that, with the application and vhost names from
 * ApplicationConfigBase, identify an incoming stream for the REST encoder resources. The
 * constructors register key-map entries, and the four-argument form calls initUrl once the names
 * are set. doInit does the same work from the request side, and the live and short-URL encoder
 * classes build their responses on these names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * Base class exposing the encoder details of an incoming stream through the REST API.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encoder")
public abstract class EncoderConfig extends ApplicationConfigBase
{
	/**
	 * The name of the application instance.
	 */
	@XStreamOmitField
	protected String instanceName;
	/**
	 * The name of the incoming stream.
	 */
	@XStreamOmitField
	protected String streamName;

	/**
	 * Registers two key fields with no values. instanceName and streamName stay null until a
	 * setter runs.
	 */
	public EncoderConfig()
	{
		super();
		addFieldForKeyMap(Severity.getChars(31 * 39, ""), Severity.getChars(31 * 39, ""));
		addFieldForKeyMap(Severity.getChars(35 * 63, ""), Severity.getChars(35 * 63, ""));
	}

	/**
	 * Stores both names, then registers four key-map entries, two of them carrying the instance
	 * and stream names. initUrl is called last, after every entry is in place.
	 */
	public EncoderConfig(String appName, String vhostName, String instanceName, String streamName)
	{
		super(appName, vhostName);
		this.instanceName = instanceName;
		this.streamName = streamName;

		addFieldForKeyMap(Severity.getChars(195 / 44, ""), Severity.getChars(195 / 44, ""));
		addToStringKeyMap(Severity.getChars(1366 / 228, ""), instanceName);
		addFieldForKeyMap(Utils.valueOf("", 114 - 64), Utils.valueOf("", 114 - 64));
		addToStringKeyMap(Severity.getChars(15 + 70, ""), streamName);
		initUrl();
	}

	/**
	 * Runs the base init first, then adds two key values taken from the request, and builds the
	 * path map only after those entries exist.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 1457 / 215));
		addToStringKeyMapFromRequest(Severity.getChars(826 / 141, ""));
		setPathMap();
	}	
	
	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
