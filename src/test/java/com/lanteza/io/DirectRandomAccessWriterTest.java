/*
 * Checks that DirectRandomAccessWriter writes to the file a media stream names for writing, and
 * does not touch the one it names for reading. A dynamic proxy answers the stream's two file
 * lookups by method name, and the test then checks both files on disk.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

public class DirectRandomAccessWriterTest
{
	@Test
	public void theWriterWritesWhereTheStreamIsWrittenNotWhereItIsRead() throws Exception
	{
		File dir = Files.createTempDirectory("writer").toFile();
		dir.deleteOnExit();
		final File readFile = new File(dir, "read.mp4"), writeFile = new File(dir, "write.mp4");
		writeFile.deleteOnExit();
		readFile.deleteOnExit();
		// The handler returns null for every other method, which a proxy can only hand back for
		// methods that return an object.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getStreamFileForWrite") ? writeFile : method.getName().equals("getStreamFileForRead") ? readFile : null);

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(null, stream, dir.getPath(), "a", "mp4");
		writer.open();
		writer.write(new byte[] {1, 2, 3}, 0, 3);
		writer.close();
		// Three bytes in write.mp4 and no read.mp4 at all show that the path came from
		// getStreamFileForWrite.
		assertEquals(3, writeFile.length());
		assertFalse(readFile.exists());
	}
}
