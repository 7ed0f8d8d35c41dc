/*
 * Saves a preferred start-up directory and checks what is read back: a directory path comes back
 * canonical, a file stands for its parent directory, and a directory that no longer exists gives
 * the user's home. The stored preference is shared with the real program, so its earlier value is
 * saved first and put back afterwards.
 */
package com.velsavia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * The preferred start-up directory that the programs move to.
 */
public class UtilTest
{
	@Test
	public void preferredStartupDirectoryIsKeptOrFallsBackToHome() throws Exception
	{
		Preferences prefs = Preferences.userRoot().node(Util.PREFERENCES_NODE_NAME);
		// The earlier value is kept so the finally block can restore it, or clear the setting if
		// there was none.
		String saved = prefs.get("startupDirectory", null);
		File dir = Files.createTempDirectory("startup").toFile();
		try
		{
			// dir/. is expected back as the canonical directory.
			Util.savePreferredStartupDirectory(new File(dir, "."));
			assertEquals(dir.getCanonicalFile(), Util.getPreferredStartupDirectory());
			File file = new File(dir, "image.nii");
			Files.writeString(file.toPath(), "");
			// A file is expected to save its parent directory.
			Util.savePreferredStartupDirectory(file);
			assertEquals(dir.getCanonicalFile(), Util.getPreferredStartupDirectory().getCanonicalFile());
			file.delete();
			dir.delete();
			// Once the directory is deleted, the home directory is returned instead.
			assertEquals(new File(System.getProperty("user.home")), Util.getPreferredStartupDirectory());
		}
		finally
		{
			if (saved != null)
				prefs.put("startupDirectory", saved);
			else
				Util.savePreferredStartupDirectory(null);
		}
	}

	@Test(expected = InvalidArgumentException.class)
	public void missingStartupDirectoryIsRefused() throws Exception
	{
		// A directory that does not exist is expected to be refused when saving.
		Util.savePreferredStartupDirectory(new File("/no/such/directory"));
	}
}
