/*
 * An immutable row of the TrialSite table, whose toString is what the site choosers display.
 */
package com.velsavia.dicom.db;

/**
 * A site of a clinical trial, held in the TrialSite table.
 */
final class TrialSiteInfo
{
	/**
	 * The database key of the site.
	 */
	final int key;

	/**
	 * The ID of the site.
	 */
	final String siteID;

	/**
	 * The name of the site.
	 */
	final String siteName;

	TrialSiteInfo(int key, String siteID, String siteName)
	{
		this.key = key;
		this.siteID = siteID;
		this.siteName = siteName;
	}

	@Override
	public String toString()
	{
		// With siteID "S01" and name "North" this gives "S01 - North"; a null name gives just
		// "S01".
		return this.siteID + (this.siteName == null ? "" : " - " + this.siteName);
	}
}
