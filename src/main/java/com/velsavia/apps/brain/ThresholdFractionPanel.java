package com.velsavia.apps.brain;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for entering the threshold fraction.
 */
public class ThresholdFractionPanel extends JPanel implements PreferencesSettable
{
	/**
	 * Preference key under which the fraction is stored and read by loadThreshold and
	 * saveThreshold.
	 */
	public static final String PREF_KEY = "bT";
	public static final float DEFAULT_THRESHOLD = 0.5f;

	private final JLabel label = new JLabel("Threshold fraction:");
	private final JTextField textField = new JTextField(5);
	private final float defaultValue;
	private final MessageShower messageShower;

	/**
	 * Loads the threshold value from the preferences.
	 *
	 * @param prefs The preferences to load from.
	 * @param def   The default value to return if the threshold isn't in the preferences.
	 * @return The threshold value, or DEFAULT_THRESHOLD if the stored value is not strictly between 0 and 1.
	 */
	public float loadThreshold(final Preferences prefs,
							   final float def)
	{
		// The def argument only applies when the key is absent. A stored value outside (0, 1) is
		// replaced by DEFAULT_THRESHOLD, not by def; for example, a stored 1.0 yields 0.5.
		float threshold = prefs.getFloat(PREF_KEY, def);
		if (threshold <= 0 || threshold >= 1)
			threshold = DEFAULT_THRESHOLD;
		return threshold;
	}

	/**
	 * Saves the given threshold value to the preferences.
	 *
	 * @param prefs The preferences to save to.
	 * @param value The threshold to save.
	 */
	public void saveThreshold(final Preferences prefs,
							  final float value)
	{
		// Out-of-range values are ignored without error, so the previously stored value stays in
		// place.
		if (value > 0 && value < 1)
			prefs.putFloat(PREF_KEY, value);
	}

	/**
	 * Constructor which creates a JPanel with an entry field for threshold.
	 *
	 * @param messageShower  a class for showing error messages.
	 * @param prefs          the preferences from which the initial threshold is loaded.
	 */
	public ThresholdFractionPanel(final MessageShower messageShower,
								  final Preferences prefs)
	{
		this(messageShower,
			 prefs,
			 DEFAULT_THRESHOLD);
	}

	/**
	 * Constructor which creates a JPanel with an entry field for threshold.
	 *
	 * @param messageShower  a class for showing error messages.
	 * @param prefs          the preferences from which the initial threshold is loaded.
	 * @param defaultValue   The default value, used when preferences are loaded and when defaults are set.
	 */
	public ThresholdFractionPanel(final MessageShower messageShower,
								  final Preferences prefs,
								  final float defaultValue)
	{
		super();
		this.messageShower = messageShower;
		this.defaultValue = defaultValue;

		this.setLayout(new GridBagLayout());

		this.label.setToolTipText("Set the threshold fraction adjustable parameter");
		// The field starts from the stored preference, or from defaultValue when nothing is
		// stored.
		this.textField.setText(Float.toString(this.loadThreshold(prefs, defaultValue)));
		this.textField.setToolTipText("The threshold fraction adjustable parameter");
		GridBagConstrainer.constrain(this,
									 this.label,
									 0,
									 1,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
									 this.textField,
									 1,
									 1,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0,
									 0.0,
									 0, 0, 0, 0);
		// The filler takes the third column, so spare width is shared with it rather than all
		// going to the text field.
		JPanel filler = new JPanel();
		GridBagConstrainer.constrain(this,
									 filler,
									 2,
									 1,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0,
									 0.0,
									 0, 0, 0, 0);
	} // constructor 2

	/**
	 * Returns the threshold entered by the user.
	 *
	 * @return a float between zero and one, exclusive.
	 * @throws InvalidArgumentException if the value is empty, could not be parsed, or is out of range.
	 */
	public float getThreshold()
		throws InvalidArgumentException
	{
		try
		{
			// Surrounding whitespace is trimmed before parsing. An empty field gets its own prompt
			// rather than a parse error.
			String threshStr = this.textField.getText().trim();
			if (threshStr.isEmpty())
				throw new InvalidArgumentException("enter the threshold fraction for brain extraction");
			float threshold = Float.parseFloat(threshStr);
			if (threshold <= 0 || threshold >= 1)
				throw new InvalidArgumentException("invalid threshold fraction (must be between 0 and 1 exclusive)");
			return threshold;
		}
		catch (NumberFormatException e)
		{
			// The message reports the trimmed text together with the parser's own message.
			throw new InvalidArgumentException("invalid threshold fraction (" + this.textField.getText().trim() + "): " + e.getMessage());
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Enabling a Swing container does not enable its children, so the label and field are set
		// explicitly.
		super.setEnabled(enabled);
		this.label.setEnabled(enabled);
		this.textField.setEnabled(enabled);
	}

	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		// An empty field leaves the stored preference untouched and raises no error, unlike
		// getThreshold.
		if (!this.textField.getText().trim().equals(""))
		{
			Float threshold;
			try
			{
				threshold = Float.valueOf(this.textField.getText().trim());
				if (threshold <= 0 || threshold >= 1)
					throw new InvalidArgumentException("invalid threshold fraction (must be between 0 and 1 exclusive)");
			}
			catch (NumberFormatException e2)
			{
				throw new InvalidArgumentException("invalid threshold fraction: " + this.textField.getText().trim());
			}

			this.saveThreshold(prefs, threshold);
		}
	} // savePreferences() method

	@Override
	public void setDefaults()
	{
		// Restores the constructor's default value, which may differ from DEFAULT_THRESHOLD.
		this.textField.setText(Float.toString(this.defaultValue));
	}

	@Override
	public void showError(final String error)
	{
		this.messageShower.showError(error);
	}
}
