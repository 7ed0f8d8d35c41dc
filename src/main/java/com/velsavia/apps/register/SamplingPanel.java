/*
 * Edits one optional number, the fractional convergence tolerance, as text. getSampling returns
 * null for blank text or a positive Float, and throws otherwise. savePreferences calls getSampling
 * first, so invalid text is never stored. Errors are passed on to the MessageShower given to the
 * constructor.
 */
package com.velsavia.apps.register;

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
 * A panel to set the fractional tolerance at which a registration has converged. A blank field gives the
 * registration's default tolerance.
 */
public class SamplingPanel extends JPanel implements PreferencesSettable
{
	/** The preferences key of the tolerance. */
	private static final String TOLERANCE_KEY = "fractionalTolerance";

	/** The shower of error messages. */
	private final MessageShower owner;

	/** The tolerance field. */
	final JTextField toleranceField = new JTextField(8);

	/**
	 * Constructor.
	 *
	 * @param owner the shower of error messages.
	 * @param prefs the preferences from which the tolerance is restored.
	 */
	public SamplingPanel(final MessageShower owner, final Preferences prefs)
	{
		this.owner = owner;
		// With nothing stored the field starts blank, which getSampling reads as the default.
		this.toleranceField.setText(prefs.get(TOLERANCE_KEY, ""));
		this.toleranceField.setToolTipText("<html>The fractional change in the cost function below which the<br>" +
										   "registration has converged (blank for the default)");
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel("Fractional tolerance "), 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.toleranceField, 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the fractional tolerance.
	 *
	 * @return the tolerance, or null for the default.
	 * @throws InvalidArgumentException if the tolerance is not a positive number.
	 */
	public Float getSampling()
		throws InvalidArgumentException
	{
		final String text = this.toleranceField.getText().trim();
		// Blank text after trimming means the registration's default, signalled by returning null.
		if (text.isEmpty())
			return null;
		try
		{
			final float tolerance = Float.parseFloat(text);
			// Zero, negatives and NaN (for which the comparison is false) fall through to the
			// exception, as does text that fails to parse; "1e-4" returns 1.0E-4 and "0" throws.
			if (tolerance > 0.0f)
				return tolerance;
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new InvalidArgumentException("bad fractional tolerance: " + text);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.toleranceField.setEnabled(enabled);
	}

	@Override
	public void savePreferences(final Preferences prefs)
		throws InvalidArgumentException
	{
		// Validates before writing, so an invalid tolerance throws here and the previously stored
		// value is kept.
		this.getSampling();
		prefs.put(TOLERANCE_KEY, this.toleranceField.getText().trim());
	}

	@Override
	public void setDefaults()
	{
		this.toleranceField.setText("");
	}

	@Override
	public void showError(final String message)
	{
		this.owner.showError(message);
	}
}
