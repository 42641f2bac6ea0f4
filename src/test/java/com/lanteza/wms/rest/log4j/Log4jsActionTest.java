/*
 * Checks that a log4j reload which finds no properties to load reports failure and leaves the root
 * logger's existing appenders in place.
 */
package com.lanteza.wms.rest.log4j;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.junit.Test;

public class Log4jsActionTest
{
	@Test
	public void reloadWithoutAnyPropertiesKeepsTheCurrentLogging() throws Exception
	{
		// Points the base path at the system temp directory, where the test relies on no log4j
		// properties being found.
		ConfigBase.wowzaBasePath = System.getProperty("java.io.tmpdir");
		Appender appender = new ConsoleAppender();
		appender.setName("kept");
		Logger.getRootLogger().addAppender(appender);
		try
		{
			WMSResponse resp = new Log4jsAction().reloadAction("reload");

			assertFalse(resp.isSuccess());
			// The same appender instance is still attached, so the logging setup was not reset.
			assertSame(appender, Logger.getRootLogger().getAppender("kept"));
		}
		finally
		{
			// Removing it in finally leaves the global root logger as it was for other tests.
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
