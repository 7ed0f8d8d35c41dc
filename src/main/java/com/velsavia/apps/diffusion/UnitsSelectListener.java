/*
 * Puts the units that the gradient editor's units chooser reports into the editor's b-value label
 * whenever an action fires.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Shows the b-value units chosen in the gradient editor beside its b-value, and remembers them.
 */
class UnitsSelectListener implements ActionListener
{
	private final GradientEditorDialog owner;

	UnitsSelectListener(final GradientEditorDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// getSelectedUnits is given the shared dti preferences node, and the label shows the
		// toString of what it returns.
		this.owner.bFactorLabel.setText(this.owner.unitsChooser.getSelectedUnits(
			Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti")).toString());
	}
}
