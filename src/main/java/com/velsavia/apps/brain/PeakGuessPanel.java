/*
 * A Swing panel of three labelled number fields for initial peak guesses, laid out as a label
 * column and a field column. A three-tissue flag decides whether the middle row is labelled as the
 * grey matter peak or the single brain peak, and whether the white matter row is active.
 * getInitialGuess turns the fields into an array of two or three floats, throwing if a required
 * field is empty. setEnabled and setThreeTissueMode both enable the white matter row only when the
 * panel is enabled and in three-tissue mode, so the two can be called in either order.
 */
package com.velsavia.apps.brain;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that lets user input initial guesses at the CSF, grey and white matter peaks.
 */
class PeakGuessPanel extends JPanel
{
	/**
	 * These two texts are swapped into peakLabel by setThreeTissueMode, so the middle row serves
	 * for both modes.
	 */
	private static final String BRAIN_PEAK_LABEL = "Initial guess of brain peak location:";
	private static final String GREY_MATTER_LABEL = "Initial guess of grey matter peak location:";

	private final JLabel csfLabel = new JLabel("Initial guess of CSF peak location:");
	private final JLabel whiteMatterLabel = new JLabel("Initial guess of white matter peak location:");

	/**
	 * Empty until the constructor's closing call to setThreeTissueMode gives it its text.
	 */
	private final JLabel peakLabel = new JLabel();
	private final VelsaviaFormattedTextField csfField = new VelsaviaFormattedTextField(Float.valueOf(0));
	private final VelsaviaFormattedTextField greyMatterField = new VelsaviaFormattedTextField(Float.valueOf(0));
	private final VelsaviaFormattedTextField whiteMatterField = new VelsaviaFormattedTextField(Float.valueOf(0));

	/**
	 * Decides the length of the array from getInitialGuess (3 if true, else 2) and whether the
	 * white matter row can be enabled.
	 */
	private boolean threeTissue;

	/**
	 * Defaults to two-tissue mode, with a single brain peak.
	 */
	PeakGuessPanel()
	{
		this(false);
	}

	PeakGuessPanel(final boolean threeTissue)
	{
		this.setLayout(new GridBagLayout());
		this.csfField.setToolTipText("Enter your initial guess at the CSF peak position");
		// This tooltip is replaced by setThreeTissueMode at the end of the constructor.
		this.greyMatterField.setToolTipText("Enter your initial guess at the grey matter peak position");
		this.whiteMatterField.setToolTipText("Enter your initial guess at the white matter peak position");

		// Rows 0, 1 and 2 hold the CSF, middle-peak and white matter rows; only the fields get
		// horizontal weight 1.0, so they absorb any extra width.
		GridBagConstrainer.constrain(this,
									 this.csfLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
									 this.csfField,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.peakLabel,
									 0, 1,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
									 this.greyMatterField,
									 1, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.whiteMatterLabel,
									 0, 2,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
									 this.whiteMatterField,
									 1, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// Runs last so that the label text, the tooltip and the white matter row's enabled state
		// all match the requested mode.
		this.setThreeTissueMode(threeTissue);
	} // constructor

	void setThreeTissueMode(final boolean threeTissue)
	{
		if (threeTissue)
		{
			this.peakLabel.setText(GREY_MATTER_LABEL);
			this.greyMatterField.setToolTipText("Enter your initial guess at the grey matter peak position");
		}
		else
		{
			this.peakLabel.setText(BRAIN_PEAK_LABEL);
			this.greyMatterField.setToolTipText("Enter your initial guess at the brain peak position");
		}
		// Checks isEnabled so that switching to three-tissue mode while the panel is disabled
		// leaves the white matter row disabled.
		this.whiteMatterLabel.setEnabled(threeTissue && this.isEnabled());
		this.whiteMatterField.setEnabled(threeTissue && this.isEnabled());
		this.threeTissue = threeTissue;
	} // setThreeTissueMode()

	/**
	 * Get the initial guess from the user.
	 *
	 * @return the user's initial guess of the CSF and grey (and white) matter peak locations in image intensity units
	 *         (brain only in 2-tissue mode).
	 * @throws InvalidArgumentException if a required guess was not supplied.
	 */
	float[] getInitialGuess() throws InvalidArgumentException
	{
		float[] initialGuess;
		if (this.threeTissue)
		{
			initialGuess = new float[3];
		}
		else
		{
			initialGuess = new float[2];
		}
		// The cast requires the field value to be a Float; an empty field gives null and is
		// rejected below.
		final Float csfGuess = (Float) this.csfField.getValue();
		if (csfGuess == null)
		{
			throw new InvalidArgumentException("enter your initial guess for the CSF peak location");
		}
		initialGuess[0] = csfGuess; // unbox to float
		final Float greyGuess = (Float) this.greyMatterField.getValue();
		// The error message names the brain peak or the grey matter peak, to match the label
		// currently shown.
		if (greyGuess == null)
		{
			if (this.threeTissue)
			{
				throw new InvalidArgumentException("enter your initial guess for the grey matter peak location");
			}
			else
			{
				throw new InvalidArgumentException("enter your initial guess for the brain peak location");
			}
		}
		initialGuess[1] = greyGuess; // unbox to float
		// In two-tissue mode the white matter field is never read, so an empty or stale value
		// there does not matter.
		if (this.threeTissue)
		{
			final Float whiteGuess = (Float) this.whiteMatterField.getValue();
			if (whiteGuess == null)
			{
				throw new InvalidArgumentException("enter your initial guess for the white matter peak location");
			}
			initialGuess[2] = whiteGuess; // unbox to float
		}

		return initialGuess;
	} // getInitialGuess()


	/**
	 * Enable or disable all components.
	 *
	 * @param enabled true to enable, false to disable.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.csfLabel.setEnabled(enabled);
		this.csfField.setEnabled(enabled);
		this.peakLabel.setEnabled(enabled);
		this.greyMatterField.setEnabled(enabled);
		// Uses the same rule as setThreeTissueMode: the white matter row is active only when
		// enabled and in three-tissue mode.
		this.whiteMatterLabel.setEnabled(this.threeTissue && enabled);
		this.whiteMatterField.setEnabled(this.threeTissue && enabled);
	} // setEnabled()

} // class
