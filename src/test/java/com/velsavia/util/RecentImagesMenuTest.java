/*
 * Checks the static recent-images list, which is shared program state. The current length and list
 * are saved first and restored in the finally block, so the user's real entries survive the test.
 */
package com.velsavia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The list of recently loaded images: newest first, each once, no longer than the preferred length.
 */
public class RecentImagesMenuTest
{
	@Test
	public void keepsNewestImagesUpToThePreferredNumber() throws Exception
	{
		int nRecent = RecentImagesMenu.getPreferredNRecentImages();
		// A copy, because the static list itself is changed below.
		List<String> saved = new ArrayList<>(RecentImagesMenu.recentImages);
		try
		{
			RecentImagesMenu.savePreferences(2);
			File[] files = new File[3];
			for (int i = 0; i < files.length; i++)
			{
				files[i] = File.createTempFile("recent" + i, ".nii");
				files[i].deleteOnExit();
				RecentImagesMenu.addImage(files[i].getPath());
			}
			// A file that does not exist is expected not to be added.
			RecentImagesMenu.addImage(new File(files[2].getParentFile(), "missing.nii").getPath());
			// With a length of 2 only the two newest files remain, newest first, stored by
			// canonical path.
			assertEquals(Arrays.asList(files[2].getCanonicalPath(), files[1].getCanonicalPath()), RecentImagesMenu.recentImages);
			// Adding a listed file again moves it to the front instead of adding it twice.
			RecentImagesMenu.addImage(files[1].getPath());
			assertEquals(Arrays.asList(files[1].getCanonicalPath(), files[2].getCanonicalPath()), RecentImagesMenu.recentImages);
		}
		finally
		{
			RecentImagesMenu.savePreferences(nRecent);
			RecentImagesMenu.recentImages.clear();
			// Re-added oldest first, since each addition goes to the front, so the saved order
			// comes back.
			for (int i = saved.size() - 1; i >= 0; i--)
				RecentImagesMenu.addImage(saved.get(i));
		}
	}
}
