/*
 * Compares lowercase copies by what Roi2Atlas.stripSide leaves, then by a side rank, then by the
 * original strings, so only identical strings compare equal. "Amygdala", "left amygdala" and
 * "Right Amygdala" sort in that order.
 */
package com.velsavia.apps.util;

import java.util.Comparator;

/**
 * Orders ROI annotations alphabetically, without regard to case, by the structure they name: an
 * annotation starting "left " or "right " sorts beside the same structure without a side, the
 * unsided one first, then left, then right.
 */
public class AnnotationComparator implements Comparator<String>
{
	@Override
	public int compare(String a1, String a2)
	{
		String l1 = a1.toLowerCase(), l2 = a2.toLowerCase();
		int c = Roi2Atlas.stripSide(l1).compareTo(Roi2Atlas.stripSide(l2));
		if (c != 0)
			return c;
		c = AnnotationComparator.side(l1) - AnnotationComparator.side(l2);
		// The case-sensitive last step puts "Amygdala" before "amygdala", since upper-case letters
		// have lower code points.
		return (c != 0) ? c : a1.compareTo(a2);
	}

	/**
	 * Returns 0 for no side, 1 for left and 2 for right.
	 */
	private static int side(String annotation)
	{
		return Roi2Atlas.startsWithLeft(annotation) ? 1 : (Roi2Atlas.startsWithRight(annotation) ? 2 : 0);
	}
}
