/*
 * Exposes the current log4j loggers as name and level pairs for a GET request. loadObject clears
 * the list and refills it from LogManager on every call, so the result reflects the hierarchy at
 * that moment. Each pair is held in a WMSLoggerConfig.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSDescription(text = "Server log4j system", get = "Retrieves the Server log4j configuration")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j", restVerbs = { "GET" })
@XStreamAlias("Log4js")
public class Log4js extends ConfigBase
{
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggerConfigs = null;

	public Log4js()
	{
		loggerConfigs = new ArrayList<WMSLoggerConfig>();
	}

	@Override
	public boolean loadObject()
	{
		loggerConfigs.clear();
		// getCurrentLoggers leaves out the root logger, so the root appears only as an ancestor in
		// the level search below.
		Enumeration e = LogManager.getCurrentLoggers();
		while (e.hasMoreElements())
		{
			Logger l = (Logger) e.nextElement();
			Level o = l.getLevel();
			// without an own level, the nearest ancestor's level applies
			if (o == null)
			{
				Category parent = l.getParent();
				// Walks up until some ancestor has a level. For example, if logger a.b has none
				// set and a is at WARN, WARN is reported.
				while (o == null && parent != null)
				{
					o = parent.getLevel();
					parent = parent.getParent();
				}
			}

			if (o == null)
			{
				// When no level exists anywhere up the chain, a fixed text is reported as the
				// level.
				loggerConfigs.add(new WMSLoggerConfig(l.getName(), Severity.getChars(25 - 61, "\t351/6,")));
			}
			else
			{
				loggerConfigs.add(new WMSLoggerConfig(l.getName(), o.toString()));
			}
		}

		return true;
	}

	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;

		@JsonProperty("logLevel")
		public String logLevel;

		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}

}
