/*
 * Checks two ConfigBase rules through small subclasses: saveObject validates the annotated fields
 * and throws ConfigBaseException with an error map keyed by field name, and a file name built from
 * a {templateName} pattern is refused with a 400 ResourceException when the substituted name
 * leaves the config's folder.
 */
package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

import com.lanteza.wms.rest.ConfigBase.ConfigBaseException;

public class ConfigBaseValidationTest
{
	public static class PortConfig extends ConfigBase
	{
		@WMSValidInt(min = 1, max = 65535)
		protected int port = 0;

		@WMSValidString(min = 1, max = 8)
		protected String name = "live";
	}

	// a save first validates the object through Bean Validation: ConfigBaseValid hands each field to the config's rules
	@Test
	public void aSaveIsRefusedForEachFieldOutOfBoundsAndGoesAheadWhenValid() throws Exception
	{
		PortConfig config = new PortConfig();
		// 13 characters against a maximum of 8, so both fields fail in the same save.
		config.name = "much too long";
		try
		{
			config.saveObject();
			fail("an invalid config was saved");
		}
		catch (ConfigBaseException e)
		{
			assertTrue(e.errors.toString(), e.errors.containsKey("port"));
			// The value stored for port equals the rule's min.
			assertEquals("1", e.errors.get("port"));
			assertTrue(e.errors.toString(), e.errors.containsKey("name"));
		}

		config.port = 1935;
		config.name = "live";
		// With both fields in range the save returns a result instead of throwing.
		assertNotNull(config.saveObject());
	}

	/**
	 * The placeholder in xmlFilename is filled from the config's string key map.
	 */
	@WMSConfig(xmlFilename = "{templateName}.xml")
	public static class TemplateConfig extends ConfigBase
	{
	}

	// a name from the request names a file inside the config's folder, never one outside it
	@Test
	public void aTemplateNameStaysInsideItsFolder()
	{
		TemplateConfig config = new TemplateConfig();
		config.addToStringKeyMap("templateName", "transrate");
		assertTrue(config.getFilename(), config.getFilename().contains("transrate"));

		config.addToStringKeyMap("templateName", "../../../transrate");
		try
		{
			// The message argument calls getFilename first and that call must throw, so fail runs
			// only if the name was accepted.
			fail("a file outside the folder: " + config.getFilename());
		}
		catch (ResourceException e)
		{
			assertEquals(Status.CLIENT_ERROR_BAD_REQUEST, e.getStatus());
		}
	}
}
