/*
 * Pairs each defined term of a Specific Character Set element with the Java charset used to decode
 * its text. fromElement reads the element's values in order and looks each one up with forTerm. An
 * element with no values, or an empty value, stands for the default repertoire. A code-extension
 * term is matched as the same set as its plain term. A term no constant knows makes the lookup
 * throw rather than fall back to a default.
 */
package com.velsavia.dicom;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * The character sets that a Specific Character Set (0008,0005) element can name, each with the
 * Java character set that encodes and decodes its text.
 */
public enum CharacterSet
{
	/** The default repertoire (ISO-IR 6), used when no Specific Character Set is given. */
	DEFAULT("ISO_IR 6", "US-ASCII"),
	ISO_IR_100("ISO_IR 100", "ISO-8859-1"),
	ISO_IR_101("ISO_IR 101", "ISO-8859-2"),
	ISO_IR_109("ISO_IR 109", "ISO-8859-3"),
	ISO_IR_110("ISO_IR 110", "ISO-8859-4"),
	ISO_IR_144("ISO_IR 144", "ISO-8859-5"),
	ISO_IR_127("ISO_IR 127", "ISO-8859-6"),
	ISO_IR_126("ISO_IR 126", "ISO-8859-7"),
	ISO_IR_138("ISO_IR 138", "ISO-8859-8"),
	ISO_IR_148("ISO_IR 148", "ISO-8859-9"),
	ISO_IR_13("ISO_IR 13", "JIS_X0201"),
	ISO_IR_166("ISO_IR 166", "TIS-620"),
	ISO_IR_192("ISO_IR 192", "UTF-8"),
	GB18030("GB18030", "GB18030"),
	GBK("GBK", "GBK");

	/** The defined term of the character set in a Specific Character Set element. */
	private final String term;
	/**
	 * The name passed to Charset.forName. It is resolved on every getCharset call, not once when
	 * the constant is created.
	 */
	private final String javaName;

	CharacterSet(String term, String javaName)
	{
		this.term = term;
		this.javaName = javaName;
	}

	/**
	 * Gets the Java character set for this character set.
	 *
	 * @return the Java character set.
	 */
	public Charset getCharset()
	{
		// Charset.forName throws UnsupportedCharsetException when the running JVM lacks the named
		// charset.
		return Charset.forName(this.javaName);
	}

	/**
	 * Decodes text in this character set.
	 *
	 * @param bytes the encoded text.
	 * @return the decoded text.
	 */
	public String decode(byte[] bytes)
	{
		return new String(bytes, this.getCharset());
	}

	/**
	 * Gets the character sets named by a Specific Character Set element. An empty value stands
	 * for the default repertoire.
	 *
	 * @param element the Specific Character Set element.
	 * @return the character sets, in the order named.
	 * @throws UnsupportedCharsetException if a value names no known character set.
	 */
	public static CharacterSet[] fromElement(DicomElement element)
	{
		String[] terms = element.getValueStrings(null);
		// No values at all means the default repertoire, so the result always holds at least one
		// set.
		if (terms == null || terms.length == 0)
			return new CharacterSet[]{DEFAULT};
		CharacterSet[] result = new CharacterSet[terms.length];
		for (int i = 0; i < terms.length; i++)
			result[i] = forTerm(terms[i]);
		return result;
	}

	/**
	 * Finds a character set from its defined term; the code-extension form "ISO 2022 IR n" names
	 * the same set as "ISO_IR n".
	 */
	private static CharacterSet forTerm(String term)
	{
		// Rewrites the code-extension form before matching, so "ISO 2022 IR 100" is found as
		// "ISO_IR 100". Surrounding spaces are trimmed first.
		String t = term.trim().replace("ISO 2022 IR ", "ISO_IR ");
		if (t.isEmpty())
			return DEFAULT;
		for (CharacterSet cs : values())
			if (cs.term.equals(t))
				return cs;
		// The message carries the term as written, before trimming and rewriting.
		throw new UnsupportedCharsetException(term);
	}

	@Override
	public String toString()
	{
		return this.term;
	}
}
