/*
 * Copies a file inside a JUnit temporary folder, then checks both the copied bytes and that a
 * missing source makes copyFile return false instead of throwing.
 */
package kr.co.callalin.mdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class NXFileUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyFileCopiesAndMissingSourceFails() throws Exception {
		File source = folder.newFile("source.txt");
		Files.write(source.toPath(), "saved terms".getBytes("UTF-8"));
		// The target does not exist beforehand, so copyFile has to create it.
		File target = new File(folder.getRoot(), "target.txt");
		assertTrue(NXFileUtil.copyFile(source, target));
		assertEquals("saved terms", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		// Neither file exists, and the result must be false with no exception.
		assertFalse(NXFileUtil.copyFile(new File(folder.getRoot(), "missing.txt"), new File(folder.getRoot(), "other.txt")));
	}
}
