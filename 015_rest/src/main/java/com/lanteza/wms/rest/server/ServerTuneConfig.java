package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(text="Server Tuning", 
		get="Retrieves the server Tuning configuration", 
		put="Updates the server Tuning configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/tune", 
		restVerbs="GET,PUT", 
		xmlFilename="Tune.xml"
		)
/**
 * 
 * Maps to the REST /v2/servers/{serverName}/tune path to show and save the server tuning properties 
 * 
 *
 */
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty ("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String heapSize;
	
	@JsonProperty ("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;
	
	@JsonProperty ("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;
	
	@JsonProperty ("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;
	
	
	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}


	public String getGarbageCollector()
	{
		return garbageCollector;
	}


	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}


	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}


	public ServerTuneConfig()
	{
		super();
		initUrl();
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

	@Override
	/**
	 * Loads the tuning properties for the to JsonProperty starred fields in this class
	 * loads the tuning configuration and then calculates the tuning for the system so it
	 * can display the value the system uses as well as the configuration value. 
	 * @return 
	 * 		true if the values were loaded normally, false if otherwise
	 */
	public boolean loadObject()
	{
		
		try
		{
			Class.forName(Severity.getChars(-66 - 52, ""));
			
			BootstrapTuningConfig tuningConfig = Bootstrap.getTuningConfig();
			if (tuningConfig != null)
			{
				BootstrapSystemTuningInfo systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				
				if (systemTuningInfo != null)
				{
					BootstrapTuningResult tuningResult = BootstrapTuningResult.calculateTuning(systemTuningInfo, tuningConfig);
					
					if (tuningResult != null)
					{
						heapSizeCurrent = tuningResult.getHeapSize();
						garbageCollectorCurrent = tuningResult.getGCStr();
					}
				}
			}			
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Utils.valueOf("", 41 * 51)+e.getMessage());
		}
			
		return super.loadObject();
	}

	/**
	 * Retrieve the Tune configuration from the REST interface
	 * @param security 
	 * 		the credentials to use for on the REST interface
	 * @return
	 * 		the populated ServerTune object, or null if not loadable
	 */
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerTuneConfig)ConfigBase.getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, security);
	}
}
