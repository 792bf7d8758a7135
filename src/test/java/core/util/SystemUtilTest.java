/*
 * Exercises SystemUtil on a Linux host: system-property accessors, OS detection, running commands,
 * batch-file handling, stopping a service and probing ports. Some tests change the os.name or
 * java.io.tmpdir system properties for a while and restore them afterwards, through withOSName or
 * try/finally. So the methods called under a changed value must read that property when they are
 * called. These tests can only pass on Linux with ls and sh available.
 */
package core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsJvmAndSystemFacts() {
		assertEquals(System.getProperty("user.name"), SystemUtil.getOSCurrentUser());
		assertEquals(System.getProperty("java.class.path"), SystemUtil.getClassPath());
		assertEquals(File.separator, SystemUtil.getFileSeparator());
		assertEquals(System.lineSeparator(), SystemUtil.getLineSeparator());
		assertEquals(System.getProperty("java.io.tmpdir"), SystemUtil.getSystemTempDirectory());
	}

	@Test
	public void tellsTheOperatingSystem() {
		// These assertions hold only when the suite runs on a Linux machine.
		assertEquals("Linux", SystemUtil.OS_NAME);
		assertTrue(SystemUtil.IS_OS_LINUX);
		assertFalse(SystemUtil.IS_OS_WINDOWS);
		assertTrue(SystemUtil.isLinux());
		assertFalse(SystemUtil.isWindows());
		assertEquals(SystemUtil.OS_TYPE_LINUX, SystemUtil.getOSType());
		assertTrue(SystemUtil.isOSNameMatch("Windows 10", "Windows"));
		// A null OS name must give false rather than throw.
		assertFalse(SystemUtil.isOSNameMatch(null, "Windows"));
	}

	@Test
	public void unknownOperatingSystemIsRefused() {
		// SunOS is neither Windows nor Linux, so getOSType has no type to return and must throw an
		// unchecked exception.
		withOSName("SunOS", () -> {
			try {
				SystemUtil.getOSType();
				fail("an unknown OS must throw");
			} catch (RuntimeException expected) {
			}
		});
	}

	/**
	 * The timeout turns a hang into a failure, which is what happens if a child's output streams
	 * are not drained while the code waits for it.
	 */
	@Test(timeout = 20000)
	public void runsSystemCommands() throws Exception {
		assertTrue(SystemUtil.executeCommand("ls " + folder.getRoot()));
		// ls exits non-zero for a missing path, and executeCommand reports that as false.
		assertFalse(SystemUtil.executeCommand("ls " + new File(folder.getRoot(), "missing")));
		// more output on both streams than a pipe holds
		File loud = folder.newFile("loud.sh");
		Files.write(loud.toPath(), "head -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\n".getBytes());
		assertTrue(SystemUtil.executeCommand("sh " + loud));
	}

	@Test
	public void batchFilesAreRefusedOutsideWindows() {
		try {
			SystemUtil.executeCommandByBAT("echo hi");
			fail("a batch file must be refused on Linux");
		} catch (Exception expected) {
			// The refusal message must name Windows.
			assertTrue(expected.getMessage().contains("Windows"));
		}
	}

	@Test
	public void batchFileIsWrittenRunAndDeleted() {
		final String tmpdir = System.getProperty("java.io.tmpdir");
		// Pointing java.io.tmpdir at the temporary folder lets the final assertion see whether the
		// batch file was left behind; the finally block restores it for other tests.
		System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());
		try {
			withOSName("Windows 10", () -> {
				// With no commands the call reports success.
				assertTrue(SystemUtil.executeCommandByBAT());
				try {
					// this machine cannot run a .bat file, but it must be written and removed
					SystemUtil.executeCommandByBAT("cd aa", "mkdir d");
					fail("a .bat file cannot run on Linux");
				} catch (IOException expected) {
					// The IOException's message must name the .bat file that could not be run.
					assertTrue(expected.getMessage().contains(".bat"));
				}
			});
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		// An empty folder shows the batch file was deleted even though running it threw.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void stopsAServiceThroughNet() throws Exception {
		assertTrue(SystemUtil.stopService("Tomcat-81"));
	}

	@Test
	public void tellsWhetherAPortIsInUse() throws IOException {
		// Port 0 lets the OS pick any free port, so the test does not rely on a fixed one; once
		// the socket is closed, the same port must read as unused.
		ServerSocket server = new ServerSocket(0);
		String port = String.valueOf(server.getLocalPort());
		assertTrue(SystemUtil.isPortUsing("localhost", port));
		server.close();
		assertFalse(SystemUtil.isPortUsing("localhost", port));
	}

	private interface Check {
		void run() throws Exception;
	}

	/**
	 * Sets os.name only for the duration of the check and restores it in finally even when the
	 * check fails; any exception is rethrown as an AssertionError so lambdas may throw checked
	 * exceptions.
	 */
	private static void withOSName(String osName, Check check) {
		String saved = System.getProperty("os.name");
		System.setProperty("os.name", osName);
		try {
			check.run();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.setProperty("os.name", saved);
		}
	}
}
