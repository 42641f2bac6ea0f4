package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	@Test
	public void aStreamGetsNoDvrRecorderWithoutALicence() throws Exception
	{
		VHost vhost = vhost();
		vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvrrecorder", new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		assertNull(appInstance.getStreams().getDvrRecorder("cam1", "dvrrecorder", true));
		assertNull(appInstance.getStreams().getDvrRecorder("cam1", "dvrrecorder", false));
	}

	// a vhost whose home is a temporary folder, where the application makes its folders
	static VHost vhost() throws Exception
	{
		final String home = Files.createTempDirectory("vhost").toString() + File.separator;
		return new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home;
			}
		};
	}
}
