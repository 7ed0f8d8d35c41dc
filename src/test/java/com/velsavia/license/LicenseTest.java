/*
 * Checks how licence acquisition fails and what it reports, with user.home pointed at a fresh
 * temporary folder so that no real licence file is found. setUp snapshots the system properties
 * before changing them, and tearDown restores that snapshot, so a property a test sets (the
 * licence file name or the server address) cannot reach later tests. acquire captures standard
 * output while asking for a licence, and each test matches phrases of the printed diagnosis. The
 * no-licence case runs in a child JVM because the check ends the process with an exit status.
 * Tests that need a Host ID are skipped through Assume on machines without one.
 */
package com.velsavia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsavia.license.server.LicenseServer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check of the programs: no licence, an invalid licence file and a licence server that refuses.
 */
public class LicenseTest
{
	private File home;

	private Properties saved;

	@Before
	public void setUp() throws Exception
	{
		// The clone is taken before any setProperty below, so tearDown returns exactly to the
		// state before this test.
		this.saved = (Properties)System.getProperties().clone();
		this.home = Files.createTempDirectory("licence").toFile();
		System.setProperty("user.home", this.home.getPath());
		// These properties act only in this JVM; the child process of the no-licence test gets
		// user.home through -D instead.
		System.setProperty("TextMode", "true");
	}

	@After
	public void tearDown()
	{
		System.setProperties(this.saved);
	}

	/** Asks for a licence as the programs do, and gets what is printed. */
	private static String acquire()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Autoflush, with UTF-8 on both ends, makes everything printed reach the buffer before it
		// is decoded below.
		System.setOut(new PrintStream(text, true, StandardCharsets.UTF_8));
		try
		{
			// A refused licence comes back as null, so the reason can only be found in the printed
			// text.
			assertNull(License.acquire("Jim", "8"));
		}
		finally
		{
			// Restored in finally so that a failed assertion does not leave System.out captured
			// for later tests.
			System.setOut(out);
		}
		return text.toString(StandardCharsets.UTF_8);
	}

	/** A program registered without a licence, as JimStats starts. */
	public static class Program
	{
		public static void main(String[] args)
		{
			Platform.setCommandLineMode(true);
			// With a null licence the check is expected to end the process with the NO_LICENSE
			// status; System.exit(0) runs only if the check returns, and the test then sees status
			// 0 and fails.
			Platform.checkLicense("JimStats", (License)null);
			System.exit(0);
		}
	}

	@Test
	public void programWithoutLicenceExitsWithDiagnosis() throws Exception
	{
		// Starts the same java binary with the same class path, the temporary home and headless
		// mode; stderr is merged into stdout so the whole diagnosis arrives in one stream.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Duser.home=" + this.home, "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), Program.class.getName())
			.redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, ExitStatus.NO_LICENSE.getStatus(), process.waitFor());
		assertTrue(output, output.contains("Host ID"));
		// The checks after this need a Host ID; without one the test ends as skipped rather than
		// failed.
		Assume.assumeTrue("this machine has no Host ID", hasHostId());
		assertTrue(output, output.contains("These are the places I looked"));
		assertTrue(output, output.contains(new File(this.home, "license.txt").getPath() + " (from system property user.home)"));
	}

	/** Tells whether this machine has a network adapter with a hardware address. */
	private static boolean hasHostId()
	{
		try
		{
			// An IOException from the adapter lookup counts the same as having no adapter.
			return !Platform.getHostIDs().isEmpty();
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}

	@Test
	public void invalidLicenceFileIsRefusedWithReason() throws Exception
	{
		Assume.assumeTrue("this machine has no Host ID", hasHostId());
		File badKey = new File(this.home, "badkey.txt");
		String hostId = License.normalizeHostId(Platform.getHostIDs().get(0));
		// The Host ID of this machine's first adapter is normalised and written into the line, so
		// that only the key fails validation.
		Files.writeString(badKey.toPath(), "FEATURE Jim 8 01-Jan-2099 DEADBEEF HOSTID " + hostId + " ISSUER test\n");
		System.setProperty(License.filenameProperty, badKey.getPath());
		String output = acquire();
		assertTrue(output, output.contains(badKey.getPath() + " (from system property license.filename)"));
		assertTrue(output, output.contains("license key DEADBEEF is invalid"));

		File notLicence = new File(this.home, "notes.txt");
		Files.writeString(notLicence.toPath(), "this is not a licence\n");
		// A file with no FEATURE line gives a different reason, showing that the parser's own
		// reason reaches the output.
		System.setProperty(License.filenameProperty, notLicence.getPath());
		output = acquire();
		assertTrue(output, output.contains("FEATURE keyword not found"));
	}

	@Test
	public void licenceServerRefusalIsReported() throws Exception
	{
		Assume.assumeTrue("this machine has no Host ID", hasHostId());
		// Port 0 lets the server take a free port, read back through getPort; it runs on its own
		// thread so that acquire can connect from this one.
		LicenseServer server = new LicenseServer(0);
		new Thread(server).start();
		try
		{
			System.setProperty(LicenseDialog.serverProperty, "localhost:" + server.getPort());
			String output = acquire();
			assertTrue(output, output.contains("Could not obtain a Floating License"));
			assertTrue(output, output.contains("refused: no floating license for Jim v. 8"));
		}
		finally
		{
			// Closed in finally so the thread and port do not outlive a failing test.
			server.close();
		}
	}
}
