/*
 * Reads a ROI file as tokens for a parser that calls these readers in the order its grammar needs.
 * The constructor sets the syntax once. Each reader then pulls one token, or two for a number
 * followed by a word. On a mismatch it throws an IOException whose message names what was wanted
 * and the token got, with the line that StreamTokenizer's toString reports.
 */
package com.velsavia.multisliceimage.roi;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Splits a ROI file into tokens: keywords, numbers, quoted strings and the characters '=' and
 * ';'. Lines starting with '#' are comments. Each read that fails names the line at fault.
 */
public class ROIStreamTokenizer extends StreamTokenizer
{
	/**
	 * Constructs a tokenizer for a ROI file.
	 *
	 * @param reader the reader of the file.
	 */
	public ROIStreamTokenizer(Reader reader)
	{
		super(reader);
		// Clears the default syntax first, so every character is ordinary unless set below; that
		// keeps '=', ';' and other punctuation as single-character tokens.
		this.resetSyntax();
		this.wordChars('a', 'z');
		this.wordChars('A', 'Z');
		this.wordChars('_', '_');
		// Characters 160 to 255 also count as letters in words.
		this.wordChars(128 + 32, 255);
		this.whitespaceChars(0, ' ');
		this.commentChar('#');
		this.quoteChar('"');
		// From here on, digits, '.' and '-' start number tokens.
		this.parseNumbers();
	}

	/**
	 * Reads a number.
	 *
	 * @param what what the number is, for the error message.
	 * @return the number; NaN and Infinity are read too.
	 * @throws IOException if the next token is not a number.
	 */
	public double getNumber(String what) throws IOException
	{
		int t = this.nextToken();
		if (t == TT_NUMBER)
		{
			// exponents are not parsed by StreamTokenizer: read them here
			double value = this.nval;
			if (this.nextToken() == TT_WORD && this.sval.matches("[Ee]-?[0-9]+"))
				return Double.parseDouble(Double.toString(value) + this.sval);
			// Any other lookahead token is pushed back so the next read sees it.
			this.pushBack();
			return value;
		}
		if (t == TT_WORD && this.sval.equals("NaN"))
			return Double.NaN;
		if (t == TT_WORD && this.sval.equals("Infinity"))
			return Double.POSITIVE_INFINITY;
		throw new IOException("expected a number for " + what + ", got " + this.toString());
	}

	/**
	 * Reads a whole number.
	 *
	 * @param what what the number is, for the error message.
	 * @throws IOException if the next token is not a whole number.
	 */
	public int getInteger(String what) throws IOException
	{
		// Math.rint rejects fractional values, and NaN never equals itself, so it is rejected too.
		if (this.nextToken() != TT_NUMBER || this.nval != Math.rint(this.nval))
			throw new IOException("expected a whole number for " + what + ", got " + this.toString());
		return (int)this.nval;
	}

	/**
	 * Reads a character that must come next.
	 *
	 * @param c    the character.
	 * @param what what is being read, for the error message.
	 * @throws IOException if the next token is another.
	 */
	void expect(char c, String what) throws IOException
	{
		// Ordinary characters come back from nextToken as their own code, so '=' or ';' compare
		// directly with c.
		if (this.nextToken() != c)
			throw new IOException("expected \"" + c + "\" while reading " + what + ", got " + this.toString());
	}

	/**
	 * Reads "=" and a quoted string.
	 *
	 * @param what what is being read, for the error message.
	 * @return the string.
	 * @throws IOException if they don't come next.
	 */
	String getQuoted(String what) throws IOException
	{
		this.expect('=', what);
		// For a quoted string, nextToken returns the quote character and leaves the text, without
		// quotes, in sval.
		if (this.nextToken() != '"')
			throw new IOException("expected a quoted string for " + what + ", got " + this.toString());
		return this.sval;
	}
}
