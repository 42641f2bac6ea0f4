/*
 * Reloads the whole log4j configuration on a PUT request. It tries a properties resource on the
 * class path first, then a file under the base path held in ConfigBase.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the log4j system to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/actions/{action}", restVerbs = { "PUT" })
public class Log4jsAction extends ActionBase
{

	public Log4jsAction()
	{
		super();
	}

	public WMSResponse reloadAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		try
		{
			// The reset happens only once a source has been found. If neither exists, the current
			// configuration stays and success stays false.

			// first the class path, then a file below the base path
			URL log4jProps = getClass().getClassLoader().getResource(Severity.getChars(1199 / 235, "ii`<c${~b~jbe{vg"));
			if (log4jProps != null)
			{
				LogManager.resetConfiguration();
				PropertyConfigurator.configure(log4jProps);
				resp.setSuccess(true);
				resp.setMessage(Utils.valueOf("\u001e<3a<y(+5+9/*6er\"emic'zlfdmikk0bgpwped~lvwe", -7 - 7));
				return resp;
			}

			// This is plain concatenation, so the separator between the base path and the file
			// name has to come from one of the two parts.
			String log4jPropsFile = ConfigBase.wowzaBasePath + Utils.valueOf("ehfo%gcj:e>a`|dpdcq|i", 507 / 84);
			if (new File(log4jPropsFile).exists())
			{
				// Resets before configuring because PropertyConfigurator adds to the existing
				// setup; the String overload reads the file from disk by name.
				LogManager.resetConfiguration();
				PropertyConfigurator.configure(log4jPropsFile);
				resp.setSuccess(true);
				resp.setMessage(Severity.getChars(-53 - -46, "\u00155<h7p/rnrfvqob{)lb`h.}u}}rppr7klyxynmyumnz"));
				return resp;
			}

			// The message ends with the full file path that was checked, which shows a wrong base
			// path directly.
			resp.setMessage(Utils.valueOf("Eh}en+bbz/|~qr`p6qqu\u007f;", 722 / 104) + log4jPropsFile);
			return resp;
		}
		catch (Exception e)
		{
			// Any exception ends here with success left false, including one thrown by configure
			// after the reset.
			resp.setMessage(e.getMessage());
			return resp;
		}

	}

}
