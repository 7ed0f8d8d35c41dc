package com.velsavia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses a String representation of a list of Float (real) values.
 */
public class FloatListParser
{
	/**
	 * Consumed by getList; once it reaches the end, a second call finds no characters, parses an
	 * empty string and fails with ParseException.
	 */
	final private StreamTokenizer st;

	/**
	 * Constructor.
	 *
	 * @param floatList a string containing a list of decimal values separated by commas.
	 * @throws InvalidArgumentException if the list is null or contains no values.
	 */
	public FloatListParser(String floatList) throws InvalidArgumentException
	{
		if (null == floatList)
			throw new InvalidArgumentException("empty list of values");
		String trimmedList = floatList.trim();
		if (trimmedList.length() == 0)
			throw new InvalidArgumentException("no values in list");

		this.st = new StreamTokenizer(new BufferedReader(new StringReader(trimmedList)));
		// With every character made ordinary, each nextToken call returns a single character as
		// its type, so numbers are assembled by hand below.
		this.st.resetSyntax();
		this.st.eolIsSignificant(false);
	} // constructor

	/**
	 * Get the list of values.
	 *
	 * @param min minimum allowed value.
	 * @param max maximum allowed value.
	 * @return the list of values in an array of float.
	 * @throws ParseException if the list could not be parsed, or one of the
	 * values was out of range.
	 */
	public float[] getList(float min, float max) throws ParseException
	{
		Float value;
		List<Float> valueList = new LinkedList<Float>();
		String lexeme = null;
		int lineNo = 0;
		try
		{
			int type;
			lexeme = "";
			while ((type = st.nextToken()) != StreamTokenizer.TT_EOF)
			{
				// Counts characters read, including whitespace, and is reported as the error
				// offset.
				lineNo++;
				// Whitespace is dropped wherever it appears; only a comma ends a value.
				if (!Character.isWhitespace((char) type))
				{
					switch (type)
					{
						case ',':
							// An empty lexeme, as from a leading or doubled comma, makes the Float
							// constructor throw NumberFormatException.
							value = new Float(lexeme);
							if (value.floatValue() < min || value.floatValue() > max)
								throw new ParseException("value " + value + " is outside range allowed " + (min == -Float.MAX_VALUE ? "-inf" : Float.toString(min)) + ":" + (max == Float.MAX_VALUE ? "inf" : Float.toString(max)), lineNo);
							valueList.add(value);
							lexeme = "";
							break;
						// No '+' is listed, so "1e+5" is rejected while "1.5e-3" is accepted.
						case '-':
						case '.':
						case 'e':
						case 'E':
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							lexeme = lexeme + Character.valueOf((char) type);
							break;
						default:
							throw new ParseException("invalid character \"" + Character.valueOf((char) type) + "\" in list of decimal values", lineNo);
					} // switch
				} // if not whitespace
			} // while there are more characters
			// The last value has no comma after it, so it is parsed here; a trailing comma leaves
			// an empty lexeme and fails.
			value = new Float(lexeme);
			if (value.floatValue() < min || value.floatValue() > max)
				throw new ParseException("value " + value + " is outside range allowed " + (min == -Float.MAX_VALUE ? "-inf" : Float.toString(min)) + ":" + (max == Float.MAX_VALUE ? "inf" : Float.toString(max)), lineNo);
			valueList.add(value);
		} // try
		catch (NumberFormatException e)
		{
			throw new ParseException("error parsing " + st.toString() + " (comma-separated list?)", lineNo);
		}
		catch (IOException e)
		{
			throw new ParseException("error parsing " + st.toString(), lineNo);
		}

		float[] valueArray = new float[valueList.size()];
		for (int i = 0; i < valueArray.length; i++)
			valueArray[i] = valueList.get(i);

		return valueArray;
	} // getList

} // class FloatListParser
