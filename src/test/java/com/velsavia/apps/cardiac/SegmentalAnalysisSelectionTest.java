/*
 * Checks that the analysis registry lists the built-in analyses, finds a class from its option
 * name, and refuses names it does not know.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.util.InvalidArgumentException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The segmental analyses that the cardiac plug-in menu and the command line offer.
 */
public class SegmentalAnalysisSelectionTest
{
	@Test
	public void listsTheBuiltInAnalysesAndFindsThemByName() throws Exception
	{
		assertTrue(SegmentalAnalysisSelection.getKnownClasses().contains(Intensities.class));
		assertTrue(SegmentalAnalysisSelection.getKnownClasses().contains(CardiacPerfusion.class));
		// Looking a class up by its own option name must give the same class back.
		assertEquals(Intensities.class, SegmentalAnalysisSelection.getAnalysisClass(Intensities.getOptionName()));
	}

	@Test(expected = InvalidArgumentException.class)
	public void unknownAnalysisIsRefused() throws Exception
	{
		// An unknown name throws InvalidArgumentException; it does not come back as null.
		SegmentalAnalysisSelection.getAnalysisClass("no-such-analysis");
	}
}
