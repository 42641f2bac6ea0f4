/*
 * Checks that ModuleMediaWriterFileMover copies a finished recording from the stream storage dir
 * to the configured destination under the same name. The copy can complete after the notify call
 * returns. So the test polls for the target up to 100 times at 20 ms, about two seconds, before
 * checking its bytes. It also checks that the source is still there.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finishedRecordingIsCopiedToTheDestination() throws Exception
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		File storage = tmp.newFolder("content");
		File dest = tmp.newFolder("archive");
		appInstance.setStreamStorageDir(storage.getPath());
		// every property name of the module is a hidden string (blank), so the one blank key carries the destination
		appInstance.getProperties().setProperty("", dest.getPath() + File.separator);
		ModuleMediaWriterFileMover module = new ModuleMediaWriterFileMover();
		// Started only after the storage dir and the destination property are set on the app
		// instance.
		module.onAppStart(appInstance);

		MediaStreamLive stream = new MediaStreamLive();
		// The stream is named "cam" to match the recording file name in storage.
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("cam");
		File recording = new File(storage, "cam.mp4");
		Files.write(recording.toPath(), new byte[] {1, 2, 3});

		// The write-complete notice for this stream and file should set off the copy.
		appInstance.notifyMediaWriterOnWriteComplete(stream, recording);

		File target = new File(dest, "cam.mp4");
		// Waits for the copy, giving up after about two seconds; the assert then fails if the
		// target never appeared.
		for (int i = 0; i < 100 && !target.exists(); i++)
			Thread.sleep(20);
		assertTrue(target.exists());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
		assertTrue("the source is kept unless deleteSource", recording.exists());
	}
}
