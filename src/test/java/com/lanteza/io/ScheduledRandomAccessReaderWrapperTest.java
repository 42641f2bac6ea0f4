/*
 * Checks that a ScheduledRandomAccessReaderWrapper built with a null first argument over a plain
 * DirectRandomAccessReader returns a whole 100-byte file from a single read.
 */
package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	@Test
	public void aWrapperWithoutAStreamReadsTheWholeFile() throws Exception
	{
		final File f = File.createTempFile("scheduledwrapper", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[100];
		// Each byte holds its own index from 0 to 99, so a byte out of place fails the array
		// comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		Files.write(f.toPath(), data);
		// The anonymous subclass sets the file and fullPath fields in an instance initializer
		// before open() is called.
		DirectRandomAccessReader reader = new DirectRandomAccessReader() {{ file = f; fullPath = f.getAbsolutePath(); }};
		reader.open();

		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, reader, 32, 16);
		wrapper.open();
		byte[] buf = new byte[100];
		assertEquals(100, wrapper.read(buf, 0, 100));
		assertArrayEquals(data, buf);
		wrapper.close();
		reader.close();
	}
}
