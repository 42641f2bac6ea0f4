package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instances")
@WMSDescription(
        text = "Application Instances",
        get = "Retrieves the list of Instances for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances",
        restVerbs = "GET",
        xmlFilename = "")
public class InstancesConfig extends ApplicationConfigBase
{
    @JsonProperty("instanceList")
    @XStreamImplicit(itemFieldName = "InstanceList")
    protected List<InstanceConfig> instanceList = null;

    
    public InstancesConfig()
    {
        super();
    }

    public InstancesConfig(String vhostName, String appName)
    {
        super(vhostName, appName);
    }


    public List<InstanceConfig> getInstanceList()
    {
        return instanceList;
    }
    
    public InstanceConfig getInstanceByName(String instanceName)
    {
        InstanceConfig ret = null;
        for(InstanceConfig instanceConfig : instanceList)
        {
            if (instanceConfig.getInstanceName().equals(instanceName))
            {
                ret = instanceConfig;
                break;
            }
        }
        return ret;
    }
    
    
    @Override
    public boolean loadObject()
    {   
        boolean success = false;

        vhostName = getStringVariable(Severity.getChars(17 * 5, "#>8+-\u0014:18"));
        appName = getStringVariable(Utils.valueOf("\"45\b&%,", 31 * 61));

        this.instanceList = new ArrayList<InstanceConfig>();
        try
        {
            Class.forName(Utils.valueOf("fij&~e|vl x}b<e|zec6PLSsnj", 29 * 41));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
                IApplication application = vhost.getApplication(appName);
                if (application != null)
                {
                    success = true;
                    List<String> instanceNames = application.getAppInstanceNames();
                    for(String instanceName : instanceNames)
                    {
                        InstanceConfig instanceConfig = new InstanceConfig(vhostName, appName, instanceName);
                        instanceConfig.loadObject();
                        instanceList.add(instanceConfig);
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            logException(Severity.getChars(23 + 44, "\n*62&&*/8\u000f\" )96|?;42\u0018:3?8("), e);
        }
        
        Collections.sort(instanceList);
        return success;
    }

    public static InstancesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity user)
    {
        HashMap<String, String> request = new HashMap<String, String>();
        request.put(Severity.getChars(57 * 59, "uljusFhgn"), vhostName);
        request.put(Utils.valueOf("dvwFhgn", 1135 / 208), appName);
        return (InstancesConfig) getObjectFromREST(getUrl(request, InstancesConfig.class), InstancesConfig.class, user);
    }
    
}
