/*
 * Collects the settings of an affine registration in a two-column grid: a degrees-of-freedom
 * choice, six starting values and a rescale check box. getAffineParameters parses the text fields
 * and turns them into an AffineParameters, converting rotations from degrees to radians. It throws
 * before building anything if a field does not parse. Only the degrees-of-freedom code and the
 * rescale choice go through the preferences; the starting fields begin at "0" in every new panel
 * and after setDefaults.
 */
package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A panel to set the transform parameters of an affine registration: the degrees of freedom, the starting
 * translations and rotations, and whether the intensity of the registered images is rescaled.
 */
class RoiPanel extends JPanel
{
	/** The preferences keys. */
	private static final String DOF_KEY = "degreesOfFreedom";
	/**
	 * Both keys are read in the constructor and written in savePreferences; DOF_KEY holds the code
	 * from DOF rather than its displayed name.
	 */
	private static final String RESCALE_KEY = "rescale";

	/** The degrees of freedom that may be chosen, as given to {@link AffineParameters#AffineParameters(String)}. */
	private static final String[] DOF = {"TR", "TRS", "A"};

	/** The displayed names of the degrees of freedom. */
	private static final String[] DOF_NAMES = {"Rigid body", "Rigid body and scaling", "Full affine"};

	/** The names of the starting values. */
	private static final String[] START_NAMES = {"x-translation (mm)", "y-translation (mm)", "z-translation (mm)",
												 "x-rotation (degrees)", "y-rotation (degrees)", "z-rotation (degrees)"};

	/** The choice of degrees of freedom. */
	private final JComboBox<String> dofCombo = new JComboBox<String>(DOF_NAMES);

	/** The starting values. */
	private final JTextField[] startFields = new JTextField[START_NAMES.length];

	/** Selects intensity rescaling. */
	private final JCheckBox rescaleCheck = new JCheckBox("Rescale the intensity of the registered images");

	/**
	 * Constructor.
	 *
	 * @param prefs the preferences from which the settings are restored.
	 */
	RoiPanel(final Preferences prefs)
	{
		this.setBorder(new TitledBorder("Transform"));
		this.setLayout(new GridBagLayout());
		// DOF and DOF_NAMES are parallel, so the combo's index picks the code. An unknown stored
		// code gives indexOf -1, which Math.max turns into index 0 (rigid body); with nothing
		// stored, the fallback "TR" also gives 0.
		this.dofCombo.setSelectedIndex(Math.max(0, java.util.Arrays.asList(DOF).indexOf(prefs.get(DOF_KEY, "TR"))));
		this.rescaleCheck.setSelected(prefs.getBoolean(RESCALE_KEY, false));
		GridBagConstrainer.constrain(this, new JLabel("Degrees of freedom "), 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.dofCombo, 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		// Row 0 holds the degrees of freedom and rows 1 to 6 the starting values in START_NAMES
		// order, the same order getAffineParameters reads as start[0] to start[5].
		for (int i = 0; i < START_NAMES.length; i++)
		{
			this.startFields[i] = new JTextField("0", 6);
			GridBagConstrainer.constrain(this, new JLabel("Starting " + START_NAMES[i] + " "), 0, i + 1, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.startFields[i], 1, i + 1, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		}
		// The check box sits below the last starting value, at row 7, and spans both columns.
		GridBagConstrainer.constrain(this, this.rescaleCheck, 0, START_NAMES.length + 1, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the starting transform parameters.
	 *
	 * @return the parameters.
	 * @throws InvalidArgumentException if a starting value is not a number.
	 */
	AffineParameters getAffineParameters()
		throws InvalidArgumentException
	{
		// All six fields are parsed before the parameters are built, so a bad field leaves no
		// half-filled result; the first bad field in display order is the one reported.
		final float[] start = new float[START_NAMES.length];
		for (int i = 0; i < start.length; i++)
		{
			try
			{
				start[i] = Float.parseFloat(this.startFields[i].getText().trim());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("bad starting " + START_NAMES[i] + ": " + this.startFields[i].getText());
			}
		}
		// The combo index selects the matching code in DOF, which the AffineParameters constructor
		// receives.
		final AffineParameters p = new AffineParameters(DOF[this.dofCombo.getSelectedIndex()]);
		p.transX = start[0];
		p.transY = start[1];
		p.transZ = start[2];
		// Rotations are entered in degrees and stored in radians, so 90 becomes about 1.5708;
		// translations pass through unchanged.
		p.rotX = (float) Math.toRadians(start[3]);
		p.rotY = (float) Math.toRadians(start[4]);
		p.rotZ = (float) Math.toRadians(start[5]);
		return p;
	}

	/**
	 * @return true if the intensity of the registered images is to be rescaled.
	 */
	boolean isRescaleSelected()
	{
		return this.rescaleCheck.isSelected();
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// JPanel.setEnabled does not reach children, so every control is switched one by one.
		this.dofCombo.setEnabled(enabled);
		for (final JTextField field : this.startFields)
			field.setEnabled(enabled);
		this.rescaleCheck.setEnabled(enabled);
	}

	/**
	 * Saves the settings.
	 *
	 * @param prefs the preferences in which to save them.
	 */
	void savePreferences(final Preferences prefs)
	{
		// Saves the code, such as "A", so the constructor can find it again with indexOf.
		prefs.put(DOF_KEY, DOF[this.dofCombo.getSelectedIndex()]);
		prefs.putBoolean(RESCALE_KEY, this.rescaleCheck.isSelected());
	}

	/**
	 * Sets the default settings.
	 */
	void setDefaults()
	{
		this.dofCombo.setSelectedIndex(0);
		for (final JTextField field : this.startFields)
			field.setText("0");
		this.rescaleCheck.setSelected(false);
	}
}
