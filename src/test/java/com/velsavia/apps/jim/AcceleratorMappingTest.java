/*
 * Checks AcceleratorMapping's defaults and its remapping through resolveKey. resolveKey turns a
 * pressed key into its action's default key, and gives 0 for a default key whose action was moved.
 * MAPPABLE_KEYS is shared static state, so each remapping test saves the old remap and restores it
 * in finally; otherwise it would change later results.
 */
package com.velsavia.apps.jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The keyboard accelerators: the self-check of the defaults passes, and remapped keys resolve to
 * the action's default key while the old key stops working.
 */
public class AcceleratorMappingTest
{
	@Test
	public void defaultKeysPassTheSelfCheck()
	{
		final Set<Character> keys = new HashSet<Character>();
		for (AcceleratorMapping.MappableKey key : AcceleratorMapping.MAPPABLE_KEYS)
		{
			assertTrue("duplicate default key " + key, keys.add(key.defaultKey));
			// Digits 0 to 8 may not be defaults, and '7' resolving to itself shows they pass
			// through.
			assertFalse("reserved default key " + key, key.defaultKey >= '0' && key.defaultKey <= '8');
		}
		assertEquals('+', AcceleratorMapping.resolveKey('+'));
		assertEquals('7', AcceleratorMapping.resolveKey('7'));
	}

	@Test
	public void aRemappedKeyResolvesToItsAction()
	{
		AcceleratorMapping.MappableKey zoomIn = null;
		for (AcceleratorMapping.MappableKey key : AcceleratorMapping.MAPPABLE_KEYS)
			if (key.defaultKey == '+')
				zoomIn = key;
		final Character before = zoomIn.remappedKey;
		try
		{
			zoomIn.setRemappedKey('z');
			assertEquals('+', AcceleratorMapping.resolveKey('z'));
			// After the remap, the old '+' resolves to 0 and no longer triggers its action.
			assertEquals(0, AcceleratorMapping.resolveKey('+'));
		}
		finally
		{
			zoomIn.setRemappedKey(before);
		}
		assertEquals('+', AcceleratorMapping.resolveKey('+'));
	}

	@Test
	public void aCaseSensitiveActionRemappedToAnUpperCaseKeyResolvesToIt()
	{
		AcceleratorMapping.MappableKey scrollRight = null;
		for (AcceleratorMapping.MappableKey key : AcceleratorMapping.MAPPABLE_KEYS)
			if (key.defaultKey == 'r')
				scrollRight = key;
		final Character before = scrollRight.remappedKey;
		try
		{
			scrollRight.setRemappedKey('E');
			assertEquals('r', AcceleratorMapping.resolveKey('E'));
			// Lower case e still resolves to itself, so the remap to E is matched by case.
			assertEquals('e', AcceleratorMapping.resolveKey('e'));
		}
		finally
		{
			scrollRight.setRemappedKey(before);
		}
	}
}
