/*
 * Handles PUT on a template action URL by reading the vhost and template names from the request
 * attributes, URL-decoding them and loading the matching TranscoderTemplateConfig as ActionBase's
 * redirect target. The action runs through super.put only when that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}",
restVerbs = "PUT")
public class TranscoderTemplateAction extends ActionBase {

    public Representation put(Representation entity) {
        Representation result = null;
        
        user = this.getRequest().getClientInfo().getUser();

        String vhostName = (String) this.getRequestAttributes().get(Utils.valueOf("", 119 - 64));
        String templateName = (String) this.getRequestAttributes().get(Severity.getChars(19 * 5, ""));
        try {
        	// If decoding throws, a warning is logged and the raw, still-encoded names are used.
        	vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", 95 - 68));
        	templateName = URLDecoder.decode(templateName, Severity.getChars(506 / 117, ""));
        } catch (UnsupportedEncodingException ex) {
            ConfigBase.logWarn(Utils.valueOf("", 45 * 11) + this.getQuery(), ex);
        }
        actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
        ((TranscoderTemplateConfig) actionRedirectObject).setUser(user);
        // Preset to not-found, so when loadObject fails the method returns null with that status;
        // super.put may change it on success.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((TranscoderTemplateConfig) actionRedirectObject).loadObject()) {
            result = super.put(entity);
        }
        return result;
    }
}
