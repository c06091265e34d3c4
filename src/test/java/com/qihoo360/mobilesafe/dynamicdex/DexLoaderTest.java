/*
 * Runs the dex SDK's install, check, update and reflection path against the Robolectric app's
 * files directory. DexLoader.createDexLoader installs the libclearsdk asset there when the copy is
 * absent or fails the check against its .md5 file. It copies the asset's version beside the SDK
 * and returns a class loader over it, or null when the install fails. SdkCleaner applies a pending
 * _new.gzip update in place, and VersionReader reads the version files these steps write. The
 * helpers seed those files in UTF-8, so each test sets up the state it needs.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import dalvik.system.DexClassLoader;

/**
 * The dex SDK as an app installs, checks and loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {

	private Application app;
	private File files;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every file the code under test reads or writes lives here, so the helpers below work
		// relative to it.
		files = app.getFilesDir();
	}

	private File write(String name, byte[] content) throws Exception {
		File file = new File(files, name);
		Files.write(file.toPath(), content);
		return file;
	}

	private File write(String name, String content) throws Exception {
		return write(name, content.getBytes("UTF-8"));
	}

	private String read(String name) throws Exception {
		// Decodes as UTF-8, matching write, so text round-trips unchanged.
		return new String(Files.readAllBytes(new File(files, name).toPath()), "UTF-8");
	}

	private static byte[] gzip(String content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(content.getBytes("UTF-8"));
		// Closing finishes the stream and writes the gzip trailer; calling toByteArray before it
		// would return an incomplete archive.
		gzip.close();
		return out.toByteArray();
	}

	@Test
	public void createDexLoaderInstallsTheSdkAndLoadsThroughIt() throws Exception {
		DexClassLoader loader = DexLoader.createDexLoader(app, "libclearsdk", "test");

		assertNotNull(loader);
		// The installed file must equal the gunzipped asset, so the install decompresses rather
		// than copying raw bytes.
		byte[] sdk = StreamUtil.readBytes(new GZIPInputStream(app.getAssets().open("libclearsdk.gzip")));
		assertArrayEquals(sdk, Files.readAllBytes(new File(files, "libclearsdk").toPath()));
		// The copy goes through libclearsdk.tmp, which must be gone after a successful install.
		assertFalse(new File(files, "libclearsdk.tmp").exists());
		// The installed version, read from the files directory, matches the asset's own version of
		// 1, so the version was copied along with the SDK.
		assertEquals(1, VersionReader.readVersion(app, "libclearsdk.gzip"));
		assertEquals(1, VersionReader.readAssetVersion(app, "libclearsdk.gzip"));

		// on the JVM a DexClassLoader reaches its parent's classes
		Object list = DexLoader.newInstance(DexLoader.getConstructor(loader, "java.util.ArrayList"));
		Method add = DexLoader.getMethod(loader, "java.util.ArrayList", "add", Object.class);
		assertEquals(true, DexLoader.invokeMethod(list, add, "x"));
		Method inherited = DexLoader.getMethod(loader, "java.util.ArrayList", "toString");
		assertEquals("[x]", DexLoader.invokeMethod(list, inherited));
		// toString, inherited from a superclass of ArrayList, is found. wait, declared on Object,
		// gives null rather than throwing.
		assertNull(DexLoader.getMethod(loader, "java.util.ArrayList", "wait"));
	}

	@Test
	public void md5CheckKeepsAMatchingSdkAndReinstallsAnother() throws Exception {
		write("libclearsdk", "mine");
		// The md5 text has a leading space, a newline and lowercase letters. It still matches the
		// uppercase digest of "mine", so the check trims and ignores case and keeps the file.
		write("libclearsdk.md5", " " + Md5Util.md5("mine".getBytes("UTF-8")).toLowerCase() + "\n");
		assertNotNull(DexLoader.createDexLoader(app, "libclearsdk", "test"));
		assertEquals("mine", read("libclearsdk"));

		// A digest that cannot match makes createDexLoader reinstall from the asset, overwriting
		// "mine".
		write("libclearsdk.md5", "0123");
		assertNotNull(DexLoader.createDexLoader(app, "libclearsdk", "test"));
		assertFalse("mine".equals(read("libclearsdk")));
	}

	@Test
	public void verifyMd5NeedsAMatchingNonEmptyMd5AndData() throws Exception {
		String folder = files.getAbsolutePath();
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5("abc".getBytes("UTF-8")));
		write("sdk", "abc");
		// There is no sdk.md5 file yet, so verification fails.
		assertFalse(SdkFileChecker.verifyMd5(app, "test", folder, "sdk"));
		write("sdk.md5", "");
		// An empty md5 file fails too.
		assertFalse(SdkFileChecker.verifyMd5(app, "test", folder, "sdk"));
		write("sdk.md5", " 900150983cd24fb0d6963f7d28e17f72\n");
		assertTrue(SdkFileChecker.verifyMd5(app, "test", folder, "sdk"));
		write("sdk", "");
		write("sdk.md5", Md5Util.md5(new byte[0]));
		// Empty data fails even with its own correct digest, so a zero-length SDK is rejected.
		assertFalse(SdkFileChecker.verifyMd5(app, "test", folder, "sdk"));
		// A missing file reads as null, not as an empty string.
		assertNull(SdkFileChecker.readFileToString(app, folder + "/missing"));
	}

	@Test
	public void versionIsTheFirstLineOrZero() throws Exception {
		// readVersion(app, "sdk") reads sdk.ver from the files directory; with no such file the
		// version is 0.
		assertEquals(0, VersionReader.readVersion(app, "sdk"));
		write("sdk.ver", "abc\n");
		// A first line that is not a number also gives 0.
		assertEquals(0, VersionReader.readVersion(app, "sdk"));
		write("sdk.ver", "1203\n7\n");
		// Only the first line counts: "1203\n7\n" gives 1203.
		assertEquals(1203, VersionReader.readVersion(app, "sdk"));
		// An absent asset yields 0 rather than an exception.
		assertEquals(0, VersionReader.readAssetVersion(app, "missing"));
	}

	@Test
	public void pendingUpdateReplacesTheSdkAndItsVersion() throws Exception {
		write("libclearsdk", "old");
		write("libclearsdk.gzip.ver", "1");
		write("libclearsdk_new.gzip", gzip("new"));
		write("libclearsdk_new.gzip.ver", "2");

		// applyPendingUpdate gunzips libclearsdk_new.gzip over libclearsdk and takes the update's
		// version (1 becomes 2). It then deletes the update file.
		new SdkCleaner(app).applyPendingUpdate();

		assertEquals("new", read("libclearsdk"));
		assertEquals(2, VersionReader.readVersion(app, "libclearsdk.gzip"));
		assertFalse(new File(files, "libclearsdk_new.gzip").exists());

		// a truncated update leaves neither a partial SDK nor its version
		byte[] update = gzip("newer");
		// Dropping the last 8 bytes removes the gzip trailer (CRC and size), so decompression
		// fails partway through.
		write("libclearsdk_new.gzip", java.util.Arrays.copyOf(update, update.length - 8));
		write("libclearsdk_new.gzip.ver", "3");
		new SdkCleaner(app).applyPendingUpdate();
		// On that failure the SDK file is removed and the version reads 0, rather than 3 or the
		// old 2.
		assertFalse(new File(files, "libclearsdk").exists());
		assertEquals(0, VersionReader.readVersion(app, "libclearsdk.gzip"));
	}

	@Test
	public void aFailedInstallCopiesNoVersion() throws Exception {
		// a folder where the temp file goes makes the copy fail
		assertTrue(new File(files, "libclearsdk.tmp/x").mkdirs());
		// With the temp path taken by a directory, the install cannot write and createDexLoader
		// returns null. The version then reads 0, so no version was copied for the failed install.
		assertNull(DexLoader.createDexLoader(app, "libclearsdk", "test"));
		assertEquals(0, VersionReader.readVersion(app, "libclearsdk.gzip"));
	}

	@Test
	public void deleteRecursivelyRemovesATree() throws Exception {
		File tree = new File(files, "tree");
		assertTrue(new File(tree, "a/b").mkdirs());
		write("tree/a/b/c.txt", "c");
		write("tree/d.txt", "d");

		// Removes nested folders and files, including the root folder itself.
		new SdkCleaner(app).deleteRecursively(tree.getAbsolutePath());

		assertFalse(tree.exists());
	}
}
