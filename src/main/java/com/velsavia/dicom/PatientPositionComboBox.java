/*
 * Offers all eight PatientPosition constants in declaration order and moves the choice to and from
 * the stored preference. loadSettings selects the stored default, resetSettings selects HFS, and
 * saveSettings stores whatever is selected.
 */
package com.velsavia.dicom;

import javax.swing.JComboBox;

/**
 * A combo-box for choosing the default patient position, used when an image does not give it.
 */
class PatientPositionComboBox extends JComboBox<PatientPosition>
{
	PatientPositionComboBox()
	{
		super(PatientPosition.values());
		this.setToolTipText("Select the default patient position");
	}

	/** Selects the stored default position. */
	void loadSettings()
	{
		this.setSelectedItem(PatientPosition.loadStoredPosition());
	}

	/** Selects the factory default position. */
	void resetSettings()
	{
		this.setSelectedItem(PatientPosition.defaultPosition);
	}

	/** Stores the selected position as the default. */
	void saveSettings()
	{
		PatientPosition.storePosition((PatientPosition)this.getSelectedItem());
	}
}
