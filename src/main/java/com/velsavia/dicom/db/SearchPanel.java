/*
 * Collects search criteria in a grid of labelled text fields and turns them into a DCMObject
 * template for a database search. The constructor lays out one row per field with addRow, which
 * returns the next free grid row, and wires Enter in every field to a search. getTemplate checks
 * both dates with checkDate, rejects a reversed range, and then copies each non-empty field into
 * the template through put, so blank fields add no constraint. The fields are package-visible so
 * that other classes can read and focus them directly.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The search parameters of the Database Manager: patient name and ID, a range of study dates,
 * accession number and, optionally, the clinical trial, site and time point. Names and IDs may
 * hold '*' and '?' wildcards.
 */
final class SearchPanel extends JPanel
{
	final JTextField patientNameField = new JTextField(20);
	final JTextField patientIDField = new JTextField(20);
	final JTextField fromDateField = new JTextField(10);
	final JTextField toDateField = new JTextField(10);
	final JTextField accessionField = new JTextField(20);
	final JTextField protocolIDField = new JTextField(20);
	final JTextField siteIDField = new JTextField(20);
	final JTextField timePointIDField = new JTextField(20);

	/**
	 * Whether the clinical trial fields are shown.
	 */
	private final boolean showTrialFields;

	/**
	 * @param frame           the frame whose Enter key starts a search.
	 * @param showTrialFields true to show the clinical trial fields.
	 */
	SearchPanel(DatabaseManagerFrame frame, boolean showTrialFields)
	{
		super(new GridBagLayout());
		this.showTrialFields = showTrialFields;
		this.setBorder(new TitledBorder("Search"));
		this.fromDateField.setToolTipText("yyyymmdd");
		this.toDateField.setToolTipText("yyyymmdd");
		// Running row counter: each addRow call places a label and field on this row and returns
		// the next row.
		int gridy = 0;
		gridy = this.addRow("Patient name: ", this.patientNameField, gridy);
		gridy = this.addRow("Patient ID: ", this.patientIDField, gridy);
		gridy = this.addRow("Study date from: ", this.fromDateField, gridy);
		gridy = this.addRow("Study date to: ", this.toDateField, gridy);
		gridy = this.addRow("Accession number: ", this.accessionField, gridy);
		if (showTrialFields)
		{
			gridy = this.addRow("Trial protocol ID: ", this.protocolIDField, gridy);
			gridy = this.addRow("Trial site ID: ", this.siteIDField, gridy);
			// This is the last row, so the next row number it returns is not needed.
			this.addRow("Trial time point ID: ", this.timePointIDField, gridy);
		}
		// Listeners are added to all eight fields, including the trial fields when they are
		// hidden; pressing Enter in any shown field starts a search through the frame.
		for (JTextField field : new JTextField[] {this.patientNameField, this.patientIDField, this.fromDateField,
				this.toDateField, this.accessionField, this.protocolIDField, this.siteIDField, this.timePointIDField})
			field.addActionListener(new SearchAction(frame));
	}

	private int addRow(String label, JTextField field, int gridy)
	{
		// The label sits in column 0 and does not stretch; the field in column 1 has a horizontal
		// weight of 1.0, so it takes all extra width when the panel widens.
		GridBagConstrainer.constrain(this, new JLabel(label), 0, gridy, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, field, 1, gridy, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		return gridy + 1;
	}

	/**
	 * Make a search template from the search parameters.
	 *
	 * @return the template.
	 * @throws InvalidArgumentException if a date is not valid, or the range is empty.
	 * @throws DicomException           if a value can't be held in the template.
	 */
	DCMObject getTemplate()
			throws InvalidArgumentException, DicomException
	{
		String from = checkDate(this.fromDateField.getText().trim());
		String to = checkDate(this.toDateField.getText().trim());
		// Plain string comparison is enough because checkDate only passes empty strings or
		// eight-digit yyyymmdd dates, which sort in date order; for example, from 20240301 and to
		// 20240215 compare greater, so the range is rejected.
		if (from.length() > 0 && to.length() > 0 && from.compareTo(to) > 0)
			throw new InvalidArgumentException("the study date range is empty");
		DCMObject template = new DCMObject();
		try
		{
			put(template, AttributeTag.PATIENT_NAME, this.patientNameField);
			put(template, AttributeTag.PATIENT_ID, this.patientIDField);
			put(template, AttributeTag.ACCESSION_NUMBER, this.accessionField);
			// An open-ended range is written with a leading or trailing dash: from 20240101 alone
			// gives "20240101-", to 20240131 alone gives "-20240131", and equal dates give the
			// single date "20240131".
			if (from.length() > 0 || to.length() > 0)
				DBManager.putString(template, AttributeTag.STUDY_DATE, from.equals(to) ? from : from + "-" + to);
			// Trial values are read only when the trial fields are shown, so text left in hidden
			// fields never reaches the template.
			if (this.showTrialFields)
			{
				put(template, AttributeTag.CLINICAL_TRIAL_PROTOCOL_ID, this.protocolIDField);
				put(template, AttributeTag.CLINICAL_TRIAL_SITE_ID, this.siteIDField);
				put(template, AttributeTag.CLINICAL_TRIAL_TIME_POINT_ID, this.timePointIDField);
			}
		}
		catch (SQLException e)
		{
			// SQL failures from DBManager.putString are passed on as DicomException with the same
			// message, matching this method's declared exceptions.
			throw new DicomException(e.getMessage());
		}
		return template;
	}

	private static void put(DCMObject template, AttributeTag tag, JTextField field)
			throws SQLException
	{
		String value = field.getText().trim();
		// Blank or whitespace-only fields are left out of the template entirely rather than being
		// stored as empty values.
		if (value.length() > 0)
			DBManager.putString(template, tag, value);
	}

	/**
	 * Check that a date is empty or a valid yyyymmdd date.
	 */
	private static String checkDate(String date)
			throws InvalidArgumentException
	{
		if (date.length() == 0)
			return date;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as 20240230 instead of rolling them
		// over into the next month.
		format.setLenient(false);
		try
		{
			// The length check is needed because parse accepts a valid prefix and ignores trailing
			// text, so for example 202401011 would otherwise pass.
			if (date.length() == 8)
			{
				format.parse(date);
				return date;
			}
		}
		catch (ParseException ignored)
		{
		}
		// Reached both when the length is not eight and when parsing fails.
		throw new InvalidArgumentException("\"" + date + "\" is not a date of the form yyyymmdd");
	}
}
