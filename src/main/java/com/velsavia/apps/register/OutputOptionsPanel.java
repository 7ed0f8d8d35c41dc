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
 * The options pane for the main window of the Register application.
 */
public class OutputOptionsPanel extends JPanel implements PreferencesSettable
{
	/** Key to use with Preferences object for saving or restoring half-way images. */
	public static final String halfWayKey = "halfWayImages";

	/** Key to use with Preferences object for saving or restoring whether transform file to be written. */
	private static final String writeTransformKey = "writeTransform";

	/** the default for half-way images. */
	public final static boolean defaultHalfWayImages = false;

	/** the default for write transform file. */
	private static final boolean defaultWriteTransform = false;

	/** Reference to containing frame. */
	private final RegisterFrame owner;

	// our GUI components:
	private final JCheckBox halfWayCheck = new javax.swing.JCheckBox("Create 'half-way' co-registered images");
	private final JCheckBox writeTransformCheck = new javax.swing.JCheckBox("Write transform to file");

	/**
	* OutputOptionsPanel constructor.
	* @param owner the RegisterFrame that owns this Panel.
	* @param prefs the Preferences object used to restore the defaults for this Panel.
	 */
	public OutputOptionsPanel(RegisterFrame owner, Preferences prefs)
	{
		super();
		this.owner = owner;

		// set preferences
		this.halfWayCheck.setSelected(prefs.getBoolean(halfWayKey, defaultHalfWayImages));
		// Both checkboxes fall back to the false defaults when the preference node holds no value
		// for their keys.
		this.writeTransformCheck.setSelected(prefs.getBoolean(writeTransformKey, defaultWriteTransform));
		this.halfWayCheck.setToolTipText("<html>Select to create registered fixed and moving images that are " +
			                                 "'half-way'<br>between the fixed and moving images. Half-way images have " +
			                                 "prefix hw.");
		this.writeTransformCheck.setToolTipText("Select if you want to write the transform to disk.");

		// set up our GUI components
		this.setBorder(new TitledBorder("Output"));
		this.setLayout(new GridBagLayout());
		// GridBagConstraints.RELATIVE as the row stacks components in the order they are added, so
		// the half-way checkbox always sits above the write-transform checkbox. Swapping the two
		// calls swaps their positions.
		GridBagConstrainer.constrain(this, this.halfWayCheck,
			                         0,
			                         GridBagConstraints.RELATIVE,
			                         1,
			                         1,
			                         GridBagConstraints.HORIZONTAL,
			                         GridBagConstraints.WEST,
			                         1.0, 0,
			                         0, 0, 0, // insets
			                         0);
		GridBagConstrainer.constrain(this, this.writeTransformCheck,
			                         0,
			                         GridBagConstraints.RELATIVE,
			                         1,
			                         1,
			                         GridBagConstraints.HORIZONTAL,
			                         GridBagConstraints.WEST,
			                         1.0, 0,
			                         0, 0, 0, // insets
			                         0);
	} // OutputOptionsPanel constructor

	/**
	 * Method to test if half-way images are to be created.
	 *
	 * @return true if half-way images are to be created.
	 */
	boolean isHalfWaySelected()
	{
		return this.halfWayCheck.isSelected();
	}

	/**
	 * Method to test if write transform file is selected.
	 *
	 * @return true if write transform file option is selected.
	 */
	boolean isWriteTransformSelected()
	{
		return this.writeTransformCheck.isSelected();
	}

	/**
	* Enables the options panel.
	*/
	public void setOptionsEnabled(final boolean isEnabled, final boolean isHalfWayEnable)
	{
		// The half-way checkbox follows its own flag, not isEnabled. It can therefore be enabled
		// while the rest of the panel is disabled, or the reverse.
		super.setEnabled(isEnabled);
		this.writeTransformCheck.setEnabled(isEnabled);
		this.halfWayCheck.setEnabled(isHalfWayEnable);
	}


	/**
	* Saves the current state of this object as Preference for the Java application.
	* @param prefs the Preferences object in which to save the state.
	 */
	@Override
	public void savePreferences(final Preferences prefs)
	{
		// This writes only to the node passed in. setDefaults resets the checkboxes without
		// touching anything stored, so defaults persist only after this method is called.
		prefs.putBoolean(halfWayKey, this.halfWayCheck.isSelected());
		prefs.putBoolean(writeTransformKey, this.writeTransformCheck.isSelected());
	}

	/**
	* Sets the preferences to their default values.
	 */
	@Override
	public void setDefaults()
	{
		this.halfWayCheck.setSelected(defaultHalfWayImages);
		this.writeTransformCheck.setSelected(defaultWriteTransform);
	}

	/**
	 * Shows an error message.
	 *
	 * @param message the message to display.
	 */
	@Override
	public void showError(String message)
	{
		// Errors go to the owning frame, so owner must be non-null whenever this method is called.
		this.owner.showError(message);
	}


}
