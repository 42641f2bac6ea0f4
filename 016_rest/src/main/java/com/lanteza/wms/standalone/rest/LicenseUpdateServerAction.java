package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(
		restLocation = "/v2/servers/{serverName}/actions/{action}",
		restVerbs = "PUT")

public class LicenseUpdateServerAction extends ActionBase
{

    public LicenseUpdateServerAction()  {
		super();
	}

    /**
     * Restarts the server by exiting the process shortly after responding.
     * @param  serverName Name of the server
     * @return success: true
     * */
	public WMSResponse restartAction(String serverName)
    {
    	WMSResponse vr = new WMSResponse();
    	vr.setSuccess(true);
    	vr.setMessage(Utils.valueOf("", 18));
    	
		ExitThreadClass exit = new ExitThreadClass(400);
		new Thread(exit).start();
		
    	ConfigBase.logInfo(Severity.getChars(35, ""));
    	
    	return vr;
    }
	
	 // Exits the JVM with the given code after a one second delay
	 public class ExitThreadClass implements Runnable {
		 
		private int exitCode;
		
		public ExitThreadClass(int exitCode)
		{
			this.exitCode= exitCode;
		}
		
		@Override
	    public void run() {                                                           
		    try {                                                                                   
		        Thread.sleep(1000);                      
		    } catch(InterruptedException ie) {} 
		                                                                                                                
		    System.exit(exitCode);
		}   
		
	 }

}
