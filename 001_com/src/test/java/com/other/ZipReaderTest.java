/*
 * The first test writes a jar with one entry into a temp folder and opens it with
 * getPrivateZipReader. It checks that a present entry reads back its bytes and that a missing one
 * gives null from both readFile and getZipEntry. It also checks that a JDK class loads, an unknown
 * class throws, and a missing jar fails with IOException. The second test expects getInstance to
 * throw IOException for a list naming the main jar when that jar cannot be opened.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipReaderTest {
	@TempDir
	Path dir;

	@Test
	void readsEntriesOfItsJarAndSaysWhatIsMissing() throws Exception {
		File jar = dir.resolve("t.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("com/other/Page.html"));
			out.write("<SUB x>".getBytes());
		}
		ZipReader reader = ZipReader.getPrivateZipReader(jar.getPath());
		try (InputStream in = reader.readFile("com/other/Page.html")) {
			assertEquals("<SUB x>", new String(in.readAllBytes()));
		}
		assertNull(reader.readFile("com/other/None.html"));
		assertNull(reader.getZipEntry("com/other/None.html"));
		assertSame(String.class, reader.loadClass("java.lang.String"));
		assertThrows(ClassNotFoundException.class, () -> reader.loadClass("com.other.NoSuchPage"));
		assertThrows(IOException.class, () -> ZipReader.getPrivateZipReader(dir.resolve("none.jar").toString()));
	}

	@Test
	void theStartFailsWithoutTheMainJar() {
		Vector jars = new Vector();
		jars.addElement("ext.jar");
		jars.addElement(ServerConstants.JARFILENAME);
		assertThrows(IOException.class, () -> ZipReader.getInstance(jars));
	}
}
