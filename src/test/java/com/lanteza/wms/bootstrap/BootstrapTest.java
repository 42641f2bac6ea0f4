package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class BootstrapTest
{
	@After
	public void clearHome()
	{
		System.clearProperty(Bootstrap.PROP_SERVERHOME);
	}

	@Test
	public void readsTheShippedConfFolder()
	{
		System.setProperty(Bootstrap.PROP_SERVERHOME, ".");
		File conf = new File("conf").getAbsoluteFile();
		assertEquals(new File(conf, "Server.xml").toURI().toString(), Bootstrap.getServerXMLURL());
		assertEquals(new File(conf, "VHosts.xml").toURI().toString(), Bootstrap.getVHostsXMLURL());
		assertEquals(new File(conf, "log4j.properties").toURI().toString(), Bootstrap.getServerLog4jPropertiesURL());
	}

	@Test
	public void noHomeMeansNoConfiguration()
	{
		assertNull(Bootstrap.getServerHome(1));
		assertNull(Bootstrap.getServerXMLURL());
		assertNull(Bootstrap.getTuningConfig());
	}
}
