/*
 * Lets the user pick a patient's sex from one radio button per PatientSex constant, and lets code
 * set or read that choice. The buttons sit in one ButtonGroup, so at most one is selected. Nothing
 * is selected until the user or setPatientSex picks one.
 */
package com.velsavia.dicom;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel for entering the details of a patient at a time point: the patient's sex, chosen from
 * a row of buttons.
 */
public class TimePointInfo extends JPanel
{
	/**
	 * Indexed by ordinal, so sexButtons[s.ordinal()] is the button for constant s.
	 */
	private final JRadioButton[] sexButtons = new JRadioButton[PatientSex.values().length];
	private final ButtonGroup group = new ButtonGroup();

	/**
	 * Creates the panel, with no sex chosen.
	 */
	public TimePointInfo()
	{
		super(new FlowLayout(FlowLayout.LEFT));
		this.add(new JLabel("Sex"));
		// Labels are looked up by ordinal, so this array needs an entry for each PatientSex
		// constant, in declaration order.
		String[] labels = {"Male", "Female", "Other"};
		for (PatientSex sex : PatientSex.values())
		{
			JRadioButton button = new JRadioButton(labels[sex.ordinal()]);
			this.sexButtons[sex.ordinal()] = button;
			// The group makes the buttons exclusive: selecting one clears the others.
			this.group.add(button);
			this.add(button);
		}
	}

	/**
	 * Chooses the patient's sex.
	 *
	 * @param sex the sex.
	 */
	public void setPatientSex(PatientSex sex)
	{
		// Selecting through the button keeps the group's exclusivity, so the previously chosen sex
		// is cleared.
		this.sexButtons[sex.ordinal()].setSelected(true);
	}

	/**
	 * Gets the patient's sex chosen.
	 *
	 * @return the sex, or null if none is chosen.
	 */
	public PatientSex getPatientSex()
	{
		// The constants are checked in declaration order, and the method gives null while no
		// button has been selected.
		for (PatientSex sex : PatientSex.values())
			if (this.sexButtons[sex.ordinal()].isSelected())
				return sex;
		return null;
	}
}
