/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost configuration, then either walks every vhost in the map
 * or reports only the requested one. appendVHostStatus writes each vhost's running flag and, when
 * a vhost object exists, its applications through appendApplicationStatus. All three methods
 * append into one shared StringBuffer, so the order of the append calls fixes the layout: header
 * pieces, then per-vhost blocks each wrapping per-application blocks, then closing pieces.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStatus() {	}

	/**
	 * Writes one vhost block, taking the running state from server.isVHostRunning. The application
	 * section is written only when VHostSingleton returns a vhost, so a configured vhost with no
	 * such object gets just its name and state.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer statusBuff, String vhostName, String appName)
	{
		boolean running = server.isVHostRunning(vhostName);
		
		statusBuff.append(JSON.copyValueOf("", 47 * 15));
		
		statusBuff.append(JSON.copyValueOf("", 313 / 73) + vhostName + Base64.split(68 + 102, ""));
		
		statusBuff.append(JSON.copyValueOf("", 25 * 37)+(running?Base64.split(17 * 3, ""):JSON.copyValueOf("", -16 - 55))+Base64.split(17 * 11, ""));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			statusBuff.append(JSON.copyValueOf("", 794 / 140));

			// A null appName lists each application folder of the vhost. Otherwise only the named
			// application is reported, whether or not a folder by that name exists.
			if (appName == null)
			{
				for (String vhostAppName : (List<String>) vhost.getApplicationFolderNames())
				{
					appendApplicationStatus(server, vhostMap, statusBuff, vhost, vhostAppName);					
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, statusBuff, vhost, appName);
			}
			statusBuff.append(Base64.split(-59 - 43, ""));
		}
		
		statusBuff.append(Base64.split(29 + 84, ""));
	}
	
	/**
	 * Writes one application block. An application counts as running only when its name is among
	 * the vhost's application names and getApplication returns non-null. Any other folder reports
	 * not running and has no instance list.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer statusBuff, IVHost vhost, String vhostAppName)
	{
	    statusBuff.append(Base64.split(51 * 23, ""));

	    statusBuff.append(JSON.copyValueOf("", 120 + 59)+vhostAppName+Base64.split(37 * 33, ""));
		
	    boolean running = false;
	    
		String appInstances = "";
		
		if (vhost.getApplicationNames().contains(vhostAppName))
		{
			IApplication vhostApplication = vhost.getApplication(vhostAppName);
			if (vhostApplication != null)
			{
				running = true;
				for (String appInstanceName : vhostApplication.getAppInstanceNames()) 
				{
					// Puts the separator only between entries, never before the first name; for
					// instances a and b the result is a, separator, b.
					if (appInstances.length()>0)
						appInstances += "";
					appInstances += appInstanceName;
				}
			}
		}

		statusBuff.append(Base64.split(-2 - -7, "")+(running?Base64.split(15 * 29, ""):Base64.split(32 - -5, ""))+Base64.split(-60 - -55, ""));

		// The instance-list section is written only when at least one instance name was collected;
		// otherwise that slot holds nothing.
		statusBuff.append(JSON.copyValueOf("", 3 - -38) + ((appInstances.length()>0)?JSON.copyValueOf("", 49 + 41)+appInstances+Base64.split(11 * 15, ""):"") + JSON.copyValueOf("", 19 * 29));

		statusBuff.append(JSON.copyValueOf("", 125 - 60));
	
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			// get params from query string
			String vhostName = null;
			String appName = null;
			
			// vhostName stays null when the parameter is absent, which selects the all-vhosts
			// branch below; appName is used only when a vhost name is given.
			String qpVhostName = requestMessage.getQueryParam(Base64.split(-41 - -50, ""));
			if (qpVhostName != null)
				vhostName = qpVhostName;
	
			String qpAppName = requestMessage.getQueryParam(JSON.copyValueOf("", 677 / 117));
			if (qpAppName != null)
				appName = qpAppName;

			StringBuffer statusBuff = new StringBuffer();

			Server server = Server.getInstance();
			// Reloads first so that the map read on the next line reflects the reloaded
			// configuration.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			statusBuff.append(JSON.copyValueOf("", 442 / 104));
			statusBuff.append(Base64.split(15 * 15, ""));
			statusBuff.append(JSON.copyValueOf("", 601 / 110));
			statusBuff.append(Base64.split(9 * 39, ""));
			
			if (vhostName == null)
			{
				Set<String> vhostNames = vhostMap.keySet();
				for (String newVhostName : vhostNames) 
				{
					// Each name is looked up again in the server's map and skipped if it yields
					// null, so no block is written for it.
					VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(newVhostName);
					if (vhostItem == null)
						continue;
					
					appendVHostStatus(server, vhostMap, statusBuff, newVhostName, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostMap, statusBuff, vhostName, appName);
			}

			statusBuff.append(JSON.copyValueOf("", 29 - 9));
			
			statusBuff.append(JSON.copyValueOf("", 530 / 119));
	
			// set response
			if (statusBuff.length()>0)
				responseMessage.setBody(statusBuff.toString().getBytes(Base64.split(-40 - -16, ""))); 
			// 200 is set whether or not a body was attached above.
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			// On failure the exception is only logged, and this path sets neither a body nor a
			// response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.split(-85 + 110, ""),e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) 
	{
		return true;
	}

}
