/*
 * Shows three spinners, each on its own row under a titled border, for the pixel widths of the
 * patient name, patient ID and study description labels. resetDefaults puts fixed values into the
 * spinners only. savePreferences copies the spinner values into the static ConverterSettings
 * fields and then writes them to the user preferences node, so within this panel spinner changes
 * reach ConverterSettings only through that call.
 */
package com.velsavia.apps.convert;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel containing controls for setting the widths of DICOM text labels.
 *
 */

class LabelWidthsPanel extends JPanel
{
	/**
	 * Each spinner accepts whole numbers from 10 to 250 in steps of 1, starting at the
	 * ConverterSettings default.
	 */
	private final JSpinner patNameWidthSpinner = new JSpinner(new SpinnerNumberModel(ConverterSettings.getDefaultPatNameWidth(), 10, 250, 1));

	private final JSpinner patIDWidthSpinner = new JSpinner(new SpinnerNumberModel(ConverterSettings.getDefaultPatIDWidth(), 10, 250, 1));

	private final JSpinner studyDescWidthSpinner = new JSpinner(new SpinnerNumberModel(ConverterSettings.getDefaultStudyDescWidth(), 10, 250, 1));

	/**
	 * Constructor.
	 */
	LabelWidthsPanel()
	{
		this.setLayout( new GridBagLayout() );
		this.setBorder(new TitledBorder("Label widths for displaying Patient/Study details"));

		// Each row puts a label in column 0 and a spinner in column 1. row advances only in the
		// third call of each row, through the post-increment, so all three components of a row get
		// the same row value.
		int row = 0;
		GridBagConstrainer.constrain(this, new JLabel("Width of Patient Name (screen pixels): "),
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, patNameWidthSpinner,
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// This empty panel fills horizontally with weight 1.0 to take up spare width, which keeps
		// the label and spinner at their natural sizes on the left.
		GridBagConstrainer.constrain(this, new JPanel(),
									 1, row++,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(this, new JLabel("Width of Patient ID (screen pixels): "),
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, patIDWidthSpinner,
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JPanel(),
									 1, row++,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(this, new JLabel("Width of Study Description (screen pixels): "),
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, studyDescWidthSpinner,
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JPanel(),
									 1, row++,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	}

	/**
	 * Restores the panel to its default settings.
	 */
	public void resetDefaults()
	{
		// These literal values go into the spinners only; savePreferences must still be called to
		// store them.
		patNameWidthSpinner.setValue(180);
		patIDWidthSpinner.setValue(100);
		studyDescWidthSpinner.setValue(45);
	}

	/**
	 * Save changes to the preferences node.
	 */
	public void savePreferences()
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
		// The casts hold because a SpinnerNumberModel built from int arguments holds Integer
		// values.
		ConverterSettings.patNameWidth = (Integer) patNameWidthSpinner.getValue();
		ConverterSettings.patIDWidth = (Integer) patIDWidthSpinner.getValue();
		ConverterSettings.studyDescWidth = (Integer) studyDescWidthSpinner.getValue();
		// The study description width is written under the key "studyIDFieldWidth".
		prefs.putInt("patNameFieldWidth", ConverterSettings.patNameWidth);
		prefs.putInt("patIDFieldWidth", ConverterSettings.patIDWidth);
		prefs.putInt("studyIDFieldWidth", ConverterSettings.studyDescWidth);
	}
}
