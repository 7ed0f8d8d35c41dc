package com.velsavia.util;

/**
 * Where a label is anchored to what it labels.
 */
public enum Anchor
{
	/** At the centre. */
	CENTRE
}
