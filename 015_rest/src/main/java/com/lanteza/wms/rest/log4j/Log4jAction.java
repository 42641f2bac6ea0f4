/*
 * Handles PUT requests that either change one log4j logger named in the request path or reload the
 * whole configuration. doInit stores the logger name from the request attributes. Each level
 * method looks that logger up without creating it, sets its level and reports the outcome in a
 * WMSResponse whose success flag is set only when the change was made. reloadAction ignores the
 * logger name and rebuilds the configuration from a class-path resource.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", restVerbs = { "PUT" })
public class Log4jAction extends ActionBase
{
	// Set in doInit and read by every level method, so those methods depend on doInit having run;
	// it stays null if the request has no such attribute.
	private String loggerName;

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		loggerName = (String) (getRequestAttributes().get(Utils.valueOf("okbabzGkfi", 57 * 27)));
	}

	public WMSResponse reloadAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		try
		{
			// The reset happens only once the resource has been found.
			URL log4jProps = getClass().getClassLoader().getResource(Severity.getChars(25 + 23, "|~u'~;fewi\u007fiht{l"));
			if (log4jProps != null)
			{
				// Resetting first drops the existing appenders and levels, since
				// PropertyConfigurator.configure adds to the current setup rather than replacing
				// it. If configure throws, the reset has already taken effect and the catch only
				// reports the message.
				LogManager.resetConfiguration();
				PropertyConfigurator.configure(log4jProps);
				resp.setSuccess(true);
				resp.setMessage(Utils.valueOf("C\u007fv&y:edxh|houxm?fhnf$wckghnnh-}zsrw`gsc{t`", 17 * 31));
				return resp;
			}

			// The current configuration stays and success stays false.
			resp.setMessage(Severity.getChars(381 / 77, "Gjskl)ddx-b`spf3xzq#r7jism{mthgp$cokm"));
			return resp;
		}
		catch (Exception e)
		{
			resp.setMessage(e.getMessage());
			return resp;
		}

	}

	public WMSResponse debugAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		// exists returns null for a name log4j has not created, so an unknown name is reported
		// back instead of a new logger being added.
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			resp.setMessage(Severity.getChars(373 / 108, "Okbabz)") + loggerName + Severity.getChars(-46 - 29, "5rx}j:usi>z8(17"));
		}
		else
		{
			// Only this logger's level changes; descendants without a level of their own inherit
			// DEBUG from it, and those with one keep it.
			logger.setLevel(Level.DEBUG);
			resp.setSuccess(true);
			resp.setMessage(Utils.valueOf("\u0010298)/%c\"*4g", 81 + 11) + loggerName + Severity.getChars(29 * 47, "s'0\"w,6z?9?+8"));
		}

		return resp;
	}

	public WMSResponse infoAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			resp.setMessage(Severity.getChars(1120 / 173, "Jhonoy,") + loggerName + Severity.getChars(84 - 22, ">{/$1c**2g-1#88"));
		}
		else
		{
			// This is the same lookup as debugAction, but the level becomes INFO.
			logger.setLevel(Level.INFO);
			resp.setSuccess(true);
			resp.setMessage(Utils.valueOf("Ii`o`dl,ka}0", 479 / 80) + loggerName + Utils.valueOf("e5\"<i>$l$ )?", 87 + 110));
		}

		return resp;
	}

	public WMSResponse warnAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			resp.setMessage(Utils.valueOf("Yyp\u007f|h;", -12 - 63) + loggerName + Utils.valueOf("}:0%2b-+1f\"0 9?", 8 + 85));
		}
		else
		{
			// With WARN, this logger passes only warnings and the more severe ERROR and FATAL
			// events.
			logger.setLevel(Level.WARN);
			resp.setSuccess(true);
			resp.setMessage(Utils.valueOf("Aahwx|t4sye8", 3 * 47) + loggerName + Severity.getChars(37 * 37, "y)>(}*0`6#1*"));
		}

		return resp;
	}

	public WMSResponse errorAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			resp.setMessage(Severity.getChars(-11 - -58, "C\u007fvuvf5") + loggerName + Utils.valueOf("+hbk|0\u007f}g4pn~km", 46 - 3));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			resp.setSuccess(true);
			resp.setMessage(Utils.valueOf("Jhoncek-h`b1", 1403 / 210) + loggerName + Utils.valueOf("\u007fsdv#pj&bz{ey", 80 + 47));
		}

		return resp;
	}

	public WMSResponse fatalAction(String action)
	{
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			resp.setMessage(Utils.valueOf("\u001b7>=>.}", 28 - -59) + loggerName + Severity.getChars(1396 / 202, "&cgly+bbz/ui{``"));
		}
		else
		{
			// FATAL is the strictest of these levels and leaves only fatal events from this
			// logger.
			logger.setLevel(Level.FATAL);
			resp.setSuccess(true);
			resp.setMessage(Severity.getChars(60 - 1, "Wszyv.&b%+7f") + loggerName + Severity.getChars(848 / 163, "%ub|)~d,ko{q}"));
		}

		return resp;
	}

}
