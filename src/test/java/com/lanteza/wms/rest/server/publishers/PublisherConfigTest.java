package com.lanteza.wms.rest.server.publishers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.security.User;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

// only members of the required group change the publisher password file, on an add or a delete as on an update
public class PublisherConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File passwords;

	@Before
	public void setUp() throws Exception
	{
		passwords = folder.newFile();
		Files.write(passwords.toPath(), "camera secret".getBytes());
		ConfigBase.wowzaBasePath = passwords.getPath(); // the password file's own name comes out blank
		UsersConfig.staticUsers = new ArrayList<UserConfig>();
	}

	private PublisherConfig publisher(String name)
	{
		PublisherConfig publisher = new PublisherConfig(name);
		publisher.setUser(new User("viewer"));
		publisher.setPassword("pw");
		return publisher;
	}

	@Test
	public void aUserOutsideTheGroupAddsNoPublisher() throws Exception
	{
		assertFalse(publisher("encoder").saveNewObject().isSuccess());
		assertEquals("camera secret", new String(Files.readAllBytes(passwords.toPath())));
	}

	@Test
	public void aUserOutsideTheGroupDeletesNoPublisher() throws Exception
	{
		assertFalse(publisher("camera").deleteObject().isSuccess());
		assertEquals("camera secret", new String(Files.readAllBytes(passwords.toPath())));
	}

	// with no authentication there is no user to check, and an update goes ahead
	@Test
	public void withoutAuthenticationAnUpdateGoesAhead() throws Exception
	{
		PublisherConfig publisher = publisher("camera");
		publisher.setUser(null);
		assertTrue(publisher.saveObject().isSuccess());
	}
}
