/*
 * Builds the Swing form for a repeating block phase: two radio buttons choose whether rest or
 * stimulus comes first, and two duration fields take values in the units of the acquisition's
 * TUnits. The constructor restores the last rest-first choice from a user Preferences node, lays
 * out a button row and a duration row inside the inherited phaseSpecPanel, and sets unit labels
 * and tooltips. getPhase reads the form back and parses the fields as whole scan counts or as
 * float seconds. It throws InvalidArgumentException on blank or unparsable text, and it saves the
 * rest-first choice to the same node only after both fields parse. setPhase does the reverse,
 * filling the buttons and fields from an existing phase.
 */
package com.velsavia.dynamic;

import com.velsavia.dynamic.Phase.RepeatingBlockPhase;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A panel from which we can create a Repeating Block phase.
 */
class RepeatingBlockPanel extends PhasePanel
{
  /**
   * Name of preferences variable for "rest first" option.
   */
  private static final String REST_FIRST_PREFERENCE_NAME = "restFirst";

  /**
   * Default value for "rest first".
   */
  private static final boolean DEFAULT_REST_FIRST = true;

  /**
   * Radio button to select rest first.
   */
  private final JRadioButton restFirstButton = new JRadioButton("First period is rest");

  /**
   * Radio button to deselect rest first.
   */
  private final JRadioButton stimulusFirstButton = new JRadioButton("First period is stimulus");

  /**
   * Label indicating the units for the rest duration.
   */
  private JLabel restDurationUnitsLabel = new JLabel("");

  /**
   * Label indicating the units for the stimulus duration.
   */
  private JLabel stimulusDurationUnitsLabel = new JLabel("");

  /**
   * The label for the rest duration.
   */
  private final JLabel restDurationLabel = new JLabel("Rest duration");

  /**
   * The label for the stimulus duration.
   */
  private final JLabel stimulusDurationLabel = new JLabel("stimulus duration");

  /**
   * The text field containing the rest duration.
   */
  private final JTextField restDurationField = new JTextField(4);

  /**
   * The text field containing the stimulus duration.
   */
  private final JTextField stimulusDurationField = new JTextField(4);

  /**
   * Name of preferences node for this dynamic script.
   */
  private final String preferencesNodeName;

  /**
   * Create the panel.
   *
   * @param tUnits          the units for the acquisition.
   * @param preferencesNodeName name of preferences node for this dynamic script.
   */
  RepeatingBlockPanel(final GLMCorrelates.TUnits tUnits, final String preferencesNodeName)
  {
    // The superclass constructor must run first; getPhase and setPhase later switch on the
    // inherited tUnits field.
    super(tUnits);

    this.restFirstButton.setToolTipText("Select if a rest period comes first");
    this.stimulusFirstButton.setToolTipText("Select if a period of stimulus comes first");

    // The node name is kept so that getPhase writes the choice back to the same node it was read
    // from here.
    this.preferencesNodeName = preferencesNodeName;
    final Preferences dynamicPrefs = Preferences.userRoot().node(preferencesNodeName);
    // If the key has never been stored, the default makes rest the first period.
    final boolean restFirst = dynamicPrefs.getBoolean(REST_FIRST_PREFERENCE_NAME,
                                                      DEFAULT_REST_FIRST);

    // group the radio buttons
    final ButtonGroup phaseOrderGroup = new ButtonGroup();
    // Grouping allows at most one of the two buttons to be selected, and the if/else below always
    // selects one. This means restFirstButton.isSelected() in getPhase alone decides the order.
    phaseOrderGroup.add(restFirstButton);
    phaseOrderGroup.add(stimulusFirstButton);
    if (restFirst)
      restFirstButton.setSelected(true);
    else
      stimulusFirstButton.setSelected(true);

    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    // The button row has three cells in row 0: rest button, stimulus button, then a filler.
    GridBagConstrainer.constrain(buttonPanel,
                                 this.restFirstButton,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(buttonPanel,
                                 this.stimulusFirstButton,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // The empty filler has weightx 1.0 and horizontal fill, so it takes all spare width and keeps
    // both buttons packed to the left.
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 2,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    final JPanel durationPanel = new JPanel();
    durationPanel.setLayout(new GridBagLayout());
    // RELATIVE gridx puts each component just after the one added before it in row 0. The order of
    // these six calls therefore sets the left-to-right order: rest label, field, units, then
    // stimulus label, field, units.
    GridBagConstrainer.constrain(durationPanel,
                                 this.restDurationLabel,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0,
                                 0.0,
                                 0,
                                 20,
                                 0,
                                 2);
    // Both text fields have weightx 1.0 and horizontal fill, so they split any spare width equally
    // while the labels keep their natural size.
    GridBagConstrainer.constrain(durationPanel,
                                 this.restDurationField,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 2);
    GridBagConstrainer.constrain(durationPanel,
                                 this.restDurationUnitsLabel,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(durationPanel,
                                 this.stimulusDurationLabel,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0,
                                 0.0,
                                 0,
                                 20,
                                 0,
                                 2);
    GridBagConstrainer.constrain(durationPanel,
                                 this.stimulusDurationField,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 2);
    GridBagConstrainer.constrain(durationPanel,
                                 this.stimulusDurationUnitsLabel,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // The button row sits at the top of phaseSpecPanel with weighty 0, so it never grows taller.
    GridBagConstrainer.constrain(this.phaseSpecPanel,
                                 buttonPanel,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // RELATIVE gridy places the duration row below the button row, and its weighty 1.0 with BOTH
    // fill gives it all remaining vertical space.
    GridBagConstrainer.constrain(this.phaseSpecPanel,
                                 durationPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 1.0,
                                 0,
                                 0,
                                 0,
                                 0);

    // label the units
    switch (tUnits)
    {
      // In SCAN mode, durations are whole numbers of scans, which getPhase parses with
      // Integer.parseInt.
      case SCAN:
        this.restDurationUnitsLabel.setText("scans");
        this.restDurationField.setToolTipText("<html>Enter the duration (number of scans) of the rest period");
        this.stimulusDurationUnitsLabel.setText("scans");
        this.stimulusDurationField.setToolTipText("<html>Enter the duration (number of scans) of the stimulus period");
        break;

      // In TIME mode, durations are seconds, which getPhase parses with Float.parseFloat.
      case TIME:
        this.restDurationUnitsLabel.setText("seconds");
        this.restDurationField.setToolTipText("<html>Enter the duration (in seconds) for the rest period");
        this.stimulusDurationUnitsLabel.setText("seconds");
        this.stimulusDurationField.setToolTipText("<html>Enter the duration (in seconds) for the stimulus period");
        break;

      // Any other TUnits value fails at once with InternalError instead of leaving the unit labels
      // blank.
      default:
        throw new InternalError("unknown tUnits: " + tUnits);
    }
  } // constructor


  /**
   * Creates the Repeating Block phase.
   */
  @Override
  RepeatingBlockPhase getPhase()
          throws InvalidArgumentException
  {
    // check the values entered
    final boolean restFirst = this.restFirstButton.isSelected();
    // Each field's text is read once and checked for blankness before parsing. Empty or all-space
    // input then gets a "enter the ... duration" message rather than a number-format one.
    final String restDurationText = this.restDurationField.getText();
    final String stimulusDurationText = this.stimulusDurationField.getText();
    // The node is opened here but written only on the success paths below. A rejected entry
    // therefore leaves the stored choice unchanged.
    final Preferences dynamicPrefs = Preferences.userRoot().node(this.preferencesNodeName);
    switch (this.tUnits)
    {
      case SCAN:
        int restDurationScans;
        int stimulusDurationScans;

        // The blank check trims, but parseInt is given the untrimmed text. For example, "12" gives
        // 12, "  " fails the blank check, and " 12" or "12.5" throw NumberFormatException and get
        // the integer message.
        if (restDurationText == null || restDurationText.trim().isEmpty())
          throw new InvalidArgumentException("enter the rest period duration");

        try
        {
          restDurationScans = Integer.parseInt(restDurationText);
        }
        catch (final NumberFormatException e)
        {
          throw new InvalidArgumentException("enter an integer duration for the rest period");
        }

        if (stimulusDurationText == null || stimulusDurationText.trim().isEmpty())
          throw new InvalidArgumentException("enter the stimulus period duration");

        try
        {
          // The stimulus field is checked only after the rest field parses, so when both are bad
          // the user sees the rest-field message first.
          stimulusDurationScans = Integer.parseInt(stimulusDurationText);
        }
        catch (final NumberFormatException e)
        {
          throw new InvalidArgumentException("enter an integer duration for the stimulus period");
        }

        // The choice is saved only once both durations are valid, so the next panel created from
        // this node starts with the same order.
        dynamicPrefs.putBoolean(REST_FIRST_PREFERENCE_NAME, restFirst);
        // The SCAN constructor takes (int, int, boolean) while the TIME one takes (boolean, float,
        // float). The argument order alone selects the overload, so swapping arguments changes
        // which constructor is called.
        return new RepeatingBlockPhase(restDurationScans, stimulusDurationScans, restFirst);

      case TIME:
        float restDurationSeconds;
        float stimulusDurationSeconds;

        if (restDurationText == null || restDurationText.trim().isEmpty())
          throw new InvalidArgumentException("enter the rest period duration (in seconds)");

        try
        {
          // Float.parseFloat ignores leading and trailing whitespace and accepts forms such as
          // "2.5" or "1e1". Here a blank field and an unparsable one get the same message.
          restDurationSeconds = Float.parseFloat(restDurationText);
        }
        catch (final NumberFormatException e)
        {
          throw new InvalidArgumentException("enter the rest period duration (in seconds)");
        }

        if (stimulusDurationText == null || stimulusDurationText.trim().isEmpty())
          throw new InvalidArgumentException("enter the stimulus period duration (in seconds)");

        try
        {
          // As with the rest field, the stimulus field is parsed only after the rest field
          // succeeded.
          stimulusDurationSeconds = Float.parseFloat(stimulusDurationText);
        }
        catch (final NumberFormatException e)
        {
          throw new InvalidArgumentException("enter the stimulus period duration (in seconds)");
        }

        // This is the same save-after-validation rule as the SCAN branch.
        dynamicPrefs.putBoolean(REST_FIRST_PREFERENCE_NAME, restFirst);
        return new RepeatingBlockPhase(restFirst,
                                       restDurationSeconds,
                                       stimulusDurationSeconds);

      default:
        // This mirrors the constructor's guard: an unhandled TUnits value ends with InternalError
        // rather than returning no phase.
        throw new InternalError("unknown TUnits: " + this.tUnits);
    }
  } // getPhase() method

  /**
   * Set a Repeating Block phase into this panel.
   * This allows editing of the phase parameters.
   *
   * @param phase the Repeat Phase to be put into the panel.
   */
  @Override
  void setPhase(final Phase phase)
  {
    // The superclass handles the onset part of the phase before the fields specific to this panel
    // are filled.
    super.setOnset(phase);
    // The cast throws ClassCastException if a phase of another kind is passed in, so callers must
    // give this panel only repeating block phases.
    final RepeatingBlockPhase rbPhase = (RepeatingBlockPhase)phase;

    // set the radio buttons
    if (rbPhase.restFirst)
      this.restFirstButton.setSelected(true);
    else
      this.stimulusFirstButton.setSelected(true);

    // The display format follows tUnits, matching how getPhase will parse the same fields.
    switch (this.tUnits)
    {
      case SCAN:
        // The int cast drops any fractional part, so the field holds integer text that
        // Integer.parseInt in getPhase accepts when the phase is read back.
        this.restDurationField.setText(Integer.toString((int)rbPhase.restDuration));
        this.stimulusDurationField.setText(Integer.toString((int)rbPhase.stimulusDuration));
        break;

      case TIME:
        // The locale-independent format keeps the '.' decimal separator that Float.parseFloat
        // expects. A loaded phase can then be re-read by getPhase, with values rounded to the
        // format's precision.
        this.restDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(rbPhase.restDuration));
        this.stimulusDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(rbPhase.stimulusDuration));
        break;

      // An unknown TUnits value is rejected here, as in the constructor and getPhase.
      default:
        throw new InternalError("unknown TUnits: " + this.tUnits);
    }
  } // setPhase() method


} // RepeatingBlockPanel class
