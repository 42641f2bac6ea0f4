/*
 * Handles a PUT on an instance action. Outside trade-show mode it reads the vhost, application and
 * instance names from the request attributes, URL-decodes them, and loads an InstanceConfig into
 * actionRedirectObject, a field from ActionBase, before handing off to super.put.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT")
public class InstanceAction extends ActionBase
{
    private String vhostName = null;
    private String appName = null;
    private String instanceName = null;

    public InstanceAction()
    {
        super();
    }

    @Override
    public Representation put(Representation entity)
    {
        boolean success = true;

        // In trade-show mode no lookup happens and success stays true, so super.put always runs.
        if (!inTradeShowMode)
        {
            user = getRequest().getClientInfo().getUser();
            vhostName = (String) this.getRequestAttributes().get(Severity.getChars(61 + 26, "!06)/\u0012<3:"));
            appName = (String) this.getRequestAttributes().get(Utils.valueOf("euvIido", 827 / 196));
            instanceName = (String) this.getRequestAttributes().get(Severity.getChars(-8 - -25, "x|``txt}W{vy"));

            try
            {
                // If a decode throws, the names decoded before it stay decoded and the later ones
                // stay raw; a failure on appName, for example, leaves instanceName undecoded, and
                // the code carries on after the warning.
                vhostName = URLDecoder.decode(vhostName, Severity.getChars(1254 / 193, "SSN$2"));
                appName = URLDecoder.decode(appName, Severity.getChars(37 * 21, "\\^M!5"));
                instanceName = URLDecoder.decode(instanceName, Severity.getChars(346 / 94, "VPC+?"));
            }
            catch (UnsupportedEncodingException e)
            {
                ConfigBase.logWarn(Utils.valueOf("Si{|z{c\u007fzjt1w}wzr~v~:}so>~pqKmwqgikl0+", 1198 / 178) + instanceName, e);
            }

            actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
            ((InstanceConfig)actionRedirectObject).setUser(user);
            // Set before loading so that, when loadObject finds no matching vhost, application or
            // instance, the response keeps 404 and null is returned.
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            success = ((InstanceConfig)actionRedirectObject).loadObject();

        }

        if (success)
            return super.put(entity);

        return null;
    }

}
