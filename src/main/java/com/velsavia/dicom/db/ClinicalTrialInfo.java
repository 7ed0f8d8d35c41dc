/*
 * Holds one ClinicalTrial row as unchangeable values, built by ClinicalTrialDb.list and handed
 * back to update, which matches on key.
 */
package com.velsavia.dicom.db;

/**
 * A clinical trial held in the ClinicalTrial table.
 */
final class ClinicalTrialInfo
{
	/**
	 * The database key of the trial.
	 */
	final int key;

	/**
	 * The name of the trial's sponsor.
	 */
	final String sponsorName;

	/**
	 * The protocol ID of the trial.
	 */
	final String protocolID;

	/**
	 * The protocol name of the trial.
	 */
	final String protocolName;

	ClinicalTrialInfo(int key, String sponsorName, String protocolID, String protocolName)
	{
		this.key = key;
		this.sponsorName = sponsorName;
		this.protocolID = protocolID;
		this.protocolName = protocolName;
	}

	@Override
	public String toString()
	{
		// Shows the protocol ID followed by the sponsor in parentheses, for example "P-01 (Sponsor
		// A)".
		return this.protocolID + " (" + this.sponsorName + ")";
	}
}
