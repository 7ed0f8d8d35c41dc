/*
 * Offers every pulse sequence family in a combo box and moves the choice to and from the stored
 * default. The owner calls loadSettings to show the stored value, resetSettings to show SE, and
 * saveSettings to store whatever is selected.
 */
package com.velsavia.dicom;

import javax.swing.JComboBox;

/**
 * A combo-box for choosing the default pulse sequence family, used when an image does not give
 * it.
 */
class PulseSequenceComboBox extends JComboBox<PulseSequencePreferences>
{
	PulseSequenceComboBox()
	{
		// The items are the enum constants in declaration order, so the box starts with SE
		// selected.
		super(PulseSequencePreferences.values());
		this.setToolTipText("Select the default pulse sequence type");
	}

	/** Selects the stored default pulse sequence. */
	void loadSettings()
	{
		this.setSelectedItem(PulseSequencePreferences.loadStoredSequence());
	}

	/** Selects the factory default pulse sequence. */
	void resetSettings()
	{
		this.setSelectedItem(PulseSequencePreferences.defaultSequence);
	}

	/** Stores the selected pulse sequence as the default. */
	void saveSettings()
	{
		PulseSequencePreferences.storeSequence((PulseSequencePreferences)this.getSelectedItem());
	}
}
