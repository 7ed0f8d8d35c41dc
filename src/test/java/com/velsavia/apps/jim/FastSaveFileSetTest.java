/*
 * Checks that FastSaveFileSet keeps its sets and its logging flag across calls through its static
 * methods. The Before and After methods take a snapshot of every set and the current set, then
 * write them back, so a test that adds, chooses or deletes sets leaves the stored state as it
 * found it. Sets are always read back through getAll, so each check covers what was stored and not
 * the object the test built.
 */
package com.velsavia.apps.jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fast save sets are kept in the preferences: saved, read back, chosen and deleted.
 */
public class FastSaveFileSetTest
{
	private List<FastSaveFileSet> saved;
	private FastSaveFileSet current;

	@Before
	public void keepPreferences()
	{
		// Taken before each test runs. restorePreferences writes these back even when a test fails
		// partway.
		this.saved = FastSaveFileSet.getAll();
		this.current = FastSaveFileSet.getCurrent();
	}

	@After
	public void restorePreferences()
	{
		FastSaveFileSet.saveAll(this.saved);
		FastSaveFileSet.setCurrent(this.current);
	}

	private static List<String> names(final FastSaveFileSet set)
	{
		final List<String> names = new LinkedList<String>();
		for (FastSaveFileSet.FastSaveFile file : set.getFiles())
			names.add(file.name);
		return names;
	}

	private static FastSaveFileSet find(final String name)
	{
		for (FastSaveFileSet set : FastSaveFileSet.getAll())
			if (set.getName().equals(name))
				return set;
		return null;
	}

	@Test
	public void setsAreKeptInPreferences()
	{
		// Two files in a fixed order. The test compares names as a list, so the order must survive
		// the round trip.
		final FastSaveFileSet set = new FastSaveFileSet("testSet", new LinkedList<FastSaveFileSet.FastSaveFile>(Arrays.asList(
			new FastSaveFileSet.FastSaveFile("brain_t1"), new FastSaveFileSet.FastSaveFile("brain_t2"))));
		final List<FastSaveFileSet> all = FastSaveFileSet.getAll();
		all.add(set);
		FastSaveFileSet.saveAll(all);

		// Looks the set up by name from a fresh getAll rather than reusing set, so the check
		// covers the stored copy.
		final FastSaveFileSet read = find("testSet");
		assertEquals(Arrays.asList("brain_t1", "brain_t2"), names(read));

		FastSaveFileSet.setCurrent(read);
		assertEquals("testSet", FastSaveFileSet.getCurrent().getName());

		FastSaveFileSet.delete(read);
		// find returns null when no stored set has the name, so this passes only if delete removed
		// it from storage.
		assertEquals(null, find("testSet"));
	}

	@Test
	public void theNoneSetIsAlwaysFirstAndNeverStored()
	{
		final List<FastSaveFileSet> all = FastSaveFileSet.getAll();
		// The first entry from getAll has no files; that entry is the one this test calls the none
		// set.
		assertTrue(all.get(0).getFiles().isEmpty());
		FastSaveFileSet.saveAll(all);
		// Saving the list back, none set included, must still leave exactly one set with that
		// name, so saveAll must not store it a second time.
		assertEquals(1, FastSaveFileSet.getAll().stream().filter(s -> s.getName().equals(all.get(0).getName())).count());
	}

	@Test
	public void loggingIsAPreference()
	{
		final boolean before = FastSaveFileSet.isLogging();
		try
		{
			FastSaveFileSet.setLogging(!before);
			assertEquals(!before, FastSaveFileSet.isLogging());
		}
		finally
		{
			// Restored in finally, so a failed assertion still leaves the flag as it was.
			FastSaveFileSet.setLogging(before);
		}
	}
}
