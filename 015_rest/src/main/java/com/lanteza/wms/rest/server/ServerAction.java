/*
 * Answers server action requests with a WMSResponse. Stop and restart mark success, set a message,
 * log, and start a thread that later ends the JVM with exit code 0 or 400, while start only sets a
 * message.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

@WMSDescription(text = "Server Actions", put = "Tells the Server to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class ServerAction extends ActionBase
{
	public WMSResponse stopAction(String serverName)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.valueOf("", 953 / 139));
		(new Thread(new ExitThreadClass(0))).start();
		ConfigBase.logInfo(Severity.getChars(-25 - -43, ""));
		return response;
	}

	public WMSResponse startAction(String serverName)
	{
		WMSResponse response = new WMSResponse();
		// Success is never set here, so the response keeps WMSResponse's default for it.
		response.setMessage(Severity.getChars(-17 - -20, ""));
		return response;
	}

	public WMSResponse restartAction(String serverName)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.valueOf("", 149 / 34));
		(new Thread(new ExitThreadClass(400))).start();
		ConfigBase.logInfo(Severity.getChars(93 - 53, ""));
		return response;
	}

	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		@Override
		public void run()
		{
			try
			{
				// An interrupt cuts the wait short, and the exit then follows at once.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
			System.exit(exitCode);
		}
	}

}
