package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CencInfoKeyParamsTest
{
	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
	private final CencInfo info = new CencInfo();

	@Before
	public void setUp()
	{
		info.setKID("0123456789abcdef0123456789abcdef");
		info.setEncKeyBytes(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void tearDown()
	{
		Logger.getRootLogger().removeAppender(appender);
	}

	// adding a DRM entry logs its KID, but never the content key
	@Test
	public void addingAVCASEntryLogsNoContentKey()
	{
		assertTrue(CencDRMInfoVCAS.ingestKeyParams(Collections.singletonMap("drm", "http://localhost/vcas"), info, "drm"));
		assertTrue(log.toString().contains(info.getKID()));
		assertFalse(log.toString().contains(info.getEncKeyString()));
	}

	@Test
	public void addingAWidevineEntryLogsNoContentKey()
	{
		assertTrue(CencDRMInfoWidevine.ingestKeyParams(Collections.singletonMap("drm", "http://localhost/widevine"), info, "drm"));
		assertTrue(log.toString().contains(info.getKID()));
		assertFalse(log.toString().contains(info.getEncKeyString()));
	}
}
