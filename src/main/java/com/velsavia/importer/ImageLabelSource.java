/*
 * Base of the import tree's node kinds. Each kind gives a key and an order among nodes of its own
 * kind, and getLabel turns the key into text that can go into a file name.
 */
package com.velsavia.importer;

/**
 * A node of the import tree (patient, series, acquisition or image file) that gives its part of
 * the name of an imported image.
 */
public abstract class ImageLabelSource
{
	/**
	 * Returns the key that identifies this node.
	 *
	 * @param anon if true, identifying patient details are left out.
	 */
	public abstract String toKey(boolean anon);

	/**
	 * Compares this node with another of the same kind.
	 */
	public abstract int compareWith(ImageLabelSource rhs);

	/**
	 * Returns a label for an image file name: the key, with characters other than letters,
	 * digits, '.', '_' and '-' replaced by '_'.
	 *
	 * @param anon if true, identifying patient details are left out.
	 */
	public String getLabel(final boolean anon)
	{
		// Each disallowed character becomes one '_', so the key "A B/C_S1" becomes "A_B_C_S1".
		return this.toKey(anon).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Returns a label for an image file name, with patient details.
	 */
	public String getLabel()
	{
		return this.getLabel(false);
	}
}
