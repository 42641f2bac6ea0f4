/*
 * Serves GET requests for a stream recorder filled with default values. loadObject resolves the
 * vhost, application and instance, builds a fresh recorder for the requested name by reflection,
 * and copies its settings in through the inherited loadObject(recorder). The defaultRecorder flag
 * then marks the result as defaults rather than a running recorder. getObjectFromREST is the
 * client-side counterpart: it fills four path values into the resource URL and fetches the object
 * through the inherited REST helper.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(
        text = "Application Instance Stream Recorders",
        get = "Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default",
        restVerbs = "GET",
        xmlFilename="Application.xml")
public class DefaultStreamRecorderConfig extends com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig
{

	/**
	 * Passes all four identifiers to StreamRecorderConfig. loadObject later overwrites vhostName
	 * and appName from request variables but keeps instanceName and recorderName as they are held
	 * here.
	 */
	public DefaultStreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}

	public DefaultStreamRecorderConfig()
	{
		super();
	}
	
	@SuppressWarnings("rawtypes")
	public boolean loadObject()
	{

		// Stays false unless the vhost, application and instance all resolve and the recorder is
		// built. Every failure path returns it unchanged.
		boolean replyStatus = false;

		vhostName = getStringVariable(Severity.getChars(375/54, ""));
		appName = getStringVariable(Severity.getChars(1227/202,""));
		
		StreamRecorder recorder = null;
		
		try
		{
			// If this class cannot be loaded, the method stops before any lookup, logs the
			// ClassNotFoundException below and returns false.
			Class.forName(Severity.getChars(55-51,""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// A missing vhost, application or instance is not logged; the method simply returns
			// false.
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						
						// The recorder class is loaded by name and built with the (appInstance, name) constructor
						Class recorderClass = Class.forName( Utils.valueOf("",69+58));
						recorderClass.getConstructors();
				
						// The class needs a public constructor taking exactly
						// (IApplicationInstance, String). Otherwise NoSuchMethodException is
						// logged and false is returned.
						Constructor recorderClazzConstructor = recorderClass.getConstructor(new Class[] { IApplicationInstance.class, String.class });
						recorder = (StreamRecorder) recorderClazzConstructor.newInstance(new Object[] { appInstance, recorderName });
						
						
						// The recorder was only just constructed and never configured, so the
						// values copied here are its defaults.
						super.loadObject(recorder);
						
						

						defaultRecorder = true;
						
						replyStatus = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflection failure is logged with its own message and falls through to return
			// false, so none of these exceptions leaves the method.
			logException(Severity.getChars(-39 - 17, ""), e);
		}
		catch (InstantiationException e)
		{
			logException(Utils.valueOf("",-28 - -15), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.getChars(2 - 15, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.valueOf("",32 - -31), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Severity.getChars(31 * 9, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.getChars(-56 - -3, ""), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Utils.valueOf("",106+51), e);
		}

		return replyStatus;
	}
    /**
     * Puts the four path variables into a map and lets getUrl fill the class's restLocation
     * template. The fetched object is then cast back to this type.
     */
    public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamrecorderName, WMSClientSecurity wmsClient)
    {
    	Map<String,String> variableMap = new HashMap<String, String>();
    	variableMap.put(Severity.getChars(55+20, ""), vhostName);
    	variableMap.put(Severity.getChars(472/127, ""), appName);
    	variableMap.put(Utils.valueOf("",86-51), instanceName);
    	variableMap.put(Utils.valueOf("",1722/247), streamrecorderName);   	
    	
    	String streamrecorderUrl = getUrl(variableMap, DefaultStreamRecorderConfig.class);
    	return (DefaultStreamRecorderConfig) getObjectFromREST(streamrecorderUrl,DefaultStreamRecorderConfig.class,wmsClient);
    }
}
