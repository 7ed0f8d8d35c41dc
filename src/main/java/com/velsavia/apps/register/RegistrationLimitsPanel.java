/*
 * Builds a Swing panel for capping each part of a registration transform: translation, rotation
 * and scale on each axis, plus one limit shared by all shears. Each limit is one row of four
 * controls: a checkbox, a "to ±" label, a spinner and a units label. The constructor restores
 * every checkbox and spinner from one user Preferences node, lays the ten rows out on a grid, and
 * attaches a LimitCheckBoxListener to each checkbox with that row's other three controls.
 * saveLimits later hands every row to the matching RegistrationLimits setter on the same node,
 * passing the spinner value for a checked row and null for an unchecked one.
 */
package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Panel for setting registration limits.
 */
class RegistrationLimitsPanel extends JPanel
{
	/**
	 * Java runs instance field initializers in the order they are written, and the spinner fields
	 * below read this node while they are built. This declaration must therefore stay above them,
	 * or they would call getInt on a null reference. saveLimits writes to whichever node this
	 * field holds when it is called.
	 */
	Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/register");

	// components
	private final JCheckBox xTranslationCheck = new JCheckBox("Limit the x-translation");
	private final JCheckBox yTranslationCheck = new JCheckBox("Limit the y-translation");
	private final JCheckBox zTranslationCheck = new JCheckBox("Limit the z-translation");
	/**
	 * A translation limit starts at the stored value or 20 if none is stored, and can range from 5
	 * to 80 in steps of 1. SpinnerNumberModel throws IllegalArgumentException when the initial
	 * value lies outside its bounds. A stored transXLimit of 100, for example, would make building
	 * the panel fail.
	 */
	private final JSpinner xTranslationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("transXLimit", 20), 5, 80, 1));
	private final JSpinner yTranslationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("transYLimit", 20), 5, 80, 1));
	private final JSpinner zTranslationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("transZLimit", 20), 5, 80, 1));

	private final JCheckBox xRotationCheck = new JCheckBox("Limit the x-rotation");
	private final JCheckBox yRotationCheck = new JCheckBox("Limit the y-rotation");
	private final JCheckBox zRotationCheck = new JCheckBox("Limit the z-rotation");
	/**
	 * Rotation limits default to 30 and range from 5 to 180. This matches the "degrees" units
	 * label each rotation row shows.
	 */
	private final JSpinner xRotationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("rotXLimit", 30), 5, 180, 1));
	private final JSpinner yRotationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("rotYLimit", 30), 5, 180, 1));
	private final JSpinner zRotationSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("rotZLimit", 30), 5, 180, 1));

	private final JCheckBox xScaleCheck = new JCheckBox("Limit the x-scale");
	private final JCheckBox yScaleCheck = new JCheckBox("Limit the y-scale");
	private final JCheckBox zScaleCheck = new JCheckBox("Limit the z-scale");
	/**
	 * Scale limits default to 20 and have the widest range, 5 to 200, shown with a plain "%" units
	 * label.
	 */
	private final JSpinner xScaleSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("scaleXLimit", 20), 5, 200, 1));
	private final JSpinner yScaleSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("scaleYLimit", 20), 5, 200, 1));
	private final JSpinner zScaleSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("scaleZLimit", 20), 5, 200, 1));

	/**
	 * A single checkbox and spinner cover every shear, so the shear section is one row, where the
	 * other sections have three.
	 */
	private final JCheckBox shearCheck = new JCheckBox("Limit the shears");
	/**
	 * The shear spinner defaults to 10 and runs from 1 to 50. Its minimum is 1, where the other
	 * spinners stop at 5.
	 */
	private final JSpinner shearSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("shearLimit", 10), 1, 50, 1));

	RegistrationLimitsPanel()
	{
		// The panel uses a grid of four columns: checkbox, "to ±" label, spinner and units label.
		// There is one row per limit.
		this.setLayout(new GridBagLayout());

		// set the defaults
		this.xTranslationCheck.setSelected(prefs.getBoolean("isTransXLimit", false));
		// The on/off state of each row is read from an "is"-prefixed key, separate from the value
		// key its spinner was built from. A row can therefore come back unchecked while its
		// spinner still shows the last stored number.
		this.yTranslationCheck.setSelected(prefs.getBoolean("isTransYLimit", false));
		this.zTranslationCheck.setSelected(prefs.getBoolean("isTransZLimit", false));
		this.xTranslationCheck.setToolTipText("Select to limit the x-translation allowed during registration optimisation");
		this.yTranslationCheck.setToolTipText("Select to limit the y-translation allowed during registration optimisation");
		this.zTranslationCheck.setToolTipText("Select to limit the z-translation allowed during registration optimisation");

		// The text begins with <html> so that Swing renders the &plusmn; entity as a plus-minus
		// sign; without that prefix the entity would show literally. Each row needs its own label
		// instance because a component can have only one parent.
		JLabel translationToLabel1 = new JLabel("<html> to &plusmn;");
		JLabel translationToLabel2 = new JLabel("<html> to &plusmn;");
		JLabel translationToLabel3 = new JLabel("<html> to &plusmn;");
		// These labels state that a translation spinner is read as a percentage of the field of
		// view along that axis.
		JLabel translationUnitsLabel1 = new JLabel("% x-FoV");
		JLabel translationUnitsLabel2 = new JLabel("% y-FoV");
		JLabel translationUnitsLabel3 = new JLabel("% z-FoV");

		// Each call gets the checkbox after its selection has been restored from preferences. It
		// also gets that row's own three controls, so every row is set up against its saved state.
		RegistrationLimits.setLimitControlsEnabled(this.xTranslationCheck, translationToLabel1, this.xTranslationSpinner, translationUnitsLabel1);
		RegistrationLimits.setLimitControlsEnabled(this.yTranslationCheck, translationToLabel2, this.yTranslationSpinner, translationUnitsLabel2);
		RegistrationLimits.setLimitControlsEnabled(this.zTranslationCheck, translationToLabel3, this.zTranslationSpinner, translationUnitsLabel3);

		this.xRotationCheck.setSelected(prefs.getBoolean("isRotXLimit", false));
		this.yRotationCheck.setSelected(prefs.getBoolean("isRotYLimit", false));
		this.zRotationCheck.setSelected(prefs.getBoolean("isRotZLimit", false));
		this.xRotationCheck.setToolTipText("Select to limit the x-rotation allowed during registration optimisation");
		this.yRotationCheck.setToolTipText("Select to limit the y-rotation allowed during registration optimisation");
		this.zRotationCheck.setToolTipText("Select to limit the z-rotation allowed during registration optimisation");

		JLabel rotationToLabel1 = new JLabel("<html> to &plusmn;");
		JLabel rotationToLabel2 = new JLabel("<html> to &plusmn;");
		JLabel rotationToLabel3 = new JLabel("<html> to &plusmn;");
		JLabel rotationUnitsLabel1 = new JLabel("degrees");
		JLabel rotationUnitsLabel2 = new JLabel("degrees");
		JLabel rotationUnitsLabel3 = new JLabel("degrees");

		RegistrationLimits.setLimitControlsEnabled(this.xRotationCheck, rotationToLabel1, this.xRotationSpinner, rotationUnitsLabel1);
		RegistrationLimits.setLimitControlsEnabled(this.yRotationCheck, rotationToLabel2, this.yRotationSpinner, rotationUnitsLabel2);
		RegistrationLimits.setLimitControlsEnabled(this.zRotationCheck, rotationToLabel3, this.zRotationSpinner, rotationUnitsLabel3);

		this.xScaleCheck.setSelected(prefs.getBoolean("isScaleXLimit", false));
		this.yScaleCheck.setSelected(prefs.getBoolean("isScaleYLimit", false));
		this.zScaleCheck.setSelected(prefs.getBoolean("isScaleZLimit", false));
		this.xScaleCheck.setToolTipText("Select to limit the x-scale allowed during registration optimisation");
		this.yScaleCheck.setToolTipText("Select to limit the y-scale allowed during registration optimisation");
		this.zScaleCheck.setToolTipText("Select to limit the z-scale allowed during registration optimisation");

		JLabel scaleToLabel1 = new JLabel("<html> to &plusmn;");
		JLabel scaleToLabel2 = new JLabel("<html> to &plusmn;");
		JLabel scaleToLabel3 = new JLabel("<html> to &plusmn;");
		// Scale limits carry a bare percent sign, with no axis attached as the translation labels
		// have.
		JLabel scaleUnitsLabel1 = new JLabel("%");
		JLabel scaleUnitsLabel2 = new JLabel("%");
		JLabel scaleUnitsLabel3 = new JLabel("%");

		RegistrationLimits.setLimitControlsEnabled(this.xScaleCheck, scaleToLabel1, this.xScaleSpinner, scaleUnitsLabel1);
		RegistrationLimits.setLimitControlsEnabled(this.yScaleCheck, scaleToLabel2, this.yScaleSpinner, scaleUnitsLabel2);
		RegistrationLimits.setLimitControlsEnabled(this.zScaleCheck, scaleToLabel3, this.zScaleSpinner, scaleUnitsLabel3);

		this.shearCheck.setSelected(prefs.getBoolean("isShearLimit", false));
		this.shearCheck.setToolTipText("Select to limit the shear allowed during registration optimisation");

		JLabel shearToLabel1 = new JLabel("<html> to &plusmn;");
		// The shear row has its own "%" label instance, because a Swing component can sit in only
		// one parent slot.
		JLabel rightPercentLabel = new JLabel("%");

		// The shear row goes through the same enabling call as the other rows, after its checkbox
		// has been restored.
		RegistrationLimits.setLimitControlsEnabled(this.shearCheck, shearToLabel1, this.shearSpinner, rightPercentLabel);

		// organising the spatial limits
		int row = 0;
		// Every cell gets weightx 1.0, so GridBagLayout shares spare width equally among the four
		// columns. Every cell gets weighty 0.0, so rows never stretch vertically. The 2 in the
		// seventh position equals GridBagConstraints.HORIZONTAL, the constant the other panels
		// pass in that slot. Of the trailing inset numbers, only the last is non-zero.
		GridBagConstrainer.constrain(this, this.xTranslationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationToLabel1, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, this.xTranslationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationUnitsLabel1, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		// Each increment moves the next limit onto a new grid row. This gives translation x, y and
		// z rows 0 to 2.
		row++;
		GridBagConstrainer.constrain(this, this.yTranslationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationToLabel2, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, this.yTranslationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationUnitsLabel2, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		row++;
		GridBagConstrainer.constrain(this, this.zTranslationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationToLabel3, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, this.zTranslationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, translationUnitsLabel3, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0,
			                         0.0, 0,
			                         0, 0, 2);
		row++;
		// Rotation rows continue from the translation rows and take rows 3 to 5, with the same
		// four-column placement.
		GridBagConstrainer.constrain(this, this.xRotationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, rotationToLabel1, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.xRotationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, rotationUnitsLabel1, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		row++;
		GridBagConstrainer.constrain(this, this.yRotationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, rotationToLabel2, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.yRotationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, rotationUnitsLabel2, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		row++;
		GridBagConstrainer.constrain(this, this.zRotationCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, rotationToLabel3, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.zRotationSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, rotationUnitsLabel3, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		row++;
		// Scale rows take grid rows 6 to 8.
		GridBagConstrainer.constrain(this, this.xScaleCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, scaleToLabel1, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.xScaleSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, scaleUnitsLabel1, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		row++;
		GridBagConstrainer.constrain(this, this.yScaleCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, scaleToLabel2, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.yScaleSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, scaleUnitsLabel2, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		row++;
		GridBagConstrainer.constrain(this, this.zScaleCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, scaleToLabel3, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.zScaleSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0,
			                         0,
			                         0, 0, 2);
		GridBagConstrainer.constrain(this, scaleUnitsLabel3, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		row++;
		// The shear row is the last one, row 9, laid out like the per-axis rows.
		GridBagConstrainer.constrain(this, this.shearCheck, 0, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, shearToLabel1, 1, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, this.shearSpinner, 2, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);
		GridBagConstrainer.constrain(this, rightPercentLabel, 3, row, 1, 1, 2, GridBagConstraints.WEST, 1.0, 0.0, 0,
			                         0,
			                         0, 2);

		row++;

		// set up action listeners for changes to the control panel
		LimitCheckBoxListener xTranslationLCL = new LimitCheckBoxListener(translationToLabel1, this.xTranslationSpinner,
			                                                              translationUnitsLabel1);
		// Each listener is built with its row's "to" label, spinner and units label, and is
		// attached to that row's checkbox. Listeners are added only after the checkboxes are
		// restored. In any case, JCheckBox.setSelected does not fire ActionEvents, so these
		// listeners respond only to user clicks, and the start-up state comes from the earlier
		// setLimitControlsEnabled calls.
		this.xTranslationCheck.addActionListener(xTranslationLCL);
		LimitCheckBoxListener yTranslationLCL = new LimitCheckBoxListener(translationToLabel2, this.yTranslationSpinner,
			                                                              translationUnitsLabel2);
		this.yTranslationCheck.addActionListener(yTranslationLCL);
		LimitCheckBoxListener zTranslationLCL = new LimitCheckBoxListener(translationToLabel3, this.zTranslationSpinner,
			                                                              translationUnitsLabel3);
		this.zTranslationCheck.addActionListener(zTranslationLCL);
		LimitCheckBoxListener xRotationLCL = new LimitCheckBoxListener(rotationToLabel1, this.xRotationSpinner,
			                                                            rotationUnitsLabel1);
		this.xRotationCheck.addActionListener(xRotationLCL);
		LimitCheckBoxListener yRotationLCL = new LimitCheckBoxListener(rotationToLabel2, this.yRotationSpinner,
			                                                            rotationUnitsLabel2);
		this.yRotationCheck.addActionListener(yRotationLCL);
		LimitCheckBoxListener zRotationLCL = new LimitCheckBoxListener(rotationToLabel3, this.zRotationSpinner,
			                                                            rotationUnitsLabel3);
		this.zRotationCheck.addActionListener(zRotationLCL);
		LimitCheckBoxListener xScaleLCL = new LimitCheckBoxListener(scaleToLabel1, this.xScaleSpinner,
			                                                            scaleUnitsLabel1);
		this.xScaleCheck.addActionListener(xScaleLCL);
		LimitCheckBoxListener yScaleLCL = new LimitCheckBoxListener(scaleToLabel2, this.yScaleSpinner,
			                                                         scaleUnitsLabel2);
		this.yScaleCheck.addActionListener(yScaleLCL);
		LimitCheckBoxListener zScaleLCL = new LimitCheckBoxListener(scaleToLabel3, this.zScaleSpinner,
			                                                            scaleUnitsLabel3);
		this.zScaleCheck.addActionListener(zScaleLCL);
		LimitCheckBoxListener shearLCL = new LimitCheckBoxListener(shearToLabel1, this.shearSpinner,
			                                                        rightPercentLabel);
		this.shearCheck.addActionListener(shearLCL);
	} // constructor

	/**
	 * Saves the user's choice of registration limits to a Preferences node.
	 */
	void saveLimits()
	{
		// For each limit, the checkbox decides whether the spinner's value is saved or null is
		// passed in its place. The spinner keeps its number even when its row is unchecked, so the
		// checkbox has to be tested first. The (Integer) cast gives the null the static type
		// Integer.
		if (this.xTranslationCheck.isSelected())
			RegistrationLimits.setTransXLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.xTranslationSpinner));
		else
			RegistrationLimits.setTransXLimit(this.prefs, (Integer)null);

		// The y-translation row follows the same rule: the spinner value when checked, null
		// otherwise.
		if (this.yTranslationCheck.isSelected())
			RegistrationLimits.setTransYLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.yTranslationSpinner));
		else
			RegistrationLimits.setTransYLimit(this.prefs, (Integer)null);

		if (this.zTranslationCheck.isSelected())
			RegistrationLimits.setTransZLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.zTranslationSpinner));
		else
			RegistrationLimits.setTransZLimit(this.prefs, (Integer)null);

		// The rotation limits are saved in x, y, z order through their own setters on the same
		// node.
		if (this.xRotationCheck.isSelected())
			RegistrationLimits.setRotXLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.xRotationSpinner));
		else
			RegistrationLimits.setRotXLimit(this.prefs, (Integer)null);

		if (this.yRotationCheck.isSelected())
			RegistrationLimits.setRotYLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.yRotationSpinner));
		else
			RegistrationLimits.setRotYLimit(this.prefs, (Integer)null);

		if (this.zRotationCheck.isSelected())
			RegistrationLimits.setRotZLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.zRotationSpinner));
		else
			RegistrationLimits.setRotZLimit(this.prefs, (Integer)null);

		// The scale limits are saved the same way. An unchecked row is passed as null even if its
		// spinner still shows a number.
		if (this.xScaleCheck.isSelected())
			RegistrationLimits.setScaleXLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.xScaleSpinner));
		else
			RegistrationLimits.setScaleXLimit(this.prefs, (Integer)null);

		if (this.yScaleCheck.isSelected())
			RegistrationLimits.setScaleYLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.yScaleSpinner));
		else
			RegistrationLimits.setScaleYLimit(this.prefs, (Integer)null);

		if (this.zScaleCheck.isSelected())
			RegistrationLimits.setScaleZLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.zScaleSpinner));
		else
			RegistrationLimits.setScaleZLimit(this.prefs, (Integer)null);

		// The shear limit is handled last, following the same checked-or-null rule as the nine
		// per-axis rows.
		if (this.shearCheck.isSelected())
			RegistrationLimits.setShearLimit(this.prefs, RegistrationLimits.getSpinnerValue(this.shearSpinner));
		else
			RegistrationLimits.setShearLimit(this.prefs, (Integer)null);

	} // saveLimits()
}
