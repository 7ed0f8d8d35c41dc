/*
 * Exposes DateTimeMatcher's query conditions under another class name. The private constructor
 * means the class is used only through its static methods, such as dateCondition, which returns
 * dateClause's result unchanged.
 */
package com.velsavia.dicom;

import java.util.NoSuchElementException;

/**
 * The query conditions of {@link DateTimeMatcher}, under the name the patient table uses.
 */
public final class DBQueryUtils extends DateTimeMatcher
{
	private DBQueryUtils()
	{
	}

	/**
	 * Builds the condition on a DATE column for the date element of a query, as
	 * {@link DateTimeMatcher#dateClause(String, DCMObject, AttributeTag)}.
	 *
	 * @param column the column.
	 * @param query  the query object.
	 * @param tag    the tag of the date (DA) element.
	 * @return the condition.
	 * @throws NoSuchElementException if the query has no value for the element.
	 */
	public static String dateCondition(String column, DCMObject query, AttributeTag tag)
	{
		return dateClause(column, query, tag);
	}
}
