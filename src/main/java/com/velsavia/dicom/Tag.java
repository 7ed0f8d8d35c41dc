/*
 * Re-exports seven study-level attribute tags under short names. Each field is the same
 * AttributeTag object as its AttributeTag counterpart, so identity comparisons between the two
 * names hold.
 */
package com.velsavia.dicom;

/**
 * The study-level attribute tags, under the short names that the database code imports.
 */
public final class Tag
{
	public static final AttributeTag STUDY_DATE = AttributeTag.STUDY_DATE;
	public static final AttributeTag STUDY_TIME = AttributeTag.STUDY_TIME;
	public static final AttributeTag STUDY_ID = AttributeTag.STUDY_ID;
	public static final AttributeTag STUDY_INSTANCE_UID = AttributeTag.STUDY_INSTANCE_UID;
	public static final AttributeTag STUDY_DESCRIPTION = AttributeTag.STUDY_DESCRIPTION;
	public static final AttributeTag ACCESSION_NUMBER = AttributeTag.ACCESSION_NUMBER;
	public static final AttributeTag REFERRING_PHYSICIAN_NAME = AttributeTag.REFERRING_PHYSICIAN_NAME;

	/**
	 * The private constructor means the class is never instantiated and only serves as a holder
	 * for constants.
	 */
	private Tag()
	{
	}
}
