/*
 * Builds the perfusion settings form, seeds most inputs from a Preferences node, wires the toggle
 * listeners and lays everything out with GridBagConstrainer. The listener classes reach straight
 * into this panel's package-private fields to switch related controls on or off, so those fields
 * must exist before any listener can fire. createAnalysis turns the current widget values into a
 * CardiacPerfusion, converting one-based frame numbers to zero-based and degrees to radians.
 * setDefaults restores the built-in values, and savePreferences writes back the values that are
 * currently in use.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.apps.perfusion.FermiModel;
import com.velsavia.apps.perfusion.OneCmptModel;
import com.velsavia.apps.perfusion.TrialSiteDb;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The panel that allows the user to specify the perfusion analysis settings.
 */
class PerfusionSettingsPanel extends SegmentalAnalysis.SpecifierPanel
{
    /**
     * Package-private so that the listener classes can read the selection state and toggle the
     * matching controls.
     */
    final JRadioButton bloodT1Radio;
    final JLabel bloodT1Label;
    final JSpinner bloodT1Spinner;
    private final JRadioButton calibrationRadio;
    final JLabel calibrationLabel;
    final JTextField calibrationField;
    private final JSpinner tRecSpinner;
    private final JSpinner frameIntervalSpinner;
    private final JSpinner arrivalFrameSpinner;
    /**
     * Package-private so that LagToggleListener can read it and enable lagField to match.
     */
    final JCheckBox lagCheckBox;
    private final JLabel lagLabel;
    final TrialSiteDb lagField;
    /**
     * Package-private because SaturationToggleListener shows or hides saturationPanel from this
     * box's state.
     */
    final JCheckBox saturationCheckBox;
    /**
     * Holds the blood T1 or calibration choice and the pulse-sequence inputs, so hiding it hides
     * all of them together.
     */
    final JPanel saturationPanel;
    private final JLabel flipAngleLabel;
    private final JLabel degreesLabel;
    private final JSpinner flipAngleSpinner;
    private final JLabel nLinesLabel;
    private final JSpinner nLinesSpinner;
    final JRadioButton oneCmptRadio;
    final JRadioButton fermiRadio;
    final JSpinner aifMinFrameSpinner;
    final JLabel aifMinFrameLabel;

    /**
     * Constructor.
     *
     * @param parent     the parent frame for this panel.
     * @param prefSubdir the Java preferences sub-directory.
     */
    PerfusionSettingsPanel(final CardiacSegmentalAnalysisFrame parent, final String prefSubdir)
    {
        // The superclass keeps the parent frame as parentFrame, which createAnalysis, showError
        // and SaturationToggleListener use later.
        super(parent);

        this.bloodT1Radio = new JRadioButton("Specify the pre-contrast blood T1");
        this.bloodT1Label = new JLabel("Assumed pre-contrast blood T1");
        this.calibrationRadio = new JRadioButton("Specify the intensity calibration factor");
        this.calibrationLabel = new JLabel("Intensity calibration factor");
        this.calibrationField = new JTextField(8);

        this.flipAngleLabel = new JLabel("Flip angle");
        this.degreesLabel = new JLabel("degrees");
        this.nLinesLabel = new JLabel("Number of lines to centre of k-space");
        this.lagCheckBox = new JCheckBox("Manually specify the tissue lag");
        this.lagLabel = new JLabel("Lag between AIF and arrival in myocardium");
        this.saturationCheckBox = new JCheckBox("Correct signal saturation");
        this.saturationPanel = new JPanel();

        this.oneCmptRadio = new JRadioButton("One-compartment model");
        this.fermiRadio = new JRadioButton("Fermi residue function model");
        this.oneCmptRadio.setToolTipText("<html>Analyze using a one-compartment (single-exponential residue function) model");
        this.fermiRadio.setToolTipText("<html>Analyze using a model that assumes that the residue function<br> has the form of a Fermi function");
        this.aifMinFrameLabel = new JLabel("Image frame at first-pass minimum");

        // This node seeds the initial values only. savePreferences is handed its own node by the
        // caller.
        final Preferences prefs = Preferences.userRoot().node(prefSubdir);

        // set up the radio buttons
        final ButtonGroup bloodT1Group = new ButtonGroup();
        // The group makes the two radios exclusive, so exactly one of getBloodT1 and
        // getCalibrationFactor returns a value.
        bloodT1Group.add(this.bloodT1Radio);
        bloodT1Group.add(this.calibrationRadio);
        this.bloodT1Radio.setToolTipText("<html>Select to specify the assumed pre-contrast blood T<sub>1</sub> value<br> to allow calculation of dynamic R<sub>1</sub> values.");
        this.calibrationRadio.setToolTipText("<html>Select to specify the intensity calibration factor (M<sub>0</sub>)<br>to allow calculation of dynamic R<sub>1</sub> values.");

        // The range is 1 to 3000 ms in steps of 1, with 1435 as the default. SpinnerNumberModel
        // throws IllegalArgumentException if the stored preference lies outside that range.
        this.bloodT1Spinner = new JSpinner(new SpinnerNumberModel(this.loadBloodT1(prefs),
                                                                  1,
                                                                  3000,
                                                                  1));
        this.bloodT1Spinner.setToolTipText("<html>Specifies an assumed T<sub>1</sub> value (in milliseconds)<br>for the blood before any contrast agent has arrived.");
        this.calibrationField.setToolTipText("<html>If you don't know the pre-contast blood T1 value (because<br>there is already contrast agent in the blood), you can enter<br>the calibration factor found from a previous analysis here.");

        // set up the listeners
        this.bloodT1Radio.addActionListener(new BloodT1ToggleListener(this));
        // Both listeners must be attached before the doClick below, because the click is what sets
        // the initial enabled state of the label, spinner and field. That is also why
        // bloodT1Spinner is created above this point.
        this.calibrationRadio.addActionListener(new CalibrationToggleListener(this));

        // doClick fires the action listeners even when the radio is already selected, so one radio
        // always ends up selected with consistent enabled states.
        if (this.loadBloodT1Specified(prefs))
            this.bloodT1Radio.doClick();
        else
            this.calibrationRadio.doClick();

        // The recovery time is 1 to 3000 ms, defaulting to 100. It is passed to CardiacPerfusion
        // as an int in milliseconds.
        this.tRecSpinner = new JSpinner(new SpinnerNumberModel(this.loadTRec(prefs),
                                                               1,
                                                               3000,
                                                               1));
        this.tRecSpinner.setToolTipText("<html>Specifies the recovery delay time (in milliseconds)<br>from the saturation pulse to the centre of k-space,<br>for the saturation-recovery pulse sequence.");

        this.saturationCheckBox.setToolTipText("<html>Select to correct signal saturation, using pulse sequence parameters.");
        // The flip angle is held in whole degrees from 1 to 90. createAnalysis converts it to
        // radians, so the default of 15 becomes about 0.2618.
        this.flipAngleSpinner = new JSpinner(new SpinnerNumberModel(this.loadFlipAngle(prefs),
                                                                    1,
                                                                    90,
                                                                    1));
        this.flipAngleSpinner.setToolTipText("<html>Set the excitation pulse flip angle for the SnapshotFLASH pulse sequence.");

        // The number of k-space lines ranges from 1 to 256 and defaults to 64.
        this.nLinesSpinner = new JSpinner(new SpinnerNumberModel(this.loadNLines(prefs),
                                                                 1,
                                                                 256,
                                                                 1));
        this.nLinesSpinner.setToolTipText("<html>Set the number of k-space lines from the saturation pulse to the centre of k-space.");

        // The grid runs in rows 0 to 6: the blood T1 choice, then the calibration choice, then
        // TRec, flip angle and line count. Cells placed with RELATIVE fill the columns to the
        // right of column 0 in their row.
        this.saturationPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.saturationPanel, this.bloodT1Radio,
                                     0, 0, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel, this.bloodT1Label,
                                     0, 1, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel, this.bloodT1Spinner,
                                     GridBagConstraints.RELATIVE, 1, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, new JLabel("ms"),
                                     GridBagConstraints.RELATIVE, 1, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.calibrationRadio,
                                     0, 2, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.calibrationLabel,
                                     0, 3, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel, this.calibrationField,
                                     GridBagConstraints.RELATIVE, 3, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);
        // An empty panel fills the third cell of the calibration row so that the row keeps the
        // same three-column shape as the rows that end in a units label.
        GridBagConstrainer.constrain(this.saturationPanel, new JPanel(),
                                     GridBagConstraints.RELATIVE, 3, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, new JLabel("TRec (saturation recovery time)"),
                                     0, 4, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel, this.tRecSpinner,
                                     GridBagConstraints.RELATIVE, 4, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, new JLabel("ms"),
                                     GridBagConstraints.RELATIVE, 4, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.flipAngleLabel,
                                     0, 5, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.flipAngleSpinner,
                                     1, 5, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.degreesLabel,
                                     2, 5, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.nLinesLabel,
                                     0, 6, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel, this.nLinesSpinner,
                                     1, 6, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // An empty panel fills the third cell of the line-count row, matching the degrees label in
        // the row above.
        GridBagConstrainer.constrain(this.saturationPanel, new JPanel(),
                                     2, 6, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // Unlike its neighbours, this value is not loaded from preferences and is never saved, so
        // it always starts at 1000 ms.
        this.frameIntervalSpinner = new JSpinner(new SpinnerNumberModel(1000,
                                                                        1,
                                                                        10000,
                                                                        1));
        this.frameIntervalSpinner.setToolTipText("<html>Specifies the time between successive movie image frames (in milliseconds).");
        // The arrival frame is shown one-based with a minimum of 2. getArrivalFrame subtracts 1,
        // so the default of 8 reaches CardiacPerfusion as 7.
        this.arrivalFrameSpinner = new JSpinner(new SpinnerNumberModel(this.loadArrivalFrame(prefs),
                                                                       2,
                                                                       1000,
                                                                       1));
        this.arrivalFrameSpinner.setToolTipText("<html>Specifies the movie frame number when the contrast agent is first seen<br>in the blood pool.");
        this.lagCheckBox.setToolTipText("<html>Select to manually set the lag between the contrast agent appearing in the blood<br>where the AIF is measured, and the contrast agent arriving in the myocardium.<br>Otherwise, the lag will be estimated automatically.");
        // setSelected on the next line fires no action event, so the listener does not run then.
        // That is why lagField can be built afterwards and why its enabled state is set by hand
        // below.
        this.lagCheckBox.addActionListener(new LagToggleListener(this));
        this.lagCheckBox.setSelected(this.loadSpecifyLag(prefs));
        // Built with the same preferences node, from which it presumably restores its own lag
        // value. savePreferences later hands it the save node.
        this.lagField = new TrialSiteDb(prefs, 6);
        this.lagField.setToolTipText("<html>If there is a clear lag between the contrast agent appearing in the blood<br>where the AIF is measured, and the contrast agent arriving in the myocardium, then<br>set the lag here.");

        this.lagField.setEnabled(this.lagCheckBox.isSelected());

        // The first-pass minimum frame is one-based, from 4 to 1000, defaulting to 30. It is used
        // only by the Fermi model.
        this.aifMinFrameSpinner = new JSpinner(new SpinnerNumberModel(this.loadAifMinFrame(prefs),
                                                                      4,
                                                                      1000,
                                                                      1));
        this.aifMinFrameSpinner.setToolTipText("<html>Specifies the movie frame number after the first-pass peak at which the<br>signal intensity in the arterial input reaches a minimum.");

        final ButtonGroup modelGroup = new ButtonGroup();
        modelGroup.add(this.oneCmptRadio);
        modelGroup.add(this.fermiRadio);
        // Using setSelected here fires no listeners, and they are not attached yet anyway, so the
        // spinner's enabled state is set directly in each branch to match the chosen model.
        if (this.loadModelClass(prefs) == FermiModel.class)
        {
            this.fermiRadio.setSelected(true);
            this.aifMinFrameLabel.setEnabled(true);
            this.aifMinFrameSpinner.setEnabled(true);
        }
        else
        {
            this.oneCmptRadio.setSelected(true);
            this.aifMinFrameLabel.setEnabled(false);
            this.aifMinFrameSpinner.setEnabled(false);
        }
        // These listeners are attached after the initial selection, so they only react to later
        // clicks and to doClick in setDefaults.
        this.oneCmptRadio.addActionListener(new OneCmptModelListener(this));
        this.fermiRadio.addActionListener(new FermiModelListener(this));

        final JPanel modelPanel = new JPanel();
        modelPanel.setLayout(new GridBagLayout());
        modelPanel.setBorder(new TitledBorder("Model"));
        GridBagConstrainer.constrain(modelPanel, this.oneCmptRadio,
                                     0, 0, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(modelPanel, this.fermiRadio,
                                     0, 1, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(modelPanel, this.aifMinFrameLabel,
                                     0, 2, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(modelPanel, this.aifMinFrameSpinner,
                                     GridBagConstraints.RELATIVE, 2, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);

        // This panel's own grid uses rows 4 to 10. The saturation box and its panel sit above the
        // frame timing rows, and the model panel sits above the lag controls.
        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder("Analysis settings"));
        GridBagConstrainer.constrain(this, this.saturationCheckBox,
                                     0, 4, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.saturationPanel,
                                     0, 5, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this, new JLabel("Time between image frames"),
                                     0, 6, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this, this.frameIntervalSpinner,
                                     GridBagConstraints.RELATIVE, 6, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this, new JLabel("ms"),
                                     GridBagConstraints.RELATIVE, 6, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this, new JLabel("Image frame at contrast arrival"),
                                     0, 7, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(this, this.arrivalFrameSpinner,
                                     GridBagConstraints.RELATIVE, 7, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.5, 0.0,
                                     0, 0, 0, 0);
        // An empty panel fills the third cell of the arrival row, matching the ms label in the
        // frame-interval row above it.
        GridBagConstrainer.constrain(this, new JPanel(),
                                     GridBagConstraints.RELATIVE, 7, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this, modelPanel,
                                     0, 8, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.lagCheckBox,
                                     0, 9, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.lagField,
                                     0, 10, GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // The check box is never pre-selected from preferences, so at construction this always
        // hides saturationPanel, including the blood T1 and calibration controls inside it.
        this.saturationCheckBox.addActionListener(new SaturationToggleListener(this));
        this.saturationPanel.setVisible(this.saturationCheckBox.isSelected());
    }

    /**
     * Reads every input at call time. getCalibrationFactor may throw InvalidArgumentException for
     * a missing, unparseable or non-positive factor, in which case no analysis is built. The
     * model-specific frame and the lag are passed as null when their controls are not in use.
     */
    public CardiacPerfusion createAnalysis() throws InvalidArgumentException
    {
        return new CardiacPerfusion(this.parentFrame.getContiguousContrasts(),
                                    this.parentFrame.getNContrasts(),
                                    false,
                                    this.getBloodT1(),
                                    this.getCalibrationFactor(),
                                    this.getTRec(),
                                    this.getFrameInterval(),
                                    this.getArrivalFrame(),
                                    this.getModelClass(),
                                    this.getAifMinFrame(),
                                    this.getLag(),
                                    this.saturationCheckBox.isSelected(),
                                    this.getFlipAngle() * Math.PI / 180.0,
                                    this.getNLines());
    }

    /**
     * Widens the spinner's Integer to a boxed Double, so 1435 becomes 1435.0. It returns null when
     * calibration is chosen instead.
     */
    private Double getBloodT1()
    {
        if (this.bloodT1Radio.isSelected())
            return (Integer)this.bloodT1Spinner.getValue() * 1.0;
        else
            return null;
    }

    /**
     * Validates the text in order: null or blank asks for a value, a parse failure reports the
     * parser's message, and a value of zero or less is rejected. For example, " 2.5 " is trimmed
     * and returns 2.5, while "-1" throws.
     */
    private Double getCalibrationFactor() throws InvalidArgumentException
    {
        if (this.calibrationRadio.isSelected())
        {
            final String calibrationFactorStr = this.calibrationField.getText();
            if (calibrationFactorStr == null)
                throw new InvalidArgumentException("enter the intensity calibration factor");
            final String trimmedStr = calibrationFactorStr.trim();
            if (trimmedStr.length() == 0)
                throw new InvalidArgumentException("enter the intensity calibration factor");
            try
            {
                final double res = Double.parseDouble(trimmedStr);
                if (res <= 0)
                    throw new InvalidArgumentException("intensity calibration factor must be positive");
                return res;
            }
            catch (NumberFormatException e)
            {
                // Converting NumberFormatException to InvalidArgumentException keeps this method's
                // failures within the single exception type that createAnalysis declares.
                throw new InvalidArgumentException("could not get the intensity calibration factor: " + e.getMessage());
            }
        }
        else
            return null;
    }

    /**
     * The casts to Integer in these getters hold because every spinner was built with an int-based
     * SpinnerNumberModel.
     */
    private int getTRec()
    {
        return (Integer)this.tRecSpinner.getValue();
    }

    private int getFlipAngle()
    {
        return (Integer)this.flipAngleSpinner.getValue();
    }

    private int getNLines()
    {
        return (Integer)this.nLinesSpinner.getValue();
    }

    private int getFrameInterval()
    {
        return (Integer)this.frameIntervalSpinner.getValue();
    }

    /**
     * Turns the one-based frame shown to the user into a zero-based index, so frame 8 becomes 7.
     */
    private int getArrivalFrame()
    {
        return (Integer)this.arrivalFrameSpinner.getValue() - 1; // zero-offset
    }

    /**
     * The constructor and setDefaults always select one of the two radios, so the InternalError
     * branch is reached only if neither is selected.
     */
    private Class<? extends DCEMRIModel> getModelClass()
    {
        if (this.oneCmptRadio.isSelected())
            return OneCmptModel.class;
        else if (this.fermiRadio.isSelected())
            return FermiModel.class;
        else
            throw new InternalError("unknown model");
    }

    /**
     * Gives a zero-based index only for the Fermi model, so 30 becomes 29. savePreferences adds
     * the 1 back before storing it.
     */
    private Integer getAifMinFrame()
    {
        if (this.fermiRadio.isSelected())
            return (Integer)this.aifMinFrameSpinner.getValue() - 1; // zero-offset
        else
            return null;
    }

    /**
     * Returns null unless the user has ticked the box, leaving the lag to be estimated
     * automatically.
     */
    private Integer getLag()
    {
        if (this.lagCheckBox.isSelected())
            return this.lagField.getLag();
        else
            return null;
    }

    /**
     * Defaults to true, so with no stored preference the blood T1 radio is the one clicked in the
     * constructor.
     */
    private boolean loadBloodT1Specified(final Preferences prefs)
    {
        return prefs.getBoolean("specifyBloodT1", true);
    }

    private int loadBloodT1(final Preferences prefs)
    {
        return prefs.getInt("bloodT1ms", 1435);
    }

    private int loadTRec(final Preferences prefs)
    {
        return prefs.getInt("tRec", 100);
    }

    private int loadFlipAngle(final Preferences prefs)
    {
        return prefs.getInt("flipAngle", 15);
    }

    private int loadNLines(final Preferences prefs)
    {
        return prefs.getInt("nLines", 64);
    }

    private int loadArrivalFrame(final Preferences prefs)
    {
        return prefs.getInt("arrivalFrame", 8);
    }

    /**
     * Compares the stored simple class name without regard to case. Any value other than the Fermi
     * model's name, including an unknown one, falls back to OneCmptModel.
     */
    private Class<? extends DCEMRIModel> loadModelClass(final Preferences prefs)
    {
        final String modelClassName = prefs.get("model", CardiacPerfusion.DEFAULT_MODEL_CLASS.getSimpleName());
        if (modelClassName.equalsIgnoreCase(FermiModel.class.getSimpleName()))
            return FermiModel.class;
        else
            return OneCmptModel.class;
    }

    private int loadAifMinFrame(final Preferences prefs)
    {
        return prefs.getInt("aifMinFrame", 30);
    }

    private boolean loadSpecifyLag(final Preferences prefs)
    {
        return prefs.getBoolean("specifyLag", false);
    }

    /**
     * The values here match the defaults used by the load methods. The blood T1 or calibration
     * radio choice is left as it is, and only the enabled states are re-synced to it.
     */
    public void setDefaults()
    {
        this.bloodT1Spinner.setValue(1435);
        this.tRecSpinner.setValue(100);
        this.flipAngleSpinner.setValue(15);
        this.nLinesSpinner.setValue(64);
        this.bloodT1Label.setEnabled(this.bloodT1Radio.isSelected());
        this.bloodT1Spinner.setEnabled(this.bloodT1Radio.isSelected());
        this.calibrationLabel.setEnabled(!this.bloodT1Radio.isSelected());
        this.calibrationField.setEnabled(!this.bloodT1Radio.isSelected());
        this.frameIntervalSpinner.setValue(1000);
        this.arrivalFrameSpinner.setValue(8);
        // doClick is used, not setSelected, so that the model listener runs and enables or
        // disables the first-pass-minimum controls to match.
        if (CardiacPerfusion.DEFAULT_MODEL_CLASS.equals(FermiModel.class))
            this.fermiRadio.doClick();
        else
            this.oneCmptRadio.doClick();
        this.aifMinFrameSpinner.setValue(30);
        this.lagCheckBox.setSelected(false);
        // setSelected fired no action event for the lag box, so lagField's enabled state has to be
        // updated by hand.
        this.lagField.setEnabled(this.lagCheckBox.isSelected());
        this.lagField.setDefault();
    }

    /**
     * Writes only the values in use: blood T1 when its radio is selected, the three pulse-sequence
     * values when saturation correction is ticked, and the AIF frame only for the Fermi model.
     */
    public void savePreferences(final Preferences prefs)
    {
        if (this.bloodT1Radio.isSelected())
            prefs.putInt("bloodT1ms", (Integer)this.bloodT1Spinner.getValue());

        if (this.saturationCheckBox.isSelected())
        {
            prefs.putInt("tRec", this.getTRec());
            prefs.putInt("flipAngle", this.getFlipAngle());
            prefs.putInt("nLines", this.getNLines());
        }

        if (this.fermiRadio.isSelected())
        {
            prefs.put("model", FermiModel.class.getSimpleName());
            // getAifMinFrame returns a zero-based index, so adding 1 stores the one-based value
            // the constructor reads back. For example, 29 is stored as 30.
            prefs.putInt("aifMinFrame", this.getAifMinFrame() + 1); // remember to offset origin
        }
        else
        {
            prefs.put("model", OneCmptModel.class.getSimpleName());
        }

        prefs.putBoolean("specifyLag", this.lagCheckBox.isSelected());

        if (this.lagCheckBox.isSelected())
            this.lagField.savePreferences(prefs);
    }

    public void showError(String msg)
    {
        this.parentFrame.showError(msg);
    }

    /**
     * CardiacPerfusion must be a SegmentalAnalysis for this to compile, so the superclass hook
     * simply builds the analysis from the current settings.
     */
    @Override
    public SegmentalAnalysis getAnalysis() throws InvalidArgumentException
    {
        return this.createAnalysis();
    }
}
