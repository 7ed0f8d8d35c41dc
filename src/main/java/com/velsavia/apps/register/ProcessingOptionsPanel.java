package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The processing options pane for the main window of the Register application.
 */
class ProcessingOptionsPanel extends JPanel implements PreferencesSettable
{
	/** Key to use with Preferences object for saving or restoring final high-precision interpolation. */
	private static final String highPrecisionKey = "highPrecisionFinalRegistration";

	/** the default for initial only transform. */
	final static boolean defaultInitialOnly = false;

	/** Reference to containing frame. */
	private final RegisterFrame owner;
	// our GUI components:
	private final JCheckBox initialOnlyCheck = new JCheckBox("Apply initial transform only");
	/**
	 * This field is package-visible, unlike initialOnlyCheck, so other classes in the package can
	 * reach this checkbox directly.
	 */
	final JCheckBox highPrecisionCheck = new JCheckBox("High-precision final registration");

	/**
	 * ProcessingOptionsPanel constructor.
	 *
	 * @param owner the RegisterFrame that owns this Panel.
	 * @param prefs the Preferences object used to restore the defaults for this Panel.
	 */
	public ProcessingOptionsPanel(RegisterFrame owner, Preferences prefs)
	{
		super();
		this.owner = owner;

		// Initial-only is neither restored from nor saved to preferences, so every new panel
		// starts with it cleared.
		this.initialOnlyCheck.setToolTipText("<html>Select if you want to apply the starting guess transform" +
			                                     "<br>without performing a registration");

		// set preferences
		this.highPrecisionCheck.setSelected(prefs.getBoolean(highPrecisionKey, false));
		this.highPrecisionCheck.setToolTipText("Select for a final registration with linear interpolation");

		// set up our GUI components
		this.setBorder(new TitledBorder("Processing options"));
		this.setLayout(new GridBagLayout());
		// add components to the processing options panel
		GridBagConstrainer.constrain(this, this.initialOnlyCheck,
			                         0,
			                         GridBagConstraints.RELATIVE,
			                         1,
			                         1,
			                         GridBagConstraints.HORIZONTAL,
			                         GridBagConstraints.WEST,
			                         1.0,
			                         0.0,
			                         0, 0, 0, // insets
			                         0);
		GridBagConstrainer.constrain(this, this.highPrecisionCheck,
			                         0,
			                         GridBagConstraints.RELATIVE,
			                         1,
			                         1,
			                         GridBagConstraints.HORIZONTAL,
			                         GridBagConstraints.WEST,
			                         1.0,
			                         0.0,
			                         0, 0, 0, // insets
			                         0);

		// add action listeners for changes to the control panel
		final ProcessingActionListener pal = new ProcessingActionListener(this, owner);
		// Only the initial-only checkbox has a listener. Toggling high precision triggers nothing;
		// its state is picked up only when isHighPrecisionSelected is called.
		this.initialOnlyCheck.addActionListener(pal);

	} // ProcessingOptionsPanel constructor

	/**
	 * Method to test if initial-only is requested.
	 *
	 * @return true if initial only processing is requested.
	 */
	boolean isInitialOnlySelected()
	{
		return this.initialOnlyCheck.isSelected();
	}

	/**
	 * Method to test if high-precision interpolation is requested.
	 *
	 * @return true if high-precision interpolation is requested.
	 */
	boolean isHighPrecisionSelected()
	{
		return this.highPrecisionCheck.isSelected();
	}

	/**
	 * Method to enable or disable the processing options panel.
	 *
	 * @param isEnabled true if this panel is to be enabled.
	 */
	@Override
	public void setEnabled(boolean isEnabled)
	{
		// JPanel.setEnabled does not pass the state on to child components, so both checkboxes are
		// set here explicitly.
		super.setEnabled(isEnabled);
		this.initialOnlyCheck.setEnabled(isEnabled);
		this.highPrecisionCheck.setEnabled(isEnabled);

	} // setEnabled()

	/**
	 * Saves the current state of this object as Preference for the Java application.
	 *
	 * @param prefs the Preferences object in which to save the state.
	 */
	@Override
	public void savePreferences(final Preferences prefs)
	{
		prefs.putBoolean(highPrecisionKey, this.highPrecisionCheck.isSelected());
	}

	/**
	 * Sets the preferences to their default values.
	 */
	@Override
	public void setDefaults()
	{
		this.initialOnlyCheck.setSelected(defaultInitialOnly);
		// This literal false matches the fallback used when highPrecisionKey is restored in the
		// constructor; change both together.
		this.highPrecisionCheck.setSelected(false);
	}

	/**
	 * Shows an error message.
	 *
	 * @param message the message to display.
	 */
	@Override
	public void showError(String message)
	{
		this.owner.showError(message);
	}


}
