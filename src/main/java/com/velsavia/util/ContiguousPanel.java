/*
 * Shows two grouped radio buttons for the slice order and starts them from the saved preference.
 * Each click writes the preference back and reports the new order through the owner's status line.
 * getContiguousSlices reads the selection on screen, not the stored value.
 */
package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel in which the user says how the slices of a multi-contrast image are ordered: all the slices of
 * one contrast together (contiguous slices), or all the contrasts of one slice location together. The
 * choice is kept in the preferences given.
 */
public class ContiguousPanel extends JPanel
{
	/** The key of the choice in the preferences. */
	private static final String CONTIGUOUS_SLICES_KEY = "contiguousSlices";

	/** The choice by default. */
	private static final boolean DEFAULT_CONTIGUOUS_SLICES = true;

	private final JRadioButton slicesButton = new JRadioButton("Contiguous slices");

	private final JRadioButton contrastsButton;

	/**
	 * Creates the panel, set to the choice saved.
	 *
	 * @param contrastName the name of a contrast, for example "time point".
	 * @param owner        what shows the panel's messages.
	 * @param prefs        the preferences in which the choice is kept.
	 */
	public ContiguousPanel(String contrastName, final MessageShower owner, final Preferences prefs)
	{
		// With contrastName "time point", the labels read "Contiguous slices" and "Contiguous time
		// points".
		this.contrastsButton = new JRadioButton("Contiguous " + contrastName + "s");
		this.slicesButton.setToolTipText("<html>Select if all the slices of each " + contrastName + " are together in the image");
		this.contrastsButton.setToolTipText("<html>Select if all the " + contrastName + "s of each slice location are together in the image");
		ButtonGroup group = new ButtonGroup();
		group.add(this.slicesButton);
		group.add(this.contrastsButton);
		// The saved choice is restored before the listeners are added, and setSelected fires no
		// action event anyway, so loading it neither saves it again nor shows a status.
		this.setContiguousSlices(prefs.getBoolean(CONTIGUOUS_SLICES_KEY, DEFAULT_CONTIGUOUS_SLICES));
		this.slicesButton.addActionListener(e -> {
			// The choice is saved on every click, even a click on the button already chosen, and
			// that click also repeats the status message.
			prefs.putBoolean(CONTIGUOUS_SLICES_KEY, true);
			owner.showStatus("slices are contiguous");
		});
		this.contrastsButton.addActionListener(e -> {
			prefs.putBoolean(CONTIGUOUS_SLICES_KEY, false);
			owner.showStatus(contrastName + "s are contiguous");
		});
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Slice order"));
		GridBagConstrainer.constrain(this, this.slicesButton, 0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.contrastsButton, 1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
		// The blank panel after the buttons is the only cell given weight and horizontal fill, so
		// it takes the spare width and keeps the buttons at the left.
		GridBagConstrainer.constrain(this, new JPanel(), 2, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Tells whether the slices of each contrast are together.
	 *
	 * @return true for contiguous slices, false for contiguous contrasts.
	 */
	public boolean getContiguousSlices()
	{
		// False means the contrasts button is selected, since the group has one of the two chosen
		// from construction on.
		return this.slicesButton.isSelected();
	}

	private void setContiguousSlices(boolean contiguousSlices)
	{
		if (contiguousSlices)
			this.slicesButton.setSelected(true);
		else
			this.contrastsButton.setSelected(true);
	}

	/**
	 * Sets the default choice, contiguous slices.
	 */
	public void setDefaults()
	{
		// Only the selection changes; the stored preference keeps its old value until the user
		// clicks a button.
		this.setContiguousSlices(DEFAULT_CONTIGUOUS_SLICES);
	}
}
