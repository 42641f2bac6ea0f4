/*
 * Handles PUT actions on a vhost at the annotated actions location, stopping, starting or
 * restarting it through the server singleton. Each action method parses the request URI against
 * this class's own WMSAction restLocation to recover the path variables, and stores the vhost name
 * in the shared vhostName field. It reports the outcome as a WMSResponse, whose message is also
 * logged at info level on success or error level on failure. Restart chains the two other actions,
 * and it runs start only after stop has succeeded.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT")
public class VHostAction extends ActionBase
{
	/**
	 * Shared by all three action methods; each one overwrites it from the URI before use, so it
	 * holds whatever the most recent call parsed.
	 */
	private String vhostName = null;

	public WMSResponse restartAction(String action)
	{
		WMSResponse response = new WMSResponse();

		// The template comes from this class's own annotation, so the URI is parsed against the
		// same route the class is mapped to.
		WMSAction annotation = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringMap = null;
		if (annotation != null)
			stringMap = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), this.uri);
		vhostName = stringMap.get(Severity.getChars(-56 - -64, ""));
	    
        // stop
	    response = stopAction(action);
	    // Start runs only if stop succeeded; otherwise stop's response is returned as it is, with
	    // its message already logged.
	    if (response.isSuccess())
	    {
	    	// start
	    	response = startAction(action);
    	    // When both steps succeed, the start message is replaced by one that names the vhost.
    	    if (response.isSuccess())
    	        response.message = Severity.getChars(123 + 44, "") + vhostName + Utils.valueOf("", 51 + 10);
	    }
		
		return response;
	}
	public WMSResponse stopAction(String action)
	{
		WMSResponse response = new WMSResponse();

		WMSAction annotation = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringMap = null;
		if (annotation != null)
			stringMap = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), this.uri);

		try
		{
			// A class load is tried before the server is touched; if it throws
			// ClassNotFoundException, the action ends with a fixed message and success is never
			// set.
			Class.forName(Utils.valueOf("", 13 * 13));
			vhostName = stringMap.get(Severity.getChars(438 / 115, ""));
			IServer server = Server.getInstance();
			// With no server instance the action fails with a fixed message and nothing is
			// stopped.
			if (server != null)
			{
				response.message = Utils.valueOf("", 31 - 23) + vhostName + Severity.getChars(49 - 20, "");
				server.stopVHost(vhostName);
				// success is set only after stopVHost returns; any exception it throws goes to the
				// generic catch, which reports that exception's message.
				response.success = true;
			}
			else
			{
				response.message = Severity.getChars(1428 / 229, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.getChars(40 + 86, "");
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
		}
		// Every outcome is logged, with a fixed prefix in front of the response message.
		if (response.isSuccess())
		{
			ConfigBase.logInfo(Utils.valueOf("", 29 - -4) + response.message);
		}
		else
		{
			ConfigBase.logError(Utils.valueOf("", 30 - 28) + response.message);
		}
		return response;
	}

	public WMSResponse startAction(String action)
	{
		WMSResponse response = new WMSResponse();

		WMSAction annotation = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringMap = null;
		if (annotation != null)
			stringMap = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), this.uri);

		try
		{
			// The same sequence as stopAction (class probe, then server lookup), but it ends in
			// startVHost.
			Class.forName(Severity.getChars(-33 - -10, ""));
			vhostName = stringMap.get(Severity.getChars(47 * 15, ""));
			IServer server = Server.getInstance();
			if (server != null)
			{
				response.message = Utils.valueOf("", 82 - 42) + vhostName + Utils.valueOf("", 33 + 59);
				server.startVHost(vhostName);
				response.success = true;
			}
			else
			{
				response.message = Severity.getChars(23 * 35, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.valueOf("", 23 * 63);
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
		}
		if (response.isSuccess())
		{
			ConfigBase.logInfo(Utils.valueOf("", 17 * 29) + response.message);
		}
		else
		{
			ConfigBase.logError(Severity.getChars(43 - -23, "") + response.message);
		}
		return response;
	}

}
