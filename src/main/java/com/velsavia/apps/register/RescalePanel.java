/*
 * Shows one check box that chooses intensity rescaling. Its state is restored from a Preferences
 * node when the panel is built and written back through the PreferencesSettable methods. The
 * boolean given to the constructor is both the fallback when nothing is stored and the value
 * setDefaults returns to.
 */
package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel to choose whether the intensities of the registered images are rescaled to match the fixed image.
 */
public class RescalePanel extends JPanel implements PreferencesSettable
{
	/** The preferences key of the rescale choice. */
	private static final String RESCALE_KEY = "rescaleIntensities";

	/** The default rescale choice. */
	private final boolean defaultRescale;

	/** The rescale check box. */
	private final JCheckBox rescaleCheck = new JCheckBox("Rescale the intensities of the registered images");

	/**
	 * Constructor.
	 *
	 * @param defaultRescale the default rescale choice.
	 * @param prefs          the preferences from which the choice is restored.
	 */
	public RescalePanel(final boolean defaultRescale, final Preferences prefs)
	{
		this.defaultRescale = defaultRescale;
		// A stored choice wins over defaultRescale, which only applies when the key is absent from
		// prefs.
		this.rescaleCheck.setSelected(prefs.getBoolean(RESCALE_KEY, defaultRescale));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, this.rescaleCheck, 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * @return true if the intensities are to be rescaled.
	 */
	public boolean isRescaleSelected()
	{
		return this.rescaleCheck.isSelected();
	}

	/**
	 * Sets the tool tip of the rescale check box.
	 *
	 * @param text the tool tip text.
	 */
	public void setRescaleToolTipText(final String text)
	{
		this.rescaleCheck.setToolTipText(text);
	}

	/**
	 * JPanel.setEnabled does not reach child components, so the check box is switched here as
	 * well.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.rescaleCheck.setEnabled(enabled);
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		prefs.putBoolean(RESCALE_KEY, this.rescaleCheck.isSelected());
	}

	@Override
	public void setDefaults()
	{
		// Restores the constructor's default, not the value that was read from the preferences.
		this.rescaleCheck.setSelected(this.defaultRescale);
	}

	@Override
	public void showError(final String message)
	{
		// Shows a modal error dialog centred over this panel.
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
