package com.velsavia.dynamic;

import com.velsavia.multisliceimage.Analyze.SliceOrder;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Panel that puts a check box so that it can be determined whether the slice order has been specified
 * for the run.
 */
public class SliceOrderPanel extends JPanel
{
  /**
   * Command line option for setting the slice order.
   */
  static final Option OPTION;

  /**
   * OptionBuilder keeps its settings in static state until create() builds the option and resets
   * it. These calls must therefore run together, in this order, with nothing else using the
   * builder between them. The result is -o / --slice-order with one argument.
   */
  static
  {
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Set the slice collection order to <order>, where <order> is one of: " +
                                          SliceOrder.SEQ_INC + ", " + SliceOrder.SEQ_DEC + ", " +
                                          SliceOrder.ALT_INC + ", " + SliceOrder.ALT_DEC + ".");
    OptionBuilder.withLongOpt("slice-order");
    OptionBuilder.withArgName("order");
    OPTION = OptionBuilder.create("o");
  }

  /**
   * Name of preferences variable for slice delay correction.
   */
  private static final String DELAY_CORRECTION_PREFERENCE_NAME = "sliceDelayCorrection";

  /**
   * Name of preferences variable for slice order for ascending.
   */
  private static final String ASCENDING_PREFERENCE_NAME = "sliceOrderAscending";

  /**
   * Name of preferences variable for interleaving.
   */
  private static final String INTERLEAVED_PREFERENCE_NAME = "sliceOrderInterleaved";

  /**
   * Default value for slice delay correction.
   */
  private static final boolean DEFAULT_DELAY_CORRECTION = false;

  /**
   * Default value for slice order ascending.
   */
  private static final boolean DEFAULT_ASCENDING = true;

  /**
   * Default value for interleaving.
   */
  private static final boolean DEFAULT_INTERLEAVED = false;

  /**
   * Slice order time correction check-box.
   */
  final JCheckBox doCorrectionCheckBox = new JCheckBox("Slice order time correction");

  /**
   * Sequential incrementing button.
   */
  final JRadioButton ascendingButton = new JRadioButton("Ascending");

  /**
   * Sequential decrementing button.
   */
  final JRadioButton descendingButton = new JRadioButton("Descending");

  /**
   * Alternate slice collection check-box.
   */
  final JCheckBox interleavedCheckBox = new JCheckBox("Interleaved");

  /**
   * String for preferences node name.
   */
  final String preferencesNodeName;

  /**
   * Construct the slice order panel.
   */
  public SliceOrderPanel(final String preferencesNodeName)
  {
    super();

    this.preferencesNodeName = preferencesNodeName;

    this.ascendingButton.setMargin(ComponentUtils.NULL_INSETS);
    this.descendingButton.setMargin(ComponentUtils.NULL_INSETS);
    this.interleavedCheckBox.setMargin(ComponentUtils.NULL_INSETS);

    this.ascendingButton.setToolTipText("Select if the slice order is ascending");
    this.descendingButton.setToolTipText("Select if the slice order is decending");
    this.interleavedCheckBox.setToolTipText("Select if the slices were acquired in an interleaved fashion");

    // set defaults, if available, from preferences
    final Preferences dynamicPrefs = Preferences.userRoot().node(this.preferencesNodeName);

    // The correction check box is restored first because the three controls below are enabled only
    // when it is selected. OrderChangedListener applies the same rule on later changes.
    final boolean doCorrection = dynamicPrefs.getBoolean(DELAY_CORRECTION_PREFERENCE_NAME,
                                                         DEFAULT_DELAY_CORRECTION);
    this.doCorrectionCheckBox.setSelected(doCorrection);

    this.ascendingButton.setEnabled(this.doCorrectionCheckBox.isSelected());
    this.descendingButton.setEnabled(this.doCorrectionCheckBox.isSelected());
    this.interleavedCheckBox.setEnabled(this.doCorrectionCheckBox.isSelected());

    final boolean ascending = dynamicPrefs.getBoolean(ASCENDING_PREFERENCE_NAME,
                                                      DEFAULT_ASCENDING);
    // Both radio buttons are set explicitly so that exactly one is selected before they join the
    // ButtonGroup below.
    this.ascendingButton.setSelected(ascending);
    this.descendingButton.setSelected(!ascending);

    this.interleavedCheckBox.setSelected(dynamicPrefs.getBoolean(INTERLEAVED_PREFERENCE_NAME,
                                                                 DEFAULT_INTERLEAVED));

    // link the radio buttons and check-box to the panel, so that the enabled status can be changed
    final OrderChangedListener orderChangedListener = new OrderChangedListener(this, this);
    // The listeners are attached after the saved state has been applied. setSelected does not fire
    // action events, so preferences are written back only when the user changes a control.
    this.doCorrectionCheckBox.addActionListener(orderChangedListener);
    this.ascendingButton.addActionListener(orderChangedListener);
    this.descendingButton.addActionListener(orderChangedListener);
    this.interleavedCheckBox.addActionListener(orderChangedListener);

    // group the radio buttons
    final ButtonGroup sliceOrderGroup = new ButtonGroup();
    sliceOrderGroup.add(this.ascendingButton);
    sliceOrderGroup.add(this.descendingButton);

    // lay everything out
    this.setLayout(new GridBagLayout());
    // Column 0 holds the check box over a filler, column 1 the ascending/descending pair, and
    // column 2 the interleaved box over a filler. A filler spanning both rows in column 3 takes
    // the spare width.
    GridBagConstrainer.constrain(this, this.doCorrectionCheckBox,
                                 0, 0,         // gridx, gridy
                                 1, 1,         // gridwidth, gridheight
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,  // fill, anchor
                                 0.0, 0.0,     // weightx, weighty
                                 0, 0, 0, 0);  // insets

    GridBagConstrainer.constrain(this, new JPanel(),         // to fill the vertical gap
                                 0, 1,         // grid x, y
                                 1, 1,         // gridwidth, gridheight
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST, // fill, anchor
                                 1.0, 1.0,     // weightx, weighty
                                 0, 0, 0, 0);  // insets

    GridBagConstrainer.constrain(this, this.ascendingButton,
                                 1, 0,         // grid x, y
                                 1, 1,         // gridwidth, gridheight
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,   // fill, anchor
                                 0.0, 0.0,     // weightx, weighty
                                 0, 0, 0, 0);  // insets
    GridBagConstrainer.constrain(this, this.descendingButton,
                                 1, 1,         // grid x, y
                                 1, 1,         // gridwidth, gridheight
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,   // fill, anchor
                                 0.0, 0.0,     // weightx, weighty
                                 0, 0, 0, 0);  // insets

    GridBagConstrainer.constrain(this, this.interleavedCheckBox,
                                 2, 0,         // grid x, y
                                 1, 1,         // gridwidth, gridheight
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,  // fill, anchor
                                 0.0, 0.0,     // weightx, weighty
                                 0, 0, 0, 0);  // insets

    GridBagConstrainer.constrain(this, new JPanel(),               // filler
                                 2, 1,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,        // fill, anchor
                                 1.0, 1.0,           // weightx, weighty
                                 0, 0, 0, 0);        // insets

    GridBagConstrainer.constrain(this, new JPanel(),               // filler
                                 3, 0,               // gridx, gridy
                                 1, 2,               // gridwidth, gridheight
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,        // fill, anchor
                                 1.0, 1.0,           // weightx, weighty
                                 0, 0, 0, 0);        // insets


  } // constructor

  /**
   * Get the slice order that has been set on the panel.
   *
   * @return the slice order that has been set on the panel.
   */
  public SliceOrder getSliceOrder()
  {
    // When correction is off, the result is always UNSET, whatever the order controls show.
    // Otherwise, the two remaining choices map to the four SliceOrder values.
    if (this.doCorrectionCheckBox.isSelected())
    {
      if (this.ascendingButton.isSelected())
      {
        if (this.interleavedCheckBox.isSelected())
          return SliceOrder.ALT_INC;
        else
          return SliceOrder.SEQ_INC;
      }
      else
      {
        if (this.interleavedCheckBox.isSelected())
          return SliceOrder.ALT_DEC;
        else
          return SliceOrder.SEQ_DEC;
      }
    }
    else // !this.doCorrectionCheckBox.isSelected()
    {
      return SliceOrder.UNSET;
    }
  } // getSliceOrder() method

  /**
   * List of action listeners.
   */
  List<ActionListener> actionListeners = new LinkedList<ActionListener>();

  /**
   * Adds an action listener.
   *
   * @param actionListener the action listener to be added.
   */
  public void addActionListener(final ActionListener actionListener)
  {
    // These listeners are not attached to any control directly. OrderChangedListener calls them
    // after any of the four controls changes.
    this.actionListeners.add(actionListener);
  } // addActionListener() method

} // SliceOrderPanel class
