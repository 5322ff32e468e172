package com.nornevik.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The path, node-id and content-id rules of Common that the file list, uploads and downloads
 * rest on. A plain Application is enough: nothing here needs the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonPathAndFingerprintTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathsJoinWithOneSlashAndSplitBackIntoFolderAndName() {
		assertEquals("/a.txt", Common.getFileFullPath(Const.ROOT_DIR, "a.txt"));
		assertEquals("/docs/a.txt", Common.getFileFullPath("/docs", "a.txt"));
		assertEquals("/docs/a.txt", Common.getFileFullPath("/docs/", "a.txt"));
		assertEquals("/cache/u/docs/a.txt", Common.getFileFullPath("/cache/u", "/docs/a.txt"));
		assertEquals("/cache/u/docs/a.txt", Common.getFileFullPath("/cache/u/", "/docs/a.txt"));

		assertEquals("/docs", Common.getParentPathFromPath("/docs/a.txt"));
		assertEquals("/", Common.getParentPathFromPath("/a.txt"));
		assertEquals("a.txt", Common.getFileNameFromPath("/docs/a.txt"));
	}

	@Test
	public void aNewFolderGetsTheSameParentIdAsTheListingOfItsFolder() {
		// makeDirFile derives the parent id from the joined path; loadFileList from the folder.
		String full = Common.getFileFullPath("/docs", "new");
		assertEquals(Common.computeFingerprint("/docs"),
				Common.computeFingerprint(Common.getParentPathFromPath(full)));
		assertEquals(Common.computeFingerprint(Const.ROOT_DIR),
				Common.computeFingerprint(Common.getParentPathFromPath(Common.getFileFullPath("/", "new"))));
		assertNotEquals(Common.computeFingerprint("/docs"), Common.computeFingerprint("/Docs"));
	}

	@Test
	public void digestsAreHexOfTheUtf8Bytes() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Common.encryption("MD5", "abc".getBytes()));
		assertEquals("da853b0d3f88d99b30283a69e6ded6bb", Common.encryption("MD2", "abc".getBytes()));
		assertEquals(Common.encryption("MD5", "/照片".getBytes(StandardCharsets.UTF_8)),
				Common.computeFingerprint("/照片"));
	}

	@Test
	public void theContentIdHashesBlocksOf256KiBAndAChunkGetsTheIdOfTheSameBytesAsAFile() throws Exception {
		byte[] data = new byte[600000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 + 7);
		}
		File whole = write("whole.bin", data);
		MessageDigest total = MessageDigest.getInstance("SHA-1");
		int block = 256 * 1024;
		for (int start = 0; start < data.length; start += block) {
			byte[] part = Arrays.copyOfRange(data, start, Math.min(data.length, start + block));
			total.update(MessageDigest.getInstance("SHA-1").digest(part));
		}
		assertEquals(hex(total.digest()), Common.getFileMCID(whole));

		File chunk = write("chunk.bin", Arrays.copyOfRange(data, 300000, 600000));
		assertEquals(Common.getFileMCID(chunk), Common.getFile4MCID(whole, 300000, 600000));
		assertEquals(null, Common.getFileMCID(new File(tmp.getRoot(), "missing.bin")));
	}

	@Test
	public void namesWithReservedCharactersAreInvalidAndDotNamesAreSpecial() {
		assertTrue(Common.isValidFileName("Report 2014 (final).doc"));
		assertTrue(Common.isValidFileName("照片"));
		for (String bad : new String[] {"a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\tb"}) {
			assertFalse(bad, Common.isValidFileName(bad));
		}
		assertTrue(Common.isSpecialFolderName("."));
		assertTrue(Common.isSpecialFolderName(".."));
		assertFalse(Common.isSpecialFolderName("...x"));
	}

	private File write(String name, byte[] data) throws IOException {
		File file = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
