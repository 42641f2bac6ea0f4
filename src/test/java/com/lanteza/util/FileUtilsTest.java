/*
 * Exercises FileUtils on a TemporaryFolder: moving a file to the first free numbered name, walking
 * a directory tree, deleting a non-empty directory, and turning strings into file names.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionFileMovesToFirstFreeName() throws Exception
	{
		File file = folder.newFile("rec.mp4");
		folder.newFile("rec_0.mp4");
		// rec_0.mp4 already exists, so the next number, 1, is used, and the file is moved rather
		// than copied.
		File moved = FileUtils.versionFile(file);
		assertEquals("rec_1.mp4", moved.getName());
		assertFalse(file.exists());
	}

	@Test
	public void traversesSubfoldersAndDeletes() throws Exception
	{
		File sub = folder.newFolder("a", "b");
		Files.write(new File(sub, "x.fso").toPath(), new byte[1]);
		folder.newFile("y.fso");
		final List<String> seen = new ArrayList<String>();
		// onFile is reached both for the nested a/b/x.fso and for the top-level y.fso, and the
		// count of 2 shows that directories themselves are not passed to it.
		FileUtils.traverseDirectory(folder.getRoot(), new IFileProcess()
		{
			public void onFile(File file)
			{
				seen.add(file.getName());
			}
		});
		assertEquals(2, seen.size());
		// Directory a still holds b/x.fso, so deletion must remove its contents first.
		assertTrue(FileUtils.deleteDirectory(new File(folder.getRoot(), "a")));
		assertFalse(sub.exists());
		// Each '/' and ':' becomes '_'.
		assertEquals("a_b_c", FileUtils.toValidFilename("a/b:c"));
		// Everything up to and including the colon prefix is dropped.
		assertEquals("name", FileUtils.streamNameToValidFilename("mp4:name"));
	}
}
